package com.obvabex.gamepad;

import android.hardware.usb.UsbDevice;

/**
 * USB权限监听接口
 */
public interface UsbPermissionListener {
    /**
     * 回调USB访问的权限信息
     *
     * @param device 设备
     * @param granted 是否通过权限
     */
    void onUsbPermission(UsbDevice device, boolean granted);
}
