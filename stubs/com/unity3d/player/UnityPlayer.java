// Stand-in for Unity's UnityPlayer: the engine is not rebuilt. UnitySendMessage writes one log
// line (tag "Unity") with the game object, the method and the text, where the engine would call
// that method on that object.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static final String TAG = "Unity";

	public static void UnitySendMessage(String gameObject, String method, String text) {
		Log.i(TAG, gameObject + "|" + method + "|" + text);
	}
}
