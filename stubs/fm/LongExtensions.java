// Stand-in for the maker's core library (package fm): long helpers.
package fm;

public class LongExtensions {
    public static String toString(long value) {
        return Long.toString(value);
    }
}
