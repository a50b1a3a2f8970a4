/*
 * Handles broadcasts from the Getui push SDK, branching on the CMD_ACTION extra. A pass-through
 * payload is parsed into a MessageEntity. An "exitlogin" message is re-sent as the
 * multi-user-login broadcast. Any other message is stored once by id, the home screen's unread
 * count is refreshed, and when is_notify is "1" a notification is posted whose tap target is
 * chosen by the message type. A client-id command saves the id to shared preferences. The IRequest
 * callback is left empty.
 */
package cn.com.alterex.funner.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.activitys.ActiveQuestionListActivity;
import cn.com.alterex.funner.activitys.CommentActivity;
import cn.com.alterex.funner.activitys.HomeActivity;
import cn.com.alterex.funner.activitys.OrderDetailActivity;
import cn.com.alterex.funner.activitys.RecordMessageActivity;
import cn.com.alterex.funner.activitys.mine.PersonalInfoActivity;
import cn.com.alterex.funner.fragments.MineFragment;
import cn.com.alterex.funner.models.db.MessageEntity;
import cn.com.alterex.funner.net.IRequest;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.util.FunnerConstants;
import cn.com.alterex.funner.util.FunnerDBUtils;
import cn.com.alterex.funner.util.GsonUtils;
import cn.com.alterex.funner.util.SPConstants;
import cn.com.alterex.funner.util.SPUtil;

import com.igexin.sdk.PushConsts;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.tencent.bugly.crashreport.CrashReport;

public class GetuiPushReceiver extends BroadcastReceiver implements IRequest {
    /**
     * The system creates manifest-declared receivers through a public no-argument constructor.
     */
    public GetuiPushReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent must carry extras; getExtras returns null otherwise, and the switch would
        // throw.
        Bundle bundle = intent.getExtras();
        switch (bundle.getInt(PushConsts.CMD_ACTION)) {

            case PushConsts.GET_MSG_DATA:// 获取透传（payload）数据
                byte[] payload = bundle.getByteArray("payload");
                if (payload != null) {
                    // Decoded with the platform default charset, which is UTF-8 on Android.
                    String data = new String(payload);
                    Log.d(data, data);
                    MessageEntity mentity = GsonUtils.json2bean(data, MessageEntity.class);
                    // The database is opened before the null check, so it happens even for
                    // payloads that fail to parse.
                    DbUtils db = FunnerDBUtils.getDB(context);
                    if (mentity != null) {
                        // This goes out through NetURL.mcontext rather than the receiver's
                        // context, with the same action and "errormsg" extra as the errcode 99
                        // path in NetUtils.
                        if ("exitlogin".equals(mentity.type)) {
                            Intent mIntent = new Intent(FunnerConstants.APPBROADCAST.MULTIUSER_LOGINED);
                            mIntent.putExtra("errormsg", mentity.detail);
                            NetURL.mcontext.sendBroadcast(mIntent);
                        }else {
                            try {
                                // Deduplicates by id: a repeated push is not saved again and no
                                // list-update broadcast is sent, but the unread refresh and
                                // notification below still run.
                                MessageEntity msgEntity = db.findFirst(Selector.from(MessageEntity.class).where("id", "=", mentity.id));
                                if (msgEntity == null) {
                                    mentity.is_clicked = "0";
                                    // Tags the stored row with the uid in shared preferences, "0"
                                    // when none is saved.
                                    mentity.myuid = SPUtil.getString(context, "uid", "0");
                                    db.save(mentity);
                                    context.sendBroadcast(new Intent(FunnerConstants.APPBROADCAST.MESSAGELISTUPDATE));
                                }
                            // HomeActivity.instance is static and may be null when that screen is
                            // not alive, hence the checks.
                            if (HomeActivity.instance != null) {
                                HomeActivity.instance.unreadMsg();
                            }
                            String type = mentity.type;
                            String uid = mentity.uid;
                            if ("1".equals(mentity.is_notify)) {
                                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                int icon = R.drawable.push;
                                // Built only to hold the ticker text and timestamp reused by the
                                // builder below. detail and nickname must be non-null, or replace
                                // throws NullPointerException.
                                Notification notification = new Notification(icon, mentity.detail.replace("XXX",mentity.nickname), System.currentTimeMillis());

                                Intent msgIntent = null;
                                // Every target intent carries msgId; the profile, order and
                                // comment targets also take target_id as their key.
                                if ("growadd".equals(type) || "growupdate".equals(type)) {
                                    msgIntent = new Intent(context, HomeActivity.class).putExtra("page", "record").putExtra("msgId",mentity.id).putExtra("childid",mentity.target_id);
                                } else if ("growcomment".equals(type)) {//评论
                                    msgIntent = new Intent(context, CommentActivity.class).putExtra("growid", mentity.target_id).putExtra("msgId",mentity.id);
                                } else if ("friendagree".equals(type)) {
                                    context.sendBroadcast(new Intent(FunnerConstants.APPBROADCAST.FRIEND_AGREE));
                                    msgIntent = new Intent(context, PersonalInfoActivity.class).putExtra("uid", mentity.target_id).putExtra("persontype", PersonalInfoActivity.TYPE_DELETE).putExtra("msgId",mentity.id);
                                } else if ("friendreq".equals(type)) {
                                    msgIntent = new Intent(context, PersonalInfoActivity.class).putExtra("uid", mentity.target_id).putExtra("persontype", PersonalInfoActivity.TYPE_FRIENDREQ).putExtra("messageid", mentity.id).putExtra("isdeal",mentity.is_deal).putExtra("msgId",mentity.id);
                                    if (HomeActivity.instance != null) {
                                        HomeActivity.instance.updateBtnMine(true);
                                    }
                                    // friendreq also raises the friend badge on the home button
                                    // and in MineFragment, and MineFragment.getInstance() is
                                    // called without a null check.
                                    MineFragment.getInstance().updateFriend(true);
                                } else if ("orderuse".equals(type)) {
                                    msgIntent = new Intent(context, RecordMessageActivity.class).putExtra("child_id", mentity.target_id).putExtra("msgId",mentity.id);
                                } else if ("ordersuccess".equals(type)) {
                                    msgIntent = new Intent(context, OrderDetailActivity.class).putExtra("orderno", mentity.target_id).putExtra("msgId",mentity.id);
                                }else if ("consultreply".equals(type)) {//回复活动问题
                                    msgIntent = new Intent(context, ActiveQuestionListActivity.class).putExtra("activity_id", mentity.target_id).putExtra("msgId",mentity.id);
                                }  else if ("parentreq".equals(type)) {//家长请求
                                    // parentreq and parentagree pass mentity.uid as the profile
                                    // uid, where the other profile cases pass target_id.
                                    msgIntent = new Intent(context, PersonalInfoActivity.class).putExtra("uid", uid).putExtra("persontype", PersonalInfoActivity.TYPE_PARENTREQ).putExtra("childid", mentity.target_id).putExtra("messageid", mentity.id).putExtra("isdeal",mentity.is_deal).putExtra("msgId",mentity.id);
                                } else if ("parentagree".equals(type)) {//家长同意
                                    context.sendBroadcast(new Intent(FunnerConstants.APPBROADCAST.PARENT_AGREE));
                                    msgIntent = new Intent(context, PersonalInfoActivity.class).putExtra("uid", uid).putExtra("persontype", PersonalInfoActivity.TYPE_PARENTAGREE).putExtra("msgId",mentity.id);
                                } else if ("commentreply".equals(type)) {//回复评论
                                    msgIntent = new Intent(context, CommentActivity.class).putExtra("growid", mentity.target_id).putExtra("msgId",mentity.id);
                                } else if ("addchild".equals(type)) {
                                    msgIntent = new Intent(context, HomeActivity.class).putExtra("page", "record").putExtra("msgId",mentity.id);
                                } else if ("refund".equals(type)) {
                                    msgIntent = new Intent(context, OrderDetailActivity.class).putExtra("orderno", mentity.target_id).putExtra("msgId",mentity.id);
                                } else if ("cjlactivitydetail".equals(type)) {
                                    msgIntent = new Intent(context, HomeActivity.class).putExtra("page", "message").putExtra("msgId",mentity.id);
                                }
                                // An unrecognised type leaves msgIntent null, so the notification
                                // opens nothing. The request code comes from the message id, so
                                // each message's notification keeps its own PendingIntent and extras.
                                PendingIntent pendingIntent = msgIntent == null ? null : PendingIntent.getActivity(context, mentity.id.hashCode(), msgIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                // The title is fixed; the text repeats the "XXX" replacement used
                                // for the ticker.
                                notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(notification.tickerText).setWhen(notification.when).setContentTitle("长颈鹿").setContentText(mentity.detail.replace("XXX",mentity.nickname)).setContentIntent(pendingIntent).getNotification();
                                // Assigning flags replaces any set by the builder, leaving only
                                // auto-cancel, so the notification is dismissed when tapped.
                                notification.flags = Notification.FLAG_AUTO_CANCEL;
                                // The notify call below uses id 100000 + id % 100000: "1234567"
                                // gives 134567. The id must parse as a long, or
                                // NumberFormatException escapes, since only DbException is caught.
                                notification.defaults = Notification.DEFAULT_ALL;
                                // notification id derived from the message id, kept within a fixed range
                                mNotificationManager.notify(100000 + (int) (Long.parseLong(mentity.id) % 100000), notification);

                            }
                            }catch (DbException e){
                                // A database error from findFirst or save skips everything after
                                // it in the try, including the notification.
                                CrashReport.postCatchedException(new Throwable(e.getMessage()));
                            }
                        }

                    }

                }
                break;
            case PushConsts.GET_CLIENTID:
                String cid = bundle.getString("clientid");
                // Stores the Getui client id under CLIENTID for other code to read.
                SPUtil.saveString(context, SPConstants.SP_APPCONFIG.CLIENTID, cid);
                break;
        }
    }

    /**
     * Required by IRequest; this receiver issues no requests, so it does nothing.
     */
    @Override
    public <T> void onResponse(int flag, T t) {

    }
}
