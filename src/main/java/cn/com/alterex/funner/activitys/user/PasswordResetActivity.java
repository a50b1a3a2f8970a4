/*
 * Lets a signed-in user set a new password. The toolbar's right button, shown in setupViews,
 * submits two password fields; when they match, the password is hashed with SHA1 over the stored
 * mobile number, a "^" and the password, saved to preferences, and sent as a GET request keyed
 * MODIFYPWD. onResponse gets that key back and opens HomeActivity on errcode 0 or shows the server
 * message on a positive errcode. onResume and onPause report page start and end to MobclickAgent
 * in mirrored order.
 */
package cn.com.alterex.funner.activitys.user;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.activitys.BaseActivity;
import cn.com.alterex.funner.activitys.HomeActivity;
import cn.com.alterex.funner.models.BaseJB;
import cn.com.alterex.funner.net.IRequest;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;
import cn.com.alterex.funner.util.SPConstants;
import cn.com.alterex.funner.util.SPUtil;
import cn.com.alterex.funner.util.Tools;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * Description: 重设密码界面
 */
public class PasswordResetActivity extends BaseActivity implements IRequest {
    @ViewInject(R.id.btn_right)
    Button btn_right;

    @ViewInject(R.id.et_pwd)
    EditText et_pwd;

    @ViewInject(R.id.et_pwd_repeat)
    EditText et_pwd_repeat;

    private View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Because of &&, the repeat field is checked only after the first field passes
            // checkNull.
            if (!checkNull(et_pwd, "密码") && !checkNull(et_pwd_repeat, "密码")) {
                // Both values are trimmed, so "abc123 " and "abc123" count as equal and hash the
                // same.
                String pwd = et_pwd.getText().toString().trim();
                String pwd_repeat = et_pwd_repeat.getText().toString().trim();
                if (!pwd.equals(pwd_repeat)) {
                    showToast("两次输入的密码不一致，请重新输入");
                } else {
                    // The hash input is mobile + "^" + password, e.g. "13800000000^abc123"; with
                    // no stored mobile the default "0" gives "0^abc123", so the stored mobile must
                    // be the one used at registration for the hashes to agree.
                    String pwdSHA1 = Tools.SHA1(SPUtil.getString(getApplicationContext(), SPConstants.SP_USER.USER_MOBILE,
                            "0") + "^" + pwd);
                    HashMap<String, String> passHm = new HashMap<>();
                    passHm.put("secret", pwdSHA1);
                    //保存下来密码
                    SPUtil.saveString(PasswordResetActivity.this, SPConstants.SP_USER.USER_PASSWORD, pwdSHA1);
                    // The hash goes into the URL built by NetURL.modifypwd; the MODIFYPWD key
                    // routes the parsed BaseJB back to onResponse.
                    NetUtils.stringRequestGet(NetURL.MODIFYPWD, PasswordResetActivity.this, NetURL.modifypwd(pwdSHA1), BaseJB.class);
                }
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_reset_password;
    }

    @Override
    protected void setupViews() {
        super.setTitle("重新设置密码");
        btn_right.setVisibility(View.VISIBLE);
        btn_right.setOnClickListener(submitListener);
    }

    @Override
    protected void initialized() {
    }

    @Override
    public <T> void onResponse(int key, T t) {
        switch (key) {
            case NetURL.MODIFYPWD:
                BaseJB jb = (BaseJB) t;
                // Only errcode 0 counts as success; a negative errcode hits neither branch and
                // leaves the screen unchanged.
                if (jb.errcode == 0) {
                    startActivity(new Intent(this, HomeActivity.class));
                } else if (jb.errcode > 0) {
                    showToast(jb.errmsg);
                }
                break;
            default:
                break;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        //友盟运营统计
        MobclickAgent.onPageStart("重置密码页面");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //友盟运营统计
        MobclickAgent.onPageEnd("重置密码页面");
        MobclickAgent.onPause(this);
    }
}
