/*
 * Friend picker that returns one friend's uid to its caller. initialized sends a GET request for
 * the friend list, keyed FRIENDLIST. onResponse replaces the list and builds the adapter from it.
 * The confirm button reads the adapter's checked index to pick the uid, then finishes with
 * RESULT_OK. onResume and onPause record page and duration statistics.
 */
package cn.com.alterex.funner.activitys;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.adapters.SelectShareFriendsAdapter;
import cn.com.alterex.funner.models.FriendInfo;
import cn.com.alterex.funner.models.FriendInfoJB;
import cn.com.alterex.funner.net.IRequest;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 类说明：选择分享好友
 */
public class SelectShareFriendsActivity extends BaseActivity implements IRequest {

    @ViewInject(R.id.btn_right)
    Button btn_right;

    @ViewInject(R.id.listview)
    ListView listview;

    SelectShareFriendsAdapter adapter;
    /**
     * Replaced by the server list in onResponse. The adapter is built on this same list, so
     * adapter.positionChecked indexes into it.
     */
    List<FriendInfo> list = new ArrayList<>();

    private View.OnClickListener commitListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String uids = "";
            // A missing adapter or a checked index of -1 returns an empty uid, still with
            // RESULT_OK.
            if (adapter != null && adapter.positionChecked != -1) {
                uids = list.get(adapter.positionChecked).uid;
            }
            setResult(Activity.RESULT_OK, new Intent().putExtra("uid", uids));
            finish();
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.select_share_friends;
    }

    @Override
    protected void setupViews() {
        setTitle("选择好友");
        btn_right.setText("确定");
        btn_right.setOnClickListener(commitListener);
    }

    @Override
    protected void initialized() {
        // Key FRIENDLIST links this request to its case in onResponse.
        NetUtils.stringRequestGet(NetURL.FRIENDLIST, this,
                NetURL.friendList("nickname"), FriendInfoJB.class);
    }

    @Override
    public <T> void onResponse(int key, T response) {
        switch (key) {
        case NetURL.FRIENDLIST:
            FriendInfoJB friendInfoJB = (FriendInfoJB) response;
            // An error code of 0 with a non-null list shows the friends. A positive code shows
            // errmsg in a toast. A negative code changes nothing.
            if (friendInfoJB.errcode == 0) {
                if (friendInfoJB.friendlist != null) {
                    list = friendInfoJB.friendlist;

                    adapter = new SelectShareFriendsAdapter(this, list);
                    listview.setAdapter(adapter);
                }
            } else if (friendInfoJB.errcode > 0) {
                showToast(friendInfoJB.errmsg);
            }
            break;

        default:
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page start/end and resume/pause calls are paired across onResume and onPause.
        MobclickAgent.onPageStart("选择分享好友页面"); // 统计页面
        MobclickAgent.onResume(this); // 统计时长
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("选择分享好友页面");
        MobclickAgent.onPause(this);
    }

}
