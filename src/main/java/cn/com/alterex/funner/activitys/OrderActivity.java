/*
 * Drives the sign-up and order screen for one activity. initialized reads activity_id and the edit
 * flag, prefills buyer name and phone from preferences, sets up the payment rows and requests the
 * order detail. onResponse dispatches by request key: the detail fills the header and a
 * TicketAdapter that shares ordermap and the totalprice view. The ordernow click validates the
 * form, builds the ticket list from ordermap and posts the order. A successful post opens
 * WXPayEntryActivity or AliPayActivity according to pay_mode. A "paycomplete" broadcast closes the
 * screen; its receiver is registered in initialized and removed in onDestroy.
 */
package cn.com.alterex.funner.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.adapters.TicketAdapter;
import cn.com.alterex.funner.models.OrderDetailJB;
import cn.com.alterex.funner.models.OrderInfoJB;
import cn.com.alterex.funner.models.Ticket;
import cn.com.alterex.funner.net.IRequest;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;
import cn.com.alterex.funner.util.CheckUtil;
import cn.com.alterex.funner.util.SPConstants;
import cn.com.alterex.funner.util.SPUtil;
import cn.com.alterex.funner.util.Tools;
import cn.com.alterex.funner.wxapi.WXPayEntryActivity;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderActivity extends BaseActivity implements IRequest {

    @ViewInject(R.id.et_name)
    TextView et_name;

    @ViewInject(R.id.root)
    LinearLayout root;//线性布局

    @ViewInject(R.id.et_mobile)
    EditText et_mobile;

    @ViewInject(R.id.iv_avatars)
    ImageView iv_avatars;// 活动缩略图
    @ViewInject(R.id.tv_title)
    TextView tv_title;// 大标题名称
    @ViewInject(R.id.tv_address)
    TextView tv_address;// 活动地址
    @ViewInject(R.id.tv_distance)
    TextView tv_distance;//活动距离
    @ViewInject(R.id.tv_type)
    TextView tv_type;//活动类型
    @ViewInject(R.id.tv_date)
    TextView tv_date;//开始日期
    @ViewInject(R.id.tv_time)
    TextView tv_time;// 开始时间
    @ViewInject(R.id.tv_money)
    TextView tv_money;// 报名费用
    @ViewInject(R.id.ordernow)
    TextView ordernow;// 立即下单
    @ViewInject(R.id.progressbar)
    LinearLayout progressbar;// 进度条

    @ViewInject(R.id.listview)
    ListView listview;// 票务列表
    @ViewInject(R.id.totalprice)
    TextView totalprice;// 费用总计

    @ViewInject(R.id.rl_pay_wechat)
    RelativeLayout rl_pay_wechat;//微信支付

    @ViewInject(R.id.rl_pay_zhifubao)
    RelativeLayout rl_pay_zhifubao;//支付宝支付

    @ViewInject(R.id.tv_orderinfo)
    TextView tv_orderinfo;// 订单信息

    @ViewInject(R.id.tv_personname)
    TextView tv_personname;// 订单信息
    @ViewInject(R.id.tv_tp)
    TextView tv_tp;// 订单信息
    @ViewInject(R.id.tv_phone)
    TextView tv_phone;// 订单信息
    @ViewInject(R.id.tv_ticket)
    TextView tv_ticket;// 订单信息
    @ViewInject(R.id.tv_orderperson)
    TextView tv_orderperson;// 订单人
    @ViewInject(R.id.tv_orderdate)
    TextView tv_orderdate;// 订购日期
    @ViewInject(R.id.tv_ordertime)
    TextView tv_ordertime;// 订单时间
    @ViewInject(R.id.tv_paymode)
    TextView tv_paymode;// 支付方式

    String activity_id;
    @ViewInject(R.id.pay_wechat)
    ImageView pay_wechat;//微信支付

    @ViewInject(R.id.pay_zhifubao)
    ImageView pay_zhifubao;//支付宝支付

    /**
     * Created during field initialisation with this activity as context. It is used only to check
     * that WeChat is installed and supports the API.
     */
    final IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);
    List<Ticket> tickets;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_order;
    }

    @Override
    protected void setupViews() {
        // Keeps tv_paymode in view by scrolling root while the soft keyboard is open.
        controlKeyboardLayout(root,tv_paymode);
    }

    @Override
    protected void initialized() {
        super.setTitle("我要参加");
        // Extras must be present. isedit defaults to false, which requests a new order's detail.
        activity_id = this.getIntent().getExtras().getString("activity_id");
        isedit = this.getIntent().getExtras().getBoolean("isedit",false);
        ordernow.setOnClickListener(orderListener);
        et_name.setText(SPUtil.getString(getApplicationContext(), "username",
                ""));
        et_mobile.setText(SPUtil.getString(getApplicationContext(),
                SPConstants.SP_USER.USER_MOBILE, ""));
        rl_pay_wechat.setOnClickListener(wechatListener);
        rl_pay_zhifubao.setOnClickListener(zhifubaoListener);
        // Both payment flags default to true. Hiding the Alipay row also calls wechatListener
        // directly, because pay_mode starts as ALIPAY and would otherwise point at a hidden
        // choice.
        boolean showwxpay = SPUtil.getBoolean(getApplicationContext(), "wxpay", true);
        boolean showalipay = SPUtil.getBoolean(getApplicationContext(), "alipay", true);
        if(!showalipay){
            rl_pay_zhifubao.setVisibility(View.GONE);
            wechatListener.onClick(rl_pay_wechat);
        }
        if(!showwxpay){
            rl_pay_wechat.setVisibility(View.GONE);
        }
        // The WeChat row is hidden even when preferences allow it if the app is missing or too
        // old; pay_mode then keeps its Alipay default.
        if(showwxpay && !OrderActivity.isWXAppInstalledAndSupported(this,msgApi)){
            rl_pay_wechat.setVisibility(View.GONE);
        }
        // The stored coordinates are sent with the detail request, as "0" when none were saved.
        String curlat = SPUtil.getString(this, "lat", "0");
        String curlng = SPUtil.getString(this, "lng", "0");
        // Edit mode sends the stored orderno, and a new order sends an empty one. Both replies
        // arrive under ORDERDETAILBOOK.
        if(isedit){
            orderno = this.getIntent().getExtras().getString("orderno");
            NetUtils.stringRequestGet(NetURL.ORDERDETAILBOOK, this,
                    NetURL.orderDetailBook(activity_id, orderno, curlat, curlng),
                    OrderDetailJB.class);
        }else{
            NetUtils.stringRequestGet(NetURL.ORDERDETAILBOOK, this,
                    NetURL.orderDetailBook(activity_id, "", curlat, curlng),
                    OrderDetailJB.class);
        }

        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("paycomplete");
        registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    private String orderno;

    @Override
    public <T> void onResponse(int key, T response) {
        // Each cast must match the response class passed with that key in the request.
        switch (key) {
            case NetURL.ORDERDETAILBOOK:
                OrderDetailJB order = (OrderDetailJB) response;
                initOrderDetail(order);
                break;
            case NetURL.ADDORDER:
                OrderInfoJB infojb = (OrderInfoJB) response;
                // errcode 0 marks a created order. pay_type is the label shown in the toast.
                if(infojb.errcode==0){
                    showToast("下单成功，正在调起"+pay_type);
                    initOrderInfo(infojb);
                }else{
                    showToast(infojb.errmsg);
                }
                break;
            default:
                break;
        }
    }
    private void initOrderInfo(OrderInfoJB infojb) {
        // Routing reads pay_mode when the response arrives. The Alipay screen also gets the ticket
        // count as a string.
        if (SPConstants.SP_PAY.WXPAY.equals(pay_mode)) {
            this.startActivity(new Intent(getApplicationContext(),
                    WXPayEntryActivity.class).putExtra("order_no",infojb.order_no));
        }else if (SPConstants.SP_PAY.ALIPAY.equals(pay_mode)) {
            this.startActivity(new Intent(getApplicationContext(),
                    AliPayActivity.class).putExtra("order_no",infojb.order_no).putExtra("ticket_nums", String.valueOf(ticketnums)));
        }
    }
    /**
     * @Description: 显示活动详情
     */
    private void initOrderDetail(OrderDetailJB order) {
        // A null order leaves the progress bar visible. A non-null order must carry a non-null
        // detail.
        if (order != null) {
            bitmapUtils.display(iv_avatars, order.detail.img_index);
            tv_title.setText(order.detail.title);
            tv_address.setText(order.detail.addr_desc);
            tv_distance.setText(" " + order.detail.distance);
            tv_type.setText(" " + order.detail.type_name);
            tv_date.setText(order.detail.date_desc);
            tv_time.setText(order.detail.time_desc);
            if(!CheckUtil.isEmpty(order.detail.buyer_name)){
                et_name.setText(order.detail.buyer_name);//下单人
            }
            if(!CheckUtil.isEmpty(order.detail.buyer_phone)){
                et_mobile.setText(order.detail.buyer_phone);//下单人电话
            }
            tickets = order.detail.ticketlist;
            // The adapter gets ordermap and the totalprice view; the order click later reads both
            // to see the user's choice.
            TicketAdapter adapter = new TicketAdapter(getApplicationContext(), tickets,totalprice,ordermap);
            listview.setAdapter(adapter);
            Tools.setListViewHeight(listview);
            progressbar.setVisibility(View.GONE);
        }
    }

    private Map<String, String> ordermap = new HashMap<String, String>();// 存放价格标识和预订数量
    String pay_type = "支付宝支付";
    String pay_mode = SPConstants.SP_PAY.ALIPAY;
    private boolean isedit = false;
    /**
     * @Description: 下单
     */
    View.OnClickListener orderListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // A true result from checkNull on either field stops the order.
            if (checkNull(et_name, "姓名") || checkNull(et_mobile, "手机号")) {
                return;
            } else if (!CheckUtil
                    .ValidPhone((et_mobile.getText().toString().trim()))) {
                showToast("手机号格式不正确，请重新输入！");
                return;
            } else {
                // The total text must be a plain integer string; Integer.parseInt throws on "" or
                // "12.5".
                int total = Integer.parseInt(totalprice.getText().toString());
                if (total <= 0) {
                    showToast("支付金额不能小于或者等于0");
                    return;
                }
                List<Ticket> list = new ArrayList<Ticket>();
                // tickets is set only by initOrderDetail, so this loop needs the detail response
                // to have arrived.
                for (Ticket e : tickets) {
                    if (ordermap.get(e.ticket_id) != null
                            && !CheckUtil.isEmpty(ordermap.get(e.ticket_id))) {
                        // The chosen count is written onto the Ticket object itself, and only
                        // tickets with a non-empty count are sent. For example, ordermap
                        // {"t1":"2"} with tickets t1 and t2 sends only t1, whose ticket_num is now
                        // "2".
                        e.ticket_num = ordermap.get(e.ticket_id);
                        list.add(e);
                    }
                }
                // The count is reset on each click and then summed, so counts "2" and "3" give 5,
                // which is later passed to AliPayActivity.
                ticketnums = 0;
                for(Ticket e:list){
                    if(!CheckUtil.isEmpty(e.ticket_num)){
                        ticketnums += Integer.parseInt(e.ticket_num);
                    }
                }
                // total_fee resends the displayed text, and the ticket list goes as an array.
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("activity_id", activity_id);
                map.put("pay_type", pay_type);
                map.put("buyer_name", et_name.getText().toString());//下单人
                map.put("buyer_phone", et_mobile.getText().toString());//下单人电话
                map.put("total_fee", totalprice.getText().toString());
                map.put("ticketlist", list.toArray(new Ticket[0]));
                NetUtils.jsonObjectRequestPost(NetURL.ADDORDER, OrderActivity.this,
                        NetURL.addOrder(), OrderInfoJB.class, map);
            }

        }
    };

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The screen closes once the payment flow broadcasts completion.
            if (intent.getAction().equals("paycomplete")) {
                finish();
            }
        }
    };
    private int ticketnums = 0;
    /**
     * Each payment listener swaps the two check icons and sets the display label and pay_mode
     * together, keeping the pair consistent.
     */
    private View.OnClickListener wechatListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            pay_wechat.setImageDrawable(getResources().getDrawable(R.drawable.checked));
            pay_zhifubao.setImageDrawable(getResources().getDrawable(R.drawable.unchecked));
            pay_type = "微信支付";
            pay_mode = SPConstants.SP_PAY.WXPAY;
        }
    };

    private View.OnClickListener zhifubaoListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            pay_zhifubao.setImageDrawable(getResources().getDrawable(R.drawable.checked));
            pay_wechat.setImageDrawable(getResources().getDrawable(R.drawable.unchecked));
            pay_type = "支付宝支付";
            pay_mode = SPConstants.SP_PAY.ALIPAY;
        }
    };

    private static boolean isWXAppInstalledAndSupported(Context context,	IWXAPI msgApi) {
        // Both checks must pass: being installed is not enough if the app does not support the
        // API.
        return msgApi.isWXAppInstalled()
                && msgApi.isWXAppSupportAPI();
    }
    /**
     * Runs on every global layout of root. Root height minus the visible frame's bottom above 100
     * px counts as an open keyboard. Example: height 1920 and bottom 1100 give 820; a target at y
     * 1200, 60 px tall, plus 10dp (30 px at density 3) gives 1290 - 1100, so root scrolls up 190.
     */
    private void controlKeyboardLayout(final View root, final View scrollToView) {
        root.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        Rect rect = new Rect();
                        root.getWindowVisibleDisplayFrame(rect);

                        int rootInvisibleHeight = root.getRootView().getHeight() - rect.bottom;
                        if (rootInvisibleHeight > 100) {
                            int[] location = new int[2];
                            scrollToView.getLocationInWindow(location);

                            int srollHeight = (location[1] + scrollToView.getHeight() + Tools
                                    .dip2px(OrderActivity.this, 10f)) - rect.bottom;

                            root.scrollTo(0, srollHeight);
                        } else {
                            // Without the keyboard the scroll returns to the top.
                            root.scrollTo(0, 0);
                        }
                    }
                });
    }
    @Override
    protected void onDestroy() {
        // This pairs with registerReceiver in initialized.
        this.unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }
}
