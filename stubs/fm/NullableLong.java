// Stand-in for the maker's core library (package fm): a long that may have no value.
package fm;

public class NullableLong {
    private final boolean _hasValue;
    private final long _value;

    public NullableLong() {
        _hasValue = false;
        _value = 0;
    }

    public NullableLong(long value) {
        _hasValue = true;
        _value = value;
    }

    public boolean getHasValue() {
        return _hasValue;
    }

    public long getValue() {
        return _value;
    }
}
