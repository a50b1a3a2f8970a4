/*
 * Sets up process-wide state when the app process starts: a static application context and
 * typeface for other classes, the shared request queue, app configuration, crash reporting and a
 * location request. It then asks the server for its message list and saves each message not
 * already in the local database, marked unclicked and tagged with the stored user id.
 */
package cn.com.alterex.funner;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import cn.com.alterex.funner.models.MessageInfoJB;
import cn.com.alterex.funner.models.db.MessageEntity;
import cn.com.alterex.funner.net.IRequest;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;
import cn.com.alterex.funner.util.AppConfigUtil;
import cn.com.alterex.funner.util.FunnerDBUtils;
import cn.com.alterex.funner.util.LocationUtil;
import cn.com.alterex.funner.util.SPUtil;

import com.android.volley.toolbox.Volley;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.tencent.bugly.crashreport.CrashReport;

public class FunnerApplication extends Application {

	/**
	 * Null until onCreate assigns it, so nothing may read it earlier in the process.
	 */
	public static Context context;
	public static Typeface typeface;
	//腾讯bugly的appid
	private String appId = "YOUR_BUGLY_APP_ID";
	//true代表应用处于调试状态，bugly会输出日志，false表示应用处于发布状态
	private boolean isDebug = false;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		NetURL.mcontext= context;
		typeface=Typeface.createFromAsset(getAssets(), "fonts/fzltxhk.ttf");
		// Has to be assigned before the message-list request at the end of onCreate is issued
		// through NetUtils.
		NetUtils.queue = Volley.newRequestQueue(this);
		//初始化程序环境
		new AppConfigUtil(getApplicationContext())
				.initAppConfig(false);
		//初始化腾讯的Crash report
		CrashReport.initCrashReport(this, appId, isDebug);
		//获取定位
		LocationUtil location = new LocationUtil(getApplicationContext());
		location.getLocation(getApplicationContext());
		//先从运营查询是否有服务器推来的消息，如果有保存进message 表
		NetUtils.stringRequestGet(NetURL.MESSAGELIST, new IRequest() {
			@Override
			public <T> void onResponse(int key, T t) {
				MessageInfoJB mjb = (MessageInfoJB) t;
				if(mjb.errcode==0 && mjb.messagelist!=null && mjb.messagelist.size()>0){
					DbUtils dbUtils = FunnerDBUtils.getDB(context);
					MessageEntity msgEntity;
					for(MessageEntity message:mjb.messagelist){
						try{
							// Lookup by id is the duplicate check: a message whose id is already
							// stored is skipped and never overwritten.
							msgEntity= dbUtils.findFirst(Selector.from(MessageEntity.class).where("id", "=", message.id));
							if(msgEntity==null){
								message.is_clicked="0";
								// Falls back to "0" when no uid has been saved yet, for example
								// before any login.
								message.myuid = SPUtil.getString(context, "uid", "0");
								dbUtils.save(message);
							}
						}catch(DbException e){
							// A failing lookup or save is only reported, and the loop carries on
							// with the next message.
							CrashReport.postCatchedException(new Throwable(e.getMessage()));
						}
					}
				}	
			}
		}, NetURL.messageList(), MessageInfoJB.class);
	}
}
