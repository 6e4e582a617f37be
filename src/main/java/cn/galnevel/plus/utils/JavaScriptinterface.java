/*
 * Bridge object whose callNativeAlbum method opens the multi-picture activity from the Activity it
 * was built with.
 */
package cn.galnevel.plus.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.galnevel.plus.HtmlMorePictureActivity;

public class JavaScriptinterface {

	private Context mContext;
	Activity activity;

	public JavaScriptinterface(Context c) {
		mContext = c;
		// The cast throws ClassCastException unless the given Context is an Activity, which
		// startActivity below relies on.
		activity = (Activity) c;

	}

	public void callNativeAlbum() {
		Intent intent = new Intent();
		intent.setClass(mContext, HtmlMorePictureActivity.class);
		intent.putExtra("maxCount", 6);
		activity.startActivity(intent);
	}

}
