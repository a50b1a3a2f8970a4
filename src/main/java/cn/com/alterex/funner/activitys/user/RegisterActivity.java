/*
 * Runs the first registration step: the user enters a mobile number, asks for an SMS code, then
 * submits number and code. A send-code click disables the button and sends SENDCODE; on success a
 * background thread counts down 60 seconds through Messages to handler, which updates the button
 * text and finally re-enables it. The stopCodeTime flag is shared by the UI thread and that thread
 * and ends the countdown early. A VERIFYCODE reply stores the API base, user ids, token and login
 * state, pushes the client token, and on errcode 0 opens RegisterSetPassActivity. Text watchers
 * show or hide the clear buttons of the two fields.
 */
package cn.com.alterex.funner.activitys.user;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class RegisterActivity extends BaseActivity implements IRequest, IRequest2 {

    @ViewInject(R.id.register_next)
    private Button register_next;
    @ViewInject(R.id.et_mobile)
    private EditText et_mobile;
    @ViewInject(R.id.et_code)
    private EditText et_code;
    /**
     * A TextView used as the send button; its enabled state blocks a second send while a request
     * or countdown is running, and every path that ends one turns it back on.
     */
    @ViewInject(R.id.btn_send_code)
    private TextView btn_send_code;
    @ViewInject(R.id.btn_right)
    private Button btn_right;
    //手机号、验证码清除按钮
    @ViewInject(R.id.ib_clear_phonenum)
    ImageButton ib_clear_phonenum;
    @ViewInject(R.id.ib_clear_code)
    ImageButton ib_clear_code;
    /**
     * Shows the server's errmsg after a send reply with errcode 0 or 2.
     */
    @ViewInject(R.id.send_code_message)
    TextView send_code_message;

    /**
     * Only checks that mobile and code are not empty; the phone format check is done only before
     * sending a code.
     */
    View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!checkNull(et_mobile, "手机号") && !checkNull(et_code, "验证码")) {
                String mobile = et_mobile.getText().toString().trim();
                String scode = et_code.getText().toString().trim();
                NetUtils.stringRequestGet(NetURL.VERIFYCODE, RegisterActivity.this, NetURL.verifycode(mobile, scode), LoginJB.class);
            }
        }
    };
    private View.OnClickListener sendCodeListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (!checkNull(et_mobile, "手机号")) {
                // The format check runs before the button is disabled, so a bad number leaves the
                // button usable and sends nothing.
                if (!CheckUtil.ValidPhone(et_mobile.getText().toString().trim())) {
                    showToast("手机号格式不正确，请重新输入！");
                } else {
                    String guest_token = CommonUtils.getUUID(RegisterActivity.this);
                    String mobile = et_mobile.getText().toString().trim();
                    //发送验证码时按钮禁用
                    btn_send_code.setEnabled(false);
                    // This overload takes the activity both as IRequest and as IRequest2, so a
                    // failed request reaches onError, which re-enables the button; without that
                    // the button would stay disabled.
                    NetUtils.stringRequestGet(NetURL.SENDCODE, RegisterActivity.this, RegisterActivity.this, NetURL.sendcode(mobile, "register", guest_token), BaseJB.class, "");
                }
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register;
    }

    @Override
    protected void setupViews() {
        btn_right.setVisibility(View.GONE);
        super.setTitle("注册");
    }

    @Override
    protected void initialized() {
        btn_send_code.setOnClickListener(sendCodeListener);
        register_next.setOnClickListener(nextListener);
        //手机号输入框添加change事件
        et_mobile.addTextChangedListener(phonetextChangeListener);
        //验证码输入框添加change事件
        et_code.addTextChangedListener(codetextChangeListener);
        //手机号输入框删除
        ib_clear_phonenum.setOnClickListener(searchClearPhoneclickListener);
        //验证码输入框删除
        ib_clear_code.setOnClickListener(searchClearCodeclickListener);
    }

    @Override
    public <T> void onResponse(int key, T t) {
        switch (key) {
            // On errcode 0 the activity closes; on a positive errcode the message is shown and the
            // send button unlocked.
            case NetURL.REGISTER:
                BaseJB result = (BaseJB) t;
                if (result.errcode == 0) {
                    finish();
                } else if (result.errcode > 0) {
                    showToast(result.errmsg);
                    btn_send_code.setEnabled(true);
                }
                break;
            case NetURL.SENDCODE:
                //给返回值赋值
                result = (BaseJB) t;
                // On errcode 0 the button stays disabled; only the countdown's final message
                // re-enables it about 60 seconds later.
                if (result.errcode == 0) {
                    send_code_message.setText(result.errmsg);
                    send_code_message.setVisibility(View.VISIBLE);
                    startCodeCountdown();
                } else if (result.errcode == 2) {
                    //错误码2：显示返回的提示信息
                    send_code_message.setText(result.errmsg);
                    send_code_message.setVisibility(View.VISIBLE);
                    //停止倒计时
                    stopCodeTime = true;
                    // Setting stopCodeTime makes any countdown still running from an earlier send
                    // break out of its loop and post its final message, and the button is unlocked
                    // here at once.
                    btn_send_code.setEnabled(true);
                } else if (result.errcode > 0) {
                    // Other positive codes just show the message and unlock; a negative errcode
                    // leaves the button disabled.
                    showToast(result.errmsg);
                    btn_send_code.setEnabled(true);
                }
                break;
            case NetURL.VERIFYCODE:
                LoginJB loginJB = (LoginJB) t;
                // The last character of api is cut off before it becomes the new base, e.g. "abc/"
                // becomes "abc"; an empty api string would make substring(0, -1) throw.
                if (loginJB.api != null) {
                    String api = loginJB.api.substring(0, loginJB.api.length() - 1);
                    NetURL.setNewBase(api);
                    //保存手机号
                    SPUtil.saveString(RegisterActivity.this, SPConstants.SP_USER.USER_MOBILE, et_mobile.getText().toString().trim());
                    //保存uid和active_child_id
                    SPUtil.saveString(RegisterActivity.this, "uid", String.valueOf(loginJB.uid));
                    // uid and active_child_id are saved under the literal keys "uid" and
                    // "activechildid", not SPConstants keys.
                    SPUtil.saveString(RegisterActivity.this, "activechildid", String.valueOf(loginJB.active_child_id));
                    //保存登录状态
                    SPUtil.saveboolean(RegisterActivity.this, SPConstants.SP_USER.LOGINSTATUS, true);
                    // The raw token is saved here; if errcode is 0, verifcode then overwrites the
                    // same key with the URL-encoded token.
                    SPUtil.saveString(RegisterActivity.this, NetURL.SP_ACCESSTOKEN, loginJB.access_token);
                    //修改推送
                    String cid = SPUtil.getString(this, SPConstants.SP_APPCONFIG.CLIENTID, "");
                    Map<String, Object> map = new HashMap<>();
                    map.put("client_token", cid);
                    NetUtils.jsonObjectRequestPost(NetURL.USERUPDATEINFO, this, NetURL.userUpdateinfo(), BaseJB.class, map);
                }
                // The storing block above runs whenever api is present, whatever the errcode; only
                // errcode 0 moves on to the password step.
                if (loginJB.errcode == 0) {
                    verifcode(loginJB);
                } else if (loginJB.errcode > 0) {
                    showToast(loginJB.errmsg);
                }
                break;
        }
    }

    @Override
    public void onError(int key, VolleyError error) {
        // Only send-code failures are handled, and only by unlocking the button.
        switch (key) {
            case NetURL.SENDCODE:
                btn_send_code.setEnabled(true);
                break;
        }
    }

    /**
     * Puts the URL-encoded access token in the static NetURL.token and in preferences, then starts
     * the password step with fromforgot false, which RegisterSetPassActivity reads for its title.
     * This activity is not finished, so Back returns to it.
     */
    private void verifcode(LoginJB loginJB) {
        try {
            // UTF-8 is an encoding every Java platform must support, so the catch below cannot be
            // reached in practice.
            NetURL.token = URLEncoder.encode(loginJB.access_token, "UTF-8");
            SPUtil.saveString(getApplicationContext(), NetURL.SP_ACCESSTOKEN, NetURL.token);
            SPUtil.saveString(getApplicationContext(), SPConstants.SP_USER.USER_MOBILE, et_mobile.getText().toString().trim());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        startActivity(new Intent(getApplicationContext(), RegisterSetPassActivity.class).putExtra("fromforgot", false));
    }

    /**
     * 为true时停止验证码倒计时
     */
    boolean stopCodeTime = false;

    /**
     * The flag is reset before the thread starts so an earlier stop does not end this run at once.
     * The loop posts i = 60 down to 1, one per second ("剩余(60)秒" … "剩余(1)秒"), and then posts
     * what=2 whether it finished or broke early.
     */
    private void startCodeCountdown() {
        stopCodeTime = false;
        new Thread() {
            public void run() {
                for (int i = 60; i > 0; i--) {
                    if (!stopCodeTime) {
                        Message msg = new Message();
                        // what 1 is a tick carrying the seconds left in arg1; what 2 marks the
                        // end.
                        msg.what = 1;
                        msg.arg1 = i;
                        handler.sendMessage(msg);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }
                Message msg = new Message();
                msg.what = 2;
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Created on the main thread, this Handler runs handleMessage there, so the countdown thread
     * can update the button safely through Messages only.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    btn_send_code.setText("剩余(" + msg.arg1 + ")秒");
                    break;
                case 2:
                    btn_send_code.setText("重新发送");
                    //重新发送状态重置
                    btn_send_code.setEnabled(true);
                    break;
            }
        }
    };
    /**
     * Shows the clear button while the field has text; INVISIBLE hides it but keeps its layout
     * space.
     */
    private TextWatcher phonetextChangeListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() > 0) {
                ib_clear_phonenum.setVisibility(View.VISIBLE);
            } else {
                ib_clear_phonenum.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    private TextWatcher codetextChangeListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() > 0) {
                ib_clear_code.setVisibility(View.VISIBLE);
            } else {
                ib_clear_code.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * 手机号清除
     */
    private View.OnClickListener searchClearPhoneclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clearing the text fires onTextChanged with length 0, which hides this clear button
            // again.
            et_mobile.getText().clear();
        }
    };
    /**
     * 验证码清除
     */
    private View.OnClickListener searchClearCodeclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            et_code.getText().clear();
        }
    };
}
