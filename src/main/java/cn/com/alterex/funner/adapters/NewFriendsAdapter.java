package cn.com.alterex.funner.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.common.bitmap.RoundedBitmapLoadCallBack;
import cn.com.alterex.funner.models.BaseJB;
import cn.com.alterex.funner.models.FriendInfo;
import cn.com.alterex.funner.net.IRequest;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;
import cn.com.alterex.funner.util.FunnerConstants;
import cn.com.alterex.funner.util.ToastUtil;

import com.lidroid.xutils.BitmapUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Pending friend-request list. Tapping a row's accept button calls the friend-agree endpoint for
 * that user.
 */
public class NewFriendsAdapter extends ParentBaseAdapter<FriendInfo> {
	/** The requests accepted here; each bind styles its row's button from this. */
	private final Set<FriendInfo> accepted = new HashSet<FriendInfo>();

	public NewFriendsAdapter(Context context, List<FriendInfo> list) {
		super();
		this.list = list;
		this.context = context;
		bitmapUtils = new BitmapUtils(context);
	}

	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {

		final FriendInfo user = this.list.get(position);
		// 数据刷新优化
		Holder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.new_friends_item, null);
			holder = new Holder();
			holder.nickname = (TextView) convertView
					.findViewById(R.id.nickname);
			holder.avatars = (ImageView) convertView
					.findViewById(R.id.avatars);
			holder.uid = (TextView) convertView.findViewById(R.id.uid);

			holder.accept = (Button) convertView.findViewById(R.id.accept);
			holder.background = holder.accept.getBackground();
			holder.textColors = holder.accept.getTextColors();
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		holder.nickname.setText(user.nickname);
		holder.uid.setText(user.uid);

		bitmapUtils.display(holder.avatars, NetURL.iconbyfid("user",
				user.icon_id), new RoundedBitmapLoadCallBack());
		// A recycled row keeps the style it was last given, so each bind sets it for this user.
		if (accepted.contains(user)) {
			holder.accept.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.frame_grey2));
			holder.accept.setText("已接受");
			holder.accept.setTextColor(context.getResources().getColor(R.color.text_color_light));
		} else {
			holder.accept.setBackgroundDrawable(holder.background);
			holder.accept.setText("接受");
			holder.accept.setTextColor(holder.textColors);
		}
		// A new listener is attached on every bind. It captures this row's user, so the recycled
		// button always acts for the current item.
		holder.accept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The request key is passed to NetUtils, and the callback receives it back.
				NetUtils.stringRequestGet(NetURL.FRIENDAGREE, new IRequest() {

					@Override
					public <T> void onResponse(int key, T t) {
						BaseJB fagreejb = (BaseJB) t;
						// When errcode is 0, the user is marked accepted and the rows are bound
						// again, so whichever row shows that user is restyled, and a FRIEND_AGREE
						// broadcast lets other screens refresh. A positive errcode shows the
						// server message. A negative errcode is ignored.
						if (fagreejb.errcode == 0) {
							accepted.add(user);
							notifyDataSetChanged();
							context.sendBroadcast(new Intent(FunnerConstants.APPBROADCAST.FRIEND_AGREE));
						} else if (fagreejb.errcode > 0) {
							ToastUtil.showShort(context, fagreejb.errmsg);
						}
					}

				}, NetURL.friendAgree(user.uid, ""), BaseJB.class);
			}

		});

		return convertView;
	}

	class Holder {
		ImageView avatars;
		TextView nickname;
		TextView uid;
		Button accept;
		Drawable background;
		ColorStateList textColors;
	}

}
