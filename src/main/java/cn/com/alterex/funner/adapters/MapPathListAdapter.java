/*
 * Lists candidate routes, each row showing the route name, distance, approximate time and an
 * optional walking-distance line. The adapter holds the context and a route list that update can
 * swap. getCount treats a null list as empty, and getView binds the route at the given position
 * through a cached ViewHolder.
 */
package cn.com.alterex.funner.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.models.MapPathInfo;
import cn.com.alterex.funner.util.CheckUtil;

import java.util.List;

/*
 * 路线选择的适配器
 */
public class MapPathListAdapter extends BaseAdapter{
	Context context;
	List<MapPathInfo>paths;
	public MapPathListAdapter(Context context, List<MapPathInfo> paths) {
		super();
		this.context = context;
		this.paths = paths;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so getView is not asked for any position until a list
		// is set.
		return paths!=null?paths.size():0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView==null){
			holder=new ViewHolder();
			convertView=LayoutInflater.from(context).inflate(R.layout.adapter_mappath_item, null);
			holder.path_name=(TextView) convertView.findViewById(R.id.path_name);
			holder.distance=(TextView) convertView.findViewById(R.id.distance);
			holder.time = (TextView)convertView.findViewById(R.id.time);
			holder.second_line=convertView.findViewById(R.id.second_line);
			holder.walk_distance=(TextView) convertView.findViewById(R.id.walk_distance);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		MapPathInfo pathInfo=paths.get(position);
		holder.path_name.setText(pathInfo.path_name);
		holder.time.setText("约"+pathInfo.take_time);
		holder.distance.setText(pathInfo.distance);
		// The walk line and its divider hide when the value is empty, the bare unit, or zero with
		// the unit; otherwise both show, with a label prefixed. Both branches set visibility
		// because rows are recycled.
		if(CheckUtil.isEmpty(pathInfo.walk_distance)||"米".equals(pathInfo.walk_distance)||"0米".equals(pathInfo.walk_distance)){
			holder.second_line.setVisibility(View.GONE);
			holder.walk_distance.setVisibility(View.GONE);
		}else{
			holder.second_line.setVisibility(View.VISIBLE);
			holder.walk_distance.setVisibility(View.VISIBLE);
			holder.walk_distance.setText("步行"+pathInfo.walk_distance);
		}
		return convertView;
	}
	/*
	 * 更新数据
	 */
	public void update(List<MapPathInfo> list) {
		// Swapping the reference and then notifying makes the list re-read getCount and rebind its
		// visible rows.
		this.paths=list;
		notifyDataSetChanged();
	}

	class ViewHolder{
		TextView path_name;
		TextView distance;
		TextView time;
		View second_line;
		TextView walk_distance;
	}
}
