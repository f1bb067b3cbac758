// Stand-in for the maker's core library (package fm): writes the properties of an object as name to JSON text.
package fm;

import java.util.HashMap;

public interface SerializeCallback<T> {
    void invoke(T item, HashMap<String, String> jsonObject);
}
