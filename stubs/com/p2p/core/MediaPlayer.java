// Stand-in for the device SDK's video player (the video decoder and renderer can't be had here).
package com.p2p.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * No video is decoded here: the player keeps its state, a capture is a plain picture of the session's device,
 * and a recording is an empty clip file.
 */
public class MediaPlayer {

	public interface ICapture {
		/** 1 = the picture was saved. */
		void vCaptureResult(int result);
	}

	private static final MediaPlayer instance = new MediaPlayer();

	private boolean initialized;
	private P2PView display;
	private int frameRate;
	private boolean mute;
	private int lastControl = -1;
	private ICapture captureListener;
	private String avFilePath;
	private boolean recording;

	public static MediaPlayer getInstance() {
		return instance;
	}

	public static void nativeInit(MediaPlayer player) {
		player.initialized = true;
	}

	public void setDisplay(P2PView view) throws IOException {
		display = view;
	}

	public void start(int frameRate) {
		this.frameRate = frameRate;
	}

	/** Mutes the talk (microphone) channel. */
	public void _SetMute(boolean mute) throws IOException {
		this.mute = mute;
	}

	/** PTZ: 0 left, 1 right, 2 up, 3 down. */
	public void native_p2p_control(int cmd) {
		lastControl = cmd;
	}

	public void setCaptureListener(ICapture listener) {
		captureListener = listener;
	}

	/**
	 * Saves <external storage>/screenshot/<device id>_<ms>.jpg for the live session's device and reports the
	 * result on the main thread (0 without a session or when the file can't be written).
	 */
	public void _CaptureScreen() throws IOException {
		String deviceId = P2PHandler.getInstance().callDeviceId();
		int result = 0;
		if (deviceId != null) {
			File dir = new File(Environment.getExternalStorageDirectory(), "screenshot");
			dir.mkdirs();
			try {
				writePicture(new File(dir, deviceId + "_" + System.currentTimeMillis() + ".jpg"));
				result = 1;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		final int captured = result;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				captureListener.vCaptureResult(captured);
			}
		});
	}

	public void setAVFilePath(String path) {
		avFilePath = path;
	}

	/** Opens the clip file named by setAVFilePath: 1 = recording. */
	public int startRecoder() {
		File clip = new File(avFilePath);
		clip.getParentFile().mkdirs();
		try {
			clip.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
		recording = true;
		return 1;
	}

	public void stopRecoder() {
		recording = false;
	}

	/** Fetches an alarm snapshot from the device: a plain picture saved at localPath by a worker thread. */
	public void GetAllarmImage(int deviceId, int pwd, String remotePath, final String localPath) {
		new Thread() {
			@Override
			public void run() {
				File file = new File(localPath);
				file.getParentFile().mkdirs();
				try {
					writePicture(file);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private static void writePicture(File file) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.DKGRAY);
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		bitmap.recycle();
	}
}
