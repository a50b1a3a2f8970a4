package cn.com.alterex.funner.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.alterex.funner.R;

import java.util.List;

/**
 * Route panel at the bottom of the route map: a handle with the route title, time and distance,
 * and the list of route steps, hidden until the handle is pulled up (or tapped). Pulling it down
 * (or tapping again) hides the steps.
 */
public class RouteMapPullView extends LinearLayout {

	/** Step icons by travel mode: 1 bus, 2 drive, 3 walk. */
	private static final int[] MODE_ICONS = { R.drawable.btn_bus_choose, R.drawable.btn_car_choose,
			R.drawable.btn_walk_choose };

	private final TextView title;
	private final TextView time;
	private final TextView distance;
	private final ListView steps;

	public RouteMapPullView(Context context) {
		this(context, null);
	}

	public RouteMapPullView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.moveview_layout, this, true);
		title = (TextView) findViewById(R.id.map_title);
		time = (TextView) findViewById(R.id.tv_time);
		distance = (TextView) findViewById(R.id.tv_distance);
		steps = (ListView) findViewById(R.id.list);
		steps.setVisibility(GONE);

		final int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		View handle = findViewById(R.id.ll_title);
		handle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				steps.setVisibility(steps.getVisibility() == VISIBLE ? GONE : VISIBLE);
			}
		});
		handle.setOnTouchListener(new OnTouchListener() {
			private float downY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					downY = event.getRawY();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					float dy = event.getRawY() - downY;
					if (Math.abs(dy) > touchSlop) {
						steps.setVisibility(dy < 0 ? VISIBLE : GONE);
					} else {
						v.performClick();
					}
				}
				return true;
			}
		});
	}

	/** Shows the route steps, one line each; mode is 1 for bus, 2 for drive, 3 for walk. */
	public void setList(List<String> list, final int mode) {
		steps.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.adapter_map_path_detail, R.id.text, list) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				((ImageView) row.findViewById(R.id.icon)).setImageResource(MODE_ICONS[mode - 1]);
				return row;
			}
		});
	}

	public void setTitle(String text) {
		title.setText(text);
	}

	public void setTime(String text) {
		time.setText(text);
	}

	public void setDistance(String text) {
		distance.setText(text);
	}
}
