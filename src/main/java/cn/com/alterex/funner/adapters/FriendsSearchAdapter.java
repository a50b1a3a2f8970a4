/*
 * Fills friend_search_item rows from FriendInfo search results, showing nickname, uid, a rounded
 * avatar and up to three child names. The constructor sets the inherited list and context fields
 * and creates its BitmapUtils. getView inflates or recycles a row through a tagged Holder, then
 * sets every view's text and visibility so nothing stale remains.
 */
package cn.com.alterex.funner.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.common.bitmap.RoundedBitmapLoadCallBack;
import cn.com.alterex.funner.models.ChildInfo;
import cn.com.alterex.funner.models.FriendInfo;
import cn.com.alterex.funner.net.NetURL;

import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class FriendsSearchAdapter extends ParentBaseAdapter<FriendInfo>{

	public FriendsSearchAdapter(Context context,List<FriendInfo> list){
		this.list = list;
		this.context = context;
		bitmapUtils = new BitmapUtils(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		FriendInfo item = list.get(position);
		List<ChildInfo> childlist = item.childlist;
		
		if(convertView==null){
			convertView = LayoutInflater.from(context).inflate(R.layout.friend_search_item,null);
			holder = new Holder();
			holder.nickname = (TextView)convertView.findViewById(R.id.nickname);
			holder.avatars = (ImageView) convertView.findViewById(R.id.avatars);
			holder.childinfo = (TextView) convertView.findViewById(R.id.childinfo);
			holder.childone = (TextView) convertView.findViewById(R.id.childone);
			holder.childtwo = (TextView) convertView.findViewById(R.id.childtwo);
			holder.childmore = (TextView) convertView.findViewById(R.id.childmore);
			holder.uid = (TextView) convertView.findViewById(R.id.uid);
			convertView.setTag(holder);
		}else{
			holder = (Holder) convertView.getTag();
		}
		holder.nickname.setText(item.nickname);
		holder.uid.setText(item.uid);
		// The avatar URL comes from NetURL.iconbyfid with the "user" category and the friend's
		// icon_id; the rounded callback handles the loaded bitmap.
		bitmapUtils.display(holder.avatars,NetURL.iconbyfid("user", item.icon_id),new RoundedBitmapLoadCallBack());
		
		
		// A missing or empty child list hides the children label and all name slots, clearing
		// whatever a recycled row showed before.
		if(childlist!=null&&childlist.size()>0){
			holder.childinfo.setVisibility(View.VISIBLE);
			int childnum = childlist.size();
			// One or two children fill that many slots and hide the rest. The default case covers
			// three or more and shows the first three names with no marker for extras; for
			// example, five children give name0, name1, name2.
			switch (childnum) {
			case 1:
				holder.childone.setVisibility(View.VISIBLE);
				holder.childone.setText(childlist.get(0).nickname);
				holder.childtwo.setVisibility(View.GONE);
				holder.childmore.setVisibility(View.GONE);
				break;
			case 2:
				holder.childone.setVisibility(View.VISIBLE);
				holder.childone.setText(childlist.get(0).nickname);
				holder.childtwo.setText(childlist.get(1).nickname);
				holder.childtwo.setVisibility(View.VISIBLE);
				holder.childmore.setVisibility(View.GONE);
				break;
			default:
				holder.childone.setVisibility(View.VISIBLE);
				holder.childone.setText(childlist.get(0).nickname);
				holder.childtwo.setText(childlist.get(1).nickname);
				holder.childtwo.setVisibility(View.VISIBLE);
				holder.childmore.setText(childlist.get(2).nickname);
				holder.childmore.setVisibility(View.VISIBLE);
				break;
			}
		}else{
			holder.childinfo.setVisibility(View.GONE);
			holder.childone.setVisibility(View.GONE);
			holder.childtwo.setVisibility(View.GONE);
			holder.childmore.setVisibility(View.GONE);
		}
		return convertView;
	}

	class Holder{
		TextView nickname;
		TextView childinfo;
		TextView childone;
		TextView childtwo;
		TextView childmore;
		TextView uid;
		ImageView avatars;
	}

}
