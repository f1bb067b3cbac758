// Stand-in for the maker's core library (package fm): reports an exception without propagating it.
package fm;

public class AsyncException {
    public static void asyncThrow(Exception ex, String source) {
        Log.error("Unhandled exception in " + source + ".", ex);
    }
}
