/*
 * Static helpers that rescale a volume between a 100-step and a 127-step scale with truncating
 * integer math, and print bytes as two-digit uppercase hex.
 */
package dcm.pianomidibleusb.util;

public class Converter {
    public static int convertFrom100To127(int volume) {
        // Integer division truncates, so volume 50 gives 6350 / 100 = 63.
        return (volume * 127) / 100;
    }

    public static int convertFrom127To100(int volume) {
        // Truncates as well, so 63 gives 6300 / 127 = 49, and a round trip from 50 ends at 49.
        return (volume * 100) / 127;
    }

    public static String bytesToHex(byte[] bytes) {
        int count = 0;
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (count != 0) {
                sb.append(" ");
            }
            count = 1;
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    public static String byteToHex(byte b) {
        return String.format("%02X", b);
    }
}
