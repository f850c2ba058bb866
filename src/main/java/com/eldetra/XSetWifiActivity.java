/*
 * Sends the phone's current Wi-Fi name and a password the user types to a device, the Contact
 * passed as the "contact" extra, and waits for the outcome. currentWifi reads the connected SSID
 * and derives the security type from the scan results. onClick checks the input, shows a progress
 * dialog, calls P2PHandler.setWifi and arms a 60-second failure timeout. Replies arrive as
 * broadcasts to mReceiver, which closes the dialog with success or failure, resends the settings
 * request on network error, or runs the timeout at once. Outcomes check mDialog before acting, so
 * a late one after another has cleared it does nothing.
 */
package com.eldetra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.p2p.core.P2PHandler;
import com.eldetra.base.BaseActivity;
import com.eldetra.db.Contact;
import com.eldetra.p2p.FList;
import com.eldetra.utils.T;

import java.util.ArrayList;
import java.util.List;

public class XSetWifiActivity extends BaseActivity{
	EditText edit_pwd;
	TextView text_ssid, text_button_next, text_button_jump;
	Contact mContact;
	String ssid;
	/**
	 * Security type sent to the device: 0 open, 1 WEP, 2 WPA, set by currentWifi; it stays 0 when
	 * Wi-Fi is off or the network is missing from the scan results.
	 */
	int type;
	int mLocalIp;
	private byte mAuthMode;
	/**
	 * Byte codes from which currentWifi picks mAuthMode, according to the scan capability flags.
	 */
	private byte AuthModeAutoSwitch = 2;	
	// Open System
	private byte AuthModeOpen = 0;
	// Shared Key
	private byte AuthModeShared= 1;
	// WPA
	private byte AuthModeWPA= 3;	
	// WPA1_WPA2
	private byte AuthModeWPA1WPA2 = 8;
	// WPA_PSK
	private byte AuthModeWPAPSK = 4;
	// WPA1_NONE
	private byte AuthModeWPANone = 5;
	// WPA2
	private byte AuthModeWPA2 = 6;
	// WPA2PSK
	private byte AuthModeWPA2PSK = 7;
	// WPA1PSKWPA2PSK
	private byte AuthModeWPA1PSKWPA2PSK = 9;
	
	boolean hasWpaPsk;
	boolean hasWpa2Psk;
	boolean hasWpaEap;
	boolean hasWpa2Eap;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Contact must be present: its visitor id and password go with every P2P call.
		mContact = (Contact)getIntent().getSerializableExtra("contact");
		setContentView(R.layout.activity_x_set_wifi);
		// currentWifi writes to text_ssid, so the views must already be bound when it runs.
		currentWifi();
		regFilter();
	}
	
	boolean isRegFilter;
	public void regFilter(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.eldetra.ACK_RET_GET_NPC_SETTINGS");
		filter.addAction("com.eldetra.RET_GET_NET_TYPE");
		filter.addAction("com.eldetra.ACK_RET_SET_WIFI");
		filter.addAction("com.eldetra.RET_SET_WIFI");
		mContext.registerReceiver(mReceiver, filter);
		isRegFilter = true;
	}
	
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 获取网络类型结果
			if (intent.getAction().equals("com.eldetra.RET_GET_NET_TYPE")) {
				int type = intent.getIntExtra("type", -1);
				if (type == 0)
				{
					// Acts only while mDialog is set, so a reply after the timeout or another
					// outcome is ignored. The pending timeout is not removed; it later finds
					// mDialog null and returns.
					if (mDialog != null)
					{
						mDialog.dismiss();
						mDialog = null;
						T.showShort(mContext, R.string.set_wifi_failed);	
					}
				}else if (type == 1)
				{
					if (mDialog != null)
					{
						mDialog.dismiss();
						mDialog = null;
						T.showShort(mContext, R.string.set_wifi_success);		
						finish();
					}
				}
			} else if (intent.getAction().equals("com.eldetra.RET_SET_WIFI"))
			{
				int result = intent.getIntExtra("result", -1);
				boolean isSuccess = false;
				if (result == 0)
				{
					isSuccess = true;							
				}else if (result == 20)
				{
					// Password format rejected: the dialog closes, and the still-pending timeout
					// later finds mDialog null and does nothing.
					if (mDialog != null)
					{
						mDialog.dismiss();
						mDialog = null;
					}
					T.showShort(mContext, R.string.wifi_pwd_format_error);
				}else
				{
					// Any other result fails at once: removing first leaves a single queued run,
					// which shows the failure prompt now instead of after 60 seconds.
					mHandler.removeCallbacks(mRunnable);				
					mHandler.post(mRunnable);	
				}
				
				if (isSuccess)
				{
					if (isLocalSetting)
					{
						// The receiver runs on the main thread, so this Handler does too. A device
						// on the local network gets 5 seconds; then local devices are searched
						// again and, if the dialog is still open, the screen closes with success.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								FList.getInstance().searchLocalDevice();
								if (mDialog != null)
								{
									mDialog.dismiss();
									mDialog = null;
									T.showShort(mContext, R.string.set_wifi_success);
									finish();	
								}
							}
						},5000);
					}else
					{
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								// For a remote device, the settings are requested 2 seconds later
								// instead of the screen closing.
								P2PHandler.getInstance().getNpcSettings(mContact.getVisitorID(), mContact.contactPassword);
							}
						}, 2000);
					}
				}	
			} else if (intent.getAction().equals("com.eldetra.ACK_RET_GET_NPC_SETTINGS"))
			{
				int result = intent.getIntExtra("result", -1);
				switch(result)
				{
				case 9998: // 网络错误，重发
					Log.e("my", "net error resend:get npc settings");
					// 9998 resends the request only while the dialog is showing, so resends stop
					// once it has closed or timed out.
					if (mDialog != null && mDialog.isShowing())
					{
						P2PHandler.getInstance().getNpcSettings(mContact.getVisitorID(), mContact.contactPassword);
					}
					break;
				}
			}else if(intent.getAction().equals("com.eldetra.ACK_RET_SET_WIFI"))			
			{
				int result = intent.getIntExtra("result", -1);
				switch(result)
				{
				case 9998: // 网络错误
					// Nothing is resent here, so the 60-second timeout decides the outcome unless
					// another reply arrives.
					Log.e("my", "net error resend:set wifi");
					break;
				}
			}
		}
	};
	
	MaterialDialog mDialog;
	@Override
	public void onClick(View v) {
		// Read before the switch; the skip button ignores it.
		String pwd = edit_pwd.getText().toString();
		switch(v.getId())
		{
		// 点击跳过
		case R.id.text_button_jump:
			finish();
			break;
		// 点击下一步
		case R.id.text_button_next:
			// An empty name, or the placeholder Android reports when the SSID is not available,
			// blocks sending.
			if (ssid == null || ssid.equals("") )
			{
				T.showShort(mContext, R.string.please_choose_wireless);
				break;
			}else if (ssid.equals("<unknown ssid>")){
				T.showShort(mContext, R.string.please_choose_wireless);
				break;				
			}
			// An empty password is refused only for WEP or WPA (type 1 or 2); an open network may
			// go without one.
			if (pwd == null || ((pwd.length() <= 0) && (type == 1 || type == 2)))
			{
				T.showShort(mContext, R.string.input_wifi_pwd);
				break;				
			}
			
			mDialog = new MaterialDialog.Builder(mContext)
			.title(R.string.set_wifi)
			.content(R.string.set_wifi_prompt)
			.progress(true, 0)
			.progressIndeterminateStyle(false)
            .show();
			mDialog.setCanceledOnTouchOutside(false);
			// Cancelling drops the pending timeout, so no failure prompt appears for a request the
			// user gave up on.
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mHandler.removeCallbacks(mRunnable);
				}
			});
			last_modify_wifi_type = type;
			last_modify_wifi_name = ssid;
			last_modify_wifi_password = pwd;
			if (mContact.isLocalArea())
			{
				isLocalSetting = true;
			}
			if (type == 0)
			{
				// Open networks send the literal "0" as password, whatever was typed.
				P2PHandler.getInstance().setWifi(mContact.getVisitorID(), mContact.contactPassword, type, ssid, "0");
			}else
			{
				P2PHandler.getInstance().setWifi(mContact.getVisitorID(), mContact.contactPassword, type, ssid, last_modify_wifi_password);
			}
			// The failure prompt appears after 60 seconds unless a reply closes the dialog first.
			mHandler.postDelayed(mRunnable, 60000);
			break;
		}
	}
	
	String last_modify_wifi_name;
	String last_modify_wifi_password;
	int last_modify_wifi_type;
	boolean isLocalSetting = false;
	
	@Override
	protected void initView() {
		text_ssid = (TextView)findViewById(R.id.text_ssid);
		edit_pwd = (EditText)findViewById(R.id.edit_pwd);
		text_button_next = (TextView)findViewById(R.id.text_button_next);
		text_button_jump = (TextView)findViewById(R.id.text_button_jump);
		text_button_next.setOnClickListener(this);
		text_button_jump.setOnClickListener(this);
	}
	
	public void currentWifi(){
		WifiManager manager=(WifiManager)getSystemService(Context.WIFI_SERVICE);

		// With Wi-Fi off, ssid stays null and type stays 0, so onClick will ask for a network.
		if(!manager.isWifiEnabled()){    
			return ;   
		} 
		WifiInfo info = manager.getConnectionInfo();
		ssid = info.getSSID();
		mLocalIp = info.getIpAddress();	
		Log.e("ssid", ssid);
		List<ScanResult> datas = new ArrayList<ScanResult>(); 
		WifiManager mWifiManager=(WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);         
		if(mWifiManager.isWifiEnabled()){
			WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
			// startScan is asynchronous, so getScanResults returns the results already cached, not
			// those of this scan.
			mWifiManager.startScan();              
			datas = mWifiManager.getScanResults();

			if (ssid == null || ssid.equals(""))
			{
				return;
			}

			Log.e("ssid", "ssid=" + ssid);
			// getSSID wraps a readable name in double quotes, e.g. "Home" with quotes becomes
			// Home, so it can match the unquoted ScanResult.SSID.
			if (ssid.charAt(0) == '"'){
				ssid = ssid.substring(1, ssid.length()-1);
			}
			if (!ssid.equals("<unknown ssid>") && !ssid.equals("0x"))
			{
				text_ssid.setText(ssid);
				Log.e("ssid", ssid);
			}
			for(int i=0;i<datas.size();i++){
				ScanResult result = datas.get(i);
				// Every scan entry with this SSID is visited and later ones overwrite mAuthMode.
				// WEP sets the open code first, and a WPA flag then replaces it; with no WPA flag
				// the loop stops at that entry.
				if (result.SSID.equals(ssid))
				{
					hasWpaPsk = result.capabilities.contains("WPA-PSK");
					hasWpa2Psk = result.capabilities.contains("WPA2-PSK");
					hasWpaEap = result.capabilities.contains("WPA-EAP");
					hasWpa2Eap = result.capabilities.contains("WPA2-EAP");
					// open or wep
					if (result.capabilities.contains("WEP")) {
						mAuthMode = AuthModeOpen;
					}
					// wpa1 and wpa2
					if (hasWpaPsk && hasWpa2Psk) {
						mAuthMode = AuthModeWPA1PSKWPA2PSK;
					}
					// wpa2
					else if (hasWpa2Psk) {
						mAuthMode = AuthModeWPA2PSK;
					}
					// wpa1
					else if (hasWpaPsk) {
						mAuthMode = AuthModeWPAPSK;
					}
					// wpa1 and wpa2
					else if (hasWpaEap && hasWpa2Eap) {
						mAuthMode = AuthModeWPA1WPA2;
					}
					// wpa2
					else if (hasWpa2Eap) {
						mAuthMode = AuthModeWPA2;
					}
					// wpa1
					else if (hasWpaEap) {
						mAuthMode = AuthModeWPA;
					}
					else {
						break;
					}
				}        
			}  		
			for(int i=0;i<datas.size();i++){
				ScanResult result = datas.get(i);
				if (datas.get(i).SSID.equals(ssid))
				{
					Log.e("type", result.capabilities);
					// Only the first matching entry decides, and WPA is checked before WEP: e.g.
					// "[WPA2-PSK-CCMP][ESS]" gives 2, "[WEP][ESS]" gives 1, and "[ESS]" gives 0.
					if (result.capabilities.indexOf("WPA") > 0)
					{
						type = 2;
					}else if (result.capabilities.indexOf("WEP") > 0)
					{
						type = 1;
					}else
					{
						type = 0;
					}
					break;
				}
			}  
		}    
	}

	
	Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Shared by the timeout and the immediate-failure path: it shows the failure prompt only if
	 * the progress dialog is still showing, and clears mDialog so later broadcasts are ignored.
	 */
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			if (mDialog != null && mDialog.isShowing())
			{
				mDialog.dismiss();
				mDialog = null;
			}else
			{
				return;
			}
			MaterialDialog dialog = new MaterialDialog.Builder(mContext)
			.limitIconToDefaultSize()
			.title(R.string.prompt)
			.content(R.string.qrcode_set_failed_prompt)
			.positiveText(R.string.sure)
			.callback(new MaterialDialog.ButtonCallback() {
				
				@Override
				public void onPositive(MaterialDialog dialog) {
					
				}
				
				@Override
				public void onNeutral(MaterialDialog dialog) {
					
				}
				
				@Override
				public void onNegative(MaterialDialog dialog) {
				}
			}).show();
			dialog.setCanceledOnTouchOutside(false);
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters only if regFilter ran, and removes a pending timeout so no prompt is built
		// for a destroyed screen.
		if (isRegFilter)
		{
			mContext.unregisterReceiver(mReceiver);
			isRegFilter = false;
		}
		mHandler.removeCallbacks(mRunnable);
	}
}
