package fm.icelink.webrtc;

/**
 * Represents the data channel capture initializing event args. It carries no values.
 */
public class DataChannelCaptureInitializeArgs {
}
