package fm.icelink.webrtc;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Process;

import fm.Log;

/**
 * Android audio capture provider.
 */
public class AndroidAudioCaptureProvider extends AudioCaptureProvider {

    /**
     * Capture loop runs on this thread from start until stop clears threadActive.
     */
    private Thread thread = null;
    private volatile boolean threadActive = true;

    /**
     * Created in start and released in stop; initialize only records the format.
     */
    private AudioRecord audioRecord = null;

    /** The effects start attached to the recorder's session; stop releases them. */
    private AcousticEchoCanceler aec = null;
    private AutomaticGainControl agc = null;
    private NoiseSuppressor ns = null;

    /** The clock rate in Hz, if available. */
    private int clockRate = 0;

    /** The number of channels, if available. */
    private int channels = 0;

    /** Initializes a new instance of the AndroidAudioCaptureProvider class. */
    public AndroidAudioCaptureProvider () {
        // Use the voice communication source where the platform offers it.
        audioSource = Build.VERSION.SDK_INT < 11 ? MediaRecorder.AudioSource.MIC : MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    }

    private int audioSource;

    /**
     * Gets the input audio source.
     */
    public int getAudioSource () {
        return audioSource;
    }

    /**
     * Selects the input audio source. Only use if you know what you're doing.
     */
    public void setAudioSource (int audioSource) {
        // Read by start when the AudioRecord is built and by getLabel, so a change takes effect on
        // the next start.
        this.audioSource = audioSource;
    }

    /**
     * Initializes the audio capture provider.
     * @param captureArgs The clock rate and channel count to capture with.
     */
    @Override
    public void initialize (AudioCaptureInitializeArgs captureArgs) {
        // Only stores the format; nothing is opened until start.
        this.clockRate = captureArgs.getClockRate();
        this.channels = captureArgs.getChannels();
    }

    /**
     * Starts the audio capture provider.
     * @throws Exception Thrown if initialization failed.
     */
    @Override
    public void start () throws Exception {
        int minBufferSize;

        // Determine channel configuration.
        int channelConfiguration = this.channels == 1 ? android.media.AudioFormat.CHANNEL_IN_MONO : android.media.AudioFormat.CHANNEL_IN_STEREO;
        // Any channel count other than 1 is captured as stereo, and samples are always 16-bit PCM.
        int encoding = android.media.AudioFormat.ENCODING_PCM_16BIT;

        // Calculate buffer size.
        int bufferSize = minBufferSize = AudioRecord.getMinBufferSize(this.clockRate, channelConfiguration, encoding);

        // Check for min buffer size success
        if (minBufferSize <= 0) {
            // getMinBufferSize returns a negative error code when the device does not support this
            // rate, channel and encoding combination, so start fails before any AudioRecord is
            // built.
            String message = String.format(java.util.Locale.getDefault(), "Could not initialize audio capture (%dHz, %d channels).", this.clockRate, this.channels);
            Log.error(message);
            throw new Exception(message);
        }

        // Log buffer info.
        Log.info(String.format(java.util.Locale.getDefault(), "Audio capture: %dHz, %d channels, %d buffer size", this.clockRate, this.channels, bufferSize));

        // Create audio source.
        audioRecord = new AudioRecord(
            audioSource, 
            this.clockRate, 
            channelConfiguration,
            encoding,
            bufferSize
        );

        // AEC
        boolean aecEnabled = false;
        // Each effect is only probed: create returns null when it cannot attach to this session,
        // and getEnabled reports whether the platform switched it on. A missing effect is logged
        // and capture still starts.
        if (AcousticEchoCanceler.isAvailable()) {
            aec = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
            if (aec != null && aec.getEnabled()) {
                aecEnabled = true;
            }
        }
        if (!aecEnabled) {
            Log.debug("Acoustic echo cancelation is not supported.");
        }

        // AGC
        boolean agcEnabled = false;
        if (AutomaticGainControl.isAvailable()) {
            agc = AutomaticGainControl.create(audioRecord.getAudioSessionId());
            if (agc != null && agc.getEnabled()) {
                agcEnabled = true;
            }
        }
        if (!agcEnabled) {
            Log.debug("Automatic gain control is not supported.");
        }

        // NS
        boolean nsEnabled = false;
        if (NoiseSuppressor.isAvailable()) {
            ns = NoiseSuppressor.create(audioRecord.getAudioSessionId());
            if (ns != null && ns.getEnabled()) {
                nsEnabled = true;
            }
        }
        if (!nsEnabled) {
            Log.debug("Noise suppression is not supported.");
        }

        // Start audio capture.
        audioRecord.startRecording();

        // Select the default device.
        setDeviceNumber(0);

        // Start capture.
        thread = new Thread(new Runnable() {

            // Runs on the capture thread, so the priority change below affects only that thread.
            public void run () {
                // Check thread priority and set to highest if necessary
                if (Process.getThreadPriority(Process.myTid()) != Process.THREAD_PRIORITY_URGENT_AUDIO) {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                }

                // Enough room for 100ms, but never less than the minimum buffer size.
                int bufferSize = (int)(channels * clockRate * 0.1f);
                // For example, 48000 Hz stereo gives 2 * 48000 * 0.1 = 9600 bytes; a smaller
                // result is raised to the value from getMinBufferSize.
                if (bufferSize < minBufferSize) {
                    bufferSize = minBufferSize;
                }
                byte[] audioBuffer = new byte[bufferSize];

                int bytesRead = 0;

                while (threadActive) {
                    // read returns the byte count or a negative error code; only positive counts
                    // raise a frame. The same array is passed every time, so its contents change
                    // on the next read.
                    bytesRead = audioRecord.read(audioBuffer, 0, bufferSize);
                    if (bytesRead > 0) {
                        raiseFrame(new AudioBuffer(
                            audioBuffer, 
                            0, 
                            bytesRead
                        ));
                    }
                }
            }
        });
        // Set before the thread starts so the loop runs even after an earlier stop cleared the
        // flag.
        threadActive = true;
        thread.start();
    }

    /**
     * Stops the audio capture provider.
     */
    @Override
    public void stop () {
        // The loop sees the cleared flag only after its current read returns.
        this.threadActive = false;
        // Covers stop being called before any start built the AudioRecord.
        if (audioRecord != null) {
            audioRecord.stop();
            // Stopping ends the pending read; the recorder is released only once the loop has left
            // it. A stop from the capture thread itself is already outside the read.
            if (thread != null && thread != Thread.currentThread()) {
                try {
                    thread.join();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
            audioRecord.release();
        }
        for (android.media.audiofx.AudioEffect effect : new android.media.audiofx.AudioEffect[] { aec, agc, ns }) {
            if (effect != null) {
                effect.release();
            }
        }
        aec = null;
        agc = null;
        ns = null;
    }

    /**
     * Destroys the audio capture provider.
     */
    @Override
    public void destroy () {
    }

    /**
     * Gets a friendly name for the audio capture provider instance.
     * @return Label.
     */
    @Override
    public String getLabel () {
        if (audioSource == MediaRecorder.AudioSource.MIC) {
            return "Android Microphone (Mic)";
        } else if (audioSource == MediaRecorder.AudioSource.VOICE_COMMUNICATION) {
            return "Android Microphone (Voice Communication)";
        }
        return "Android Microphone (" + audioSource + ")";
    }

    /**
     * Gets all available audio capture device names.
     * @return The audio capture device names.
     */
    @Override
    public String[] getDeviceNames () {
        // A single entry, so switchToDeviceNumber has nothing to switch between.
        return new String[] { getLabel() };
    }

    /**
     * Switches to the device with the specified number.
     * @param deviceNumber The device number.
     */
    @Override
    public void switchToDeviceNumber (int deviceNumber) {
    }

}
