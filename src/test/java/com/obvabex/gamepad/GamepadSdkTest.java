/*
 * Exercises the gamepad USB layer with a Dongle plugged into Robolectric's UsbManager. With
 * nothing open, each of the nine read or command calls gives -2. A device opens only once it is
 * listed and permission is granted. HexUtil and LogKit are checked on their own.
 */
package com.obvabex.gamepad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.*;
import android.util.Log;
import app.usb.HexUtil;
import app.usb.UsbConnector;
import com.tordedex.AppTest;
import com.tordedex.CyberSdk.DeviceMessage;
import java.nio.ByteBuffer;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import standin.Dongle;

public class GamepadSdkTest extends AppTest {

    @Test
    public void nothingOpen() {
        DeviceManager dm = DeviceManager.getInstance(activity);
        UsbConnector c = UsbConnector.getInstance(activity);
        assertTrue(dm.getDevices().isEmpty());
        assertFalse(dm.open(null));
        assertFalse(dm.hasPermission(null));
        assertFalse(dm.isOpened());
        assertNull(dm.currentDevice());
        assertArrayEquals(new int[] {-2, -2, -2, -2, -2, -2, -2, -2, -2}, new int[] {dm.getBattery(1), dm.getModule(1),
                dm.getDeviceState(), dm.getDeviceVersion(1), dm.getDongleVersion(), dm.setSensorFps(50),
                c.read(ByteBuffer.allocate(32)), c.write(new byte[32]), c.send(new byte[32])});
    }

    @Test
    public void openAndClose() {
        DeviceManager dm = DeviceManager.getInstance(activity);
        UsbManager um = activity.getSystemService(UsbManager.class);
        // This device has the Dongle's vendor id but product 0x1001, and permission is already
        // granted. Even so, getDevices leaves it out and open refuses it.
        UsbDevice other = new UsbDevice.Builder("/dev/bus/usb/001/9", 0x610, 0x1001, 0, 0, 0, "", "", "1",
                new UsbConfiguration[0], "", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf(um).addOrUpdateUsbDevice(other, true);
        Dongle d = Dongle.plug(false);
        // idle delivers the attach broadcast that Dongle.plug queued on the main looper.
        idle();
        List<UsbDevice> list = dm.getDevices();
        assertEquals(List.of(d.device), list);
        assertFalse(dm.open(other));
        assertFalse(dm.hasPermission(d.device));
        assertFalse(dm.open(d.device));
        dm.registerUsbPermissionListener((u, granted) -> {});
        d.allow();
        d.key(1, 5, true);
        waitFor(() -> DeviceMessage.m_instance.getkeyeventlength() == 1); // 授权后连接器自己打开，数据送到 open 的监听器
        assertTrue(dm.hasPermission(d.device));
        assertTrue(dm.open(d.device));
        // A second open of the device that is already open also returns true.
        assertTrue(dm.open(d.device));
        assertSame(d.device, dm.currentDevice());
        // With a device open, the rate command returns 32, where it gave -2 with none open.
        assertEquals(32, dm.setSensorFps(50));
        dm.close();
        assertFalse(dm.isOpened());
        assertNull(dm.currentDevice());
    }

    @Test
    public void hexAndLog() {
        // Each byte becomes two upper-case hex digits, so -1 gives FF, and an empty array gives
        // "".
        assertEquals("0AFF", HexUtil.toHex(new byte[] {0x0A, -1}));
        assertEquals("", HexUtil.toHex(new byte[0]));
        LogKit.e("off");
        assertFalse(LogKit.isDebug());
        LogKit.setDebug(true);
        LogKit.setTag("t");
        LogKit.i("on");
        LogKit.e("bad");
        LogKit.setDebug(false);
        LogKit.setTag("kw");
        assertTrue(ShadowLog.getLogsForTag("kw").isEmpty());
        List<ShadowLog.LogItem> t = ShadowLog.getLogsForTag("t");
        // Only the two calls made with debug on and tag t are logged, info first and then error.
        assertEquals(2, t.size());
        assertEquals(Log.INFO, t.get(0).type);
        assertEquals("on", t.get(0).msg);
        assertEquals(Log.ERROR, t.get(1).type);
    }
}
