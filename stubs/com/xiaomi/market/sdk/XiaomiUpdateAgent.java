// Stand-in for Xiaomi's update agent: with no market server to ask, a check reports the installed
// version as current (log tag "XiaomiUpdate"), and is skipped off Wi-Fi when told to check only
// on Wi-Fi.
package com.xiaomi.market.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class XiaomiUpdateAgent {
	public static final String TAG = "XiaomiUpdate";
	private static boolean onlyWifi;

	public static void setCheckUpdateOnlyWifi(boolean only) {
		onlyWifi = only;
	}

	public static void update(Context context) {
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		if (onlyWifi && (network == null || network.getType() != ConnectivityManager.TYPE_WIFI)) {
			Log.i(TAG, "skipped: not on Wi-Fi");
			return;
		}
		try {
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			Log.i(TAG, "current: " + version);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "not installed: " + context.getPackageName());
		}
	}
}
