// Stand-in for the maker's core library (package fm): an out-parameter box.
package fm;

public class Holder<T> {
    private T _value;

    public Holder(T initial) {
        _value = initial;
    }

    public T getValue() {
        return _value;
    }

    public void setValue(T value) {
        _value = value;
    }
}
