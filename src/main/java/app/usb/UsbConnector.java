/*
 * Manages one USB gamepad connection as a process-wide singleton: it accepts only devices in a
 * vendor/product list, asks the user for permission, and opens an interface with 32-byte interrupt
 * endpoints. A broadcast receiver registered at construction passes attach, detach and permission
 * results to the event and permission listeners, and calls open again once permission is granted.
 * After a successful open, a background thread polls the IN endpoint and hands each packet to a
 * DataListener. Writes go out on the OUT endpoint with a one-second timeout. The connection,
 * endpoints, device and running flag are shared by caller threads, the receiver and that reader
 * thread, and close stops the loop by clearing running.
 */
package app.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Pair;

import com.obvabex.gamepad.LogKit;
import com.obvabex.gamepad.UsbEventListener;
import com.obvabex.gamepad.UsbPermissionListener;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class UsbConnector implements Runnable
{
    // 单例实例
    private static UsbConnector instance = null;

    // 用户权限广播传递动作类型
    private final String permissionAction = "hk.com.harbourlight.USB_PERMISSION";

    // USB权限请求标识类对象
    private PendingIntent permissionIntent;

    // 数据监听器
    private DataListener dataListener;

    /**
     * initSupportedDevices must run before the receiver is registered, because isSupportedDevice
     * iterates that list on every broadcast.
     */
    private UsbConnector(Context context)
    {
        // 初始化支持的USBL型号
        initSupportedDevices();
        // 获取USB设备管理器
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // 生成授权标识对象
        permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(permissionAction), 0);

        // 注册广播的过滤
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(permissionAction);
        // Registration uses the application context rather than the context passed in, and it
        // happens once per instance.
        context.getApplicationContext().registerReceiver(receiver, filter);

    }

    /**
     * Creates the single instance lazily on the first call; later calls ignore their context
     * argument and return the same object.
     */
    public static UsbConnector getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new UsbConnector(context);
        }

        return instance;
    }

    /**
     * Handles the three filtered actions; for attach and detach, devices outside the supported
     * list produce no callback.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // 接收广播
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
            {
                // USB设备插入
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null)
                {
                    if (isSupportedDevice(device))
                    {
                        if (eventListener != null)
                        {
                            eventListener.onUsbAttached(device);
                        }
                    }
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
            {
                // USB设备移除
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null)
                {
                    if (isSupportedDevice(device))
                    {
                        if (eventListener != null)
                        {
                            eventListener.onUsbDetached(device);
                        }
                    }
                }
            }
            else if (permissionAction.equals(action))
            {
                // 用户点击授权反馈
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // A permission broadcast without a device extra is dropped before any listener or
                // open call.
                if (device == null)
                {
                    return;
                }

                if (isSupportedDevice(device))
                {

                    boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (permissionListener != null)
                    {
                        permissionListener.onUsbPermission(device, permission);
                    }
                }

                // 用户授权后自动连接
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                {
                    // Resumes a deferred open with the listener that open stored when it asked for
                    // permission; this also runs for unsupported devices, but open returns false
                    // for those at once.
                    open(device, dataListener);
                }
            }
        }
    };

    // USB 事件监听器
    private UsbEventListener eventListener;

    // USB授权监听器
    private UsbPermissionListener permissionListener;

    /**
     * Matches vendor and product ids one by one against supportedDevices; the Integer pair values
     * are unboxed for the int comparison, and a null device is never supported.
     */
    private boolean isSupportedDevice(UsbDevice device)
    {
        if (device == null)
        {
            return false;
        }

        for (Pair<Integer, Integer> item : supportedDevices)
        {
            if (device.getVendorId() == item.first && device.getProductId() == item.second)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * USB数据包大小
     */
    private static final int PACKET_SIZE = 32;

    private UsbManager usbManager;
    private UsbDeviceConnection connection;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    /**
     * The field is volatile so the reader thread sees close clearing it; the loop checks it once
     * per pass.
     */
    private volatile boolean running;
    private UsbInterface usbInterface;
    /**
     * Reused by read for every transfer, so each call overwrites the previous contents.
     */
    private byte[] readBuffer = new byte[PACKET_SIZE];
    /**
     * Set only after open claims the interface; isConnected, send and close check it before
     * touching the connection.
     */
    private UsbDevice device;

    // 支持的USB设备列表
    private List<Pair<Integer, Integer>> supportedDevices;

    /**
     * A single vendor/product pair is listed; adding pairs here widens what scanning, open and the
     * receiver accept.
     */
    private void initSupportedDevices()
    {
        supportedDevices = new ArrayList<Pair<Integer, Integer>>();
        // 手柄
        supportedDevices.add(new Pair<Integer, Integer>(0x610, 0x1000));
    }

    //读取数据
    public int read(ByteBuffer byteBuffer)
    {
        if (connection == null)
        {
            LogKit.e("设备控制器为空");
            return -2;
        }
        if (inEndpoint == null)
        {
            LogKit.e("输出端点为空");
            return -2;
        }

        // The result is the byte count, or a negative value on failure or after the 1000 ms
        // timeout. All 32 bytes of readBuffer are copied into byteBuffer whatever the count, so
        // the buffer needs at least PACKET_SIZE bytes remaining.
        int length = connection.bulkTransfer(inEndpoint, readBuffer, PACKET_SIZE, 1000);

        byteBuffer.put(readBuffer);

        return length;
    }

    /**
     * 发送数据
     *
     * @param msg
     *            消息数据
     * @return write data length
     */
    public int write(byte[] msg)
    {
        // -2 means there is no connection or endpoint, which keeps it apart from the value
        // bulkTransfer returns when it fails.
        if (connection == null)
        {
            LogKit.e("设备控制器为空");
            return -2;
        }
        if (outEndpoint == null)
        {
            LogKit.e("输出端点为空");
            return -2;
        }

        int length = connection.bulkTransfer(outEndpoint, msg, msg.length, 1000);
        // The hex dump is built only when debug logging is on, so it adds no cost in normal runs.
        if (LogKit.isDebug())
        {
            LogKit.i("write length[" + length + "], msg[" + HexUtil.toHex(msg) + "]");
        }

        return length;
    }

    /**
     * 关闭USB设备的连接
     */
    public void close()
    {
        // The interface is released before the connection is closed. Clearing running makes the
        // reader loop exit on its next check. device is cleared even when no connection existed.
        if (device != null && connection != null)
        {
            if (usbInterface != null)
            {
                connection.releaseInterface(usbInterface);
                usbInterface = null;
            }

            running = false;

            connection.close();
            connection = null;
        }

        device = null;
    }

    public void setEventListener(UsbEventListener eventListener)
    {
        this.eventListener = eventListener;
    }

    public void setPermissionListener(UsbPermissionListener permissionListener)
    {
        this.permissionListener = permissionListener;
    }

    /**
     *
     * 判断是否有USB设备的权限
     *
     * @param device
     *            USB设备
     */
    public boolean hasPermission(UsbDevice device)
    {
        if (device == null)
        {
            return false;
        }

        // Only checks the current permission and never prompts the user.
        return usbManager.hasPermission(device);
    }

    /**
     * 初始化USB设备的各种配置参数
     *
     * @param device
     *            USB设备
     * @param dataListener
     *            接收USB设备投过来的数据
     */
    public boolean open(UsbDevice device, DataListener dataListener)
    {
        if (!isSupportedDevice(device))
        {
            return false;
        }

        // If the same device id is already connected, open returns true without reopening. A
        // different device closes the current one first. isConnected itself sends a 32-byte zero
        // packet as a probe.
        if (this.isConnected())
        {
            if (device.getDeviceId() == this.device.getDeviceId())
            {
                LogKit.i("重复打开设备");
                return true;
            }
            else
            {
                this.close();
            }
        }

        // open runs again from the permission broadcast once the user allows it, with the
        // listener kept here.
        if (!usbManager.hasPermission(device))
        {
            this.dataListener = dataListener;
            usbManager.requestPermission(device, permissionIntent);
            return false;
        }

        LogKit.i("开始打开设备");
        // Scans every interface for interrupt endpoints whose max packet size is 32. When several
        // match, the last one found wins, and the interface recorded is the one that holds the
        // chosen IN endpoint.
        for (int i = 0; i < device.getInterfaceCount(); i++)
        {
            UsbInterface usbInterface = device.getInterface(i);
            for (int j = 0; j < usbInterface.getEndpointCount(); j++)
            {
                UsbEndpoint endPoint = usbInterface.getEndpoint(j);

                if (endPoint.getDirection() == UsbConstants.USB_DIR_OUT && endPoint.getMaxPacketSize() == PACKET_SIZE
                        && endPoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT)
                {
                    outEndpoint = endPoint;
                }

                if (endPoint.getDirection() == UsbConstants.USB_DIR_IN && endPoint.getMaxPacketSize() == PACKET_SIZE
                        && endPoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT)
                {
                    inEndpoint = endPoint;
                    this.usbInterface = usbInterface;
                }
            }
        }

        connection = usbManager.openDevice(device);

        if (connection == null)
        {
            return false;
        }

        // With force set to true, claimInterface detaches any kernel driver bound to the interface
        // before claiming it.
        if (connection.claimInterface(usbInterface, true))
        {
            running = true;
            this.dataListener = dataListener;
            this.device = device;

            // A 32-byte zero write acts as a liveness probe, and the reader thread starts only if
            // that write transfers bytes. For example, a device that times out makes write return
            // a negative value, so control falls through to the failure path.
            if (this.write(new byte[PACKET_SIZE]) > 0)
            {
                LogKit.i("打开设备成功");
                new Thread(this).start();
                return true;
            }
        }

        // On the failure path, endpoints and the interface are cleared and the connection is
        // closed. Clearing device makes isConnected and send treat the connector as closed.
        connection.releaseInterface(usbInterface);
        inEndpoint = null;
        outEndpoint = null;
        usbInterface = null;
        connection.close();
        this.device = null;
        LogKit.e("打开设备失败");
        return false;
    }

    /**
     * @return the deviceID
     */
    public int getDeviceId()
    {
        // Valid only while a device is open, since device is null otherwise.
        return device.getDeviceId();
    }

    public int send(byte[] msg)
    {
        // Unlike write, send also returns -2 when no device is recorded, even if a stale
        // connection remains.
        if (device == null)
        {
            return -2;
        }

        return this.write(msg);
    }

    /**
     * 扫描支持的USB设备
     */
    public List<UsbDevice> scanDevices()
    {
        // Filters the system's attached-device map down to supported devices; the returned list
        // may be empty but is never null.
        LogKit.i("扫描USB设备");

        List<UsbDevice> list = new ArrayList<UsbDevice>();
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

        LogKit.i("扫描结束");

        Iterator<UsbDevice> iterator = deviceList.values().iterator();
        UsbDevice usbDevice;
        while (iterator.hasNext())
        {
            usbDevice = iterator.next();

            if (this.isSupportedDevice(usbDevice))
            {
                list.add(usbDevice);
            }
        }

        return list;
    }

    /**
     * 获取usb访问权限
     *
     * @param usbDevice
     *            usb设备
     */
    public void requestPermission(UsbDevice usbDevice)
    {
        // The answer arrives later as the permission broadcast handled by receiver, which also
        // opens the device if access was granted.
        if (usbDevice == null)
        {
            return;
        }

        usbManager.requestPermission(usbDevice, permissionIntent);
    }

    public UsbDevice getDevice()
    {
        return device;
    }

    public boolean isConnected()
    {
        if (device == null)
        {
            return false;
        }

        // This is not a pure check: each call performs a 32-byte zero write that can block for up
        // to 1000 ms, and it is true only when the device accepts that write.
        return this.connection != null && this.outEndpoint != null && this.inEndpoint != null && this.write(new byte[PACKET_SIZE]) > 0;
    }

    @Override
    public void run()
    {
        // msg is reused for every read and passed straight to the listener, so a listener must
        // copy any bytes it keeps after onMessage returns.
        byte[] msg = new byte[PACKET_SIZE];
        while (running)
        {
            // close may clear connection on another thread, so it is read once per pass.
            UsbDeviceConnection connection = this.connection;
            if (connection != null && inEndpoint != null)
            {
                int length = connection.bulkTransfer(inEndpoint, msg, msg.length, 1000);

                // Zero or negative results, including timeouts, are dropped without notifying the
                // listener.
                if (length > 0 && dataListener != null)
                {
                    if (LogKit.isDebug())
                    {
                        LogKit.i("read length[" + length + "], msg[" + HexUtil.toHex(msg) + "]");
                    }

                    dataListener.onMessage(length, msg);
                }
            }
            try
            {
                // Sleeping 1 ms between transfers yields the CPU, and the bulkTransfer timeout
                // already limits each pass to about one second.
                Thread.sleep(1);
            }
            catch (InterruptedException e)
            {
                // An interrupt is only printed, and the loop keeps running while running stays
                // true.
                e.printStackTrace();
            }
        }
    }

}
