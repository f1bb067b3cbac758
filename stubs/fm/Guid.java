// Stand-in for the maker's core library (package fm): a globally unique identifier.
package fm;

import java.util.UUID;

public class Guid {
    private final UUID _uuid;

    private Guid(UUID uuid) {
        _uuid = uuid;
    }

    public static Guid newGuid() {
        return new Guid(UUID.randomUUID());
    }

    @Override
    public String toString() {
        return _uuid.toString();
    }
}
