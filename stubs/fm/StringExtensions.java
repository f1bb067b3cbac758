// Stand-in for the maker's core library (package fm): string helpers, .NET style.
package fm;

import java.util.ArrayList;
import java.util.Locale;

public class StringExtensions {
    public static final String empty = "";

    // Fills {0}, {1}, ... with String.valueOf(args[n]); {{ and }} stand for literal braces.
    public static String format(String format, Object... args) {
        if (format == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(format.length() + 16);
        int i = 0;
        while (i < format.length()) {
            char c = format.charAt(i);
            if ((c == '{' || c == '}') && i + 1 < format.length() && format.charAt(i + 1) == c) {
                sb.append(c);
                i += 2;
                continue;
            }
            if (c == '{') {
                int close = format.indexOf('}', i + 1);
                int index = close > i + 1 && close - i < 10 ? 0 : -1;
                for (int j = i + 1; index >= 0 && j < close; j++) {
                    char d = format.charAt(j);
                    index = d >= '0' && d <= '9' ? index * 10 + (d - '0') : -1;
                }
                if (index >= 0 && args != null && index < args.length) {
                    sb.append(String.valueOf(args[index]));
                    i = close + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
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

    // Keeps empty entries; no separators means whitespace.
    public static String[] split(String s, char[] separators) {
        if (s == null) {
            return null;
        }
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
        if (separators == null || separators.length == 0) {
            return Character.isWhitespace(c);
        }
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
