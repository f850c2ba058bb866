/*
 * Settings screen: it shows the active account's number and the app version, opens help pages in
 * WebActivity by passing a mode from 0 to 3, checks for and installs an update, logs out, or
 * quits. The update check runs on UpdateCheckVersionThread, which replies through a Handler on the
 * UI thread. A second thread downloads the package through UpdateManager and reports progress,
 * completion or failure through a main-looper Handler. Logout clears the stored account, stops
 * MainService, broadcasts the logout action and tells the server in the background through
 * ExitTask, which resends on reply 998. Quit asks first, then stops MainService, closes this
 * screen and broadcasts the same action.
 */
package com.eldetra;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.p2p.core.network.NetManager;
import com.p2p.core.update.UpdateManager;
import com.eldetra.base.BaseActivity;
import com.eldetra.db.Account;
import com.eldetra.db.AccountPersist;
import com.eldetra.service.MainService;
import com.eldetra.service.UpdateCheckVersionThread;
import com.eldetra.utils.T;
import com.eldetra.utils.Utils;

import java.io.File;
import java.util.Arrays;

public class SettingActivity extends BaseActivity{
	TextView text_name, text_id, text_update, text_logout, text_quit, text_version;
	LinearLayout layout_install, layout_pm, layout_faq, layout_about;
	/**
	 * Set when the user cancels the update-check progress dialog, so the thread's reply is dropped
	 * once the dialog is cleaned up; checkUpdate resets it to false at its start.
	 */
	boolean isCancelDialog;
	/**
	 * Progress dialog of the running update check; it is set back to null as soon as any reply
	 * arrives.
	 */
	MaterialDialog mDialog;
	/** The 998 replies to logout resent so far. */
	int exitRetries;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
	}
	
	@Override
	public void onClick(View v) {
		// Each help row starts WebActivity with its own mode, which WebActivity maps to a page:
		// install guide 0, product manual 1, FAQ 2, about 3.
		switch(v.getId()){
			//安装说明
			case R.id.layout_install:
				Intent intent1 = new Intent(mContext, WebActivity.class);
				intent1.putExtra("mode", 0);
				mContext.startActivity(intent1);
				break;
			// 产品说明书
			case R.id.layout_pm:
				Intent intent2 = new Intent(mContext, WebActivity.class);
				intent2.putExtra("mode", 1);
				mContext.startActivity(intent2);
				break;
			// 常见问题
			case R.id.layout_faq:
				Intent intent3 = new Intent(mContext, WebActivity.class);
				intent3.putExtra("mode", 2);
				mContext.startActivity(intent3);
				break;
			// 关于我们
			case R.id.layout_about:
				Intent intent4 = new Intent(mContext, WebActivity.class);
				intent4.putExtra("mode", 3);
				mContext.startActivity(intent4);
				break;
			case R.id.text_update:
				checkUpdate();
				break;
			case R.id.text_logout:
				logout();
				break;
			case R.id.text_quit:
				quit();
				break;
		}
	}

	@Override
	protected void initView() {
		text_name = (TextView)findViewById(R.id.text_name);
		text_version = (TextView)findViewById(R.id.text_version);
		text_id = (TextView)findViewById(R.id.text_id);
		text_update = (TextView)findViewById(R.id.text_update);
		text_logout = (TextView)findViewById(R.id.text_logout);
		text_quit = (TextView)findViewById(R.id.text_quit);
		// An active account is assumed here; the ID line is the number label, a colon and
		// three_number.
		Account account = AccountPersist.getInstance().getActiveAccountInfo(mContext);
		String id = mContext.getResources().getString(R.string.number)+":"+account.three_number;
		text_id.setText(id);
		text_name.setText(mContext.getResources().getString(R.string.app_name));
		text_version.setText("v"+Utils.getVersion());
		
		layout_install = (LinearLayout)findViewById(R.id.layout_install);
		layout_pm = (LinearLayout)findViewById(R.id.layout_pm);
		layout_faq = (LinearLayout)findViewById(R.id.layout_faq);
		layout_about = (LinearLayout)findViewById(R.id.layout_about);
		
		// The activity handles all clicks itself, and onClick dispatches on the view id.
		layout_install.setOnClickListener(this);
		layout_pm.setOnClickListener(this);
		layout_faq.setOnClickListener(this);
		layout_about.setOnClickListener(this);
		
		text_update.setOnClickListener(this);
		text_logout.setOnClickListener(this);
		text_quit.setOnClickListener(this);
	}
	private void quit() {
		// Only the positive button acts; the neutral and negative callbacks are empty, so
		// dismissing the dialog leaves everything running.
		new MaterialDialog.Builder(this)
		.iconRes(R.drawable.ic_launcher)
		.limitIconToDefaultSize().title("")
		.content(R.string.sure_to_quit).positiveText(R.string.sure)
		.negativeText(R.string.cancel)
		.callback(new MaterialDialog.ButtonCallback() {

			@Override
			public void onNeutral(MaterialDialog dialog) {			
			}

			@Override
			public void onPositive(MaterialDialog dialog) {
				// Stops the service before finishing, then sends the same logout broadcast as
				// logout() to any receiver registered for it; unlike logout(), the stored account
				// is kept.
				Intent i = new Intent(mContext, MainService.class);
				stopService(i);
				finish();
				Intent intent = new Intent();
				intent.setAction("com.eldetra.ACTION_LOGOUT");
				mContext.sendBroadcast(intent);								
			}
			
			@Override
			public void onNegative(MaterialDialog dialog) {
			}
		}).show();			
	}
	
	private void logout() {
		// Credentials are read before the account is replaced, so ExitTask still gets the old
		// number and session id.
		Account account = AccountPersist.getInstance().getActiveAccountInfo(mContext);
		new ExitTask(account.three_number, account.sessionId).execute();
		// An empty Account becomes the active one and the static cached number is cleared, so
		// neither keeps the old identity.
		AccountPersist.getInstance().setActiveAccount(mContext, new Account());
		AccountPersist.threeNum = "";
		Intent i = new Intent(this, MainService.class);
		stopService(i);
		Intent intent = new Intent();
		intent.setAction("com.eldetra.ACTION_LOGOUT");
		mContext.sendBroadcast(intent);
		// The login screen opens before this one finishes; ExitTask keeps running after this
		// activity is gone.
		startActivity(LoginActivity.class);
		this.finish();
	}
	
	private void checkUpdate(){
		// Cleared first so a cancel from an earlier check cannot suppress this check's reply.
		isCancelDialog = false;
		mDialog = new MaterialDialog.Builder(mContext)
		.title(R.string.loading)
		.content(R.string.wait)
		.progress(true, 0)
		.progressIndeterminateStyle(false)
        .show();
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {				
				isCancelDialog = true;
			}
		});
		// The Handler is created on the calling thread, the UI thread for a click, so
		// handleMessage runs there and may touch dialogs.
		UpdateCheckVersionThread thread = new UpdateCheckVersionThread(new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// The progress dialog is closed on every reply, before the cancel check, so it
				// never stays open.
				if (mDialog != null)
				{
					mDialog.dismiss();
					mDialog = null;
				}
				
				if (isCancelDialog)
				{
					return;
				}
				
				switch (msg.what) {
				// 已是最新版本
				case 17: {
					T.showShort(mContext, mContext.getResources().getString(R.string.update_latest_version) + "(" + Utils.getVersion() + ")");
					break;
				}

				// 有新版本
				case 18: {
					MaterialDialog dialog = new MaterialDialog.Builder(mContext)
					.title(R.string.update_online)
					.customView(R.layout.dialog_update_content, true).positiveText(R.string.g_update_now).negativeText(R.string.g_next_time)
					.callback(new MaterialDialog.ButtonCallback() {
						
						@Override
						public void onPositive(MaterialDialog dialog) {
							// Determinate dialog from 0 to 100 with the numbers shown; cancelling
							// it asks UpdateManager to stop the download.
							final MaterialDialog downloadDialog = new MaterialDialog.Builder(mContext)
							.title(R.string.downloading)
							.content(R.string.wait)
							.contentGravity(GravityEnum.CENTER)
						    .progress(false, 100, true)
						    .cancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									UpdateManager.getInstance().cancelDown();
								}
							})							
						    .showListener(new DialogInterface.OnShowListener() {
								
								@Override
								public void onShow(DialogInterface dialogInterface) {
									final MaterialDialog dialog = (MaterialDialog) dialogInterface;
									// The download starts from onShow, so the dialog already
									// exists when the first progress message arrives. downloadApk
									// is called off the UI thread, and its Handler is bound to the
									// main looper so the dialog is updated on the UI thread.
									new Thread(){
										@Override
										public void run() {
											UpdateManager.getInstance().downloadApk(new Handler(Looper.getMainLooper()){
												// Time the progress bar was last updated; it starts
												// at 0, so the first progress message is always
												// shown.
												long last_time;
												@Override
												public void handleMessage(Message msg) {
													super.handleMessage(msg);
													int value = msg.arg1;
													switch (msg.what) {
													// 下载进度
													case 17:
														// Progress is drawn at most once a second. With
														// messages at 0 ms, 400 ms and 1200 ms after the
														// first drawn one, only the first and the last reach
														// the dialog. arg1 is used directly as the percent
														// of the 0 to 100 bar.
														if (System.currentTimeMillis() - last_time > 1000)
														{
															dialog.setProgress(value);
															last_time = System.currentTimeMillis();
														}
														break;
													// 下载完成
													case 18:
														dialog.dismiss();
														Intent intent = new Intent(Intent.ACTION_VIEW);
														// Same directory and file name as passed to
														// downloadApk, resolved under external storage.
														File file = new File(Environment.getExternalStorageDirectory() + "/AlyBell/apk/AlyBell.apk");
														// The installer opens only if the file exists and
														// carries this app's signatures; otherwise the
														// dialog just closes.
														if (file.exists() && isSignedAsThisApp(file))
														{
															intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
															mContext.startActivity(intent);
														}
														break;
													// 下载失败
													case 19:
														// The dialog stays open showing the failure text
														// until the user cancels it.
														dialog.setContent(R.string.download_failed);
														break;
													}
												}
												
											}, "AlyBell/apk", "AlyBell.apk");
										};
									}.start();
								}
							}).show();
							downloadDialog.setCanceledOnTouchOutside(false);
						}
						
						@Override
						public void onNegative(MaterialDialog dialog) {
							
						}
					})
					.build();
					TextView textView = (TextView)dialog.getCustomView().findViewById(R.id.textView);
					// msg.obj must be a String; it is rendered as HTML into the custom view's text
					// before the dialog is shown.
					textView.setText(Html.fromHtml((String)msg.obj));
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
					break;
				}

				}
			}
		});
		thread.start();
	}
	
	/**
	 * The package downloaded to shared storage is installed only when it carries this app's own
	 * signatures, so a file that another app put in its place is not installed.
	 */
	private boolean isSignedAsThisApp(File file) {
		PackageManager pm = mContext.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
		try {
			// An archive that cannot be parsed or has no signatures is refused. Arrays.equals
			// compares the two Signature arrays element by element in order, so the count and each
			// signature must match. A NameNotFoundException for this app's own package also yields
			// false.
			return archive != null && archive.signatures != null && archive.signatures.length > 0
					&& Arrays.equals(archive.signatures, pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES).signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Raw AsyncTask, so doInBackground returns exit_application's result as an Object and
	 * onPostExecute casts it back to an Integer code.
	 */
	private class ExitTask extends AsyncTask{
		String threeNum;
		String sessionID;
		
		public ExitTask(String threeNum, String sessionID) {
			this.threeNum = threeNum;
			this.sessionID = sessionID;
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			return NetManager.getInstance(mContext).exit_application(threeNum, sessionID);
		}
		
		@Override
		protected void onPostExecute(Object object) {
			// Only 998 is handled; any other code ends the task.
			int result = (Integer)object;
				switch(result){
				// 重试退出, at most three times
				case 998:
					// The counter lives on the activity and is only ever incremented, so all tasks
					// from one instance together resend at most three times: values 0, 1 and 2
					// pass, and 3 stops.
					if (exitRetries++ < 3) {
						new ExitTask(threeNum, sessionID).execute();
					}
					break;
				}
		}
	}
}
