/*
 * Hosts the Unity player and gives Unity a set of native calls. Most calls report back through
 * UnityPlayer.UnitySendMessage to the object named in UnityConfig.GameObject. The calls cover
 * picking, cropping and rounding an avatar image, recording and playing voice clips, third-party
 * login, push, stats, update checks and an avatar upload. Recording shares mRecorder and
 * myRecAudioFile across startVoice, stopVoice and deleteRecorderFile. Login shares plat between
 * thirdLogin and handleMessage. Playback shares mPlayer, which onCreate creates together with
 * mContext and handler, so onCreate must run before any of these calls.
 */
package cn.galnevel.plus;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import cn.galnevel.plus.thirdlogin.OnLoginListener;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.xiaomi.market.sdk.XiaomiUpdateAgent;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The activity is its own login listener and its own Handler.Callback. Login SDK callbacks that
 * arrive on any thread are posted as messages and handled in handleMessage on the thread that
 * built handler in onCreate.
 */
public class MainActivity extends UnityPlayerActivity implements PlatformActionListener , Handler.Callback {

	private Context mContext = null;
	private Uri originalUri;
	private Bitmap bt;
	private final String IMAGE_TYPE = "image/*";
	/**
	 * PICTURE and IMAGE_CODE are the request codes seen in onActivityResult: 0 marks a picked
	 * image and 1 marks the crop result.
	 */
	private final int PICTURE = 1;
	private final int IMAGE_CODE = 0;
	// 应用ID
	private String appId;
	// AppKey
	private String appKey;
	/**
	 * startVoice creates this directory when needed and writes each recording into it as a temp
	 * file.
	 */
	private String path = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/FindChat/voice/";
	private Handler handler;
	// share sdk
	private static final int MSG_SMSSDK_CALLBACK = 1;
	/**
	 * onCancel, onError and onComplete post these codes, and each code picks a branch in
	 * handleMessage.
	 */
	private static final int MSG_AUTH_CANCEL = 2;
	private static final int MSG_AUTH_ERROR = 3;
	private static final int MSG_AUTH_COMPLETE = 4;
	/**
	 * stopVoice computes the recording length into TMinute and TSecend. It uses only the
	 * wall-clock minute and second kept in the fields below, which suffices because startVoice
	 * caps a recording at 60 seconds.
	 */
	private int TSecend;
	private int TMinute;
	private int startS;
	private int startM;
	private int endS;
	private int endM;
	/**
	 * A new recorder is made for each recording and is set back to null once it has been stopped
	 * and released.
	 */
	private MediaRecorder mRecorder = null;
	/**
	 * playVoice and playMediaRecordFile share this player. The listeners set in onCreate replace
	 * it with a new instance after a clip ends or fails.
	 */
	private MediaPlayer mPlayer = null;
	private File myRecAudioFile = null;
	/**
	 * Only the max-duration listener in startVoice changes this flag; it sets it to false.
	 */
	private Boolean underMaxDuration = true;
	/**
	 * thirdLogin sets this field, and handleMessage later reads the signed-in user from it, so a
	 * login has to start through thirdLogin.
	 */
	Platform plat;
	private OnLoginListener signupListener;

	public void setOnLoginListener(OnLoginListener l) {
		this.signupListener = l;
	}

	/**
	 * Every value other than "qq" after trimming selects WeChat. For example, " qq " gives QQ, but
	 * "QQ" gives WeChat because equals is case-sensitive.
	 */
	private void thirdLogin(String platform) {
		ShareSDK.initSDK(mContext);
		if (!platform.trim().equals("qq")) {
			plat = ShareSDK.getPlatform(MainActivity.this, Wechat.NAME);
			authorize(plat);
		} else {
			plat = ShareSDK.getPlatform(MainActivity.this, QQ.NAME);
			authorize(plat);
		}
	}

	/**
	 * showUser(null) requests the current user's info, so the result returns through onComplete,
	 * onCancel or onError with ACTION_USER_INFOR. That is why the listener has to be set first.
	 */
	private void authorize(Platform plat) {
		plat.setPlatformActionListener(this);
		plat.SSOSetting(false);
		plat.showUser(null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// The handler is built here on the main thread, with this activity as its callback, so
		// handleMessage runs there and can show Toasts.
		handler = new Handler(this);
		mPlayer = new MediaPlayer();
		Log.d("AndroidPlugin", "onCreate called!");

		// After each finished clip the player is released and replaced, so the next play call
		// starts from a fresh instance.
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer arg0) {
				try {
					mPlayer.release();
					mPlayer = new MediaPlayer();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
				try {
					mPlayer.release();
					mPlayer = new MediaPlayer();
				} catch (Exception e) {
					e.printStackTrace();
				}

				return false;
			}
		});
	}

	/**
	 * 资源播放
	 * 
	 * @param path
	 */
	public void playVoice(final String path) {

		// prepare() blocks until the source is ready, so each call runs on a new thread against
		// the shared mPlayer.
		new Thread() {
			public void run() {
				super.run();
				try {
					mPlayer.reset();
					try {
						// Failures from setDataSource are only logged, so prepare() still runs and
						// its error is caught below.
						mPlayer.setDataSource(path);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					mPlayer.prepare();
					mPlayer.start();
				} catch (IOException e) {

				} catch (IllegalStateException e) {
					// 数据源没设上（文件不存在或打不开）时prepare()会抛出
					e.printStackTrace();
				}
			}
		}.start();
	}

	@Override
	public void onBackPressed() {
		// 重写此方法为屏蔽返回键事件
	}

	/**
	 * Nearly every UnitySendMessage in this class targets the name stored here, so Unity should
	 * set it before calling any method that reports back.
	 */
	public void setAndroidGameObject(String GameObjectName) {
		UnityConfig.GameObject = GameObjectName;
	}

	public String getAndroidGameObject() {
		return UnityConfig.GameObject;
	}

	/*
	 * 调用系统相册 isCircle = true为圆图，否则为方图
	 */
	public void callSystemPhoto(boolean isCircle) {
		// SelectOneActivity receives the isCircle flag as an extra; the picking and saving happen
		// in that activity.
		Intent in = new Intent();
		in.setClass(MainActivity.this, SelectOneActivity.class);
		in.putExtra("isCircle", isCircle);
		startActivity(in);
	}

	public void callMoreSystemPhoto(int count, String id, String path) {
		// Counts below one are raised to one, so both 0 and -3 become 1.
		if (count < 1)
			count = 1;
		Intent in = new Intent();
		in.setClass(MainActivity.this, HtmlMorePictureActivity.class);
		in.putExtra("maxCount", count);
		in.putExtra("playId", id);
		in.putExtra("path", path);
		startActivity(in);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ContentResolver resolver = getContentResolver();
		switch (requestCode) {
		// The picked image's uri is passed to the system crop action. The crop is 1:1 at 200 by
		// 200 pixels, and its result comes back with request code PICTURE.
		case IMAGE_CODE:
			try {
				originalUri = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = managedQuery(originalUri, proj, null, null,
						null);
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				cursor.getString(column_index);
			} catch (Exception e) {
			}

			Intent intent = new Intent();
			intent.setAction("com.android.camera.action.CROP");
			intent.setDataAndType(originalUri, "image/*");
			intent.putExtra("crop", "true");
			// aspectX aspectY 是宽高的比例
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			// outputX,outputY 是剪裁图片的宽高
			intent.putExtra("outputX", 200);
			intent.putExtra("outputY", 200);
			// With return-data set to true, the cropped bitmap arrives inline in the "data" extra
			// that is read below.
			intent.putExtra("return-data", true);
			startActivityForResult(intent, PICTURE);
			break;
		}
		// A cancelled crop does not save anything.
		if (PICTURE == requestCode && resultCode == RESULT_OK) {
			// The cropped bitmap is saved as avatar.png through saveMyBitmap.
			bt = data.getParcelableExtra("data");
			try {
				saveMyBitmap("avatar", bt);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// 保存图片，并把所在目录发给Unity
	public void saveMyBitmap(String bitName, Bitmap bitmap) throws IOException {
		// The file is written as bitName plus ".png" in this directory and replaces any file of
		// the same name. Unity receives the directory path, not the file path, so the receiver has
		// to append the name.
		String path = Environment.getExternalStorageDirectory().toString()
				+ "/Android/data/cn.galnevel.findchat/cache/tmp/";
		File f = new File(path);
		if (!f.exists()) {
			f.mkdirs();
		}
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f.getPath() + "/" + bitName + ".png");
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!UnityConfig.DEBUG) {
			UnityPlayer.UnitySendMessage(UnityConfig.GameObject, "getPhoto", path);
		}
	}

	public String getAppName() {
		return "FindChat";
	}

	public void invokeUnity(String mStr) {
		// mStr is not used. The message always goes to the object "Main Camera" with an empty
		// argument.
		UnityPlayer.UnitySendMessage("Main Camera", "SetCameraColor", "");
	}

	public void startWebView(String mUrl) {
		// startWebView and webPage both open WebViewActivity with only the url; the other extras
		// are null.
		callWebView(mUrl, null, null, null, null);
	}

	public void showDialog(final String mTitle, final String mContent) {

		// The dialog is built and shown on the UI thread, so this method can be called from any
		// thread.
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(mContext);
				mBuilder.setTitle(mTitle).setMessage(mContent)
						.setPositiveButton("OK", null);
				mBuilder.show();
			}
		});

	}

	public void setVibrator() {
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// The device vibrates for 1000 ms, which is one second.
		vibrator.vibrate(1000);
	}

	public void showToast(String mContent) {
		Toast.makeText(mContext, mContent, Toast.LENGTH_LONG).show();
	}

	public void returnXY() {

	}

	public void dateReturn(boolean h, boolean min, boolean sec) {

		Intent in = new Intent();
		// The h, min and sec flags go to DatePickerActivity as extras. The entry animation is
		// looked up by its resource name through Util, and 0 means no exit animation.
		in.setClass(mContext, DatePickerActivity.class);

		in.putExtra("h", h);
		in.putExtra("min", min);
		in.putExtra("sec", sec);

		startActivity(in);
		overridePendingTransition(Util.getAnimResIDByName(mContext, "dateanim"), 0);
	}

	public void returnAndroidPhoneInfo() {
		StringBuffer returnAndroidPhoneInfo = new StringBuffer();
		// The reply joins three fields with commas: model, SDK level and the id from getMyUUID. A
		// model "X" on SDK 28 gives "X,28,<uuid>".
		returnAndroidPhoneInfo.append(Build.MODEL).append(",")
				.append(Build.VERSION.SDK_INT).append(",")
				.append(getMyUUID());

		String trans = returnAndroidPhoneInfo.toString();
		if (!UnityConfig.DEBUG) {
			UnityPlayer.UnitySendMessage(UnityConfig.GameObject,
					"returnAndroidPhoneInfo", trans);

		}
	}

	private String getMyUUID() {

		TelephonyManager tm = (TelephonyManager) this.getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);

		String tmDevice, tmSerial, androidId;
		// Prefixing with "" turns a null id into the text "null", so hashCode is never called on
		// null.
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = ""
				+ Settings.Secure.getString(
						getContentResolver(),
						Settings.Secure.ANDROID_ID);

		// The high 64 bits are the hash of the Android id. The low 64 bits combine the device-id
		// hash, shifted into the upper 32 bits, with the SIM serial hash. The same three values
		// always give the same UUID.
		UUID deviceUuid = new UUID(androidId.hashCode(),

		((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());

		String uniqueId = deviceUuid.toString();
		Log.e("debug", "uuid=" + uniqueId);

		return uniqueId;
	}

	/**
	 * 开始录音
	 */
	private synchronized void startVoice() {

		Calendar c = Calendar.getInstance();
		// The start minute and second are saved before the recorder is set up; stopVoice subtracts
		// them from the end time.
		startM = c.get(Calendar.MINUTE);
		startS = c.get(Calendar.SECOND);

		try {
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			mRecorder.setMaxDuration(60000);// 设置最大录音时间为60秒
			// errorListener resets the recorder if recording fails.
			mRecorder.setOnErrorListener(errorListener);
			File fpath = new File(path);
			fpath.mkdirs();
			// createTempFile picks a unique name such as Audio…mp3 in the voice directory, so
			// recordings never overwrite each other.
			myRecAudioFile = File.createTempFile("Audio", ".mp3", fpath);
			mRecorder.setOutputFile(myRecAudioFile.getAbsolutePath());
			mRecorder.prepare();
			mRecorder.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// This listener stops a recording that reaches the 60-second cap by calling stopVoice
		// itself.
		mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

			@Override
			public void onInfo(MediaRecorder arg0, int arg1, int arg2) {
				// 达到最大录音时长时自动停止
				if (arg1 == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
					underMaxDuration = false;
					stopVoice();
				}
			}
		});
	}

	/**
	 * 停止录音
	 */
	private void stopVoice() {

		// The error listener is cleared first so that errorListener cannot reset the recorder
		// while it is stopping.
		mRecorder.setOnErrorListener(null);
		mRecorder.setPreviewDisplay(null);
		Calendar c = Calendar.getInstance();
		endM = c.get(Calendar.MINUTE);
		endS = c.get(Calendar.SECOND);
		Log.e("endS", endS + "");
		if (endM == startM) {
			TMinute = 0;
			TSecend = endS - startS;
		} else if (endM > startM) {
			if (endS < startS) {
				TMinute = endM - startM - 1;
				TSecend = endS - (startS - 60);
			} else {
				TMinute = endM - startM;
				TSecend = endS - startS;
			}
		} else if (endM < startM) {
			if (endS < startS) {
				TMinute = endM - (startM - 60) - 1;
				TSecend = endS - (startS - 60);
			} else {
				TMinute = endM - (startM - 60);
				TSecend = endS - startS;
			}
		}

		Log.e("TSecend", TSecend + "");
		// The whole length is tested, so a recording of 1'00" is kept.
		if (TMinute * 60 + TSecend < 1.1) {
			// A total of 0 or 1 second counts as too short, while 2 seconds or more is kept.
			Toast.makeText(mContext, "时间太短", Toast.LENGTH_SHORT).show();
			if (mRecorder != null) {
				mRecorder.setOnErrorListener(null);
				mRecorder.setPreviewDisplay(null);
				try {
					// stop() can throw when nothing usable was recorded; each catch then drops the
					// partial file, and the recorder is kept in the field. A released recorder is
					// cleared, so deleteRecorderFile() does not stop it again.
					mRecorder.stop();
					mRecorder.release();
					mRecorder = null;

				} catch (IllegalStateException e) {
					myRecAudioFile.delete();
				} catch (RuntimeException e) {
					myRecAudioFile.delete();
				} catch (Exception e) {
					myRecAudioFile.delete();
				}
			}
		} else {
			// For a kept recording, errors from stop and release are ignored, and Unity receives
			// the file's absolute path under "voicePath" when UnityConfig.DEBUG is false.
			mRecorder.setOnErrorListener(null);
			mRecorder.setPreviewDisplay(null);
			try {
				mRecorder.stop();
				mRecorder.release();
				mRecorder = null;
			} catch (IllegalStateException e) {
			} catch (RuntimeException e) {
			} catch (Exception e) {
			}
			if (!UnityConfig.DEBUG) {
				UnityPlayer.UnitySendMessage(UnityConfig.GameObject,
					"voicePath", myRecAudioFile.getAbsolutePath());
			}
		}
	}

	MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
		public void onError(MediaRecorder mr, int what, int extra) {
			if (mr != null) {
				try {
					// reset() returns the recorder to its idle state, and any exception it throws
					// is ignored.
					mr.reset();
				} catch (IllegalStateException ex) {

				} catch (Exception ine) {

				}
			}
		}
	};

	public void deleteRecorderFile() {
		// This acts only while a recording file exists and mRecorder is still set, that is, during
		// a recording. A stop that succeeds in stopVoice clears mRecorder, so a kept file is never
		// deleted here.
		if (myRecAudioFile != null && myRecAudioFile.exists() && mRecorder != null) {
			mRecorder.stop();
			mRecorder = null;
			myRecAudioFile.delete();
		}
	}

	/**
	 * 播放录音
	 * 
	 * @param mPath
	 */
	public void playMediaRecordFile(final String mPath) {
		new Thread() {
			public void run() {
				super.run();
				try {
					mPlayer.reset();
					try {
						mPlayer.setDataSource(mPath);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					mPlayer.prepare();
					mPlayer.start();
				} catch (IOException e) {

				} catch (IllegalStateException e) {
					// 数据源没设上（文件不存在或打不开）时prepare()会抛出
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * 判断应用是否已安装
	 * 
	 * @param context
	 * @param packageName
	 */
	public boolean checkApkExist(Context context, String packageName) {

		boolean mResult = false;
		// A null or empty package name returns false without a lookup, and NameNotFoundException
		// also gives false.
		if (packageName != null && !"".equals(packageName)) {

			try {

				// The GET_UNINSTALLED_PACKAGES flag also matches packages that were removed but
				// kept their data.
				context.getPackageManager().getApplicationInfo(packageName,
						PackageManager.GET_UNINSTALLED_PACKAGES);
				mResult = true;

			} catch (PackageManager.NameNotFoundException e) {

				mResult = false;

			}
		}
		return mResult;
	}

	public void webPage(String adAddress) {
		callWebView(adAddress, null, null, null, null);
    }

	public void transferPicToCamera(String path) {
		photoThread mThread = new photoThread();
		// The path is set on the thread before start(), so run() sees it.
		mThread.path = path;
		mThread.start();
	}

	class photoThread extends Thread {
		String path;

		public void run() {

			// The source is decoded into memory before the file is deleted, so the copy saved
			// below is all that is left of it. A source that does not decode is kept.
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			File f = new File(path);
			if (bitmap != null && f.exists()) {
				f.delete();
			}
			try {
				// The image is always saved under the same name, so each call replaces the
				// previous screenshot.
				saveUBitmap("FindChat-screenshots", bitmap);
			} catch (IOException e) {

				e.printStackTrace();
			}
		}

	}
	//----------------------------------------------------------------------------------------------
	//third login ,use ShareSDK
	//----------------------------------------------------------------------------------------------
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {
		// Only the user-info action is forwarded. The platform name and the result map travel
		// together in an Object[] for the MSG_AUTH_COMPLETE branch.
		if (action == Platform.ACTION_USER_INFOR) {
			Message msg = new Message();
			msg.what = MSG_AUTH_COMPLETE;
			msg.obj = new Object[] { platform.getName(), res };
			handler.sendMessage(msg);
		}
	}

	public void onCancel(Platform platform, int action) {
		if (action == Platform.ACTION_USER_INFOR) {
			handler.sendEmptyMessage(MSG_AUTH_CANCEL);
		}
	}

	public void onError(Platform platform, int action, Throwable t) {
		if (action == Platform.ACTION_USER_INFOR) {
			handler.sendEmptyMessage(MSG_AUTH_ERROR);
		}
		// The account is removed for an error on any action, not only on user info.
		platform.removeAccount();
		t.printStackTrace();
	}

	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_AUTH_CANCEL: {
			Toast.makeText(MainActivity.this, "取消授权", Toast.LENGTH_SHORT).show();
		}
			break;
		case MSG_AUTH_ERROR: {
			// Clearing the stored account on failure makes the next thirdLogin start a fresh
			// authorization.
			plat.removeAccount();
			Toast.makeText(MainActivity.this, "授权失败", Toast.LENGTH_SHORT).show();
			if (!UnityConfig.DEBUG) {
				UnityPlayer.UnitySendMessage(UnityConfig.GameObject,
						"thirdloginFail", "thirdloginFail");
			}
		}
			break;
		case MSG_AUTH_COMPLETE: {
			Toast.makeText(MainActivity.this, "授权成功", Toast.LENGTH_SHORT).show();
			// The array packed in onComplete holds the platform name at index 0 and the result map
			// at index 1.
			Object[] objs = (Object[]) msg.obj;
			String platform = (String) objs[0];
			HashMap<String, Object> res = (HashMap<String, Object>) objs[1];
			if (signupListener != null) {
				signupListener.onSignin(platform, res);
			}
			// The user fields come from the platform's stored db rather than from res. They are
			// sent as JSON such as {"openId":…,"icon":…,"name":…}.
			String openId = plat.getDb().getUserId();
			String icon = plat.getDb().getUserIcon();
			String name = plat.getDb().getUserName();
			JSONObject person = new JSONObject();
			try {
				person.put("openId", openId);
				person.put("icon", icon);
				person.put("name", name);
			} catch (Exception e) {
			}
			String mSendJson = person.toString();

			if (!UnityConfig.DEBUG) {
				UnityPlayer.UnitySendMessage(UnityConfig.GameObject,
						"thirdloginSuccess", mSendJson);
			}
		}
			break;
		}
		// Returning false lets the Handler also run its own handleMessage after this one.
		return false;
	}

	// 独立显示网页
	public void callWebView(String wUrl,String user,String psd,String playid,String uploadpath) {
		Intent in = new Intent();
		in.setClass(MainActivity.this, WebViewActivity.class);
		in.putExtra("wUrl", wUrl);

		in.putExtra("user", user);
		// The psd argument is stored under the key "admin", so WebViewActivity has to read that
		// key.
		in.putExtra("admin", psd);
		in.putExtra("playid", playid);
		in.putExtra("uploadpath", uploadpath);
		startActivity(in);
	}

	// 保存到相册，通知媒体库扫描，并把文件路径发给Unity
		public void saveUBitmap(String bitName, Bitmap bitmap)
				throws IOException {
			// The file goes to DCIM/Camera, and the media-scan broadcast makes the gallery list
			// it. Unity gets the full path whatever the DEBUG setting. A null bitmap fails at
			// compress, which the catch logs, so nothing is scanned or sent.
			String path = Environment.getExternalStorageDirectory().toString()
					+ "/DCIM/Camera/";
			File f = new File(path);
			if (!f.exists()) {
				f.mkdirs();
			}
			FileOutputStream fOut = null;
			try {
				String p = f.getPath() + "/" + bitName + ".png";
				fOut = new FileOutputStream(p);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				fOut.close();
				File file = new File(p);
				Intent mediaScanIntent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri contentUri = Uri.fromFile(file);
				mediaScanIntent.setData(contentUri);
				sendBroadcast(mediaScanIntent);
				UnityPlayer.UnitySendMessage(UnityConfig.GameObject, "sendpath",
						p);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	//----------------------------------------------------------------------------------------------
	//mistatistic
	//----------------------------------------------------------------------------------------------
	public void initMiStatInterface(String appID,String appKey,String channelId) {
		// Initialization comes before the other stats calls in this section, which depend on it.
		MiStatInterface.initialize(this, appID, appKey, channelId);
		// 上报策略
		MiStatInterface.setUploadPolicy(0, 0);
		// 开启自动捕获异常
		MiStatInterface.enableExceptionCatcher(true);
	}
	
	public void MiStatInterfaceStartStayTime(String key){
		 MiStatInterface.recordPageStart(mContext, key);
	}
	
	public void MiStatInterfaceStopStayTime(){
		 MiStatInterface.recordPageEnd();
	}
	
	public void MisCountAll(String category,String key){
		 MiStatInterface.recordCountEvent(category,key);
	}
	
	public void MisCountFault(String category,String iTestid,String iRetval){
		 MiStatInterface.recordStringPropertyEvent(category,iTestid,iRetval);
	}
	
	public void MisMoneyCount(String category,String key,String price){
		// The price is parsed as a whole number: "12" gives 12, while "12.5" or "" throws
		// NumberFormatException to the caller.
		MiStatInterface.recordCalculateEvent(category, key, Integer.parseInt(price));
	}
	//----------------------------------------------------------------------------------------------
	//checkout update
	//----------------------------------------------------------------------------------------------
	public void checkoutUpdate(){
		// With this setting the update check runs only on Wi-Fi.
		XiaomiUpdateAgent.setCheckUpdateOnlyWifi(true);
		XiaomiUpdateAgent.update(this);
	}
	//----------------------------------------------------------------------------------------------
	//mipush/
	//----------------------------------------------------------------------------------------------
	class RegisterPushThread extends Thread{
		public void run() {
			super.run();
			// The thread reads appId and appKey from the fields, which registerPush sets before
			// starting it.
			MiPushClient.registerPush(mContext, appId, appKey);
		};
	}
	public void registerPush(String appId,String appKey){
		this.appId = appId;
		this.appKey = appKey;
		try {
			new RegisterPushThread().start();
		} catch (Exception e) {
		}
		
	}
	/*
	 * 解注册
	 */
	public void unregisterPush(){
		MiPushClient.unregisterPush(this);
	}
	/*
	 * 设置别名
	 */
	public void setAlias(String alias,String category){
		MiPushClient.setAlias(this, alias, category);
	}
	
	/*
	 * 撤回别名
	 */
	public void unsetAlias(String alias,String category){
		MiPushClient.unsetAlias(this, alias, category);
	}
	
	/*
	 * 注册和取消主题
	 */
	public void subscribe(String topic,String category){
		MiPushClient.subscribe(this, topic, category);
		
	}
	
	public void unsubscribe(String topic,String category){
		MiPushClient.unsubscribe(this, topic, category);
	}
	
	/*
	 * 暂停和恢复推送
	 */
	public void pausePush(String category){
		MiPushClient.pausePush(this, category);
	}
	
	public void resumePush(String category){
		MiPushClient.resumePush(this, category);
	}
	
	/*
	 * 设置消息发送的时间区间
	 */
	public void setAcceptTime(int startHour,int startMin,int endHour,int endMin,String category){
		MiPushClient.setAcceptTime(this, startHour, startMin, endHour, endMin, category);
	}
	
	/*
	 *  获取设置的别名,主题
	 */
	public List<String> getAllAlias(){
		return MiPushClient.getAllAlias(this);
	}
	
	public List<String> getAllTopic(){
		return MiPushClient.getAllTopic(this);
	}
	
	/*
	 *上报message
	 */
	public void reportMessageClicked(String id){
		MiPushClient.reportMessageClicked(this,id);
	}
	
	public void clearNotification(){
		MiPushClient.clearNotification(this);
	}
	
	public void clearNotification(int id){
		MiPushClient.clearNotification(this,id);
	}
	
	public void setLocalNotificationType(int type){
		MiPushClient.setLocalNotificationType(this,type);
	}
	
	public void clearLocalNotificationType(){
		MiPushClient.clearLocalNotificationType(this);
	}
	
	public String getRegId(){
		return MiPushClient.getRegId(this);
	}
	
	//----------------------------------------------------------------------------------------------
	//ossUpload
	//----------------------------------------------------------------------------------------------
	public void uploadIcon(String path){
		
		// The object name is the current milliseconds followed by a random number from 0 to 9998
		// with no padding. For example, 1000 ms and 42 give "100042.png".
		final String objectName = System.currentTimeMillis()+""+(new Random().nextInt(9999)) +".png";
		/* 初始化明文AK/SK凭证 */
		OSSCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider("YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET");
		/* 配置类 */
		ClientConfiguration conf = new ClientConfiguration();
		conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
		conf.setSocketTimeout(15 * 1000); // socket超时15秒
		conf.setMaxConcurrentRequest(5); // 最大并发请求数5个
		conf.setMaxErrorRetry(2); // 失败后最大重试次数2次
		/* oss的操作类 */
		OSS oss = new OSSClient(getApplicationContext(),"oss-cn-shanghai.aliyuncs.com",credentialProvider,conf);
		/* 构造上传请求 */
		PutObjectRequest put = new PutObjectRequest("findchat", "avatar/"+objectName,path);
		/* 异步进度处理 */
		put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
			public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
			}
		});
		
		// The upload is asynchronous, and its callbacks arrive later. On success Unity receives
		// only objectName, without the "avatar/" prefix.
		oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>(){
			
			@Override
			public void onFailure(PutObjectRequest arg0,
					ClientException clientExcepion,
					ServiceException serviceException) {
				// The client and service branches are independent, so a single failure can send
				// both "ossFail" and "ossException".
				if (clientExcepion != null) {
					// 本地异常如网络异常等
					clientExcepion.printStackTrace();
					UnityPlayer.UnitySendMessage(UnityConfig.GameObject,
							"ossFail", clientExcepion.toString());
				}
				if (serviceException != null) {
					// 服务异常
					Log.e("ErrorCode", serviceException.getErrorCode());
					Log.e("RequestId", serviceException.getRequestId());
					Log.e("HostId", serviceException.getHostId());
					Log.e("RawMessage", serviceException.getRawMessage());
					// The four service fields are joined with "&" in the order error code, request
					// id, host id, raw message.
					UnityPlayer.UnitySendMessage(UnityConfig.GameObject,
							"ossException", serviceException.getErrorCode()+"&"+serviceException.getRequestId()+"&"+serviceException.getHostId()+"&"+serviceException.getRawMessage());
				}
			}

			@Override
			public void onSuccess(PutObjectRequest arg0,
					PutObjectResult result) {
				UnityPlayer.UnitySendMessage(UnityConfig.GameObject,
						"ossSuccess", objectName);
			}
			
		});
		
	}
	
	//----------------------------------------------------------------------------------------------
	//saveRoundBitmap to /Android/data/cn.galnevel.findchat/cache/tmp/ file
	//----------------------------------------------------------------------------------------------
	public Bitmap toRoundBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float roundPx;
		float left, top, right, bottom, dst_left, dst_top, dst_right, dst_bottom;
		// A portrait or square source keeps its top square, from row 0 down to its width.
		if (width <= height) {
			roundPx = width / 2;
			top = 0;
			bottom = width;
			left = 0;
			right = width;
			height = width;
			dst_left = 0;
			dst_top = 0;
			dst_right = width;
			dst_bottom = width;
		} else {
			roundPx = height / 2;
			// The crop is centred, using integer division: a 301 by 200 source gives clip 50 and a
			// source rect of 50 to 251, which is scaled into a 200 by 200 destination.
			float clip = (width - height) / 2;
			left = clip;
			right = width - clip;
			top = 0;
			bottom = height;
			width = height;

			dst_left = 0;
			dst_top = 0;
			dst_right = height;
			dst_bottom = height;
		}
		// The output is square, with each side equal to the shorter side of the source.
		Bitmap output = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect src = new Rect((int) left, (int) top, (int) right,
				(int) bottom);
		final Rect dst = new Rect((int) dst_left, (int) dst_top,
				(int) dst_right, (int) dst_bottom);
		final RectF rectF = new RectF(dst);
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		// A rounded rect whose radius is half the side draws a full circle.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		// SRC_IN keeps the source pixels only where the circle was drawn and leaves the corners
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, src, dst, paint);
		return output;
	}
	
	public void saveMyBitmapRound(String path) throws IOException {
		Bitmap b = BitmapFactory.decodeFile(path);
		String mPath = Environment.getExternalStorageDirectory().toString()
				+ "/Android/data/cn.galnevel.findchat/cache/tmp/";
		File f = new File(mPath);
		if (!f.exists()) {
			f.mkdirs();
		}
		try {
			String bitName = "avatar";
			// The round copy is made before avatar.png is opened, so a path that does not decode
			// leaves the old avatar as it was.
			Bitmap cbitmap = toRoundBitmap(b);
			// This writes the same avatar.png in the same directory that saveMyBitmap uses,
			// replacing it.
			FileOutputStream fOut = new FileOutputStream(f.getPath() + "/"
					+ bitName + ".png");
			cbitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.close();
		} catch (Exception e) {
			e.printStackTrace();
			// 失败时不通知Unity
			return;
		}
		if (!UnityConfig.DEBUG) {
			// Unlike saveMyBitmap, this sends the full file path, including "avatar.png".
			UnityPlayer.UnitySendMessage(UnityConfig.GameObject, "getPhoto",
					mPath+"avatar.png");
		}
	}
}
