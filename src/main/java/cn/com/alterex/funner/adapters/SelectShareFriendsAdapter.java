/*
 * Lists friends for picking one to share with, one row per friend with nickname, uid, letter
 * header and avatar. getView fills each row and shows the letter header only where a friend's py
 * value starts a new run. The check boxes allow a single selection: a check stores its row
 * position in positionChecked and refreshes the list, and every row is then rebound from that one
 * field. The SectionIndexer lookups read two SparseIntArray maps of sections and positions.
 */
package cn.com.alterex.funner.adapters;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.common.bitmap.RoundedBitmapLoadCallBack;
import cn.com.alterex.funner.models.FriendInfo;
import cn.com.alterex.funner.net.NetURL;

import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends the shared list adapter base, which supplies the list, context and bitmapUtils fields
 * set in the constructor.
 */
public class SelectShareFriendsAdapter extends ParentBaseAdapter<FriendInfo>
		implements SectionIndexer {
	/**
	 * Maps a section index to a list position; getPositionForSection reads it.
	 */
	private SparseIntArray positionOfSection;
	private SparseIntArray sectionOfPosition;

	public List<String> cidList = new ArrayList<String>();
	Map<Integer, Boolean> checkState = new HashMap<Integer, Boolean>();
	/**
	 * Position of the single checked row; -1 means no row is checked, since positions start at 0.
	 */
	public int positionChecked = -1;

	public SelectShareFriendsAdapter(Context context, List<FriendInfo> list){
		this.list = list;
		this.context = context;
		bitmapUtils = new BitmapUtils(context);
	}
	 
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		FriendInfo user = list.get(position);
		final Holder holder;
		if (convertView == null) {
			// A new row is inflated only when there is no recycled view, and its views are looked
			// up once and kept in the tag.
			convertView = LayoutInflater.from(context).inflate(R.layout.select_share_friends_item, null);
			holder = new Holder();
			holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
			holder.uid = (TextView) convertView.findViewById(R.id.uid);
			holder.py = (TextView) convertView.findViewById(R.id.py);
			holder.header = (LinearLayout) convertView.findViewById(R.id.header);
			holder.avatars = (ImageView) convertView.findViewById(R.id.avatars);
			holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.nickname.setText(user.nickname);
		holder.uid.setText(user.uid);
		holder.py.setText(user.py);

		// Show the letter header only when the initial differs from the previous item
		String py = user.py;
		// For py values "A", "A", "B", row 1 hides its header because it matches row 0, and row 2
		// shows "B"; row 0 always reaches the later branches.
		if (position != 0 && (py == null || py.equals(getItem(position - 1).py))) {
			holder.header.setVisibility(View.GONE);
		} else if ("".equals(py) ){
			holder.header.setVisibility(View.GONE);
		} else {
			holder.header.setVisibility(View.VISIBLE);
			holder.py.setText(py);
		}

		// The avatar loads asynchronously, and RoundedBitmapLoadCallBack rounds it or shows a
		// default image on failure.
		bitmapUtils.display(holder.avatars, NetURL.iconbyfid("user", user.icon_id), new RoundedBitmapLoadCallBack());
		
		// The listener is replaced on each bind so a recycled box reports this row's position, not
		// the one it showed before. Only a check records a position; an uncheck leaves
		// positionChecked as it is.
		holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					positionChecked = position;
				}
				
				notifyDataSetChanged();
			}
		});
		// The box state comes from positionChecked rather than from the recycled view, so at most
		// one row shows as checked.
		if (positionChecked == position) {
			holder.checkbox.setChecked(true);
		} else {
			holder.checkbox.setChecked(false);
		}
		return convertView;
	}

	class Holder {
		public TextView nickname;
		public TextView uid;
		public TextView py;
		public LinearLayout header;
		ImageView avatars;
		CheckBox checkbox;
	}
	
	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public int getPositionForSection(int section) {
		// SparseIntArray.get returns 0 for a key it does not hold, so an unknown section maps to
		// position 0.
		return positionOfSection.get(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		return sectionOfPosition.get(position);
	}

}
