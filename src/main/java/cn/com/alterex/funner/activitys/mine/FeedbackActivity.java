/*
 * Collects feedback text plus an optional contact, posts them as a JSON body to the app-suggestion
 * endpoint, and closes the screen once the server accepts it. The submit button in the title bar
 * is wired in setupViews, the reply arrives through onResponse under NetURL.APPSUGGESTION, and
 * onResume/onPause report this page's start and end to Umeng analytics.
 */
package cn.com.alterex.funner.activitys.mine;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.activitys.BaseActivity;
import cn.com.alterex.funner.models.BaseJB;
import cn.com.alterex.funner.net.IRequest;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class FeedbackActivity extends BaseActivity implements IRequest
{

	@ViewInject(R.id.btn_right)
	Button btn_right;
	@ViewInject(R.id.et_content)
	EditText et_content;
	@ViewInject(R.id.contact)
	EditText contact;

	Context context;

	@Override
	protected int getLayoutId()
	{

		return R.layout.activity_feedback;
	}

	@Override
	protected void setupViews()
	{
		context = FeedbackActivity.this;
		super.setTitle("用户反馈");
		btn_right.setText("提交");
		btn_right.setOnClickListener(commitListener);
	}

	@Override
	protected void initialized()
	{
	}

	@Override
	public <T> void onResponse(int key, T t)
	{
		switch (key)
		{
			case NetURL.APPSUGGESTION:
				BaseJB result = (BaseJB) t;
				// errcode 0 thanks the user and finishes, a positive code shows the server
				// message, and a negative code does nothing.
				if (result.errcode == 0)
				{
					showToast("提交成功，感谢你的反馈！");
					finish();
				} else if (result.errcode > 0)
				{
					showToast(result.errmsg);
				}
				break;
		}
	}

	private View.OnClickListener commitListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Only the content field is checked before sending, so contact_way may be sent as an
			// empty string.
			if (!checkNull(et_content, "反馈内容"))
			{
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("detail", et_content.getText().toString().trim());
				map.put("contact_way", contact.getText().toString().trim());

				String url = NetURL.appSuggestion();
				NetUtils.jsonObjectRequestPost(NetURL.APPSUGGESTION, FeedbackActivity.this, url, BaseJB.class, map);
			}
		}
	};

	@Override
	protected void onResume()
	{
		super.onResume();
		// The page name must match the one passed to onPageEnd in onPause so both calls count as
		// one page visit.
		MobclickAgent.onPageStart("意见与建议页面"); // 统计页面
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPageEnd("意见与建议页面");
		MobclickAgent.onPause(this);
	}

}
