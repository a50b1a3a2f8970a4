/*
 * Two-option gender picker that returns the choice under the "sex" extra. initialized reads the
 * current value from the "oldsex" extra, marks the matching row's check image and sets sex. The
 * two row listeners then move the check and update sex. The save button returns sex with RESULT_OK
 * and finishes.
 */
package cn.com.alterex.funner.activitys;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.com.alterex.funner.R;

import com.lidroid.xutils.view.annotation.ViewInject;

/**
 *<p>
 * 类说明：性别
 */
public class SexActivity extends BaseActivity {

    @ViewInject(R.id.rl_sex_male)
    RelativeLayout rl_sex_male;
    @ViewInject(R.id.rl_sex_female)
    RelativeLayout rl_sex_female;
    @ViewInject(R.id.btn_right)
    Button btn_right;
    @ViewInject(R.id.iv_male)
    ImageView iv_male;
    @ViewInject(R.id.iv_female)
    ImageView iv_female;

    /**
     * The current choice. Its initial "男" is always overwritten in initialized, and it is returned
     * unchanged if the user only saves.
     */
    private String sex = "男";
    private String oldsex;

    /**
     * Each row listener swaps both check images and sets sex, so exactly one row appears checked.
     */
    View.OnClickListener maleClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            iv_male.setImageDrawable(getResources().getDrawable(R.drawable.checked_green));
            iv_female.setImageDrawable(getResources().getDrawable(R.drawable.uncheck_green));
            sex = "男";
        }
    };

    View.OnClickListener femaleClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            iv_male.setImageDrawable(getResources().getDrawable(R.drawable.uncheck_green));
            iv_female.setImageDrawable(getResources().getDrawable(R.drawable.checked_green));
            sex = "女";
        }
    };

    View.OnClickListener saveListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            setResult(Activity.RESULT_OK, new Intent().putExtra("sex", sex));
            finish();
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sex;
    }

    @Override
    protected void setupViews() {
        super.setTitle("性别");
        btn_right.setText("保存");
    }

    @Override
    protected void initialized() {
        // Any value other than "男", including a missing extra, selects the female row.
        oldsex = getIntent().getExtras().getString("oldsex");
        if ("男".equals(oldsex)) {
            iv_male.setImageDrawable(getResources().getDrawable(R.drawable.checked_green));
            iv_female.setImageDrawable(getResources().getDrawable(R.drawable.uncheck_green));
            sex = "男";
        } else {// 性别默认是女
            iv_male.setImageDrawable(getResources().getDrawable(R.drawable.uncheck_green));
            iv_female.setImageDrawable(getResources().getDrawable(R.drawable.checked_green));
            sex = "女";
        }
        // Listeners are attached only after the initial check state is set.
        rl_sex_male.setOnClickListener(maleClickListener);
        rl_sex_female.setOnClickListener(femaleClickListener);
        btn_right.setOnClickListener(saveListener);
    }

}
