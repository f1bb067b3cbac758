/*
 * Implements the audio capture contract with no device behind it: every lifecycle and device call
 * does nothing.
 */
package fm.icelink.webrtc;

public class NullAudioCaptureProvider extends AudioCaptureProvider
{
    public void destroy()
    {
    }

    public String[] getDeviceNames() 
    {
        // Null rather than an empty array, so callers iterating the result need a null check.
        return null;
    }

    public String getLabel()
    {
        return "Null Audio Capture";
    }

    public void initialize(AudioCaptureInitializeArgs captureArgs)
    {
    }
    
    public void start()
    {
    }
    
    public void stop()
    {
    }

    public void switchToDeviceNumber(int deviceNumber)
    {
    }
}
