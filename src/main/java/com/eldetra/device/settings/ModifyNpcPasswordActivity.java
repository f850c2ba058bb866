/*
 * Runs the change-password screen for one device contact. The Save click checks the three fields,
 * shows a progress dialog and asks P2PHandler to set the new password, and the reply then arrives
 * as a broadcast to mReceiver. On success the contact is updated and the screen either closes or,
 * when the caller passed isCheckNet, asks the device for its settings and waits for a network-type
 * reply. mDialog is shared state: while it is non-null a request is still pending, and each
 * failure path dismisses it and sets it to null.
 */
package com.eldetra.device.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.p2p.core.P2PHandler;
import com.eldetra.R;
import com.eldetra.XSetWifiActivity;
import com.eldetra.base.BaseActivity;
import com.eldetra.db.Contact;
import com.eldetra.p2p.FList;
import com.eldetra.utils.T;
import com.eldetra.utils.Utils;

public class ModifyNpcPasswordActivity extends BaseActivity implements View.OnClickListener {

    TextView mSave;
    EditText old_pwd, new_pwd, re_new_pwd;
    /**
     * Copied from the fields on each Save click; password_new is read later by the receiver when
     * the success broadcast arrives.
     */
    String password_old, password_new, password_re_new;
    Contact mContact;
    private boolean isRegFilter = false;
    /**
     * When true, a successful change is followed by a settings request and a possible prompt to
     * set up Wi-Fi instead of closing at once.
     */
    boolean isCheckNet = false;
    /**
     * Progress dialog for the pending request; null when no request is in progress or after an
     * error reply has closed it.
     */
    MaterialDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_npc_pwd);

        isCheckNet = getIntent().getBooleanExtra("isCheckNet", false);

        // The contact must be present in the extras: the receiver and the Save click read it
        // without a null check.
        mContact = (Contact) getIntent().getSerializableExtra("contact");

        initComponent();
        // Registered in onCreate and unregistered in onDestroy, so replies are heard for as long
        // as the screen exists.
        regFilter();
    }

    public void initComponent() {
        mSave = (TextView) findViewById(R.id.save);

        old_pwd = (EditText) findViewById(R.id.old_pwd);
        new_pwd = (EditText) findViewById(R.id.new_pwd);
        re_new_pwd = (EditText) findViewById(R.id.re_new_pwd);

        // Each field masks its input as dots.
        old_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
        new_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
        re_new_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());

        mSave.setOnClickListener(this);
    }

    @Override
    protected void initView() {
    }

    /**
     * Listens for the password-change replies, a not-supported reply, the settings reply and the
     * network-type reply; isRegFilter records the registration for onDestroy.
     */
    public void regFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.eldetra.ACK_RET_SET_DEVICE_PASSWORD");
        filter.addAction("com.eldetra.RET_SET_DEVICE_PASSWORD");
        filter.addAction("com.eldetra.RET_DEVICE_NOT_SUPPORT");
        filter.addAction("com.eldetra.ACK_RET_GET_NPC_SETTINGS");
        filter.addAction("com.eldetra.RET_GET_NET_TYPE");
        // On Android 13 and later the RECEIVER_NOT_EXPORTED flag keeps broadcasts from other apps
        // out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, filter);
        }
        isRegFilter = true;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            if (intent.getAction().equals("com.eldetra.RET_SET_DEVICE_PASSWORD")) {
                int result = intent.getIntExtra("result", -1);
                if (result == 0) {
                    // The new password is stored on the contact and saved through FList before any
                    // follow-up request, so getNpcSettings below already uses it.
                    mContact.contactPassword = password_new;
                    FList.getInstance().update(mContact);

                    Intent refreshContacts = new Intent();
                    refreshContacts.setAction("com.eldetra.GET_FRIENDS_STATE");
                    // Asks other parts of the app to refresh contact states now that the stored
                    // password changed.
                    mContext.sendBroadcast(refreshContacts);

                    // The progress dialog stays open on this branch; it is closed later by the
                    // network-type or settings reply.
                    if (isCheckNet) {
                        P2PHandler.getInstance().getNpcSettings(mContact.getVisitorID(), mContact.contactPassword);
                    } else {
                        T.showShort(mContext, R.string.modify_pwd_success);
                        finish();
                    }

                } else {
                    // Any non-zero result, including the default -1 when the extra is missing,
                    // closes the dialog and shows a generic error.
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                    T.showShort(mContext, R.string.operator_error);
                }
            } else if (intent.getAction().equals("com.eldetra.ACK_RET_SET_DEVICE_PASSWORD")) {
                int result = intent.getIntExtra("result", -1);
                // Each recognised code closes the dialog and shows its own toast: 9999 the
                // old-password error, 9998 the network error, 9996 the permission error. Other
                // codes are ignored and the dialog stays open.
                if (result == 9999) { // 密码错误
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                    T.showShort(mContext, R.string.old_pwd_error);
                } else if (result == 9998) { // 网络出错
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                    T.showShort(mContext, R.string.error_net_invalid);
                } else if (result == 9996) { // 权限不足
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                    T.showShort(mContext, R.string.insufficient_permissions);
                }
            } else if (intent.getAction().equals("com.eldetra.RET_DEVICE_NOT_SUPPORT")) {
                // The screen closes before the toast is shown; the toast uses mContext, so it
                // still appears.
                finish();
                T.showShort(mContext, R.string.not_support);
            } else if (intent.getAction().equals("com.eldetra.RET_GET_NET_TYPE")) {
                String contactId = intent.getStringExtra("contactId");
                // Replies meant for other devices are skipped. A reply matches when its contactId
                // equals this contact's ID or the string form of FList's getIpFlag value for that
                // ID.
                if (!contactId.equals(mContact.contactId) && !contactId.equals(String.valueOf(FList.getInstance().getIpFlag(mContact.contactId)))) {
                    return;
                }
                // The network type is acted on only while a request is still pending. After an
                // error reply has cleared mDialog, a late network-type reply does nothing.
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;

                    int type = intent.getIntExtra("type", -1);

                    // 0有线,1无线
                    if (type == 0) {
                        // Type 0 offers a confirm dialog: confirming opens XSetWifiActivity with
                        // the contact, and cancelling just closes this screen. Touching outside
                        // the dialog does not dismiss it.
                        new MaterialDialog.Builder(mContext).limitIconToDefaultSize()
                                .title(R.string.modify_pwd_success)
                                .content(R.string.add_device_prompt9)
                                .positiveText(R.string.sure)
                                .negativeText(R.string.cancel)
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        Intent netSet = new Intent(mContext, XSetWifiActivity.class);
                                        netSet.putExtra("contact", mContact);
                                        mContext.startActivity(netSet);
                                        finish();
                                    }

                                    @Override
                                    public void onNeutral(MaterialDialog dialog) {
                                    }

                                    @Override
                                    public void onNegative(MaterialDialog dialog) {
                                        finish();
                                    }
                                })
                                .show()
                                .setCanceledOnTouchOutside(false);
                    } else if (type == 1) {
                        finish();
                    }
                }
            } else if (intent.getAction().equals("com.eldetra.ACK_RET_GET_NPC_SETTINGS")) {
                // With result 9999 the dialog is closed and the screen exits. With 9998 the
                // settings request is sent again with the stored password, and each such reply
                // triggers one more request.
                int result = intent.getIntExtra("result", -1);
                if (result == 9999) { // 密码错误
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog = null;
                    }

                    finish();
                } else if (result == 9998) { // 网络出错
                    Log.e("my", "net error resend:get npc settings");
                    P2PHandler.getInstance().getNpcSettings(mContact.getVisitorID(), mContact.contactPassword);
                }
            }
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.save:
                password_old = old_pwd.getText().toString();

                password_new = new_pwd.getText().toString();

                password_re_new = re_new_pwd.getText().toString();

                // The blank checks use trim, so "   " counts as empty. The length checks use the
                // untrimmed text, so " 1234567890" (11 chars) is too long.
                if ("".equals(password_old.trim())) {
                    T.showShort(mContext, R.string.input_old_device_pwd);
                } else if (password_old.length() > 10) {
                    T.showShort(mContext, R.string.old_pwd_too_long);
                } else if ("".equals(password_new.trim())) {
                    T.showShort(mContext, R.string.input_new_device_pwd);
                } else if (password_new.length() > 10) {
                    T.showShort(mContext, R.string.new_pwd_too_long);
                } else if (!Utils.isNumeric(password_new) || password_new.charAt(0) == '0') {
                    T.showShort(mContext, R.string.error_invalid_device_pwd);
                } else if ("".equals(password_re_new.trim())) {
                    T.showShort(mContext, R.string.input_re_new_device_pwd);
                } else if (!password_re_new.equals(password_new)) {
                    T.showShort(mContext, R.string.pwd_inconsistence);
                } else {
                    // The indeterminate progress dialog marks a request in flight until the
                    // receiver dismisses it.
                    mDialog = new MaterialDialog.Builder(mContext)
                            .title(R.string.loading)
                            .content(R.string.wait)
                            .progress(true, 0)
                            .progressIndeterminateStyle(false)
                            .show();
                    mDialog.setCanceledOnTouchOutside(false);
                    mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Log.e("my", "onDismiss");
                        }
                    });
                    // Sends the old and new passwords to the device. The outcome comes back only
                    // through the broadcasts handled by mReceiver.
                    P2PHandler.getInstance().setDevicePassword(mContact.getVisitorID(), password_old, password_new);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag stops a second unregister, which Android rejects with an exception.
        if (isRegFilter) {
            mContext.unregisterReceiver(mReceiver);
            isRegFilter = false;
        }
        // The screen may close while the progress dialog still shows (success without the net
        // check, device not supported).
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

}
