// Stand-in for the maker's core library (package fm): a boolean that may have no value.
package fm;

public class NullableBoolean {
    private final boolean _hasValue;
    private final boolean _value;

    public NullableBoolean() {
        _hasValue = false;
        _value = false;
    }

    public NullableBoolean(boolean value) {
        _hasValue = true;
        _value = value;
    }

    public boolean getHasValue() {
        return _hasValue;
    }

    public boolean getValue() {
        return _value;
    }
}
