/*
 * Receives the IP2P callbacks of the com.p2p.core library and routes them into the app. Call,
 * reject, accept, ready and alarm events go to P2PConnect, with reject codes first turned into
 * string resources. Mask, playback, resolution and monitor-count callbacks become broadcasts. A
 * timed alarm passes a chain of checks on the date, path, existing file and name before
 * PushImageManager starts a session and MediaPlayer downloads the image into the local folder that
 * the session thread polls.
 */
package com.eldetra.p2p;

import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.p2p.core.MediaPlayer;
import com.p2p.core.P2PInterface.IP2P;
import com.eldetra.R;
import com.eldetra.global.App;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class P2PListener implements IP2P{

	@Override
	public void vCalling(boolean isOutCall, String threeNumber, final int type) {
		// Only outgoing calls are forwarded; incoming calls are ignored here.
		if(isOutCall){
			P2PConnect.vCalling(true, type);
		}
	}

	@Override
	public void vReject(int reason_code) {
		// Codes outside 0 to 14 leave the reason empty, and it is still forwarded and broadcast.
		String reason = "";
		switch (reason_code) {
		case 0:
			reason = App.application.getResources().getString(R.string.pw_incrrect);
			break;
		case 1:
			reason = App.application.getResources().getString(R.string.busy);
			break;
		case 2:
			reason = App.application.getResources().getString(R.string.none);
			break;
		case 3:
			reason = App.application.getResources().getString(R.string.id_disabled);
			break;
		case 4:
			reason = App.application.getResources().getString(R.string.id_overdate);
			break;
		case 5:
			reason = App.application.getResources().getString(R.string.id_inactived);
			break;
		case 6:
			reason = App.application.getResources().getString(R.string.other_offline);
			break;
		case 7:
			reason = App.application.getResources().getString(R.string.powerdown);
			break;
		case 8:
			reason = App.application.getResources().getString(R.string.nohelper);
			break;
		case 9:
			reason = App.application.getResources().getString(R.string.hungup);
			break;
		case 10:
			reason = App.application.getResources().getString(R.string.timeout);
			break;
		case 11:
			reason = App.application.getResources().getString(R.string.no_body);
			break;
		case 12:
			reason = App.application.getResources().getString(R.string.internal_error);
			break;	
		case 13:
			reason = App.application.getResources().getString(R.string.conn_fail);
			break;
		case 14:
			reason = App.application.getResources().getString(R.string.not_support);
			break;		
		}
		
		P2PConnect.vReject(reason);
	}

	@Override
	public void vAccept(int peer_type, int video_state) {
		P2PConnect.vAccept();
	}

	@Override
	public void vConnectReady() {
		P2PConnect.vConnectReady();
	}
	
	@Override
	public void vRecvAudioVideoData(byte[] AudioBuffer, int AudioLen,
			int AudioFrames, long AudioPTS, byte[] VideoBuffer, int VideoLen,
			long VideoPTS) {
		
	}
	
	@Override
	public void vAllarming(String deviceId, int type, boolean isSupportExternAlarm, int iGroup,
			int iItem, boolean isSurpportDelete) {
		// Type 251 produces no record or broadcast; the image name starts empty and is filled by
		// PushImageManager when an image for the device lands.
		if(type != 251){
			P2PConnect.vAllarming(Integer.parseInt(deviceId), type, isSupportExternAlarm, iGroup, iItem, "");
		}
	}
	
	@Override
	public void vChangeVideoMask(int flag) {
		Intent it = new Intent("com.eldetra.P2P_CHANGE_IMAGE_TRANSFER");
		it.putExtra("state", flag);
		App.application.sendBroadcast(it);
	}
	
	@Override
	public void vRetPlayBackPos(int Len, int pos) {
		Intent it = new Intent();
		it.setAction("com.eldetra.PLAYBACK_CHANGE_SEEK");
		it.putExtra("max", Len);
		it.putExtra("current", pos);
		App.application.sendBroadcast(it);
	}
	
	@Override
	public void vRetPlayBackStatus(int flag) {

		Intent it = new Intent();
		it.setAction("com.eldetra.PLAYBACK_CHANGE_STATE");
		it.putExtra("state", flag);
		App.application.sendBroadcast(it);
	}
	
	@Override
	public void vGXNotifyFlag(int flag) {
		
	}
	@Override
	public void vRetPlaySize(int width, int height) {
		Log.e("my", "vRetPlaySize:"+width+"-"+height);
		Intent it = new Intent();
		it.setAction("com.eldetra.P2P_RESOLUTION_CHANGE");
		
		// 1280 maps to mode 7, 640 to 5 and 320 to 6; any other width is broadcast without a
		// "mode" extra, leaving receivers on their default.
		if(width == 1280){
			it.putExtra("mode", 7);
		}else if(width == 640){
			it.putExtra("mode", 5);
		}else if(width == 320){
			it.putExtra("mode", 6);
		}
		App.application.sendBroadcast(it);
	}
	
	@Override
	public void vRetPlayNumber(int number) {
		Log.e("my", "vRetPlayNumber:"+number);
		Intent it = new Intent();
		it.setAction("com.eldetra.P2P_MONITOR_NUMBER_CHANGE");
		it.putExtra("number", number);
		App.application.sendBroadcast(it);
	}
	
	@Override
	public void vAllarmingWitghTime(String deviceId, int type, boolean isSupportExternAlarm, int iGroup, int iItem,
			int imagecounts, String imagePath, String capName, String dbName) {
		// The folder is created before any check, so it exists even when this alarm is then
		// rejected.
		File file = new File(Environment.getExternalStorageDirectory() + "/AlyBell/pushImage");
		if(!file.exists()){
			file.mkdirs();
		}
		
		// imagePath must begin with today's date as yyyy-MM-dd, otherwise no image is fetched.
		if(!validateTime(imagePath)){
			return;
		}
		
		// fullPath names the remote source; the local name adds the device id, e.g. device "123"
		// and dbName "abc" give "123_abc01.jpg".
		String fullPath = capName+dbName+"01.jpg";
		String newFileName = deviceId+"_"+dbName+"01.jpg";
		// A name whose canonical path leaves the folder, such as one built from a dbName holding
		// "../", is refused.
		if(!isInsideFolder(file, newFileName)){
			return;
		}
		
		//防止重复下载
		File pushImageFile = new File(Environment.getExternalStorageDirectory() + "/AlyBell/pushImage" + "/" +newFileName);
		// An existing file means this image was already fetched.
		if(pushImageFile.exists()){
			return;
		}
		
		if("".equals(capName)){
			return;
		}
		
		Log.e("my", type+" "+"vAllarmingWitghTime:"+fullPath);
		// The download starts only when the manager accepts the name as new; its thread then waits
		// for exactly this destination file.
		if(PushImageManager.getInstance(App.application).updateNewPushSession(deviceId, newFileName)){
			MediaPlayer.getInstance().GetAllarmImage(Integer.parseInt(deviceId), 888888, fullPath, file.getPath() +"/" +newFileName);
		}
	}
	
	@Override
	public void vRetRTSPNotify(String peerName) {
		
	}
	
	private boolean isInsideFolder(File folder, String name) {
		try {
			String base = folder.getCanonicalPath();
			String target = new File(folder, name).getCanonicalPath();
			// Appending the separator keeps out both the folder itself and siblings sharing its
			// prefix, such as a folder named pushImage2.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Compares the first three dash-separated fields of imagePath with today's date as yyyy-MM-dd.
	 * Input that is null or has fewer than three fields throws inside the try and yields false.
	 */
	private boolean validateTime(String imagePath) {
		boolean result = false;
		try {
			SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
			Date dt = null;
			
			try {
				dt = new Date(System.currentTimeMillis());
			} catch (Exception e1) {
				
			}
			
			String today = "";
			if(dt != null){
				today = sd.format(dt);
			}
			
			String[] datas = imagePath.split("-");
			String imageDate = datas[0] + "-" + datas[1] + "-"+ datas[2];
			
			// Only the first three fields count, so "a-b-c-d" is compared as "a-b-c"; if the date
			// could not be made, today stays empty and never matches.
			result = today.equals(imageDate);
		} catch (Exception e) {
			result = false;
		}

		return result;
	}
}
