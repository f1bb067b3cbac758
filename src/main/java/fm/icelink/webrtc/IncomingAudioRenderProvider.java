/*
 * Joins the distributor's receive side to its send sides. The receive stream renders into this one
 * object, and render fans each frame out to every registered OutgoingAudioCaptureProvider. The
 * list is copy-on-write, so adding or removing a provider never disturbs a render loop that is
 * already running.
 */
package fm.icelink.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Audio render provider of the distributor's receive stream. Every frame it renders is handed to
 * each registered outgoing capture provider, which raises it as captured for its own send stream.
 * Otherwise it shows nothing, as the null provider. It is shared by every remote track of the
 * receive stream, so destroying it leaves the registrations in place.
 */
public class IncomingAudioRenderProvider extends NullAudioRenderProvider
{
    private CopyOnWriteArrayList<OutgoingAudioCaptureProvider> _outgoingCaptureProviders = new CopyOnWriteArrayList<OutgoingAudioCaptureProvider>();

    /**
     * Registers an outgoing capture provider to receive every rendered frame.
     */
    public void addOutgoingCaptureProvider(OutgoingAudioCaptureProvider captureProvider)
    {
        // A provider added twice is called twice per frame, and one remove takes out only one of
        // its entries.
        _outgoingCaptureProviders.add(captureProvider);
    }

    /**
     * Unregisters an outgoing capture provider. Unknown providers are ignored.
     */
    public void removeOutgoingCaptureProvider(OutgoingAudioCaptureProvider captureProvider)
    {
        _outgoingCaptureProviders.remove(captureProvider);
    }

    @Override
    public void render(AudioBuffer frame)
    {
        // The loop walks a snapshot taken when it starts. A provider removed meanwhile still gets
        // this frame; one added meanwhile waits for the next. Every provider gets the same frame
        // object, and an exception from one provider ends the loop before the rest.
        for (OutgoingAudioCaptureProvider captureProvider : _outgoingCaptureProviders)
        {
            captureProvider.raiseIncomingFrame(frame);
        }
    }
}
