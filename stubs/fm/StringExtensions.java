// Stand-in for the maker's core library (package fm): string helpers, .NET style.
package fm;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringExtensions {
    public static final String empty = "";

    private static final Pattern placeholder = Pattern.compile("\\{(\\d+)\\}");

    // Fills {0}, {1}, ... with String.valueOf(args[n]); placeholders may repeat.
    public static String format(String format, Object... args) {
        Matcher matcher = placeholder.matcher(format);
        StringBuffer sb = new StringBuffer();
        // Only bare {n} placeholders are filled. Unlike .NET String.Format, {{ and }} stay
        // doubled, and {0:X} stays as text. An index past args throws
        // ArrayIndexOutOfBoundsException instead of FormatException.
        while (matcher.find()) {
            matcher.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(args[Integer.parseInt(matcher.group(1))])));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static String join(String separator, String[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; values != null && i < values.length; i++) {
            if (i > 0 && separator != null) {
                sb.append(separator);
            }
            if (values[i] != null) {
                sb.append(values[i]);
            }
        }
        return sb.toString();
    }

    // Keeps empty entries.
    public static String[] split(String s, char[] separators) {
        ArrayList<String> parts = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            if (isSeparator(s.charAt(i), separators)) {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[0]);
    }

    private static boolean isSeparator(char c, char[] separators) {
        for (char separator : separators) {
            if (c == separator) {
                return true;
            }
        }
        return false;
    }

    public static String toLower(String s) {
        return s == null ? null : s.toLowerCase(Locale.ROOT);
    }

    public static String toUpper(String s) {
        return s == null ? null : s.toUpperCase(Locale.ROOT);
    }
}
