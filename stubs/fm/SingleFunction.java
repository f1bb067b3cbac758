// Stand-in for the maker's core library (package fm): a one-argument callback with a result.
package fm;

public interface SingleFunction<T, R> {
    R invoke(T arg);
}
