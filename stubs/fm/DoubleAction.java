// Stand-in for the maker's core library (package fm): a two-argument callback.
package fm;

public interface DoubleAction<T1, T2> {
    void invoke(T1 arg1, T2 arg2);
}
