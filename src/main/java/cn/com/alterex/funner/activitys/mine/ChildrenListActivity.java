/*
 * Shows the user's list of children, fetched from the server with a GET request, and switches
 * between an empty-state panel and the list depending on the result. The same query is sent in
 * three situations: once in initialized, whenever a CHILD_ADD_SUCCESS broadcast arrives, and when
 * ChildDetailActivity returns with an update or delete flag. Every reply comes back through
 * onResponse under the NetURL.CHILDQUERY key, which stores the list in mychildlist and hands it to
 * the adapter. Item clicks then index into that same list, and the receiver registered in
 * initialized is released in onDestroy.
 */
package cn.com.alterex.funner.activitys.mine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.activitys.BaseActivity;
import cn.com.alterex.funner.adapters.ChildListAdapter;
import cn.com.alterex.funner.models.ChildInfo;
import cn.com.alterex.funner.models.ChildInfoJB;
import cn.com.alterex.funner.net.IRequest;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;
import cn.com.alterex.funner.util.FunnerConstants;

import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

public class ChildrenListActivity extends BaseActivity implements IRequest, View.OnClickListener, AdapterView.OnItemClickListener
{

    @ViewInject(R.id.my_children)
    ListView my_children;
    @ViewInject(R.id.ll_nochild)
    LinearLayout ll_nochild;
    @ViewInject(R.id.ll_childlist)
    LinearLayout ll_childlist;
    @ViewInject(R.id.btn_right)
    TextView btn_right;
    ChildListAdapter myChildAdapter;
    List<ChildInfo> mychildlist;

    /**
     * Re-sends the child query whenever CHILD_ADD_SUCCESS is broadcast, as InviteCodeActivity does
     * after a successful code, so the list refreshes while this screen stays open.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String url = NetURL.childQuery();
            NetUtils.stringRequestGet(NetURL.CHILDQUERY, ChildrenListActivity.this, url, ChildInfoJB.class);
        }
    };
    @ViewInject(R.id.progressbar)
    LinearLayout progressbar;

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_children_list;
    }

    @Override
    protected void setupViews()
    {
        btn_goback.setVisibility(View.VISIBLE);
        btn_right.setVisibility(View.VISIBLE);
        btn_right.setText(getResources().getString(R.string.toadd_mychildren));
        setTitle(getResources().getString(R.string.child_setting));
        btn_right.setOnClickListener(this);
    }

    @Override
    protected void initialized()
    {
        myChildAdapter = new ChildListAdapter(ChildrenListActivity.this);
        my_children.setAdapter(myChildAdapter);
        my_children.setOnItemClickListener(this);

        String url = NetURL.childQuery();
        NetUtils.stringRequestGet(NetURL.CHILDQUERY, this, url, ChildInfoJB.class);

        // This registration must be balanced by the unregisterReceiver call in onDestroy.
        IntentFilter filter = new IntentFilter(FunnerConstants.APPBROADCAST.CHILD_ADD_SUCCESS);
        registerReceiver(receiver, filter);
    }

    @Override
    public <T> void onResponse(int key, T t)
    {
        switch (key)
        {
            case NetURL.CHILDQUERY:
            {
                ChildInfoJB childInfoJB = (ChildInfoJB) t;
                // An errcode of 0 means success, a positive code shows the server's errmsg, and a
                // negative code is ignored with no visible feedback.
                if (childInfoJB.errcode == 0)
                {
                    mychildlist = childInfoJB.mychildlist;

                    // An empty list shows the ll_nochild panel and hides the list container; one
                    // or more children reverse that.
                    if (mychildlist.size() == 0)
                    {
                        ll_nochild.setVisibility(View.VISIBLE);
                        ll_childlist.setVisibility(View.GONE);
                    } else
                    {
                        ll_nochild.setVisibility(View.GONE);
                        ll_childlist.setVisibility(View.VISIBLE);
                    }

                    // The progress overlay is hidden only after a successful query, so it stays up
                    // after an error reply.
                    progressbar.setVisibility(View.GONE);

                    if (myChildAdapter != null)
                        myChildAdapter.update(childInfoJB.mychildlist);

                } else if (childInfoJB.errcode > 0)
                    showToast(childInfoJB.errmsg);
            }
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            // Request code 0 matches the startActivityForResult call in onItemClick.
            case 0:
                if (data != null)
                {
                    boolean update = data.getBooleanExtra("update", false);
                    boolean delete = data.getBooleanExtra("delete", false);
                    // An update triggers a refresh only when the adapter exists, while a delete
                    // always re-queries.
                    if ((update && myChildAdapter != null) || delete)
                    {
                        String url = NetURL.childQuery();
                        NetUtils.stringRequestGet(NetURL.CHILDQUERY, this, url, ChildInfoJB.class);
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_right:
            {
                // Started without a request code, so a newly added child reaches this list only
                // through the CHILD_ADD_SUCCESS broadcast, not onActivityResult.
                startActivity(new Intent(ChildrenListActivity.this, AddChildActivity.class));
            }
            break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The click position indexes mychildlist directly, which works because the adapter was
        // filled from the same response list.
        if (mychildlist != null && mychildlist.size() > 0)
        {
            ChildInfo child = mychildlist.get(position);
            // Passes the child's id and icon with type 1, and uses request code 0 so the returned
            // update or delete flags can trigger a reload.
            startActivityForResult(new Intent(ChildrenListActivity.this, ChildDetailActivity.class)
                    .putExtra("childId", child.id).putExtra("icon_id", child.icon_id).putExtra("type", 1), 0);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(receiver);
    }
}
