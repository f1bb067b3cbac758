// Stand-in for the maker's core library (package fm): array helpers.
package fm;

public class ArrayExtensions {
    public static <T> int getLength(T[] array) {
        return array == null ? 0 : array.length;
    }

    public static int getLength(byte[] array) {
        return array == null ? 0 : array.length;
    }
}
