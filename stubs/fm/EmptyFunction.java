// Stand-in for the maker's core library (package fm): a callback with no argument and a result.
package fm;

public interface EmptyFunction<R> {
    R invoke();
}
