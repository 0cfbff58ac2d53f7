/*
 * Plain holder for one key event, queued for the game with its device id, key code and state.
 */
package com.tordedex.CyberSdk;

class AKeyEvent {

	public int deviceId;
	public int keyCode;// 键编码
	// 键状态
	public boolean status;
	
}
