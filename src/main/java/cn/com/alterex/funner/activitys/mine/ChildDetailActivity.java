/*
 * Shows one child's profile and lets the user edit it. initialized reads the intent and requests
 * the details, and onResponse fills the nickname, sex, birthday, avatar and parent rows from the
 * reply. Edits go out through other screens (nickname, sex), the date dialog or the photo picker
 * of UploadPicActivity. Their results come back through onActivityResult or onSaveSelectedDate,
 * which post the changed field to the server. Every network reply is routed by its key through
 * onResponse, and failures go through onError. The update flag records whether anything changed
 * and is returned to the caller when leaving by the back button or the back key.
 */
package cn.com.alterex.funner.activitys.mine;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.activitys.ImagePagerActivity;
import cn.com.alterex.funner.activitys.InviteFriendActivity;
import cn.com.alterex.funner.activitys.SexActivity;
import cn.com.alterex.funner.activitys.common.InputTextActivity;
import cn.com.alterex.funner.activitys.common.UploadPicActivity;
import cn.com.alterex.funner.common.bitmap.RoundedBitmapLoadCallBack;
import cn.com.alterex.funner.models.BaseJB;
import cn.com.alterex.funner.models.ChildDetailJB;
import cn.com.alterex.funner.models.ChildInfo;
import cn.com.alterex.funner.net.IRequest;
import cn.com.alterex.funner.net.IRequest2;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;
import cn.com.alterex.funner.util.CheckUtil;
import cn.com.alterex.funner.util.EnvironmentShare;
import cn.com.alterex.funner.util.FunnerConstants;
import cn.com.alterex.funner.util.ImageTools;
import cn.com.alterex.funner.util.QRCodeUtil;
import cn.com.alterex.funner.util.TimeUtils;
import cn.com.alterex.funner.widget.DateTimeSelector.DateTimeSelectorDialogBuilder;
import cn.com.alterex.funner.widget.TypefaceButton;
import cn.com.alterex.funner.widget.TypefaceTextView;

import com.android.volley.VolleyError;
import com.google.zxing.WriterException;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own network callback, as the click listener for every row and button, and as the
 * date picker's save listener, so all of these events land in this one object and share its
 * fields.
 */
public class ChildDetailActivity extends UploadPicActivity implements IRequest, IRequest2, View.OnClickListener,
        DateTimeSelectorDialogBuilder.OnSaveListener {

    /**
     * Each view below is bound by xUtils from the id in its annotation. The rows get their click
     * listeners in initialized.
     */
    @ViewInject(R.id.rl_header)
    RelativeLayout rl_header;
    @ViewInject(R.id.rl_nickname)
    RelativeLayout rl_nickname;
    @ViewInject(R.id.rl_sex)
    RelativeLayout rl_sex;
    @ViewInject(R.id.rl_birthday)
    RelativeLayout rl_birthday;
    @ViewInject(R.id.rl_code)
    RelativeLayout rl_code;
    @ViewInject(R.id.ll_invite)
    LinearLayout ll_invite;
    @ViewInject(R.id.btn_del_child)
    TypefaceButton btn_del_child;
    @ViewInject(R.id.btn_beparent)
    TypefaceButton btn_beparent;
    @ViewInject(R.id.progressbar)
    LinearLayout progressbar;
    @ViewInject(R.id.ll_father)
    LinearLayout ll_father;
    @ViewInject(R.id.ll_mother)
    LinearLayout ll_mother;
    @ViewInject(R.id.iv_header)
    ImageView iv_header;
    @ViewInject(R.id.iv_headarrow)
    ImageView iv_headarrow;
    @ViewInject(R.id.iv_father)
    ImageView iv_father;
    @ViewInject(R.id.iv_mother)
    ImageView iv_mother;
    @ViewInject(R.id.iv_nickname)
    ImageView iv_nickname;
    @ViewInject(R.id.iv_sex)
    ImageView iv_sex;
    @ViewInject(R.id.iv_birthday)
    ImageView iv_birthday;
    @ViewInject(R.id.tv_nickname)
    TextView tv_nickname;
    @ViewInject(R.id.tv_sex)
    TextView tv_sex;
    @ViewInject(R.id.tv_birthday)
    TextView tv_birthday;
    @ViewInject(R.id.tv_invite)
    TypefaceTextView tv_invite;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult next to the inherited
     * photo request codes.
     */
    static final int INPUT_NICKNAME = 3;
    static final int INPUT_SEX = 4;
    /**
     * Read from the intent extra "childId". Every request of this screen uses it.
     */
    String childId;
    /**
     * Raw birthday value from the server or the picker. It presets the date dialog and is compared
     * against a newly picked date.
     */
    String birthday;
    String qrcodedata;
    /**
     * Relation that the sole known parent lacks. It is sent when the user asks to become a parent.
     */
    String relation;
    /**
     * Starts as the intent extra and is replaced by the server's value and by each uploaded
     * avatar's fid.
     */
    String icon_id;
    /**
     * Layout last inflated by myBuilder. The delete handler looks up its buttons here, so
     * myBuilder must run first.
     */
    private View customView;
    /**
     * Intent extra "type", defaulting to 0. A value of 1 makes the rows editable, and 2 offers the
     * become-parent button when only one parent is listed.
     */
    private int type;
    String nickName;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_children_detail;
    }

    @Override
    protected void setupViews() {
        btn_goback.setVisibility(View.VISIBLE);

        setTitle(getResources().getString(R.string.child_info));

    }

    @Override
    protected void initialized() {
        // Without a childId nothing is requested and no listener is attached, so the screen stays
        // inert.
        type = getIntent().getIntExtra("type", 0);
        childId = getIntent().getStringExtra("childId");
        icon_id = getIntent().getStringExtra("icon_id");
        if (!CheckUtil.isEmpty(childId)) {
            NetUtils.stringRequestGet(NetURL.CHILDDETAIL, this, NetURL.childDetail(childId), ChildDetailJB.class);
            // In read-only mode the arrows and QR row are hidden and setGone moves the texts to
            // the right edge. iv_header keeps its listener because setEnabled does not touch it,
            // so the large avatar can still be opened.
            if (type == 1) {
                setEnabled(true);
                setVisible(View.VISIBLE);
            } else {
                setEnabled(false);
                setVisible(View.GONE);
                setGone();
            }
            rl_header.setOnClickListener(this);
            rl_nickname.setOnClickListener(this);
            rl_sex.setOnClickListener(this);
            rl_birthday.setOnClickListener(this);
            iv_header.setOnClickListener(this);
            rl_code.setOnClickListener(this);
            ll_invite.setOnClickListener(this);
            btn_beparent.setOnClickListener(this);
            btn_del_child.setOnClickListener(this);
        }
    }

    /**
     * Covers only the editable rows. The avatar image and the two buttons are left alone, and the
     * buttons' visibility is decided by the server reply.
     */
    private void setEnabled(boolean able) {
        rl_header.setEnabled(able);
        rl_nickname.setEnabled(able);
        rl_sex.setEnabled(able);
        rl_birthday.setEnabled(able);
        rl_code.setEnabled(able);

        ll_invite.setEnabled(able);
    }

    /**
     * Hides or shows the QR row and the arrow on each row together, so read-only rows show no edit
     * arrow.
     */
    private void setVisible(int visible) {
        rl_code.setVisibility(visible);
        iv_headarrow.setVisibility(visible);
        iv_nickname.setVisibility(visible);
        iv_sex.setVisibility(visible);
        iv_birthday.setVisibility(visible);
    }

    /**
     * Adds ALIGN_PARENT_RIGHT to each value text so it fills the space where its arrow was before
     * it was hidden.
     */
    private void setGone() {
        // 设置属性
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tv_birthday.getLayoutParams();
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        tv_birthday.setLayoutParams(lp);

        RelativeLayout.LayoutParams lp_sex = (RelativeLayout.LayoutParams) tv_sex.getLayoutParams();
        lp_sex.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        tv_sex.setLayoutParams(lp_sex);

        RelativeLayout.LayoutParams lp_name = (RelativeLayout.LayoutParams) tv_nickname.getLayoutParams();
        lp_name.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        tv_nickname.setLayoutParams(lp_name);
    }

    /**
     * Dispatches on the request key. Each case casts t to the class passed with that request, so
     * key and class must stay paired. errcode 0 means success, a positive code shows the server's
     * errmsg, and any other code is ignored.
     */
    @Override
    public <T> void onResponse(int key, T t) {
        switch (key) {
            case NetURL.CHILDDETAIL:
                ChildDetailJB child = (ChildDetailJB) t;
                if (child.errcode == 0) {
                    if (child.childinfo != null) {
                        tv_nickname.setText(child.childinfo.nickname);
                        nickName = child.childinfo.nickname;
                        tv_sex.setText(child.childinfo.sex);
                        // The formatted birthday is shown only when it is non-empty, but the raw
                        // value is stored either way for the date dialog.
                        if (!CheckUtil.isEmpty(TimeUtils.getBirthday(child.childinfo.birthday))) {
                            tv_birthday.setText(TimeUtils.getBirthday(child.childinfo.birthday));
                        }
                        birthday = child.childinfo.birthday;
                        qrcodedata = child.childinfo.qrcodedata;
                        icon_id = child.childinfo.icon_id;
                        // The avatar URL is built from the server's icon_id, which replaces the
                        // one passed in the intent.
                        bitmapUtils.display(iv_header, NetURL.iconbyfid("child", icon_id),
                                new RoundedBitmapLoadCallBack());
                        // According to the server JSON determine whether the delete button is displayed
                        if ("1".equals(child.childinfo.delable)) {
                            btn_del_child.setVisibility(View.VISIBLE);
                        }
                        // With exactly one parent, that parent's row is shown and the invite text
                        // names the other relation. For example, a sole parent with relation "爸爸"
                        // shows the father row and sets relation to "妈妈". Any other relation is
                        // treated as the mother.
                        if (child.childinfo.parentlist != null) {
                            if (child.childinfo.parentlist.size() == 1) {
                                ChildInfo.PARENT parent = child.childinfo.parentlist.get(0);
                                if ("爸爸".equals(parent.relation)) {
                                    ll_father.setVisibility(View.VISIBLE);
                                    ll_mother.setVisibility(View.GONE);
                                    bitmapUtils.display(iv_father, NetURL.iconbyfid("user", parent.icon_id),
                                            new RoundedBitmapLoadCallBack());
                                    tv_invite.setText(getResources().getString(R.string.invite_parent,
                                            "妈妈"));
                                    relation = "妈妈";
                                } else {
                                    ll_father.setVisibility(View.GONE);
                                    ll_mother.setVisibility(View.VISIBLE);
                                    bitmapUtils.display(iv_mother, NetURL.iconbyfid("user", parent.icon_id),
                                            new RoundedBitmapLoadCallBack());
                                    tv_invite.setText(getResources().getString(R.string.invite_parent,
                                            "爸爸"));
                                    relation = "爸爸";
                                }
                                // The invite row appears only when the child is deletable and a
                                // second parent is still missing.
                                if ("1".equals(child.childinfo.delable)) {
                                    ll_invite.setVisibility(View.VISIBLE);
                                }
                                // type 为 2 时显示成为家长按钮
                                if (type == 2) {
                                    btn_beparent.setVisibility(View.VISIBLE);
                                }
                            } else if (child.childinfo.parentlist.size() == 2) {
                                ll_father.setVisibility(View.VISIBLE);
                                ll_mother.setVisibility(View.VISIBLE);
                                ChildInfo.PARENT pParent1 = child.childinfo.parentlist.get(0);
                                ChildInfo.PARENT pParent2 = child.childinfo.parentlist.get(1);
                                if ("爸爸".equals(pParent1.relation)) {
                                    bitmapUtils.display(iv_father, NetURL.iconbyfid("user", pParent1.icon_id),
                                            new RoundedBitmapLoadCallBack());
                                    bitmapUtils.display(iv_mother, NetURL.iconbyfid("user", pParent2.icon_id),
                                            new RoundedBitmapLoadCallBack());
                                } else {
                                    bitmapUtils.display(iv_father, NetURL.iconbyfid("user", pParent2.icon_id),
                                            new RoundedBitmapLoadCallBack());
                                    bitmapUtils.display(iv_mother, NetURL.iconbyfid("user", pParent1.icon_id),
                                            new RoundedBitmapLoadCallBack());
                                }
                            }
                        }
                    }
                    // The progress bar is hidden only on a successful reply. On an error the toast
                    // shows while the bar stays.
                    progressbar.setVisibility(View.GONE);
                } else if (child.errcode > 0) {
                    showToast(child.errmsg);
                }
                break;
            // The new value was already shown locally before the request, so a failure only shows
            // a toast and the view is not rolled back.
            case NetURL.CHILDUPDATE:
                BaseJB jb = (BaseJB) t;
                if (jb.errcode == 0) {
                    showToast("个人资料更新成功");

                } else if (jb.errcode > 0) {
                    showToast(jb.errmsg);
                }
                break;
            case NetURL.CHILDDEL:
                BaseJB del = (BaseJB) t;
                if (del.errcode == 0) {
                    showToast("删除孩子已成功");
                    // The caller receives "delete" true, other screens are told by broadcast, and
                    // this screen closes.
                    setResult(RESULT_OK, new Intent().putExtra("delete", true));

                    Intent mIntent = new Intent(FunnerConstants.APPBROADCAST.CHILD_DELETE_SUCCESS);
                    sendBroadcast(mIntent);

                    finish();
                } else if (del.errcode > 0) {
                    showToast(del.errmsg);
                }
                break;
            case NetURL.CHILDREQPARENT:
                BaseJB req = (BaseJB) t;
                if (req.errcode == 0) {
                    showToast("申请成为父母的请求已发出");

                } else if (req.errcode > 0) {
                    showToast(req.errmsg);
                }
                break;
            case NetURL.UPLOADICON:
                BaseJB base = (BaseJB) t;
                if (base.errcode == 0) {
                    // A successful upload counts as a change returned to the caller on exit.
                    update = true;
                    showToast("上传头像成功");
                    // The temp file is deleted only when fileDel is set, that is when imgProcess
                    // wrote a separate file. The user's own photo is never removed.
                    if (mTempPhotoFile != null && fileDel) {
                        File file = new File(mTempPhotoFile);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                        // The new fid becomes icon_id, so the avatar, the big-image view and the
                        // QR dialog all use the uploaded picture.
                        icon_id = base.fid;
                        bitmapUtils.display(iv_header, NetURL.iconbyfid("child", icon_id),
                                new RoundedBitmapLoadCallBack());
    
                        Intent mIntent = new Intent(FunnerConstants.APPBROADCAST.CHILD_UPDATE_HEADIMG);
                        sendBroadcast(mIntent);

                } else if (base.errcode > 0) {
                    showToast(base.errmsg);
                }
                break;
        }
    }

    @Override
    public void onError(int key, VolleyError error) {
        switch (key) {
            // Only upload errors (10301, 10304) show a toast. Failures of all other requests give
            // no feedback.
            case NetURL.UPLOADICON:
            case NetURL.FILEUPLOAD:
                showToast(error.getMessage());
                break;
        }

    }

    @Override
    protected void initGoback() {
        // The layout may lack this button, hence the null check. Leaving this way returns the
        // update flag exactly like the back key does.
        btn_goback = (ImageButton) findViewById(R.id.btn_goback);
        if (btn_goback != null) {
            btn_goback.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setResult(RESULT_OK, new Intent().putExtra("update", update));
                    update = false;
                    finish();
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true stops the default back handling, so finish runs only once, with the
        // update result attached.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK, new Intent().putExtra("update", update));
            update = false;
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Set by every successful or pending edit path and cleared on exit. fileDel is recomputed on
     * each picked photo.
     */
    boolean update = false;
    boolean fileDel = false;

    @Override
    public void onClick(View v) {
        Map<String, Object> map;
        switch (v.getId()) {
            // Opens the large version of the current avatar as a one-item gallery starting at
            // index 0.
            case R.id.iv_header:// show big img
                imageBrower(0, new String[] {
                        NetURL.iconbyfid("child_big", icon_id)
                });
                break;
            case R.id.ll_invite:
                startActivity(new Intent(ChildDetailActivity.this, InviteFriendActivity.class).putExtra("type",
                        "inviteparent").putExtra("childId", childId));
                break;
            case R.id.rl_birthday:
                // The date dialog is built once and reused. It is preset to the known birthday,
                // otherwise it opens with its own default.
                if (dialogBuilder == null) {
                    dialogBuilder = DateTimeSelectorDialogBuilder.getInstance(this);
                    dialogBuilder.setOnSaveListener(this);
                }
                if (!CheckUtil.isEmpty(birthday)) {
                	dialogBuilder.setWheelViewTime(birthday);
                }
                
                dialogBuilder.show();
                break;
            case R.id.rl_header:
                 // Requests one picture with zooming before the picker opens. The chosen file
                 // returns through onActivityResult.
                 setIs_single_choose(true);
                 setIsneedZoom(true);
                 showPopupWindow();
                break;
            case R.id.rl_nickname:
                // Prefills the current nickname, capped at 10 characters. The reply comes back
                // under INPUT_NICKNAME.
                startActivityForResult(
                        new Intent(this, InputTextActivity.class).putExtra("title", "更改昵称")
                                .putExtra("content", tv_nickname.getText().toString())
                                .putExtra("max_count", 10),
                        INPUT_NICKNAME);
                break;
            case R.id.rl_sex:
                startActivityForResult(
                        new Intent(this, SexActivity.class).putExtra("oldsex", tv_sex.getText().toString().trim()),
                        INPUT_SEX);
                break;
            case R.id.rl_code:// 二维码的dialog
                // The custom view is set after show() because AlertDialog installs its own content
                // when first shown, which would replace a view set earlier.
                AlertDialog actionDialog = new AlertDialog.Builder(this).create();
                View view = LayoutInflater.from(this).inflate(R.layout.dialog_qrcode, null);
                ImageView qrcode = (ImageView) view.findViewById(R.id.qrcode);
                ImageView iv_user = (ImageView) view.findViewById(R.id.iv_user);
                TypefaceTextView tv_user = (TypefaceTextView) view.findViewById(R.id.tv_user);
                tv_user.setText(nickName);
                TypefaceTextView tv_qrcode = (TypefaceTextView) view.findViewById(R.id.tv_qrcode);
                tv_qrcode.setText(getResources().getString(R.string.txt_ercode_child));
                bitmapUtils.display(iv_user, NetURL.iconbyfid("child", icon_id), new RoundedBitmapLoadCallBack());
                actionDialog.show();
                actionDialog.setContentView(view);
                try {
                    // The code is drawn from qrcodedata of the detail reply. If encoding throws,
                    // the dialog stays open without a code image.
                    Bitmap QRBitmap = QRCodeUtil.CreateCode(this, qrcodedata);
                    qrcode.setImageBitmap(QRBitmap);
                } catch (WriterException e1) {
                    e1.printStackTrace();
                }
                break;
            case R.id.btn_beparent:
                // Posts the child id and the missing relation worked out in onResponse.
                map = new HashMap<String, Object>();
                map.put("child_id", childId);
                map.put("relation", relation);
                NetUtils.jsonObjectRequestPost(NetURL.CHILDREQPARENT, this, NetURL.childReqParent(),
                        BaseJB.class, map);
                // The button is disabled, and runnable re-enables it after 300 * 10 = 3000 ms,
                // which limits repeated requests.
                btn_beparent.setEnabled(false);
                tobeParentHandler.postDelayed(runnable, 300 * 10);
                break;
            case R.id.btn_del_child:
                // myBuilder inflates a fresh customView before the lookups below, so the buttons
                // belong to this dialog.
                final AlertDialog dialog = myBuilder().show();
                RelativeLayout title = (RelativeLayout) customView.findViewById(R.id.customviewlayTitle);
                title.setVisibility(View.GONE);
                TextView dialoginfo = (TextView) customView.findViewById(R.id.dialoginfo);
                dialoginfo.setText("确定要删除孩子吗？");
                Button btnconfirm = (Button) customView.findViewById(R.id.btnconfirm);
                btnconfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        NetUtils.stringRequestGet(NetURL.CHILDDEL, ChildDetailActivity.this, NetURL.childDel(childId), BaseJB.class);
                        // Disabled after sending so the delete cannot be sent twice. It is not
                        // re-enabled when the server rejects it.
                        btn_del_child.setEnabled(false);
                    }
                });
                Button btncnacel = (Button) customView.findViewById(R.id.btncancel);
                btncnacel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Created during field initialization on the UI thread, so runnable runs there and may touch
     * the button.
     */
    Handler tobeParentHandler = new Handler();
    // 重新启用成为家长按钮
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            btn_beparent.setEnabled(true);
        }
    };

    /**
     * Inflates a new dialog layout on every call and stores it in customView for the caller to
     * wire up.
     */
    protected AlertDialog.Builder myBuilder() {
        LayoutInflater inflater = getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        customView = inflater.inflate(R.layout.customdialog, null); // 加载自定义的对话框布局
        return builder.setView(customView);
    }

    /**
     * position is an index into urls, and ImagePagerActivity receives both as extras.
     */
    private void imageBrower(int position, String[] urls) {
        Intent intent = new Intent(this, ImagePagerActivity.class);
        // 图片url;
        intent.putExtra("image_urls", urls);
        // 当前位置
        intent.putExtra("image_index", position);
        startActivity(intent);
    }

    DateTimeSelectorDialogBuilder dialogBuilder;

    /**
     * Posts only the fields in map. The reply is handled under CHILDUPDATE.
     */
    private void updateChildInfo(Map<String, Object> map) {
        NetUtils.jsonObjectRequestPost(NetURL.CHILDUPDATE, this, NetURL.childUpdate(childId), BaseJB.class, map);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String fileName;
        Map<String, Object> map;
        // Cancelled screens are ignored, so data is read only when the result is RESULT_OK.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case FLAG_CHOOSE_FROM_PHOTO:
                    // Only the first selected image is used. It is passed through imgProcess, and
                    // its result path is what gets uploaded.
                    ArrayList<String> mImages = data.getStringArrayListExtra("extra_images");
                    if (mImages != null && mImages.size() > 0) {
                        File imageFile = new File(mImages.get(0));
                        mTempPhotoFile = imageFile.getAbsolutePath();
                        mTempPhotoFile = ImageTools.imgProcess(mTempPhotoFile, 300,
                                1080.0F);
                        // True only when processing returned a different path, so a successful
                        // upload deletes just that copy.
                        fileDel = mTempPhotoFile != null && !mTempPhotoFile.equals(imageFile.getAbsolutePath());
                        System.out.println("path:" + mTempPhotoFile);
                        NetUtils.uploadFile(NetURL.UPLOADICON, this,
                                this, NetURL.uploadiconforfid("child", childId), BaseJB.class, mTempPhotoFile);
                    }
                    break;
                case FLAG_CHOOSE_FROM_CAMERA:
                    // The camera writes to a fixed file name in the image cache directory, which
                    // is read back here.
                    fileName = "Camera_temp.jpg";
                    File file = new File(EnvironmentShare.getImageCacheDir(this), fileName);
                    mTempPhotoFile = ImageTools.imgProcess(file.getAbsolutePath(), 300,
                            1080.0F);
                    fileDel = mTempPhotoFile != null && !mTempPhotoFile.equals(file.getAbsolutePath());
                    NetUtils.uploadFile(NetURL.UPLOADICON, this,
                            this, NetURL.uploadiconforfid("child", childId), BaseJB.class, mTempPhotoFile);
                    break;
                case INPUT_NICKNAME:
                    map = new HashMap<String, Object>();
                    map.put("nickname", data.getStringExtra("content"));
                    // Shown and kept in nickName, which the QR dialog uses, before the server
                    // confirms the change.
                    tv_nickname.setText(data.getStringExtra("content"));
                    nickName = data.getStringExtra("content");
                    update = true;
                    updateChildInfo(map);
                    break;
                case INPUT_SEX:
                    map = new HashMap<String, Object>();
                    String sex = data.getStringExtra("sex");
                    map.put("sex", sex);
                    update = true;
                    updateChildInfo(map);
                    // The label is set after the request is queued. A server failure leaves the
                    // new value displayed.
                    tv_sex.setText(sex);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onSaveSelectedDate(String selectedDate) {
        // Empty or unchanged dates send nothing. A date after today shows a toast and also sends
        // nothing.
        if (!CheckUtil.isEmpty(selectedDate) && !selectedDate.equals(birthday)) {
            if (TimeUtils.isOverToday(selectedDate))
                showToast("宝贝的出生日期不能超过当前日期");
            else {
                // Stored first, so a later pick of the same date is treated as unchanged and the
                // dialog reopens on it.
                birthday = selectedDate;
                tv_birthday.setText(TimeUtils.getBirthday(selectedDate));
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("birthday", selectedDate);
                update = true;
                updateChildInfo(map);
            }
        }
    }

}
