// Stand-in for the maker's core library (package fm): byte-array helpers, network byte order.
package fm;

import java.nio.ByteOrder;
import java.util.Arrays;

public class BitAssistant {
    public static void copy(byte[] src, int srcIndex, byte[] dst, int dstIndex, int length) {
        System.arraycopy(src, srcIndex, dst, dstIndex, length);
    }

    public static void set(byte[] array, int index, int length, int value) {
        Arrays.fill(array, index, index + length, (byte) value);
    }

    public static byte[] subArray(byte[] array, int offset) {
        return Arrays.copyOfRange(array, offset, array.length);
    }

    public static byte[] subArray(byte[] array, int offset, int length) {
        return Arrays.copyOfRange(array, offset, offset + length);
    }

    public static byte[] getIntegerBytesNetwork(int value) {
        return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
    }

    public static int toIntegerNetwork(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xFF) << 24) | ((bytes[offset + 1] & 0xFF) << 16)
            | ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF);
    }

    public static short toShortNetwork(byte[] bytes, int offset) {
        return (short) toIntegerFromShortNetwork(bytes, offset);
    }

    public static int toIntegerFromShortNetwork(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF);
    }

    public static boolean isLittleEndian() {
        return ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
    }
}
