/*
 * A custom ViewGroup that pages through one device page per contact plus a trailing add-device
 * page, with a 2 dp underline indicator drawn over the bottom edge. A call runs in this order:
 * call() dials the contact and records its page in currentCallPosition. readyToStart() then starts
 * the native player on a worker thread, pushes an InfoPage control overlay and locks paging.
 * reject() stops recording, pops the overlay, resets the P2PConnect state and unlocks paging. The
 * pages share one pView video surface, which is replaced whenever a page changes or a call ends in
 * portrait. Page widgets are wired lazily by ItemAdapter.convertView, which runs only for the
 * selected page and its neighbours.
 */
package com.eldetra.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.p2p.core.GestureDetector;
import com.p2p.core.MediaPlayer;
import com.p2p.core.P2PHandler;
import com.p2p.core.P2PView;
import com.eldetra.AddDeviceActivity;
import com.eldetra.R;
import com.eldetra.db.AccountPersist;
import com.eldetra.db.Contact;
import com.eldetra.db.DataManager;
import com.eldetra.db.SPManager;
import com.eldetra.global.App;
import com.eldetra.p2p.FList;
import com.eldetra.p2p.P2PConnect;
import com.eldetra.utils.T;
import com.eldetra.utils.Utils;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the pager and indicator as its only two children and places them itself in onMeasure and
 * onLayout. Every call action looks up its page view by currentCallPosition, so call() must run
 * before readyToStart, reject or landScape act on a page.
 */
public class ContainerPagerView extends ViewGroup {
	/** Interface definition for a callback to be invoked when a view is clicked. */
	public interface ContainerListener {
		/**
		 * Called when a view(头部) in pager is clicked.
		 * @param position The position that was clicked.
		 */
		public void onHeaderPress(Contact contact, int position);
		
		/**
		 * Fired from GestureListener.onDoubleTap on a page's video area, with the contact and page
		 * index bound when that page was last converted.
		 */
		public void onHeaderDoublePress(Contact contact, int position);
		
		/**
		 * The button index is 0 to 5, matching layout1 to layout6 of the page in that order.
		 */
		public void onNormalButtonPress(Contact contact, int position, int button);
		
		public void onControlButtonPress(Contact contact, int position, int button);
		
		/**
		 * Raised by reject only when it actually popped an overlay page, so a reject with no
		 * overlay leaves the top buttons as they are.
		 */
		public void onShowTopButton();
		
		/**
		 * Raised by readyToStart with the called contact's name, just before the page header fades
		 * out.
		 */
		public void onHideTopButton(String contactName);
		
		/**
		 * Raised by InfoPage's control_button4 with the contact captured when the overlay finished
		 * pushing.
		 */
		public void onLockPress(Contact contact);
		
		/**
		 * In landscape, reject hands a connected call to this callback instead of replacing pView
		 * and calling P2PHandler.reject itself.
		 */
		public void onLandScapeReject();
	};
	
	/**
	 * The single live video surface. Each replacement removes the old one from its P2PLinearLayout
	 * first and must be followed by initP2PView so that the new instance gets its callback.
	 */
	P2PView pView;
	/**
	 * Display size captured once in the constructor. convertView sizes portrait pages from
	 * mWindowWidth, while landScape and initP2PScaleView read the display again on each call.
	 */
	int mWindowHeight;
	int mWindowWidth;
	/**
	 * These four values are the commands that onFling passes to native_p2p_control.
	 */
	private final int USR_CMD_OPTION_PTZ_TURN_LEFT = 0;
	private final int USR_CMD_OPTION_PTZ_TURN_RIGHT = 1;
	private final int USR_CMD_OPTION_PTZ_TURN_UP = 2;
	private final int USR_CMD_OPTION_PTZ_TURN_DOWN = 3;
	/**
	 * Frame rate handed to MediaPlayer.start in readyToStart. Being static, it is shared by every
	 * instance.
	 */
	public static int mVideoFrameRate = 15;
	/**
	 * Fling thresholds in dp, converted to pixels on every fling: a horizontal fling must exceed
	 * 50 dp and a vertical one 25 dp.
	 */
	private final int MINX = 50;
	private final int MINY = 25;
	
	/**
	 * Margin in dp around the portrait video box. The box width is the window width minus twice
	 * this margin.
	 */
	final static int MARGIN = 10;
	/**
	 * Set only by landScape(). reject and the single-tap handler branch on it.
	 */
	boolean isLandScape = false;
	/**
	 * Page index of the contact being called, set by call(). The same index is also passed to
	 * FList.get, so page order must match FList order.
	 */
	int currentCallPosition = 0;
	/**
	 * volatile because the readyToStart worker reads it after the player starts, while click
	 * handlers on the UI thread flip it.
	 */
	volatile boolean isCloseVoice = true;
	/**
	 * Becomes true the first time convertView binds a contact page, so only that first page
	 * creates a P2PView there.
	 */
	boolean isInitP2PView = false;
	/**
	 * Replaced on every readyToStart. The layout_voice listener calls through it, so that button
	 * relies on readyToStart having run.
	 */
	InfoPage mInfoPage;
	/**
	 * Last video mode known to be in use: 5, 6 and 7 are shown as SD, LD and HD. The mode buttons
	 * call setVideoMode only when the choice differs from this value.
	 */
	int current_video_mode = 5;
	ContainerListener mContainerListener;
	/**
	 * Contacts behind the pages. The adapter count is mDatas.size() + 1, and both notify methods
	 * swap this reference.
	 */
	List<Contact> mDatas = new ArrayList<Contact>();
	CustomViewPager mViewPager;
	UnderlinePageIndicator mIndicator;
	
	/**
	 * The adapter is built while mDatas is still empty, so until notifyDatasChange runs there is
	 * only the add page.
	 */
	public ContainerPagerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Screen size is read once here. Later rotations do not update these two fields.
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);  
        Display display = wm.getDefaultDisplay();  
        mWindowWidth = display.getWidth();  //获取屏幕分辨率宽度  
        mWindowHeight = display.getHeight();
		
		mContext = context;
		mIndicator = new UnderlinePageIndicator(context);
		mIndicator.setSelectedColor(0xff64ba01);
		mIndicator.setBackgroundColor(0x00000000);
        mViewPager = new CustomViewPager(context);
        mViewPager.setAdapter(new ItemAdapter());
        
        mIndicator.setViewPager(mViewPager);
        // The listener is set on the indicator, which receives the pager's page-change events
        // after setViewPager and passes them on.
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// reject() runs before selectedIndex changes, so it hangs up the call on
				// currentCallPosition, not on the newly selected page. A fresh P2PView is then
				// placed in the new page.
				reject();
				selectedIndex = position;
				FList.getInstance().updateOnlineState();
				
				ItemAdapter adapter = (ItemAdapter)mViewPager.getAdapter();
				// getView returns null only for an index past the built views, and the selected
				// position is always inside them.
				View view = adapter.getView(position);
				
				P2PLinearLayout layout_p2p = (P2PLinearLayout)view.findViewById(R.id.layout_p2p);
				// The null check skips pages whose layout has no layout_p2p, so selecting such a
				// page creates no P2PView.
				if(layout_p2p != null){
	    			layout_p2p.removeP2PView();
	    			pView = new P2PView(mContext);
	    			layout_p2p.addView(pView);
	    			initP2PView(0);
	    		}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
        // Child order matters only for drawing: the indicator is added last, so it is drawn over
        // the pager's bottom strip.
        addView(mViewPager);
        addView(mIndicator);
	}
	
	/**
	 * 设置静音
	 * @param set 是否静音
	 */
	public void setMute(boolean set) {
		// An IOException from the native player is printed and not rethrown.
		try {
			MediaPlayer.getInstance()._SetMute(set);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A single flag shared by every page's record buttons, so at most one recording runs at a
	 * time.
	 */
	private boolean isRecording = false;
	/**
	 * 开始录像
	 */
	private boolean startRecord() {
		// When already recording, nothing restarts and true is returned, so the start buttons can
		// be pressed more than once.
		if(!isRecording){
			Environment.getExternalStorageState();
			// Creates the directory chain on external storage if it is missing.
			File fd = new File(Environment.getExternalStorageDirectory() + "/AlyBell/record");
			if (!fd.exists()) {
				fd.mkdirs();
			}
			Contact contact = FList.getInstance().get(currentCallPosition);
			// The file name is the contact id, an underscore, the current time in milliseconds and
			// ".mp4", for example "abc_<millis>.mp4" for contact id abc.
			MediaPlayer.getInstance().setAVFilePath(
					fd.getPath() + "/" + contact.contactId + "_"
					+ System.currentTimeMillis() + ".mp4");
			// Only a return of 1 counts as started. Any other value leaves isRecording false and
			// AV data reception untouched.
			if (MediaPlayer.getInstance().startRecoder() == 1) {
				// AV data reception is turned on only while a recording runs, and stopRecord turns
				// it off again.
				P2PHandler.getInstance().setRecvAVDataEnable(true);
				isRecording = true;
			}else{
				isRecording = false;
			}
		}
		return isRecording;
	}
	
	private void stopRecord() {
		// Does nothing when no recording runs. The flag is cleared before the native recorder is
		// stopped.
		if(isRecording){
			isRecording = false;
			MediaPlayer.getInstance().stopRecoder();
			P2PHandler.getInstance().setRecvAVDataEnable(false);
		}
	}
	
	public void initP2PView(int type) {
		// Registers the callback on whichever P2PView is current, so it must follow each new
		// P2PView.
		pView.setCallBack();
    }

	/**
	 * 截屏
	 */
	public void captureScreen() {
		// A capture failure is only printed.
		try {
			MediaPlayer.getInstance()._CaptureScreen();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void initP2PScaleView() {
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);  
        Display display = wm.getDefaultDisplay();  
        // Example at 3x density with a 1080 px screen: 20 dp is 60 px, so the width is 1020, the
        // height 1020*5/6 = 850 and the scaled width 850*16/9 = 1511 in integer math.
        int width = display.getWidth() - Utils.dp2px(mContext, 20);
        int height = width * 5/6;
        pView.initsScaleView(height * 16/9, height);
        
        ItemAdapter adapter = (ItemAdapter)mViewPager.getAdapter();
		View view = adapter.getView(currentCallPosition);
		P2PLinearLayout layout_p2p = (P2PLinearLayout)view.findViewById(R.id.layout_p2p);
		// Marks the page of the current call as ready once the scale view is sized.
		layout_p2p.setState(P2PLinearLayout.STATE_READY);
    }
	
	/**
	 * Native player setup runs on a worker thread while the page UI is changed on the caller's
	 * thread. The player starts muted, as isCloseVoice is reset to true here and in InfoPage, unless
	 * talk was turned on while the worker ran.
	 */
	public void readyToStart() {
		isCloseVoice = true;
		final MediaPlayer mPlayer = MediaPlayer.getInstance();
		// The worker only touches the player. All the view work below runs at once on the calling
		// thread, without waiting for the player to start.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 初始化 , 解码器
				MediaPlayer.nativeInit(mPlayer);
				try {
					// 设置视频显示控件
					mPlayer.setDisplay(pView);
				} catch (IOException e) {
					e.printStackTrace();
				}
				mPlayer.start(mVideoFrameRate); // 启动监听
				// The call starts muted. The talk toggle, control_button3 or layout_voice, unmutes
				// it, also when pressed before this point.
				setMute(isCloseVoice);
			}
		}).start();
		
		// The page is found by currentCallPosition, so call() must already have set it.
		Contact contact = FList.getInstance().get(currentCallPosition);
		
		ItemAdapter adapter = (ItemAdapter)mViewPager.getAdapter();
		View view = adapter.getView(currentCallPosition);
		
		final P2PLinearLayout layout_p2p = (P2PLinearLayout)view.findViewById(R.id.layout_p2p);
		final RelativeLayout layout_voice = (RelativeLayout)view.findViewById(R.id.layout_voice);
		LampView lampView = (LampView)view.findViewById(R.id.lampView);
		final RelativeLayout layout_mode = (RelativeLayout)view.findViewById(R.id.layout_mode);
		final TextView text_mode = (TextView)layout_mode.getChildAt(0);
		
		int mode = SPManager.getInstance().getMonitorMode(App.application, contact.contactId);
		// 6, 5 and 7 give LD, SD and HD. Any other stored mode leaves the label's text unchanged.
		if(mode == 6){
			text_mode.setText("LD");
		}else if(mode == 5){
			text_mode.setText("SD");
		}else if(mode == 7){
			text_mode.setText("HD");
		}
		
		// The InfoPage constructor resets isCloseVoice to true and shows the voice-off icon on
		// layout_voice.
		mInfoPage = new InfoPage(mContext, layout_voice);
		ClipLayout clipLayout = (ClipLayout)view.findViewById(R.id.clipLayout); 
		// The overlay is centred from clipLayout's current size. Before clipLayout has been laid
		// out, both values are 0.
		mInfoPage.setCx(clipLayout.getWidth()/2);
		mInfoPage.setCy(clipLayout.getHeight()/2);
		// reject pops this page, but only when the clip stack is not empty.
		clipLayout.pushClipPage(mInfoPage);  

		lampView.setContact(contact);
		// The receiver registered here is released by reject through releaseReceiver.
		lampView.initReceiver();
		lampView.refreshLampState();
		
		// Paging stays locked for the whole call. CustomViewPager then stops intercepting touches,
		// and reject unlocks it.
		mViewPager.setScrollEnable(false);
		
		// The header fade-out and the record view fade-in happen only when a listener is set. The
		// same guard governs the reverse animations in reject.
		if(mContainerListener != null){
			mContainerListener.onHideTopButton(contact.contactName);
			
			final TextView text_state = (TextView)view.findViewById(R.id.text_state);
			final ImageView image_sd_state = (ImageView)view.findViewById(R.id.image_sd_state);
			final TextView text_name = (TextView)view.findViewById(R.id.text_name);
			
			RecordView recordView = (RecordView)view.findViewById(R.id.recordView);
			recordView.setVisibility(View.VISIBLE);

			ObjectAnimator.ofFloat(text_state, "alpha", 1F, 0F).setDuration(500).start();
			ObjectAnimator.ofFloat(image_sd_state, "alpha", 1F, 0F).setDuration(500).start();
			ObjectAnimator.ofFloat(text_name, "alpha", 1F, 0F).setDuration(500).start();
			ObjectAnimator.ofFloat(recordView, "alpha", 0F, 1F).setDuration(500).start();
		}
	}
	
	/**
	 * Control overlay pushed over a page during a call. Its buttons are wired in
	 * onClipPagePushEnd, after the push ends. isCloseSound tracks the speaker toggle, which sets
	 * STREAM_MUSIC to its maximum or to 0, and is separate from the talk mute in isCloseVoice.
	 */
	class InfoPage extends ClipPage {
		boolean isCloseSound = false;
		AudioManager mAudioManager = null;
		int mMaxVolume;
		RelativeLayout layout_voice;
		
		boolean isShowControlMode = false;
		
		public InfoPage(Context context, RelativeLayout layout_voice) {
			super(context);
			this.layout_voice = layout_voice;
			// Each new overlay starts with talk muted. The readyToStart worker then applies this
			// value, unless a toggle changes it first.
			isCloseVoice = true;
			
			Contact contact = FList.getInstance().get(currentCallPosition);
			// Reloads the stored mode for this contact, so the change check in the mode buttons
			// compares against this contact's mode.
			current_video_mode = SPManager.getInstance().getMonitorMode(App.application, contact.contactId);
			
			ImageView image_voice = (ImageView)layout_voice.getChildAt(0);
			image_voice.setImageResource(R.drawable.call_voice_off);
			if (mAudioManager == null) {
				mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE); 
			}
			// The maximum volume is saved so that control_button2 can restore it after muting.
			mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}
		
		@Override
		public View onCreateView(Context context) {
			View view = LayoutInflater.from(context).inflate(R.layout.clip_layout_monitor_control, null);
			return view;
		}
		
		@Override
		public void onClipPagePopEnd() {
			super.onClipPagePopEnd();
			// After the overlay pops, the selected page and its neighbours are rebound with
			// FList's current contacts.
			notifyDatasChangeOnlyData(FList.getInstance().list());
		}
		
		private Handler mHandler = new Handler(Looper.getMainLooper());
		
		private void animateText(final View view, int delayMillis) {
			// Posts to the main looper, so the view is shown and scaled from 0 to 0.8 on the UI
			// thread after the delay.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					view.setVisibility(View.VISIBLE);
					ObjectAnimator.ofFloat(view, "scaleY", 0F, 0.8F).setDuration(300).start();
					ObjectAnimator.ofFloat(view, "scaleX", 0F, 0.8F).setDuration(300).start();
				}
			}, delayMillis);
		}
		
		/**
		 * Keeps control_button3 and the layout_voice image in step: true shows both "off" icons
		 * and false shows both "on" icons.
		 */
		public void setImageVoiceState(boolean isMuted){
			ImageView control_button3 = (ImageView)getClipLayout().findViewById(R.id.control_button3);
			final ImageView image_voice = (ImageView)layout_voice.getChildAt(0);
			if(!isMuted){
				control_button3.setImageResource(R.drawable.ic_voice_on);
				image_voice.setImageResource(R.drawable.call_voice_on);
			}else{
				control_button3.setImageResource(R.drawable.ic_voice_off);
				image_voice.setImageResource(R.drawable.call_voice_off);
			}
		}

		@Override
		public void onClipPagePushEnd() {
			// The contact is captured once here, so the lock button reports the contact that was
			// in call when the overlay opened.
			final Contact contact = FList.getInstance().get(currentCallPosition);
			
			ImageView control_button1 = (ImageView)getClipLayout().findViewById(R.id.control_button1);
			final ImageView control_button2 = (ImageView)getClipLayout().findViewById(R.id.control_button2);
			final ImageView control_button3 = (ImageView)getClipLayout().findViewById(R.id.control_button3);
			final ImageView control_button4 = (ImageView)getClipLayout().findViewById(R.id.control_button4);
			TextView control_button5 = (TextView)getClipLayout().findViewById(R.id.control_button5);
			
			control_button1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					captureScreen();
				}
			});
			
			//调整音量
			control_button2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sets the volume straight to the saved maximum or to 0. The last argument 0
					// asks for no system volume UI.
					if(isCloseSound){
						isCloseSound = false;
						control_button2.setImageResource(R.drawable.ic_sound_on);
						if(mAudioManager != null){
							mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mMaxVolume, 0); 
						}
					}else{
						isCloseSound = true;
						control_button2.setImageResource(R.drawable.ic_sound_off);
						if(mAudioManager != null){
							mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0); 
						}
					}
				}
			});
			
			//对讲
			control_button3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ImageView image_voice = (ImageView)layout_voice.getChildAt(0);
					// The same toggle as the layout_voice listener in convertView: flip
					// isCloseVoice, mute or unmute the player, then swap both icons.
					if(isCloseVoice){
						isCloseVoice = false;
						control_button3.setImageResource(R.drawable.ic_voice_on);
						image_voice.setImageResource(R.drawable.call_voice_on);
						setMute(false);
					}else{
						isCloseVoice = true;
						control_button3.setImageResource(R.drawable.ic_voice_off);
						image_voice.setImageResource(R.drawable.call_voice_off);
						setMute(true);
					}
				}
			});
			
			control_button4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mContainerListener != null){
						mContainerListener.onLockPress(contact);
					}
				}
			});
			
			control_button5.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Hangs up through reject, which also pops this overlay because it is on the
					// clip stack.
					reject();
				}
			});
		}

		@Override
		public void onClipPageDetached() {
		}
	}
	
	/** 横屏 */
	public void landScape(boolean isLandScape) {
		this.isLandScape = isLandScape;
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);  
        Display display = wm.getDefaultDisplay();  
        
        ItemAdapter adapter = (ItemAdapter)mViewPager.getAdapter();
		View view = adapter.getView(currentCallPosition);
		
		P2PLinearLayout layout_p2p = (P2PLinearLayout)view.findViewById(R.id.layout_p2p);
		RelativeLayout layout_voice = (RelativeLayout)view.findViewById(R.id.layout_voice);
		LampView lampView = (LampView)view.findViewById(R.id.lampView);
		RelativeLayout layout_reject = (RelativeLayout)view.findViewById(R.id.layout_reject);
		RelativeLayout layout_record = (RelativeLayout)view.findViewById(R.id.layout_record);
		
		RelativeLayout layout_mode = (RelativeLayout)view.findViewById(R.id.layout_mode);
		LinearLayout layout_mode_choose = (LinearLayout)view.findViewById(R.id.layout_mode_choose);
		
		RelativeLayout layout_p2p_parent = (RelativeLayout)view.findViewById(R.id.layout_p2p_parent);
		
		// Landscape: the parent and the video box fill the display with zero margins, pView takes
		// the full display size, the call controls are shown and the mode chooser is closed.
		if(this.isLandScape){
			LinearLayout.LayoutParams params_parent = (android.widget.LinearLayout.LayoutParams)layout_p2p_parent.getLayoutParams();
			params_parent.width = display.getWidth();
			params_parent.height = display.getHeight();
			layout_p2p_parent.setLayoutParams(params_parent);
			
			RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams)layout_p2p.getLayoutParams();
			params.width=display.getWidth();
			params.height=display.getHeight();
			params.leftMargin = 0;
			params.topMargin = 0;
			params.bottomMargin = 0;
			layout_p2p.setLayoutParams(params);
			
			pView.setSize(display.getWidth(), display.getHeight());
			
			//show
			layout_reject.setVisibility(View.VISIBLE);
			layout_record.setVisibility(View.VISIBLE);
			layout_voice.setVisibility(View.VISIBLE);
			lampView.setVisibility(View.VISIBLE);
			layout_mode.setVisibility(View.VISIBLE);
			layout_mode_choose.setVisibility(View.GONE);
		}else{
			RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams)layout_p2p.getLayoutParams();
			
			//hide
			layout_reject.setVisibility(View.GONE);
			layout_record.setVisibility(View.GONE);
			layout_voice.setVisibility(View.GONE);
			lampView.setVisibility(View.GONE);
			layout_mode.setVisibility(View.GONE);
			layout_mode_choose.setVisibility(View.GONE);
			
			if(P2PConnect.getState() == P2PConnect.P2P_STATE_NONE){
    			layout_p2p.removeP2PView();
    			pView = new P2PView(mContext);
    			layout_p2p.addView(pView);
    			initP2PView(0);
    			layout_p2p.setState(P2PLinearLayout.STATE_NONE);
    			P2PConnect.setState(P2PConnect.P2P_STATE_NONE);
    			P2PHandler.getInstance().reject();
    			layout_p2p.setState(P2PLinearLayout.STATE_NONE);
    			
    			Intent refreshContacts = new Intent();
								// Broadcasts the GET_FRIENDS_STATE action through the context.
								refreshContacts.setAction("com.eldetra.GET_FRIENDS_STATE");
								mContext.sendBroadcast(refreshContacts);
    		}else{
    			// Example at 3x density with a 1080 px display: 10 dp is 30 px, so the box is 1020
    			// by 850, the parent is 1080 by 900 and pView is 1511 by 850.
    			int width = display.getWidth() - Utils.dp2px(mContext, MARGIN) * 2;
    			
    			//手机上(横竖屏)
    			LinearLayout.LayoutParams params_parent = (android.widget.LinearLayout.LayoutParams)layout_p2p_parent.getLayoutParams();
    			params_parent.width = display.getWidth();
    			params_parent.height = display.getWidth() * 5/6;
    			layout_p2p_parent.setLayoutParams(params_parent);
    			
    			params.width=width;
    			params.height=width * 5/6;
    			params.leftMargin = Utils.dp2px(mContext, MARGIN);
    			params.topMargin = Utils.dp2px(mContext, MARGIN);
    			params.bottomMargin = Utils.dp2px(mContext, MARGIN);
    			layout_p2p.setLayoutParams(params);
    			
    			pView.setSize(params.height * 16/9, params.height);
    		}
		}
	}
	
	public void refreshP2PView(){
		// Replaces the video surface on the current call's page only. A page without layout_p2p is
		// left as it is.
		ItemAdapter adapter = (ItemAdapter)mViewPager.getAdapter();
		View view = adapter.getView(currentCallPosition);
		
		P2PLinearLayout layout_p2p = (P2PLinearLayout)view.findViewById(R.id.layout_p2p);
		if(layout_p2p != null){
			layout_p2p.removeP2PView();
			pView = new P2PView(mContext);
			layout_p2p.addView(pView);
			initP2PView(0);
		}
	}
	
	/** 挂断 */
	public void reject() {
		// Recording stops first, so a file is never left open after hang-up.
		stopRecord();
		
		ItemAdapter adapter = (ItemAdapter)mViewPager.getAdapter();
		View view = adapter.getView(currentCallPosition);
		
		P2PLinearLayout layout_p2p = (P2PLinearLayout)view.findViewById(R.id.layout_p2p);
		LampView lampView = (LampView)view.findViewById(R.id.lampView);
		// Balances the initReceiver call made in readyToStart.
		lampView.releaseReceiver();
		
		ClipLayout clipLayout = (ClipLayout)view.findViewById(R.id.clipLayout);
		
    	// Any state other than NONE, whether calling or connected, counts as a live call.
    	if(P2PConnect.getState() != P2PConnect.P2P_STATE_NONE){
    		//如果接通
    		if(isLandScape){
    			if(mContainerListener != null){
    				mContainerListener.onLandScapeReject();
    			}
    		}else{
    			// A portrait hang-up discards the old surface before telling P2PHandler to reject.
    			layout_p2p.removeP2PView();
    			pView = new P2PView(mContext);
    			layout_p2p.addView(pView);
    			initP2PView(0);
    			layout_p2p.setState(P2PLinearLayout.STATE_NONE);
    			P2PConnect.setState(P2PConnect.P2P_STATE_NONE);
    			P2PHandler.getInstance().reject();
    		}
    	}else{
    		layout_p2p.setState(P2PLinearLayout.STATE_NONE);
    	}
    	// The shared state ends as NONE on every path, including the landscape branch that handed
    	// the hang-up to the listener.
    	P2PConnect.setState(P2PConnect.P2P_STATE_NONE);
    	// When readyToStart never ran, as with the reject called from onPageSelected, the stack is
    	// empty and this block is skipped.
    	if(clipLayout.getPageStack().size() > 0){
    		clipLayout.popClipPage();
    		if(mContainerListener != null){
    			mContainerListener.onShowTopButton();
    			
    			final TextView text_state = (TextView)view.findViewById(R.id.text_state);
    			final ImageView image_sd_state = (ImageView)view.findViewById(R.id.image_sd_state);
    			final TextView text_name = (TextView)view.findViewById(R.id.text_name);
    			
    			RecordView recordView = (RecordView)view.findViewById(R.id.recordView);

    			ObjectAnimator.ofFloat(text_state, "alpha", 0F, 1F).setDuration(500).start();
    			ObjectAnimator.ofFloat(image_sd_state, "alpha", 0F, 1F).setDuration(500).start();
    			ObjectAnimator.ofFloat(text_name, "alpha", 0F, 1F).setDuration(500).start();
    			ObjectAnimator.ofFloat(recordView, "alpha", 0F, 1F).setDuration(500).start();
    			
    			// The record view fades toward visible and is then hidden along with its
    			// animation.
    			recordView.stopAnimating();
    			recordView.setVisibility(View.GONE);
    		}
    	}
    	// Paging is unlocked even when no call was active.
    	mViewPager.setScrollEnable(true);
	}
	
	public void call(final Contact contact, int position){
		// Set before anything else, so readyToStart, reject and landScape act on this page from
		// now on.
		currentCallPosition = position;
		ItemAdapter adapter = (ItemAdapter)mViewPager.getAdapter();
		View view = adapter.getView(position);
		
		P2PLinearLayout layout_p2p = (P2PLinearLayout)view.findViewById(R.id.layout_p2p);
		layout_p2p.setState(P2PLinearLayout.STATE_LOADING);
		int mode = SPManager.getInstance().getMonitorMode(App.application, contact.contactId);
		// The stored monitor mode for this contact is passed as the last argument of the call.
		P2PHandler.getInstance().call(AccountPersist.threeNum, contact.contactPassword, true, 1, contact.contactId, contact.getVisitorID(), "", mode);
		// P2PConnect is marked CALLING with this contact's id, and reject later resets it to NONE.
		P2PConnect.setState(P2PConnect.P2P_STATE_CALLING);
		P2PConnect.setCurrent_call_id(contact.contactId);
	}
	
	public void notifyDatasChange(List<Contact> datas){
		// The add page follows the last contact, at index mDatas.size().
		boolean onAddPage = selectedIndex == mDatas.size();
		this.mDatas = datas;
		// All page views are dropped and a new adapter inflates fresh ones, so page bindings and
		// the pView inside them are rebuilt by convertView.
		mViewPager.removeAllViews();
		mViewPager.setAdapter(new ItemAdapter());
		// The saved index is clamped to the new list: to its add page when that was selected,
		// else to its last contact. An empty list gives 0, which is the add page, since the
		// adapter always has one more page than there are contacts.
		if(selectedIndex >= datas.size()){
			// Example: with 3 old contacts and the add page at 3 selected, a new list of 2 gives
			// 2. With contact 2 selected and a new list of 1, it gives 0.
			selectedIndex = onAddPage ? datas.size() : datas.size() - 1;
			if(selectedIndex < 0)  selectedIndex = 0;
		}
		mViewPager.setCurrentItem(selectedIndex);
		notifyDatasChangeOnlyData(mDatas);
	}
	
	/**
	 * Index of the selected page. It drives which pages get bound and which page getItemPosition
	 * reports as changed.
	 */
	int selectedIndex = 0;
	
	public void notifyDatasChangeOnlyData(List<Contact> datas){
		Log.e("my", "notifyDatasChangeOnlyData");
		this.mDatas = datas;
		// Only the selected page and the pages on either side are bound. For example,
		// selectedIndex 0 with 2 contacts binds pages 0 and 1, and page 2 keeps its older
		// bindings.
		int pre_pos = selectedIndex - 1;
		int cur_pos = selectedIndex;
		int aft_pos = selectedIndex + 1;
		if(pre_pos >= 0){
			((ItemAdapter)mViewPager.getAdapter()).convertView(pre_pos);
		}
		((ItemAdapter)mViewPager.getAdapter()).convertView(cur_pos);
		// mDatas.size() is the add page's index, so the right neighbour may be the add page but
		// never goes past it.
		if(aft_pos <= mDatas.size()){
			((ItemAdapter)mViewPager.getAdapter()).convertView(aft_pos);	
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The pager is measured to the full height, so the 2 dp indicator sits over the pager's
		// bottom edge.
		mIndicator.layout(0, getMeasuredHeight() - mIndicator.getMeasuredHeight(), getMeasuredWidth(), getMeasuredHeight());
		mViewPager.layout(0, 0, getMeasuredWidth(), mViewPager.getMeasuredHeight());
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The indicator is exactly as wide as this view and 2 dp tall.
		mIndicator.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.dp2px(getContext(), 2), MeasureSpec.EXACTLY));	
		mViewPager.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));		
    }
	
	Context mContext;
	/**
	 * listViews is filled once from mDatas, while getCount reads mDatas every time. Because of
	 * this, notifyDatasChange builds a new adapter whenever the list changes.
	 */
	private class ItemAdapter extends PagerAdapter{
		List<View> listViews = new ArrayList<View>();
		public ItemAdapter(){
			LayoutInflater inflater = LayoutInflater.from(mContext);
			for (int i = 0; i < mDatas.size(); i++) {
				View view = inflater.inflate(R.layout.pager_item_device, null);
				listViews.add(view);
			}
			View addView = inflater.inflate(R.layout.pager_item_add, null);
			listViews.add(addView);
		}
		
		public View getView(int position){
			// Returns null for an index past the built views.
			if(position < listViews.size()){
				return listViews.get(position);
			}
			return null;
		}
		
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
		
		@Override
		public int getCount() {
			return mDatas.size() + 1;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view is only detached. It stays in listViews and is re-added by instantiateItem,
			// so its listeners and its pView survive.
			container.removeView(listViews.get(position));
		}
		
		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE for the selected page makes the ViewPager rebuild that page
			// on a data change. Other pages use the default position.
			View curView = listViews.get(selectedIndex);
			if(curView == object){
				return POSITION_NONE;
			}
			return super.getItemPosition(object);
		}
		
		public void convertView(int position){
			// An index equal to the list size is the add page, which only opens AddDeviceActivity.
			if(position == mDatas.size()){
				RelativeLayout layout_empty_device = (RelativeLayout)listViews.get(position).findViewById(R.id.layout_empty_device);
				layout_empty_device.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mContext.startActivity(new Intent(mContext, AddDeviceActivity.class));
					}
				});
			}else{
				// Contacts are read from FList by page index, not from mDatas, so both lists must
				// share the same order.
				final Contact contact = FList.getInstance().get(position);
				final int mPosition = position;
				final RelativeLayout layout_voice = (RelativeLayout)listViews.get(position).findViewById(R.id.layout_voice);
				RelativeLayout layout_reject = (RelativeLayout)listViews.get(position).findViewById(R.id.layout_reject);
				RelativeLayout layout_record = (RelativeLayout)listViews.get(position).findViewById(R.id.layout_record);
				final FlickeringView flickeringView = (FlickeringView)listViews.get(position).findViewById(R.id.flickeringView);
				RelativeLayout layout_mode = (RelativeLayout)listViews.get(position).findViewById(R.id.layout_mode);
				final TextView text_mode = (TextView)layout_mode.getChildAt(0);
				TextView text_mode_ld = (TextView)listViews.get(position).findViewById(R.id.text_mode_ld);
				TextView text_mode_sd = (TextView)listViews.get(position).findViewById(R.id.text_mode_sd);
				TextView text_mode_hd = (TextView)listViews.get(position).findViewById(R.id.text_mode_hd);
				ImageView image_event_state = (ImageView)listViews.get(position).findViewById(R.id.image_event_state);
				final LampView lampView = (LampView)listViews.get(position).findViewById(R.id.lampView);
				final RecordView recordView = (RecordView)listViews.get(position).findViewById(R.id.recordView);
				lampView.setOnClickListener(new View.OnClickListener() {
					@Override
						public void onClick(View arg0) {
							// Toggles the lamp between state 0 and state 1.
							if(lampView.getLampState() == 0){
								lampView.setLampState(1);
							}else{
								lampView.setLampState(0);
							}
						}
					});
				
				//开始录像
				layout_record.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A single button toggles recording, and both record indicators follow the
						// shared isRecording flag.
						if(isRecording){
							stopRecord();
							flickeringView.stopAnimating();
							recordView.stopAnimating();
							T.showShort(mContext, R.string.local_record_stop);
						}else{
							if(startRecord()){
								flickeringView.startAnimating();
								recordView.startAnimating();
								T.showShort(mContext, R.string.local_record_start);
							}else{
								T.showShort(mContext, R.string.local_record_failed);
							}
						}
					}
				});
				
				// Stop and start from the overlay each act only when the shared flag allows, so
				// repeated presses are ignored.
				recordView.setOnButtonClickListener(new RecordView.OnButtonClickListener() {
					@Override
					public void onStopClick() {
						if(isRecording){
							flickeringView.stopAnimating();
							stopRecord();
							recordView.stopAnimating();
							T.showShort(mContext, R.string.local_record_stop);
						}
					}
					
					@Override
					public void onStartClick() {
						if(!isRecording){
							if(startRecord()){
								flickeringView.startAnimating();
								recordView.startAnimating();
								T.showShort(mContext, R.string.local_record_start);
							}else{
								T.showShort(mContext, R.string.local_record_failed);
							}
						}
					}
				});
				
				int count = DataManager.getUnreadAlarmRecordCount(mContext, AccountPersist.threeNum, contact.contactId);
				// Shows the event badge when this contact has unread alarm records.
				if (count > 0) {
					image_event_state.setVisibility(View.VISIBLE);
				} else {
					image_event_state.setVisibility(View.GONE);
				}
				
				final LinearLayout layout_mode_choose = (LinearLayout)listViews.get(position).findViewById(R.id.layout_mode_choose);
				
				final RelativeLayout layout_p2p_parent = (RelativeLayout)listViews.get(position).findViewById(R.id.layout_p2p_parent);
				final P2PLinearLayout layout_p2p = (P2PLinearLayout)listViews.get(position).findViewById(R.id.layout_p2p);
				
				// Portrait sizing and the preview image are applied only with no active call, so
				// converting a page mid-call does not shrink the live video.
				if(P2PConnect.getState() == P2PConnect.P2P_STATE_NONE){
					Log.e("my", "aaaaaaaaaaa");
					//手机上(横竖屏)
	    			LinearLayout.LayoutParams params_parent = (android.widget.LinearLayout.LayoutParams)layout_p2p_parent.getLayoutParams();
	    			params_parent.width = mWindowWidth;
	    			params_parent.height = mWindowWidth * 5/6;
	    			layout_p2p_parent.setLayoutParams(params_parent);

	    			RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams)layout_p2p.getLayoutParams();
	    			int width = mWindowWidth - Utils.dp2px(mContext, MARGIN) * 2;
					params.width=width;
					params.height=width * 5/6;
					params.leftMargin = Utils.dp2px(mContext, MARGIN);
					params.topMargin = Utils.dp2px(mContext, MARGIN);
					params.bottomMargin = Utils.dp2px(mContext, MARGIN);
					layout_p2p.setLayoutParams(params);
					
					layout_p2p.updateImage(contact.contactId);
				}
				
				// Only the first contact page ever converted creates the surface here. Later pages
				// get one through onPageSelected.
				if(!isInitP2PView){
					Log.e("my", "bbbbbbbbbbbb");
					isInitP2PView = true;
	    			layout_p2p.removeP2PView();
	    			pView = new P2PView(mContext);
	    			layout_p2p.addView(pView);
	    			initP2PView(0);
	    		}
				
				final TextView text_name = (TextView)listViews.get(position).findViewById(R.id.text_name);
				final TextView text_state = (TextView)listViews.get(position).findViewById(R.id.text_state);
				
				LinearLayout layout1 = (LinearLayout)listViews.get(position).findViewById(R.id.layout1);
				LinearLayout layout2 = (LinearLayout)listViews.get(position).findViewById(R.id.layout2);
				LinearLayout layout3 = (LinearLayout)listViews.get(position).findViewById(R.id.layout3);
				LinearLayout layout4 = (LinearLayout)listViews.get(position).findViewById(R.id.layout4);
				LinearLayout layout5 = (LinearLayout)listViews.get(position).findViewById(R.id.layout5);
				LinearLayout layout6 = (LinearLayout)listViews.get(position).findViewById(R.id.layout6);
				
				ImageView image_sd_state = (ImageView)listViews.get(position).findViewById(R.id.image_sd_state);
				
				text_name.setText(contact.contactName);
				// An onLineState of 1 shows online in one colour, a local-area contact shows
				// online in a second colour, and anything else shows offline. An sdcardState of 0
				// shows the SD icon.
				if(contact.onLineState == 1){
					text_state.setText(R.string.online);
					
					text_state.setTextColor(0xff90ce49);
					if (contact.sdcardState == 0) {
						image_sd_state.setImageResource(R.drawable.ic_sdcard);
					} else {
						image_sd_state.setImageBitmap(null);
					}
				}else{
					if(contact.isLocalArea()){
						text_state.setText(R.string.online);
						
						text_state.setTextColor(0xfff8e653);
						
						if (contact.sdcardState == 0) {
							image_sd_state.setImageResource(R.drawable.ic_sdcard);
						} else {
							image_sd_state.setImageBitmap(null);
						}
					}else{
						text_state.setText(R.string.ofline);
						
						text_state.setTextColor(0xffde4949);
						image_sd_state.setImageDrawable(null);
					}
				}
				
				// Each page's gesture listener is bound to its own contact and index.
				layout_p2p.setGestureDetector(new GestureDetector(mContext, new GestureListener(contact, position), null, true));
				text_mode_ld.setOnClickListener(new View.OnClickListener() {
					 @Override
					public void onClick(View v) {
						layout_mode_choose.setVisibility(View.GONE);
						text_mode.setText("LD");
						// The mode is sent to the device only when it changes, but it is always
						// saved for this contact.
						if(current_video_mode != 6){
							current_video_mode = 6;
							P2PHandler.getInstance().setVideoMode(6);
						}
						SPManager.getInstance().putMonitorMode(App.application, contact.contactId, 6);
					}
				});
				
				text_mode_sd.setOnClickListener(new View.OnClickListener() {
					 @Override
					public void onClick(View v) {
						layout_mode_choose.setVisibility(View.GONE);
						text_mode.setText("SD");
						if(current_video_mode != 5){
							current_video_mode = 5;
							P2PHandler.getInstance().setVideoMode(5);
						}
						SPManager.getInstance().putMonitorMode(App.application, contact.contactId, 5);
					}
				});
				
				text_mode_hd.setOnClickListener(new View.OnClickListener() {
					 @Override
					public void onClick(View v) {
						layout_mode_choose.setVisibility(View.GONE);
						text_mode.setText("HD");
						if(current_video_mode != 7){
							current_video_mode = 7;
							P2PHandler.getInstance().setVideoMode(7);
						}
						SPManager.getInstance().putMonitorMode(App.application, contact.contactId, 7);
					}
				});
				
				layout_mode.setOnClickListener(new View.OnClickListener() {
					 @Override
					public void onClick(View v) {
						// Toggles the mode chooser open or closed.
						if(layout_mode_choose.getVisibility() == View.VISIBLE){
							layout_mode_choose.setVisibility(View.GONE);
						}else{
							layout_mode_choose.setVisibility(View.VISIBLE);
						}
					}
				});
				
				layout_reject.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						reject();
					}
				});
				
				layout_voice.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Relies on mInfoPage, which readyToStart sets, to keep the overlay icons
						// in step with the talk state.
						if(isCloseVoice){
							isCloseVoice = false;
			    			setMute(false);
			    			mInfoPage.setImageVoiceState(isCloseVoice);
			    		}else{
			    			isCloseVoice = true;
			    			setMute(true);
			    			mInfoPage.setImageVoiceState(isCloseVoice);
			    		}
					}
				});
				
				// Buttons layout1 to layout6 report indices 0 to 5 to the listener.
				layout1.setOnClickListener(new View.OnClickListener() {
					  @Override
					  public void onClick(View arg0) {
						  if(mContainerListener != null){
							  mContainerListener.onNormalButtonPress(contact, mPosition, 0);
						  }
					  }
				  });
				
				layout2.setOnClickListener(new View.OnClickListener() {
					  @Override
					  public void onClick(View arg0) {
						  if(mContainerListener != null){
							  mContainerListener.onNormalButtonPress(contact, mPosition, 1);
						  }
					  }
				  });
				
				layout3.setOnClickListener(new View.OnClickListener() {
					  @Override
					  public void onClick(View arg0) {
						  if(mContainerListener != null){
							  mContainerListener.onNormalButtonPress(contact, mPosition, 2);
						  }
					  }
				  });
				
				layout4.setOnClickListener(new View.OnClickListener() {
					  @Override
					  public void onClick(View arg0) {
						  if(mContainerListener != null){
							  mContainerListener.onNormalButtonPress(contact, mPosition, 3);
						  }
					  }
				  });
				
				layout5.setOnClickListener(new View.OnClickListener() {
					  @Override
					  public void onClick(View arg0) {
						  if(mContainerListener != null){
							  mContainerListener.onNormalButtonPress(contact, mPosition, 4);
						  }
					  }
				  });
				
				layout6.setOnClickListener(new View.OnClickListener() {
					  @Override
					  public void onClick(View arg0) {
						  if(mContainerListener != null){
							  mContainerListener.onNormalButtonPress(contact, mPosition, 5);
						  }
					  }
				  });
			}
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Log.e("my", "instantiateItem:" + position);
			// Re-adds the view inflated when the adapter was built instead of inflating a new one.
			container.addView(listViews.get(position));
			return listViews.get(position);
		}
	}
	
	public void setContainerListener(ContainerListener mContainerListener) {
		this.mContainerListener = mContainerListener;
	}

	/**
	 * A ViewPager whose swipe interception can be turned off. readyToStart turns it off and reject
	 * turns it back on.
	 */
	private class CustomViewPager extends ViewPager{
		boolean isScrollEnable = true;
		
		public CustomViewPager(Context context) {
			super(context);
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			return super.onTouchEvent(ev);
		}
		
		public void setScrollEnable(boolean isEnable){
			this.isScrollEnable = isEnable;
		}
		
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			// Interception is declined while the static P2PLinearLayout.isTouch flag is set or
			// scrolling is off, so touches reach the video area instead of starting a page swipe.
			if(P2PLinearLayout.isTouch || !isScrollEnable){
				return false;
			}else{
				return super.onInterceptTouchEvent(ev);
			}
		}
	}
	
	/**
	 * Handles gestures on one page's video area. It carries the contact and index captured when
	 * the page was converted.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener{
		Contact contact;
		int position;
		public GestureListener(Contact contact, int position){
			this.contact = contact;
			this.position = position;
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			Log.e("my", "onSingleTapConfirmed");
			// The listener is always notified. The controls toggle below applies only in landscape
			// during a call.
			if(mContainerListener != null){
    			mContainerListener.onHeaderPress(contact, position);
    		}
			if(isLandScape){
				if(P2PConnect.getState() != P2PConnect.P2P_STATE_NONE){
					ItemAdapter adapter = (ItemAdapter)mViewPager.getAdapter();
					View view = adapter.getView(currentCallPosition);
					
					RelativeLayout layout_voice = (RelativeLayout)view.findViewById(R.id.layout_voice);
					LampView lampView = (LampView)view.findViewById(R.id.lampView);
					RelativeLayout layout_reject = (RelativeLayout)view.findViewById(R.id.layout_reject);
					RelativeLayout layout_record = (RelativeLayout)view.findViewById(R.id.layout_record);
					RelativeLayout layout_mode = (RelativeLayout)view.findViewById(R.id.layout_mode);
					LinearLayout layout_mode_choose = (LinearLayout)view.findViewById(R.id.layout_mode_choose);
					
					// Visibility of layout_voice decides the direction. Hiding also closes the
					// mode chooser, while showing leaves the chooser as it was.
					if(layout_voice.getVisibility() == View.VISIBLE){
						//hide
						layout_reject.setVisibility(View.GONE);
						layout_record.setVisibility(View.GONE);
						layout_voice.setVisibility(View.GONE);
						lampView.setVisibility(View.GONE);
						layout_mode.setVisibility(View.GONE);
						layout_mode_choose.setVisibility(View.GONE);
					}else{
						layout_reject.setVisibility(View.VISIBLE);
						layout_record.setVisibility(View.VISIBLE);
						layout_voice.setVisibility(View.VISIBLE);
						lampView.setVisibility(View.VISIBLE);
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
			if(mContainerListener != null){
    			mContainerListener.onHeaderDoublePress(contact, position);
    		}
			return super.onDoubleTap(e);
		}
		
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	    	try{
	    		// The axis with the larger movement wins, and only that axis is compared with its
	    		// threshold.
	    		boolean ishorizontal = Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY());
	    		float distance;
	    		int command = -1;
	    		if(ishorizontal){
	    			distance = e2.getX() - e1.getX();
	    			// Example at 3x density: a fling of dx = -200 px and dy = 30 px is horizontal,
	    			// and since 200 is more than 150 px (50 dp), TURN_LEFT (0) is sent.
	    			if (Math.abs(distance) > Utils.dp2px(mContext, MINX)) {
	    				if(distance>0){
	    					command = USR_CMD_OPTION_PTZ_TURN_RIGHT;
	    				}else{
	    					command = USR_CMD_OPTION_PTZ_TURN_LEFT;
	    				}
	    			}
	    		}else{
	    			distance = e2.getY() - e1.getY();
	    			if (Math.abs(distance) > Utils.dp2px(mContext, MINY)) {
	    				if(distance>0){
	    					command = USR_CMD_OPTION_PTZ_TURN_UP;
	    				}else{
	    					command = USR_CMD_OPTION_PTZ_TURN_DOWN;
	    				}
	    			}
	    		}
	    		// A fling below the threshold leaves command at -1, and nothing is sent.
	    		if(command != -1){
					MediaPlayer.getInstance().native_p2p_control(command);
				}
	    	}catch (Exception error) {
				Log.e("ContainerPager", "Fling error.");
			}
	    	// Every fling is reported as consumed, including failed or below-threshold ones.
	    	return true;
	    }
	}
}
