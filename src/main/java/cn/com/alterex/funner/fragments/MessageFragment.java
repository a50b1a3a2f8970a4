/*
 * Shows the signed-in user's stored messages in a pull-to-refresh list, read from the local
 * database twenty rows at a time, newest first. For known message types, tapping a row opens a
 * matching screen. initialized wires the list view and its listeners, then loads the first page.
 * Scrolling to the bottom while idle appends the next page, using the shared count offset. Pulling
 * down, or a login, logout or message-update broadcast, reloads from the start; the receiver
 * registered in setupViews is removed in onDestroy.
 */
package cn.com.alterex.funner.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.activitys.ActiveQuestionListActivity;
import cn.com.alterex.funner.activitys.ActivityDetailActivity;
import cn.com.alterex.funner.activitys.CommentActivity;
import cn.com.alterex.funner.activitys.HomeActivity;
import cn.com.alterex.funner.activitys.OrderDetailActivity;
import cn.com.alterex.funner.activitys.RecordMessageActivity;
import cn.com.alterex.funner.activitys.mine.PersonalInfoActivity;
import cn.com.alterex.funner.adapters.MessageAdapter;
import cn.com.alterex.funner.models.ActivityURLJB;
import cn.com.alterex.funner.models.db.MessageEntity;
import cn.com.alterex.funner.net.IRequest;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;
import cn.com.alterex.funner.util.FunnerConstants;
import cn.com.alterex.funner.util.FunnerDBUtils;
import cn.com.alterex.funner.util.SPUtil;
import cn.com.alterex.funner.widget.refreshview.PullToRefreshBase;
import cn.com.alterex.funner.widget.refreshview.PullToRefreshListView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.List;

/**
 * 功能：消息
 */
public class MessageFragment extends BaseFragment implements
        PullToRefreshBase.OnRefreshListener<ListView>,
        AbsListView.OnScrollListener, IRequest {
    /**
     * Cached fragment handed out by getInstance, so the same object is reused for the life of the
     * process.
     */
    private static MessageFragment instance;

    private MessageAdapter adapter;
    /**
     * Rows the adapter shows; item clicks index into it by position, so it must match what the
     * adapter holds.
     */
    private List<MessageEntity> list;
    // 控件定义开始-----------------------------------------
    @ViewInject(R.id.pulltorefresh_lv)
    private PullToRefreshListView pulltorefresh_lv;
    /**
     * Inner list taken from the pull-to-refresh wrapper; clicks, scrolling and the adapter attach
     * here.
     */
    private ListView mListView;
    // 控件定义结束--------------------------------------
    //默认加载第一屏，20条
    private int count = 0 ;

    /**
     * Shown in place of the list when the first page query returns no rows.
     */
    @ViewInject(R.id.nomessage)
    private TextView nomessage ;

    /**
     * Creates the fragment on the first call and returns that same object afterwards.
     */
    public static MessageFragment getInstance() {
        if (instance == null) {
            instance = new MessageFragment();
        }
        return instance;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_message;
    }

    /**
     * 数据实例化
     */

    @Override
    protected void initialized() {
        super.setTitle("消息");
        // On a first run list is still null here; initData later passes the loaded rows to the
        // adapter through update.
        adapter = new MessageAdapter(ac, list);
        mListView = pulltorefresh_lv.getRefreshableView();
        mListView.setOnItemClickListener(itemClickListener);
        mListView.setOnScrollListener(this);
        mListView.setAdapter(adapter);
        pulltorefresh_lv.setOnRefreshListener(this);
        // Runs last because initData needs mListView and the adapter set up by the lines above.
        initData();

    }

    /**
     * 视图初始化
     */

    @Override
    protected void setupViews(View parentView) {
        // Any of these three actions makes the receiver reload the first page.
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(FunnerConstants.APPBROADCAST.USER_LOGINED);
        myIntentFilter.addAction(FunnerConstants.APPBROADCAST.USER_LOGINOUT);
        myIntentFilter.addAction(FunnerConstants.APPBROADCAST.MESSAGELISTUPDATE);

        // Registered on the host activity, so onDestroy must unregister from the same object.
        ac.registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    @Override
    public void updateView() {

    }

    /**
     * Chooses a screen from the message type; target_id means a grow id, user id, child id, order
     * number or activity id depending on that type, and types not listed do nothing.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MessageEntity message = list.get(position);
            String type = message.type;
            String uid = message.uid;

            // Record messages switch to the record tab and broadcast the child id instead of
            // starting an activity.
            if ("growadd".equals(type) || "growupdate".equals(type)) {
                showRecordTab(message.target_id);
            } else if ("growcomment".equals(type)) {
                startActivity(new Intent(getActivity(), CommentActivity.class).putExtra("growid", message.target_id));
            } else if ("growgood".equals(type)) {
                startActivity(new Intent(getActivity(), CommentActivity.class).putExtra("growid", message.target_id));
            } else if ("friendagree".equals(type)) {//同意好友请求消息
                // For an accepted friend request the other user's id comes from target_id, not
                // uid.
                startActivity(new Intent(getActivity(), PersonalInfoActivity.class)
                        .putExtra("icon_id", message.icon_id)
                        .putExtra("uid", message.target_id)
                        .putExtra("persontype", PersonalInfoActivity.TYPE_FRIENDAGREE)
                );
            } else if ("friendreq".equals(type)) {

                // Passes the message id and is_deal so the profile screen can handle the pending
                // request.
                startActivity(new Intent(getActivity(), PersonalInfoActivity.class)
                        .putExtra("uid", message.target_id)
                        .putExtra("persontype", PersonalInfoActivity.TYPE_FRIENDREQ)
                        .putExtra("icon_id", message.icon_id)
                        .putExtra("messageid", message.id)
                        .putExtra("isdeal", message.is_deal)
                );
            } else if ("orderuse".equals(type)) {
                startActivity(new Intent(getActivity(), RecordMessageActivity.class).putExtra("child_id", message.target_id));
            } else if ("ordersuccess".equals(type)) {
                startActivity(new Intent(getActivity(), OrderDetailActivity.class).putExtra("orderno", message.target_id));
            } else if ("consultreply".equals(type)) {
                startActivity(new Intent(getActivity(), ActiveQuestionListActivity.class).putExtra("activity_id", message.target_id));
            } else if ("parentreq".equals(type)) {
                // Parent requests use the sender uid for the profile and pass the child id from
                // target_id.
                startActivity(new Intent(getActivity(), PersonalInfoActivity.class)
                        .putExtra("uid", uid)
                        .putExtra("persontype", PersonalInfoActivity.TYPE_PARENTREQ)
                        .putExtra("icon_id", message.icon_id)
                        .putExtra("childid", message.target_id)
                        .putExtra("messageid", message.id)
                        .putExtra("isdeal", message.is_deal)
                );
            } else if ("parentagree".equals(type)) {
                startActivity(new Intent(getActivity(), PersonalInfoActivity.class)
                        .putExtra("uid", uid)
                        .putExtra("icon_id", message.icon_id)
                        .putExtra("persontype", PersonalInfoActivity.TYPE_PARENTAGREE));
            } else if ("commentreply".equals(type)) {
                startActivity(new Intent(getActivity(), CommentActivity.class).putExtra("growid", message.target_id));
            } else if ("addchild".equals(type)) {
                // Only switches tabs; unlike showRecordTab it sends no child id.
                HomeActivity.instance.rb_record.setChecked(true);
            } else if ("refund".equals(type)) {
                startActivity(new Intent(getActivity(), OrderDetailActivity.class).putExtra("orderno", message.target_id));
            } else if ("cjlactivitydetail".equals(type)) {
                // Opens nothing yet: the detail URL arrives later in onResponse under the
                // ACTIVITYURLQUERY key.
                NetUtils.stringRequestGet(NetURL.ACTIVITYURLQUERY, MessageFragment.this, NetURL.queryActivityUrl(message.target_id), ActivityURLJB.class);
            }
        }

        // Relies on HomeActivity.instance being set; checks the record tab, then broadcasts
        // MSG_SHOWRECORD carrying the child id.
        private void showRecordTab(String childid) {
            HomeActivity.instance.rb_record.setChecked(true);
            Intent mIntent = new Intent(FunnerConstants.APPBROADCAST.MSG_SHOWRECORD).putExtra("childid", childid);
            ac.sendBroadcast(mIntent);

        }
    };

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pulling down reloads from offset 0 and resets paging.
        initData();
    }

    /**
     * Paging is driven by scroll state instead of pull-up.
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads more once scrolling stops with the last row visible; with 20 rows loaded, last
        // position 19 equals count 20 minus 1, so rows 20 to 39 are fetched.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && view.getLastVisiblePosition() == view.getCount() - 1) {
            initMoreData();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * Loading indicator; initData hides it after the first query, whether or not that query
     * succeeds.
     */
    @ViewInject(R.id.progressbar)
    LinearLayout progressbar;

    public void initData() {
        DbUtils dbUtils = FunnerDBUtils.getDB(ac);
        try {
            count =0 ;
            // Picks rows whose myuid equals the stored "uid" preference (default "0"), sorted by
            // createtime descending, first 20.
            list = dbUtils.findAll(Selector.from(MessageEntity.class).where("myuid", "=", SPUtil.getString(ac, "uid", "0")).orderBy("createtime", true).offset(0).limit(20));
            // Next page starts at row 20.
            count = 20 ;
            // A null or empty result hides the list and shows nomessage instead.
            if (list != null && list.size() > 0) {
                pulltorefresh_lv.setVisibility(View.VISIBLE);
                nomessage.setVisibility(View.GONE);
                if (adapter == null){
                    adapter = new MessageAdapter(ac, list);
                    mListView.setAdapter(adapter);
                }else
                    adapter.update(list);
                // Ends the pull-down spinner; only reached when rows were found.
                pulltorefresh_lv.onPullDownRefreshComplete();
            } else {

                nomessage.setVisibility(View.VISIBLE);
                pulltorefresh_lv.setVisibility(View.GONE);
            }
        } catch (DbException e) {
            // Database errors go to the crash reporter with the message only; the view keeps its
            // previous state.
            CrashReport.postCatchedException(new Throwable(e.getMessage()));
        }

        progressbar.setVisibility(View.GONE);

    }

    /**
     * Rows from the latest page fetch.
     */
    List<MessageEntity> moreList ;

    private void initMoreData() {
        DbUtils dbUtils = FunnerDBUtils.getDB(ac);
        try {
            // Offset is the running count; after the first load it is 20, so this reads rows 20 to
            // 39.
            moreList = dbUtils.findAll(Selector.from(MessageEntity.class).where("myuid", "=",  SPUtil.getString(ac, "uid", "0")).orderBy("createtime", true).offset(count).limit(20));
            // Advances by 20 whether or not this page returned rows.
            count+=20 ;
            if (moreList != null) {
                if (moreList.size() > 0) {
                    // Appends to the same list the click handler indexes, keeping positions
                    // aligned with the adapter.
                    list.addAll(list.size(),moreList);
                    if (adapter == null){
                        adapter = new MessageAdapter(ac, list);
                        mListView.setAdapter(adapter);
                    }else
                        adapter.update(list);
                    pulltorefresh_lv.onPullDownRefreshComplete();
                }
            }
        } catch (DbException e) {
            CrashReport.postCatchedException(new Throwable(e.getMessage()));
        }

    }

    @Override
    public <T> void onResponse(int key, T t) {
        // Only the activity URL query is handled; other keys are ignored.
        switch (key) {
            case NetURL.ACTIVITYURLQUERY:
                ActivityURLJB jb = (ActivityURLJB) t;
                // errcode 0 means success and opens the detail page at the returned URL; any other
                // code shows errmsg as a toast.
                if (jb.errcode == 0) {
                    startActivity(new Intent(getActivity(), ActivityDetailActivity.class).putExtra("url", jb.activity_detail_url));
                } else {
                    showToast(jb.errmsg);
                }
                break;
        }
    }

    // 登录、退出或消息列表变化时重新加载
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads the first page for every registered action, resetting paging.
            initData();
        }
    };

    @Override
    public void onDestroy() {
        // Removes the receiver from the activity before the base class tears down.
        ac.unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }
}
