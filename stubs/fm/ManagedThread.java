// Stand-in for the maker's core library (package fm): thread helpers.
package fm;

public class ManagedThread {
    public static void sleep(int milliseconds) {
        if (milliseconds <= 0) {
            Thread.yield();
            return;
        }
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}
