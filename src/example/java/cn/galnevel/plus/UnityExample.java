package cn.galnevel.plus;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Does Unity's part: starts the plug-in, sets the game object, calls a few of its methods and
 * prints every UnitySendMessage. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	@Test
	public void run() {
		MainActivity plugin = Robolectric.buildActivity(MainActivity.class).setup().get();
		plugin.setAndroidGameObject("GameManager");
		System.out.println("getAppName() = " + plugin.getAppName());
		// the player allowed the phone-state permission when the game asked
		shadowOf(plugin.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		plugin.returnAndroidPhoneInfo();
		plugin.showToast("你好");
		System.out.println("toast shown: " + ShadowToast.getTextOfLatestToast());
		plugin.invokeUnity("red");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			String[] message = item.msg.split("\\|", 3);
			System.out.println("UnitySendMessage(\"" + message[0] + "\", \"" + message[1] + "\", \"" + message[2] + "\")");
		}
	}
}
