// Stand-in for the maker's core library (package fm): receives one JSON property of an object being read.
package fm;

public interface DeserializeCallback<T> {
    void invoke(T target, String name, String valueJson);
}
