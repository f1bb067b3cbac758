// Stand-in for the maker's core library (package fm): an int out-parameter.
package fm;

public class IntegerHolder {
    private int _value;

    public IntegerHolder(int value) {
        _value = value;
    }

    public int getValue() {
        return _value;
    }

    public void setValue(int value) {
        _value = value;
    }
}
