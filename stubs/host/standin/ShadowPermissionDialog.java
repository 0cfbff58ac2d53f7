/*
 * Stand-in for Android's USB permission dialog: a Robolectric shadow of UsbManager (registered in
 * src/test/resources/robolectric.properties) that counts each request for the plugged Dongle; the
 * player answers with Dongle.allow or Dongle.deny.
 */
package standin;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowPermissionDialog extends ShadowUsbManager {
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        Dongle d = Dongle.current;
        if (d != null && d.device.equals(device)) {
            d.asked++;
        }
    }
}
