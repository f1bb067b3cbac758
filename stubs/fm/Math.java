// Stand-in for the maker's core library (package fm): math helpers. Inside package fm this class hides java.lang.Math.
package fm;

public class Math {
    public static int max(int a, int b) {
        return java.lang.Math.max(a, b);
    }

    public static int min(int a, int b) {
        return java.lang.Math.min(a, b);
    }

    public static double ceiling(double value) {
        return java.lang.Math.ceil(value);
    }
}
