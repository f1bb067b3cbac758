// Stand-in for the maker's core library (package fm): byte helpers.
package fm;

public class ByteExtensions {
    public static String toString(byte value) {
        return Integer.toString(value & 0xFF);
    }
}
