/*
 * Callback that receives each inbound USB packet with its transferred byte count.
 */
package app.usb;

public interface DataListener
{
    void onMessage(int length, byte[] data);
}
