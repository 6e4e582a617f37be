/*
 * Robolectric tests of the Unity plug-in's MainActivity, each starting from a fresh activity with
 * the default game object. Private methods and fields are reached by reflection: call invokes a
 * method by name, field and get read state such as the recorder, and recordingStartedAgo
 * back-dates the stored start time. This lets the recording-length rules be tested without
 * waiting. The observed outputs are messages to Unity, toasts, logs and Robolectric shadows.
 * Background work is awaited by polling or by joining the activity's own threads.
 */
package cn.galnevel.plus;

import static cn.galnevel.plus.TestSupport.awaitUnity;
import static cn.galnevel.plus.TestSupport.png;
import static cn.galnevel.plus.TestSupport.sent;
import static cn.galnevel.plus.TestSupport.unityMessages;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;

import cn.galnevel.plus.thirdlogin.OnLoginListener;
import cn.galnevel.plus.thirdlogin.UserInfo;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.xiaomi.market.sdk.XiaomiUpdateAgent;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private MainActivity activity;

	@Before
	public void startAsUnityDoes() {
		// GameObject is static and outlives each test, so a test that renames it would otherwise
		// leak into the next one.
		UnityConfig.GameObject = "Main Camera";
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private void call(String method, Object... args) throws Exception {
		// Methods are matched on name and argument count only, so private methods run too. An
		// exception thrown inside arrives wrapped in InvocationTargetException, and when nothing
		// matches, NoSuchMethodException is thrown.
		for (Method m : MainActivity.class.getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				m.invoke(activity, args);
				return;
			}
		}
		throw new NoSuchMethodException(method);
	}

	private Field field(String name) throws Exception {
		Field f = MainActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private Object get(String name) throws Exception {
		return field(name).get(activity);
	}

	// The recording began this many seconds ago, as the clock would have it after waiting.
	private void recordingStartedAgo(int seconds) throws Exception {
		// Only the minute and second are stored. For example, five seconds before 10:00:03 gives
		// startM 59 and startS 58, and sixty seconds back gives the previous minute with the same
		// second.
		Calendar start = Calendar.getInstance();
		start.add(Calendar.SECOND, -seconds);
		field("startM").setInt(activity, start.get(Calendar.MINUTE));
		field("startS").setInt(activity, start.get(Calendar.SECOND));
	}

	private String voiceFolder() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/FindChat/voice/";
	}

	@Test
	public void bothActivitiesStartAndTheGameObjectChoosesWhereMessagesGo() {
		Robolectric.buildActivity(cn.sharesdk.unity3d.demo.MainActivity.class).setup();
		// When it starts, the ShareSDK demo activity logs "prepare" first under the ShareSDK tag.
		assertEquals("prepare", ShadowLog.getLogsForTag("ShareSDK").get(0).msg);

		activity.setAndroidGameObject("GameManager");
		assertEquals("GameManager", activity.getAndroidGameObject());
		activity.returnAndroidPhoneInfo();
		// Unity messages are recorded as "object|method|text", so this prefix proves that the
		// renamed object is used.
		assertTrue(unityMessages().get(0).startsWith("GameManager|returnAndroidPhoneInfo|"));
	}

	@Test
	public void thirdLoginWithQqSendsTheAccountAndHandsItToTheListener() throws Exception {
		// Puts an account in QQ's local store for thirdLogin to read.
		ShareSDK.getPlatform(activity, QQ.NAME).getDb().putAccount("openid-1", "Lin", "http://127.0.0.1/icon.png");
		final List<Object> signedIn = new ArrayList<Object>();
		activity.setOnLoginListener(new OnLoginListener() {
			public boolean onSignin(String platform, HashMap<String, Object> res) {
				signedIn.add(platform);
				signedIn.add(res.get("id"));
				return true;
			}

			public boolean onSignUp(UserInfo info) {
				return false;
			}
		});
		// Surrounding spaces in the platform name still select QQ.
		call("thirdLogin", " qq ");
		// The account's id, name and icon reach Unity as JSON.
		JSONObject person = new JSONObject(awaitUnity("thirdloginSuccess"));
		assertEquals("openid-1", person.getString("openId"));
		assertEquals("Lin", person.getString("name"));
		assertEquals("http://127.0.0.1/icon.png", person.getString("icon"));
		assertEquals("授权成功", ShadowToast.getTextOfLatestToast());
		// The listener's onSignin receives the platform name and the account id under "id".
		assertEquals(Arrays.<Object>asList(QQ.NAME, "openid-1"), signedIn);
	}

	@Test
	public void thirdLoginFailsWithoutAnAccountAndOtherValuesMeanWechat() throws Exception {
		ShareSDK.getPlatform(activity, QQ.NAME).getDb().putAccount("openid-1", "Lin", "icon");
		ShareSDK.getPlatform(activity, Wechat.NAME).getDb().putAccount("wx-1", "Wei", "icon");
		// Wechat's account is removed while QQ's stays, so a success here would mean the wrong
		// platform was used.
		ShareSDK.getPlatform(activity, Wechat.NAME).removeAccount();
		call("thirdLogin", "weixin");
		// The failure message carries the text "thirdloginFail".
		assertEquals("thirdloginFail", awaitUnity("thirdloginFail"));
		assertEquals("授权失败", ShadowToast.getTextOfLatestToast());
		assertNull(ShareSDK.getPlatform(activity, Wechat.NAME).getDb().getUserId());
		assertFalse(sent("thirdloginSuccess"));

		// onCancel is called directly, and idling the main looper runs whatever it posted before
		// the toast is read.
		activity.onCancel(ShareSDK.getPlatform(activity, QQ.NAME), cn.sharesdk.framework.Platform.ACTION_USER_INFOR);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("取消授权", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRecordingIsSavedInTheVoiceFolderAndItsPathSent() throws Exception {
		call("startVoice");
		// Going five seconds back passes the length check.
		recordingStartedAgo(5);
		call("stopVoice");
		String path = awaitUnity("voicePath");
		assertTrue(path, path.startsWith(voiceFolder()) && path.endsWith(".mp3"));
		assertTrue(new File(path).exists());
	}

	@Test
	public void recordingLengthRules() throws Exception {
		// under one second: thrown away, and its released recorder is not stopped again
		call("startVoice");
		// The recorder is kept here so its state can still be read after the field changes.
		MediaRecorder tooShort = (MediaRecorder) get("mRecorder");
		call("stopVoice");
		assertEquals("时间太短", ShadowToast.getTextOfLatestToast());
		assertFalse(sent("voicePath"));
		activity.deleteRecorderFile();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(tooShort).getState());

		// a full minute, 1'0", is kept
		call("startVoice");
		recordingStartedAgo(60);
		call("stopVoice");
		assertTrue(awaitUnity("voicePath").startsWith(voiceFolder()));
	}

	@Test
	public void theMaximumDurationStopsTheRecording() throws Exception {
		call("startVoice");
		MediaRecorder recorder = (MediaRecorder) get("mRecorder");
		recordingStartedAgo(60);
		// Fires the recorder's info listener with the maximum-duration code. The recording is then
		// sent and the field is cleared.
		shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		assertTrue(awaitUnity("voicePath").startsWith(voiceFolder()));
		assertNull(get("mRecorder"));
	}

	@Test
	public void aRecorderErrorResetsItWithoutOverflowingAndARecordingCanBeDropped() throws Exception {
		call("startVoice");
		MediaRecorder recorder = (MediaRecorder) get("mRecorder");
		// Fires the error listener directly. The test then starts again and drops the new
		// recording: its file is deleted and mRecorder is cleared.
		shadowOf(recorder).getErrorListener().onError(recorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);

		call("startVoice");
		File file = (File) get("myRecAudioFile");
		activity.deleteRecorderFile();
		assertFalse(file.exists());
		assertNull(get("mRecorder"));
	}

	@Test
	public void aRecordingPlays() throws Exception {
		File file = new File(voiceFolder(), "Audio1.mp3");
		file.getParentFile().mkdirs();
		file.createNewFile();
		// Registers a 3000 ms clip with no preparation delay, so the shadow player can prepare the
		// empty file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		for (String method : new String[] { "playVoice", "playMediaRecordFile" }) {
			call(method, file.getPath());
			MediaPlayer player = (MediaPlayer) get("mPlayer");
			// The player may reach STARTED after the call returns, so the state is polled for up
			// to 5 s, 50 times at 100 ms each.
			for (int i = 0; i < 50 && shadowOf(player).getState() != ShadowMediaPlayer.State.STARTED; i++) {
				Thread.sleep(100);
			}
			assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
			assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(player).getDataSource());
		}
	}

	@Test
	public void aMissingRecordingDoesNotStopThePlugin() throws Exception {
		final List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Crashes on background threads go to the default handler, so collecting them there is
		// what makes a failure visible. The finally block restores the handler for later tests.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			for (String method : new String[] { "playVoice", "playMediaRecordFile" }) {
				// as on a device, prepare() without a data source throws
				shadowOf((MediaPlayer) get("mPlayer")).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
				call(method, voiceFolder() + "missing.mp3");
				for (Thread thread : Thread.getAllStackTraces().keySet()) {
					// Threads whose class name starts with "MainActivity$" belong to the
					// activity's nested classes. Joining each for up to 5 s lets their crashes
					// land before the check.
					if (thread.getClass().getName().startsWith(MainActivity.class.getName() + "$")) {
						thread.join(5000);
					}
				}
			}
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals(new ArrayList<Throwable>(), crashes);
	}

	@Test
	public void deviceJobs() throws Exception {
		assertEquals("FindChat", activity.getAppName());

		activity.invokeUnity("red");
		// The trailing "|" shows that SetCameraColor is sent with empty text.
		assertEquals("Main Camera|SetCameraColor|", unityMessages().get(0));

		activity.showDialog("Title", "Content");
		// Idling runs whatever was posted to the main thread, so the dialog exists afterwards.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Content", shadowOf(dialog).getMessage());

		activity.showToast("hello");
		assertEquals("hello", ShadowToast.getTextOfLatestToast());

		activity.setVibrator();
		// One call vibrates for 1000 ms.
		assertEquals(1000, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		activity.returnAndroidPhoneInfo();
		// Phone info arrives as "model,sdk,id", and the id must look like a lowercase UUID of
		// 8-4-4-4-12 hex digits.
		String[] info = awaitUnity("returnAndroidPhoneInfo").split(",");
		assertEquals(Build.MODEL, info[0]);
		assertEquals("" + Build.VERSION.SDK_INT, info[1]);
		assertTrue(info[2].matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
	}

	@Test
	public void checkApkExist() {
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.tencent.mm";
		installed.applicationInfo = new ApplicationInfo();
		installed.applicationInfo.packageName = installed.packageName;
		// Only com.tencent.mm is installed, so an absent package, null and the empty string all
		// give false.
		shadowOf(activity.getPackageManager()).installPackage(installed);
		assertTrue(activity.checkApkExist(activity, "com.tencent.mm"));
		assertFalse(activity.checkApkExist(activity, "com.tencent.mobileqq"));
		assertFalse(activity.checkApkExist(activity, null));
		assertFalse(activity.checkApkExist(activity, ""));
	}

	@Test
	public void transferPicToCameraMovesThePictureIntoTheCameraFolder() throws Exception {
		File source = png(new File(activity.getCacheDir(), "shot.png"), 40, 30, 0xffff0000);
		activity.transferPicToCamera(source.getPath());
		String saved = awaitUnity("sendpath");
		assertEquals(Environment.getExternalStorageDirectory() + "/DCIM/Camera/FindChat-screenshots.png", saved);
		// The source file is gone and the saved width is still 40, so the picture was moved rather
		// than replaced.
		assertFalse(source.exists());
		assertEquals(40, BitmapFactory.decodeFile(saved).getWidth());
		// The first broadcast is a media scan of the saved file.
		Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(new File(saved)), scan.getData());
	}

	@Test
	public void saveMyBitmapRoundMakesARoundAvatar() throws Exception {
		File source = png(new File(activity.getCacheDir(), "face.png"), 300, 200, 0xff00ff00);
		activity.saveMyBitmapRound(source.getPath());
		String avatar = Environment.getExternalStorageDirectory() + "/Android/data/cn.galnevel.findchat/cache/tmp/avatar.png";
		assertEquals(avatar, awaitUnity("getPhoto"));
		Bitmap round = BitmapFactory.decodeFile(avatar);
		// A 300×200 source yields a 200×200 avatar, the length of the shorter side. The corner's
		// alpha, taken as pixel >>> 24, is 0, while the centre keeps the source colour.
		assertEquals(200, round.getWidth());
		assertEquals(200, round.getHeight());
		assertEquals(0, round.getPixel(0, 0) >>> 24);
		assertEquals(0xff00ff00, round.getPixel(100, 100));
	}

	@Test
	public void aPickedImageIsCroppedAndTheCropSaved() throws Exception {
		Uri picked = Uri.fromFile(new File("/sdcard/DCIM/a.png"));
		// Request code 0 with RESULT_OK starts the system crop screen for the same Uri under
		// request code 1.
		activity.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(picked));
		org.robolectric.shadows.ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1, crop.requestCode);
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(picked, crop.intent.getData());

		Bitmap cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		activity.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		String folder = Environment.getExternalStorageDirectory() + "/Android/data/cn.galnevel.findchat/cache/tmp/";
		// Here Unity receives the folder path, and avatar.png is written inside that folder.
		assertEquals(folder, awaitUnity("getPhoto"));
		assertTrue(new File(folder, "avatar.png").exists());
	}

	@Test
	public void statisticsAndUpdateCheck() {
		activity.initMiStatInterface("app1", "key1", "channel1");
		activity.MiStatInterfaceStartStayTime("shop");
		activity.MiStatInterfaceStopStayTime();
		activity.MisCountAll("login", "qq");
		activity.MisCountFault("test", "t1", "-1");
		activity.MisMoneyCount("pay", "gem", "30");
		List<String> events = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MiStatInterface.TAG)) {
			// The trailing duration is normalised so the list stays stable; for example, "pageEnd
			// shop 12ms" becomes "pageEnd shop ms".
			events.add(item.msg.replaceAll("[0-9]+ms$", "ms"));
		}
		// initMiStatInterface also logs an upload policy of 0 0.
		assertEquals(Arrays.asList("initialize app1 channel1", "uploadPolicy 0 0", "pageStart shop", "pageEnd shop ms",
				"count login qq", "property test t1=-1", "calculate pay gem 30"), events);

		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// On mobile data the update check is skipped, and on Wi-Fi it reports the current version.
		activity.checkoutUpdate();
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		activity.checkoutUpdate();
		List<ShadowLog.LogItem> update = ShadowLog.getLogsForTag(XiaomiUpdateAgent.TAG);
		assertEquals("skipped: not on Wi-Fi", update.get(0).msg);
		assertEquals("current: 1.0", update.get(1).msg);
	}

	@Test
	public void pushRegistrationAliasesTopicsAndNotifications() throws Exception {
		activity.registerPush("app1", "key1");
		// Registration finishes asynchronously, so regId is polled for up to 5 s.
		for (int i = 0; i < 50 && activity.getRegId() == null; i++) {
			Thread.sleep(100);
		}
		assertNotNull(activity.getRegId());
		activity.setAlias("player7", null);
		activity.setAlias("vip", null);
		activity.unsetAlias("vip", null);
		activity.subscribe("news", null);
		activity.unsubscribe("sale", null);
		// Setting vip and then unsetting it leaves only player7. Unsubscribing sale, which was
		// never subscribed, leaves news untouched.
		assertEquals(Arrays.asList("player7"), activity.getAllAlias());
		assertEquals(Arrays.asList("news"), activity.getAllTopic());
		activity.unregisterPush();
		assertNull(activity.getRegId());

		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int id = 1; id <= 3; id++) {
			notifications.notify(id, new android.app.Notification());
		}
		// Clearing id 2 leaves the other two notifications, and the form with no argument clears
		// them all.
		activity.clearNotification(2);
		assertNull(shadowOf(notifications).getNotification(2));
		assertEquals(2, shadowOf(notifications).size());
		activity.clearNotification();
		assertEquals(0, shadowOf(notifications).size());
	}
}
