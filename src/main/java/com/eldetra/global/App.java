/*
 * Sets up the WeChat, QQ, Weibo and Facebook share SDKs when the process starts. It keeps their
 * handles and the Application itself in static fields, so other code can reach them without a
 * Context. It also posts status-bar notifications that open MainActivity. Each notification gets a
 * new id from a per-instance counter.
 */
package com.eldetra.global;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.facebook.FacebookSdk;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.eldetra.MainActivity;
import com.eldetra.R;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

public class App extends Application{
	/**
	 * Assigned at the start of onCreate, so it stays null until the Application has been created.
	 */
	public static App application;
	
	// 微信
	public static IWXAPI wxapi;
	// qq
	public static Tencent tencent;
	// sina
	public static IWeiboShareAPI sinaapi;
	
	@Override
	public void onCreate() {	
		application = this;
		
		//微信注册
		wxapi = WXAPIFactory.createWXAPI(application, "YOUR_WECHAT_APP_ID", false);
		// Registers the same app id that the WeChat API object was just created with.
		wxapi.registerApp("YOUR_WECHAT_APP_ID");
		//QQ注册
		tencent = Tencent.createInstance("YOUR_QQ_APP_ID", application);
		//微博注册
		sinaapi = WeiboShareSDK.createWeiboAPI(application, "YOUR_WEIBO_APP_KEY");
		sinaapi.registerApp();
		
		//Facebook 注册
        try {
            // A failure in Facebook initialisation is only printed, so it does not stop the rest
            // of the app start.
            FacebookSdk.sdkInitialize(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
		
		super.onCreate();
	}
	
	/**
	 * Incremented after each notify, so every call posts under a fresh id and a new notification
	 * does not replace the previous one.
	 */
	int notifyIndex = 0;
	NotificationManager mNotificationManager;
	private Notification mNotification;
	/**
	 * Fetches the system NotificationManager lazily on first use and caches it for later calls.
	 */
	private NotificationManager getNotificationManager() {
		if(mNotificationManager==null) {
			mNotificationManager=(NotificationManager)this.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		}
		return mNotificationManager;
	}
	/**
	 * tickerText becomes the ticker text, title the shown title, content the body.
	 */
	public void showNotification(String tickerText, String title, String content) {
		// 获得NotificationManager实例
		mNotificationManager = this.getNotificationManager();
		// 实例化Notification
		mNotification = new Notification();
		long when = System.currentTimeMillis();
		// 实例化Notification
		mNotification = new Notification(R.drawable.ic_launcher, tickerText, when);
		// 设置Notification的FLAG
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;
		// Tapping the notification opens MainActivity in a new task and clears any activities
		// above an existing MainActivity.
		Intent notificationIntent = new Intent(this, MainActivity.class);
		// 声明PendingIntent
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
		// PendingIntent. The intent carries no extras, so every tap does the same thing.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// 为Notification对象指定图标，内容，等待内容，PendingIntent
		mNotification.setLatestEventInfo(this, title, content, contentIntent);
		// 用mNotificationManager的notify方法通知用户生成标题栏消息通知
		mNotificationManager.notify(notifyIndex, mNotification);
		notifyIndex ++;
	}
}
