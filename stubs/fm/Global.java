// Stand-in for the maker's core library (package fm): type helpers.
package fm;

public class Global {
    public static <T> T tryCast(Object value, Class<T> type) {
        return type.isInstance(value) ? type.cast(value) : null;
    }
}
