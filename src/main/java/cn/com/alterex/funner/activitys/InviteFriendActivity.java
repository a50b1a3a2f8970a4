package cn.com.alterex.funner.activitys;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.models.ShareInfoJB;
import cn.com.alterex.funner.net.IRequest;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.HashMap;
import java.util.Map;

/**
 * Invite sheet. It asks the server for the share text, then hands it to WeChat or to the SMS app.
 */
public class InviteFriendActivity extends BaseActivity implements IRequest {
	
	@ViewInject(R.id.ll_wechat)
	private LinearLayout ll_wechat;
	@ViewInject(R.id.ll_message)
	private LinearLayout ll_message;
	@ViewInject(R.id.cancel)
	private TextView cancel;
	@ViewInject(R.id.rl_root)
	RelativeLayout rl_root;
	private String type;
	private String childid;
	@Override
	protected int getLayoutId() {
		return R.layout.activity_invite_friend;
	}

	@Override
	protected void setupViews() {
		// The window fills the screen so rl_root covers it, and a tap outside the buttons finishes
		// the sheet.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Extras must be present. Callers pass "type". The key "childId" is case-sensitive, and it
		// defaults to "0" when absent.
		type = getIntent().getExtras().getString("type");
		childid = getIntent().getExtras().getString("childId","0");
		cancel.setOnClickListener(cancelListener);
		ll_wechat.setOnClickListener(wechatListener);
		ll_message.setOnClickListener(messageListener);
		rl_root.setOnClickListener(cancelListener);
	}

	@Override
	protected void initialized() {
		
	}
	View.OnClickListener wechatListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Map<String, Object> map = new HashMap<String, Object>();
			// The WeChat request always sends "invitefriend" as "from", while the SMS request
			// sends type.
			map.put("from", "invitefriend");
			map.put("to", "weixin");
			map.put("type", type);
			map.put("id", childid);
			map.put("title", "长颈鹿APP");
			map.put("content", "");
			map.put("url", "");
			NetUtils.jsonObjectRequestPost(NetURL.SHAREWECHAT,
					InviteFriendActivity.this, NetURL.sharePost(),
					ShareInfoJB.class, map);

		}
	};
	private ShareInfoJB shareinfo;
	@Override
	public <T> void onResponse(int key, T t) {
		switch (key) {
		case NetURL.SHAREWECHAT:
			shareinfo = (ShareInfoJB) t;
			if (shareinfo.errcode == 0) {
				// The SDK is initialised before getPlatform on every successful reply.
				ShareSDK.initSDK(this);
				Wechat.ShareParams sp = new Wechat.ShareParams();
				sp.setText(shareinfo.content);
				sp.setShareType(Platform.SHARE_TEXT);
				Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
				wechat.share(sp);
				finish();
			} else if (shareinfo.errcode > 0) {
				showToast(shareinfo.errmsg);
			}

			break;
		case NetURL.SHAREMESSAGE:
			shareinfo = (ShareInfoJB) t;
			if (shareinfo.errcode == 0) {
				send(shareinfo.content);
			} else if (shareinfo.errcode > 0) {
				showToast(shareinfo.errmsg);
			}
			break;
		default:
			break;
		}
	}
	
	
	View.OnClickListener cancelListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	View.OnClickListener messageListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {


			Map<String, Object> map = new HashMap<String, Object>();
			map.put("from", type);
			map.put("to", "message");
			map.put("type", type);
			map.put("id", childid);
			map.put("title", "长颈鹿APP");
			map.put("content", "");
			map.put("url", "");
			NetUtils.jsonObjectRequestPost(NetURL.SHAREMESSAGE,
					InviteFriendActivity.this, NetURL.sharePost(),
					ShareInfoJB.class, map);
		}
	};
	private void send(String message) {
		// "smsto:" without a number opens the messaging app with the body filled in, and the user
		// picks the recipient.
		Uri smsToUri = Uri.parse("smsto:");
		Intent intent = new Intent(android.content.Intent.ACTION_SENDTO,
				smsToUri);
		intent.putExtra("sms_body", message);
		startActivity(intent);
		finish();
	}
	@Override
	public void finish() {
		super.finish();
		this.overridePendingTransition(0,
				R.anim.activity_close);
	}
}
