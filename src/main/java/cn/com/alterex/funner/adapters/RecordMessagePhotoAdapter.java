/*
 * Fills a grid of photos picked for a record message, with one trailing cell after the last photo
 * that shows an add-image icon.
 */
package cn.com.alterex.funner.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.models.Photo;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.util.CheckUtil;

import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class RecordMessagePhotoAdapter extends ParentBaseAdapter<Photo> {

	public RecordMessagePhotoAdapter(Context context, List<Photo> photo) {
		this.context = context;
		this.list = photo;
		bitmapUtils = new BitmapUtils(context);
	}

	/**
	 * Only swaps the list reference. The caller must call notifyDataSetChanged for the grid to
	 * show the new list.
	 */
	public void setPhotoList(List<Photo> photolist) {
		this.list = photolist;
	}

	// one extra cell for the "add image" button
	@Override
	public int getCount() {
		return list.size() + 1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 数据刷新优化
		final Holder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.record_message_photo_item, null);
			holder = new Holder();
			holder.avatars = (ImageView) convertView.findViewById(R.id.avatars);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// With three photos, positions 0 to 2 show photos and position 3 shows the add icon. An
		// empty list shows only that icon.
		if (position == list.size()) {
			holder.avatars.setImageResource(R.drawable.addimage);
		} else {
			Photo p = list.get(position);
			// A photo with a pid is loaded from the server's "ori" file URL. Otherwise its local
			// path is used.
			if(!CheckUtil.isEmpty(p.pid)){
				bitmapUtils.display(holder.avatars,NetURL.fileGet(p.pid, "ori"));
			}else{
				bitmapUtils.display(holder.avatars,p.path);
			}
		}
		return convertView;
	}

	class Holder {
		ImageView avatars;
	}

}
