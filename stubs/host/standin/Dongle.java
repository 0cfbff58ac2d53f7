/*
 * Stand-in for the USB gamepad dongle and its two pads (a device), for tests under Robolectric.
 * It registers its UsbDevice with the shadow UsbManager, answers the commands that reach it through
 * ShadowDongleConnection from its pads' state, and lets the caller act as the player.
 * Packets are those of ../shared/DESIGN.md.
 */
package standin;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbManager;

import static org.robolectric.Shadows.shadowOf;

public class Dongle {
    public static Dongle current;

    /** Every OUT packet the app sent, in order. */
    public final List<byte[]> commands = Collections.synchronizedList(new ArrayList<byte[]>());
    public final UsbDevice device;
    /** How often the app asked the player for permission (ShadowPermissionDialog counts). */
    public volatile int asked;
    /** Reports waiting for the app's IN transfers. */
    final BlockingQueue<byte[]> reports = new LinkedBlockingQueue<byte[]>();

    // Pad state, indexed by pad id (1 right, 2 left).
    private final int[] battery = {0, 100, 100};
    private final int[] module = {0, 1, 1};
    private final int[] padState = {0, 1, 1};
    private final int[] padVersion = {0, 0x0103, 0x0103};
    private final int dongleVersion = 0x0201;

    private Dongle() {
        UsbInterface intf = new UsbInterface(0, 0, "gamepad", 3, 0, 0);
        intf.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 32, 1),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_INT, 32, 1)});
        UsbConfiguration conf = new UsbConfiguration(1, "gamepad", 0x80, 50);
        conf.setInterfaces(new Parcelable[] {intf});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x610, 0x1000, 0, 0, 0, "dongle", "gamepad",
                "1.0", new UsbConfiguration[] {conf}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    /** Plugs a new dongle in (the attach broadcast arrives when the caller idles the main looper). */
    public static Dongle plug(boolean allowed) {
        current = new Dongle();
        usb().addOrUpdateUsbDevice(current.device, allowed);
        current.broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        return current;
    }

    public void unplug() {
        usb().removeUsbDevice(device);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
    }

    /** The player allows the app in the permission dialog. */
    public void allow() {
        usb().addOrUpdateUsbDevice(device, true);
        answer(true);
    }

    /** The player refuses in the permission dialog. */
    public void deny() {
        answer(false);
    }

    private void answer(boolean granted) {
        broadcast(new Intent("hk.com.harbourlight.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    public void key(int pad, int code, boolean down) {
        report(0x90, pad, code, down ? 1 : 0);
    }

    public void touch(int pad, int x, int y) {
        report(0x91, pad, x, x >> 8, y, y >> 8);
    }

    /** One sensor report per sample {ax, ay, az, gx, gy, gz}. */
    public void swing(int pad, float[][] samples) {
        for (float[] s : samples) {
            int[] r = new int[14];
            r[0] = 0x92;
            r[1] = pad;
            for (int i = 0; i < 6; i++) {
                int v = Math.round(s[i] * 100);
                r[2 + 2 * i] = v;
                r[3 + 2 * i] = v >> 8;
            }
            report(r);
        }
    }

    public void setBattery(int pad, int percent) {
        battery[pad] = percent;
    }

    /** An OUT packet: recorded, and answered when it asks for something. */
    void command(byte[] c) {
        commands.add(c);
        int tid = c[1];
        boolean pad = tid == 1 || tid == 2;
        switch (c[0]) {
        case 0x01:
            if (pad) {
                report(0x81, tid, battery[tid]);
            }
            break;
        case 0x02:
            if (pad) {
                report(0x82, tid, module[tid]);
            }
            break;
        case 0x03:
            if (pad) {
                report(0x83, tid, padVersion[tid] >> 8, padVersion[tid]);
            }
            break;
        case 0x04:
            report(0x84, 0, dongleVersion >> 8, dongleVersion);
            break;
        case 0x05:
            report(0x85, 1, padState[1]);
            report(0x85, 2, padState[2]);
            break;
        default:
            // probe, vibration, sensor on/off and rate have no answer
            break;
        }
    }

    private void report(int... bytes) {
        byte[] r = new byte[32];
        for (int i = 0; i < bytes.length; i++) {
            r[i] = (byte) bytes[i];
        }
        reports.add(r);
    }

    private void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent.putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    private static ShadowUsbManager usb() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf((UsbManager) app.getSystemService(UsbManager.class));
    }
}
