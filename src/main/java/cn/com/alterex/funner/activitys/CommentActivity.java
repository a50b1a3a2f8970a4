/*
 * Shows one grow entry's photo strip, the names of users who liked it and its comment list, and
 * lets the user post a comment or a reply. On start it marks the linked message as clicked in the
 * local database, then fetches the entry by growid. onResponse handles both that fetch and the
 * post result by request key, and a successful post starts a fresh fetch. comment_id holds the
 * comment being replied to: tapping someone else's comment sets it, while a successful post or
 * backing out of an empty input clears it. Both back paths return the shown comment count to the
 * caller.
 */
package cn.com.alterex.funner.activitys;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.adapters.CommentAdapter;
import cn.com.alterex.funner.adapters.CommentPhotoAdapter;
import cn.com.alterex.funner.models.BaseJB;
import cn.com.alterex.funner.models.Comment;
import cn.com.alterex.funner.models.CommentJB;
import cn.com.alterex.funner.models.CommentPraiseUser;
import cn.com.alterex.funner.models.Photo;
import cn.com.alterex.funner.models.db.MessageEntity;
import cn.com.alterex.funner.net.IRequest;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;
import cn.com.alterex.funner.util.CheckUtil;
import cn.com.alterex.funner.util.FunnerDBUtils;
import cn.com.alterex.funner.util.SPUtil;
import cn.com.alterex.funner.util.Tools;
import cn.com.alterex.funner.widget.EditTextPreIme;
import cn.com.alterex.funner.widget.ExpandGridView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentActivity extends BaseActivity implements IRequest {
    @ViewInject(R.id.activity_title)
    TextView activity_title;
    @ViewInject(R.id.btn_right)
    Button btn_right;
    @ViewInject(R.id.btn_send)
    TextView btn_send;
    @ViewInject(R.id.comment_detail)
    EditTextPreIme comment_detail;
    @ViewInject(R.id.listview)
    private ListView listview;
    @ViewInject(R.id.photos)
    private ExpandGridView photos;
    private CommentPhotoAdapter photoAdapter;
    /**
     * Photos of the entry, kept in the same order as urls, so index i in both lists refers to the
     * same fid.
     */
    private List<Photo> recordPhotolist = new ArrayList<Photo>();
    private CommentAdapter commentAdapter;
    /**
     * Replaced by commentlist on each successful fetch.
     */
    private List<Comment> list = new ArrayList<Comment>();
    /**
     * Entry id from the "growid" extra. Both the fetch and the post use it.
     */
    private String growid = "";
    /**
     * Id of the comment being replied to. When it is empty, the post is a top-level comment.
     */
    private String comment_id = "";

    /**
     * Original-size image URLs built from the fids and passed as a whole array to the image pager.
     */
    List<String> urls = new ArrayList<String>();

    /** 所有点赞的人的列表 **/
    @ViewInject(R.id.tv_praiseusers)
    private TextView tv_praiseusers;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_comment;
    }

    @Override
    protected void setupViews() {
        super.setTitle("评论");
        btn_right.setVisibility(View.GONE);
    }

    @Override
    protected void initialized() {

        // getExtras() is not null-checked here or for growid, so this screen must be started with
        // extras.
        String msgId = getIntent().getExtras().getString("msgId");
        if (!CheckUtil.isEmpty(msgId)) {
            try {
                DbUtils db = FunnerDBUtils.getDB(this);
                // Only a message not yet clicked matches, so reopening a message already read does
                // no update and no unread recount.
                MessageEntity message = db.findFirst(Selector.from(MessageEntity.class).where("id", "=", msgId)
                        .and("is_clicked", "=", "0"));
                if (message != null) {
                    message.is_clicked = "1";
                    db.update(message, "is_clicked");
                    // After the flag is saved, the home screen's unreadMsg is called.
                    HomeActivity.instance.unreadMsg();
                }
            } catch (DbException e) {
                // A database failure is reported and skipped, and the comment fetch below still
                // runs.
                CrashReport.postCatchedException(new Throwable(e.getMessage()));
            }
        }

        growid = this.getIntent().getExtras().getString("growid");

        btn_send.setOnClickListener(sendCommentListener);

        comment_detail.setListener(new EditTextPreIme.KeyBackListener() {

            @Override
            public void onKeyBack() {
                // Backing out of the input with nothing typed drops the reply target, so the next
                // send is a top-level comment again.
                if (comment_detail.getText().toString().length() == 0) {
                    comment_id = "";
                    comment_detail.setHint("");
                }
            }
        });

        photos.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid position indexes urls, which initComment fills in the same order as the
                // grid's photos.
                imageBrower(position, urls.toArray(new String[0]));
            }
        });

        listview.setOnItemClickListener(commentItemClickListener);
        listview.setOnItemLongClickListener(longClickListener);

        // The result comes back through onResponse under the GROWCOMMENT key.
        NetUtils.stringRequestGet(NetURL.GROWCOMMENT, this, NetURL.growComment(growid), CommentJB.class);
    }

    /**
     * 发送评论的点击事件
     */
    private View.OnClickListener sendCommentListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The post is built only when checkNull, given the field and a label, returns false.
            if (!checkNull(comment_detail, "内容")) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("grow_id", growid);
                map.put("detail", comment_detail.getText().toString().trim());
                // An empty comment_id posts a new comment. A set comment_id posts a reply to that
                // comment.
                map.put("comment_id", comment_id);
                NetUtils.jsonObjectRequestPost(NetURL.ADDCOMMENT, CommentActivity.this, NetURL.addComment(),
                        BaseJB.class, map);
            }
        }
    };

    @Override
    public <T> void onResponse(int key, T t) {
        // Each request passes its key back, so one callback serves both the post and the fetch.
        switch (key) {
        case NetURL.ADDCOMMENT:
            // 保存到数据成功之后,
            BaseJB baseJb = (BaseJB) t;
            // Only errcode 0 counts as success. Positive codes show the server message, and other
            // codes fall through with no action.
            if (baseJb.errcode == 0) {
                comment_detail.getText().clear();
                comment_id = "";
                // The photo lists are cleared before the refetch because initComment appends to
                // them; without this the strip would repeat its images.
                recordPhotolist.clear();
                urls.clear();
                comment_detail.setHint("");
                NetUtils.stringRequestGet(NetURL.GROWCOMMENT, this, NetURL.growComment(growid),
                        CommentJB.class);
                listview.setSelection(1);

                // 隐藏软键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The window token comes from the currently focused view.
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            } else if (baseJb.errcode > 0) {
                showToast(baseJb.errmsg);
            }

            break;

        case NetURL.GROWCOMMENT:
            CommentJB jb = (CommentJB) t;
            // A failed fetch shows the server's errmsg and leaves the screen as it was.
            if (jb.errcode == 0) {
                initComment(jb);
            } else {
                showToast(jb.errmsg);
            }
            break;

        default:
            break;
        }
    }

    private void initComment(CommentJB jb) {
        if (jb.growinfo != null) {
            activity_title.setText(jb.growinfo.title);
            if (!CheckUtil.isEmpty(jb.growinfo.fid)) {
                // fid is a comma-separated list. For example, "a,b" gives two Photo items and two
                // URLs built with size "ori".
                String[] fids = jb.growinfo.fid.split(",");
                Photo p;
                for (String fid : fids) {
                    p = new Photo(fid);
                    recordPhotolist.add(p);
                    urls.add(NetURL.fileGet(p.pid, "ori"));
                }
                photoAdapter = new CommentPhotoAdapter(getApplicationContext(), recordPhotolist);
                photos.setAdapter(photoAdapter);
            }
        }
        if (jb.gooduserlist != null && jb.gooduserlist.size() > 0) {
            StringBuffer sb = new StringBuffer();
            for (CommentPraiseUser user : jb.gooduserlist) {
                // Each name is prefixed with ", " and the first character is then cut off. For
                // example, names A and B give " A, B".
                sb.append(", " + user.nickname);
            }
            tv_praiseusers.setVisibility(View.VISIBLE);
            tv_praiseusers.setText(sb.toString().substring(1));
        } else {
            tv_praiseusers.setVisibility(View.GONE);
        }

        // An empty or missing list keeps the current adapter on screen.
        list = jb.commentlist;
        if (list != null && list.size() > 0) {
            commentAdapter = new CommentAdapter(CommentActivity.this, list);
            listview.setAdapter(commentAdapter);
            // The list height is recomputed from its rows after the adapter is set.
            Tools.setListViewHeight(listview);
        }
    }

    /**
     * 评论信息的点击事件
     */
    private AdapterView.OnItemClickListener commentItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The stored uid defaults to "0". Tapping a row whose hidden uid matches the user's
            // own uid does nothing.
            String myuid = SPUtil.getString(getApplicationContext(), "uid", "0");
            TextView tv = (TextView) view.findViewById(R.id.uid);
            String uid = tv.getText().toString().trim();
            if (!myuid.equals(uid)) {
                TextView nickname = (TextView) view.findViewById(R.id.nickname);
                TextView commentid = (TextView) view.findViewById(R.id.id);
                // The reply target comes from the id text view inside the tapped row, not from the
                // list data.
                comment_id = commentid.getText().toString();
                comment_detail.setHint("回复" + nickname.getText().toString());

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(comment_detail, 0);
            }
        }
    };

    private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 never opens the dialog.
            if (position != 0) {
                String myuid = SPUtil.getString(getApplicationContext(), "uid", "0");
                TextView tv = (TextView) view.findViewById(R.id.uid);
                String uid = tv.getText().toString().trim();
                // Only the user's own comments open the action dialog, which is titled with the
                // row's nickname.
                if (myuid.equals(uid)) {
                    TextView nickname = (TextView) view.findViewById(R.id.nickname);
                    showMyDialog(nickname.getText().toString());
                    showMyDialogBtn1("删除").setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            actionDialog.dismiss();
                        }
                    });
                }
            }
            // Returning true for every row marks each long press as handled.
            return true;
        }
    };

    /**
     * Opens the image pager at the given index over the full URL array.
     */
    private void imageBrower(int position, String[] urls) {
        Intent intent = new Intent(this, ImagePagerActivity.class);
        intent.putExtra("image_urls", urls);
        intent.putExtra("image_index", position);
        startActivity(intent);
    }

    @Override
    protected void initGoback() {

        // This override finds the button itself and does not call super.
        this.btn_goback = (ImageButton) findViewById(R.id.btn_goback);

        if (btn_goback != null) {
            btn_goback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // commentnum is the adapter's row count, or 0 when no comments were ever
                    // loaded.
                    setResult(RESULT_OK, new Intent().putExtra("commentnum", commentAdapter == null ? 0 : commentAdapter.getCount()));
                    finish();
                }
            });
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 处理key返回事件
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Back finishes with the same result as the button, and the event is still passed on
            // to the default dispatch.
            setResult(RESULT_OK, new Intent().putExtra("commentnum", commentAdapter == null ? 0 : commentAdapter.getCount()));
            finish();
        }
        return super.dispatchKeyEvent(event);
    }

}
