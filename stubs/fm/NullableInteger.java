// Stand-in for the maker's core library (package fm): an int that may have no value.
package fm;

public class NullableInteger {
    private final Integer _value;

    public NullableInteger() {
        _value = null;
    }

    public NullableInteger(Integer value) {
        _value = value;
    }

    public boolean getHasValue() {
        return _value != null;
    }

    public boolean hasValue() {
        return _value != null;
    }

    public int getValue() {
        return _value == null ? 0 : _value;
    }
}
