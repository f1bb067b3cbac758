package fm.icelink.webrtc;

import fm.Log;

import java.util.Locale;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

/**
 * Sound audio render provider.
 */
public class SoundAudioRenderProvider extends AudioRenderProvider
{
    private SourceDataLine __line = null;
    /**
     * Bytes per sample. This must stay in step with the 16-bit sample size that initialize opens
     * the line with.
     */
    private int __sampleLength = 2;
    private int __maxSamples = 0;
    private int __cutSamples = 0;
    private int __maxBytes = 0;
    private boolean __cutting = false;
    private long __writtenSamples = 0;
    /**
     * Read only in initialize, so a change affects providers initialized afterwards, not lines
     * already open.
     */
    private static int __maxQueueLengthMillis = 80;
    /**
     * Sets the max number of milliseconds to buffer before
     * trimming the render queue. In order to gradually eliminate latency
     * from the render queue, this provider will trim it down by 50% when the
     * limit is reached. The default value is 80 milliseconds.
     *
     * @param value The max number of milliseconds to buffer before trimming the render queue.
     */
    public static void setMaxQueueLengthMillis(int value)
    {
        SoundAudioRenderProvider.__maxQueueLengthMillis = value;
    }
    
    /**
     * Gets the max number of milliseconds to buffer before
     * trimming the render queue. In order to gradually eliminate latency
     * from the render queue, this provider will trim it down by 50% when the
     * limit is reached. The default value is 80 milliseconds.
     *
     * @return The max number of milliseconds to buffer before trimming the render queue.
     */
    public static int getMaxQueueLengthMillis()
    {
        return SoundAudioRenderProvider.__maxQueueLengthMillis;
    }
    
    public SoundAudioRenderProvider() {}
    
    public void initialize(AudioRenderInitializeArgs renderArgs) throws Exception {
        int clockRate = renderArgs.getClockRate();
        int channels = renderArgs.getChannels();
        Log.info(String.format(Locale.getDefault(), "Audio render: %dHz, %d channels", clockRate, channels));
        float maxQueueLengthSeconds = (float)SoundAudioRenderProvider.__maxQueueLengthMillis / 1000.0f;
        // Queue limits are sample counts across all channels. Example: 48000 Hz, 2 channels and 80
        // ms give 7680 max samples, 3840 cut samples and 15360 max bytes.
        __maxSamples = (int)((float)channels * (float)clockRate * maxQueueLengthSeconds);
        __cutSamples = (int)(((float)channels * (float)clockRate * maxQueueLengthSeconds) / 2.0f);
        __maxBytes = __maxSamples * __sampleLength;
        if (Log.getIsDebugEnabled()) {
            Log.debug(String.format(Locale.getDefault(), "Audio render queue limits: %d max samples (%d bytes)", __maxSamples, __maxBytes));
        }
        // set up the matching javax format
        AudioFormat format = new AudioFormat(
            (float)clockRate,
            16,
            channels,
            true,
            false);
        // open and start output line
        DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
        // initialize must run before render, which uses __line without a null check.
        __line = (SourceDataLine)AudioSystem.getLine(info);
        __line.open(format);
        __line.start();
    }
    
    public void render(AudioBuffer frame) {
        // trim the render queue if we're falling behind
        // calculate queue length in samples; the line position counts frames of all channels
        long playedSamples = __line.getLongFramePosition() * __line.getFormat().getChannels();
        long bufferedSamples = __writtenSamples - playedSamples;
        // Once the limit is exceeded, incoming frames are dropped until the queue drains to half,
        // rather than switching on and off every frame.
        if (__cutting) {
            // don't write until the queue is back down to half length
            if (bufferedSamples <= __cutSamples) {
                __cutting = false;
            }
        }
        else if (bufferedSamples > __maxSamples) {
            Log.debug(String.format(Locale.getDefault(),
                    "Audio render queue exceeded %d samples. Trimming to %d samples.",
                    __maxSamples,
                    __cutSamples));
            __cutting = true;
        }
        // Dropped frames are not written, so __writtenSamples does not advance for them.
        if (!__cutting) {
            int written = __line.write(
                    frame.getData(),
                    frame.getIndex(),
                    frame.getLength());
            // Counts the bytes actually written, divided by the sample size; an odd trailing byte
            // is not counted.
            __writtenSamples += written / __sampleLength;
        }
    }
    
    public void destroy() {
        // Tolerates destroy being called before initialize has set the line.
        if (__line != null) {
            __line.stop();
            __line.close();
        }
    }
}
