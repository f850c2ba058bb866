/*
 * Runs a video call screen for one Contact taken from the launching intent. It rings in a loop
 * until the user accepts or rejects, and closes itself after 30 seconds if nobody answers.
 * Accepting pushes TopPage, whose push end places the P2P call and pushes InfoPage with the call
 * controls. Broadcasts handled by mReceiver then size the P2PView, start the MediaPlayer and
 * handle rejects and door-password replies. P2PConnect's state, isLandScape and isCloseVoice are
 * shared by the receiver, the click handlers and the gesture listener, and reject() and onDestroy
 * tear the call down.
 */
package com.eldetra;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialog.ButtonCallback;
import com.afollestad.materialdialogs.MaterialDialog.InputCallback;
import com.p2p.core.GestureDetector;
import com.p2p.core.MediaPlayer;
import com.p2p.core.P2PHandler;
import com.p2p.core.P2PView;
import com.eldetra.base.BaseActivity;
import com.eldetra.db.AccountPersist;
import com.eldetra.db.Contact;
import com.eldetra.db.SPManager;
import com.eldetra.global.App;
import com.eldetra.p2p.P2PConnect;
import com.eldetra.p2p.PushImageManager;
import com.eldetra.p2p.PushImageManager.OnPushImageListener;
import com.eldetra.utils.PhoneWatcher;
import com.eldetra.utils.PhoneWatcher.OnIncomingCallListener;
import com.eldetra.utils.SoundManager;
import com.eldetra.utils.T;
import com.eldetra.utils.Utils;
import com.eldetra.widget.ClipLayout;
import com.eldetra.widget.ClipPage;
import com.eldetra.widget.P2PLinearLayout;
import com.eldetra.widget.RoundLoadingView;

import java.io.IOException;

public class CallActivity extends BaseActivity implements OnClickListener {

    TextView text_reject, text_accept;

    ClipLayout clipLayout, clipLayoutTop;
    TopPage mTopPage;
    InfoPage mInfoPage;

    TextView text_title;

    P2PLinearLayout layout_p2p;
    LinearLayout layout_title;
    RelativeLayout layout_top;
    P2PView pView;

    MaterialDialog mDialog, mInputDialog;

    boolean isLandScape, isCancelDialog;

    TextView text_mode_hd, text_mode_sd, text_mode_ld;

    LinearLayout layout_mode_choose;
    RelativeLayout layout_reject, layout_mode, layout_voice;

    Contact mContact;

    /**
     * Command ids passed to MediaPlayer.native_p2p_control by onFling; -1 there means no command.
     */
    private final int USR_CMD_OPTION_PTZ_TURN_LEFT = 0;
    private final int USR_CMD_OPTION_PTZ_TURN_RIGHT = 1;
    private final int USR_CMD_OPTION_PTZ_TURN_UP = 2;
    private final int USR_CMD_OPTION_PTZ_TURN_DOWN = 3;

    /**
     * Minimum fling distances in dp, converted with Utils.dp2px. A horizontal fling must travel
     * past 50 dp and a vertical one past 25 dp.
     */
    private final int MINX = 50;
    private final int MINY = 25;

    /**
     * Frame rate handed to MediaPlayer.start in readyToStart; being static, it is shared by every
     * instance of this activity.
     */
    public static int mVideoFrameRate = 15;

    RoundLoadingView pushImageView;

    /**
     * Set by regFilter and cleared in onDestroy, so the receiver is unregistered only once and
     * only after it was registered.
     */
    boolean isRegFilter = false;

    /**
     * isCloseVoice starts true, so readyToStart mutes the player unless talk was turned on
     * meanwhile. The layout_voice and control_button3 handlers flip it together.
     */
    volatile boolean isCloseVoice = true;
    /**
     * Starts at 5, the value the SD handler sends, so picking SD first sends no command; LD sends
     * 6 and HD sends 7.
     */
    int current_video_mode = 5;
    AudioManager mAudioManager = null;
    /**
     * Read once in onCreate; control_button2 restores the music stream to this level when sound is
     * turned back on.
     */
    int mMaxVolume;
    /**
     * Speaker state for control_button2, kept apart from isCloseVoice, which mutes the player.
     */
    boolean isCloseSound = false;

    /**
     * Main-looper handler that holds the pending closeRunnable; the accept click removes it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    PhoneWatcher mPhoneWatcher;

    /**
     * The type argument is ignored; only the view's callback is installed.
     */
    public void initP2PView(int type) {
        pView.setCallBack();
    }

    /**
     * Any IOException from the player is printed and swallowed, so callers keep their flag and
     * icons even when muting fails.
     */
    public void setMute(boolean state) {
        MediaPlayer mPlayer = MediaPlayer.getInstance();
        try {
            mPlayer._SetMute(state);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Native init and display binding run off the main thread. The player starts with the talk
     * state of isCloseVoice, muted unless talk was turned on while it ran.
     */
    public void readyToStart() {
        // Fetched on the calling thread; the worker thread captures this final reference.
        final MediaPlayer mPlayer = MediaPlayer.getInstance();
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaPlayer.nativeInit(mPlayer);
                try {
                    mPlayer.setDisplay(pView);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mPlayer.start(mVideoFrameRate);

                setMute(isCloseVoice);
            }
        }).start();
    }

    /**
     * Asks the player singleton for a screenshot; failures are only printed.
     */
    public void captureScreen() {
        try {
            MediaPlayer.getInstance()._CaptureScreen();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes the video for portrait: the box is 5/6 of the screen width tall and the video is 16:9
     * at that height. For example, a width of 1080 gives a height of 900 and a video width of
     * 1600. Then it marks the P2P layout ready.
     */
    public void initP2PScaleView() {
        WindowManager manager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        int width = display.getWidth();// by 5:6
        int height = 5 * width / 6;
        pView.initsScaleView(16 * height / 9, height);
        layout_p2p.setState(P2PLinearLayout.STATE_READY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window win = getWindow();
        // Lets the call screen appear over the lock screen and dismiss the keyguard.
        win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Later code, including onDestroy and the receiver, dereferences mContact without a null
        // check, so the intent must carry a "contact" extra.
        mContact = (Contact) getIntent().getSerializableExtra("contact");
        setContentView(R.layout.activity_call);
        // mContext must be set before regFilter and startWatcher, because both use it to register
        // the receiver and the watcher.
        mContext = this;
        regFilter();
        startWatcher();

        if (mAudioManager == null) {
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        pushImageView = (RoundLoadingView) findViewById(R.id.pushImageView);

        // A failed push keeps the previous image unless a fallback bitmap came with the failure.
        PushImageManager.getInstance(mContext).setOnPushImageListener(new OnPushImageListener() {
            @Override
            public void onPushSuccess(Bitmap bitmap) {
                pushImageView.setImageBitmap(bitmap);
            }

            @Override
            public void onPushFailed(Bitmap bitmap) {
                if (bitmap != null) {
                    pushImageView.setImageBitmap(bitmap);
                }
            }
        });

        // close the screen if the call is not accepted within 30 seconds
        mHandler.postDelayed(closeRunnable, 30 * 1000L);
    }

    /**
     * Watches for phone calls; an incoming call ends this video call through reject().
     */
    private void startWatcher() {
        mPhoneWatcher = new PhoneWatcher(mContext);
        mPhoneWatcher.setOnIncomingCallListener(new OnIncomingCallListener() {
            @Override
            public void onIncomingCall() {
                reject();
            }
        });
        mPhoneWatcher.startWatcher();
    }

    public void initComponent() {

    }

    /**
     * Posted by onCreate with a 30 s delay and removed by the accept click, so it fires only for
     * an unanswered call.
     */
    private Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    /**
     * Registers one receiver for all call events. On Android 13 and later the receiver is
     * registered as not exported, which the platform requires to be declared there. The flag is
     * set last so onDestroy unregisters only after registration succeeded.
     */
    public void regFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.p2p.core.P2P_WINDOW_READY_TO_START");
        filter.addAction("com.eldetra.P2P_REJECT");
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction("com.eldetra.P2P_ACCEPT");
        filter.addAction("com.eldetra.P2P_READY");
        filter.addAction("com.eldetra.ACK_RET_CHECK_PASSWORD");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, filter);
        }
        isRegFilter = true;
    }

    /**
     * Dispatches on the action. Reject and screen-off both end the call, accept opens audio, READY
     * sizes the video, WINDOW_READY_TO_START starts the player, and the password reply drives the
     * open-door flow.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.eldetra.P2P_REJECT")) {

                // Shows the reason extra as a toast before ending the call.
                String reason = intent.getStringExtra("reason");
                T.showShort(mContext, reason);
                reject();

            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                reject();
            } else if (intent.getAction().equals("com.eldetra.P2P_ACCEPT")) {
                P2PHandler.getInstance().openAudioAndStartPlaying(1);
            } else if (intent.getAction().equals("com.eldetra.P2P_READY")) {
                initP2PScaleView();
            } else if (intent.getAction().equals("com.p2p.core.P2P_WINDOW_READY_TO_START")) {
                readyToStart();
            } else if (intent.getAction().equals("com.eldetra.ACK_RET_CHECK_PASSWORD")) {
                // The progress dialog from openDoor is closed for every reply, including ones that
                // arrive after the user cancelled it.
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }
                // A missing result extra gives -1, which matches no branch, so nothing is shown.
                int result = intent.getIntExtra("result", -1);

                // isCancelDialog is set when the user cancels the progress dialog, so a reply
                // arriving after that sends no command and shows no toast.
                if (!isCancelDialog) {

                    // Only 9997 sends anything to the device: a custom command string and then the
                    // GPIO call, both addressed with the visitor id and the contact password. 9999
                    // and 9996 show error_device_pwd, 9998 shows error_net_invalid, and any other
                    // value is ignored.
                    if (result == 9997) {
                        T.showShort(mContext, R.string.open_door_cmd_sended);
                        String cmd = "IPC1anerfa:unlock";
                        P2PHandler.getInstance()
                                .sendCustomCmd(mContact.getVisitorID(), mContact.contactPassword, cmd);
                        P2PHandler.getInstance().setGPIO1_0(mContact.getVisitorID(), mContact.contactPassword);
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
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        WindowManager manager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //set title gone
            layout_title.setVisibility(View.GONE);

            // layout_top sits in a LinearLayout, while layout_p2p below uses
            // RelativeLayout.LayoutParams, the type imported as LayoutParams.
            LinearLayout.LayoutParams params_top = (LinearLayout.LayoutParams) layout_top.getLayoutParams();
            params_top.width = display.getWidth();
            params_top.height = display.getHeight();
            layout_top.setLayoutParams(params_top);

            LayoutParams params = (LayoutParams) layout_p2p.getLayoutParams();
            params.width = display.getWidth();
            params.height = display.getHeight();
            layout_p2p.setLayoutParams(params);

            pView.setSize(display.getWidth(), display.getHeight());
            isLandScape = true;

            full(true);

            // Landscape starts with the overlay controls shown and the quality menu closed; single
            // taps toggle them afterwards.
            layout_reject.setVisibility(View.VISIBLE);
            layout_voice.setVisibility(View.VISIBLE);
            layout_mode.setVisibility(View.VISIBLE);
            layout_mode_choose.setVisibility(View.GONE);
        } else {
            layout_title.setVisibility(View.VISIBLE);

            LayoutParams params = (LayoutParams) layout_p2p.getLayoutParams();
            // With no connection, reject() finishes the activity, so no sizing is done.
            if (P2PConnect.getState() == P2PConnect.P2P_STATE_NONE) {
                reject();
            } else {
                int width = display.getWidth();
                LinearLayout.LayoutParams params_top = (LinearLayout.LayoutParams) layout_top.getLayoutParams();
                params_top.width = width;
                params_top.height = 5 * width / 6;// by 5:6
                layout_top.setLayoutParams(params_top);

                params.width = width;
                params.height = 5 * width / 6;// by 5:6
                layout_p2p.setLayoutParams(params);
                pView.setSize(16 * params.height / 9, params.height);
            }

            isLandScape = false;

            full(false);

            // Portrait hides every landscape overlay, because InfoPage carries the same controls
            // in that layout.
            layout_reject.setVisibility(View.GONE);
            layout_voice.setVisibility(View.GONE);
            layout_mode.setVisibility(View.GONE);
            layout_mode_choose.setVisibility(View.GONE);
        }
    }

    /**
     * Switches full screen on or off: FLAG_FULLSCREEN is changed through the window attributes and
     * FLAG_LAYOUT_NO_LIMITS through add/clear, so false undoes exactly what true set.
     */
    private void full(boolean enable) {
        if (enable) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(lp);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attr);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    /**
     * Ends the call and closes the screen. When connected in landscape it also requests portrait;
     * the peer reject and the friends-state refresh are sent in either orientation.
     */
    public void reject() {
        if (P2PConnect.getState() != P2PConnect.P2P_STATE_NONE) {
            if (isLandScape) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            P2PConnect.setState(P2PConnect.P2P_STATE_NONE);
            P2PHandler.getInstance().reject();
            Intent refreshContacts = new Intent();
            refreshContacts.setAction("com.eldetra.GET_FRIENDS_STATE");
            mContext.sendBroadcast(refreshContacts);
        }
        // Set again outside the branch, so the state is NONE on every path before finish().
        P2PConnect.setState(P2PConnect.P2P_STATE_NONE);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Reject only finishes and stops the ring; no P2P reject is sent because no call was
        // placed yet. Accept pushes TopPage from the centre of clipLayoutTop, cancels the 30 s
        // timeout and stops the ring.
        switch (v.getId()) {
            case R.id.text_reject:
                finish();
                SoundManager.getInstance(mContext).releaseLoopingPlayer();
                break;
            case R.id.text_accept:
                mTopPage.setCx(clipLayoutTop.getWidth() / 2);
                mTopPage.setCy(clipLayoutTop.getHeight() / 2);
                clipLayoutTop.pushClipPage(mTopPage);
                mHandler.removeCallbacks(closeRunnable);
                SoundManager.getInstance(mContext).releaseLoopingPlayer();
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (isLandScape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            reject();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isRegFilter) {
            mContext.unregisterReceiver(mReceiver);
            isRegFilter = false;
        }
        if (mPhoneWatcher != null) {
            mPhoneWatcher.stopWatcher();
        }
        SoundManager.getInstance(mContext).releaseLoopingPlayer();
        P2PConnect.vEndAllarm();
        P2PHandler.getInstance().setReceiveDoorBell(mContact.contactId);
        P2PHandler.getInstance().setReceiveDoorBell(mContact.contactId);
    }

    @Override
    protected void initView() {
        WindowManager manager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();

        layout_reject = (RelativeLayout) findViewById(R.id.layout_reject);
        layout_voice = (RelativeLayout) findViewById(R.id.layout_voice);
        layout_mode = (RelativeLayout) findViewById(R.id.layout_mode);
        layout_mode_choose = (LinearLayout) findViewById(R.id.layout_mode_choose);
        text_mode_ld = (TextView) findViewById(R.id.text_mode_ld);
        text_mode_sd = (TextView) findViewById(R.id.text_mode_sd);
        text_mode_hd = (TextView) findViewById(R.id.text_mode_hd);

        // The first child of layout_mode is the label showing the current quality.
        final TextView text_mode = (TextView) layout_mode.getChildAt(0);

        layout_title = (LinearLayout) findViewById(R.id.layout_title);
        layout_top = (RelativeLayout) findViewById(R.id.layout_top);
        layout_p2p = (P2PLinearLayout) findViewById(R.id.layout_p2p);
        clipLayout = (ClipLayout) findViewById(R.id.clipLayout);

        LinearLayout.LayoutParams params_top = (LinearLayout.LayoutParams) layout_top.getLayoutParams();
        params_top.height = 5 * display.getWidth() / 6;// by 5:6
        layout_top.setLayoutParams(params_top);

        LayoutParams params = (LayoutParams) layout_p2p.getLayoutParams();
        params.height = 5 * display.getWidth() / 6;// by 5:6
        layout_p2p.setLayoutParams(params);

        text_reject = (TextView) findViewById(R.id.text_reject);
        text_accept = (TextView) findViewById(R.id.text_accept);

        text_reject.setOnClickListener(this);
        text_accept.setOnClickListener(this);

        mInfoPage = new InfoPage(mContext);
        pView = new P2PView(mContext);
        layout_p2p.addView(pView);
        // Kept hidden until TopPage's push end places the call and shows it.
        layout_p2p.setVisibility(View.GONE);
        initP2PView(0);

        clipLayoutTop = (ClipLayout) findViewById(R.id.clipLayoutTop);
        mTopPage = new TopPage(mContext);

        // clipLayoutTop is given the same params object, so it shares the 5:6 height.
        params.height = 5 * display.getWidth() / 6;// by 5:6
        clipLayoutTop.setLayoutParams(params);

        text_title = (TextView) findViewById(R.id.text_title);
        text_title.setText(mContact.contactName);

        // Loops until the accept or reject click, TopPage's push end or onDestroy releases it.
        SoundManager.getInstance(mContext).playLooping(mContext, R.raw.connected);

        layout_p2p.setGestureDetector(new GestureDetector(mContext, new GestureListener(mContact), null, true));

        // Opens or closes the quality menu.
        layout_mode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layout_mode_choose.getVisibility() == View.VISIBLE) {
                    layout_mode_choose.setVisibility(View.GONE);
                } else {
                    layout_mode_choose.setVisibility(View.VISIBLE);
                }
            }
        });

        // Toggles talk muting from the landscape overlay; setImageVoiceState keeps
        // control_button3's icon in step with it.
        layout_voice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isCloseVoice) {
                    isCloseVoice = false;
                    setMute(isCloseVoice);
                    mInfoPage.setImageVoiceState(isCloseVoice);
                } else {
                    isCloseVoice = true;
                    setMute(isCloseVoice);
                    mInfoPage.setImageVoiceState(isCloseVoice);
                }

            }
        });

        layout_reject.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                reject();
            }
        });

        // Each quality choice closes the menu and updates the label; the player is told only when
        // the mode actually changes.
        text_mode_ld.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_mode_choose.setVisibility(View.GONE);
                text_mode.setText("LD");
                if (current_video_mode != 6) {
                    current_video_mode = 6;
                    P2PHandler.getInstance().setVideoMode(6);
                }
            }
        });

        text_mode_sd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_mode_choose.setVisibility(View.GONE);
                text_mode.setText("SD");
                if (current_video_mode != 5) {
                    current_video_mode = 5;
                    P2PHandler.getInstance().setVideoMode(5);
                }
            }
        });

        text_mode_hd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_mode_choose.setVisibility(View.GONE);
                text_mode.setText("HD");
                if (current_video_mode != 7) {
                    current_video_mode = 7;
                    P2PHandler.getInstance().setVideoMode(7);
                }
            }
        });
    }

    /**
     * First clip page, pushed on accept; finishing its push starts the call.
     */
    class TopPage extends ClipPage {

        ImageView button1;

        private Handler mHandler = new Handler(Looper.getMainLooper());

        public TopPage(Context context) {
            super(context);
        }

        @Override
        public View onCreateView(Context context) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.clip_layout_call_top, null);
            initView(view);
            return view;
        }

        public void initView(View view) {

        }

        @Override
        public void onClipPageDetached() {

        }

        @Override
        public void onClipPagePushEnd() {
            // The per-contact monitor mode is read from SPManager and passed as the last argument
            // of call.
            int mode = SPManager.getInstance().getMonitorMode(App.application, mContact.contactId);
            P2PHandler.getInstance().call(AccountPersist.threeNum, mContact.contactPassword, true, 1,
                    mContact.contactId, mContact.getVisitorID(), "", mode);
            // CALLING is set right after the call request, so reject() and onConfigurationChanged
            // treat the call as active from here.
            P2PConnect.setState(P2PConnect.P2P_STATE_CALLING);

            // Pushes the control page from the centre of clipLayout, shows the video area in its
            // loading state and stops the ring again in case it still plays.
            mInfoPage.setCx(clipLayout.getWidth() / 2);
            mInfoPage.setCy(clipLayout.getHeight() / 2);
            clipLayout.pushClipPage(mInfoPage);
            layout_p2p.setState(P2PLinearLayout.STATE_LOADING);
            layout_p2p.setVisibility(View.VISIBLE);
            SoundManager.getInstance(mContext).releaseLoopingPlayer();

        }
    }

    /**
     * Second clip page, holding the in-call control buttons.
     */
    class InfoPage extends ClipPage {

        PopupWindow pWindow;

        private Handler mHandler = new Handler(Looper.getMainLooper());

        public InfoPage(Context context) {
            super(context);
        }

        @Override
        public View onCreateView(Context context) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.clip_layout_call, null);
            initView(view);
            return view;
        }

        public void initView(View view) {

        }

        @Override
        public void onClipPageDetached() {

        }

        /**
         * isMuted true shows the off icons and false the on icons, on both control_button3 and the
         * landscape voice image, so the two views always match.
         */
        public void setImageVoiceState(boolean isMuted) {
            ImageView control_button3 = (ImageView) getClipLayout().findViewById(R.id.control_button3);
            ImageView image_voice = (ImageView) layout_voice.getChildAt(0);
            if (!isMuted) {
                control_button3.setImageResource(R.drawable.ic_voice_on);
                image_voice.setImageResource(R.drawable.call_voice_on);
            } else {
                control_button3.setImageResource(R.drawable.ic_voice_off);
                image_voice.setImageResource(R.drawable.call_voice_off);
            }
        }

        @Override
        public void onClipPagePushEnd() {
            ImageView control_button1 = (ImageView) getClipLayout().findViewById(R.id.control_button1);
            final ImageView control_button2 = (ImageView) getClipLayout().findViewById(R.id.control_button2);
            final ImageView control_button3 = (ImageView) getClipLayout().findViewById(R.id.control_button3);
            ImageView control_button4 = (ImageView) getClipLayout().findViewById(R.id.control_button4);
            TextView control_button5 = (TextView) getClipLayout().findViewById(R.id.control_button5);

            control_button1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    captureScreen();
                }
            });

            control_button2.setOnClickListener(new OnClickListener() {
                // Mutes the speaker by setting the system music stream to 0 and restores it to
                // mMaxVolume. Flags 0 means no volume panel is shown.
                @Override
                public void onClick(View v) {
                    if (isCloseSound) {
                        isCloseSound = false;
                        control_button2.setImageResource(R.drawable.ic_sound_on);
                        if (mAudioManager != null) {
                            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mMaxVolume, 0);
                        }
                    } else {
                        isCloseSound = true;
                        control_button2.setImageResource(R.drawable.ic_sound_off);
                        if (mAudioManager != null) {
                            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                        }
                    }
                }
            });

            control_button3.setOnClickListener(new OnClickListener() {
                // Same toggle as layout_voice, updating both icons directly before the player is
                // muted or unmuted.
                @Override
                public void onClick(View v) {
                    ImageView image_voice = (ImageView) layout_voice.getChildAt(0);
                    if (isCloseVoice) {
                        isCloseVoice = false;
                        control_button3.setImageResource(R.drawable.ic_voice_on);
                        image_voice.setImageResource(R.drawable.call_voice_on);
                        setMute(isCloseVoice);
                    } else {
                        isCloseVoice = true;
                        control_button3.setImageResource(R.drawable.ic_voice_off);
                        image_voice.setImageResource(R.drawable.call_voice_off);
                        setMute(isCloseVoice);
                    }
                }
            });

            control_button4.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDoor();
                }
            });

            control_button5.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    reject();
                }
            });

        }

        /**
         * After the delay, shows the view and scales it from 0 to 1 on both axes over 300 ms.
         */
        private void animateText(final View view, int delayMillis) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.VISIBLE);
                    ObjectAnimator.ofFloat(view, "scaleY", 0, 1).setDuration(300).start();
                    ObjectAnimator.ofFloat(view, "scaleX", 0, 1).setDuration(300).start();

                }
            }, delayMillis);
        }

    }

    /**
     * Handles taps and flings on the video area; the contact is stored but not read by these
     * handlers.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        Contact contact;

        public GestureListener(Contact contact) {
            this.contact = contact;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.e("my", "onSingleTapConfirmed");
            if (isLandScape) {
                if (P2PConnect.getState() != P2PConnect.P2P_STATE_NONE) {
                    if (layout_voice.getVisibility() == View.VISIBLE) {
                        layout_reject.setVisibility(View.GONE);
                        layout_voice.setVisibility(View.GONE);
                        layout_mode.setVisibility(View.GONE);
                        layout_mode_choose.setVisibility(View.GONE);
                    } else {
                        layout_reject.setVisibility(View.VISIBLE);
                        layout_voice.setVisibility(View.VISIBLE);
                        layout_mode.setVisibility(View.VISIBLE);
                    }
                }
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.e("my", "onSingleTapUp");
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.e("my", "onDoubleTap");
            if (P2PConnect.getState() == P2PConnect.P2P_STATE_READY) {
                if (isLandScape) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                int id = -1;
                boolean ishorizontal = false;
                if (Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY())) {
                    ishorizontal = true;
                }

                if (ishorizontal) {
                    float distance = e2.getX() - e1.getX();
                    if (Math.abs(distance) > Utils.dp2px(mContext, MINX)) {
                        if (distance > 0)// right
                        {
                            id = USR_CMD_OPTION_PTZ_TURN_RIGHT;
                        } else {
                            id = USR_CMD_OPTION_PTZ_TURN_LEFT;
                        }

                    }
                } else {
                    float distance = e2.getY() - e1.getY();
                    if (Math.abs(distance) > Utils.dp2px(mContext, MINY)) {
                        if (distance > 0)// down
                        {
                            id = USR_CMD_OPTION_PTZ_TURN_UP;
                        } else {
                            id = USR_CMD_OPTION_PTZ_TURN_DOWN;
                        }
                    }
                }

                // A fling shorter than the threshold leaves id at -1 and sends nothing.
                if (id != -1) {
                    MediaPlayer.getInstance().native_p2p_control(id);
                }

            } catch (Exception e) {
                Log.e("ContainerPager", "Fling error.");
            }
            return true;
        }
    }

    /**
     * Asks for a numeric door password with empty input not allowed. alwaysCallInputCallback
     * re-checks the text on every change, so the confirm button is enabled only while something is
     * typed. Confirming shows a cancelable progress dialog and sends checkPassword; the receiver's
     * ACK_RET_CHECK_PASSWORD branch later dismisses that dialog.
     */
    public void openDoor() {
        mInputDialog = new MaterialDialog.Builder(mContext)
                .title(mContext.getResources().getString(R.string.open_door)).content(R.string.door_pwd_format)
                .inputType(InputType.TYPE_CLASS_NUMBER).positiveText(R.string.sure).negativeText(R.string.cancel)
                .alwaysCallInputCallback().input(R.string.input_open_door_pwd, 0, false, new InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        if (input.toString().length() > 0) {
                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                        } else {
                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                        }
                    }
                }).callback(new ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Reset before each request so only a cancel of this progress dialog
                        // suppresses its reply.
                        isCancelDialog = false;
                        mDialog = new MaterialDialog.Builder(mContext).title(R.string.loading).content(R.string.wait)
                                .progress(true, 0).progressIndeterminateStyle(false).show();
                        mDialog.setCanceledOnTouchOutside(false);
                        mDialog.setOnCancelListener(new OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                isCancelDialog = true;
                            }
                        });
                        String visitor_password = mInputDialog.getInputEditText().getText().toString();
                        P2PHandler.getInstance().checkPassword(mContact.getVisitorID(), visitor_password);
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {

                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {

                    }

                }).show();

        // Applied after show() because the input field belongs to the built dialog; it masks the
        // typed password.
        mInputDialog.getInputEditText().setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

}
