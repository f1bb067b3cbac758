// Stand-in for the maker's core library (package fm): a one-argument callback.
package fm;

public interface SingleAction<T> {
    void invoke(T arg);
}
