package com.obvabex.gamepad;

import android.hardware.usb.UsbDevice;

/**
 * USB插拔监听接口
 */
public interface UsbEventListener {
    /**
     * USB设备连接
     *
     * @param device USB设备
     */
    void onUsbAttached(UsbDevice device);

    /**
     * USB设备拔出
     *
     * @param device USB设备
     */
    void onUsbDetached(UsbDevice device);
}
