// Stand-in for the maker's core library (package fm): a shared, thread-safe random source.
package fm;

import java.util.Random;

public class LockedRandomizer {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random RANDOM = new Random();

    public static int next(int maxExclusive) {
        synchronized (RANDOM) {
            return RANDOM.nextInt(maxExclusive);
        }
    }

    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        synchronized (RANDOM) {
            for (int i = 0; i < length; i++) {
                sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
            }
        }
        return sb.toString();
    }
}
