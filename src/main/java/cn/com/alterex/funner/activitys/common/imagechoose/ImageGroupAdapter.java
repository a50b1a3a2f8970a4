/*
 * List adapter for image directories; each row shows the group's first image as a cover, the
 * directory name and the image count followed by 张.
 */
package cn.com.alterex.funner.activitys.common.imagechoose;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.alterex.funner.R;

import com.lidroid.xutils.BitmapUtils;

import java.util.List;

/**
 * 图片目录：封面、目录名、图片数
 */
public class ImageGroupAdapter extends BaseAdapter {

	private Context context;
	private List<ImageGroup> list;
	private BitmapUtils bitmapUtils;

	public ImageGroupAdapter(Context context, List<ImageGroup> list) {
		this.context = context;
		this.list = list;
		bitmapUtils = new BitmapUtils(context);
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public ImageGroup getItem(int position) {
		return list == null ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, and all three views are refreshed on every call, so a reused row
		// shows no stale data.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.image_group_item, parent, false);
		}
		ImageGroup group = getItem(position);
		// Needs each group to have at least one image; ImageLoadTask adds the first path as soon
		// as it creates a group.
		bitmapUtils.display((ImageView) convertView.findViewById(R.id.group_item_image_iv), group.getImages().get(0));
		((TextView) convertView.findViewById(R.id.group_item_title_tv)).setText(group.getDirName());
		((TextView) convertView.findViewById(R.id.group_item_count_tv)).setText(group.getImages().size() + "张");
		return convertView;
	}
}
