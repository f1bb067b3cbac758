// Stand-in for the maker's core library (package fm): int helpers.
package fm;

public class IntegerExtensions {
    public static String toString(int value) {
        return Integer.toString(value);
    }
}
