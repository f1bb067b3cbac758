/*
 * Accepts audio in the place of an audio render provider and plays none of it, holding no state.
 */
package fm.icelink.webrtc;

/**
 * Audio render provider that renders nothing. Every lifecycle call is a no-op.
 */
public class NullAudioRenderProvider extends AudioRenderProvider
{
    public void destroy()
    {
    }

    /**
     * The arguments are ignored, so destroy has nothing to release.
     */
    public void initialize(AudioRenderInitializeArgs renderArgs)
    {
    }

    public void render(AudioBuffer frame)
    {
        // Frames are dropped.
    }
}
