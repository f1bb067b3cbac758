// Stand-in for the maker's core library (package fm): parsing helpers.
package fm;

public class ParseAssistant {
    public static long parseLong(String s) {
        return Long.parseLong(s.trim());
    }
}
