/*
 * Grid of one directory's image paths from "extra_images", where each tap toggles a path's
 * selection up to "extra_photo_num" (default 9). selected keeps the paths in tap order and is the
 * single state shared by the click handler, the grid's checkboxes and the done button's count. The
 * done button returns the selection with RESULT_OK, even when it is empty.
 */
package cn.com.alterex.funner.activitys.common.imagechoose;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.activitys.BaseActivity;

import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;

/**
 * 一个目录里的图片，最多选 "extra_photo_num" 张；完成时返回 RESULT_OK 和所选路径 "extra_images"
 */
public class ImageListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	@ViewInject(R.id.btn_right)
	Button btn_right;
	@ViewInject(R.id.gridview)
	GridView gridview;

	/**
	 * Null when the extra is missing; the adapter then shows no cells.
	 */
	private ArrayList<String> images;
	private ArrayList<String> selected = new ArrayList<String>();
	private int maxNum;
	private ImageAdapter adapter = new ImageAdapter();

	@Override
	protected int getLayoutId() {
		return R.layout.activity_image_list;
	}

	@Override
	protected void setupViews() {
		setTitle(getIntent().getStringExtra("extra_title"));
		images = getIntent().getStringArrayListExtra("extra_images");
		maxNum = getIntent().getIntExtra("extra_photo_num", 9);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(this);
		btn_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putStringArrayListExtra("extra_images", selected));
				finish();
			}
		});
		showCount();
	}

	@Override
	protected void initialized() {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String path = images.get(position);
		// A selected path can always be removed, even at the limit; only adding is refused. With
		// maxNum 2 and two paths chosen, a third tap shows the toast, while tapping a chosen one
		// frees a slot.
		if (selected.contains(path)) {
			selected.remove(path);
		} else if (selected.size() >= maxNum) {
			showToast("最多只能选择" + maxNum + "张图片");
		} else {
			selected.add(path);
		}
		// Redraws every cell so each checkbox matches selected.
		adapter.notifyDataSetChanged();
		showCount();
	}

	private void showCount() {
		// Once anything is chosen the count is shown, for example 完成(3).
		btn_right.setText(selected.isEmpty() ? "完成" : "完成(" + selected.size() + ")");
	}

	class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return images == null ? 0 : images.size();
		}

		@Override
		public String getItem(int position) {
			return images.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(ImageListActivity.this).inflate(R.layout.image_list_item, parent, false);
			}
			bitmapUtils.display((ImageView) convertView.findViewById(R.id.list_item_iv), getItem(position));
			((CheckBox) convertView.findViewById(R.id.list_item_cb)).setChecked(selected.contains(getItem(position)));
			return convertView;
		}
	}
}
