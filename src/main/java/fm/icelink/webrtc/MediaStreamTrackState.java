package fm.icelink.webrtc;

/**
 * Indicates the state of a track. No states are defined yet.
 */
public enum MediaStreamTrackState
{
}
