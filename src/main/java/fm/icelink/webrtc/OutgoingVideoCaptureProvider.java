/*
 * Relays received video as captured video: raiseIncomingFrame passes each frame on to the
 * inherited raiseFrame while the provider runs.
 */
package fm.icelink.webrtc;

/**
 * Video capture provider fed by an IncomingVideoRenderProvider instead of a device; otherwise as idle
 * as the null provider. Frames that the distributor receives are raised here as captured, so they
 * are sent on to other peers.
 */
public class OutgoingVideoCaptureProvider extends NullVideoCaptureProvider
{
    /**
     * Raises a received frame as captured. Frames arriving while the provider is not running are
     * dropped.
     */
    void raiseIncomingFrame(VideoBuffer frame)
    {
        if (getIsRunning())
        {
            // The incoming frame object itself is passed on; unlike the audio relay, no separate
            // copy is made when muted.
            super.raiseFrame(frame);
        }
    }
}
