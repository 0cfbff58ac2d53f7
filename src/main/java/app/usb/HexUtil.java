/*
 * Turns a byte array into an uppercase hex string, two characters per byte; an empty array gives
 * an empty string.
 */
package app.usb;

public class HexUtil
{

    public static String toHex(byte[] bArray)
    {
        char[] hexChars = new char[bArray.length * 2];
        for (int i = 0; i < bArray.length; i++)
        {
            // Masking stops sign extension, so byte -1 becomes 255 and yields "FF".
            int v = bArray[i] & 0xFF;
            hexChars[i * 2] = HEX_DIGITS[v >>> 4];
            hexChars[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }

        return new String(hexChars);
    }

    public static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

}
