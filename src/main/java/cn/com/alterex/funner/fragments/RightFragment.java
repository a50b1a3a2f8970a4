/*
 * The right sliding-menu panel where the user picks an activity category from one of two grids or
 * types a search, and each choice reloads ActivityFragment. setupViews fills the grids from the
 * local ActivityTypeEntity table when it has rows and no refresh is flagged; otherwise it sends a
 * network request whose reply reaches onResponse, and initTypeList then rebuilds the lists, binds
 * both grids and rewrites the table. Both grid listeners and the search share the static last*
 * fields, which hold the highlighted cell and the chosen type id. Every pick or search closes the
 * sliding menu and calls ActivityFragment.loadURL with the HOMEPAGE preference followed by query
 * parameters.
 */
package cn.com.alterex.funner.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.activitys.HomeActivity;
import cn.com.alterex.funner.adapters.CategoryAdapter;
import cn.com.alterex.funner.models.ActivityTypeData;
import cn.com.alterex.funner.models.ActivityTypeJB;
import cn.com.alterex.funner.models.db.ActivityTypeEntity;
import cn.com.alterex.funner.net.IRequest;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;
import cn.com.alterex.funner.util.FunnerDBUtils;
import cn.com.alterex.funner.util.SPConstants.SP_APPCONFIG;
import cn.com.alterex.funner.util.SPConstants.SP_CATEGORY;
import cn.com.alterex.funner.util.SPConstants.SP_UPDATE;
import cn.com.alterex.funner.util.SPUtil;
import cn.com.alterex.funner.util.ToastUtil;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class RightFragment extends BaseFragment implements IRequest{

	/** 分类 */
	@ViewInject(R.id.gv_category)
	private GridView gv_category;
	@ViewInject(R.id.gv_specialcategory)
	private GridView gv_specialcategory;
	@ViewInject(R.id.cancel)
	ImageView cancel;
	@ViewInject(R.id.content_et)
	EditText content_et;

	@ViewInject(R.id.city)
	TextView city;
	
	private CategoryAdapter category_adapter;
	private CategoryAdapter specialcategory_adapter;
	private SlidingMenu slidingmenu;
	/**
	 * Made on the first getInstance call; later calls return the same object. There is no locking.
	 */
	private static RightFragment instance;
	/**
	 * Main-grid categories: cached rows with typeorder "1", or server typelist entries whose
	 * position is "0" or "1".
	 */
	private List<ActivityTypeData> typelist = new ArrayList<ActivityTypeData>();
	/**
	 * Second-grid categories: cached rows with typeorder "2", or every server conditionlist entry.
	 */
	private List<ActivityTypeData> conditionlist = new ArrayList<ActivityTypeData>();
	/**
	 * Label of the highlighted cell in either grid, so a pick in one grid also turns grey the cell
	 * last picked in the other.
	 */
	public static TextView lasttextview;
	/**
	 * Image of the highlighted cell. Together with lastimgname it lets the next pick put the
	 * inactive thumbnail back.
	 */
	public static ImageView lastimageview;
	/**
	 * Stays null until a category is picked, so a search before that sends an empty "type_id=" in
	 * the URL.
	 */
	public static String lasttypeid;
	/**
	 * Inactive thumbnail file name of the highlighted cell. It is added to the saved base URL when
	 * that cell loses its highlight.
	 */
	public static String lastimgname;
	
	public RightFragment() {
		super();
	}

	public static RightFragment getInstance() {
		if (null == instance) {
			instance = new RightFragment();
		}
		return instance;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_rightmenu;
	}

	@Override
	protected void setupViews(View parentView) {
		// Assumes the host activity is HomeActivity; any other host throws ClassCastException.
		slidingmenu = ((HomeActivity)getActivity()).getSlidingmenu();
		
		// 检查数据库是否有缓存数据
		DbUtils db = FunnerDBUtils.getDB(ac);
		try {
			// Position "0"/"1" rows are the main-grid entries that initTypeList keeps, and
			// typeorder "2" rows are the condition entries, which are stored without a position.
			List<ActivityTypeEntity> entitylist = db.findAll(Selector.from(ActivityTypeEntity.class)
					.where("position", "=", "1")
					.or(WhereBuilder.b("position", "=", "0"))
					.or(WhereBuilder.b("typeorder", "=", "2")));
			boolean isneedrefresh = SPUtil.getBoolean(ac, SP_UPDATE.ACTIVITYTYPE_REFRESH, false);
			// Cached rows are used only if there are any and no refresh has been flagged;
			// otherwise the server is asked, and its successful reply clears the flag.
			if(null != entitylist && entitylist.size()>0 && !isneedrefresh){
				// Cleared first so that running setupViews again does not duplicate entries.
				typelist.clear();
				conditionlist.clear();
				for (ActivityTypeEntity activityTypeEntity : entitylist) {
					ActivityTypeData data = new ActivityTypeData();
					data.id = activityTypeEntity.getTypeid();
					data.name = activityTypeEntity.getName();
					data.thumb_name = activityTypeEntity.getThumb_name();
					data.thumb_active_name = activityTypeEntity.getThumb_active_name();
					// typeorder picks the grid; a row with any other value is dropped.
					if("1".equals(activityTypeEntity.getTypeorder())){
						typelist.add(data);
					}else if("2".equals(activityTypeEntity.getTypeorder())){
						conditionlist.add(data);
					}
				}
				setUpCategory();
				setUpSpecialCategory();
				// Returning here skips the network request.
				return;
			}
			
			//无缓存或需要刷新时获取服务端数据
			NetUtils.stringRequestGet(NetURL.ACTIVITYTYPE, this, NetURL.activityType(), ActivityTypeJB.class);
		} catch (DbException e) {
			// If findAll throws, neither the cache nor the request runs, so both grids stay empty.
			CrashReport.postCatchedException(new Throwable("get activity type error"));
		}
	}

	@Override
	protected void initialized() {
		content_et.addTextChangedListener(searchtextChangeListener);
		content_et.setOnEditorActionListener(actionListener);
		cancel.setOnClickListener(cancelclickListener);
		city.setOnClickListener(cityListener);
	}
	
	private OnEditorActionListener actionListener = new OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Only the search action does anything, but true is returned for every action, so all
			// of them are consumed.
			switch (actionId) {
			// 在选择键盘模式的时候就要调整完成键的样式为IME_ACTION_SEARCH,否则无效
			case EditorInfo.IME_ACTION_SEARCH:
				// Goes on only when checkNull returns false, that is, when the field passes its
				// empty check.
				if(!checkNull(content_et, "搜索内容不能为空")){
					//收起软键盘
					hideSoftKeyboard();
					slidingmenu.toggle();
					try {
						// Example: HOMEPAGE "H", lasttypeid "5" and text " rock band " give
						// "H&type_id=5&search_text=rock+band", since the text is trimmed and
						// URLEncoder turns spaces into '+'.
						ActivityFragment.getInstance().loadURL(SPUtil.getString(ac, SP_APPCONFIG.HOMEPAGE, "")
								+"&type_id="+(lasttypeid == null ? "" : lasttypeid)
								+"&search_text="+URLEncoder.encode(content_et.getText().toString().trim(), "UTF-8"));
						ActivityFragment.getInstance().setTitle(content_et.getText().toString().trim());
					} catch (UnsupportedEncodingException e) {
						// UTF-8 is a charset every Java platform must support, so this branch
						// should not run.
						e.printStackTrace();
					}
				}
				break;

			default:
				break;
			}
			return true;
		}
	};
	
	private TextWatcher searchtextChangeListener = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// INVISIBLE keeps the icon's layout space, so the field does not shift when the icon
			// appears.
			if(s.length()>0){
				cancel.setVisibility(View.VISIBLE);
			}else{
				cancel.setVisibility(View.INVISIBLE);
			}}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
	
	private View.OnClickListener cityListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			showToast("目前只开通北京地区");
		}
	};
	
	private View.OnClickListener cancelclickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Clearing fires onTextChanged with length 0, which hides this cancel icon.
			content_et.getText().clear();
		}
	};
	
	/**
	 * Binds the main grid. A click moves the highlight to the clicked cell, records its type id
	 * and loads the list filtered by that id.
	 */
	private void setUpCategory() {
		category_adapter = new CategoryAdapter(ac, typelist);
		gv_category.setAdapter(category_adapter);
		gv_category.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gv_category.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TextView tv_category = (TextView) view.findViewById(R.id.tv_category);
				ImageView iv_category = (ImageView)view.findViewById(R.id.iv_category);
				if(null!=lasttextview){
					// Turns the previous cell back to grey text and its inactive thumbnail before
					// the new cell takes over the last* fields.
					lasttextview.setTextColor(ac.getResources().getColor(R.color.grey_circle_stroke));
				}
				if(null != lastimageview){
					// The base URL is the one onResponse saved; the literal is used only until a
					// successful reply has stored one.
					bitmapUtils.display(lastimageview, SPUtil.getString(ac, SP_CATEGORY.BASEURL, "http://api.app.example/static/image/activitytype/75/") + lastimgname);
				}
				lasttextview = tv_category;
				lastimageview = iv_category;
				// position indexes typelist directly, so the adapter must show items in typelist
				// order.
				lastimgname = typelist.get(position).thumb_name;
				lasttypeid = typelist.get(position).id;
				tv_category.setTextColor(ac.getResources().getColor(R.color.white));
				bitmapUtils.display(iv_category, SPUtil.getString(ac, SP_CATEGORY.BASEURL, "http://api.app.example/static/image/activitytype/75/")+typelist.get(position).thumb_active_name);
				slidingmenu.toggle();
				//加载URL
				ActivityFragment.getInstance().loadURL(SPUtil.getString(ac, SP_APPCONFIG.HOMEPAGE, "")
						+"&type_id="+typelist.get(position).id);
				// The "全部" (all) cell gets the general title "活动" instead of its own label.
				if("全部".equals(lasttextview.getText().toString())){
					ActivityFragment.getInstance().setTitle("活动");
				}else{
					ActivityFragment.getInstance().setTitle(lasttextview.getText().toString());
				}
			}
		});
	}

	/**
	 * Same flow as setUpCategory, but over conditionlist, and the title is always the cell's
	 * label.
	 */
	private void setUpSpecialCategory() {
		specialcategory_adapter = new CategoryAdapter(ac, conditionlist);
		gv_specialcategory.setAdapter(specialcategory_adapter);
		gv_specialcategory.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gv_specialcategory.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TextView tv_category = (TextView) view.findViewById(R.id.tv_category);
				ImageView iv_category = (ImageView)view.findViewById(R.id.iv_category);
				if(null!=lasttextview){
					lasttextview.setTextColor(ac.getResources().getColor(R.color.grey_circle_stroke));
				}
				if(null != lastimageview){
					bitmapUtils.display(lastimageview, SPUtil.getString(ac, SP_CATEGORY.BASEURL, "http://api.app.example/static/image/activitytype/75/") + lastimgname);
				}
				lasttextview = tv_category;
				lastimageview = iv_category;
				lastimgname = conditionlist.get(position).thumb_name;
				lasttypeid = conditionlist.get(position).id;
				tv_category.setTextColor(ac.getResources().getColor(R.color.white));
				bitmapUtils.display(iv_category, SPUtil.getString(ac, SP_CATEGORY.BASEURL, "http://api.app.example/static/image/activitytype/75/")+conditionlist.get(position).thumb_active_name);
				slidingmenu.toggle();
				ActivityFragment.getInstance().loadURL(SPUtil.getString(ac, SP_APPCONFIG.HOMEPAGE, "")+"&type_id="
				+conditionlist.get(position).id);
				ActivityFragment.getInstance().setTitle(lasttextview.getText().toString());
			}
		});
	}
	
	/**
	 * 隐藏软键盘
	 */
	void hideSoftKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) ac.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(ac.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
    }

	@Override
	public void updateView() {
		
	}

	@Override
	public <T> void onResponse(int key, T t) {
		// Only the ACTIVITYTYPE key is handled. errcode 0 is success, a positive code shows
		// errmsg, and a negative code is ignored.
		switch (key) {
		case NetURL.ACTIVITYTYPE:
			ActivityTypeJB jb = (ActivityTypeJB)t;
			if(jb.errcode == 0){
				//保存baseurl
				SPUtil.saveString(ac, SP_CATEGORY.BASEURL, jb.base_url);
				// Clearing the flag lets the next setupViews use the cache that initTypeList
				// writes.
				SPUtil.saveboolean(ac, SP_UPDATE.ACTIVITYTYPE_REFRESH, false);
				initTypeList(jb);
			}else if(jb.errcode>0){
				ToastUtil.showShort(ac, jb.errmsg);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Builds both lists afresh from the response, shows them, then replaces the cached table.
	 */
	private void initTypeList(ActivityTypeJB jb) {
		typelist.clear();
		conditionlist.clear();
		List<ActivityTypeEntity> entitylist = new ArrayList<ActivityTypeEntity>();
		ActivityTypeData activityTypeData;
		// Every typelist entry is cached with typeorder "1" and its position, but only positions
		// "0"/"1" are shown. The cache query in setupViews applies the same filter.
		for(int i=0;i<jb.typelist.length;i++){
		    activityTypeData = jb.typelist[i];
			ActivityTypeEntity entity = new ActivityTypeEntity();
			entity.setTypeid(activityTypeData.id);
			entity.setName(activityTypeData.name);
			entity.setThumb_name(activityTypeData.thumb_name);
			entity.setThumb_active_name(activityTypeData.thumb_active_name);
			entity.setTypeorder("1");
			entity.setPosition(activityTypeData.position);
			entitylist.add(entity);
			if("0".equals(activityTypeData.position) || "1".equals(activityTypeData.position)){
				typelist.add(activityTypeData);
			}
		}
		// Condition entries are cached with typeorder "2" and no position, and all of them are
		// shown.
		for(int i=0;i<jb.conditionlist.length;i++){
			activityTypeData = jb.conditionlist[i];
		    ActivityTypeEntity entity = new ActivityTypeEntity();
			entity.setTypeid(activityTypeData.id);
			entity.setName(activityTypeData.name);
			entity.setThumb_name(activityTypeData.thumb_name);
			entity.setThumb_active_name(activityTypeData.thumb_active_name);
			entity.setTypeorder("2");
			entitylist.add(entity);
			conditionlist.add(activityTypeData);
		}
		// The grids are bound before the database write, so a failed write still leaves them
		// filled.
		setUpCategory();
		setUpSpecialCategory();
		
		DbUtils db = FunnerDBUtils.getDB(ac);
		// Delete runs before save. If the save fails the table is left empty, and the next
		// setupViews asks the server again.
		try {
			//先清除掉类型表
			db.deleteAll(ActivityTypeEntity.class);
			//批量保存
			db.saveAll(entitylist);
		} catch (DbException e) {
			CrashReport.postCatchedException(new Throwable("delete or save activity type error"));
		}
	}
}
