/*
 * Shows a device's settings screen: the Contact from the launching Intent titles it, four version
 * strings read from extras "a" to "d" appear under their labels and fade in one after another, and
 * five rows each open another settings screen carrying the same Contact. onCreate reads the
 * extras, rejects a missing Contact, sets the layout and registers mReceiver; onDestroy
 * unregisters it once, guarded by isRegFilter. Of the actions registered, the receiver reacts only
 * to the setting-password error.
 */
package com.eldetra.device.settings;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.eldetra.R;
import com.eldetra.XSetWifiActivity;
import com.eldetra.base.BaseActivity;
import com.eldetra.db.Contact;
import com.eldetra.utils.T;
import com.eldetra.utils.Utils;

public class DeviceSettingActivity extends BaseActivity {

    LinearLayout layout1;
    LinearLayout layout2;
    LinearLayout layout3;
    LinearLayout layout4;
    LinearLayout layout5;
    LinearLayout layout6;

    Contact mContact;

    TextView text_title;

    TextView text_version1, text_version2, text_version3, text_version4;
    String currentVersion, uBootVersion, kernelVersion, rootfsVersion;

    ImageView headerView;
    TextView text_function_door;
    ImageView pwd_separator1;
    ImageView pwd_separator2;

    /**
     * Bound to the main looper, so the delayed animation runnables run on the UI thread, where
     * view changes must happen.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every other action registered in regFilter reaches this method but matches nothing
            // here, so it is ignored.
            if (intent.getAction().equals("com.eldetra.CONTROL_SETTING_PWD_ERROR")) {
                T.showShort(mContext, R.string.error_device_pwd);
            }
        }
    };

    boolean isRegFilter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before the null check so a missing Contact fails at once; the throw comes before
        // setContentView and regFilter, so no receiver is registered in that case.
        mContact = (Contact) getIntent().getSerializableExtra("contact");
        // A missing version extra stays null, and the string concatenation in initView then shows
        // the text "null" under its label.
        currentVersion = getIntent().getStringExtra("a");
        uBootVersion = getIntent().getStringExtra("b");
        kernelVersion = getIntent().getStringExtra("c");
        rootfsVersion = getIntent().getStringExtra("d");

        if (mContact == null) {
            throw new IllegalArgumentException(
                    "DeviceSettingActivity:Contact is null.");
        }

        setContentView(R.layout.activity_device_settings);
        regFilter();
    }

    @Override
    protected void initView() {
        layout1 = (LinearLayout) findViewById(R.id.layout1);
        layout2 = (LinearLayout) findViewById(R.id.layout2);
        layout3 = (LinearLayout) findViewById(R.id.layout3);
        layout4 = (LinearLayout) findViewById(R.id.layout4);
        layout5 = (LinearLayout) findViewById(R.id.layout5);
        layout6 = (LinearLayout) findViewById(R.id.layout6);

        layout1.setOnClickListener(this);
        layout2.setOnClickListener(this);
        layout3.setOnClickListener(this);
        layout4.setOnClickListener(this);
        layout5.setOnClickListener(this);
        layout6.setOnClickListener(this);

        text_title = (TextView) findViewById(R.id.text_title);
        text_title.setText(mContact.contactName);

        text_version1 = (TextView) findViewById(R.id.text_version1);
        text_version2 = (TextView) findViewById(R.id.text_version2);
        text_version3 = (TextView) findViewById(R.id.text_version3);
        text_version4 = (TextView) findViewById(R.id.text_version4);
        // Each text is the localized label, a line break, then the version value, e.g. label on
        // the first line and "1.2" on the second.
        text_version1.setText(mContext.getResources().getString(R.string.current_version)+"\n"+currentVersion);
        text_version2.setText(mContext.getResources().getString(R.string.uBootVersion)+"\n"+uBootVersion);
        text_version3.setText(mContext.getResources().getString(R.string.kernelVersion)+"\n"+kernelVersion);
        text_version4.setText(mContext.getResources().getString(R.string.rootfsVersion)+"\n"+rootfsVersion);

        // Start times are 300 ms apart (200, 500, 800, 1100) while each animation runs 400 ms, so
        // each line begins before the previous one finishes.
        animateText(text_version1, 200);
        animateText(text_version2, 500);
        animateText(text_version3, 800);
        animateText(text_version4, 1100);

    }

    // Fades the view in while sliding it from the left, after the given delay
    private void animateText(final View view, int delayMillis) {
        // The view only becomes visible when the runnable runs, so it stays in its layout-defined
        // state until the delay passes.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run()
            {
                view.setVisibility(View.VISIBLE);
                // Both animators run in parallel for 400 ms; the slide starts at a negative offset
                // computed by Utils.dp2px from 20, so the view moves right into its resting place
                // at 0.
                ObjectAnimator.ofFloat(view, "alpha", 0, 1).setDuration(400).start();
                ObjectAnimator.ofFloat(view, "translationX", -Utils.dp2px(mContext, 20), 0).setDuration(400).start();
            }
        }, delayMillis);
    }

    MaterialDialog mDialog;
    MaterialDialog mInputDialog;
    String visitor_password;
	public void regFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.eldetra.ACK_RET_GET_DEVICE_INFO");
		filter.addAction("com.eldetra.RET_GET_DEVICE_INFO");
		filter.addAction("com.eldetra.ACK_RET_CHECK_DEVICE_UPDATE");
		filter.addAction("com.eldetra.RET_CHECK_DEVICE_UPDATE");
		filter.addAction("com.eldetra.ACK_RET_DO_DEVICE_UPDATE");
		filter.addAction("com.eldetra.RET_DO_DEVICE_UPDATE");
		filter.addAction("com.eldetra.ACK_RET_CANCEL_DEVICE_UPDATE");
		filter.addAction("com.eldetra.RET_CANCEL_DEVICE_UPDATE");
		filter.addAction("com.eldetra.RET_SET_VISITOR_DEVICE_PASSWORD");
		filter.addAction("com.eldetra.ACK_RET_SET_VISITOR_DEVICE_PASSWORD");

		filter.addAction("com.eldetra.RET_DEVICE_NOT_SUPPORT");
		filter.addAction("com.eldetra.CONTROL_SETTING_PWD_ERROR");

		// isRegFilter is set only after registration succeeds, so onDestroy unregisters only a
		// receiver that was actually registered.
		mContext.registerReceiver(mReceiver, filter);
		isRegFilter=true;
	}
	
	boolean isCancelDialog;

	@Override
	public void onClick(View v) {
		// Each handled row builds an explicit Intent to its target screen and passes mContact
		// under the same "contact" key this activity reads.
		switch(v.getId()){
		case R.id.layout1: {
			Intent timeSet = new Intent(mContext, TimeSetActivity.class);
			timeSet.putExtra("contact", mContact);
			mContext.startActivity(timeSet);
			break;
		}
		case R.id.layout2: {
			Intent record_set = new Intent(mContext, RecordSetActivity.class);
			record_set.putExtra("contact", mContact);
			mContext.startActivity(record_set);
			break;
		}
		case R.id.layout3: {
			Intent alarmSet = new Intent(mContext, AlarmSetActivity.class);
			alarmSet.putExtra("contact", mContact);
			mContext.startActivity(alarmSet);
			break;
		}
		case R.id.layout4: {
			Intent netSet = new Intent(mContext, XSetWifiActivity.class);
			netSet.putExtra("contact", mContact);
			mContext.startActivity(netSet);
			break;
		}
		case R.id.layout5: {
			Intent check_update = new Intent(mContext, DeviceUpdateActivity.class);
			check_update.putExtra("contact", mContact);
			mContext.startActivity(check_update);
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the flag before unregistering keeps a second pass through this block from
		// unregistering the same receiver again.
		if (isRegFilter) {
			isRegFilter = false;
			unregisterReceiver(mReceiver);
		}

	}
	


}
