package com.eldetra;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.eldetra.base.BaseActivity;
import com.eldetra.db.Contact;
import com.eldetra.utils.T;

/**
 * Step 1 of the Wi-Fi set-up by QR code: the phone's current Wi-Fi network and its password, which
 * QrcodeSetActivity2 then shows to the device as a QR code.
 */
public class QrcodeSetActivity1 extends BaseActivity {
	Contact mContact;
	TextView text_ssid;
	EditText edit_pwd;
	TextView text_button_next;
	String ssid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContact = (Contact) getIntent().getSerializableExtra("contact");
		setContentView(R.layout.activity_qrcode_set1);
		currentWifi();
	}

	@Override
	protected void initView() {
		text_ssid = (TextView) findViewById(R.id.text_ssid);
		edit_pwd = (EditText) findViewById(R.id.edit_pwd);
		edit_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
		text_button_next = (TextView) findViewById(R.id.text_button_next);
		text_button_next.setOnClickListener(this);
	}

	/**
	 * Reads the SSID of the network the phone is connected to, as XSetWifiActivity does, without
	 * its quotes. It stays "" when Wi-Fi is off or the name is unknown.
	 */
	public void currentWifi() {
		WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (!manager.isWifiEnabled()) {
			return;
		}
		WifiInfo info = manager.getConnectionInfo();
		String name = info.getSSID();
		if (name == null || name.equals("")) {
			return;
		}
		if (name.charAt(0) == '"') {
			name = name.substring(1, name.length() - 1);
		}
		if (!name.equals("<unknown ssid>") && !name.equals("0x")) {
			ssid = name;
			text_ssid.setText(ssid);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_button_next:
			if (ssid.equals("")) {
				T.showShort(mContext, R.string.please_choose_wireless);
				break;
			}
			Intent qrcode = new Intent(mContext, QrcodeSetActivity2.class);
			qrcode.putExtra("contact", mContact);
			qrcode.putExtra("ssidname", ssid);
			qrcode.putExtra("wifiPwd", edit_pwd.getText().toString());
			startActivity(qrcode);
			finish();
			break;
		default:
			break;
		}
	}
}
