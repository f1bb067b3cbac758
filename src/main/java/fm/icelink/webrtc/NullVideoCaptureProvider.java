/*
 * Implements the video capture contract with no device: most calls do nothing, and start raises
 * the ready signal immediately.
 */
package fm.icelink.webrtc;

public class NullVideoCaptureProvider extends VideoCaptureProvider
{
    public void destroy()
    {
    }

    public String[] getDeviceNames()
    {
        return null;
    }

    /**
     * Front and rear both report device number 0.
     */
    public int getFrontDeviceNumber()
    {
        return 0;
    }

    public String getLabel()
    {
        return "Null Video Capture";
    }

    public Object getPreviewControl()
    {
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
        // Nothing needs opening, so readiness is signalled at once.
        super.raiseReady();
    }
    
    public void stop()
    {
    }

    public void switchToDeviceNumber(int deviceNumber)
    {
    }
}
