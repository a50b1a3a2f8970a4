/*
 * Recovers an account in two steps. First it requests an SMS code for a validated phone number;
 * while that runs, the send button is disabled and a 60-second countdown runs on a background
 * thread that posts updates to a main-thread Handler. Then it submits the phone number and code. A
 * successful verification stores the returned token and user fields and opens the set-password
 * screen with the fromforgot flag. The send button is re-enabled on a network error, on an error
 * response, and when the countdown ends.
 */
package cn.com.alterex.funner.activitys.user;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.activitys.BaseActivity;
import cn.com.alterex.funner.models.BaseJB;
import cn.com.alterex.funner.models.LoginJB;
import cn.com.alterex.funner.net.IRequest;
import cn.com.alterex.funner.net.IRequest2;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;
import cn.com.alterex.funner.util.CheckUtil;
import cn.com.alterex.funner.util.CommonUtils;
import cn.com.alterex.funner.util.SPConstants;
import cn.com.alterex.funner.util.SPUtil;

import com.android.volley.VolleyError;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 忘记密码
 *
 */
public class PasswordForgotActivity extends BaseActivity implements IRequest,IRequest2{
	@ViewInject(R.id.et_mobile)			EditText	et_mobile;
	@ViewInject(R.id.et_code)			EditText    et_code;
	@ViewInject(R.id.btn_send_code)		TextView	btn_send_code;
	@ViewInject(R.id.register_next)		private Button register_next;
	@ViewInject(R.id.btn_right)         Button btn_right;
	@ViewInject(R.id.send_code_message)		TextView send_code_message;
	
	@ViewInject(R.id.ib_clear_phonenum)     ImageButton ib_clear_phonenum;
	@ViewInject(R.id.ib_clear_code)     ImageButton ib_clear_code;
	
	/**
	 * Set in setupViews and passed as the network callback, so it must be assigned before any
	 * click can send a request.
	 */
	PasswordForgotActivity instance;
	@Override
	protected int getLayoutId() {
		return R.layout.activity_forgetpwd;
	}

	@Override
	protected void setupViews() {
		instance = this;
		super.setTitle("找回密码"); 
		btn_right.setVisibility(View.GONE);
	}

	@Override
	protected void initialized() {
		btn_send_code.setOnClickListener(sendCodeListener);
		register_next.setOnClickListener(nextListener);
		et_mobile.addTextChangedListener(phonetextChangeListener);
		et_code.addTextChangedListener(codetextChangeListener);
		ib_clear_phonenum.setOnClickListener(searchClearPhoneclickListener);
		ib_clear_code.setOnClickListener(searchClearCodeclickListener);
	}
	
	View.OnClickListener nextListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(checkNull(et_mobile,"手机号")||checkNull(et_code,"验证码")){
				return;
			}
			
			String mobile = et_mobile.getText().toString().trim();
			String code = et_code.getText().toString().trim();
			
			// The reply is parsed as LoginJB and handled under the key NetURL.VERIFYCODE.
			NetUtils.stringRequestGet(NetURL.VERIFYCODE, instance, NetURL.verifycode(mobile, code), LoginJB.class);
		}
	};
	
	private OnClickListener sendCodeListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(checkNull(et_mobile,"手机号")){
				return;
			}
			
			if(!CheckUtil.ValidPhone(et_mobile.getText().toString().trim())){
				showToast("手机号格式不正确，请重新输入！");
				return;
			}
			
			String guest_token =  CommonUtils.getUUID(PasswordForgotActivity.this);
			String mobile = et_mobile.getText().toString().trim();
			// Disabled until an error, an error response or the end of the countdown turns it back
			// on, which blocks repeated sends.
			btn_send_code.setEnabled(false);
			// This activity is both the response and the error callback, so a failed request
			// reaches onError under the key SENDCODE.
			NetUtils.stringRequestGet(NetURL.SENDCODE, instance, instance, NetURL.sendcode(mobile, "forgot", guest_token), BaseJB.class, "");
		}
	};
	
	@Override
	public void onError(int key, VolleyError error) {
		switch (key) {
		case NetURL.SENDCODE:
			// Only a failed code request re-enables the button; other network errors are not
			// handled here.
			btn_send_code.setEnabled(true);
			break;
		}
	}
	
	@Override
	public <T> void onResponse(int key, T t) {
		BaseJB result;
		switch (key) {
		case NetURL.REGISTER:
			result = (BaseJB)t;
			if(result.errcode == 0){
				finish();
			}else if (result.errcode>0) {
				showToast(result.errmsg);
				btn_send_code.setEnabled(true);
			}
			break;
		case NetURL.SENDCODE:
			result = (BaseJB)t;
			if(result.errcode == 0){
				send_code_message.setText(result.errmsg);
				send_code_message.setVisibility(View.VISIBLE);
				startCodeCountdown();
			}else if (result.errcode==2) {
				send_code_message.setText(result.errmsg);
				send_code_message.setVisibility(View.VISIBLE);
				stopCodeTime = true;
				btn_send_code.setEnabled(true);
			}else if(result.errcode>0){
				showToast(result.errmsg);
				btn_send_code.setEnabled(true);
			}
			break;
		case NetURL.VERIFYCODE:
			LoginJB loginJB = (LoginJB)t;
			// The base URL switches whenever a non-empty api value arrives, even if errcode
			// signals an error; "x/" becomes "x".
			if(!CheckUtil.isEmpty(loginJB.api)){
				String api = loginJB.api.substring(0, loginJB.api.length()-1);
				NetURL.setNewBase(api);
			}
			if(loginJB.errcode == 0){
				verifcode(loginJB);
			}
			else if (loginJB.errcode>0) {
				showToast(loginJB.errmsg);
			}
			break;
		}
	}
	
	private void verifcode(LoginJB loginJB) {
		// All preference writes sit after the encode call, so if encoding throws, nothing is
		// stored but the next screen still opens.
		try {
			NetURL.token = URLEncoder.encode(loginJB.access_token, "UTF-8");
			SPUtil.saveString(getApplicationContext(), NetURL.SP_ACCESSTOKEN, NetURL.token);
			SPUtil.saveString(getApplicationContext(), SPConstants.SP_USER.USER_MOBILE, et_mobile.getText().toString().trim());
			SPUtil.saveString(getApplicationContext(), "uid", String.valueOf(loginJB.uid));
			SPUtil.saveString(getApplicationContext(), "activechildid", String.valueOf(loginJB.active_child_id));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		startActivity(new Intent(getApplicationContext(), RegisterSetPassActivity.class).putExtra("fromforgot", true));
	}
	
	/**
	 * Shared between the UI thread and the countdown thread: setting it true ends the loop within
	 * about one second.
	 */
	boolean stopCodeTime = false;
	private void startCodeCountdown() {
		stopCodeTime = false;
		new Thread() {
			public void run() {
				// Counts from 60 down to 1, posting one message per second, then posts a final
				// message that resets the button.
				for (int i = 60; i > 0 && !stopCodeTime; i--) {
					Message msg = new Message();
					msg.what = 1;
					msg.arg1 = i;
					handler.sendMessage(msg);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Message msg = new Message();
				msg.what = 2;
				handler.sendMessage(msg);
			}
		}.start();
	}
	/**
	 * Created on the main thread as a field, so handleMessage runs on the UI thread and can update
	 * the button text.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				btn_send_code.setText("剩余(" + msg.arg1 + ")秒");
				break;
			case 2:
				btn_send_code.setText("重新发送");
				btn_send_code.setEnabled(true);
				break;
			}
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each page-start and resume call is paired with the page-end and pause calls in onPause.
		MobclickAgent.onPageStart("忘记密码页面");
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("忘记密码页面");
		MobclickAgent.onPause(this);
	}

	private TextWatcher phonetextChangeListener = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Shows the clear button only while the field holds text.
			if(s.length()>0){
				ib_clear_phonenum.setVisibility(View.VISIBLE);
			}else{
				ib_clear_phonenum.setVisibility(View.INVISIBLE);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {}
	};
	
	private TextWatcher codetextChangeListener = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(s.length()>0){
				ib_clear_code.setVisibility(View.VISIBLE);
			}else{
				ib_clear_code.setVisibility(View.INVISIBLE);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {}
	};
	
	private OnClickListener searchClearPhoneclickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Clearing fires the watcher, which hides the clear button.
			et_mobile.getText().clear();
		}
	};
	
	private OnClickListener searchClearCodeclickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			et_code.getText().clear();
		}
	};
}
