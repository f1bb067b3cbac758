package fm.icelink.webrtc;

/**
 * Video capture provider fed by an IncomingVideoRenderProvider instead of a device. Frames that
 * the distributor receives are raised here as captured, so they are sent on to other peers.
 */
public class OutgoingVideoCaptureProvider extends VideoCaptureProvider
{
    public OutgoingVideoCaptureProvider()
    {
    }

    public void destroy()
    {
    }

    public String[] getDeviceNames()
    {
        return null;
    }

    public int getFrontDeviceNumber()
    {
        return 0;
    }

    public String getLabel()
    {
        return "Outgoing Video Capture";
    }

    public Object getPreviewControl()
    {
        // Nothing is captured locally, so there is no preview.
        return null;
    }

    public int getRearDeviceNumber()
    {
        return 0;
    }

    public void initialize(VideoCaptureInitializeArgs captureArgs)
    {
    }

    public void start()
    {
        // Ready at once: the local stream reports a successful start only on ready.
        super.raiseReady();
    }

    public void stop()
    {
    }

    public void switchToDeviceNumber(int deviceNumber)
    {
    }

    /**
     * Raises a received frame as captured. Frames arriving while the provider is not running are
     * dropped.
     */
    void raiseIncomingFrame(VideoBuffer frame)
    {
        if (getIsRunning())
        {
            super.raiseFrame(frame);
        }
    }
}
