// Stand-in for the maker's core library (package fm): list helpers.
package fm;

import java.util.ArrayList;

public class ArrayListExtensions {
    public static <T> ArrayList<T> getItem(ArrayList<T> list) {
        return list;
    }

    public static <T> int getCount(ArrayList<T> list) {
        return list.size();
    }

    public static <T> void addRange(ArrayList<T> list, T[] items) {
        if (items != null) {
            for (T item : items) {
                list.add(item);
            }
        }
    }
}
