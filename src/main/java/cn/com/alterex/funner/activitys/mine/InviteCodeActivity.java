/*
 * Adds a child by invitation code: the trimmed code is checked for emptiness, sent in a GET
 * request built by NetURL.childInviteCode, and answered through onResponse under
 * NetURL.CHILDINVITECODE. On success it broadcasts CHILD_ADD_SUCCESS, which ChildrenListActivity
 * listens for to re-query its list, and then closes.
 */
package cn.com.alterex.funner.activitys.mine;

import android.content.Intent;
import android.view.View;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.activitys.BaseActivity;
import cn.com.alterex.funner.models.BaseJB;
import cn.com.alterex.funner.net.IRequest;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;
import cn.com.alterex.funner.util.CheckUtil;
import cn.com.alterex.funner.util.FunnerConstants;
import cn.com.alterex.funner.widget.TypefaceButton;
import cn.com.alterex.funner.widget.TypefaceEditText;

import com.lidroid.xutils.view.annotation.ViewInject;

public class InviteCodeActivity extends BaseActivity implements View.OnClickListener, IRequest
{
    /**
     * 邀请码
     */
    @ViewInject(R.id.et_code)
    TypefaceEditText et_code;
    /**
     * 确定
     */
    @ViewInject(R.id.btn_agree)
    TypefaceButton btn_agree;

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_invite_code;
    }

    @Override
    protected void setupViews()
    {
        btn_goback.setVisibility(View.VISIBLE);
        setTitle(getResources().getString(R.string.txt_invite_code_title));
    }

    @Override
    protected void initialized()
    {
        btn_agree.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            /**
             * 点击确定
             */
            case R.id.btn_agree:
            {
                // Trimming first means a code made only of spaces counts as empty and is rejected
                // locally without a request.
                String code = et_code.getText().toString().trim();
                if (CheckUtil.isEmpty(code))
                    showToast("邀请码不能为空");
                else
                {
                    String url = NetURL.childInviteCode(code);
                    NetUtils.stringRequestGet(NetURL.CHILDINVITECODE, this, url, BaseJB.class);
                }
            }
                break;

            default:
                break;
        }

    }

    @Override
    public <T> void onResponse(int key, T t)
    {
        switch (key)
        {
            case NetURL.CHILDINVITECODE:
            {
                BaseJB jb = (BaseJB) t;
                // errcode 0 is success, a positive code shows the server's errmsg, and a negative
                // code is ignored.
                if (jb.errcode == 0)
                {
                    showToast("恭喜您，添加孩子成功");
                    // 发送广播
                    Intent intent = new Intent(FunnerConstants.APPBROADCAST.CHILD_ADD_SUCCESS);
                    // The broadcast is sent before finish so a listening list screen reloads
                    // before the user returns to it.
                    sendBroadcast(intent);
                    finish();
                } else if (jb.errcode > 0)
                {
                    showToast(jb.errmsg);
                }
            }
                break;

            default:
                break;
        }

    }
}
