/*
 * Stand-in for the USB link to the gamepad dongle: a Robolectric shadow of UsbDeviceConnection
 * (registered in src/test/resources/robolectric.properties). OUT transfers go to the plugged Dongle as
 * commands; IN transfers hand out its queued reports, or -1 when none came within the timeout.
 */
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowDongleConnection extends ShadowUsbDeviceConnection {
    private Dongle dongle;
    private volatile boolean closed;

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        // The connection belongs to the dongle that was plugged when it was first used.
        synchronized (this) {
            if (dongle == null) {
                dongle = Dongle.current;
            }
        }
        if (closed || dongle == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            dongle.command(Arrays.copyOfRange(buffer, offset, offset + length));
            return length;
        }
        byte[] report;
        try {
            report = dongle.reports.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return -1;
        }
        if (report == null) {
            return -1;
        }
        int n = Math.min(length, report.length);
        System.arraycopy(report, 0, buffer, offset, n);
        return n;
    }

    @Implementation
    protected void close() {
        closed = true;
    }
}
