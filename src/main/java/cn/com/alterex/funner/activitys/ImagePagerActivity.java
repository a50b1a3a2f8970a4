/*
 * Full-screen image viewer over a ViewPager whose pages come from a mutable copy of the
 * "image_urls" extra. Both the start and the delete button go through showPage, which rebuilds the
 * adapter and jumps to an index. The indicator shows the 1-based position over the current count.
 * When deleting is allowed, the current image is removed from urls and its path is broadcast, and
 * the viewer closes once none remain; tapping an image also closes it.
 */
package cn.com.alterex.funner.activitys;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.util.FunnerConstants;

import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 大图浏览。extras: "image_urls" (String[]，网址或本地路径), "image_index", "image_delete"（可删除时
 * 删除当前图片并发送 IMAGE_DELETE 广播，extra "deleteurl"）
 */
public class ImagePagerActivity extends BaseActivity {

	@ViewInject(R.id.pager)
	ViewPager pager;
	@ViewInject(R.id.indicator)
	TextView indicator;
	@ViewInject(R.id.btn_delete)
	Button btn_delete;

	private List<String> urls;

	@Override
	protected int getLayoutId() {
		return R.layout.image_detail_pager;
	}

	@Override
	protected void setupViews() {
		// The list is copied into an ArrayList because Arrays.asList returns a fixed-size list,
		// and deleting needs remove().
		urls = new ArrayList<String>(Arrays.asList(getIntent().getStringArrayExtra("image_urls")));
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndicator();
			}
		});
		btn_delete.setVisibility(getIntent().getBooleanExtra("image_delete", false) ? View.VISIBLE : View.GONE);
		btn_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = pager.getCurrentItem();
				// urls.remove returns the removed path, which becomes the broadcast extra.
				sendBroadcast(new Intent(FunnerConstants.APPBROADCAST.IMAGE_DELETE).putExtra("deleteurl", urls.remove(index)));
				pager.getAdapter().notifyDataSetChanged(); // the pager must hear of the removal before its next layout
				if (urls.isEmpty()) {
					finish();
				} else {
					// Keeps the same index, or steps back when the last image was removed. With 3
					// images, deleting index 2 shows index 1 as "2/2".
					showPage(Math.min(index, urls.size() - 1));
				}
			}
		});
	}

	@Override
	protected void initialized() {
		showPage(getIntent().getIntExtra("image_index", 0));
	}

	private void showPage(int index) {
		// A fresh adapter makes the pager rebuild every page from the current urls.
		pager.setAdapter(new ImageAdapter());
		pager.setCurrentItem(index);
		showIndicator();
	}

	private void showIndicator() {
		indicator.setText((pager.getCurrentItem() + 1) + "/" + urls.size());
	}

	class ImageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// The count follows urls live, so deletions change it.
			return urls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = LayoutInflater.from(ImagePagerActivity.this).inflate(R.layout.image_detail_fragment, container, false);
			ImageView image = (ImageView) view.findViewById(R.id.image);
			bitmapUtils.display(image, urls.get(position));
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			// Each page view is added here and removed in destroyItem; the view itself serves as
			// the page's key object.
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
