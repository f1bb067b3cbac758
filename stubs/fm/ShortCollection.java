// Stand-in for the maker's core library (package fm): a growable list of shorts.
package fm;

import java.util.Arrays;

public class ShortCollection {
    private short[] _items = new short[8];
    private int _count;

    public ShortCollection() {
    }

    public void add(short value) {
        if (_count == _items.length) {
            _items = Arrays.copyOf(_items, _count * 2);
        }
        _items[_count++] = value;
    }

    public short get(int index) {
        if (index < 0 || index >= _count) {
            throw new IndexOutOfBoundsException("Index " + index + ", count " + _count);
        }
        return _items[index];
    }
}
