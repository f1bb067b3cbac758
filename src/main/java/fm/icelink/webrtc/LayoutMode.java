/*
 * Defines three preview modes, each tied to a fixed integer. getByAssignedValue maps an integer
 * back to its mode through a table built once when the class loads, returning null for values like
 * 0.
 */
package fm.icelink.webrtc;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Indicates the layout preview mode.
 */
 public enum LayoutMode
{
    Float(1),
    Block(2),
    Inline(3);

    // Reverse lookup by assigned value.
    private static final Map<Integer, LayoutMode> lookup = new HashMap<Integer, LayoutMode>();
    static {
        for (LayoutMode s : EnumSet.allOf(LayoutMode.class)) {
            lookup.put(s.getAssignedValue(), s);
        }
    }

    private final int value;

    private LayoutMode(int value)
    {
        this.value = value;
    }

    public int getAssignedValue()
    {
        return value;
    }

    public static LayoutMode getByAssignedValue(int value)
    {
        return lookup.get(value);
    }
}
