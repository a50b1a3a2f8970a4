/*
 * Lets the user create or edit a growth record for a child, made of a title, organisation name,
 * activity type, date, text and photos, and saves it to the server. In edit mode the screen first
 * fetches the record's detail, fills the form and keeps the record's existing file ids. On save,
 * each newly picked photo is uploaded in its own request. Once every upload has returned an id,
 * the add or update request is sent with the ids joined by commas in pick order. Replies arrive in
 * onResponse by request key, and a registered receiver drops a photo from all lists when the image
 * viewer reports a deletion.
 */
package cn.com.alterex.funner.activitys;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.activitys.common.InputTextActivity;
import cn.com.alterex.funner.activitys.common.UploadPicActivity;
import cn.com.alterex.funner.adapters.RecordMessagePhotoAdapter;
import cn.com.alterex.funner.models.BaseJB;
import cn.com.alterex.funner.models.FileUploadJB;
import cn.com.alterex.funner.models.GrowDetailJB;
import cn.com.alterex.funner.models.GrowInfo;
import cn.com.alterex.funner.models.Photo;
import cn.com.alterex.funner.models.db.ActivityTypeEntity;
import cn.com.alterex.funner.models.db.MessageEntity;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;
import cn.com.alterex.funner.util.CheckUtil;
import cn.com.alterex.funner.util.FunnerConstants;
import cn.com.alterex.funner.util.FunnerDBUtils;
import cn.com.alterex.funner.util.ImageTools;
import cn.com.alterex.funner.util.SPConstants;
import cn.com.alterex.funner.util.SPUtil;
import cn.com.alterex.funner.util.TimeUtils;
import cn.com.alterex.funner.util.Tools;
import cn.com.alterex.funner.widget.DateTimeSelector.DateTimeSelectorDialogBuilder;
import cn.com.alterex.funner.widget.ExpandGridView;

import com.android.volley.VolleyError;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.tencent.bugly.crashreport.CrashReport;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Extends the picture-upload base, from which getAlbumPhoto, uploadFile, FLAG_CHOOSE_FROM_PHOTO,
 * loadingDialog, showToast and bitmapUtils are inherited. As the date picker's save listener it
 * receives chosen dates, and as a touch listener it lets the text field scroll inside the page.
 */
public class RecordMessageActivity extends UploadPicActivity implements DateTimeSelectorDialogBuilder.OnSaveListener, View.OnTouchListener {
	/** title */
	@ViewInject(R.id.activity_title) private TextView activity_title;
	/** 组织 */
	@ViewInject(R.id.activity_name) private TextView activity_name;
	@ViewInject(R.id.activity_type) private TextView activity_type;
	@ViewInject(R.id.rl_activity_title) private RelativeLayout rl_activity_title;
	@ViewInject(R.id.rl_activity_orgname) private RelativeLayout rl_activity_orgname;
	@ViewInject(R.id.rl_activity_type) private RelativeLayout rl_activity_type;
	/** 正文 */
	@ViewInject(R.id.et_content) private EditText et_content;
	/** 日期 */
	@ViewInject(R.id.activity_growtime) private TextView activity_growtime;
	@ViewInject(R.id.rl_activity_growtime) private RelativeLayout rl_activity_growtime;
	/**
	 * Read from the intent extras and used only to build the add and update URLs.
	 */
	private String child_id;
	/** 图片 */
	@ViewInject(R.id.photos) private ExpandGridView photos;
	private RecordMessagePhotoAdapter adapter;
	/**
	 * Grid items in display order: loaded photos carry a pid and photos picked here carry a local
	 * path. The click handler treats a click at an index equal to the list's size as the add cell.
	 */
	private List<Photo> recordPhotolist = new ArrayList<Photo>();
	@ViewInject(R.id.btn_delete) ImageView btn_delete;
	private String grow_id;
	/**
	 * Request codes for the title, organisation and type pickers, matched in onActivityResult.
	 */
	protected static final int FLAG_CHOOSE_ACTIVITY_TITLE = 10;
	protected static final int FLAG_CHOOSE_ACTIVITY_ORGNAME = 11;
	protected static final int FLAG_CHOOSE_ACTIVITY_TYPE = 12;
	@ViewInject(R.id.btn_right) private Button btn_right;
	private View customView;
	/**
	 * Local paths of photos picked on this screen and not yet uploaded. Its size tells onResponse
	 * when all uploads are back, and a non-empty list marks the form as edited.
	 */
	List<String> newPhotoPaths = new ArrayList<String>();
	/**
	 * The list handed to the image viewer: server URLs of loaded photos, then local paths of new
	 * ones. Save refuses to run while it is empty.
	 */
	List<String> showPhotoUrls = new ArrayList<String>();
	DateTimeSelectorDialogBuilder dialogBuilder;
	/**
	 * Ids returned by the uploads of the current save; cleared at the start of each save with new
	 * photos.
	 */
	List<String> fidUploaded = new ArrayList<String>();
	/**
	 * Maps a loaded photo's viewer URL back to its file id, so a deletion reported by URL can be
	 * removed from fidExsits.
	 */
	Map<String,String> url_fid_map = new HashMap<String,String>();
	/**
	 * Ids the record already had when loaded; updateGrow sends them ahead of the new ones.
	 */
	List<String> fidExsits = new ArrayList<String>();
	/**
	 * Upload order index, as a string, to returned file id; sortMapByKey puts the indexes in
	 * number order when the fid list is built.
	 */
	Map<String,String> index_fid_map = new TreeMap<String,String>();
	/**
	 * Stays empty unless a listed activity is chosen or a loaded record carries one.
	 */
	private String activityid = "";
	/**
	 * showformat is for display and timeformat for the value sent to the server.
	 */
	SimpleDateFormat showformat = new SimpleDateFormat("yyyy年MM月dd日");
	SimpleDateFormat timeformat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * The yyyy-MM-dd value sent as growtime; it starts as today.
	 */
	private String date;
	/**
	 * Empty when no type is chosen; a loaded type id of "0" is also stored as empty.
	 */
	private String typeid;
	private String typename;
	@ViewInject(R.id.ll_type)private LinearLayout ll_type;
	@ViewInject(R.id.iv_type)private ImageView iv_type;
	@ViewInject(R.id.arrow_type) private ImageView arrow_type;
	@ViewInject(R.id.tv_typehint) TextView tv_typehint;
	@ViewInject(R.id.arrow_growtime) private ImageView arrow_growtime;
	@ViewInject(R.id.arrow_orgname) private ImageView arrow_orgname;
	@ViewInject(R.id.tv_timehint) TextView tv_timehint;
	private boolean isedit = false;
	@Override
	protected void setupViews() {
		// The base title is cleared; the top bar text fields below carry the screen's content.
		super.setTitle("");
		bitmapUtils = new BitmapUtils(getApplicationContext());
		adapter = new RecordMessagePhotoAdapter(this, recordPhotolist);
		photos.setAdapter(adapter);
		photos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Indexes below the size open the viewer at the same index in showPhotoUrls, which
				// is kept in the same order as the grid.
				if (position == recordPhotolist.size()) {
					getAlbumPhoto();
				} else {
					imageBrower(position, showPhotoUrls.toArray(new String[0]));
				}
			}
		});
	}
	
	/**
	 * 大图预览
	 * 
	 * @param position
	 * @param urls
	 */
	private void imageBrower(int position, String[] urls) {
		// image_delete is passed as true. A deletion comes back to this screen as the IMAGE_DELETE
		// broadcast handled by mBroadcastReceiver.
		Intent intent = new Intent(this, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		intent.putExtra("image_delete", true);
		startActivity(intent);
	}

	@Override
	protected void initialized() {
		// msgId is present when the screen is opened from a message. Only a stored message still
		// marked "0" is updated to "1", and only then is unreadMsg called on
		// HomeActivity.instance.
		String msgId = getIntent().getExtras().getString("msgId");
		if (!CheckUtil.isEmpty(msgId)) {
			try {
				DbUtils dbUtils = FunnerDBUtils.getDB(this);
				MessageEntity message = dbUtils.findFirst(Selector.from(MessageEntity.class).where("id", "=", msgId).and("is_clicked", "=", "0"));
				if (message != null) {
					message.is_clicked = "1";
					dbUtils.update(message, "is_clicked");
					HomeActivity.instance.unreadMsg();
				}
			} catch (DbException e) {
				// Database failures are only reported to the crash reporter, and the screen
				// carries on.
				CrashReport.postCatchedException(new Throwable(e.getMessage()));
			}
		}
		// Save is wired here; saveListener disables it while a save is in flight.
		btn_right.setText("保存");
		btn_right.setTextColor(getResources().getColor(R.color.btn_red));
		btn_right.setOnClickListener(saveListener);
		child_id = getIntent().getExtras().getString("child_id");
		// Edit mode loads the existing record (request GROWDETAIL) and shows the delete button; new
		// mode keeps delete hidden.
		isedit = getIntent().getExtras().getBoolean("isedit");
		if (isedit) {
			grow_id = getIntent().getExtras().getString("grow_id");
			btn_delete.setVisibility(View.VISIBLE);
			NetUtils.stringRequestGet(NetURL.GROWDETAIL, this, NetURL.growDetail(grow_id), GrowDetailJB.class);
		} else {
			btn_delete.setVisibility(View.GONE);
		}
		rl_activity_title.setOnClickListener(titleClickListener);
		rl_activity_orgname.setOnClickListener(orgnameClickListener);
		rl_activity_type.setOnClickListener(typeClickListener);
		rl_activity_growtime.setOnClickListener(dateClickListener);
		
		// The date starts as today: it is shown with showformat, and date holds the same day in
		// timeformat for sending.
		Calendar calendar = Calendar.getInstance();
		String showdate = showformat.format(calendar.getTime());
		date = timeformat.format(calendar.getTime());
		activity_growtime.setText(showdate);
		activity_growtime.setVisibility(View.VISIBLE);
		arrow_growtime.setVisibility(View.GONE);
		
		btn_delete.setOnClickListener(deleteListener);
		
		// Registered here and unregistered in onDestroy, so deletions from the image viewer reach
		// this screen while it lives.
		IntentFilter myIntentFilter = new IntentFilter();  
		myIntentFilter.addAction(FunnerConstants.APPBROADCAST.IMAGE_DELETE);  
		registerReceiver(mBroadcastReceiver, myIntentFilter);
		et_content.setOnTouchListener(this);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.et_content:
			// Disallow the touch request for parent scroll on touch of child view
			v.getParent().requestDisallowInterceptTouchEvent(true);
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			// Once the finger lifts, the parent may intercept again. The method returns false so
			// the EditText still handles the touch itself.
			case MotionEvent.ACTION_UP:
				v.getParent().requestDisallowInterceptTouchEvent(false);
				break;
			default:
				break;
			}
			break;
		}
		return false;
	}
	
	@Override
	public void onSaveSelectedDate(String selectedDate) {
		if (!CheckUtil.isEmpty(selectedDate) && !selectedDate.equals(date)) {
			if (TimeUtils.isOverToday(selectedDate)) {
				showToast("宝贝的出生日期不能超过当前日期");
			} else {
				date = selectedDate;
				activity_growtime.setText(TimeUtils.getBirthday(selectedDate));
				activity_growtime.setVisibility(View.VISIBLE);
				arrow_growtime.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public <T> void onResponse(int key, T t) {
		switch (key) {
		case NetURL.GROWDETAIL:
			GrowDetailJB detailjb = (GrowDetailJB) t;
			if (detailjb.errcode == 0) {
				initGrowDetail(detailjb);
			} else {
				showToast(detailjb.errmsg);
			}
			break;
		case NetURL.FILEUPLOAD:
			// Each upload reply carries order, the index string that saveListener passed to
			// uploadFile, so pick order can be rebuilt although replies may come back in any
			// order. For example, with three photos whose replies arrive for "2", "0", "1", the
			// third reply brings fidUploaded to 3, and the request then lists the ids for 0, 1, 2.
			FileUploadJB fb = (FileUploadJB) t;
			if (fb.errcode == 0) {
				fidUploaded.add(fb.fid);
				index_fid_map.put(fb.order, fb.fid);
				if (fidUploaded.size() == newPhotoPaths.size()) {
					if (!isedit) {
						addGrow(fidUploaded);
					} else {
						updateGrow(fidUploaded);
					}
				}
			} else if (fb.errcode > 0) {
				btn_right.setEnabled(true);
				loadingDialog.cancel();
				showToast(fb.errmsg);
			}
			break;
		// Add and update replies are handled alike: the button is re-enabled, and on success a
		// broadcast is sent before finish.
		case NetURL.ADDGROW: {
			btn_right.setEnabled(true);
			BaseJB jb = (BaseJB) t;
			if (jb.errcode == 0){
				showToast("上传成功！");
				loadingDialog.cancel();
				sendBroadcast(new Intent(FunnerConstants.APPBROADCAST.GROW_ADD_RECORD_SUCCESS));
				finish();
			} else {
				loadingDialog.cancel();
				showToast(jb.errmsg);
			}
			break;
		}
		case NetURL.UPDATEGROW: {
			btn_right.setEnabled(true);
			BaseJB ujb = (BaseJB) t;
			if (ujb.errcode == 0) {
				showToast("更新成功！");
				loadingDialog.cancel();
				sendBroadcast(new Intent(FunnerConstants.APPBROADCAST.GROW_UPDATE_RECORD_SUCCESS));
				finish();
			} else {
				loadingDialog.cancel();
				showToast(ujb.errmsg);
			}
			break;
		}
		// Delete shows no loading dialog, so there is nothing to close here.
		case NetURL.DELGROW: {
			BaseJB deljb = (BaseJB) t;
			if (deljb.errcode == 0) {
				showToast("删除成功！");
				sendBroadcast(new Intent(FunnerConstants.APPBROADCAST.GROW_DELETE_RECORD_SUCCESS));
				finish();
			} else {
				showToast(deljb.errmsg);
			}
			break;
		}
		}
	}
	
	/**
	 * Fills the form from growinfo. A null growinfo leaves the defaults set in initialized.
	 */
	private void initGrowDetail(GrowDetailJB detailjb) {
		GrowInfo info = detailjb.growinfo;
		if (info != null) {
			activity_title.setText(info.title);
			// An empty organisation name shows the placeholder text, which addGrow and updateGrow
			// turn back into an empty value.
			activity_name.setText(CheckUtil.isEmpty(info.orgname)?"活动机构名称":info.orgname);
			activity_growtime.setText(info.growtime);
			// The server's growtime is shown and stored as it comes, with no reformatting.
			date = info.growtime;
			
			et_content.setText(info.detail);
			// The type icon URL is the base URL from shared preferences plus the thumb_name of the
			// stored type entity. An empty URL is used when no entity matches.
			String baseurl = SPUtil.getString(this, SPConstants.SP_CATEGORY.BASEURL, "http://api.app.example/static/image/activitytype/75/");
			String thumburl = "";
			try {
				ActivityTypeEntity typeentity = FunnerDBUtils.getDB(getApplicationContext()).findFirst(Selector.from(ActivityTypeEntity.class).where("typeid", "=", info.type_id));
				if (typeentity != null) {
					thumburl = baseurl+typeentity.thumb_name;
				}
			} catch (DbException e) {
				CrashReport.postCatchedException(new Throwable(e.getMessage()));
			}
			bitmapUtils.display(iv_type, thumburl);
			activity_type.setText(info.type_name);
			ll_type.setVisibility(View.VISIBLE);
			arrow_type.setVisibility(View.GONE);
			// A type id of "0" or empty counts as no type: typeid becomes empty and the arrow is
			// shown so a type can be picked.
			if ("0".equals(info.type_id) || CheckUtil.isEmpty(info.type_id)) {
				typeid = "";
				arrow_type.setVisibility(View.VISIBLE);
			} else {
				typeid = info.type_id;
			}
			activityid = info.activity_id;
			if (!CheckUtil.isEmpty(info.fid)) {
				// Each comma-separated id becomes a grid photo, a viewer URL of size "ori" and a
				// URL-to-id entry, all in the same order.
				String[] fids = info.fid.split(",");
				for (String fid : fids) {
					fidExsits.add(fid);
					Photo p = new Photo(fid);
					recordPhotolist.add(p);
					showPhotoUrls.add(NetURL.fileGet(p.pid, "ori"));
					url_fid_map.put(NetURL.fileGet(p.pid, "ori"), p.pid);
				}
				adapter = new RecordMessagePhotoAdapter(getApplicationContext(), recordPhotolist);
				photos.setAdapter(adapter);
			}
		}
	}
	
	/**
	 * The list only tells whether any upload happened. The ids themselves come from index_fid_map
	 * in numeric index order. For example, "0"→a and "1"→b give fid "a,b".
	 */
	private void addGrow(List<String> uploadedFids) {
		StringBuffer fids = new StringBuffer();
		if (uploadedFids != null && uploadedFids.size() > 0) {
			for (String fid : sortMapByKey(index_fid_map).values()) {
				fids.append(","+fid);
			}
		} else {
			// With no uploads the buffer holds a lone comma, so substring(1) sends an empty fid.
			fids.append(",");
		}
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("title", activity_title.getText().toString().trim());
		// The placeholder text is sent as an empty organisation name.
		map.put("orgname", activity_name.getText().toString().trim().equals("活动机构名称")?"":activity_name.getText().toString().trim());
		map.put("growtime", date);
		map.put("detail", et_content.getText().toString().trim());
		map.put("activity_id", activityid);
		map.put("type_id", typeid);
		map.put("enddate", "");
		map.put("fid", fids.substring(1));
		NetUtils.jsonObjectRequestPost(NetURL.ADDGROW, this, NetURL.addGrow(child_id), BaseJB.class, map);
	}
	
	/**
	 * Existing ids come first, then new ones in pick order. For example, existing x,y and a new
	 * upload "0"→a give "x,y,a".
	 */
	private void updateGrow(List<String> uploadedFids) {
		StringBuffer fids = new StringBuffer();
		if (fidExsits != null && fidExsits.size() > 0) {
			for (String fid : fidExsits) {
				fids.append(","+fid);
			}
		}
		if (uploadedFids != null && uploadedFids.size() > 0) {
			for (String fid : sortMapByKey(index_fid_map).values()) {
				fids.append(","+fid);
			}
		}
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("title", activity_title.getText().toString().trim());
		map.put("orgname", activity_name.getText().toString().trim().equals("活动机构名称")?"":activity_name.getText().toString().trim());
		map.put("growtime", date);
		map.put("detail", et_content.getText().toString().trim());
		map.put("activity_id", activityid);
		map.put("type_id", typeid);
		map.put("enddate", "");
		// Every id is appended with a leading comma, and substring(1) drops the first one.
		map.put("fid", fids.substring(1));
		NetUtils.jsonObjectRequestPost(NetURL.UPDATEGROW, this, NetURL.updateGrow(grow_id, child_id), BaseJB.class, map);
	}

	/**
	 * A photo and a real title are required. The title placeholder counts as no title.
	 */
	View.OnClickListener saveListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (showPhotoUrls.size() <= 0) {
				showToast("请上传图片！");
			} else if (CheckUtil.isEmpty(activity_title.getText().toString().trim()) 
					|| "添加活动标题".equals(activity_title.getText().toString().trim())) {
				showToast("请为本次活动写个标题哦");
			} else {
				loadingDialog.show("正在上传信息...");
				// The button stays disabled until onResponse or onError re-enables it, which
				// blocks a second save while one is running.
				btn_right.setEnabled(false);
				if (newPhotoPaths.size() > 0) {
					// Ids from an earlier failed attempt are cleared, so the count compared in
					// onResponse starts at zero.
					fidUploaded.clear();
					index_fid_map.clear();
					for (int i=0;i<newPhotoPaths.size();i++) {
						// The loop index is sent as the upload's order key. It comes back in the
						// reply and feeds index_fid_map.
						uploadFile(newPhotoPaths.get(i), i+"");
					}
				} else {// 没有上传新图片
					if (isedit) {
						updateGrow(null);
					} else {
						addGrow(null);
					}
				}
			}
		}
	};
	
	View.OnClickListener addimageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			getAlbumPhoto();
		}
	};
	
	View.OnClickListener titleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The placeholder is sent as an empty title, so the picker opens blank.
			String title = activity_title.getText().toString().trim();
			if ("添加活动标题".equals(title)) {
				title = "";
			}
			startActivityForResult(new Intent(getApplicationContext(), ActivitySelectActivity.class).putExtra("title", title), FLAG_CHOOSE_ACTIVITY_TITLE);
		}
	};
	
	View.OnClickListener orgnameClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String content = activity_name.getText().toString().trim();
			// The placeholder is sent as null content. The input screen is limited by max_count
			// 20.
			if ("活动机构名称".equals(content)) {
				content = null;
			}
			startActivityForResult(new Intent(getApplicationContext(), InputTextActivity.class).putExtra("max_count", 20).putExtra("title", "活动机构名称").putExtra("content", content), FLAG_CHOOSE_ACTIVITY_ORGNAME);  
		}
	};
	
	View.OnClickListener typeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivityForResult(new Intent(getApplicationContext(), ActivityTypeChoiceActivity.class), FLAG_CHOOSE_ACTIVITY_TYPE); 
			overridePendingTransition(R.anim.activity_open, R.anim.activity_close);
		}
	};
	
	View.OnClickListener deleteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// myBuilder inflates a fresh customView on every call, so the lookups below must come
			// after it. Confirming sends DELGROW for grow_id.
			final AlertDialog dialog = myBuilder().show();
			((RelativeLayout)customView.findViewById(R.id.customviewlayTitle)).setVisibility(View.GONE);
			((TextView)customView.findViewById(R.id.dialoginfo)).setText("确定删除成长记录吗？");
			Button btnconfirm = (Button) customView.findViewById(R.id.btnconfirm);
			btnconfirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					NetUtils.stringRequestGet(NetURL.DELGROW, RecordMessageActivity.this, NetURL.delGrow(grow_id), BaseJB.class);
				}
			});
			Button btncancel = (Button) customView.findViewById(R.id.btncancel);
			btncancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// FLAG_CHOOSE_FROM_PHOTO is the album pick; each image is processed and its new path added
		// to the upload list, the grid list and the photo list.
		case FLAG_CHOOSE_FROM_PHOTO:
			if (resultCode == RESULT_OK) {
				ArrayList<String> mImages = data.getStringArrayListExtra("extra_images");
				for (String imagepath : mImages) {
					Photo p = new Photo();
					p.path = ImageTools.imgProcess(imagepath, 300, 1000F);
					newPhotoPaths.add(p.path);
					showPhotoUrls.add(p.path);
					recordPhotolist.add(p);
				}
				adapter.notifyDataSetChanged();
			}
			break;
		case FLAG_CHOOSE_ACTIVITY_TITLE:
			// selfdefine defaults to true when the extra is missing. A custom title clears the
			// activity and type, resets the organisation to the placeholder, unlocks the rows and
			// hides the type and date until they are picked again.
			if (data!=null && data.getExtras() != null) {
				boolean selfdefine = data.getBooleanExtra("selfdefine", true);
				if (selfdefine) {
					activityid = "";
					typeid = "";
					typename = "";
					String activitytitle = data.getExtras().getString("activity_title");
					activity_title.setText(activitytitle);
					rl_activity_orgname.setEnabled(true);
					rl_activity_type.setEnabled(true);
					rl_activity_growtime.setEnabled(true);
					activity_name.setText("活动机构名称");
					arrow_growtime.setVisibility(View.VISIBLE);
					arrow_type.setVisibility(View.VISIBLE);
					arrow_orgname.setVisibility(View.VISIBLE);
					ll_type.setVisibility(View.GONE);
					activity_growtime.setVisibility(View.GONE);
				} else {
					// A listed activity fills the title, organisation, type and icon from the
					// extras and locks the organisation and type rows. The date row stays enabled.
					activityid = data.getExtras().getString("activity_id");
					String activitytitle = data.getExtras().getString("activity_title");
					typeid = data.getExtras().getString("activity_typeid");
					DbUtils db = FunnerDBUtils.getDB(getApplicationContext());
					try {
						ActivityTypeEntity entity = db.findFirst(Selector.from(ActivityTypeEntity.class).where("typeid", "=", typeid));
						String baseurl = SPUtil.getString(this, SPConstants.SP_CATEGORY.BASEURL, "http://api.app.example/static/image/activitytype/75/");
						bitmapUtils.display(iv_type, entity == null ? "" : baseurl+entity.thumb_name);
					} catch (DbException e) {
						e.printStackTrace();
					}
					String activitytypename = data.getExtras().getString("activity_typename");
					String activityorgname = data.getExtras().getString("activity_orgname");
					String activitydate = data.getExtras().getString("activity_date");
					activity_title.setText(activitytitle);
					activity_name.setText(activityorgname);
					activity_type.setText(activitytypename);
					// The activity's date becomes the record's date, unless it is after today, which the
					// date picker refuses too; then the shown and sent date stay as they were.
					if (!CheckUtil.isEmpty(activitydate) && !TimeUtils.isOverToday(activitydate)) {
						// The activity date is parsed with Tools.toDate and reformatted as
						// yyyy-MM-dd. That same string is shown, not the showformat style.
						date = new SimpleDateFormat("yyyy-MM-dd").format(Tools.toDate(activitydate));
						activity_growtime.setText(date);
					}
					ll_type.setVisibility(View.VISIBLE);
					activity_growtime.setVisibility(View.VISIBLE);
					arrow_growtime.setVisibility(View.GONE);
					arrow_type.setVisibility(View.GONE);
					arrow_orgname.setVisibility(View.GONE);
					rl_activity_orgname.setEnabled(false);
					rl_activity_type.setEnabled(false);
				}
			}
			break;
		case FLAG_CHOOSE_ACTIVITY_ORGNAME:
			if (data!=null && data.getExtras() != null) {
				String orgname = data.getExtras().getString("content");
				activity_name.setText(orgname);
			}
			break;
		case FLAG_CHOOSE_ACTIVITY_TYPE:
			if (data!=null && data.getExtras() != null) {
				// The type screen returns the icon URL directly, so no database lookup is needed
				// here.
				typeid = data.getExtras().getString("typeid");
				typename = data.getExtras().getString("typename");
				String thumburl = data.getExtras().getString("thumburl");
				bitmapUtils.display(iv_type, thumburl);
				activity_type.setText(typename);
				ll_type.setVisibility(View.VISIBLE);
				arrow_type.setVisibility(View.GONE);
			}
			break;
		}
	}
	
	/**
	 * A deleteurl starting with "http" names a loaded photo by its "ori" URL; any other value is a
	 * local path of a new photo. Photos of the other kind are always kept. The lists are rebuilt
	 * rather than changed in place.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(FunnerConstants.APPBROADCAST.IMAGE_DELETE)) {
				String deleteurl = intent.getStringExtra("deleteurl");
				List<Photo> newrecordPhotolist = new ArrayList<Photo>();
				for (Photo p : recordPhotolist) {
					if (deleteurl.startsWith("http")) {
						if (CheckUtil.isEmpty(p.pid)) {
							newrecordPhotolist.add(p);
							continue;
						}
						String url = NetURL.fileGet(p.pid, "ori");
						if (!deleteurl.equals(url)) {
							newrecordPhotolist.add(p);
						}
					} else {
						if (CheckUtil.isEmpty(p.path)) {
							newrecordPhotolist.add(p);
							continue;
						}
						if (!deleteurl.equals(p.path)) {
							newrecordPhotolist.add(p);
						}
					}
				}
				recordPhotolist = newrecordPhotolist;
				adapter.update(recordPhotolist);
				List<String> newshowPhotoUrls = new ArrayList<String>();
				for (String showurl : showPhotoUrls) {
					if (!showurl.equals(deleteurl)) {
						newshowPhotoUrls.add(showurl);
					}
				}
				// The same URL or path is also filtered out of the viewer list and the pending
				// uploads, so it is neither shown nor uploaded.
				showPhotoUrls = newshowPhotoUrls;
				
				List<String> newnewPhotoPaths = new ArrayList<String>();
				for (String showurl : newPhotoPaths) {
					if (!showurl.equals(deleteurl)) {
						newnewPhotoPaths.add(showurl);
					}
				}
				newPhotoPaths = newnewPhotoPaths;
				
				// For a loaded photo, its id leaves fidExsits, so the next update no longer sends
				// it.
				if (deleteurl.startsWith("http")) {
					String fid = url_fid_map.get(deleteurl);
					fidExsits.remove(fid);
				}
				
			}
		}
	};
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_record_message;
	}
	
	@Override
	protected void initGoback() {
		btn_goback = (ImageButton) findViewById(R.id.btn_goback);
		if (btn_goback != null) {
			btn_goback.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (checkEdited()) {
						final AlertDialog dialog = myBuilder().show();
						((RelativeLayout)customView.findViewById(R.id.customviewlayTitle)).setVisibility(View.GONE);
						((TextView)customView.findViewById(R.id.dialoginfo)).setText("确定放弃发布成长记录吗？");
						Button btnconfirm = (Button) customView.findViewById(R.id.btnconfirm);
						btnconfirm.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								finish();
							}
						});
						Button btncancel = (Button) customView.findViewById(R.id.btncancel);
						btncancel.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
					} else {
						finish();
					}
				}
			});
		}
	}
	
	/**
	 * Only non-empty text or newly picked photos count as edits. Changes to the title,
	 * organisation, type or date, or deleted loaded photos, do not.
	 */
	private boolean checkEdited() {
		return !CheckUtil.isEmpty(et_content.getText().toString().trim()) || newPhotoPaths.size() > 0;
	}
	
	/**
	 * Each call inflates a new customdialog and stores it in customView. Callers show the builder,
	 * then look up the title, text and buttons through customView.
	 */
	protected AlertDialog.Builder myBuilder() {
		LayoutInflater inflater = getLayoutInflater();
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		customView = inflater.inflate(R.layout.customdialog, null);
		return builder.setView(customView);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_UP) {
			if (checkEdited()) {
				final AlertDialog dialog = myBuilder().show();
				((RelativeLayout)customView.findViewById(R.id.customviewlayTitle)).setVisibility(View.GONE);
				((TextView)customView.findViewById(R.id.dialoginfo)).setText("确定放弃发布成长记录吗？");
				Button btnconfirm = (Button) customView.findViewById(R.id.btnconfirm);
				btnconfirm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						finish();
					}
				});
				Button btncancel = (Button) customView.findViewById(R.id.btncancel);
				btncancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			} else {
				finish();
			}
		} else {
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}
	
	private View.OnClickListener dateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The picker is built on first use and reused, preset to the current date when one is
			// set.
			if (dialogBuilder == null) {
				dialogBuilder = DateTimeSelectorDialogBuilder.getInstance(RecordMessageActivity.this);
				dialogBuilder.setOnSaveListener(RecordMessageActivity.this);
			}
			if (!CheckUtil.isEmpty(date)) {
				dialogBuilder.setWheelViewTime(date);
			}
			dialogBuilder.show();
		}
	};
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}
	
	@Override
	public void onError(int key, VolleyError error) {
		btn_right.setEnabled(true);
		loadingDialog.cancel();
		showToast("保存成长记录出现问题,请反馈给长颈鹿工作人员");
		switch (key) {
		case NetURL.FILEUPLOAD:
			showToast(error.getMessage());
			break;
		}
	}

	// map排序
	public Map<String, String> sortMapByKey(Map<String, String> map) {
        if (map == null || map.isEmpty()) {
            return null;
        }
 
        Map<String, String> sortMap = new TreeMap<String, String>(new MapKeyComparator());
        sortMap.putAll(map);
        return sortMap;
    }
	
	/**
	 * Integer.valueOf throws on a non-numeric key. The keys here are the loop indexes sent by
	 * saveListener.
	 */
	class MapKeyComparator implements Comparator<String> {
		@Override
		public int compare(String str1, String str2) {
			return Integer.valueOf(str1).compareTo(Integer.valueOf(str2));
		}
	}
	
}
