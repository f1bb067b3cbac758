package fm.icelink.webrtc;

/**
 * Represents the data channel render initializing event args. It carries no values.
 */
public class DataChannelRenderInitializeArgs {
}
