/*
 * Connects the gamepad device manager to a Unity game. init registers this object for device
 * messages and for USB attach/detach and permission callbacks; attach and granted permission try
 * to connect and report the result to Unity through UnitySendMessage. Touch and key events from
 * the device are queued under separate locks and held until a caller reads the queue length and
 * then dequeues one event at a time as a JSON string. Sensor events are routed by device id into
 * GamePadMgr and tiganNetMgr, while battery and module readings go to Unity as JSON right away.
 * init must run before any other method, because it stores the manager and creates the queues.
 */
package com.tordedex.CyberSdk;

import android.hardware.usb.UsbDevice;

import com.obvabex.gamepad.DeviceManager;
import com.obvabex.gamepad.DeviceMessageListener;
import com.obvabex.gamepad.UsbEventListener;
import com.obvabex.gamepad.UsbPermissionListener;
import com.unity3d.player.UnityPlayer;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备消息处理类
 */
public class DeviceMessage implements DeviceMessageListener {

	/**
	 * Set by init rather than by a constructor, so it stays null until init has run.
	 */
	public static DeviceMessage m_instance ;
	private DeviceManager  mDeviceManager;
	public static String xiaoxi = "wangqiu";
	/**
	 * Both queues are created in init, and every access to them shown here holds the matching
	 * lock.
	 */
	private Queue<TouchEvent> TouchEventlist; 
	private Queue<AKeyEvent> KeyEventlist; 
	/**
	 * Each callback type has its own lock, so callbacks of different kinds never wait on each
	 * other.
	 */
	private Lock dongleVersionLock =new ReentrantLock();
	private Lock readDeviceVersionLock =new ReentrantLock();
	private Lock sensorEventLock =new ReentrantLock();
	private Lock touchEventLock =new ReentrantLock();
	private Lock keyEventLock =new ReentrantLock();
	private Lock readBatteryLock= new ReentrantLock(); 
	private Lock readModuleLock =new ReentrantLock(); 
	private Lock readStateLock =new ReentrantLock(); 
	
	/**
	 * GamePadMgr is initialised and the queues are created before zhuce registers listeners, so no
	 * callback finds the queues null.
	 */
	public void init(DeviceManager m){
		m_instance = this;
		GamePadMgr.getme().init();
		mDeviceManager=m;
		TouchEventlist = new LinkedList<TouchEvent>();
		KeyEventlist = new LinkedList<AKeyEvent>();		
		zhuce();
	}

	/**
	 * Attach and a granted permission both try to connect; detach reports failure to the game and
	 * closes.
	 */
	private void zhuce() {
		mDeviceManager.registerDeviceMessageListener(this);
		
		mDeviceManager.registerUsbEventListener(new UsbEventListener() {
			@Override
			public void onUsbAttached(UsbDevice device) {
				System.out.println("usb插入");
				lianjie();			
			}		
			@Override
			public void onUsbDetached(UsbDevice device) {
				System.out.println("usb断开");
				sendunitymessage(false);
				// close acts only if the manager still reports the device open.
				close();
			}
		});
		
		System.out.println("设备进行注册");				
		mDeviceManager.registerUsbPermissionListener(new UsbPermissionListener()
		{
			//注册一个授权监听
			@Override
			public void onUsbPermission(UsbDevice device, boolean granted) {
				//false表示没有权限，true表示有权限
				System.out.println("设备访问权限:" + granted);
				// Only a grant starts a connection attempt; a refusal is just logged.
				if (granted) lianjie();
			}
			
		});
	
	}

	/**
	 * usb连接的方法
	 */
	public  void lianjie() {
		//打开设备false表示没有打开，true表示打开
		if(!mDeviceManager.isOpened())
		{//判断设备是否打开
			// This is reached only when no device is open, so an already open connection sends
			// nothing to the game.
			List<UsbDevice> uds = mDeviceManager.getDevices();//获取设备列表
			if(uds == null)
			{
				System.out.println("不存在设备");
			}
			else if(uds.isEmpty())
			{
				System.out.println("设备长度为空");
			}
			System.out.println("列表的长度 "+(uds == null ? 0 : uds.size())); 
			boolean connected =false;
			if(uds != null && !uds.isEmpty())//判断列表的状态属性
			{
				// Every listed device is tried; connected becomes true if any isOpened check passes.
				for(int i = 0; i < uds.size(); i++)
				{
					mDeviceManager.open(uds.get(i));	
					if( mDeviceManager.isOpened())//判断打开的设备
					{
						System.out.println("连接成功");
						//连接成功之后调用getModule方法获取设备状态
						mDeviceManager.getModule(2);
						mDeviceManager.getModule(1);
						connected = true;
					}
				}
			}
		
			// Unity gets exactly one success or failure message per attempt, and failure is also
			// sent when the list was null or empty.
			sendunitymessage(connected);	
		}		
	}
	private void sendunitymessage(boolean data)
	{	
		if(data)	{				
			UnityPlayer.UnitySendMessage("LianJieAndroid", "lianjiechenggong", "");
		}
		else{
			UnityPlayer.UnitySendMessage("LianJieAndroid", "lianjieshibai", "");
		}
	}
	
	/**
	 * Dequeues the head of the queue, or returns null when the queue is empty.
	 */
	private<T> T getvalue(Queue<T> list)
	{
		if(list.size()>0)
		{
			return list.remove();	
		}
		else
			return null;
	}
	
	public void setfps(int hz)
	{
		// Without an open device the requested rate is ignored.
		if(mDeviceManager.isOpened())
		{//判断设备是否打开
			mDeviceManager.setSensorFps(hz);
		}
		
	}
	
	public int gettouchlength()
	{
		touchEventLock.lock();
		// The count is a snapshot and can grow before the caller starts dequeuing.
		int count = TouchEventlist.size();
		touchEventLock.unlock();
		return count;		
	}
	/**
	 * Dequeues one touch event as JSON, for example {"deviceId":2,"x":10,"y":20}; an empty queue
	 * yields an empty string.
	 */
	public String gettouchevent(){
		touchEventLock.lock();
		TouchEvent touch;
		String jsondata="";
		if(TouchEventlist.size()>0)
		{			
			try {
				touch = TouchEventlist.remove();
				JSONObject json = new JSONObject();
				json.put("deviceId", touch.deviceId);
				json.put("x", touch.x);
				json.put("y", touch.y);
				jsondata = json.toString();

			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}
		touchEventLock.unlock();
		return jsondata;		
	}
	
	public int getkeyeventlength()
	{
		keyEventLock.lock();
		int count =KeyEventlist.size();
		keyEventLock.unlock();
		return count;
	}
	/**
	 * Dequeues one key event as JSON with deviceId, keyCode and status, where status is a JSON
	 * boolean; an empty queue yields an empty string.
	 */
	public String getkeyevent(){
		keyEventLock.lock();
		String jsonstring="";
		AKeyEvent key ;
		if(KeyEventlist.size()>0)
		{			
			try {
				key = KeyEventlist.remove();
				JSONObject json = new JSONObject();
				
				json.put("deviceId", key.deviceId);
				json.put("keyCode", key.keyCode);
				json.put("status", key.status);
				jsonstring = json.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}
		keyEventLock.unlock();
	
		return jsonstring;
	}
	
	/**
	 * 获取接收器的版本号
	 */
	public void getDongleVersion()
	{
		if(mDeviceManager.isOpened())
		{//判断设备是否打开
			mDeviceManager.getDongleVersion();
		}
	}	
	
	
	/**
	 * 获取设备版本号
	 */
	public void getDeviceVersion()
	{
		// Versions are requested for id 2 and then id 1, and only while a device is open.
		if (mDeviceManager.isOpened()) {
			mDeviceManager.getDeviceVersion(2);
			mDeviceManager.getDeviceVersion(1);
		}
	}
	
	/**
	 * 获取设备电池的状态
	 */
	public  void getBattery()
	{
		if (mDeviceManager.isOpened()) {
			mDeviceManager.getBattery(2);
			mDeviceManager.getBattery(1);
		}
	}
	
	
	/**
	 * 获取手柄左边的能量值
	 */
	public int geteneryzuo()
	{
		 // The int cast truncates toward zero when the value is fractional, so 3.9 gives 3 and
		 // -3.9 gives -3.
		 return (int) GamePadMgr.getme().energyValue;
	}
	
	/**
	 * 获取手柄右边的能量值
	 */
	public int geteneryyou()
	{
		 return (int) GamePadMgr.getme().offEnergyValue;
	}

	public static void logmesg(String mesg)
	{
	}
	/**
	 * 关闭设备链接
	 */
	public void close(){
		if(mDeviceManager.isOpened())
		{//判断设备是否打开
			mDeviceManager.close();
		}
	}
	
	@Override
	public void onReadDongleVersion(byte[] version ) {
		dongleVersionLock.lock();			
		    dongleVersionLock.unlock();	   
	}
	@Override
	public void onReadDeviceVersion(int deviceId, byte[] version) {
		readDeviceVersionLock.lock();
		readDeviceVersionLock.unlock();
	}
	@Override
	public void onReadDeviceState(int deviceId, int deviceState) {
		readStateLock.lock();
		readStateLock.unlock();
	}

	@Override
	public  void onSensorEvent(int deviceId, float ax, float ay, float az, float gx, float gy, float gz ) {
	    sensorEventLock.lock();
	    // Device id 2 goes to SetPadVelzuo and setData_lan, and every other id to SetPadVelyou and
	    // setData_hong. GamePadMgr receives the acceleration negated, while tiganNetMgr gets the
	    // raw acceleration and gyro values.
	    if (deviceId==2) {	       
	    	
	    	GamePadMgr.getme().SetPadVelzuo(-ax, -ay, -az);    		    	
	    	
	    	tiganNetMgr.getMe().setData_lan(ax,ay,az,gx,gy,gz);
			
		}else {		
	    	GamePadMgr.getme().SetPadVelyou(-ax, -ay, -az);    		    	
	    	
	    	tiganNetMgr.getMe().setData_hong(ax,ay,az,gx,gy,gz);
			
		}
	    sensorEventLock.unlock();	 
	}
	public int getfangxiangyou()
	{
		return tiganNetMgr.getMe().getVal_hong();
	}

	/**
	 * Builds {"isyou":…,"nengliang":…} and sends it to tongzhilan or tongzhihong depending on
	 * islan; if building the JSON fails, an empty string is sent.
	 */
	public void sendhuidongmessage(boolean isyou,int nengliang,boolean islan){
		JSONObject json = new JSONObject();
		String jsondata = "";
		try {
			json.put("isyou", isyou);
			json.put("nengliang", nengliang);
			jsondata = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    
	    if(islan){	    	
	    	UnityPlayer.UnitySendMessage("ShouBingSDK", "tongzhilan", jsondata);
		}else{	
			UnityPlayer.UnitySendMessage("ShouBingSDK", "tongzhihong", jsondata);
		}	
	}
	@Override
	public void onTouchEvent(int deviceId, int x, int y) {
		touchEventLock.lock();		
			TouchEvent atouch = new TouchEvent();
			atouch.deviceId = deviceId;
			atouch.x =x;
			atouch.y = y;		
			// Events are appended at the tail, so gettouchevent hands them out in arrival order.
			TouchEventlist.add(atouch);	
		touchEventLock.unlock();
	}

	@Override
	public void onKeyEvent(int deviceId, int keyCode, boolean status) {
		keyEventLock.lock();
		AKeyEvent akey = new  AKeyEvent();
		akey.deviceId =deviceId;
		akey.keyCode = keyCode;
		akey.status = status;	
		//加入队列
		KeyEventlist.add(akey);		
		keyEventLock.unlock();
	}
	@Override
	public void onReadBattery(int deviceId, int battery) {
		readBatteryLock.lock();
		String jsondata = "";
		JSONObject json = new JSONObject();		
	    	 try {
				 json.put("deviceId", deviceId);
				 json.put("battery", battery);
				 jsondata = json.toString();
				
	    	 } catch (JSONException e) {
	 			e.printStackTrace();
	    	 }
	   // This is sent even when building the JSON failed, in which case the payload is an empty
	   // string.
	   UnityPlayer.UnitySendMessage("ShouBingSDK", "LogReadBattery11", jsondata);	     
	    
		readBatteryLock.unlock();
		
	}
	@Override
	public void onReadModule(int deviceId, int state) {
		readModuleLock.lock();
		String jsondata = "";
		JSONObject json = new JSONObject(); 	    
	    	 try {
				 json.put("deviceId", deviceId);
				 json.put("module", state);
				 jsondata = json.toString();
				
	    	 } catch (JSONException e) {
	 			e.printStackTrace();
	    	 }
	     // As with battery, the module state is pushed at once and is not queued for polling.
	     UnityPlayer.UnitySendMessage("ShouBingSDK", "LogReadModule1", jsondata);		
	
		readModuleLock.unlock();
	}

}
