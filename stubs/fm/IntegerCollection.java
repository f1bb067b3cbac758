// Stand-in for the maker's core library (package fm): a growable list of ints.
package fm;

import java.util.Arrays;

public class IntegerCollection {
    private int[] _items = new int[8];
    private int _count;

    public IntegerCollection() {
    }

    public void add(int value) {
        if (_count == _items.length) {
            _items = Arrays.copyOf(_items, _count * 2);
        }
        _items[_count++] = value;
    }

    public int get(int index) {
        if (index < 0 || index >= _count) {
            throw new IndexOutOfBoundsException("Index " + index + ", count " + _count);
        }
        return _items[index];
    }
}
