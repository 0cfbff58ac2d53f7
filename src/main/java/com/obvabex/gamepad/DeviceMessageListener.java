package com.obvabex.gamepad;

/**
 * 设备数据变化监听
 */
public interface DeviceMessageListener {
    /**
     * 读到的电池余量
     *
     * @param deviceId 获取的游戏手柄ID
     * @param battery 电量
     */
    void onReadBattery(int deviceId, int battery);

    /**
     * 读到的游戏手柄模块状态
     *
     * @param deviceId 获取的游戏手柄ID
     * @param state 模块状态
     */
    void onReadModule(int deviceId, int state);

    /**
     * 读到的游戏手柄版本号
     *
     * @param deviceId 获取的游戏手柄ID
     * @param version 版本号数据
     */
    void onReadDeviceVersion(int deviceId, byte[] version);

    /**
     * 读到的适配器版本号
     *
     * @param version 版本号数据
     */
    void onReadDongleVersion(byte[] version);

    /**
     * 读到的游戏手柄状态
     *
     * @param deviceId 获取的游戏手柄ID
     * @param deviceState 设备状态
     */
    void onReadDeviceState(int deviceId, int deviceState);

    /**
     * 实体按键事件回调
     *
     * @param deviceId 获取的游戏手柄ID
     * @param keycode 按键键值
     * @param touched 按键动作，按下 or 松开
     */
    void onKeyEvent(int deviceId, int keycode, boolean touched);

    /**
     * 触摸板事件回调
     *
     * @param deviceId 获取的游戏手柄ID
     * @param ax 触摸板X轴
     * @param ay 触摸板Y轴
     */
    void onTouchEvent(int deviceId, int ax, int ay);

    /**
     * 传感器上报数据
     *
     * @param deviceId 获取的游戏手柄ID
     * @param gax 加速度计X轴
     * @param gay 加速度计Y轴
     * @param gaz 加速度计Z轴
     * @param grx 陀螺仪X轴
     * @param gry 陀螺仪Y轴
     * @param grz 陀螺仪Z轴
     */
    void onSensorEvent(int deviceId, float gax, float gay, float gaz, float grx, float gry, float grz);
}
