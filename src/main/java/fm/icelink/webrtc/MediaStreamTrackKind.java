/*
 * Lists the two media kinds a track can carry, audio or video, and nothing else.
 */
package fm.icelink.webrtc;

/**
 * Indicates the kind of media a track carries.
 */
public enum MediaStreamTrackKind
{
    Audio,
    Video
}
