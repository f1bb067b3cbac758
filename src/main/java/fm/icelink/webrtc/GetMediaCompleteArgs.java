package fm.icelink.webrtc;

/**
 * Arguments for the get media complete event. They carry the requested media settings only.
 */
public class GetMediaCompleteArgs extends BaseMediaArgs {
}
