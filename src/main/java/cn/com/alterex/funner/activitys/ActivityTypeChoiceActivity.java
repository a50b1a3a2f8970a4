/*
 * Shows a grid of activity types read from the local database and returns the tapped type to the
 * caller. initialized queries rows whose position is "2" or "0", keeps only those whose typeorder
 * is "1", copies each into an ActivityTypeData and then builds the grid adapter. A tap returns the
 * type id, the name and a thumbnail URL. finish is overridden so that each way of leaving plays
 * the close animation.
 */
package cn.com.alterex.funner.activitys;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.com.alterex.funner.FunnerApplication;
import cn.com.alterex.funner.R;
import cn.com.alterex.funner.adapters.ActivityTypeChoiceAdapter;
import cn.com.alterex.funner.models.ActivityTypeData;
import cn.com.alterex.funner.models.db.ActivityTypeEntity;
import cn.com.alterex.funner.util.FunnerDBUtils;
import cn.com.alterex.funner.util.SPConstants;
import cn.com.alterex.funner.util.SPUtil;
import cn.com.alterex.funner.widget.ExpandGridView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class ActivityTypeChoiceActivity extends BaseActivity {
	@ViewInject(R.id.gv_gridview)
	private ExpandGridView gv_category;
	@ViewInject(R.id.cancel)
	private TextView cancel;
	@ViewInject(R.id.title)
	private TextView title;
	private ActivityTypeChoiceAdapter category_adapter;
	/**
	 * Grid positions map one to one onto this list, which the click handler indexes directly.
	 */
	private List<ActivityTypeData> typelist = new ArrayList<ActivityTypeData>();

	@Override
	protected int getLayoutId() {
		return R.layout.activity_type_choice_gridview;
	}

	@Override
	protected void setupViews() {
		// Stretches the window to fill the screen in both directions.
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		cancel.setOnClickListener(cancelListener);
		title.setTypeface(FunnerApplication.typeface);
		cancel.setTypeface(FunnerApplication.typeface);
	}

	View.OnClickListener cancelListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	@Override
	protected void initialized() {
		DbUtils db = FunnerDBUtils.getDB(this.getApplicationContext());
		try {
			List<ActivityTypeEntity> entitylist = db
					.findAll(Selector
							.from(ActivityTypeEntity.class)
							.where("position", "=", "2")
							.or(WhereBuilder.b("position", "=", "0")));
			for (ActivityTypeEntity activityTypeEntity : entitylist) {
				ActivityTypeData data = new ActivityTypeData();
				data.id = activityTypeEntity.getTypeid();
				data.name = activityTypeEntity.getName();
				data.thumb_name = activityTypeEntity.getThumb_name();
				data.thumb_active_name = activityTypeEntity.getThumb_active_name();
				// Filtering happens after the query: for example, a row with position "0" and
				// typeorder "2" is read from the database but not shown.
				if ("1".equals(activityTypeEntity.getTypeorder())) {
					typelist.add(data);
				}
			}
			setUpCategory();
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	private void setUpCategory() {
		category_adapter = new ActivityTypeChoiceAdapter(this, typelist);
		gv_category.setAdapter(category_adapter);
		// A transparent selector removes the default highlight on pressed cells.
		gv_category.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gv_category.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ActivityTypeData data = typelist.get(position);
				// The base URL comes from shared preferences, with a built-in fallback. The
				// thumbnail URL is the base followed directly by thumb_name with no separator, so
				// a stored base must end with "/".
				String baseurl = SPUtil.getString(ActivityTypeChoiceActivity.this,
						SPConstants.SP_CATEGORY.BASEURL,
						"http://api.service.example/static/image/activitytype/75/");
				setResult(
						Activity.RESULT_OK,
						new Intent()
								.putExtra("typeid", data.id)
								.putExtra("typename", data.name)
								.putExtra("thumburl",
										baseurl + data.thumb_name));
				finish();
			}
		});
	}

	@Override
	public void finish() {
		super.finish();
		// Uses no enter animation and activity_close as the exit animation. The cancel button, a
		// grid tap and BaseActivity's back button all go through finish, so each of them plays it.
		overridePendingTransition(0, R.anim.activity_close);
	}
}
