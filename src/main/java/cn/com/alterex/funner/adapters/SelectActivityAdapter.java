package cn.com.alterex.funner.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.models.RecordActivityInfo;

import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows activities as rows with a title, an image and a check box, allowing at most one checked
 * row, which is recorded in positionChecked. Checking a row unchecks the external check box cb. It
 * also clears the selection of a second SelectActivityAdapter set through setSelectadapter and
 * refreshes that adapter with the list from setActivitylist. Both setters must be called before
 * the first check change, because the listener uses their values without null checks.
 */
public class SelectActivityAdapter extends ParentBaseAdapter<RecordActivityInfo> {

	public List<RecordActivityInfo> cidList = new ArrayList<RecordActivityInfo>();
	private List<RecordActivityInfo> activitylist;
	
	Map<Integer, Boolean> checkState = new HashMap<Integer, Boolean>();
	/**
	 * Position of the single checked row, or -1 for none. getView derives each box's state from
	 * this value.
	 */
	public int positionChecked = -1;
	private CheckBox cb;
	private SelectActivityAdapter selectadapter;

	public SelectActivityAdapter(Context context, List<RecordActivityInfo> list,CheckBox cb) {
		super();
		this.list = list;
		this.context = context;
		this.cb = cb;
		bitmapUtils = new BitmapUtils(context);

	}

	public List<RecordActivityInfo> getActivitylist() {
		return activitylist;
	}

	public void setActivitylist(List<RecordActivityInfo> activitylist) {
		this.activitylist = activitylist;
	}
	public SelectActivityAdapter getSelectadapter() {
		return selectadapter;
	}

	public void setSelectadapter(SelectActivityAdapter selectadapter) {
		this.selectadapter = selectadapter;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
			
		RecordActivityInfo cinfo = list.get(position);

		Holder viewholder=null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.select_activity_item, null);
			viewholder = new Holder();

			viewholder.activity_title = (TextView) convertView.findViewById(R.id.activity_title);
			viewholder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
			viewholder.rl_activity = (RelativeLayout) convertView.findViewById(R.id.rl_activity);
			viewholder.activity_avatar=(ImageView)convertView.findViewById(R.id.activity_avatar);
			convertView.setTag(viewholder);
		} else {
			viewholder = (Holder) convertView.getTag();
		}
		final Holder clickHolder = viewholder;

		viewholder.activity_title.setText(cinfo.title);
	
		// img_index is passed straight to BitmapUtils as the image location.
		bitmapUtils.display(viewholder.activity_avatar, cinfo.img_index);
		
		// The state is set before this row's listener is attached, and with no listener (a
		// recycled row still holds its last one), so binding never fires onCheckedChanged.
		viewholder.checkbox.setOnCheckedChangeListener(null);
		if(positionChecked==position){
			viewholder.checkbox.setChecked(true);
		}else{
			viewholder.checkbox.setChecked(false);
		}
		viewholder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					// 取消单选框选中状态
					cb.setChecked(false);
					
					// Unchecking leaves positionChecked unchanged, so the rebind below checks the
					// same box again. The selection moves only when another row is checked, or
					// when positionChecked is set to -1 from outside.
					if(selectadapter.positionChecked!=-1){
						selectadapter.positionChecked =-1;
						selectadapter.update(activitylist);
					}
					if (isChecked) {
						positionChecked = position;
					}
					notifyDataSetChanged();
				}
		});
		
		viewholder.rl_activity.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A position missing from checkState counts as unchecked. In that case the row
				// click checks the box, which runs the listener above.
				boolean isChecked = checkState.get(position) == null ? false : checkState.get(position);
				if(isChecked){
					clickHolder.checkbox.setChecked(false);
				}else{
					clickHolder.checkbox.setChecked(true);
				}
			}
			
		});

		return convertView;
	}
	
	@Override
	public int getItemViewType(int position) {
        // -1 is AdapterView.ITEM_VIEW_TYPE_IGNORE, which tells the ListView not to recycle these
        // rows.
        return -1;
    }
	class Holder {
		RelativeLayout rl_activity;
		TextView activity_title;
		ImageView activity_avatar;
		CheckBox checkbox;
	}

}
