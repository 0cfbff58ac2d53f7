package com.obvabex.gamepad;

import app.usb.DataListener;
import app.usb.UsbConnector;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * Singleton; it passes itself to the connector on open, so received bytes arrive in onMessage.
 */
public class DeviceManager implements DataListener {

    static {
        // Loaded when the class initialises; every native build and parse method below depends on
        // this library.
        System.loadLibrary("gamepad");
    }

    private static DeviceManager instance;
    private DeviceMessageListener messageListener;
    private UsbDevice openedDevice;
    private UsbConnector usbBridge;
    private UsbEventListener usbEventListener;
    private UsbPermissionListener usbPermissionListener;

    private DeviceManager(Context context) {
        // The connector comes from whichever context the first getInstance call supplied.
        usbBridge = UsbConnector.getInstance(context);
    }

    /**
     * 关闭USB设备
     */
    public void close() {
        usbBridge.close();
    }

    /**
     * 获取当前已打开的设备
     *
     * @return 当前设备
     */
    public UsbDevice currentDevice() {
        // openedDevice is never cleared on close or on a failed open, so the connection state
        // gates returning it.
        if (isOpened()) {
            return openedDevice;
        }
        return null;
    }

    /**
     * 获取游戏手柄电量
     *
     * @param deviceId 获取的游戏手柄ID
     *
     * @return 发送接口返回值
     */
    public int getBattery(int deviceId) {
        byte[] msg = buildReadBatteryMessage(deviceId);
        // Battery and module reads go through write, while the state and version reads go through
        // send.
        return usbBridge.write(msg);
    }

    /**
     * 获取适配器连接的游戏手柄状态
     *
     * @return 发送接口返回值
     */
    public int getDeviceState() {
        byte[] msg = buildReadDeviceState();
        return usbBridge.send(msg);

    }

    /**
     * 获取游戏手柄版本号
     *
     * @param deviceId 获取的游戏手柄ID
     *
     * @return 发送接口返回值
     */
    public int getDeviceVersion(int deviceId) {
        byte[] msg = buildReadRemoteVersionMessage(deviceId);
        return usbBridge.send(msg);
    }

    /**
     * 获取当前连接的USB设备列表
     *
     * @return 已连接的USB设备列表
     */
    public List<UsbDevice> getDevices() {
        return usbBridge.scanDevices();
    }

    /**
     * 获取适配器版本号
     *
     * @return 发送接口返回值
     */
    public int getDongleVersion() {
        byte[] msg = buildReadDongleVersionMessage();
        return usbBridge.send(msg);
    }

    /**
     * 获取游戏手柄模块状态
     *
     * @param deviceId 获取的游戏手柄ID
     *
     * @return 发送接口返回值
     */
    public int getModule(int deviceId) {
        byte[] msg = buildReadModuleMessage(deviceId);
        return usbBridge.write(msg);
    }

    public static DeviceManager getInstance(Context context) {
        if (instance == null) {
            // Creation is unsynchronised and happens once; later calls ignore their context
            // argument.
            instance = new DeviceManager(context);
        }
        return instance;
    }

    /**
     * 判断USB设备是否已经获取权限
     *
     * @return true:已获取权限 false:无权限
     */
    public boolean hasPermission(UsbDevice device) {
        return usbBridge.hasPermission(device);
    }

    /**
     * 判断USB设备是否已经打开
     *
     * @return true:已打开 false:未打开
     */
    public boolean isOpened() {
        return usbBridge.isConnected();
    }

    /**
     * 数据接收回调接口实现
     * @param length 未用到
     * @param data 接收到的字节流
     */
    @Override
    public void onMessage(int length, byte[] data) {
        // 解析数据
        parseMessage(data, messageListener);
    }

    /**
     * 打开指定的USB设备
     *
     * @param device 指定的USB设备
     *
     * @return true:成功打开 false:设备为空或者打开失败
     */
    public boolean open(UsbDevice device) {
        // A null device returns false without reaching the connector.
        if (device == null) {
            return false;
        }

        // Passing this registers the manager for incoming data; openedDevice changes only when the
        // open succeeds.
        if (usbBridge.open(device, this)) {
            openedDevice = device; // 打开成功，记录当前设备
            return true;
        }

        return false;
    }


    /**
     * 注册游戏手柄数据变化的监听接口
     *
     * @param l listener
     */
    public void registerDeviceMessageListener(DeviceMessageListener l) {
        // onMessage reads this field on every message, so a replacement applies from the next
        // message.
        messageListener = l;
    }

    /**
     * 注册USB连接事件的监听接口
     *
     * @param l listener
     */
    public void registerUsbEventListener(UsbEventListener l) {
        usbEventListener = l;
        // Only the connector delivers attach and detach events; the field just keeps a reference.
        usbBridge.setEventListener(usbEventListener);
    }

    /**
     * 注册USB权限访问的监听接口
     *
     * @param l listener
     */
    public void registerUsbPermissionListener(UsbPermissionListener l) {
        usbPermissionListener = l;
        // As with events, the connector is what invokes the permission callback.
        usbBridge.setPermissionListener(usbPermissionListener);
    }

    /**
     * 发起USB访问权限申请，以获得用户的USB设备访问权限
     *
     * @param device 需要申请权限的USB设备
     */
    public void requestPermission(UsbDevice device) {
        usbBridge.requestPermission(device);
    }

    /**
     * 设置传感器数据上报频率
     *
     * @param hz 上报频率
     *
     * @return 发送接口返回值
     */
    public int setSensorFps(int hz) {
        byte[] msg = buildWriteSensorFpsMessage(hz);
        return usbBridge.send(msg);
    }

    /**
     * 发送信息
     *
     * @param data 待发送的字节流
     * @return 发送接口返回值
     */
    private int transmit(byte[] data) {
        return usbBridge.send(data);
    }

    /**<-------------通过JNI层进行数据协议处理，并回调到相关监听接口->
     * 创建读取电池电量命令字节流
     *
     * @param tid 获取数据的游戏手柄ID
     */
    private native byte[] buildReadBatteryMessage(int tid);

    /**
     * 创建读设备状态命令字节流
     *
     * @return 命令字节流
     */
    private native byte[] buildReadDeviceState();

    /**
     * 读适配器版本命令
     */
    private native byte[] buildReadDongleVersionMessage();

    /**
     * 读游戏手柄模块状态命令
     *
     * @param tid 获取的游戏手柄ID
     *
     * @return 命令字节流
     */
    private native byte[] buildReadModuleMessage(int tid);

    /**
     * 读游戏手柄版本命令
     *
     * @param tid 获取的游戏手柄ID
     *
     * @return 命令字节流
     */
    private native byte[] buildReadRemoteVersionMessage(int tid);


    /**
     * 创建启用或关闭振动的命令字节流
     *
     * @param tid    获取的游戏手柄ID
     * @param enable 是否启用
     *
     * @return 命令字节流
     */
    private native byte[] buildWriteVibrationEnableMessage(int tid, boolean enable);

    /**
     * 创建启用或关闭传感器数据上报
     *
     * @param tid    获取的游戏手柄ID
     * @param enable 是否启用
     *
     * @return 命令字节流
     */
    private native byte[] buildWriteSensorStatusMessage(int tid, boolean enable);

    /**
     * 创建设置传感器上报频率的命令字节流
     *
     * @param hz 上报频率
     *
     * @return 命令字节流
     */
    private native byte[] buildWriteSensorFpsMessage(int hz);


    /**
     * 解析接收到的字节流，通过注册的回调接口
     *
     * @param payload       字节流
     * @param deviceListener 回调接口
     */
    private native void parseMessage(byte[] payload, DeviceMessageListener deviceListener);
}
