// Stand-in for Xiaomi's statistics SDK: its server can't be had, so each recorded event is
// written to the log (tag "MiStat") with its values.
package com.xiaomi.mistatistic.sdk;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

/**
 * Every method only logs; page timing keeps a single page and its start time in static fields, so
 * each recordPageStart overwrites the one before.
 */
public class MiStatInterface {
	public static final String TAG = "MiStat";
	private static String page;
	private static long pageStart;

	public static void initialize(Context context, String appId, String appKey, String channel) {
		Log.i(TAG, "initialize " + appId + " " + channel);
	}

	public static void setUploadPolicy(int policy, long interval) {
		Log.i(TAG, "uploadPolicy " + policy + " " + interval);
	}

	public static void enableExceptionCatcher(boolean enable) {
		if (!enable) {
			return;
		}
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable e) {
				Log.e(TAG, "exception " + e);
				if (previous != null) {
					previous.uncaughtException(thread, e);
				}
			}
		});
	}

	public static void recordPageStart(Context context, String key) {
		page = key;
		pageStart = SystemClock.elapsedRealtime();
		Log.i(TAG, "pageStart " + key);
	}

	public static void recordPageEnd() {
		Log.i(TAG, "pageEnd " + page + " " + (SystemClock.elapsedRealtime() - pageStart) + "ms");
	}

	public static void recordCountEvent(String category, String key) {
		Log.i(TAG, "count " + category + " " + key);
	}

	public static void recordStringPropertyEvent(String category, String key, String value) {
		Log.i(TAG, "property " + category + " " + key + "=" + value);
	}

	public static void recordCalculateEvent(String category, String key, long value) {
		Log.i(TAG, "calculate " + category + " " + key + " " + value);
	}
}
