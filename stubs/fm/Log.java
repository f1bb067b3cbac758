// Stand-in for the maker's core library (package fm): logging to standard error.
package fm;

public class Log {
    // Debug output is off unless the JVM runs with -Dfm.log.debug=true.
    public static boolean getIsDebugEnabled() {
        return Boolean.getBoolean("fm.log.debug");
    }

    public static void debug(String message) {
        if (getIsDebugEnabled()) {
            write("DEBUG", message, null);
        }
    }

    public static void debugFormat(String format, String... args) {
        if (getIsDebugEnabled()) {
            write("DEBUG", StringExtensions.format(format, (Object[]) args), null);
        }
    }

    public static void info(String message) {
        write("INFO", message, null);
    }

    public static void infoFormat(String format, String... args) {
        write("INFO", StringExtensions.format(format, (Object[]) args), null);
    }

    public static void warn(String message) {
        write("WARN", message, null);
    }

    public static void warnFormat(String format, String... args) {
        write("WARN", StringExtensions.format(format, (Object[]) args), null);
    }

    public static void error(String message) {
        write("ERROR", message, null);
    }

    public static void error(String message, Exception ex) {
        write("ERROR", message, ex);
    }

    public static void fatal(String message, Exception ex) {
        write("FATAL", message, ex);
    }

    private static synchronized void write(String level, String message, Exception ex) {
        System.err.println("[" + level + "] " + message);
        if (ex != null) {
            ex.printStackTrace(System.err);
        }
    }
}
