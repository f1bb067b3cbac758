/*
 * Four corners that layout frame coordinates can be measured from, with TopLeft needing no change.
 */
package fm.icelink.webrtc;

/**
 * Indicates the corner that layout frame coordinates are measured from.
 */
public enum LayoutOrigin
{
    /**
     * The default; frames are left unchanged.
     */
    TopLeft,
    TopRight,
    BottomRight,
    BottomLeft
}
