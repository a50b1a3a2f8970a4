/*
 * Loads one order by its order number and renders it. initialized first marks a matching unread
 * message as clicked in the local database, then sends a GET whose reply comes back through
 * onResponse. initOrderDetail copies that reply into the fields (url, activity_id, pay_type and
 * others) that the click listeners read later, fills the views, and picks either a merged unpaid
 * ticket list built by sortList or a ticket code list. The pay and edit buttons are wired only
 * when the order is still payable.
 */
package cn.com.alterex.funner.activitys;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.adapters.TicketCodeAdapter;
import cn.com.alterex.funner.adapters.TicketUnpayAdapter;
import cn.com.alterex.funner.models.OrderDetail2JB;
import cn.com.alterex.funner.models.OrderDetailData;
import cn.com.alterex.funner.models.OrderInfoJB;
import cn.com.alterex.funner.models.Ticket;
import cn.com.alterex.funner.models.db.MessageEntity;
import cn.com.alterex.funner.net.IRequest;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;
import cn.com.alterex.funner.util.CheckUtil;
import cn.com.alterex.funner.util.FunnerDBUtils;
import cn.com.alterex.funner.util.TimeUtils;
import cn.com.alterex.funner.util.Tools;
import cn.com.alterex.funner.wxapi.WXPayEntryActivity;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shows one order fetched by order number; request key ORDERDETAIL loads the detail and the page
 * branches on pay_state and payable to pick the ticket adapter and the buttons.
 */
public class OrderDetailActivity extends BaseActivity implements IRequest {

	@ViewInject(R.id.iv_avatars)
	ImageView iv_avatars;
	@ViewInject(R.id.tv_title)
	TextView tv_title;
	@ViewInject(R.id.tv_time)
	TextView tv_time;
	@ViewInject(R.id.tv_date)
	TextView tv_date;
	@ViewInject(R.id.tv_num)
	TextView tv_num;
	@ViewInject(R.id.listview)
	ListView listview;
	@ViewInject(R.id.tv_paytime)
	TextView tv_paytime;
	@ViewInject(R.id.progressbar)
	LinearLayout progressbar;
	@ViewInject(R.id.rl_activity)
	RelativeLayout rl_activity;
	@ViewInject(R.id.tv_contact)
	TextView tv_contact;
	@ViewInject(R.id.tv_phone)
	TextView tv_phone;
	@ViewInject(R.id.tv_totalprice)
	TextView tv_totalprice;

	@ViewInject(R.id.rl_contactus)
	RelativeLayout rl_contactus;
	@ViewInject(R.id.rl_contactus2)
	RelativeLayout rl_contactus2;
	@ViewInject(R.id.btn_editorder)
	Button btn_editorder;
	@ViewInject(R.id.btn_topay)
	Button btn_topay;
	@ViewInject(R.id.ll_activitycode)
	LinearLayout ll_activitycode;
	@ViewInject(R.id.ll_button)
	LinearLayout ll_button;
	@ViewInject(R.id.tv_orderno)
	TextView tv_orderno;
	@ViewInject(R.id.paytime)
	TextView paytime;
	@ViewInject(R.id.totalprice)
	TextView totalprice;

	private String url;
	private String activity_id;
	private String orderno;
	private String total_fee;
	private String buyer_name;
	private String buyer_phone;
	private String pay_type;
	private List<Ticket> ticketlist;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_orderdetail;
	}

	@Override
	protected void setupViews() {
		super.setTitle("订单详情");

	}

	@Override
	protected void initialized() {

		 // 设置消息状态已读
		String msgId= getIntent().getExtras().getString("msgId");
		// Runs only when a msgId extra is present; the query also requires is_clicked "0", so a
		// message already read matches nothing and is neither updated nor recounted.
		if(!CheckUtil.isEmpty(msgId)){
			try {
				DbUtils dbUtils = FunnerDBUtils.getDB(this);
				MessageEntity message = dbUtils.findFirst(Selector.from(MessageEntity.class)
						.where("id", "=", msgId)
						.and("is_clicked","=", "0"));
				if(message!=null){
					message.is_clicked="1";
					// Only the is_clicked column is written, so the rest of the stored row is left
					// as it was.
					dbUtils.update(message,"is_clicked");
					HomeActivity.instance.unreadMsg();
				}
			} catch (DbException e) {
				// Database failures are reported to Bugly and swallowed, so the order request
				// below still goes out.
				CrashReport.postCatchedException(new Throwable(e.getMessage()));
			}
		}

		// The order number feeds the detail request and is also passed on by the pay and edit
		// listeners.
		orderno = getIntent().getExtras().getString("orderno");

		// The listener reads url at click time, so a tap before the reply arrives sends a null
		// "url" extra.
		rl_activity.setOnClickListener(activityListener);

		// The reply arrives in onResponse under key ORDERDETAIL; url, activity_id and pay_type stay null
		// until then, so the listeners use nothing earlier.
		NetUtils.stringRequestGet(
				NetURL.ORDERDETAIL,
				OrderDetailActivity.this,
				NetURL.orderDetail(orderno),
				OrderDetail2JB.class);
	}

	View.OnClickListener activityListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			startActivity(new Intent(OrderDetailActivity.this,
					ActivityDetailActivity.class).putExtra("url", url));
		}
	};
	/**
	 * Attached only when payable is "1"; pay_type text picks the payment screen, and any other
	 * value shows the toast but opens nothing.
	 */
	View.OnClickListener payListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			showToast("正在调起" + pay_type);
			if ("支付宝支付".equals(pay_type)) {
				// Alipay also receives the ticket count from tv_num, which holds the raw ticket
				// list size set in initOrderDetail; WeChat gets only the order number.
				startActivity(new Intent(getApplicationContext(),
						AliPayActivity.class).putExtra("order_no", orderno).putExtra("ticket_nums", tv_num.getText().toString()));
			} else if ("微信支付".equals(pay_type)) {

				startActivity(new Intent(getApplicationContext(),
						WXPayEntryActivity.class).putExtra("order_no", orderno));

			}

		}
	};

	View.OnClickListener editListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// isedit true tells OrderActivity to edit this order, identified by orderno, within
			// activity_id.
			startActivity(new Intent(getApplicationContext(),
					OrderActivity.class).putExtra("activity_id", activity_id)
					.putExtra("orderno", orderno).putExtra("isedit", true));
		}
	};

	@Override
	public <T> void onResponse(int key, T t) {
		switch (key) {
		case NetURL.ORDERDETAIL:
			OrderDetail2JB order = (OrderDetail2JB) t;

			initOrderDetail(order);
			break;

		// This class never sends an ADDORDER request itself, so this branch runs only if such a reply
		// is routed here.
		case NetURL.ADDORDER:
			OrderInfoJB infojb = (OrderInfoJB) t;
			if (infojb.errcode == 0) {
				showToast("下单成功，正在调起" + pay_type);
				initOrderInfo(infojb);
			} else {
				showToast(infojb.errmsg);
			}
		}
	}

	/**
	 * Uses the order number from the new reply rather than the orderno field.
	 */
	private void initOrderInfo(OrderInfoJB infojb) {
		if ("支付宝支付".equals(pay_type)) {
			startActivity(new Intent(getApplicationContext(),
					AliPayActivity.class).putExtra("order_no", infojb.order_no));
	    	} else if ("微信支付".equals(pay_type)) {

			startActivity(new Intent(getApplicationContext(),
					WXPayEntryActivity.class).putExtra("order_no", infojb.order_no));

		}
	}

	private void initOrderDetail(OrderDetail2JB order) {
		OrderDetailData data = order.orderinfo;
		// With no orderinfo every field keeps its old value and only the toast is shown; the
		// progress bar is still hidden below.
		if (data != null) {
			this.url = data.activity_detail_url;
			this.activity_id = data.activity_id;
			this.buyer_name = data.buyer_name;
			this.buyer_phone = data.buyer_phone;
			this.total_fee = data.total_fee;
			this.ticketlist = data.ticketlist;
			this.pay_type = data.pay_type;

			bitmapUtils.display(iv_avatars, data.img_index);
			tv_title.setText(data.title);
			tv_time.setText(data.pay_time);

			tv_date.setText("有效期至：" + TimeUtils.getBirthday(data.enddate));

			tv_orderno.setText(data.order_no);

			// Unpaid or cancelled orders relabel the row as order time and show createtime; any
			// other state shows pay_time.
			if ("未支付".equals(data.pay_state) || "已取消".equals(data.pay_state)) {
				paytime.setText("下单时间：");
				tv_paytime.setText(data.createtime);
			} else {
				tv_paytime.setText(data.pay_time);
			}

			tv_contact.setText(data.buyer_name);
			tv_phone.setText(data.buyer_phone);

			// Only unpaid and paid orders show the amount; any other state relabels the row as
			// order status and shows the state text, e.g. "已取消".
			if (("未支付".equals(data.pay_state)) || ("已支付".equals(data.pay_state))) {
				tv_totalprice.setText(data.total_fee);
			} else {
				totalprice.setText("订单状态：");
				tv_totalprice.setText(data.pay_state);
			}

			// A null ticket list leaves the count, the list and both contact rows untouched.
			if (data.ticketlist != null) {
				// Counts tickets before merging: three tickets of two types show "3" here while
				// the merged list has two rows.
				tv_num.setText(String.valueOf(data.ticketlist.size()));

				if (("未支付".equals(data.pay_state))
						|| ("已取消".equals(data.pay_state))) {
					// Unpaid and cancelled orders show the second contact row and a list with one
					// row per ticket type.
					rl_contactus.setVisibility(View.GONE);
					rl_contactus2.setVisibility(View.VISIBLE);
					TicketUnpayAdapter adapter = new TicketUnpayAdapter(
							getApplicationContext(), sortList(data.ticketlist));
					listview.setAdapter(adapter);
					Tools.setListViewHeight(listview);

				} else {
					// Other states show the first contact row and the unmerged list, one row per
					// ticket.
					rl_contactus.setVisibility(View.VISIBLE);
					rl_contactus2.setVisibility(View.GONE);
					TicketCodeAdapter adapter = new TicketCodeAdapter(
							getApplicationContext(), data.ticketlist);
					listview.setAdapter(adapter);
					Tools.setListViewHeight(listview);
				}
			}
			// 1代表可以继续支付与修改订单
			if ("1".equals(data.payable)) {
				ll_button.setVisibility(View.VISIBLE);
				btn_topay.setOnClickListener(payListener);
				btn_editorder.setOnClickListener(editListener);
			} else {
				ll_button.setVisibility(View.GONE);
			}
		} else {
			showToast("数据错误，请联系客服！");
		}
		// Hidden on both branches, so a bad reply does not leave the progress bar up.
		progressbar.setVisibility(View.GONE);
	}

	/**
	 * Collapses tickets sharing a ticket_id into the first one seen and writes the group size into
	 * its ticket_num. For ids A, B, A the result is A with "2" then B with "1", in first-seen
	 * order. The kept Ticket objects are the input's own and are changed in place; HashMap and
	 * HashSet accept null keys, so tickets with a null id form one group.
	 */
	private List<Ticket> sortList(List<Ticket> ticketlist) {

		List<Ticket> list = new ArrayList<Ticket>();
		Map<String, Integer> ticketidmap = new HashMap<String, Integer>();
		for (Ticket ticket : ticketlist) {

			if (ticketidmap.containsKey(ticket.ticket_id)) {

				// Repeated id: add one to the running count.
				int num = ticketidmap.get(ticket.ticket_id) + 1;
				ticketidmap.put(ticket.ticket_id, num);
			} else {
				ticketidmap.put(ticket.ticket_id, 1);
			}

		}

		Set<String> keyset = new HashSet<String>();
		for (Ticket ticket : ticketlist) {

			// keyset lets only the first ticket of each id through, after the first loop has
			// finished every count.
			if (!keyset.contains(ticket.ticket_id)) {

				ticket.ticket_num = ""
						+ String.valueOf(ticketidmap.get(ticket.ticket_id));
				keyset.add(ticket.ticket_id);
				list.add(ticket);
			}

		}

		// The field now holds the merged list rather than the full one.
		this.ticketlist = list;
		return list;

	}

}
