// Stand-in for the maker's core library (package fm): date helpers.
package fm;

import java.util.Date;

public class DateExtensions {
    // 100 ns ticks between 0001-01-01 and 1970-01-01.
    private static final long EPOCH_TICKS = 621355968000000000L;

    public static Date getUtcNow() {
        return new Date();
    }

    public static long getTicks(Date date) {
        return date.getTime() * 10000L + EPOCH_TICKS;
    }
}
