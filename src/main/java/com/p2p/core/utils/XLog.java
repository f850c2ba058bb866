package com.p2p.core.utils;

import android.util.Log;

public class XLog {

	static boolean toogle = true;
	
	public static void e(String msg,String msg2){
		if(toogle)
			Log.e(msg, msg2);
	}

}
