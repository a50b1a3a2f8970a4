/*
 * Lists ChildInfo records, each row showing the child's rounded head image, nickname, a sex icon
 * and up to two parent-relation lines. The class extends BaseAdapter directly and keeps its own
 * list, context and BitmapUtils fields. getCount and getItem read straight from the list, and the
 * item id is just the position. getView reuses the Holder cached on a recycled row or inflates a
 * new one, then binds every view.
 */
package cn.com.alterex.funner.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.common.bitmap.RoundedBitmapLoadCallBack;
import cn.com.alterex.funner.models.ChildInfo;
import cn.com.alterex.funner.net.NetURL;

import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class FriendChildRecordAdapter extends BaseAdapter {
	protected List<ChildInfo> list = null;
	protected Context context;
	protected BitmapUtils bitmapUtils;

	/**
	 * The list is stored by reference, not copied.
	 */
	public FriendChildRecordAdapter(Context context, List<ChildInfo> list) {
		this.list = list;
		this.context = context;
		bitmapUtils = new BitmapUtils(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return -1;// -1 表示列表不复用该行视图
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		ChildInfo childEntity = list.get(position);

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.child_record_item, null);
			holder = new Holder();
			holder.ll_child = (LinearLayout) convertView.findViewById(R.id.ll_child);
			holder.iv_childheadimg = (ImageView) convertView
					.findViewById(R.id.iv_childheadimg);
			holder.tv_childname = (TextView) convertView.findViewById(R.id.tv_childname);
			holder.iv_childsex = (ImageView) convertView.findViewById(R.id.iv_childsex);
			holder.tv_relation_father = (TextView) convertView
					.findViewById(R.id.tv_relation_father);
			holder.tv_relation_mother = (TextView) convertView
					.findViewById(R.id.tv_relation_mother);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		bitmapUtils.display(holder.iv_childheadimg, NetURL.iconbyfid("child", childEntity.icon_id),new RoundedBitmapLoadCallBack());
		holder.tv_childname.setText(childEntity.nickname);
		// Only an exact match with the literal selects the male icon; any other value, null
		// included, gets the female icon, since equals is called on the literal.
		if ("男".equals(childEntity.sex)) {
			holder.iv_childsex.setImageResource(R.drawable.male);
		} else {
			holder.iv_childsex.setImageResource(R.drawable.female);
		}

		// parentlist is read without a null check, so every ChildInfo needs a non-null list. One
		// parent fills only the first line. Two parents fill both lines in list order. Any other
		// count (0, or 3 and more) hides both lines. For example, a list [A, B] writes A.relation,
		// the full-width colon and A.nickname to the first view, and B the same way to the second.
		List<ChildInfo.PARENT> parentlist = childEntity.parentlist;
		if (parentlist.size() == 1) {
			holder.tv_relation_father.setVisibility(View.VISIBLE);
			holder.tv_relation_mother.setVisibility(View.GONE);
			
			ChildInfo.PARENT p = parentlist.get(0);
			holder.tv_relation_father.setText(p.relation + "：" + p.nickname);
		} else if (parentlist.size() == 2) {
			holder.tv_relation_father.setVisibility(View.VISIBLE);
			holder.tv_relation_mother.setVisibility(View.VISIBLE);
			
			ChildInfo.PARENT f = parentlist.get(0);
			holder.tv_relation_father.setText(f.relation + "："
					+ f.nickname);
			
			ChildInfo.PARENT m = parentlist.get(1);
			holder.tv_relation_mother.setText(m.relation + "："
					+ m.nickname);
		} else {
			holder.tv_relation_father.setVisibility(View.GONE);
			holder.tv_relation_mother.setVisibility(View.GONE);
		}

		return convertView;
	}

	class Holder {
		LinearLayout ll_child;
		ImageView iv_childheadimg;
		TextView tv_childname;
		ImageView iv_childsex;
		TextView tv_relation_father;
		TextView tv_relation_mother;
	}
}
