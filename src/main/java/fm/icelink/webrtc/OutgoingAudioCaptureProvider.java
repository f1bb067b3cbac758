/*
 * Relays received audio as captured audio. A distributor calls raiseIncomingFrame for each frame,
 * which passes the frame to the inherited raiseFrame while the provider runs and substitutes
 * silence while it is muted.
 */
package fm.icelink.webrtc;

/**
 * Audio capture provider fed by an IncomingAudioRenderProvider instead of a device; otherwise as idle
 * as the null provider. Frames that the distributor receives are raised here as captured, so they
 * are sent on to other peers.
 */
public class OutgoingAudioCaptureProvider extends NullAudioCaptureProvider
{
    /**
     * Raises a received frame as captured. Frames arriving while the provider is not running are
     * dropped.
     */
    void raiseIncomingFrame(AudioBuffer frame)
    {
        // Checked for each frame, so frames received before start or after stop are discarded, not
        // queued.
        if (getIsRunning())
        {
            // The same frame goes to every outgoing provider, and raiseFrame zeroes a muted
            // provider's buffer in place. A muted provider therefore gets its own silent buffer,
            // so the other peers still hear the frame.
            if (getIsMuted())
            {
                // Only the length is taken from the incoming frame; its samples are never read.
                frame = new AudioBuffer(new byte[frame.getLength()]);
            }
            super.raiseFrame(frame);
        }
    }
}
