/*
 * Shows the user's "me" tab: a header that switches between logged-in and logged-out layouts, a
 * row of shortcut entries, and a QR-code dialog. setupViews calls init(), which sets the header
 * for the current login state and sends the mine-info GET request. onResponse passes the parsed
 * MineJB to init(MineJB), which stores the phone number, image base URL, page URLs, nickname and
 * QR data in fields and loads the icons. onClick later reads those same fields, so their values
 * depend on the last successful response. A broadcast receiver, registered in initialized() and
 * unregistered in onDestroy(), reruns init() whenever the update-mine action is broadcast.
 */
package cn.com.alterex.funner.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.activitys.HomeActivity;
import cn.com.alterex.funner.activitys.NormalWebActivity;
import cn.com.alterex.funner.activitys.mine.ChildrenListActivity;
import cn.com.alterex.funner.activitys.mine.MyCollectActivity;
import cn.com.alterex.funner.activitys.mine.MyFriendsActivity;
import cn.com.alterex.funner.activitys.mine.MyOrderListActivity;
import cn.com.alterex.funner.activitys.mine.PersonalInfoActivity;
import cn.com.alterex.funner.activitys.mine.SettingActivity;
import cn.com.alterex.funner.activitys.user.LoginActivity;
import cn.com.alterex.funner.common.bitmap.LinearLayoutBackgroundBitmapLoadCallBack;
import cn.com.alterex.funner.common.bitmap.RoundedBitmapLoadCallBack;
import cn.com.alterex.funner.models.mine.MineJB;
import cn.com.alterex.funner.models.mine.MineSetInfoItem;
import cn.com.alterex.funner.net.IRequest;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;
import cn.com.alterex.funner.util.CheckUtil;
import cn.com.alterex.funner.util.FunnerConstants;
import cn.com.alterex.funner.util.QRCodeUtil;
import cn.com.alterex.funner.util.SPUtil;
import cn.com.alterex.funner.util.UserUtils;
import cn.com.alterex.funner.util.zxing.CaptureActivity;
import cn.com.alterex.funner.widget.TypefaceButton;
import cn.com.alterex.funner.widget.TypefaceTextView;

import com.google.zxing.WriterException;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * Implements IRequest to receive network replies in onResponse and OnClickListener so one onClick
 * handles every row, dispatching on the clicked view's id.
 */
public class MineFragment extends BaseFragment implements IRequest, View.OnClickListener {
    @ViewInject(R.id.progressbar)
    LinearLayout progressbar;
    @ViewInject(R.id.rl_mine_bg)
    LinearLayout rl_mine_bg;
    @ViewInject(R.id.btn_unlogin)
    TypefaceButton btn_unlogin;
    @ViewInject(R.id.rl_mine_bg_unlogin)
    LinearLayout rl_mine_bg_unlogin;
    @ViewInject(R.id.iv_personal)
    ImageView iv_personal;
    @ViewInject(R.id.nickName)
    TextView nickName;
    @ViewInject(R.id.userId)
    TextView userId;
    @ViewInject(R.id.discount)
    LinearLayout discount;
    @ViewInject(R.id.order)
    LinearLayout order;
    @ViewInject(R.id.collect)
    LinearLayout collect;
    @ViewInject(R.id.rl_myfriend)
    RelativeLayout rl_myfriend;
    @ViewInject(R.id.rl_mychildren)
    RelativeLayout rl_mychildren;
    @ViewInject(R.id.rl_sweep)
    RelativeLayout rl_sweep;
    @ViewInject(R.id.rl_setting)
    RelativeLayout rl_setting;
    @ViewInject(R.id.iv_discount)
    ImageView iv_discount;
    @ViewInject(R.id.iv_order)
    ImageView iv_order;
    @ViewInject(R.id.iv_collect)
    ImageView iv_collect;
    @ViewInject(R.id.iv_sweep)
    ImageView iv_sweep;
    @ViewInject(R.id.iv_myfriend)
    ImageView iv_myfriend;
    @ViewInject(R.id.iv_mychildren)
    ImageView iv_mychildren;
    @ViewInject(R.id.iv_setting)
    ImageView iv_setting;
    @ViewInject(R.id.iv_contactus)
    ImageView iv_contactus;
    @ViewInject(R.id.two_dimension)
    ImageView two_dimension;
    @ViewInject(R.id.rl_contactus)
    RelativeLayout rl_contactus;
    @ViewInject(R.id.unread_friend)
    TypefaceTextView unread_friend;
    @ViewInject(R.id.telephoneNum)
    TextView telephoneNum;

    /**
     * These fields are filled by init(MineJB) and stay null until the first successful response;
     * onClick reads them, so clicks made before that see null URLs, name, icon id and QR data.
     */
    String base_url, img_bg_name, uid, discount_url, order_url, collect_url, phoneNum, icon_id, qrcodedata, userName;

    public static boolean dataChanged = false;

    /**
     * Shared instance returned by getInstance(); the friends row reaches this object through it to
     * clear the unread badge.
     */
    private static MineFragment instance;

    /**
     * The first call creates the fragment, and later calls return that same object until the
     * static field is reassigned.
     */
    public static MineFragment getInstance() {
        if (instance == null) {
            instance = new MineFragment();
        }
        return instance;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_mine;
    }

    @Override
    protected void initialized() {
        super.setTitle("我");
        rl_contactus.setOnClickListener(this);
        rl_mine_bg.setOnClickListener(this);
        rl_myfriend.setOnClickListener(this);
        rl_mychildren.setOnClickListener(this);
        rl_setting.setOnClickListener(this);
        discount.setOnClickListener(this);
        order.setOnClickListener(this);
        collect.setOnClickListener(this);
        two_dimension.setOnClickListener(this);
        rl_sweep.setOnClickListener(this);
        btn_unlogin.setOnClickListener(this);
        // The receiver is registered on the host activity with this action only, and must be
        // unregistered in onDestroy() against the same activity.
        IntentFilter filter = new IntentFilter(FunnerConstants.APPBROADCAST.UPDATEMINE);
        ac.registerReceiver(receiver, filter);
    }

    @Override
    protected void setupViews(View parentView) {
        // Every view setup loads data again, so returning to this tab re-sends the mine-info
        // request.
        init();
    }

    @Override
    public void updateView() {

    }

    void init() {
        // "0" is used when no uid has been stored, such as before any login.
        uid = SPUtil.getString(getActivity(), "uid", "0");
        // Sets the header before the request, so it reflects login state at once; the background
        // URL is whatever the previous response left.
        viewSetting();
        // The reply comes back to onResponse with key NetURL.MINEINFO and a MineJB body parsed
        // from the response.
        NetUtils.stringRequestGet(NetURL.MINEINFO, this, NetURL.mineInfo(), MineJB.class);
    }

    /**
     * INVISIBLE rather than GONE keeps the badge's space, so the row layout does not shift when it
     * toggles. Before the tab has first been shown there is no badge view to change.
     */
    public void updateFriend(boolean isVisible) {
        if (unread_friend == null)
            return;
        if (isVisible) {
            unread_friend.setVisibility(View.VISIBLE);
        } else {
            unread_friend.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Each matching broadcast runs the full init(): header refresh plus a new request, so several
     * broadcasts send several requests.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        /**
         * 收到更新广播时重新加载页面数据
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            init();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering after super.onDestroy() drops the activity's reference to the receiver;
        // leaving it registered would keep delivering broadcasts to a destroyed fragment.
        ac.unregisterReceiver(receiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_contactus:
                String dialUri;
                // The fixed number is dialed only when no non-empty phone has arrived; a phone of
                // "123" gives "tel:123".
                if (CheckUtil.isEmpty(phoneNum)) {
                    dialUri = "tel:01055550100";
                } else {
                    dialUri = "tel:" + phoneNum;
                }
                // ACTION_DIAL only opens the dialer with the number filled in; the user still has
                // to place the call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(dialUri));
                startActivity(intent);
                break;
            case R.id.btn_unlogin:
                MineFragment.this.getActivity().startActivity(new Intent(MineFragment.this.getActivity(), LoginActivity.class));
                // Applied right after startActivity, this plays the open animation for the login
                // screen with no exit animation for this one.
                MineFragment.this.getActivity().overridePendingTransition(R.anim.activity_open, 0);
                break;
            case R.id.rl_mine_bg:
                // icon_id is null here if the info response has not arrived or had no myinfo.
                MineFragment.this.getActivity().startActivity(new Intent(MineFragment.this.getActivity(),
                        PersonalInfoActivity.class).putExtra("icon_id", icon_id).putExtra("persontype", PersonalInfoActivity.TYPE_NONE));
                break;
            case R.id.two_dimension:
                // The dialog is shown before setContentView: AlertDialog builds its own layout
                // when first shown, which would replace a view set earlier.
                AlertDialog actionDialog = new AlertDialog.Builder(getActivity()).create();
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_qrcode, null);
                ImageView qrcode = (ImageView) view.findViewById(R.id.qrcode);
                ImageView iv_user = (ImageView) view.findViewById(R.id.iv_user);
                TypefaceTextView tv_user = (TypefaceTextView) view.findViewById(R.id.tv_user);
                tv_user.setText(userName);
                bitmapUtils.display(iv_user, NetURL.iconbyfid("user", icon_id), new RoundedBitmapLoadCallBack());
                actionDialog.show();
                actionDialog.setContentView(view);
                try {
                    // If encoding qrcodedata fails, the exception is printed and the dialog stays
                    // open with an empty QR image.
                    Bitmap QRBitmap = QRCodeUtil.CreateCode(getActivity(), qrcodedata);
                    qrcode.setImageBitmap(QRBitmap);
                } catch (WriterException e) {
                    e.printStackTrace();
                }

                break;
            case R.id.discount:
                // Each gated row opens its page when logged in and the login screen otherwise;
                // here discount_url is passed even when null or empty.
                if (UserUtils.isUserLogined(getActivity())) {
                    MineFragment.this.getActivity().startActivity(new Intent(MineFragment.this.getActivity(), NormalWebActivity.class)
                            .putExtra("url", discount_url));
                } else {
                    MineFragment.this.getActivity().startActivity(new Intent(MineFragment.this.getActivity(), LoginActivity.class));
                    MineFragment.this.getActivity().overridePendingTransition(R.anim.activity_open, 0);
                }
                break;
            case R.id.order:
                if (UserUtils.isUserLogined(getActivity())) {
                    // Unlike discount, an empty order_url makes a logged-in click do nothing.
                    if (!CheckUtil.isEmpty(order_url))
                        MineFragment.this.getActivity().startActivity(new Intent(MineFragment.this.getActivity(), MyOrderListActivity.class).putExtra("url", order_url));
                } else {
                    MineFragment.this.getActivity().startActivity(new Intent(MineFragment.this.getActivity(), LoginActivity.class));
                    MineFragment.this.getActivity().overridePendingTransition(R.anim.activity_open, 0);
                }
                break;
            case R.id.collect:
                if (UserUtils.isUserLogined(getActivity())) {
                    // Same rule as order: no collect URL from the server means the click is
                    // ignored.
                    if (!CheckUtil.isEmpty(collect_url))
                        MineFragment.this.getActivity().startActivity(new Intent(MineFragment.this.getActivity(), MyCollectActivity.class).putExtra("url", collect_url));
                } else {
                    MineFragment.this.getActivity().startActivity(new Intent(MineFragment.this.getActivity(), LoginActivity.class));
                    MineFragment.this.getActivity().overridePendingTransition(R.anim.activity_open, 0);
                }
                break;
            case R.id.rl_sweep:
                if (UserUtils.isUserLogined(getActivity())) {
                    getActivity().startActivity(new Intent(getActivity(), CaptureActivity.class));
                } else {
                    MineFragment.this.getActivity().startActivity(new Intent(MineFragment.this.getActivity(), LoginActivity.class));
                    MineFragment.this.getActivity().overridePendingTransition(R.anim.activity_open, 0);
                }
                break;
            case R.id.rl_myfriend:
                if (UserUtils.isUserLogined(getActivity())) {
                    // Clears the unread marker on the home tab button and on this fragment's badge
                    // before the friends list opens.
                    HomeActivity.instance.updateBtnMine(false);
                    MineFragment.getInstance().updateFriend(false);
                    MineFragment.this.getActivity().startActivity(new Intent(MineFragment.this.getActivity(), MyFriendsActivity.class));
                } else {
                    MineFragment.this.getActivity().startActivity(new Intent(MineFragment.this.getActivity(), LoginActivity.class));
                    MineFragment.this.getActivity().overridePendingTransition(R.anim.activity_open, 0);
                }
                break;
            case R.id.rl_mychildren:
                if (UserUtils.isUserLogined(getActivity())) {
                    MineFragment.this.getActivity().startActivity(new Intent(MineFragment.this.getActivity(), ChildrenListActivity.class));
                } else {
                    MineFragment.this.getActivity().startActivity(new Intent(MineFragment.this.getActivity(), LoginActivity.class));
                    MineFragment.this.getActivity().overridePendingTransition(R.anim.activity_open, 0);
                }
                break;
            case R.id.rl_setting:
                // Settings open without a login check, unlike the other entries.
                MineFragment.this.getActivity().startActivity(new Intent(MineFragment.this.getActivity(), SettingActivity.class));
                break;
        }
    }

    @Override
    public <T> void onResponse(int key, T t) {
        // Only the mine-info key is handled; replies with any other key are ignored.
        switch (key) {
            case NetURL.MINEINFO:
                MineJB mineJB = (MineJB) t;
                // errcode 0 applies the data, a positive code shows the server's message, and a
                // negative code does neither.
                if (mineJB.errcode == 0) {
                    init(mineJB);
                } else if (mineJB.errcode > 0) {
                    showToast(mineJB.errmsg);
                }
                // The spinner is hidden for every mine-info reply, whether it succeeded or not.
                progressbar.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Overload of init() that applies a successful mine-info reply to the fields and views.
     */
    void init(MineJB mineJB) {
        // An empty phone keeps the previous phoneNum for dialing, but the label below is still set
        // to the new value. For example, after "123" then "", the dialer uses "123" while the
        // label shows nothing.
        if (!CheckUtil.isEmpty(mineJB.phone)) {
            phoneNum = mineJB.phone;
        }
        telephoneNum.setText(mineJB.phone);
        base_url = mineJB.base_url;
        img_bg_name = mineJB.img_bg_name;
        // Runs again now that base_url and img_bg_name hold this response's values, so the header
        // background loads from the new URL.
        viewSetting();
        // With no myinfo, icon_id, userName and qrcodedata keep their earlier values and the
        // header text is left unchanged.
        if (mineJB.myinfo != null) {
            icon_id = mineJB.myinfo.icon_id;
            bitmapUtils.display(iv_personal, NetURL.iconbyfid("user", icon_id), new RoundedBitmapLoadCallBack());
            nickName.setText(mineJB.myinfo.nickname);
            userName = mineJB.myinfo.nickname;
            qrcodedata = mineJB.myinfo.qrcodedata;
            // R.string.user_id is a format string filled with uname.
            userId.setText(ac.getResources().getString(R.string.user_id, mineJB.myinfo.uname));

        }
        if (mineJB.htmlset != null) {
            // Items are matched by id; a later item with the same id overwrites the earlier URL
            // and icon. The URL is stored even when the thumbnail is empty.
            for (MineSetInfoItem item : mineJB.htmlset) {
                if ("discount".equals(item.id)) {
                    if (!CheckUtil.isEmpty(item.thumb_name)) {
                        // Image URLs are plain concatenation: base_url "img/" plus thumb_name
                        // "a.png" gives "img/a.png".
                        bitmapUtils.display(iv_discount, base_url + item.thumb_name);
                    }
                    discount_url = item.url;
                }
                if ("order".equals(item.id)) {
                    if (!CheckUtil.isEmpty(item.thumb_name)) {
                        bitmapUtils.display(iv_order, base_url + item.thumb_name);
                    }
                    order_url = item.url;
                }
                if ("collect".equals(item.id)) {
                    if (!CheckUtil.isEmpty(item.thumb_name)) {
                        bitmapUtils.display(iv_collect, base_url + item.thumb_name);
                    }
                    collect_url = item.url;
                }
            }
        }

        if (mineJB.optlist != null) {
            // optlist only changes icons; what each of these rows does on click is fixed in
            // onClick, not taken from the server.
            for (MineSetInfoItem item : mineJB.optlist) {
                if (!CheckUtil.isEmpty(item.thumb_name) && "sweep".equals(item.id)) {
                    bitmapUtils.display(iv_sweep, base_url + item.thumb_name);
                }
                if (!CheckUtil.isEmpty(item.thumb_name) && "friend".equals(item.id)) {
                    bitmapUtils.display(iv_myfriend, base_url + item.thumb_name);
                }
                if (!CheckUtil.isEmpty(item.thumb_name) && "child".equals(item.id)) {
                    bitmapUtils.display(iv_mychildren, base_url + item.thumb_name);
                }
                if (!CheckUtil.isEmpty(item.thumb_name) && "sysset".equals(item.id)) {
                    bitmapUtils.display(iv_setting, base_url + item.thumb_name);
                }
                if (!CheckUtil.isEmpty(item.thumb_name) && "callus".equals(item.id)) {
                    bitmapUtils.display(iv_contactus, base_url + item.thumb_name);
                }
            }
        }
    }

    /**
     * Only one of the two header layouts is visible at a time, chosen by login state. This runs
     * before the mine-info request in init(), with base_url and img_bg_name as left by the
     * previous response, and again once the response has set them.
     */
    void viewSetting() {
        // The choice is re-made on every call, so a login or logout shows up on the next init() or
        // reply.
        if (UserUtils.isUserLogined(getActivity())) {
            rl_mine_bg.setVisibility(View.VISIBLE);
            // Before any response both fields are null, and Java string concatenation turns them
            // into the text "nullnull", which is passed to the loader.
            bitmapUtils.display(rl_mine_bg, base_url + img_bg_name, new LinearLayoutBackgroundBitmapLoadCallBack());
            rl_mine_bg_unlogin.setVisibility(View.GONE);
        } else {
            rl_mine_bg_unlogin.setVisibility(View.VISIBLE);
            bitmapUtils.display(rl_mine_bg_unlogin, base_url + img_bg_name, new LinearLayoutBackgroundBitmapLoadCallBack());
            rl_mine_bg.setVisibility(View.GONE);
        }
    }

}
