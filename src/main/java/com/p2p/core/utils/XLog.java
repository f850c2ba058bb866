/*
 * Sends Log.e calls only while the static toogle switch is on.
 */
package com.p2p.core.utils;

import android.util.Log;

public class XLog {

	static boolean toogle = true;
	
	public static void e(String tag,String msg){
		if(toogle)
			Log.e(tag, msg);
	}

}
