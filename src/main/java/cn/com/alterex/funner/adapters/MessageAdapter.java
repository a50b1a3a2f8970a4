/*
 * Binds message records to list rows. Each row shows the sender's rounded avatar, one small type
 * icon chosen from message.type, the detail text with the nickname in bold, and the creation time.
 * The inflated child views are cached in a Holder kept as the row's tag, so a recycled row skips
 * inflation and findViewById. Because of that reuse, every view must be set again on each bind.
 */
package cn.com.alterex.funner.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.common.bitmap.RoundedBitmapLoadCallBack;
import cn.com.alterex.funner.models.db.MessageEntity;
import cn.com.alterex.funner.net.NetURL;

import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class MessageAdapter extends ParentBaseAdapter<MessageEntity> {
	/**
	 * These values are matched against message.type in getView to pick the row's small icon. Only
	 * those named in a branch there have an effect. ADDCHILD, REFUND, PARENTAGREE and
	 * SHARETOFRIEND (whose value is "cjlactivitydetail") reach the final branch, the same as any
	 * unknown or null type.
	 */
	public static final String GROWADD = "growadd";
	public static final String GROWUPDATE = "growupdate";
	public static final String GROWCOMMENT = "growcomment";
	public static final String COMMENTREPLY = "commentreply";
	public static final String CONSULTREPLY = "consultreply";
	public static final String GROWGOOD = "growgood";
	public static final String FRIENDAGREE = "friendagree";
	public static final String FRIENDREQ = "friendreq";
	public static final String PARENTREQ = "parentreq";
	public static final String ORDERSUCESS = "ordersuccess";
	public static final String ADDCHILD = "addchild";
	public static final String REFUND = "refund";
	public static final String ORDERUSE = "orderuse";
	public static final String PARENTAGREE = "parentagree";
	public static final String SHARETOFRIEND = "cjlactivitydetail";

	/**
	 * list, context and bitmapUtils are inherited fields and must be set here before the first
	 * getView. The list is held by reference, so later changes to it show only after
	 * notifyDataSetChanged.
	 */
	public MessageAdapter(Context context, List<MessageEntity> list) {
		super();
		this.list = list;
		this.context = context;
		bitmapUtils = new BitmapUtils(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final MessageEntity message = this.list.get(position);
		// 数据刷新优化
		Holder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.message_item, null);
			holder = new Holder();
			holder.iv_avatars = (ImageView) convertView.findViewById(R.id.iv_avatars);
			holder.iv_camera_small = (ImageView) convertView.findViewById(R.id.iv_camera_small);
			holder.iv_message_small = (ImageView) convertView.findViewById(R.id.iv_message_small);
			holder.iv_praise_samll = (ImageView) convertView.findViewById(R.id.iv_praise_samll);
			holder.iv_warn_samll = (ImageView) convertView.findViewById(R.id.iv_warn_samll);

			holder.tv_activity = (TextView) convertView.findViewById(R.id.tv_activity);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// The avatar URL is built from icon_id under the "user" kind, and the image is drawn
		// through RoundedBitmapLoadCallBack into the reused ImageView.
		bitmapUtils.display(holder.iv_avatars, NetURL.iconbyfid("user", message.icon_id), new RoundedBitmapLoadCallBack());
		
		String messagetype=message.type;
		// Each branch sets all four small icons, not just the one it shows, because a recycled row
		// still carries the visibility set for its previous message. For example, a growcomment
		// row reused for a growgood message must hide the message icon and show the praise icon.
		if (GROWADD.equals(messagetype) || GROWUPDATE.equals(messagetype)) {
			holder.iv_camera_small.setVisibility(View.VISIBLE);
			holder.iv_message_small.setVisibility(View.GONE);
			holder.iv_praise_samll.setVisibility(View.GONE);
			holder.iv_warn_samll.setVisibility(View.GONE);
			
		} else if (GROWCOMMENT.equals(messagetype)||COMMENTREPLY.equals(messagetype)||CONSULTREPLY.equals(messagetype)) {
			holder.iv_camera_small.setVisibility(View.GONE);
			holder.iv_message_small.setVisibility(View.VISIBLE);
			holder.iv_praise_samll.setVisibility(View.GONE);
			holder.iv_warn_samll.setVisibility(View.GONE);
			
		} else if (GROWGOOD.equals(messagetype)) {
			holder.iv_camera_small.setVisibility(View.GONE);
			holder.iv_message_small.setVisibility(View.GONE);
			holder.iv_praise_samll.setVisibility(View.VISIBLE);
			holder.iv_warn_samll.setVisibility(View.GONE);
			
		} else if (FRIENDAGREE.equals(messagetype) || FRIENDREQ.equals(messagetype) || ORDERSUCESS.equals(messagetype)
				   || PARENTREQ.equals(messagetype)) {
			// Friend-agree, friend-request, order-success and parent-request messages show no type
			// icon.
			holder.iv_camera_small.setVisibility(View.GONE);
			holder.iv_message_small.setVisibility(View.GONE);
			holder.iv_praise_samll.setVisibility(View.GONE);
			holder.iv_warn_samll.setVisibility(View.GONE);
			
		} else if (ORDERUSE.equals(messagetype)) {
			holder.iv_camera_small.setVisibility(View.GONE);
			holder.iv_message_small.setVisibility(View.GONE);
			holder.iv_praise_samll.setVisibility(View.GONE);
			holder.iv_warn_samll.setVisibility(View.VISIBLE);
			
		} else {
			holder.iv_camera_small.setVisibility(View.GONE);
			holder.iv_message_small.setVisibility(View.GONE);
			holder.iv_praise_samll.setVisibility(View.GONE);
			holder.iv_warn_samll.setVisibility(View.GONE);
			
		}
		// Every "XXX" in the detail text is replaced by the bold nickname markup, and the whole
		// text is then read as HTML, so the bold nickname reaches the TextView. A null detail
		// throws here.
		holder.tv_activity.setText(Html.fromHtml(message.detail.replace("XXX", "<span style='font-size:30px;'><b>"+message.nickname+"</span></b>")));
		// createtime is shown exactly as stored, with no formatting.
		holder.tv_time.setText(message.createtime);

		return convertView;
	}

	/**
	 * Caches a row's child views. One instance lives in each inflated row's tag.
	 */
	class Holder {
		ImageView iv_avatars;
		TextView tv_activity;

		TextView tv_time;
		ImageView iv_camera_small;
		ImageView iv_message_small;
		ImageView iv_praise_samll;
		ImageView iv_warn_samll;
	}

}
