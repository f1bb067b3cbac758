/*
 * Names where a preview sits in a layout's area: nine positions plus NotSet, which leaves the
 * choice to the layout mode.
 */
package fm.icelink.webrtc;

/**
 * Indicates where the layout preview is placed.
 */
public enum LayoutAlignment
{
    /**
     * No alignment chosen; each layout mode picks its own default.
     */
    NotSet,
    TopLeft,
    Top,
    TopRight,
    Left,
    Center,
    Right,
    BottomLeft,
    Bottom,
    BottomRight
}
