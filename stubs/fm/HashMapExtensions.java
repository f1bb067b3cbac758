// Stand-in for the maker's core library (package fm): map helpers.
package fm;

import java.util.Arrays;
import java.util.HashMap;

public class HashMapExtensions {
    public static <K, V> HashMap<K, V> getItem(HashMap<K, V> map) {
        return map;
    }

    // The caller never passes typeWitness; javac then creates an empty V[] of the caller's type.
    @SafeVarargs
    @SuppressWarnings("varargs")
    public static <K, V> V[] getValues(HashMap<K, V> map, V... typeWitness) {
        V[] empty = Arrays.copyOf(typeWitness, 0);
        return map == null ? empty : map.values().toArray(empty);
    }

    public static <K, V> boolean tryGetValue(HashMap<K, V> map, K key, Holder<V> result) {
        V value = map.get(key);
        boolean found = value != null || map.containsKey(key);
        result.setValue(found ? value : null);
        return found;
    }
}
