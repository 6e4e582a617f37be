/*
 * Unity player activity that runs ShareSDK preparation each time it is created.
 */
package cn.sharesdk.unity3d.demo;

import android.os.Bundle;

import cn.sharesdk.unity3d.ShareSDKUtils;

import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate, so the Unity player setup has already returned.
        ShareSDKUtils.prepare();
    }
}
