/*
 * Shows a child's growth-record web page inside a pull-to-refresh web view, with a side drawer
 * listing the user's own, friends' and giraffe children fetched from the server. initialized
 * prepares the web view, registers a broadcast receiver and requests the child list. The
 * CHILDQUERY response reaches dealChildList, which binds the three lists, caches the own children
 * in the local database and then calls initHomepage to load the page for the saved active child.
 * Links tapped inside the page are intercepted and routed to native screens by their query
 * parameters. The fields baseUrl, currentUrl and child_id are shared by the click handlers, the
 * receiver and the reload paths.
 */
package cn.com.alterex.funner.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.activitys.ActivityDetailActivity;
import cn.com.alterex.funner.activitys.CommentActivity;
import cn.com.alterex.funner.activitys.FastShareWebActivity;
import cn.com.alterex.funner.activitys.FriendManageActivity;
import cn.com.alterex.funner.activitys.ImagePagerActivity;
import cn.com.alterex.funner.activitys.RecordMessageActivity;
import cn.com.alterex.funner.activitys.mine.ChildAddActivity;
import cn.com.alterex.funner.activitys.mine.ChildDetailActivity;
import cn.com.alterex.funner.activitys.user.LoginActivity;
import cn.com.alterex.funner.adapters.FriendChildRecordAdapter;
import cn.com.alterex.funner.adapters.GiraffeChildRecordAdapter;
import cn.com.alterex.funner.adapters.MyChildRecordAdapter;
import cn.com.alterex.funner.models.ChildInfo;
import cn.com.alterex.funner.models.ChildInfoJB;
import cn.com.alterex.funner.models.ShareInfoJB;
import cn.com.alterex.funner.models.db.ChildInfoDBEntity;
import cn.com.alterex.funner.net.IRequest;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;
import cn.com.alterex.funner.util.CheckUtil;
import cn.com.alterex.funner.util.CommonUtils;
import cn.com.alterex.funner.util.FunnerConstants;
import cn.com.alterex.funner.util.FunnerDBUtils;
import cn.com.alterex.funner.util.SPConstants;
import cn.com.alterex.funner.util.SPUtil;
import cn.com.alterex.funner.util.Tools;
import cn.com.alterex.funner.util.UrlUtil;
import cn.com.alterex.funner.util.UserUtils;
import cn.com.alterex.funner.widget.ProgressWebView;
import cn.com.alterex.funner.widget.refreshview.PullToRefreshBase;
import cn.com.alterex.funner.widget.refreshview.PullToRefreshWebView;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 首页成长记录,长颈鹿发育首页
 */
public class RecordFragment extends BaseFragment implements IRequest {
	/**
	 * The three drawer lists get their adapters in dealChildList and their click listeners in
	 * initDataAfterchildloaded.
	 */
	@ViewInject(R.id.my_child)
	private ListView my_child_listview;
	@ViewInject(R.id.friend_child)
	private ListView friend_child_listview;
	@ViewInject(R.id.giraffe_child)
	private ListView giraffe_child_listview;

	/**
	 * Taken from pullweb in initWebView, so it is null until that runs.
	 */
	protected ProgressWebView mWebView;
	@ViewInject(R.id.baseweb_webview)
	private PullToRefreshWebView pullweb;
	@ViewInject(R.id.progressbar)
	private LinearLayout progressbar;
	@ViewInject(R.id.btn_left)
	private ImageButton mLeft;
	@ViewInject(R.id.btn_right)
	private ImageButton mRight;

	/**
	 * Replaced on every child-list response; the click listeners index these by position, so they
	 * must be the same lists the adapters show.
	 */
	private List<ChildInfo> mychildlist, friendchildlist, giraffechildlist;
	private MyChildRecordAdapter mychildadapter;
	private FriendChildRecordAdapter friendchildadapter;
	private GiraffeChildRecordAdapter giraffechildadapter;

	/**
	 * Child whose page is shown; read from preferences in initHomepage, set by list clicks and the
	 * MSG_SHOWRECORD broadcast, and passed to the detail, edit and new-record screens.
	 */
	private String child_id;
	/**
	 * Last share response; showShare reads its title, url, content and thumb_url.
	 */
	private ShareInfoJB shareinfo;
	@ViewInject(R.id.drawer_layout)
	DrawerLayout mDrawerLayout;
	/**
	 * Shared object returned by getInstance; showActShare also passes it as the response callback.
	 */
	private static RecordFragment instance;
	
	/**
	 * Kept from the "comments" link until onActivityResult writes the returned count into the page
	 * element with this id.
	 */
	private String commentid;

	/**
	 * Creates the fragment on the first call and returns that same object on every later call.
	 */
	public static RecordFragment getInstance() {
		if (instance == null) {
			instance = new RecordFragment();
		}
		return instance;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_record;
	}

	@Override
	protected void setupViews(View parentView) {
		mLeft.setOnClickListener(left_listener);
		// The add-record button stays hidden until a child found among the user's own is shown.
		mRight.setVisibility(View.GONE);
		mRight.setOnClickListener(right_listener);
	}

	/**
	 * Page template; child URLs append "&child_id=..." and "&access_token=...", which works
	 * because it already has a query string. initHomepage replaces it with the saved GROWPAGE
	 * value, falling back to this same address.
	 */
	public String baseUrl = "http://www.app-host.example/cms/views/mobile/h5/giraffe/index.html?home";
	/**
	 * URL of the page on screen; pull-to-refresh and several broadcasts reload it through loadURL.
	 */
	protected String currentUrl = "";

	@Override
	protected void initialized() {
		super.setTitle("成长记录");
		// The web view is set up before any response can call loadURL or initHomepage; the first
		// page load waits for the CHILDQUERY response.
		initWebView();
		initBroadcast();
		NetUtils.stringRequestGet(NetURL.CHILDQUERY, this, NetURL.childQuery(),
				ChildInfoJB.class);

	}

	/**
	 * Called on every child-list response, so each call replaces the refresh and item-click
	 * listeners set by the previous one.
	 */
	private void initDataAfterchildloaded() {
		pullweb.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ProgressWebView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ProgressWebView> refreshView) {
				// Pull-down reloads currentUrl; the refresh indicator is closed at once in both
				// branches, not when the page finishes.
				if (CommonUtils.isNetWorkConnected(getActivity())) {
					loadURL(currentUrl);
					pullweb.onPullDownRefreshComplete();
				} else {
					Toast.makeText(getActivity(), "当前网络不可用,请检查", Toast.LENGTH_SHORT)
							.show();
					pullweb.onPullDownRefreshComplete();
				}
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ProgressWebView> refreshView) {
			}
		});
		/**
		 * 依次注册监听事件,当item点击时会跳转到对应的成长记录页面
		 */
		my_child_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mDrawerLayout.closeDrawers();
				// Builds baseUrl + "&child_id=" + id, e.g. id 42 gives
				// "...index.html?home&child_id=42"; saving it as activechildid makes initHomepage
				// open this child next time. Only own children show the add-record button.
				ChildInfo child = mychildlist.get(position);
				String webUrl = baseUrl;
				webUrl += ("&child_id=" + child.id);
				child_id = child.id;
				currentUrl = webUrl;
				SPUtil.saveString(ac, "activechildid", child.id);
				loadURL(webUrl);
				mRight.setVisibility(View.VISIBLE);
			}
		});
		friend_child_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mDrawerLayout.closeDrawers();
				ChildInfo child = friendchildlist.get(position);
				String webUrl = baseUrl;
				webUrl += ("&child_id=" + child.id);
				child_id = child.id;
				currentUrl = webUrl;
				SPUtil.saveString(ac, "activechildid", child.id);
				loadURL(webUrl);
				mRight.setVisibility(View.GONE);
			}
		});
		giraffe_child_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mDrawerLayout.closeDrawers();
				ChildInfo child = giraffechildlist.get(position);
				String webUrl = baseUrl;
				webUrl += ("&child_id=" + child.id);
				currentUrl = webUrl;
				child_id = child.id;
				SPUtil.saveString(ac, "activechildid", child.id);
				loadURL(webUrl);
				mRight.setVisibility(View.GONE);
			}
		});
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		mWebView = pullweb.getRefreshableView();
		mWebView.getSettings().setJavaScriptEnabled(true);

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				// A link with both fid and position opens the image viewer: fid "a,b,c" with
				// position 1 builds three "ori" file URLs and starts at the second. position must
				// parse as an int.
				if (UrlUtil.getQueryParameter(url, "fid") != null && UrlUtil.getQueryParameter(url, "position") != null) {
					String fidstr = UrlUtil.getQueryParameter(url, "fid");
					String position = UrlUtil.getQueryParameter(url, "position");
					String[] fids = fidstr.split(",");
					List<String> urls = new ArrayList<String>();
					for (String s : fids) {
						urls.add(NetURL.fileGet(s, "ori"));
					}
					imageBrower(Integer.parseInt(position),
							urls.toArray(new String[] {}));
					return true;
				} else {
					/**
					 * 与前端约定的url标记: linker_app 指定要打开的页面
					 */
					String param = UrlUtil.getQueryParameter(url, "linker_app");
						// linker_app names the native screen to open; a null or unlisted value
						// falls through to the last branch.
						if ("friends".equals(param)) {
							startActivity(new Intent(getActivity(), FriendManageActivity.class));
						} else if ("comments".equals(param)) {
							String growid = UrlUtil.getQueryParameter(url, "grow_id");
							// Request code 0 matches the case handled in onActivityResult.
							commentid = UrlUtil.getQueryParameter(url, "comment_id");
							startActivityForResult(new Intent(getActivity(), CommentActivity.class).putExtra("growid", growid),0);
						} else if ("personinfo".equals(param)) {
							// type is 1 when child_id is in the local own-children table and 0
							// otherwise; a database error leaves it 0.
							String childtype = "0";
							try {
								ChildInfoDBEntity entity = FunnerDBUtils.getDB(ac).findFirst(Selector.from(ChildInfoDBEntity.class).where("childid", "=", child_id));
								if (entity == null) {
									childtype = "0";
								} else {
									childtype = "1";
								}
							} catch (DbException e) {
								e.printStackTrace();
							}
							startActivity(new Intent(getActivity(), ChildDetailActivity.class).putExtra("childId", child_id).putExtra("type", Integer.parseInt(childtype)));
						} else if ("fastshare".equals(param)) {
							startActivity(new Intent(getActivity(), FastShareWebActivity.class).putExtra("url", url).putExtra("child_id", child_id));
						} else if ("actshare".equals(param)) {
							String growid = UrlUtil.getQueryParameter(url, "grow_id");
							// Sharing takes two steps: this posts the share request, and showShare
							// runs only when the SHARE response has errcode 0.
							showActShare(url, growid);
						} else if ("actedit".equals(param)) {
							String growid = UrlUtil.getQueryParameter(url, "grow_id");
							startActivity(new Intent(ac, RecordMessageActivity.class).putExtra("isedit", true).putExtra("grow_id", growid).putExtra("child_id", child_id));
						} else if("alert".equals(param)){
							showToast("你已经点过赞了");
						} else if("add_child".equals(param)){
							// Adding a child needs a logged-in user; otherwise the login screen
							// opens with a custom transition.
							if(UserUtils.isUserLogined(ac)){
								startActivity(new Intent(ac, ChildAddActivity.class));
							} else {
								startActivity(new Intent(getActivity(), LoginActivity.class));
								ac.overridePendingTransition(R.anim.activity_open,R.anim.activity_close);
							}
						} else {
							/**
							 * 其他链接在详情页中打开
							 */
							String see = UrlUtil.getQueryParameter(url, "linker_see");
							if ("gosee".equals(see)) {
								startActivity(new Intent(getActivity(), ActivityDetailActivity.class).putExtra("url", url));
							} else {
								startActivity(new Intent(getActivity(), ActivityDetailActivity.class).putExtra("url", url));
							}
						}
				}
				// Returning true for every URL keeps links from navigating this web view; its page
				// changes only through loadURL and initHomepage.
				return true;
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Cancelling stops the load of any page whose certificate check fails.
				handler.cancel();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// While a page loads, the web view is hidden and the progress bar shown;
				// onPageFinished swaps them back.
				pullweb.setVisibility(View.GONE);
				progressbar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				pullweb.setVisibility(View.VISIBLE);
				progressbar.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Builds the first page from saved settings: the base URL, the active child (default "1", also
	 * used when the saved value is empty) and the token. With child "7" and token "t" the result
	 * is baseUrl + "&access_token=t&child_id=7".
	 */
	private void initHomepage(){
		baseUrl = SPUtil.getString(ac,SPConstants.SP_APPCONFIG.GROWPAGE, "http://www.app-host.example/cms/views/mobile/h5/giraffe/index.html?home");
		child_id = SPUtil.getString(ac,"activechildid","1");
		if(CheckUtil.isEmpty(child_id)){
			child_id = "1";
		}
		if(!CheckUtil.isEmpty(baseUrl)){
			// The token is read from preferences only when the in-memory one is empty.
			if(CheckUtil.isEmpty(NetURL.token)){
				NetURL.token = SPUtil.getString(getActivity(), NetURL.SP_ACCESSTOKEN, "");
			}
			String webUrl = baseUrl;
			webUrl = webUrl.trim() + "&access_token=" + NetURL.token;
			
			try {
				// Same rule as the list clicks: the add-record button shows only for a child found
				// in the local own-children table.
				ChildInfoDBEntity entity = FunnerDBUtils.getDB(ac).findFirst(Selector.from(ChildInfoDBEntity.class).where("childid", "=", child_id));
				if(entity == null){
					mRight.setVisibility(View.GONE);
				} else {
					mRight.setVisibility(View.VISIBLE);
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
			
			webUrl += ("&child_id=" + child_id);
			currentUrl = webUrl;
			if(CommonUtils.isNetWorkConnected(getActivity())){
				mWebView.loadUrl(webUrl);   
			} else {
				showToast("当前网络不可用,请检查");
			}
		}
	}
	
	
	View.OnClickListener left_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The drawer opens first; the list re-query runs 200 ms later with CHILDQUERYONLY,
			// whose response rebinds the lists without reloading the page.
			mDrawerLayout.openDrawer(Gravity.LEFT);
			//由于打开需要时间
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					NetUtils.stringRequestGet(NetURL.CHILDQUERYONLY, RecordFragment.this, NetURL.childQuery(), ChildInfoJB.class);
				}
			}, 200);
		}
	};

	View.OnClickListener right_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// isedit false starts a new record for the shown child; the "actedit" link opens the
			// same screen with isedit true and a grow_id.
			startActivity(new Intent(ac, RecordMessageActivity.class)
					.putExtra("child_id", child_id).putExtra("isedit", false));
		}
	};

	private void showActShare(String url, String growid){
		// Request body: fixed source, target and type, plus the record id and the page URL being
		// shared.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("from", "growshare");
		map.put("to", "weixin");
		map.put("type", "growshare");
		map.put("id", growid);
		map.put("url", url);
		NetUtils.jsonObjectRequestPost(NetURL.SHARE, instance, NetURL.sharePost(), ShareInfoJB.class, map);
	}
	
	/**
	 * 加载url网页内容
	 * 
	 * @param url
	 */
	public void loadURL(String url) {
		// Null or empty URLs are ignored. currentUrl keeps the URL without the token, so each
		// reload appends exactly one token.
		if (!CheckUtil.isEmpty(url)) {
			if(CheckUtil.isEmpty(NetURL.token)){
				NetURL.token = SPUtil.getString(getActivity(), NetURL.SP_ACCESSTOKEN, "");
			}
			currentUrl = url;
			String urlWithToken = url.trim() + "&access_token=" + NetURL.token;
			// Builds the web view on demand if loadURL runs before initWebView.
			if (mWebView == null) {
				initWebView();
			}
			if(CommonUtils.isNetWorkConnected(getActivity())){
				mWebView.loadUrl(urlWithToken);   
			} else {
				showToast("当前网络不可用,请检查");
			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> void onResponse(int key, T t) {
		// errcode 0 means success; other codes on child queries are dropped. For SHARE, any
		// positive errcode shows the server message, and a negative one does nothing.
		switch (key) {
		// 加载list
		case NetURL.CHILDQUERY:
			ChildInfoJB jb = (ChildInfoJB) t;
			if (jb.errcode == 0) {
				dealChildList(jb, true);
			}
			break;

		case NetURL.SHARE:
			shareinfo = (ShareInfoJB) t;
			if (shareinfo.errcode == 0) {
				showShare();
			} else if (shareinfo.errcode == 99) {
				showToast(shareinfo.errmsg);
			} else if (shareinfo.errcode > 0) {
				showToast(shareinfo.errmsg);
			}
			break;
			
		case NetURL.CHILDQUERYONLY:
			ChildInfoJB onlyjb = (ChildInfoJB) t;
			if(onlyjb.errcode == 0){
				dealChildList(onlyjb, false);
			}
			break;
		}

	}

	/**
	 * Rebuilds the drawer from a fresh response. Own children are saved with ismychild "Y"; the
	 * childid lookups elsewhere use these rows to decide the add-record button and the detail
	 * type. Only CHILDQUERY (isrefresh true) goes on to reload the home page.
	 */
	private void dealChildList(ChildInfoJB jb, boolean isrefresh) {
		initDataAfterchildloaded();
		mychildlist = jb.mychildlist;
		friendchildlist = jb.friendchildlist;
		giraffechildlist = jb.giraffechildlist;

		mychildadapter = new MyChildRecordAdapter(ac, mychildlist);
		my_child_listview.setAdapter(mychildadapter);
		Tools.setListViewHeight(my_child_listview);

		friendchildadapter = new FriendChildRecordAdapter(ac, friendchildlist);
		friend_child_listview.setAdapter(friendchildadapter);
		Tools.setListViewHeight(friend_child_listview);

		giraffechildadapter = new GiraffeChildRecordAdapter(ac,
				giraffechildlist);
		giraffe_child_listview.setAdapter(giraffechildadapter);
		Tools.setListViewHeight(giraffe_child_listview);
		// A null or empty own list skips the save, so rows cached earlier stay until logout
		// deletes them.
		boolean isok = mychildlist != null && mychildlist.size() > 0;
		if (isok) {
			// 保存到本地
			DbUtils db = FunnerDBUtils.getDB(ac);
			List<ChildInfoDBEntity> list = new ArrayList<ChildInfoDBEntity>();
			for (ChildInfo child : mychildlist) {
				ChildInfoDBEntity entity = new ChildInfoDBEntity();
				entity.childid = child.id;
				entity.icon_id = child.icon_id;
				entity.nickname = child.nickname;
				entity.ismychild = "Y";
				list.add(entity);
			}
			try {
				db.saveOrUpdateAll(list);
			} catch (DbException e) {
				// A save failure is reported to the crash service; the lists are still shown and
				// the page still loads.
				CrashReport.postCatchedException(new Throwable("dberror:保存孩子数据出错"));
			}
		}
		
		if(isrefresh){//成功后加载主页信息
			initHomepage();
		}
	}

	// 分享推荐
	private void showShare() {
		// Fills the share dialog from shareinfo; the one share URL serves as title link, content
		// link and site link.
		ShareSDK.initSDK(ac);
		OnekeyShare oks = new OnekeyShare();
		// title标题，微信、QQ和QQ空间等平台使用
		oks.disableSSOWhenAuthorize();
		oks.setTitle(shareinfo.title);
		// titleUrl QQ和QQ空间跳转链接
		String shareurl = shareinfo.url;
		oks.setTitleUrl(shareurl);
		// text是分享文本，所有平台都需要这个字段
		oks.setText(shareinfo.content);
		String imageurl = shareinfo.thumb_url;
		oks.setImageUrl(imageurl);
		// url在微信、微博，Facebook等平台中使用
		oks.setUrl(shareurl);
		// comment是我对这条分享的评论，仅在人人网和QQ空间使用
		oks.setComment("长颈鹿APP");
		// site是分享此内容的网站名称，仅在QQ空间使用
		oks.setSite(getString(R.string.app_name));
		// siteUrl是分享此内容的网站地址，仅在QQ空间使用
		oks.setSiteUrl(shareurl);
		// 启动分享GUI
		oks.show(ac);
	}

	/**
	 * Opens the image viewer at the given index with deleting turned off.
	 */
	private void imageBrower(int position, String[] urls) {
		Intent intent = new Intent(ac, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		intent.putExtra("image_delete", false);
		startActivity(intent);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			// The comment screen's result carries the new count, default 0 when the extra is
			// absent.
			int nums = data.getIntExtra("commentnum", 0);
			// The id goes through jsStringEscape so it stays inside the quoted string of the
			// injected script.
			mWebView.loadUrl("javascript:$(document.getElementById('" + jsStringEscape(String.valueOf(commentid)) + "')).html('" + nums + "');");
			break;

		default:
			break;
		}
	}
	
	private static String jsStringEscape(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if ((c < 128 && Character.isLetterOrDigit(c)) || c == '_' || c == '-') {
				sb.append(c);
			} else {
				String hex = Integer.toHexString(c);
				sb.append("\\u").append("0000".substring(hex.length())).append(hex);
			}
		}
		return sb.toString();
	}

	/**
	 * Record changes reload the current page. Child, friend, parent and login changes re-query
	 * with CHILDQUERY, whose response also reloads the home page through dealChildList.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(FunnerConstants.APPBROADCAST.GROW_ADD_RECORD_SUCCESS)
					|| action.equals(FunnerConstants.APPBROADCAST.GROW_DELETE_RECORD_SUCCESS)
					|| action.equals(FunnerConstants.APPBROADCAST.GROW_UPDATE_RECORD_SUCCESS)) {
				loadURL(currentUrl);
			} else if (FunnerConstants.APPBROADCAST.CHILD_ADD_SUCCESS.equals(action)
					|| FunnerConstants.APPBROADCAST.CHILD_DELETE_SUCCESS.equals(action)) {
				NetUtils.stringRequestGet(NetURL.CHILDQUERY, RecordFragment.this, NetURL.childQuery(),
						ChildInfoJB.class);
			} else if (FunnerConstants.APPBROADCAST.FRIEND_AGREE.equals(action)
					|| FunnerConstants.APPBROADCAST.FRIEND_DELETE.equals(action)) {
				NetUtils.stringRequestGet(NetURL.CHILDQUERY, RecordFragment.this, NetURL.childQuery(),
						ChildInfoJB.class);
			} else if(FunnerConstants.APPBROADCAST.PARENT_AGREE.equals(action)){
				NetUtils.stringRequestGet(NetURL.CHILDQUERY, RecordFragment.this, NetURL.childQuery(),
						ChildInfoJB.class);
			} else if (FunnerConstants.APPBROADCAST.USER_LOGINED.equals(action)) {//直接登录
				NetUtils.stringRequestGet(NetURL.CHILDQUERY, RecordFragment.this, NetURL.childQuery(),
						ChildInfoJB.class);
			} else if (FunnerConstants.APPBROADCAST.USER_LOGINOUT.equals(action)) {//登出
				// Logout clears the cached own children before the re-query, so later button
				// lookups find no match until the new list is saved.
				try {
					FunnerDBUtils.getDB(ac).deleteAll(
							ChildInfoDBEntity.class);// 删除孩子数据
				} catch (DbException e) {
					CrashReport.postCatchedException(new Throwable("删除孩子数据报错"));
				}
				NetUtils.stringRequestGet(NetURL.CHILDQUERY, RecordFragment.this, NetURL.childQuery(),
						ChildInfoJB.class);
			} else if(FunnerConstants.APPBROADCAST.CHILD_UPDATE_HEADIMG.equals(action)){//更新头像
				loadURL(currentUrl);
				NetUtils.stringRequestGet(NetURL.CHILDQUERY, RecordFragment.this, NetURL.childQuery(),
						ChildInfoJB.class);
			} else if(FunnerConstants.APPBROADCAST.MSG_SHOWRECORD.equals(action)){
				// Switches to the child named in the broadcast extra and applies the same
				// add-record button rule as initHomepage.
				child_id =  intent.getExtras().getString("childid");
				String url = baseUrl.trim() + "&child_id="+ child_id;
				loadURL(url);
				try {
					ChildInfoDBEntity entity = FunnerDBUtils.getDB(ac).findFirst(Selector.from(ChildInfoDBEntity.class).where("childid", "=", child_id));
					if(entity == null){
						mRight.setVisibility(View.GONE);
					} else {
						mRight.setVisibility(View.VISIBLE);
					}
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
		}
	};

	private void initBroadcast() {
		// Must list every action onReceive handles; an action missing here never reaches the
		// receiver.
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(FunnerConstants.APPBROADCAST.GROW_ADD_RECORD_SUCCESS);
		myIntentFilter.addAction(FunnerConstants.APPBROADCAST.GROW_UPDATE_RECORD_SUCCESS);
		myIntentFilter.addAction(FunnerConstants.APPBROADCAST.GROW_DELETE_RECORD_SUCCESS);
		myIntentFilter.addAction(FunnerConstants.APPBROADCAST.CHILD_ADD_SUCCESS);
		myIntentFilter.addAction(FunnerConstants.APPBROADCAST.USER_LOGINED);
		myIntentFilter.addAction(FunnerConstants.APPBROADCAST.USER_LOGINOUT);
		myIntentFilter.addAction(FunnerConstants.APPBROADCAST.CHILD_DELETE_SUCCESS);
		myIntentFilter.addAction(FunnerConstants.APPBROADCAST.FRIEND_AGREE);
		myIntentFilter.addAction(FunnerConstants.APPBROADCAST.FRIEND_DELETE);
		myIntentFilter.addAction(FunnerConstants.APPBROADCAST.PARENT_AGREE);
		myIntentFilter.addAction(FunnerConstants.APPBROADCAST.MSG_SHOWRECORD);
		myIntentFilter.addAction(FunnerConstants.APPBROADCAST.CHILD_UPDATE_HEADIMG);
		ac.registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	@Override
	public void updateView() {

	}

	@Override
	public void onDestroy() {
		// Pairs with the registration made in initialized on the same host activity.
		ac.unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}
}
