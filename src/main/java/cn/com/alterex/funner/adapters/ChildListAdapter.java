/*
 * Adapter for the child rows, binding each row from a ChildInfo: a rounded avatar fetched by icon
 * id, the nickname and a sex icon. Views are cached in a Holder kept as the row's tag, so recycled
 * rows skip the lookups.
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
import cn.com.alterex.funner.net.NetURL;

import com.lidroid.xutils.BitmapUtils;

/**
 * The user's own children in the child settings list: avatar, nickname and sex icon. Rows arrive
 * through update().
 */
public class ChildListAdapter extends ParentBaseAdapter<ChildInfo> {

	public ChildListAdapter(Context context) {
		this.context = context;
		bitmapUtils = new BitmapUtils(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.mine_children_item, parent, false);
			holder = new Holder();
			holder.iv_childheadimg = (ImageView) convertView.findViewById(R.id.iv_childheadimg);
			holder.tv_childname = (TextView) convertView.findViewById(R.id.tv_childname);
			holder.iv_childsex = (ImageView) convertView.findViewById(R.id.iv_childsex);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		ChildInfo child = getItem(position);
		// The avatar URL is built from the "child" kind and the child's icon_id.
		bitmapUtils.display(holder.iv_childheadimg, NetURL.iconbyfid("child", child.icon_id), new RoundedBitmapLoadCallBack());
		holder.tv_childname.setText(child.nickname);
		// Only the exact value "男" selects the male icon; any other value, including null, shows
		// the female one.
		holder.iv_childsex.setImageResource("男".equals(child.sex) ? R.drawable.male : R.drawable.female);
		return convertView;
	}

	class Holder {
		ImageView iv_childheadimg;
		TextView tv_childname;
		ImageView iv_childsex;
	}
}
