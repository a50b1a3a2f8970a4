/*
 * Shows two lists, pending friend requests and current friends, which are fetched by two GET
 * requests in initialized() and handed back through onResponse, keyed by the request constant.
 * Each response replaces its backing list and builds a new adapter. A friend-list result is also
 * mirrored into a local table, so rows for uids the server no longer returns are deleted and the
 * rest are saved or updated. Swiping a request row shows a delete item that sends an ignore
 * request, and the row is dropped only after the server confirms. A receiver registered in
 * initialized() refetches the friend list on a friend-delete broadcast and is unregistered in
 * onDestroy.
 */
package cn.com.alterex.funner.activitys.mine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.activitys.BaseActivity;
import cn.com.alterex.funner.adapters.MyFriendsAdapter;
import cn.com.alterex.funner.adapters.NewFriendsAdapter;
import cn.com.alterex.funner.models.BaseJB;
import cn.com.alterex.funner.models.FriendInfo;
import cn.com.alterex.funner.models.FriendInfoJB;
import cn.com.alterex.funner.models.db.FriendInfoDBEntity;
import cn.com.alterex.funner.net.IRequest;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;
import cn.com.alterex.funner.util.FunnerConstants;
import cn.com.alterex.funner.util.FunnerDBUtils;
import cn.com.alterex.funner.util.Tools;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class MyFriendsActivity extends BaseActivity implements IRequest {

    @ViewInject(R.id.btn_goback)
    ImageButton btn_goback;
    @ViewInject(R.id.btn_right)
    Button btn_right;
    @ViewInject(R.id.listview)
    ListView listview;
    @ViewInject(R.id.newfriendlistview)
    SwipeMenuListView newfriendlistview;
    @ViewInject(R.id.ll_friends)
    ScrollView ll_friends;
    LinearLayout ll_shops;
    LinearLayout ll_groups;
    LinearLayout ll_newfriends;
    TextView unread_msg_number;
    @ViewInject(R.id.nofriend)
    TextView nofriends;
    @ViewInject(R.id.nonewfriend)
    TextView nonewfriend;
    MyFriendsActivity instance;

    MyFriendsAdapter adapter;
    NewFriendsAdapter newfriendadapter;
    /**
     * Both lists are replaced wholesale by the response lists, and the click listeners index into
     * them by position, so they must hold the same entries as the adapters built from them.
     */
    List<FriendInfo> reqfriendlist = new ArrayList<>();
    List<FriendInfo> friendlist = new ArrayList<>();

    /**
     * Opens the profile in friend-request mode for the tapped request row; position maps straight
     * into reqfriendlist because its adapter was built from that list.
     */
    private AdapterView.OnItemClickListener newFriendClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            FriendInfo friend = reqfriendlist.get(position);
            startActivity(new Intent(getApplicationContext(), PersonalInfoActivity.class)
                    .putExtra("uid", friend.uid)
                    .putExtra("icon_id", friend.icon_id)
                    .putExtra("persontype", PersonalInfoActivity.TYPE_FRIENDREQ));
        }
    };

    /**
     * Opens the profile in delete mode for the tapped friend and passes the entry's delable flag
     * through.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            FriendInfo friend = friendlist.get(position);
            startActivity(new Intent(getApplicationContext(), PersonalInfoActivity.class)
                    .putExtra("uid", friend.uid)
                    .putExtra("icon_id", friend.icon_id)
                    .putExtra("persontype", PersonalInfoActivity.TYPE_DELETE)
                    .putExtra("delable", friend.delable));
        }
    };
    private View.OnClickListener imgBtn_rightlistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(getApplicationContext(), AddFriendActivity.class));
        }
    };

    /**
     * 忽略的好友信息
     */
    FriendInfo ignoreFriend;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_myfriends;
    }

    @Override
    protected void setupViews() {
        instance = this;

        setTitle("我的好友");
        btn_right.setText("添加好友");
        btn_right.setOnClickListener(imgBtn_rightlistener);
    }

    @Override
    protected void initialized() {
        // The receiver is registered here and unregistered in onDestroy, so the two calls must
        // stay paired.
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(FunnerConstants.APPBROADCAST.FRIEND_DELETE);
        registerReceiver(mBroadcastReceiver, myIntentFilter);

        // The two requests are independent, and each response is handled on its own under its own
        // key, so the order in which they arrive does not matter.
        NetUtils.stringRequestGet(NetURL.REQFRIENDLIST, this, NetURL.reqfriendList(), FriendInfoJB.class);
        NetUtils.stringRequestGet(NetURL.FRIENDLIST, this, NetURL.friendList("nickname"), FriendInfoJB.class);
    }


    /**
     * 隐藏软键盘
     */
    void hideSoftKeyboard() {
        // Acts only when the window's soft-input mode is not "state hidden" and some view has
        // focus, because the focused view's window token is needed to hide the keyboard.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
                                .getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Each result is cast to the class passed with that key's request; errcode 0 means success,
     * and any other code shows the server's errmsg.
     */
    @Override
    public <T> void onResponse(int key, T t) {
        switch (key) {
            case NetURL.FRIENDLIST:
                FriendInfoJB jb = (FriendInfoJB) t;
                if (jb.errcode == 0) {
                    initFriendList(jb);
                } else {
                    showToast(jb.errmsg);
                }
                break;
            case NetURL.REQFRIENDLIST:
                FriendInfoJB reqjb = (FriendInfoJB) t;
                if (reqjb.errcode == 0) {
                    initReqFriendList(reqjb);
                } else {
                    showToast(reqjb.errmsg);
                }
                break;
            case NetURL.REQFRIENDIGNORE:
                BaseJB ijb = (BaseJB) t;
                if (ijb.errcode == 0) {
                    // ignoreFriend was stored by the swipe-menu handler just before this request
                    // was sent, so it names the row to drop; the list height is recomputed because
                    // the row count changed.
                    reqfriendlist.remove(ignoreFriend);
                    newfriendadapter.update(reqfriendlist);
                    Tools.setListViewHeight(newfriendlistview);
                } else {
                    showToast(ijb.errmsg);
                }

                break;
        }
    }

    /**
     * With a null or empty response, the "no new friend" text stays visible and no adapter, swipe
     * menu or click listener is set up.
     */
    private void initReqFriendList(FriendInfoJB reqjb) {
        reqfriendlist = reqjb.friendlist;
        if (reqfriendlist != null && reqfriendlist.size() > 0) {
            nonewfriend.setVisibility(View.GONE);
            newfriendadapter = new NewFriendsAdapter(this, reqfriendlist);
            newfriendlistview.setAdapter(newfriendadapter);
            initSwipeListView();
            newfriendlistview.setOnItemClickListener(newFriendClickListener);
            Tools.setListViewHeight(newfriendlistview);
        }
    }

    /**
     * A non-empty result shows the list and syncs the local table; a null or empty result shows
     * the "no friends" text and clears the whole table.
     */
    private void initFriendList(FriendInfoJB jb) {
        friendlist = jb.friendlist;
        if (friendlist != null && friendlist.size() > 0) {
            nofriends.setVisibility(View.GONE);
            ll_friends.setVisibility(View.VISIBLE);
            adapter = new MyFriendsAdapter(this, friendlist);
            listview.setAdapter(adapter);
            listview.setOnItemClickListener(itemClickListener);
            Tools.setListViewHeight(listview);
            DbUtils dbutils = FunnerDBUtils.getDB(getApplicationContext());
            // Each local row carries only uid and nickname from the server entry.
            List<FriendInfoDBEntity> dblist = new ArrayList<>();
            for (FriendInfo friend : friendlist) {
                FriendInfoDBEntity entity = new FriendInfoDBEntity();
                entity.setUid(friend.uid);
                entity.setNickname(friend.nickname);
                dblist.add(entity);
            }
            // Local rows whose uid is missing from the new list are collected and deleted, and
            // then all current entries are saved or updated. For example, if the table holds A and
            // B and the server returns B and C, A is deleted, B is updated and C is inserted.
            try {
                List<FriendInfoDBEntity> templist = dbutils.findAll(FriendInfoDBEntity.class);
                List<FriendInfoDBEntity> deletelist = new ArrayList<>();
                if (templist != null && templist.size() > 0) {
                    for (FriendInfoDBEntity friendInfoDBEntity : templist) {
                        boolean isdelete = true;
                        for (FriendInfoDBEntity friendInfoDBEntity2 : dblist) {
                            if (friendInfoDBEntity2.uid.equals(friendInfoDBEntity.uid)) {
                                isdelete = false;
                                break;
                            }
                        }
                        if (isdelete) {
                            deletelist.add(friendInfoDBEntity);
                        }
                    }
                }
                dbutils.deleteAll(deletelist);
                dbutils.saveOrUpdateAll(dblist);
            } catch (DbException e) {
                CrashReport.postCatchedException(new Throwable("保存朋友列表到数据库时出错！"));
            }
        } else {
            nofriends.setVisibility(View.VISIBLE);
            ll_friends.setVisibility(View.GONE);
            try {
                FunnerDBUtils.getDB(getApplicationContext()).deleteAll(FriendInfoDBEntity.class);
            } catch (DbException e) {
                CrashReport.postCatchedException(new Throwable("保存朋友列表到数据库时出错！"));
            }
        }
    }

    /**
     * Every request row gets one swipe item, 90 dp wide with a red background and a delete icon.
     * Tapping it sends an ignore request for that row.
     */
    private void initSwipeListView() {
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        instance);
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(dp2px(90));
                // set a icon
                deleteItem.setIcon(R.drawable.ic_delete);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        // set creator
        newfriendlistview.setMenuCreator(creator);
        newfriendlistview.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                // The row is kept in a field because the reply arrives later in onResponse; a
                // second tap before that reply overwrites it.
                ignoreFriend = newfriendadapter.getItem(position);

                NetUtils.stringRequestGet(NetURL.REQFRIENDIGNORE, MyFriendsActivity.this, NetURL.reqfriendIgnore(ignoreFriend.uid), BaseJB.class);
            }
        });

        // set SwipeListener
        newfriendlistview.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

            // Swipe start and end need no handling here.
            @Override
            public void onSwipeStart(int position) {
        // swipe start
            }

            @Override
            public void onSwipeEnd(int position) {
        // swipe end
            }
        });
    }

    /**
     * Only the friend list is refetched on a delete broadcast; the request list is left as it is.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(FunnerConstants.APPBROADCAST.FRIEND_DELETE)) {
                NetUtils.stringRequestGet(NetURL.FRIENDLIST, MyFriendsActivity.this, NetURL.friendList("nickname"), FriendInfoJB.class);
            }
        }
    };

    /**
     * Converts dp to pixels with the screen's density, and the cast truncates the result; for
     * example, 90 dp at density 2.0 gives 180 px.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }


    @Override
    public void onResume() {
        super.onResume();
        // Page-level analytics start here and end in onPause, so the two hooks must stay paired.
        MobclickAgent.onPageStart("通讯录页面");
        MobclickAgent.onResume(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("通讯录页面");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registerReceiver call in initialized().
        unregisterReceiver(mBroadcastReceiver);
    }
}
