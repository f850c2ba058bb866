/*
 * Main screen after login. It shows the user's devices in a ContainerPagerView, acts on that
 * view's callbacks (call, playback, door unlock, settings, events, edit, delete), and feeds P2P
 * and app broadcasts back into it. onCreate checks for a stored account. If one exists, it starts
 * MainService, initialises P2PHandler, registers the long-lived receiver and asks for online
 * states. A second receiver for live-session events is registered in onResume and released in
 * onStop. Door unlock and device settings share the progress dialog mDialog, the requesting
 * contact pressContact and the flag isCancelDialog, and the asynchronous reply broadcasts read all
 * three.
 */
package com.eldetra;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.p2p.core.MediaPlayer;
import com.p2p.core.P2PHandler;
import com.eldetra.base.BaseActivity;
import com.eldetra.db.Account;
import com.eldetra.db.AccountPersist;
import com.eldetra.db.Contact;
import com.eldetra.device.settings.DeviceSettingActivity;
import com.eldetra.p2p.FList;
import com.eldetra.p2p.P2PConnect;
import com.eldetra.p2p.P2PListener;
import com.eldetra.p2p.SettingListener;
import com.eldetra.playback.PlaybackListActivity;
import com.eldetra.service.MainService;
import com.eldetra.service.MainThread;
import com.eldetra.utils.T;
import com.eldetra.utils.Utils;
import com.eldetra.widget.ContainerPagerView;

import java.io.File;

public class MainActivity extends BaseActivity implements ContainerPagerView.ContainerListener {

    /**
     * Owns the device list views and the live video session; every refresh hands it FList's
     * current list.
     */
    ContainerPagerView mContainer;
    LinearLayout layout_title;
    MaterialDialog mInputDialog;
    MaterialDialog mDialog;
    /**
     * Set to false whenever a progress dialog opens and to true when the user cancels it; reply
     * handlers then skip their toasts and navigation, so a cancelled request has no visible
     * outcome.
     */
    boolean isCancelDialog;
    int selectedIndex = 0;
    /**
     * Contact of the request now in flight; the reply broadcasts carry no contact, so their
     * handlers read it from here.
     */
    Contact pressContact;

    ImageView image_button_add;

    /**
     * True between onResume and onPause; reply handlers return early when it is false, so a late
     * reply does not open screens or show toasts while the activity is in the background.
     */
    boolean isActive;

    TextView text_title;

    /**
     * Handles live-session events and the door-password reply; it is registered only while the
     * activity is visible (regP2PFilter / unRegP2PFilter).
     */
    BroadcastReceiver mP2PReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.eldetra.P2P_REJECT")) {
                String reason = intent.getStringExtra("reason");
                T.showShort(mContext, reason);
                // The session is torn down before the list is refreshed, so the view redraws
                // without a stale call.
                mContainer.reject();
                mContainer.notifyDatasChangeOnlyData(FList.getInstance().list());
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // Turning the screen off ends any running session.
                mContainer.reject();
            } else if (intent.getAction().equals("com.eldetra.P2P_ACCEPT")) {
                P2PHandler.getInstance().openAudioAndStartPlaying(1);
            } else if (intent.getAction().equals("com.eldetra.P2P_READY")) {
                mContainer.initP2PScaleView();
            } else if (intent.getAction().equals("com.p2p.core.P2P_WINDOW_READY_TO_START")) {
                mContainer.readyToStart();
            } else if (intent.getAction().equals("com.eldetra.ACK_RET_CHECK_PASSWORD")) {
                // The progress dialog is dismissed before the isActive check, so it is cleared
                // even when the reply arrives while the activity is in the background.
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }
                if (!isActive) {
                    return;
                }
                // A missing extra gives -1, which matches no branch, so nothing is shown.
                int result = intent.getIntExtra("result", -1);
                if (!isCancelDialog) {
                    // Only this result sends the unlock. Both calls use pressContact's visitor ID
                    // with its stored contactPassword; the password typed in openDoor is used only
                    // for the checkPassword request.
                    if (result == 9997) {
                        T.showShort(mContext, R.string.open_door_cmd_sended);
                        String cmd = "IPC1anerfa:unlock";
                        P2PHandler.getInstance().sendCustomCmd(pressContact.getVisitorID(), pressContact.contactPassword, cmd);
                        P2PHandler.getInstance().setGPIO1_0(pressContact.getVisitorID(), pressContact.contactPassword);

                    } else if (result == 9999) {
                        T.showShort(mContext, R.string.error_device_pwd);

                    } else if (result == 9998) {
                        T.showShort(mContext, R.string.error_net_invalid);

                    } else if (result == 9996) {
                        T.showShort(mContext, R.string.error_device_pwd);
                    }
                }
            }

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an active account the user is sent to login and this activity finishes, so no
        // service, P2P setup or receiver registration happens.
        if (!verifyLogin()) {
            startActivity(LoginActivity.class);
            finish();
        } else {
            // An FList is constructed here, before the first FList.getInstance() call in this
            // class.
            new FList();
            setContentView(R.layout.activity_main);
            Intent service = new Intent(this, MainService.class);
            startService(service);

            P2PHandler.getInstance().p2pInit(this, new P2PListener(), new SettingListener());
            // The long-lived receiver is registered once, here, and released only in onDestroy.
            regFilter();
            FList.getInstance().updateOnlineState();

            // Snapshot results reach CaptureListener, which shows the outcome as a toast.
            MediaPlayer.getInstance().setCaptureListener(new CaptureListener());
        }

    }

    @Override
    protected void initView() {
        image_button_add = (ImageView) findViewById(R.id.image_button_add);
        image_button_add.setOnClickListener(this);

        // image_back_button is not declared in this class; its click opens SettingActivity through
        // onClick.
        image_back_button.setOnClickListener(this);


        layout_title = (LinearLayout) findViewById(R.id.layout_title);

        mContainer = (ContainerPagerView) findViewById(R.id.xViewPager);
        mContainer.notifyDatasChange(FList.getInstance().list());
        mContainer.setContainerListener(this);

        text_title = (TextView) findViewById(R.id.text_title);
    }

    /**
     * These flags record which receivers are registered, so they are unregistered only when
     * registered and at most once.
     */
    boolean isRegFilter;
    boolean isRegP2PFilter;

    /**
     * Covers list refreshes, device-info replies and logout. Because it stays registered from
     * onCreate to onDestroy, these arrive even while paused; the device-info handlers then return
     * early through isActive.
     */
    public void regFilter() {
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.eldetra.REFRESH_ALARMING");
        mIntentFilter.addAction("com.eldetra.REFRESH_CONTANT_SRI");
        mIntentFilter.addAction("com.eldetra.GET_FRIENDS_STATE");
        mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mIntentFilter.addAction("com.eldetra.ACTION_LOGOUT");
        mIntentFilter.addAction("com.eldetra.ACK_RET_GET_DEVICE_INFO");
        mIntentFilter.addAction("com.eldetra.RET_GET_DEVICE_INFO");
        mIntentFilter.addAction("com.eldetra.RET_GET_SD_CARD_CAPACITY");
        registerAppReceiver(mReceiver, mIntentFilter);

        isRegFilter = true;
    }

    /**
     * Runs on every onResume and is paired with unRegP2PFilter in onStop, so live-session events
     * are handled only while the activity is visible.
     */
    private void regP2PFilter() {
        // A pause without a stop (a dialog-style activity on top) leaves the receiver registered.
        if (isRegP2PFilter) {
            return;
        }
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.p2p.core.P2P_WINDOW_READY_TO_START");
        mIntentFilter.addAction("com.eldetra.P2P_REJECT");
        mIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mIntentFilter.addAction("com.eldetra.P2P_ACCEPT");
        mIntentFilter.addAction("com.eldetra.P2P_READY");
        mIntentFilter.addAction("com.eldetra.ACK_RET_CHECK_PASSWORD");
        registerAppReceiver(mP2PReceiver, mIntentFilter);

        isRegP2PFilter = true;
    }

    /**
     * RECEIVER_NOT_EXPORTED exists only from Android 13 (TIRAMISU). It blocks the com.eldetra
     * actions from other apps, while system broadcasts such as SCREEN_OFF and CONNECTIVITY_ACTION
     * still arrive.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(receiver, filter);
        }
    }

    /**
     * The flag is cleared first, so a repeated call does nothing.
     */
    private void unRegP2PFilter() {
        if (isRegP2PFilter) {
            isRegP2PFilter = false;
            unregisterReceiver(mP2PReceiver);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back_button:
                startActivity(SettingActivity.class);
                break;
            case R.id.image_button_add:
                // isRefreshing stops taps from stacking refreshes. It is cleared, and the rotation
                // stopped, only when REFRESH_CONTANT_SRI or GET_FRIENDS_STATE arrives; until then,
                // further taps are ignored.
                if (!isRefreshing) {
                    isRefreshing = true;
                    Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.anim_rotate);
                    image_button_add.startAnimation(operatingAnim);
                    // The state request runs 1000 ms after the rotation starts, on the main looper
                    // through mHandler.
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            FList.getInstance().updateOnlineState();
                        }
                    }, 1000);
                }
                break;
        }

    }

    /**
     * Returns true when an active account is stored. It also copies that account's three_number
     * into the static AccountPersist.threeNum, which deleteDevice later uses to build a file path.
     */
    private boolean verifyLogin() {
        AccountPersist mAccountPersist = AccountPersist.getInstance();
        Account mAccount = mAccountPersist.getActiveAccountInfo(mContext);
        boolean flag = false;
        if (mAccount != null) {
            flag = true;
            AccountPersist.threeNum = mAccount.three_number;

        }
        return flag;
    }

    /**
     * Long-lived receiver for list refreshes, device-info replies and logout.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.eldetra.REFRESH_CONTANT_SRI")) {
                // A contact refresh uses the full notifyDatasChange; state, alarm and SD-card
                // updates only push the data.
                mContainer.notifyDatasChange(FList.getInstance().list());
                image_button_add.clearAnimation();
                isRefreshing = false;
            } else if (intent.getAction().equals("com.eldetra.GET_FRIENDS_STATE")) {
                mContainer.notifyDatasChangeOnlyData(FList.getInstance().list());
                image_button_add.clearAnimation();
                isRefreshing = false;
            } else if (intent.getAction().equals("com.eldetra.RET_GET_SD_CARD_CAPACITY")) {
                mContainer.notifyDatasChangeOnlyData(FList.getInstance().list());
            } else if (intent.getAction().equals("com.eldetra.REFRESH_ALARMING")) {
                mContainer.notifyDatasChangeOnlyData(FList.getInstance().list());


            } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager manager = (ConnectivityManager) mContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                manager.getActiveNetworkInfo();
            } else if (intent.getAction().equals("com.eldetra.RET_GET_DEVICE_INFO")) {
                if (!isActive) {
                    return;
                }
                // The reply is acted on only while the settings progress dialog exists. The dialog
                // is cleared first, so a second reply finds mDialog null and is ignored.
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                    if (!isCancelDialog) {
                        String cur_version = intent.getStringExtra("cur_version");
                        int iUbootVersion = intent.getIntExtra("iUbootVersion", 0);
                        int iKernelVersion = intent.getIntExtra("iKernelVersion", 0);
                        int iRootfsVersion = intent.getIntExtra("iRootfsVersion", 0);
                        // The four version values are passed as strings under the keys a to d,
                        // together with pressContact.
                        Intent intent1 = new Intent(mContext, DeviceSettingActivity.class);
                        intent1.putExtra("contact", pressContact);
                        intent1.putExtra("a", cur_version);
                        intent1.putExtra("b", String.valueOf(iUbootVersion));
                        intent1.putExtra("c", String.valueOf(iKernelVersion));
                        intent1.putExtra("d", String.valueOf(iRootfsVersion));

                        mContext.startActivity(intent1);

                    }
                }
            } else if (intent.getAction().equals("com.eldetra.ACK_RET_GET_DEVICE_INFO")) {
                if (!isActive) {
                    return;
                }
                // Only the three listed codes dismiss the dialog and show an error; any other
                // result leaves it open to wait for RET_GET_DEVICE_INFO. Here 9996 shows
                // no_permission, while the password-check reply shows a password error for it.
                int result = intent.getIntExtra("result", -1);
                if (!isCancelDialog) {
                    if (result == 9999) {
                        if (mDialog != null) {
                            mDialog.dismiss();
                            mDialog = null;
                        }
                        T.showShort(mContext, R.string.error_device_pwd);

                    } else if (result == 9998) {
                        if (mDialog != null) {
                            mDialog.dismiss();
                            mDialog = null;
                        }
                        T.showShort(mContext, R.string.error_net_invalid);

                    } else if (result == 9996) {
                        if (mDialog != null) {
                            mDialog.dismiss();
                            mDialog = null;
                        }
                        T.showShort(mContext, R.string.no_permission);

                    }
                }
            } else if (intent.getAction().equals("com.eldetra.ACTION_LOGOUT")) {
                // Logout from elsewhere closes this screen.
                finish();

            }
        }

    };

    /**
     * Bound to the main looper, so the delayed refresh posted in onClick runs on the UI thread.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper());

    boolean isRefreshing = false;

    /**
     * Time of the last back press that showed the exit hint; its initial 0 makes the first press
     * always show the hint.
     */
    private long exitTime = 0;


    @Override
    public void onBackPressed() {
        // In landscape, Back only returns to portrait.
        if (isLandScape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return;
        }
        if (P2PConnect.getState() != P2PConnect.P2P_STATE_NONE) {
            // During a session, Back ends the session instead of leaving.
            mContainer.reject();
        } else {
            // Two presses within 3000 ms leave the app. For example, presses at 10000 and 12000 ms
            // differ by 2000, so the home screen opens; a press at 14500 ms instead differs by
            // 4500 from 10000, so it shows the hint again and resets exitTime.
            if ((System.currentTimeMillis() - exitTime) > 3000) {
                T.showShort(mContext, R.string.press_again_exit);
                exitTime = System.currentTimeMillis();
            } else {
                // Starting the launcher sends the task to the background instead of finishing this
                // activity.
                Intent mHomeIntent = new Intent(Intent.ACTION_MAIN);
                mHomeIntent.addCategory(Intent.CATEGORY_HOME);
                mHomeIntent
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                mContext.startActivity(mHomeIntent);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with setOpenThread(true) in onResume.
        MainThread.setOpenThread(false);
        super.onPause();
        isActive = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        unRegP2PFilter();


    }

    @Override
    public void onResume() {

        super.onResume();
        // On every return, the video view and list are refreshed before the P2P receiver is
        // re-registered.
        mContainer.refreshP2PView();
        mContainer.notifyDatasChangeOnlyData(FList.getInstance().list());
        MainThread.setOpenThread(true);
        isActive = true;

        regP2PFilter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Skipped when onCreate redirected to login, because mReceiver was never registered then.
        if (isRegFilter) {
            mContext.unregisterReceiver(mReceiver);
        }
    }

    @Override
    public void onHeaderPress(Contact contact, int index) {
        // A header tap starts a call only when no session exists.
        if (P2PConnect.getState() == P2PConnect.P2P_STATE_NONE) {
            mContainer.call(contact, index);
        }
    }

    @Override
    public void onHeaderDoublePress(Contact contact, int index) {
        // A double tap toggles orientation only in the READY state; the layout itself changes in
        // onConfigurationChanged.
        if (P2PConnect.getState() == P2PConnect.P2P_STATE_READY) {
            if (isLandScape) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }

    }

    /**
     * Mirrors the last orientation seen in onConfigurationChanged; onBackPressed and
     * onHeaderDoublePress read it.
     */
    boolean isLandScape = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape hides the title bar, switches the container to landscape and goes full screen;
        // portrait reverses all three.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layout_title.setVisibility(View.GONE);
            mContainer.landScape(true);
            isLandScape = true;

            full(true);
        } else {
            layout_title.setVisibility(View.VISIBLE);
            mContainer.landScape(false);
            isLandScape = false;
            full(false);

        }
    }

    /**
     * Sets or clears FLAG_FULLSCREEN through the window attributes and FLAG_LAYOUT_NO_LIMITS
     * through addFlags / clearFlags.
     */
    private void full(boolean enable) {
        if (enable) {

            WindowManager.LayoutParams lp =
                    getWindow().getAttributes();
            lp.flags |=
                    WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(lp);
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        } else {
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            // The inverted mask clears only the fullscreen bit and leaves other window flags as
            // they were.
            attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attr);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    @Override
    public void onLandScapeReject() {
        // When the container reports a reject in landscape, the screen returns to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onNormalButtonPress(final Contact contact, int index, int childId) {

        // childId selects the button: 0 playback, 1 door, 2 settings, 3 events, 4 edit, 5 delete;
        // any other value does nothing.
        switch (childId) {
            case 0:
                Intent intent = new Intent(mContext, PlaybackListActivity.class);
                intent.putExtra("contact", contact);
                mContext.startActivity(intent);
                break;
            case 1:
                openDoor(contact);
                break;
            case 2:
                // Settings needs a non-empty stored device password; otherwise only an error toast
                // is shown and no request is sent.
                if ((contact.contactPassword != null)
                        && (!contact.contactPassword.equals(""))) {// 设备密码有效
                    pressContact = contact;
                    isCancelDialog = false;
                    mDialog = new MaterialDialog.Builder(mContext).title(R.string.loading).content(R.string.wait)
                            .progress(true, 0).progressIndeterminateStyle(false).show();
                    // The dialog can be cancelled with Back but not by an outside touch;
                    // cancelling sets isCancelDialog, so the later reply is ignored.
                    mDialog.setCanceledOnTouchOutside(false);
                    mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            isCancelDialog = true;
                        }
                    });

                    // The answer comes back as ACK_RET_GET_DEVICE_INFO and/or RET_GET_DEVICE_INFO
                    // in mReceiver.
                    P2PHandler.getInstance().getDeviceVersion(contact.getVisitorID(), contact.contactPassword);

                } else {// 设备密码无效
                    T.showShort(mContext, R.string.error_invalid_device_pwd);
                }

                break;

            case 3:
                Intent intent3 = new Intent(mContext, EventActivity.class);
                intent3.putExtra("contact", contact);
                mContext.startActivity(intent3);
                break;
            case 4:
                Intent intent4 = new Intent(mContext, AddDeviceActivity.class);
                intent4.putExtra("contact", contact);
                mContext.startActivity(intent4);
                break;
            case 5:
                deleteDevice(contact, index);
                break;

        }

    }

    /**
     * Control buttons need no handling on this screen.
     */
    @Override
    public void onControlButtonPress(Contact contact, int index, int childId) {
    }

    @Override
    public void onShowTopButton() {
        // Fades the top buttons in over 500 ms and the contact title out, then makes the buttons
        // clickable again.
        ObjectAnimator.ofFloat(image_button_add, "alpha", 0f, 1f).setDuration(500).start();
        ObjectAnimator.ofFloat(image_back_button, "alpha", 0f, 1f).setDuration(500).start();
        ObjectAnimator.ofFloat(text_title, "alpha", 1f, 0f).setDuration(500).start();
        image_button_add.setClickable(true);
        image_back_button.setClickable(true);
    }

    @Override
    public void onHideTopButton(String contactName) {
        ObjectAnimator.ofFloat(image_button_add, "alpha", 1f, 0f).setDuration(500).start();
        ObjectAnimator.ofFloat(image_back_button, "alpha", 1f, 0f).setDuration(500).start();

        // The faded buttons are made non-clickable so invisible buttons cannot be tapped; the
        // title shows the contact's name.
        image_button_add.setClickable(false);
        image_back_button.setClickable(false);

        text_title.setText(contactName);
        ObjectAnimator.ofFloat(text_title, "alpha", 0f, 1f).setDuration(500).start();
    }

    @Override
    public void onLockPress(Contact contact) {
        openDoor(contact);
    }

    /**
     * Asks for confirmation and deletes only on the positive button; neutral and negative do
     * nothing.
     */
    private void deleteDevice(final Contact contact, final int index) {
        new MaterialDialog.Builder(mContext).limitIconToDefaultSize()
                .title(R.string.delete_device)
                .content(
                        mContext.getResources().getString(R.string.sure_to_delete) + " " + contact.contactId + "?")
                .positiveText(R.string.sure)
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {

                // The session is ended before the list entry is removed, so no call stays bound to
                // a deleted device.
                mContainer.reject();
                FList.getInstance().delete(contact, index);
                // The device's local files live under external storage in a folder keyed by
                // AccountPersist.threeNum and contactId.
                File file = new File(Environment.getExternalStorageDirectory() + "/AlyBell/" + AccountPersist.threeNum + "/" + contact.contactId);
                Utils.deleteFile(file);
                // A full rebuild follows, because the list's length has changed.
                mContainer.notifyDatasChange(FList.getInstance().list());
            }

            @Override
            public void onNeutral(MaterialDialog dialog) {

            }

            @Override
            public void onNegative(MaterialDialog dialog) {
            }
        }).show();

    }


    /**
     * Two-step unlock: the user enters a numeric password, which is sent to checkPassword;
     * mP2PReceiver sends the unlock command only if the ACK_RET_CHECK_PASSWORD reply is 9997.
     */
    public void openDoor(final Contact contact) {
        mInputDialog = new MaterialDialog.Builder(mContext).title(mContext.getResources().getString(R.string.open_door))
                .content(R.string.door_pwd_format).inputType(InputType.TYPE_CLASS_NUMBER)
                .positiveText(R.string.sure).negativeText(R.string.cancel).alwaysCallInputCallback()
                .input(R.string.input_open_door_pwd, 0, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // alwaysCallInputCallback makes this run on every edit, so the positive
                        // button is enabled only while the field is non-empty.
                        if (input.toString().length() > 0) {
                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                        } else {
                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                        }
                    }
                }).callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        mDialog = new MaterialDialog.Builder(mContext).title(R.string.loading).content(R.string.wait)
                                .progress(true, 0).progressIndeterminateStyle(false).show();
                        mDialog.setCanceledOnTouchOutside(false);
                        // pressContact and isCancelDialog are set before the request, so the reply
                        // handler knows which contact to unlock.
                        pressContact = contact;
                        isCancelDialog = false;
                        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                isCancelDialog = true;
                            }
                        });
                        // The typed password is read back through mInputDialog, the field holding
                        // the input dialog itself.
                        String visitor_password = mInputDialog.getInputEditText().getText().toString();

                        P2PHandler.getInstance().checkPassword(contact.getVisitorID(), visitor_password);

                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {

                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {

                    }
                }).show();
        // Masking is applied after show(), so the password field is hidden while typing.
        mInputDialog.getInputEditText().setTransformationMethod(PasswordTransformationMethod.getInstance());

    }

    /**
     * Receives snapshot results from MediaPlayer and reports them to the user.
     */
    private class CaptureListener implements MediaPlayer.ICapture {

        @Override
        public void vCaptureResult(final int result) {
            // Posts to the UI thread so the toast is shown from the main thread whatever thread
            // delivers the result.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Only 1 counts as success; every other value shows the failure message.
                    if (result == 1) {
                        T.showShort(mContext, R.string.capture_success);
                    } else {
                        T.showShort(mContext, R.string.capture_failed);
                    }

                }
            });

        }
    }
}
