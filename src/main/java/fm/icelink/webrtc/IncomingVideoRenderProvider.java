package fm.icelink.webrtc;

import java.util.ArrayList;

/**
 * Video render provider of the distributor's receive stream. Every frame it renders is handed to
 * each registered outgoing capture provider, which raises it as captured for its own send stream.
 */
public class IncomingVideoRenderProvider extends VideoRenderProvider
{
    private ArrayList<OutgoingVideoCaptureProvider> _outgoingCaptureProviders = new ArrayList<OutgoingVideoCaptureProvider>();
    private Object _outgoingCaptureProvidersLock = new Object();

    public IncomingVideoRenderProvider()
    {
    }

    /**
     * Registers an outgoing capture provider to receive every rendered frame.
     */
    public void addOutgoingCaptureProvider(OutgoingVideoCaptureProvider captureProvider)
    {
        synchronized (_outgoingCaptureProvidersLock)
        {
            _outgoingCaptureProviders.add(captureProvider);
        }
    }

    /**
     * Unregisters an outgoing capture provider. Unknown providers are ignored.
     */
    public void removeOutgoingCaptureProvider(OutgoingVideoCaptureProvider captureProvider)
    {
        synchronized (_outgoingCaptureProvidersLock)
        {
            _outgoingCaptureProviders.remove(captureProvider);
        }
    }

    public void destroy()
    {
        // Shared by every remote track of the receive stream, so registrations are left in place.
    }

    public Object getControl()
    {
        // Nothing is shown locally.
        return null;
    }

    public void initialize(VideoRenderInitializeArgs renderArgs)
    {
    }

    public void render(VideoBuffer frame)
    {
        OutgoingVideoCaptureProvider[] captureProviders;
        synchronized (_outgoingCaptureProvidersLock)
        {
            captureProviders = _outgoingCaptureProviders.toArray(new OutgoingVideoCaptureProvider[0]);
        }
        for (OutgoingVideoCaptureProvider captureProvider : captureProviders)
        {
            captureProvider.raiseIncomingFrame(frame);
        }
    }
}
