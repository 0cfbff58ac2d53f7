/*
 * The game's main activity. onCreate records itself in two static fields, shows a UnityPlayer
 * view, and starts DeviceMessage on the DeviceManager instance and tiganNetMgr with the asset
 * manager. onDestroy shuts these down before the activity ends.
 */
package com.tordedex.CyberSdk;

import android.app.Activity;
import android.os.Bundle;

import com.obvabex.gamepad.DeviceManager;
import com.tordedex.callJava.MonthlyCall;
import com.unity3d.player.UnityPlayer;

/**
 * 游戏主界面：Unity 视图，手柄与体感初始化
 */
public class UnityPlayerActivity extends Activity {

	public static UnityPlayerActivity m_instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_instance = this;
		// Both statics are set before the views and managers below are created, so code they run
		// during onCreate can already reach this activity.
		MonthlyCall.activity = this;
		setContentView(new UnityPlayer(this));
		new DeviceMessage().init(DeviceManager.getInstance(this));
		tiganNetMgr.getMe().init(getAssets());
	}

	@Override
	protected void onDestroy() {
		// The motion manager and device manager are shut down before super.onDestroy.
		tiganNetMgr.getMe().shutdown();
		DeviceManager.getInstance(this).close();
		super.onDestroy();
	}
}
