// Stand-in for the maker's core library (package fm): a map from names to ints.
package fm;

import java.util.HashMap;

public class IntegerMap extends HashMap<String, Integer> {
    private static final long serialVersionUID = 1L;

    public IntegerMap() {
    }
}
