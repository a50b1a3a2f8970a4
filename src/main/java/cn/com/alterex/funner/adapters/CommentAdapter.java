/*
 * Binds Comment items to comment_item rows, showing the author's rounded avatar, nickname, text, a
 * friendly timestamp, id and uid. The constructor stores the context and list in fields inherited
 * from ParentBaseAdapter and creates the BitmapUtils that loads avatars. getView inflates or
 * recycles a row, fills it from the comment at that position, and shows a reply-to line only when
 * the comment names another user.
 */
package cn.com.alterex.funner.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.common.bitmap.RoundedBitmapLoadCallBack;
import cn.com.alterex.funner.models.Comment;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.util.Tools;

import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class CommentAdapter extends ParentBaseAdapter<Comment>{

	public CommentAdapter(Context context,List<Comment> list){
		this.context = context;
		this.list = list;
		bitmapUtils = new BitmapUtils(context);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A freshly inflated row caches its child views in a Holder stored as the view's tag, so a
		// recycled convertView skips the findViewById lookups.
		Holder holder;
		if(convertView==null){
			convertView = LayoutInflater.from(context).inflate(R.layout.comment_item,null);
			holder = new Holder();
			holder.avatars = (ImageView) convertView.findViewById(R.id.avatars);
			holder.nickname = (TextView)convertView.findViewById(R.id.nickname);
			holder.detail = (TextView)convertView.findViewById(R.id.detail);
			holder.timestamp = (TextView)convertView.findViewById(R.id.timestamp);
			holder.id = (TextView)convertView.findViewById(R.id.id);
			holder.uid = (TextView)convertView.findViewById(R.id.uid);
			holder.ll_to_nickname=(LinearLayout)convertView.findViewById(R.id.ll_to_nickname);
			holder.to_nickname=(TextView)convertView.findViewById(R.id.to_nickname);
			convertView.setTag(holder);
		}else{
			holder = (Holder) convertView.getTag();
		}
		Comment item = list.get(position);
		holder.nickname.setText(item.nickname);
		holder.detail.setText(item.detail);
		// createtime is shown after passing through Tools.friendly_time rather than as the raw
		// value.
		holder.timestamp.setText(Tools.friendly_time(item.createtime));
		holder.id.setText(item.id);
		holder.uid.setText(item.uid);
		// The avatar URL is built from the "user" icon category and the comment's icon_id, and the
		// rounded callback handles the loaded bitmap.
		bitmapUtils.display(holder.avatars,NetURL.iconbyfid("user", item.icon_id),new RoundedBitmapLoadCallBack());
		
		// Both branches set visibility because a recycled row may still carry an earlier comment's
		// state; a null or empty name hides the whole reply-to block.
		if(item.be_comemnt_nickname==null||"".equals(item.be_comemnt_nickname)){
			holder.ll_to_nickname.setVisibility(View.GONE);
		}else{
			holder.ll_to_nickname.setVisibility(View.VISIBLE);
			holder.to_nickname.setText(item.be_comemnt_nickname);
		}
		
		holder.avatars.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
		return convertView;
	}

	class Holder{
		TextView nickname;
		TextView detail;
		TextView timestamp;
		TextView id;
		TextView uid;
		LinearLayout ll_to_nickname;
		TextView to_nickname;
		ImageView avatars;
	}

}
