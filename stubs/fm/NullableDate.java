// Stand-in for the maker's core library (package fm): a date that may have no value.
package fm;

import java.util.Date;

public class NullableDate {
    private final Date _value;

    public NullableDate(Date value) {
        _value = value;
    }

    public boolean getHasValue() {
        return _value != null;
    }

    public Date getValue() {
        return _value;
    }
}
