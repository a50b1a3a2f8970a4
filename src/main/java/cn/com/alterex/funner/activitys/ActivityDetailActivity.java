/*
 * Activity detail web page that adds favourite, sign-up and consult buttons to the shared web view
 * behaviour. setupViews takes the activity id once from the query of the "url" extra. Every
 * button, the in-page order-link fallback and the share-to-friend post all reuse that id.
 * Favourite and sign-up go through checkLogin, which sends a logged-out user to the login screen
 * instead. onResponse handles the share and favourite answers itself and passes every other key to
 * the parent.
 */
package cn.com.alterex.funner.activitys;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.activitys.user.LoginActivity;
import cn.com.alterex.funner.models.BaseJB;
import cn.com.alterex.funner.models.CollectJB;
import cn.com.alterex.funner.models.LocationInfo;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;
import cn.com.alterex.funner.util.CheckUtil;
import cn.com.alterex.funner.util.FunnerConstants;
import cn.com.alterex.funner.util.UrlUtil;
import cn.com.alterex.funner.util.UserUtils;

import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.HashMap;
import java.util.Map;

/**
 * 活动详情：页面地址 "url" 中带 activity_id；收藏、报名、咨询，页面内 linker_app=order / map 链接；
 * 分享面板的"分享给朋友"选出的好友收到这个活动（消息 cjlactivitydetail）
 */
public class ActivityDetailActivity extends ShareWebActivity implements View.OnClickListener {

	@ViewInject(R.id.activity_title_favorite)
	ImageButton activity_title_favorite;
	@ViewInject(R.id.activity_title_order)
	Button activity_title_order;
	@ViewInject(R.id.consult)
	Button consult;

	private String activity_id;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_detail;
	}

	@Override
	protected void setupViews() {
		super.setupViews();
		String pageUrl = getIntent().getStringExtra("url");
		// A missing or empty page URL leaves activity_id null.
		activity_id = CheckUtil.isEmpty(pageUrl) ? null : UrlUtil.getQueryParameter(pageUrl, "activity_id");
		activity_title_favorite.setOnClickListener(this);
		activity_title_order.setOnClickListener(this);
		consult.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_title_favorite:
			if (checkLogin()) {
				// The server's answer carries the new favourite state in is_collect; onResponse
				// reads it.
				NetUtils.stringRequestGet(NetURL.ACTIVITYFAVORITE, this, NetURL.activityFavorite(activity_id), CollectJB.class);
			}
			break;
		case R.id.activity_title_order:
			order(activity_id);
			break;
		case R.id.consult:
			startActivity(new Intent(this, ActiveQuestionListActivity.class).putExtra("activity_id", activity_id));
			break;
		}
	}

	// 页面内的报名链接，可带自己的 activity_id
	@Override
	protected void dealWithPay(WebView view, String url) {
		String id = UrlUtil.getQueryParameter(url, "activity_id");
		// A link without its own activity_id signs up for this page's activity; a link with
		// "?activity_id=7" opens the order screen for 7.
		order(CheckUtil.isEmpty(id) ? activity_id : id);
	}

	// 页面内的地图链接：name、address、lat、lng
	@Override
	protected void dealWithMap(String url) {
		// The location is built from the link's query in the constructor order name, lat, lng, an
		// empty string, then address.
		LocationInfo locInfo = new LocationInfo(UrlUtil.getQueryParameter(url, "name"),
				UrlUtil.getQueryParameter(url, "lat"), UrlUtil.getQueryParameter(url, "lng"), "",
				UrlUtil.getQueryParameter(url, "address"));
		startActivity(new Intent(this, LocationMapActivity.class).putExtra("locInfo", locInfo));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The share is sent only when a friend was picked with a non-empty uid; cancelling or an
		// empty pick sends nothing.
		if (requestCode == SHARE_TO_FRIEND && resultCode == RESULT_OK && data != null && !CheckUtil.isEmpty(data.getStringExtra("uid"))) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("uid", data.getStringExtra("uid"));
			map.put("activity_id", activity_id);
			NetUtils.jsonObjectRequestPost(NetURL.SHARE2FRIEND, this, NetURL.share2friend(), BaseJB.class, map);
		}
	}

	@Override
	public <T> void onResponse(int key, T t) {
		// The share answer is checked first and ends here, whatever its result.
		if (key == NetURL.SHARE2FRIEND) {
			BaseJB base = (BaseJB) t;
			if (base.errcode == 0) {
				showToast("分享成功");
			} else if (base.errcode > 0) {
				showToast(base.errmsg);
			}
			return;
		}
		// Any key other than the two handled here belongs to the parent's requests.
		if (key != NetURL.ACTIVITYFAVORITE) {
			super.onResponse(key, t);
			return;
		}
		CollectJB jb = (CollectJB) t;
		if (jb.errcode == 0) {
			boolean collected = "1".equals(jb.is_collect);
			activity_title_favorite.setImageResource(collected ? android.R.drawable.btn_star_big_on
					: android.R.drawable.btn_star_big_off);
			showToast(collected ? "收藏成功" : "已取消收藏");
			// Only a removal is broadcast; adding a favourite sends nothing.
			if (!collected) {
				sendBroadcast(new Intent(FunnerConstants.APPBROADCAST.ACTIVITY_UNCOLLECT));
			}
		} else if (jb.errcode > 0) {
			showToast(jb.errmsg);
		}
	}

	/**
	 * Opens the order screen for the given id with isedit false, but only for a logged-in user.
	 */
	private void order(String id) {
		if (checkLogin()) {
			startActivity(new Intent(this, OrderActivity.class).putExtra("activity_id", id).putExtra("isedit", false));
		}
	}

	/**
	 * Returns true when the user is logged in. Otherwise it opens the login screen with its
	 * animation and returns false, so callers just skip their action.
	 */
	private boolean checkLogin() {
		if (UserUtils.isUserLogined(this)) {
			return true;
		}
		startActivity(new Intent(this, LoginActivity.class));
		overridePendingTransition(R.anim.activity_open, R.anim.activity_close);
		return false;
	}
}
