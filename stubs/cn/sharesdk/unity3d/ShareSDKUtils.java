// Stand-in for ShareSDK's Unity bridge (not rebuilt): prepare() logs that the bridge is ready.
package cn.sharesdk.unity3d;

import android.util.Log;

public class ShareSDKUtils {
	public static void prepare() {
		Log.i("ShareSDK", "prepare");
	}
}
