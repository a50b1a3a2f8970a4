/*
 * Offers three ways to add a child: the add button opens ChildAddActivity, the scan label opens
 * CaptureActivity with type "child", and the invite-code label opens InviteCodeActivity. Each
 * choice finishes this screen, so going back from the next screen skips it.
 */
package cn.com.alterex.funner.activitys.mine;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.activitys.BaseActivity;
import cn.com.alterex.funner.util.zxing.CaptureActivity;
import cn.com.alterex.funner.widget.TypefaceTextView;

import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 添加宝宝
 *
 */
public class AddChildActivity extends BaseActivity implements View.OnClickListener {
    @ViewInject(R.id.btn_add)
    ImageView btn_add;

    @ViewInject(R.id.invite_code)
    TypefaceTextView invite_code;

    @ViewInject(R.id.sweep)
    TypefaceTextView sweep;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_addchild;
    }

    @Override
    protected void setupViews() {
        btn_add.setOnClickListener(this);
        invite_code.setOnClickListener(this);
        sweep.setOnClickListener(this);
    }

    @Override
    protected void initialized() {

    }

    @Override
    public void onClick(View v) {
        // Every handled branch calls finish after starting the next screen, which removes this
        // chooser from the back stack. Unknown ids do nothing.
        switch (v.getId()) {
            case R.id.btn_add:
                startActivity(new Intent(AddChildActivity.this, ChildAddActivity.class));
                finish();
                break;
            case R.id.sweep:
                // The "child" type extra lets the shared scanner know it is scanning for a child
                // rather than a friend.
                startActivity(new Intent(AddChildActivity.this, CaptureActivity.class).putExtra("type", "child"));
                finish();
                break;
            case R.id.invite_code:
                startActivity(new Intent(AddChildActivity.this, InviteCodeActivity.class));
                finish();

                break;
            default:
                break;
        }


    }
}
