// Stand-in for the maker's core library (package fm): a growable list of bytes.
package fm;

import java.util.Arrays;

public class ByteCollection {
    private byte[] _items = new byte[16];
    private int _count;

    public ByteCollection() {
    }

    public void add(byte b) {
        if (_count == _items.length) {
            _items = Arrays.copyOf(_items, _count * 2);
        }
        _items[_count++] = b;
    }

    public void addRange(byte[] bytes) {
        if (_count + bytes.length > _items.length) {
            _items = Arrays.copyOf(_items, java.lang.Math.max(_count * 2, _count + bytes.length));
        }
        System.arraycopy(bytes, 0, _items, _count, bytes.length);
        _count += bytes.length;
    }

    public byte get(int index) {
        if (index < 0 || index >= _count) {
            throw new IndexOutOfBoundsException("Index " + index + ", count " + _count);
        }
        return _items[index];
    }

    public int getCount() {
        return _count;
    }

    public byte[] toArray() {
        return Arrays.copyOf(_items, _count);
    }
}
