/*
 * Carries the muted render provider to an event handler and holds nothing else. getRenderProvider
 * returns null until setRenderProvider has been called.
 */
package fm.icelink.webrtc;

/**
 * Represents the audio render muted event args.
 */
public class AudioRenderMutedArgs {

    /**
     * Null until setRenderProvider is called.
     */
    private AudioRenderProvider _renderProvider;

    /**
     * Gets the audio render provider associated with the event args.
     */
    public AudioRenderProvider getRenderProvider() {
        return _renderProvider;
    }

    public void setRenderProvider(AudioRenderProvider value) {
        _renderProvider = value;
    }
}
