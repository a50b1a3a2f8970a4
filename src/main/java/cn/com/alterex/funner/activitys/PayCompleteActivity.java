/*
 * Shows the result of a payment: the activity name and amount come from intent extras, while a
 * PAY_INFO request by trade number fills in the payment method. The ticket count also comes from
 * the extras. Both buttons broadcast "paycomplete" and close the screen; one first opens the order
 * detail page for the same order number.
 */
package cn.com.alterex.funner.activitys;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.models.AliPayCompleteJB;
import cn.com.alterex.funner.models.TradeInfo;
import cn.com.alterex.funner.net.IRequest;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;

import com.lidroid.xutils.view.annotation.ViewInject;

public class PayCompleteActivity extends BaseActivity implements IRequest{
	@ViewInject(R.id.btn_right)Button btn_right;
	@ViewInject(R.id.pay_name)TextView pay_name;
	@ViewInject(R.id.nums)TextView nums;
	@ViewInject(R.id.pay_mode)TextView pay_mode;
	@ViewInject(R.id.pay_jine)TextView pay_jine;
	@ViewInject(R.id.btn_orderdetail)LinearLayout btn_orderdetail;
	@ViewInject(R.id.btn_storll)LinearLayout btn_storll;
	String activity_name,out_trade_no_str,pay_jine_str;
	private String ticket_nums,order_no;
	@Override
	protected int getLayoutId() {
		return R.layout.activity_pay_complete;
	}

	@Override
	protected void setupViews() {
		// The right-hand title button is hidden here.
		btn_right.setVisibility(View.GONE);
		// Each extra is read with getString, so a missing key leaves its field null.
		activity_name=getIntent().getExtras().getString("activity_name");
		out_trade_no_str=getIntent().getExtras().getString("out_trade_no");
		pay_jine_str  = getIntent().getExtras().getString("pay_jine_str");
		order_no = getIntent().getExtras().getString("order_no");
		ticket_nums = getIntent().getExtras().getString("ticket_nums");
		super.setTitle("支付完成");
		
	}

	@Override
	protected void initialized() {
		
		pay_name.setText(activity_name);
		
		pay_jine.setText(pay_jine_str);
		
		btn_orderdetail.setOnClickListener(orderdetailListener);
		btn_storll.setOnClickListener(confirmListener);
		NetUtils.stringRequestGet(NetURL.PAY_INFO, PayCompleteActivity.this,
				NetURL.payInfo(out_trade_no_str),AliPayCompleteJB.class);
	}

	//查看订单
	private View.OnClickListener orderdetailListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The broadcast goes out before the order detail screen opens with order_no, and
			// finish then removes this screen.
			sendBroadcast(new Intent("paycomplete"));
			startActivity(new Intent(getApplicationContext(),OrderDetailActivity.class)
			.putExtra("orderno", order_no));
			finish();
		}
	};
	
	//只为逛逛
	private View.OnClickListener confirmListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			sendBroadcast(new Intent("paycomplete"));//发出一个广播
			finish();
		}
	};
	
	
	
	@Override
	public <T> void onResponse(int key, T t) {
		switch (key) {
		case NetURL.PAY_INFO:
			
			AliPayCompleteJB jb = (AliPayCompleteJB) t;
		
			payComplete(jb);
			
			break;
		}
	}

	private void payComplete(AliPayCompleteJB jb) {
		
		TradeInfo info = jb.tradeinfo;
				
		// The count comes from the ticket_nums extra, not from the reply: "2" shows as "2张".
		nums.setText(ticket_nums+"张");
		
		// Only the payment method is taken from the reply's tradeinfo.
		pay_mode.setText(info.pay_type);
		
	}
	
}
