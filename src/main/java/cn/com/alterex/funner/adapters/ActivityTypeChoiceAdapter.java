/*
 * Lists activity types with a name and an icon. The text is always white, and the icon URL is the
 * stored base URL plus thumb_active_name.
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
import cn.com.alterex.funner.models.ActivityTypeData;
import cn.com.alterex.funner.util.SPConstants;
import cn.com.alterex.funner.util.SPUtil;

import com.lidroid.xutils.BitmapUtils;

import java.util.List;

/**
 * 活动类型选择列表，文字显示为白色并使用选中状态的图标
 */
public class ActivityTypeChoiceAdapter extends BaseAdapter {
	protected List<ActivityTypeData> list = null;
	protected Context context;
	 protected BitmapUtils bitmapUtils;

	 private String baseurl="";

	public ActivityTypeChoiceAdapter(Context context, List<ActivityTypeData> list) {
		super();
		this.list = list;
		this.context = context;
		bitmapUtils = new BitmapUtils(context);
		// The base URL is read from preferences once, at construction, with a built-in default; a
		// later change in preferences is not seen by this instance.
		baseurl =SPUtil.getString(context, SPConstants.SP_CATEGORY.BASEURL, "http://api.app.example/static/image/activitytype/75/");
	}

	@Override
	public int getCount() {
		// The list must not be null: unlike the question adapters, there is no null guard here.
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
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ActivityTypeData categoryEntity = list.get(position);
		Holder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.category_item, null);
			holder = new Holder();
			holder.iv_category = (ImageView) convertView.findViewById(R.id.iv_category);
			holder.tv_category = (TextView) convertView.findViewById(R.id.tv_category);
			holder.ll_category = (LinearLayout) convertView.findViewById(R.id.ll_category);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		holder.tv_category.setText(categoryEntity.name);
		
		// The white text color is set on every bind, so recycled rows always have it.
		holder.tv_category.setTextColor(context.getResources().getColor(R.color.white));

		// The URL is a plain concatenation, so the base URL must end with "/", as the default
		// does.
		bitmapUtils.display(holder.iv_category, baseurl+categoryEntity.thumb_active_name);
		return convertView;
	}

	 class Holder {
		ImageView iv_category;
		TextView tv_category;
		LinearLayout ll_category;
	}

}
