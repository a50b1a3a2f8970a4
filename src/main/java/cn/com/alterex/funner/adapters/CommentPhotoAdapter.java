/*
 * Shows Photo items as single-ImageView rows loaded through BitmapUtils. A photo with a pid loads
 * from a server file URL, and one without a pid loads from its local path, so both kinds share one
 * adapter.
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

public class CommentPhotoAdapter extends ParentBaseAdapter<Photo>{

	public CommentPhotoAdapter(Context context,List<Photo> list){
		this.context = context;
		this.list = list;
		bitmapUtils = new BitmapUtils(context);
	}
	/**
	 * Replaces the backing list reference only; no change notification is sent here.
	 */
	public void setPhotoList(List<Photo> myPhotos){
		list = myPhotos;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if(convertView==null){
			convertView = LayoutInflater.from(context).inflate(R.layout.record_message_photo_item,null);
			holder = new Holder();
			holder.avatars = (ImageView) convertView.findViewById(R.id.avatars);
			convertView.setTag(holder);
		}else{
			holder = (Holder) convertView.getTag();
		}
		Photo item = list.get(position);
		// A non-empty pid selects the server copy in its "ori" variant; an empty pid falls back to
		// item.path.
		if(!CheckUtil.isEmpty(item.pid)){
			bitmapUtils.display(holder.avatars, NetURL.fileGet(item.pid,"ori"));
		}else{
			bitmapUtils.display(holder.avatars, item.path);
		}
		return convertView;
	}

	class Holder{
		ImageView avatars;
	}

}
