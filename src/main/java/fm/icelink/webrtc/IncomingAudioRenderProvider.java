package fm.icelink.webrtc;

import java.util.ArrayList;

/**
 * Audio render provider of the distributor's receive stream. Every frame it renders is handed to
 * each registered outgoing capture provider, which raises it as captured for its own send stream.
 */
public class IncomingAudioRenderProvider extends AudioRenderProvider
{
    private ArrayList<OutgoingAudioCaptureProvider> _outgoingCaptureProviders = new ArrayList<OutgoingAudioCaptureProvider>();
    private Object _outgoingCaptureProvidersLock = new Object();

    public IncomingAudioRenderProvider()
    {
    }

    /**
     * Registers an outgoing capture provider to receive every rendered frame.
     */
    public void addOutgoingCaptureProvider(OutgoingAudioCaptureProvider captureProvider)
    {
        synchronized (_outgoingCaptureProvidersLock)
        {
            _outgoingCaptureProviders.add(captureProvider);
        }
    }

    /**
     * Unregisters an outgoing capture provider. Unknown providers are ignored.
     */
    public void removeOutgoingCaptureProvider(OutgoingAudioCaptureProvider captureProvider)
    {
        synchronized (_outgoingCaptureProvidersLock)
        {
            _outgoingCaptureProviders.remove(captureProvider);
        }
    }

    public void destroy()
    {
        // The instance is shared by every remote track of the receive stream, so registrations
        // are left in place; they are removed when their send streams disconnect.
    }

    public void initialize(AudioRenderInitializeArgs renderArgs)
    {
    }

    public void render(AudioBuffer frame)
    {
        // A snapshot is taken under the lock, so providers can be added or removed while frames
        // are handed out.
        OutgoingAudioCaptureProvider[] captureProviders;
        synchronized (_outgoingCaptureProvidersLock)
        {
            captureProviders = _outgoingCaptureProviders.toArray(new OutgoingAudioCaptureProvider[0]);
        }
        for (OutgoingAudioCaptureProvider captureProvider : captureProviders)
        {
            captureProvider.raiseIncomingFrame(frame);
        }
    }
}
