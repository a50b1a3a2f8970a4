/*
 * Lists friends grouped under pinyin section headers, each row with a rounded avatar, nickname,
 * uid and up to three child nicknames. getView compares each friend's py with the previous item's
 * py to decide whether the row opens a new group. The list must therefore be ordered by py for
 * each letter to get a single header. Holder views are cached in the row tag, and every visibility
 * is reset on each bind because recycled rows keep their old state.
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
import cn.com.alterex.funner.models.ChildInfo;
import cn.com.alterex.funner.models.FriendInfo;
import cn.com.alterex.funner.net.NetURL;

import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class MyFriendsAdapter extends ParentBaseAdapter<FriendInfo> {

	public MyFriendsAdapter(Context context, List<FriendInfo> list) {
		super();
		this.list = list;
		this.context = context;
		bitmapUtils = new BitmapUtils(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final FriendInfo user = this.list.get(position);
		final List<ChildInfo> childlist = user.childlist;

		// 数据刷新优化
		Holder holder = null;
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.mine_friends_item, null);
			holder = new Holder();
			holder.nickname =(TextView)convertView.findViewById(R.id.nickname);
			holder.avatars = (ImageView) convertView.findViewById(R.id.avatars);
			holder.childinfo = (TextView) convertView.findViewById(R.id.childinfo);
			holder.childone = (TextView) convertView.findViewById(R.id.childone);
			holder.childtwo = (TextView) convertView.findViewById(R.id.childtwo);
			holder.childmore = (TextView) convertView.findViewById(R.id.childmore);
			
			holder.uid = (TextView) convertView.findViewById(R.id.uid);
			holder.py = (TextView) convertView.findViewById(R.id.py);
			holder.header = (LinearLayout) convertView.findViewById(R.id.header);
			convertView.setTag(holder);
		}else{
			holder = (Holder)convertView.getTag();
		}
		
		holder.nickname.setText(user.nickname);
		holder.uid.setText(user.uid);
		holder.py.setText(user.py);
		// 拼音分组的实现
		String currentStr =user.py;
		// A row gets a header only if it starts a new py value. Tracing py values A, A, B:
		// position 0 shows "A", position 1 matches position 0 and hides its header, and position 2
		// differs and shows "B". A null py hides the header everywhere except position 0, where it
		// falls to the last branch. An empty py that differs from the previous value is hidden by
		// the next branch.
		if (position != 0 && (currentStr == null || currentStr.equals(getItem(position - 1).py))) {
			holder.header.setVisibility(View.GONE);
		} else if("".equals(currentStr)){
			holder.header.setVisibility(View.GONE);
		}else{
			holder.header.setVisibility(View.VISIBLE);
			holder.py.setText(currentStr);
		}

		bitmapUtils.display(holder.avatars,NetURL.iconbyfid("user",user.icon_id),new RoundedBitmapLoadCallBack());
		
		// Up to three child names are listed. With four or more children, the first two names are
		// shown and the third slot reads "...". For example, five children show the names of
		// children 0 and 1 followed by "...".
		if(childlist!=null && childlist.size()>0){
			holder.childinfo.setVisibility(View.VISIBLE);
			int childnum = childlist.size();
			switch (childnum) {
			case 1:
				holder.childone.setVisibility(View.VISIBLE);
				holder.childone .setText(childlist.get(0).nickname);
				holder.childtwo.setVisibility(View.GONE);
				holder.childmore.setVisibility(View.GONE);
				break;
			case 2:
				holder.childone.setVisibility(View.VISIBLE);
				holder.childone .setText(childlist.get(0).nickname);
				holder.childtwo.setText(childlist.get(1).nickname);
				holder.childtwo.setVisibility(View.VISIBLE);
				holder.childmore.setVisibility(View.GONE);
				break;
			case 3:
				holder.childone.setVisibility(View.VISIBLE);
				holder.childone .setText(childlist.get(0).nickname);
				holder.childtwo.setText(childlist.get(1).nickname);
				holder.childtwo.setVisibility(View.VISIBLE);
				holder.childmore.setText(childlist.get(2).nickname);
				holder.childmore.setVisibility(View.VISIBLE);
				break;
			default:
				holder.childone.setVisibility(View.VISIBLE);
				holder.childone .setText(childlist.get(0).nickname);
				holder.childtwo.setText(childlist.get(1).nickname);
				holder.childtwo.setVisibility(View.VISIBLE);
				holder.childmore.setText("...");
				holder.childmore.setVisibility(View.VISIBLE);
				break;
			}
		}else{
			// All child labels are hidden along with the block, so a recycled row shows no names
			// left from its previous friend.
			holder.childinfo.setVisibility(View.GONE);
			holder.childone.setVisibility(View.GONE);
			holder.childtwo.setVisibility(View.GONE);
			holder.childmore.setVisibility(View.GONE);
		}
		return convertView;
	}

	class Holder {
		ImageView avatars;
		TextView nickname;
		LinearLayout header;
		TextView py;
		TextView uid;
		TextView childinfo;
		TextView childone;
		TextView childtwo;
		TextView childmore;
	}

}
