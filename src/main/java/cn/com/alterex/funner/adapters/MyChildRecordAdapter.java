/*
 * Shows a list of ChildInfo entries. Each row has a rounded child avatar, the nickname and a sex
 * icon, using a Holder cached in the row tag so recycled rows skip inflation. Unlike the
 * ParentBaseAdapter subclasses, it extends BaseAdapter directly and supplies its own count, item
 * and id methods over the list given to the constructor.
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

public class MyChildRecordAdapter extends BaseAdapter {

	protected Context context;

	protected List<ChildInfo> list = null;

	protected BitmapUtils bitmapUtils;
	
	public MyChildRecordAdapter(Context context, List<ChildInfo> list) {
		super();
		this.list = list;
		this.context = context;
		bitmapUtils = new BitmapUtils(context);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ChildInfo childEntity = this.list.get(position);
		// 数据刷新优化
		Holder holder = null;
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.child_record_item, null);
			holder = new Holder();
			holder.ll_child = (LinearLayout) convertView.findViewById(R.id.ll_child);
			holder.iv_childheadimg = (ImageView)convertView.findViewById(R.id.iv_childheadimg);
			holder.tv_childname =(TextView)convertView.findViewById(R.id.tv_childname);
			holder.iv_childsex=(ImageView)convertView.findViewById(R.id.iv_childsex);
			holder.tv_relation_father=(TextView)convertView.findViewById(R.id.tv_relation_father);
			holder.tv_relation_mother=(TextView)convertView.findViewById(R.id.tv_relation_mother);
			convertView.setTag(holder);
		}else{
			holder = (Holder)convertView.getTag();
		}
		
		
		bitmapUtils.display(holder.iv_childheadimg,NetURL.iconbyfid("child",childEntity.icon_id),new RoundedBitmapLoadCallBack());
		holder.tv_childname.setText(childEntity.nickname);
		// Both relation labels are hidden on every bind, whatever the child record holds.
		holder.tv_relation_father.setVisibility(View.GONE);
		holder.tv_relation_mother.setVisibility(View.GONE);
		// Only the exact string "男" selects the male icon. Any other value, null included, shows
		// the female icon.
		if("男".equals(childEntity.sex)){
			holder.iv_childsex.setImageResource(R.drawable.male);
		}else{
			holder.iv_childsex.setImageResource(R.drawable.female);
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

	@Override
	public int getCount() {
		return this.list.size();
	}
	
	@Override
	public int getItemViewType(int position) {
        // -1 is AdapterView.ITEM_VIEW_TYPE_IGNORE, which tells the ListView not to recycle these
        // rows.
        return -1;
    }
	@Override
	public Object getItem(int position) {
		return this.list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when the list changes.
		return position;
	}

}
