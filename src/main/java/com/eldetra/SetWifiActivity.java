/*
 * First step of Wi-Fi setup: shows the contact's visitor ID in an edit field and, when next is
 * tapped, passes the contact on to QrcodeSetActivity1 and closes itself.
 */
package com.eldetra;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.eldetra.base.BaseActivity;
import com.eldetra.db.Contact;

public class SetWifiActivity extends BaseActivity {

	EditText edit_id;
	Contact mContact;
	TextView text_button_next;
	TextView text1;
	TextView text2;
	TextView text3;
	TextView text4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView reads mContact.getVisitorID(), so the "contact" extra has to be present and is
		// read before the layout is set.
		mContact = (Contact) getIntent().getSerializableExtra("contact");
		setContentView(R.layout.activity_set_wifi);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.text_button_next:
                Intent msgIntent = new Intent(mContext,QrcodeSetActivity1.class);
                msgIntent.putExtra("contact", mContact);
                startActivity(msgIntent);
	            // Finishing here means that pressing back on the next screen skips this one.
	            finish();
				break;
			default:
				break;
		}
	}

	@Override
	protected void initView() {
		edit_id = (EditText) findViewById(R.id.edit_id);
        edit_id.setText(mContact.getVisitorID());
        text_button_next = (TextView)findViewById(R.id.text_button_next);
        text_button_next.setOnClickListener(this);

		text1 = (TextView)findViewById(R.id.text1);
		text2 = (TextView)findViewById(R.id.text2);
		text3 = (TextView)findViewById(R.id.text3);
		text4 = (TextView)findViewById(R.id.text4);
		
		
	}
}
