/*
 * Lists the image folders on external storage in a grid, loaded by a background task, and returns
 * the image paths the user picks to the caller. loadImages starts an ImageLoadTask whose listener
 * reverses each group's images and installs a grid adapter. Tapping a folder opens
 * ImageListActivity with that folder's images and the selection limit. When that screen returns
 * RESULT_OK, the chosen paths are passed back under the same extra key and this activity finishes.
 * The limit defaults to 9 and can be replaced by the caller's extra_photo_num extra.
 */
package cn.com.alterex.funner.activitys.common.imagechoose;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.activitys.BaseActivity;
import cn.com.alterex.funner.util.TaskUtil;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 图片选择
 * 
 */
public class ImageChooseActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
	@ViewInject(R.id.btn_right)
	Button btn_right;

	private LoadingLayout mLoadingLayout = null;
	private GridView mGroupImagesGv = null;

	private ImageGroupAdapter mGroupAdapter = null;

	private ImageLoadTask mLoadTask = null;
	// 所要选择的图像的个数
	private int canselectednum = 9;

	public int getCanselectednum()
	{
		return canselectednum;
	}

	public void setCanselectednum(int canselectednum)
	{
		this.canselectednum = canselectednum;
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_image_choose;
	}

	@Override
	protected void setupViews()
	{
		initView();
	}

	@Override
	protected void initialized()
	{
		// loadImages uses mLoadingLayout, which initView assigns. The limit read just after this
		// is only used later, in onItemClick, so reading it after the task starts is enough.
		loadImages();
		
		if (getIntent().hasExtra("extra_photo_num"))
		{
			canselectednum = getIntent().getIntExtra("extra_photo_num", 9);
		}
	}

	private void initView()
	{

		super.setTitle("选择目录");
		
		btn_right.setVisibility(View.GONE);
		mLoadingLayout = (LoadingLayout) findViewById(R.id.loading_layout);
		mGroupImagesGv = (GridView) findViewById(R.id.images_gv);

	}

	private void loadImages()
	{

		mLoadingLayout.showLoading(true);
		if (!hasExternalStorage())
		{
			mLoadingLayout.showEmpty(getString(R.string.donot_has_sdcard));
		}
		else
		{
			// A new task is started only when none exists or the last one is no longer running, so
			// a repeated call during a load does not start a second scan.
			if (mLoadTask == null || mLoadTask.getStatus() != AsyncTask.Status.RUNNING)
			{

				mLoadTask = new ImageLoadTask(this, new OnTaskResultListener()
				{

					@Override
                    public void onResult(boolean success, String error, Object result)
					{
						mLoadingLayout.showLoading(false);

						// A success flag with a null or non-list result falls through to the
						// failure message, as a failed task does.
						if (success && result != null && result instanceof ArrayList)
						{
							@SuppressWarnings("unchecked")
							ArrayList<ImageGroup> imageGroups = (ArrayList<ImageGroup>) result;
							for (ImageGroup imageGroup : imageGroups)
							{
								// Each group's image order is passed through reverseImage before
								// the adapter sees it.
								imageGroup.reverseImage();
							}
							setImageAdapter(imageGroups);
						}
						else
						{
							mLoadingLayout.showFailed(getString(R.string.loaded_fail));
						}

					}
				});
				TaskUtil.execute(mLoadTask);
			}
		}
	}

	private void setImageAdapter(ArrayList<ImageGroup> data)
	{
		// An empty or null list shows the no-images message, but the adapter and click listener
		// are still installed below.
		if (data == null || data.size() == 0)
		{

			mLoadingLayout.showEmpty(getString(R.string.no_images));
		}
		mGroupAdapter = new ImageGroupAdapter(this, data);
		mGroupImagesGv.setAdapter(mGroupAdapter);
		mGroupImagesGv.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		ImageGroup imageGroup = mGroupAdapter.getItem(position);
		if (imageGroup != null)
		{
			ArrayList<String> childList = imageGroup.getImages();
			// The title, the limit and the folder's path list are handed over as extras. Request
			// code 1 matches the case in onActivityResult.
			Intent mIntent = new Intent(this, ImageListActivity.class);
			mIntent.putExtra("extra_title", imageGroup.getDirName());
			mIntent.putExtra("extra_photo_num", canselectednum);
			mIntent.putStringArrayListExtra("extra_images", childList);
			startActivityForResult(mIntent, 1);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
			case 1:
				if (resultCode == Activity.RESULT_OK)
				{
					// Any result other than RESULT_OK leaves this screen open, so the user can
					// pick another folder.
					ArrayList<String> mImages = data.getStringArrayListExtra("extra_images");
					Intent intent = new Intent();
					intent.putExtra("extra_images", mImages);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
				break;
		}
	}

	public static boolean hasExternalStorage()
	{
		// Only MEDIA_MOUNTED counts. A read-only or removed card makes loadImages show the
		// no-sdcard message.
		return Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause under the same page name, so the analytics agent times
		// each visit.
		MobclickAgent.onPageStart("照片选择页面");
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("照片选择页面");
		MobclickAgent.onPause(this);
	}
}
