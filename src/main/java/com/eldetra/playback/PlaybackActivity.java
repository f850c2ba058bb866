package com.eldetra.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.p2p.core.MediaPlayer;
import com.p2p.core.P2PHandler;
import com.p2p.core.P2PView;
import com.eldetra.R;
import com.eldetra.base.BaseActivity;
import com.eldetra.p2p.P2PConnect;
import com.eldetra.widget.P2PLinearLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Plays one recording of the device. PlaybackListActivity opens it on P2P_READY, so the playback
 * session is already connected; the device reports the position and the play state while it plays.
 * Leaving the screen hangs the session up.
 */
public class PlaybackActivity extends BaseActivity {
	P2PLinearLayout layout_p2p;
	P2PView pView;
	TextView text_title;
	TextView text_state;
	TextView text_time;
	ProgressBar progress_bar;

	ArrayList<String> playbacklist;
	int currentFile;

	boolean isRegFilter;
	boolean isStarted;
	boolean isHungUp;
	int mVideoFrameRate = 15;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		playbacklist = getIntent().getStringArrayListExtra("playbacklist");
		currentFile = getIntent().getIntExtra("currentFile", 0);
		setContentView(R.layout.activity_playback);
		regFilter();
		// The playback session reports ready (P2P_READY) before this screen starts, and no
		// window-ready broadcast follows for it, so the player starts here.
		if (P2PConnect.getState() == P2PConnect.P2P_STATE_READY) {
			readyToStart();
		}
	}

	@Override
	protected void initView() {
		text_title = (TextView) findViewById(R.id.text_title);
		text_state = (TextView) findViewById(R.id.text_state);
		text_time = (TextView) findViewById(R.id.text_time);
		progress_bar = (ProgressBar) findViewById(R.id.progress_bar);
		layout_p2p = (P2PLinearLayout) findViewById(R.id.layout_p2p);

		text_title.setText(playbacklist.get(currentFile));

		pView = new P2PView(mContext);
		layout_p2p.addView(pView);
		pView.setCallBack();
		initP2PScaleView();
	}

	public void initP2PScaleView() {
		int width = getResources().getDisplayMetrics().widthPixels;
		// The same 5:6 area and 16:9 view as the live view.
		int height = 5 * width / 6;
		pView.initsScaleView(16 * height / 9, height);
		layout_p2p.setState(P2PLinearLayout.STATE_READY);
	}

	/**
	 * Native init and display binding run off the main thread, as in the live view. The player is
	 * started once.
	 */
	public void readyToStart() {
		if (isStarted) {
			return;
		}
		isStarted = true;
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
			}
		}).start();
	}

	public void regFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.p2p.core.P2P_WINDOW_READY_TO_START");
		filter.addAction("com.eldetra.PLAYBACK_CHANGE_SEEK");
		filter.addAction("com.eldetra.PLAYBACK_CHANGE_STATE");
		filter.addAction("com.eldetra.P2P_REJECT");
		mContext.registerReceiver(mReceiver, filter);
		isRegFilter = true;
	}

	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.p2p.core.P2P_WINDOW_READY_TO_START")) {
				readyToStart();
			} else if (intent.getAction().equals("com.eldetra.PLAYBACK_CHANGE_SEEK")) {
				int max = intent.getIntExtra("max", 0);
				int current = intent.getIntExtra("current", 0);
				progress_bar.setMax(max);
				progress_bar.setProgress(current);
				text_time.setText(formatTime(current) + " / " + formatTime(max));
			} else if (intent.getAction().equals("com.eldetra.PLAYBACK_CHANGE_STATE")) {
				int state = intent.getIntExtra("state", -1);
				if (state == 1) {
					text_state.setText(R.string.playback_state_playing);
				} else if (state == 2) {
					text_state.setText(R.string.playback_state_paused);
				} else {
					text_state.setText(R.string.playback_state_stopped);
				}
			} else if (intent.getAction().equals("com.eldetra.P2P_REJECT")) {
				finish();
			}
		}
	};

	/** Seconds as mm:ss. */
	private String formatTime(int seconds) {
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * Ends the playback session, once, however the screen is left.
	 */
	private void hangUp() {
		if (isHungUp) {
			return;
		}
		isHungUp = true;
		P2PConnect.setState(P2PConnect.P2P_STATE_NONE);
		P2PHandler.getInstance().reject();
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void finish() {
		hangUp();
		super.finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (isRegFilter) {
			mContext.unregisterReceiver(mReceiver);
			isRegFilter = false;
		}
		hangUp();
	}
}
