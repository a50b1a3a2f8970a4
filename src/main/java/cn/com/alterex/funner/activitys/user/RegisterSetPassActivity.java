/*
 * Sets the password as the final registration step and, when the fromforgot extra is true, only
 * changes the title and button text to a reset form. A click checks that both trimmed entries are
 * 6 to 16 characters long and equal, then hashes mobile + "^" + password, saves it, and POSTs a
 * JSON body of client details keyed REGISTER. On errcode 0 onResponse sets the login flag,
 * broadcasts UPDATEMINE and opens HomeActivity.
 */
package cn.com.alterex.funner.activitys.user;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.activitys.BaseActivity;
import cn.com.alterex.funner.activitys.HomeActivity;
import cn.com.alterex.funner.models.BaseJB;
import cn.com.alterex.funner.net.IRequest;
import cn.com.alterex.funner.net.IRequest2;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;
import cn.com.alterex.funner.util.CommonUtils;
import cn.com.alterex.funner.util.FunnerConstants;
import cn.com.alterex.funner.util.GsonUtils;
import cn.com.alterex.funner.util.SPConstants;
import cn.com.alterex.funner.util.SPUtil;
import cn.com.alterex.funner.util.Tools;

import com.android.volley.VolleyError;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.HashMap;
import java.util.Map;

/**
 * Description: 设置密码作为注册的最后一个步骤
 */
public class RegisterSetPassActivity extends BaseActivity implements IRequest, IRequest2 {
    @ViewInject(R.id.register)
    Button register;
    @ViewInject(R.id.et_pwd)
    EditText et_pwd;
    @ViewInject(R.id.et_pwd_repeat)
    EditText et_pwd_repeat;
    @ViewInject(R.id.btn_right)
    private Button btn_right;

    /**
     * Affects only labels; the request sent is REGISTER either way.
     */
    private boolean isfromforgot = false;

    private View.OnClickListener registerListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (!checkNull(et_pwd, "密码") && !checkNull(et_pwd_repeat, "密码")) {
                String pwd = et_pwd.getText().toString().trim();
                String pwd_repeat = et_pwd_repeat.getText().toString().trim();
                // Length is checked on trimmed text before equality, so "  abc  " (3 characters)
                // fails here, and a mismatch is reported only between entries of valid length.
                if (pwd.length() < 6 || pwd.length() > 16 || pwd_repeat.length() < 6 || pwd_repeat.length() > 16) {
                    showToast("密码的长度为6到16位，请重新输入");
                } else {
                    if (!pwd.equals(pwd_repeat)) {
                        showToast("两次输入的密码不一致，请重新输入");
                    } else {
                        // Same hashing rule as the reset screen; the mobile comes from the value
                        // saved by RegisterActivity, and "0" is used if none is stored.
                        String pwdSHA1 = Tools.SHA1(SPUtil.getString(getApplicationContext(), SPConstants.SP_USER.USER_MOBILE, "0") + "^" + pwd);
                        //保存下来密码
                        SPUtil.saveString(RegisterSetPassActivity.this, SPConstants.SP_USER.USER_PASSWORD, pwdSHA1);
                        // These client details are serialized by GsonUtils into the JSON body,
                        // while the mobile and hash go into the URL built by NetURL.register.
                        Map<String, Object> map = new HashMap<String, Object>();
                        String pInfo = CommonUtils.getPhoneInfo();
                        String version = CommonUtils.getVersionName(RegisterSetPassActivity.this);
                        map.put("client_type", "android");
                        map.put("client_ver", version);
                        map.put("client_build", getResources().getString(R.string.app_build_version));
                        map.put("client_os", Build.VERSION.RELEASE);
                        map.put("client_info", pInfo);
                        String info = GsonUtils.bean2json(map);
                        NetUtils.jsonObjectRequestPost(NetURL.REGISTER, RegisterSetPassActivity.this, RegisterSetPassActivity.this,
                                NetURL.register(SPUtil.getString(getApplicationContext(), SPConstants.SP_USER.USER_MOBILE, "0"), pwdSHA1),
                                BaseJB.class, info, "");
                    }
                }
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register_password;
    }

    @Override
    protected void setupViews() {
        btn_right.setVisibility(View.GONE);
        // getExtras() is dereferenced directly, so callers must start this activity with at least
        // one extra; RegisterActivity always puts "fromforgot".
        isfromforgot = getIntent().getExtras().getBoolean("fromforgot", false);
        if (isfromforgot) {
            super.setTitle("重置密码");
            register.setText("提交");
        } else {
            super.setTitle("注册");
        }
    }

    @Override
    protected void initialized() {
        register.setOnClickListener(registerListener);
    }

    /**
     * Present to receive failures as IRequest2; it takes no action, so the screen stays as it was.
     */
    @Override
    public void onError(int key, VolleyError error) {

    }

    @Override
    public <T> void onResponse(int key, T t) {
        switch (key) {
            case NetURL.REGISTER:
                //注册成功
                BaseJB jb = (BaseJB) t;
                if (jb.errcode == 0) {
                    // Uses the literal key "loginstatus", then notifies any receiver registered
                    // for the UPDATEMINE action before opening the home screen.
                    SPUtil.saveboolean(RegisterSetPassActivity.this, "loginstatus", true);
                    sendBroadcast(new Intent(FunnerConstants.APPBROADCAST.UPDATEMINE));
                    //注册成功跳转到主页面
                    startActivity(new Intent(this, HomeActivity.class));
                } else if (jb.errcode > 0) {
                    showToast(jb.errmsg);
                }
                break;
            default:
                break;
        }
    }
}
