// Stand-in for Unity's player activity: the engine itself is not rebuilt. It is a plain Activity
// that the plug-in's activities extend, so they start the way the game starts them.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
