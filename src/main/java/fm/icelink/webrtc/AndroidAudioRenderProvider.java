package fm.icelink.webrtc;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;

import fm.Log;

/**
 * Android audio render provider.
 */
public class AndroidAudioRenderProvider extends AudioRenderProvider {

    private AudioTrack audioTrack;
    /**
     * Bytes per sample for 16-bit PCM; turns the byte count from write into samples.
     */
    private int sampleLength = 2;
    private int maxSamples = 0;
    private int cutSamples = 0;
    private int maxBytes = 0;
    /**
     * True while incoming frames are dropped to let the playback queue drain.
     */
    private boolean cutting = false;
    /**
     * Running total of samples handed to the track; compared with the playback head to get the
     * queue length.
     */
    private long writtenSamples = 0;

    /**
     * Static, so shared by all instances, and read only in initialize: a change applies to tracks
     * initialized afterwards.
     */
    private static int maxQueueLengthMillis = 80;
    
    /**
     * Sets the maximum queue length in milliseconds. The default value is 80ms.
     * @param value The milliseconds.
     */
    public static void setMaxQueueLengthMillis (int value) {
        AndroidAudioRenderProvider.maxQueueLengthMillis = value;
    }
    
    /**
     * Gets the maximum queue length in milliseconds.
     */
    public static int getMaxQueueLengthMillis () {
        return AndroidAudioRenderProvider.maxQueueLengthMillis;
    }

    /**
     * Initializes a new instance of the AndroidAudioRenderProvider class.
     */
    public AndroidAudioRenderProvider () {
    }

    /**
     * Initializes the audio render provider.
     * @param renderArgs The clock rate and channel count to render with.
     */
    @Override
    public void initialize (AudioRenderInitializeArgs renderArgs) throws Exception {
        int clockRate = renderArgs.getClockRate();
        int channels = renderArgs.getChannels();

        Log.info(String.format(java.util.Locale.getDefault(), "Audio render: %dHz, %d channels", clockRate, channels));

        // Set up audio track.
        int channelConfig = channels == 1 ? android.media.AudioFormat.CHANNEL_OUT_MONO : android.media.AudioFormat.CHANNEL_OUT_STEREO;
        int format = android.media.AudioFormat.ENCODING_PCM_16BIT;

        // Set up queue limits.
        float maxQueueLengthSeconds = maxQueueLengthMillis / 1000.0f;
        // For example, at the default 80ms, 48000 Hz, 2 channels: maxSamples = 7680, cutSamples =
        // 3840, maxBytes = 15360.
        this.maxSamples = (int)(channels * clockRate * maxQueueLengthSeconds);
        this.cutSamples = (int)(channels * clockRate * maxQueueLengthSeconds / 2f);
        this.maxBytes = this.maxSamples * this.sampleLength;

        if (Log.getIsDebugEnabled()) {
            Log.debug(String.format(java.util.Locale.getDefault(), "Audio render queue limits: %d max samples (%d bytes)", this.maxSamples, this.maxBytes));
        }

        int bufferSize = AudioTrack.getMinBufferSize(
            clockRate, 
            channelConfig, 
            format
        );
        audioTrack = new AudioTrack(
            AudioManager.STREAM_MUSIC,
            clockRate,
            channelConfig,
            format,
            bufferSize,
            AudioTrack.MODE_STREAM
        );
        audioTrack.play();
    }

    /**
     * Destroys the audio render provider.
     */
    @Override
    public void destroy () {
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
        }
    }

    /**
     * Renders the audio frame via the provider.
     * @param frame The audio frame.
     */
    @Override
    public void render (AudioBuffer frame) {
        // Check thread priority and set to highest if necessary
        if (Process.getThreadPriority(Process.myTid()) != Process.THREAD_PRIORITY_URGENT_AUDIO) {
            // The check avoids calling setThreadPriority on every frame; it raises whichever
            // thread calls render.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        }

        // Calculate buffer length. The playback head counts frames, so it is turned into samples
        // across all channels, as writtenSamples counts them.
        long playedSamples = (long)audioTrack.getPlaybackHeadPosition() * audioTrack.getChannelCount();
        // Samples written but not yet played.
        long bufferedSamples = this.writtenSamples - playedSamples;

        // See if we're cutting.
        if (cutting) {
            // Hysteresis: dropping starts above maxSamples and stops only once the queue falls to
            // half, cutSamples, so it does not toggle on every frame.
            if (bufferedSamples <= this.cutSamples) {
                cutting = false;
            }
        } else if (bufferedSamples > maxSamples) {
            Log.debug(String.format(java.util.Locale.getDefault(), "Audio render queue exceeded %d samples. Trimming to %d samples.", maxSamples, this.cutSamples));
            cutting = true;
        }
        // While cutting, the whole frame is discarded and writtenSamples is left unchanged.
        if (!cutting) {
            int bytesWritten = audioTrack.write(
                frame.getData(), 
                frame.getIndex(), 
                frame.getLength()
            );
            this.writtenSamples += (bytesWritten / this.sampleLength);
        }
    }

}
