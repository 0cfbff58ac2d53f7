package com.tordedex.CyberSdk;

/**
 * One touch queued by onTouchEvent and handed out as JSON by gettouchevent.
 */
class TouchEvent {

	public int deviceId;
	public int x;// 触摸板X轴
	public int y;// 触摸板Y轴
	
}
