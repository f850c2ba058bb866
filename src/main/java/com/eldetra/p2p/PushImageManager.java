/*
 * Coordinates alarm images with one shared instance. P2PConnect queues each new AlarmRecord, and
 * P2PListener calls updateNewPushSession per image name, which expires records older than a
 * minute, rejects names it has seen and starts a thread that polls for the file. When the file
 * appears, the device's queued records get its name and a database update, the image is copied as
 * the device head and the listener gets the bitmap on the main thread. If it never appears, the
 * device's previous image is reported as a failure.
 */
package com.eldetra.p2p;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.eldetra.db.AccountPersist;
import com.eldetra.db.AlarmRecord;
import com.eldetra.db.DataManager;
import com.eldetra.global.App;
import com.eldetra.utils.ImageUtils;
import com.eldetra.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushImageManager {
	private static PushImageManager mPushImageManager = null;
	/**
	 * Keyed by device id; each entry's lastFileName survives between sessions as the fallback
	 * image.
	 */
	private Map<String, FileCache> cacheFile = new HashMap<String, PushImageManager.FileCache>();
	/**
	 * Names are only added, so each name starts at most one download for the life of this
	 * instance.
	 */
	private List<String> cacheName = new ArrayList<String>();
	/**
	 * Bound to the main looper, so listener callbacks run on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Records waiting for an image; a record leaves when an image for its device arrives or once
	 * it is at least 60 s old.
	 */
	private ArrayList<AlarmRecord> pushStack = new ArrayList<AlarmRecord>();
	public static PushImageManager getInstance(Context context){
		if(mPushImageManager == null){
			synchronized (PushImageManager.class) {
				if(mPushImageManager == null){
					mPushImageManager = new PushImageManager();
				}
			}
		}
		return  mPushImageManager;
	}
	
	private class GetImageRunnable implements Runnable{
		public FileCache fileCache;
		public GetImageRunnable(FileCache fileCache){
			this.fileCache = fileCache;
		}
		@Override
		public void run() {
			
			boolean flag = true;
			int reGetCount = 0;
			while(flag){
				File file = new File(Environment.getExternalStorageDirectory() + "/AlyBell/pushImage" + "/" +fileCache.newFileName);
				if (file.exists()) {
					//延迟一点
					try {
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					// This name becomes the fallback for the next session of this device that
					// times out.
					fileCache.lastFileName = fileCache.newFileName;
					cacheFile.put(fileCache.deviceId, fileCache);
					// Every record of this device still queued gets this file name and leaves the
					// queue.
					updatePushStack(fileCache.deviceId, fileCache.newFileName);
					
					// The image is also stored as the head picture of the device under the current
					// account.
					Utils.copyFile(Environment.getExternalStorageDirectory() + "/AlyBell/pushImage" + "/" +fileCache.newFileName, Environment.getExternalStorageDirectory() + "/screenshot/tempHead/" + AccountPersist.threeNum + "/" + fileCache.deviceId +".jpg", true);
					
					Intent intent1 = new Intent();
					intent1.setAction("com.eldetra.REFRESH_ALARMING");
					App.application.sendBroadcast(intent1);
					
					final Bitmap bitmap = ImageUtils.getBitmap(file);
					if(bitmap != null && mOnPushImageListener != null){
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mOnPushImageListener.onPushSuccess(bitmap);
							}
						});
					}
					return;
				}else{
					// The file is checked five times with 1 s pauses between the first four, so a
					// failure is reported after about 4 s.
					if(++reGetCount < 5){
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}else{
						// On timeout, the previous image for the device is passed to onPushFailed;
						// if none exists, nothing is reported.
						File lastFile = new File(Environment.getExternalStorageDirectory() + "/AlyBell/pushImage" + "/" +fileCache.lastFileName);
						if(lastFile.isFile()){
							final Bitmap lastBitmap = ImageUtils.getBitmap(lastFile);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if(mOnPushImageListener != null){
										mOnPushImageListener.onPushFailed(lastBitmap);
									}
								}
							});
						}
						return;
					}
				}
			}
			
		}
	};
	
	private synchronized void updatePushStack(){
		//去除超时的推送，1分钟内
		List<AlarmRecord> keptRecords = new ArrayList<AlarmRecord>();
		for (AlarmRecord alarmRecord : pushStack) {
			long alarmTime = Long.parseLong(alarmRecord.alarmTime);
			long nowTime = System.currentTimeMillis();
			// Example: a record stamped at t is kept at t+59999 and dropped at t+60000.
			if(nowTime - alarmTime < 1000 * 60){
				keptRecords.add(alarmRecord);
			}
		}
		pushStack.clear();
		pushStack.addAll(keptRecords);
	}
	
	public synchronized void pushAlarmRecord(AlarmRecord record){
		pushStack.add(record);
	}
	
	private synchronized void updatePushStack(String deviceId, String fileName){
		List<AlarmRecord> keptRecords = new ArrayList<AlarmRecord>();
		for (AlarmRecord alarmRecord : pushStack) {
			// Records of other devices stay queued; every queued record of this device gets the
			// same file name, whichever alarm it came from.
			if(!alarmRecord.deviceId.equals(deviceId)){
				keptRecords.add(alarmRecord);
				continue;
			}
			alarmRecord.imageName = fileName;
			DataManager.updateAlarmRecord(App.application, alarmRecord);
		}
		pushStack.clear();
		pushStack.addAll(keptRecords);
	}
	
	public boolean updateNewPushSession(String deviceId,String newName){
		//先更新当前的推送。
		updatePushStack();
		
		boolean result = false;
		// A name seen before returns false and starts no thread.
		if(cacheName.contains(newName)){
			return result;
		}
		cacheName.add(newName);
		
		// An existing entry is reused so that its lastFileName is kept as the fallback.
		FileCache tempCache = cacheFile.get(deviceId);
		if(tempCache == null){
			tempCache = new FileCache();
			tempCache.deviceId = deviceId;
		}
		tempCache.newFileName = newName;
		this.cacheFile.put(deviceId, tempCache);
		result = true;
		//开启线程获取相应的头像。
		new Thread(new GetImageRunnable(tempCache)).start();
		return result;
	}
	
	public class FileCache{
		public String deviceId = "";
		public String lastFileName = "";
		public String newFileName = "";
	}
	
	/**
	 * A single listener, replaced by each setOnPushImageListener call; when it is null, results
	 * are not delivered.
	 */
	OnPushImageListener mOnPushImageListener;
	public interface OnPushImageListener{
		public void onPushSuccess(Bitmap bitmap);
		public void onPushFailed(Bitmap bitmap);
	}

	public  void setOnPushImageListener(OnPushImageListener listener){
		mOnPushImageListener = listener;
	}
}
