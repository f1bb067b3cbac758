/*
 * Abstract base for audio capture sources. Subclasses supply the initialize, start, stop and
 * destroy hooks, and the package-private Internal wrappers call each hook only when its flag shows
 * a state change is due. Audio reaches listeners through raiseFrame, which silences the buffer
 * while muted. Mute, unmute, device changes and destruction each raise their own listener event.
 * The initialized, running, destroyed and muted flags each have a separate lock object, and the
 * mute, unmute and disconnect events are raised after that lock is released.
 */
package fm.icelink.webrtc;

import fm.BitAssistant;
import fm.Delegate;
import fm.SingleAction;

public abstract class AudioCaptureProvider extends CaptureProvider {

    /* Fields */

    private int __deviceNumber;
    /**
     * With one lock per flag, a thread starting or stopping capture never blocks a thread that
     * checks or changes initialization or destruction.
     */
    private boolean __initialized;
    private boolean __running;
    private boolean __destroyed;
    private Object __initializedLock;
    private Object __runningLock;
    private Object __destroyedLock;
    /**
     * Written only inside the __mutedLock blocks of mute and unmute; raiseFrame reads it to decide
     * whether to zero each outgoing buffer.
     */
    private boolean __muted;
    private Object __mutedLock = new Object();

    /**
     * Shared by every capture provider, not per instance. Defaults to 2000 ms (2 seconds), set in the
     * static block.
     */
    private static int _microphoneTimeout;

    /* Accessors */

    public boolean getIsDestroyed() {
        // destroyInternal holds this lock while destroy runs, so a caller on another thread waits
        // here and then sees true instead of false in the middle of teardown.
        synchronized (__destroyedLock) {
            return __destroyed;
        }
    }

    //****************************
    // onDeviceNumberChanged
    // -----------------
    //****************************
    private SingleAction<AudioDeviceNumberChangedArgs> _onDeviceNumberChanged;

    /**
     * Called when the device number changes.
     */
    public void addOnDeviceNumberChanged(SingleAction<AudioDeviceNumberChangedArgs> value) {
        // Each listener field is null until the first add call; every raise site copies the field
        // to a local and checks it for null before invoking.
        _onDeviceNumberChanged = (SingleAction<AudioDeviceNumberChangedArgs>) Delegate.combine(_onDeviceNumberChanged, value);
    }

    public void removeOnDeviceNumberChanged(SingleAction<AudioDeviceNumberChangedArgs> value) {
        _onDeviceNumberChanged = (SingleAction<AudioDeviceNumberChangedArgs>) Delegate.remove(_onDeviceNumberChanged, value);
    }

    //****************************
    // onDisconnected
    // -----------------
    //****************************
    private SingleAction<AudioCaptureDisconnectedArgs> _onDisconnected;

    /**
     * Called when the capture provider is nolonger able to
     * capture frames from a disconnected device.
     */
    public void addOnDisconnected(SingleAction<AudioCaptureDisconnectedArgs> value) {
        _onDisconnected = (SingleAction<AudioCaptureDisconnectedArgs>) Delegate.combine(_onDisconnected, value);
    }

    public void removeOnDisconnected(SingleAction<AudioCaptureDisconnectedArgs> value) {
        _onDisconnected = (SingleAction<AudioCaptureDisconnectedArgs>) Delegate.remove(_onDisconnected, value);
    }

    //****************************
    // onFrame
    // -----------------
    //****************************
    private SingleAction<AudioFrameCapturedArgs> _onFrame;

    /**
     * Called when a frame is captured.
     */
    public void addOnFrame(SingleAction<AudioFrameCapturedArgs> value) {
        _onFrame = (SingleAction<AudioFrameCapturedArgs>) Delegate.combine(_onFrame, value);
    }

    public void removeOnFrame(SingleAction<AudioFrameCapturedArgs> value) {
        _onFrame = (SingleAction<AudioFrameCapturedArgs>) Delegate.remove(_onFrame, value);
    }

    //****************************
    // onMuted
    // -----------------
    //****************************
    private SingleAction<AudioCaptureMutedArgs> _onMuted;

    /**
     * Called when the stream is muted.
     */
    public void addOnMuted(SingleAction<AudioCaptureMutedArgs> value) {
        _onMuted = (SingleAction<AudioCaptureMutedArgs>) Delegate.combine(_onMuted, value);
    }

    public void removeOnMuted(SingleAction<AudioCaptureMutedArgs> value) {
        _onMuted = (SingleAction<AudioCaptureMutedArgs>) Delegate.remove(_onMuted, value);
    }

    //****************************
    // onUnmuted
    // -----------------
    //****************************
    private SingleAction<AudioCaptureUnmutedArgs> _onUnmuted;

    /**
     * Called when the stream is unmuted.
     */
    public void addOnUnmuted(SingleAction<AudioCaptureUnmutedArgs> value) {
        _onUnmuted = (SingleAction<AudioCaptureUnmutedArgs>) Delegate.combine(_onUnmuted, value);
    }

    public void removeOnUnmuted(SingleAction<AudioCaptureUnmutedArgs> value) {
        _onUnmuted = (SingleAction<AudioCaptureUnmutedArgs>) Delegate.remove(_onUnmuted, value);
    }

    //****************************
    // MicrophoneTimeout
    // -----------------
    //****************************

    /**
     * Gets or sets the microphone timeout.
     */
    public static int getMicrophoneTimeout() {
        return AudioCaptureProvider._microphoneTimeout;
    }

    /**
     * Stored as given with no range check, so zero or negative values are accepted.
     */
    public static void setMicrophoneTimeout(int value) {
        AudioCaptureProvider._microphoneTimeout = value;
    }

    //****************************
    // DeviceNumber
    // -----------------
    //****************************
    public int getDeviceNumber() {
        // Holds 0, the Java default, until a subclass calls setDeviceNumber.
        return this.__deviceNumber;
    }


    /* Constructor */

    protected AudioCaptureProvider()
    {
        this.__initialized = false;
        this.__running = false;
        this.__destroyed = false;
        // The flag locks are created here, before any accessor can run; the muted lock is created
        // with its field declaration instead.
        this.__initializedLock = new Object();
        this.__runningLock = new Object();
        this.__destroyedLock = new Object();
    }


    /* Methods */

    public abstract void destroy();

    /**
     * The check, the destroy call and the flag update all run under __destroyedLock, so repeated
     * or concurrent calls return early once teardown has succeeded. If destroy throws, the flag
     * stays false, no disconnect event fires, and a later call tries again.
     */
    void destroyInternal()
    {
        synchronized (this.__destroyedLock) {
            if (this.__destroyed)
            {
                return;
            }
            this.destroy();
            this.__destroyed = true;
        }
        // Raised outside the lock, so listener code does not hold up other threads reading
        // getIsDestroyed; the local copy makes the null check and the invoke see the same value.
        SingleAction<AudioCaptureDisconnectedArgs> eventRef = _onDisconnected;
        if (eventRef != null) {
            AudioCaptureDisconnectedArgs args = new AudioCaptureDisconnectedArgs();
            args.setCaptureProvider(this);

            eventRef.invoke(args);
        }
    }

    public abstract String[] getDeviceNames();

    public boolean getIsInitialized()
    {
        synchronized (this.__initializedLock) {
            return this.__initialized;
        }
    }

    public boolean getIsMuted()
    {
        return this.__muted;
    }

    public boolean getIsRunning()
    {
        synchronized (this.__runningLock) {
            return this.__running;
        }
    }

    public abstract String getLabel();

    public abstract void initialize(AudioCaptureInitializeArgs captureArgs) throws Exception;

    /**
     * If initialize throws, the exception propagates with the flag still false, so the next call
     * tries again; after one success, later calls do nothing.
     */
    void initializeInternal(AudioCaptureInitializeArgs captureArgs) throws Exception
    {
        synchronized (this.__initializedLock) {
            if (!this.__initialized)
            {
                this.initialize(captureArgs);
                this.__initialized = true;
            }
        }
    }

    /**
     * Returns true and raises onMuted only on the call that switches from unmuted to muted; a
     * second mute returns false with no event.
     */
    public boolean mute()
    {
        synchronized (this.__mutedLock) {
            if (this.getIsMuted())
            {
                return false;
            }
            this.__muted = true;
        }
        SingleAction<AudioCaptureMutedArgs> eventRef = _onMuted;
        if (eventRef != null) {
            AudioCaptureMutedArgs args = new AudioCaptureMutedArgs();
            args.setCaptureProvider(this);

            eventRef.invoke(args);
        }

        return true;
    }

    protected void raiseFrame(AudioBuffer buffer, String[] peerIds)
    {
        // Muting does not stop delivery: the buffer's covered range is overwritten with zeros in
        // place, so listeners still receive every frame and the subclass's own buffer changes as
        // well.
        if (this.getIsMuted())
        {
            BitAssistant.set(buffer.getData(), buffer.getIndex(), buffer.getLength(), 0);
        }

        SingleAction<AudioFrameCapturedArgs> eventRef = _onFrame;
        if (eventRef != null) {
            AudioFrameCapturedArgs args = new AudioFrameCapturedArgs();
            args.setCaptureProvider(this);
            args.setBuffer(buffer);
            // peerIds may be null, as the single-argument overload passes it; listeners must
            // handle that.
            args.setPeerIds(peerIds);

            eventRef.invoke(args);
        }
    }

    protected void raiseFrame(AudioBuffer buffer)
    {
        this.raiseFrame(buffer,null);
    }

    /**
     * Raises the event on every call, even when the value is unchanged; a switch from 0 to 2 gives
     * last 0 and new 2.
     */
    protected void setDeviceNumber(int value)
    {
        int lastDeviceNumber = this.__deviceNumber;
        this.__deviceNumber = value;
        SingleAction<AudioDeviceNumberChangedArgs> eventRef = _onDeviceNumberChanged;
        if (eventRef != null) {
            AudioDeviceNumberChangedArgs args = new AudioDeviceNumberChangedArgs();
            args.setCaptureProvider( this);
            args.setLastDeviceNumber(lastDeviceNumber);
            args.setDeviceNumber(value);

            eventRef.invoke(args);
        }
    }

    public abstract void start() throws Exception;

    /**
     * Returns false without calling start if already running. The lock is held across start, so a
     * concurrent getIsRunning waits; if start throws, running stays false and the exception
     * propagates.
     */
    boolean startInternal() throws Exception {
        synchronized (this.__runningLock) {
            // getIsRunning takes __runningLock again, which works because Java monitors are
            // reentrant for the thread that owns them.
            if (this.getIsRunning())
            {
                return false;
            }
            this.start();
            this.__running = true;
        }
        return true;
    }

    public abstract void stop();

    /**
     * Mirrors startInternal: returns false when not running, and the flag is cleared only after
     * stop returns normally.
     */
    boolean stopInternal() {
        synchronized (this.__runningLock) {
            if (!this.getIsRunning())
            {
                return false;
            }
            this.stop();
            this.__running = false;
        }
        return true;
    }

    public abstract void switchToDeviceNumber(int deviceNumber);

    /**
     * Returns true only when it clears the muted state, raising onUnmuted after releasing the
     * lock; unmuting an unmuted provider returns false with no event.
     */
    public boolean unmute()
    {
        synchronized (this.__mutedLock) {
            if (!this.getIsMuted())
            {
                return false;
            }
            this.__muted = false;
        }
        SingleAction<AudioCaptureUnmutedArgs> eventRef = _onUnmuted;
        if (eventRef != null) {
            AudioCaptureUnmutedArgs args = new AudioCaptureUnmutedArgs();
            args.setCaptureProvider( this);

            eventRef.invoke(args);
        }

        return true;
    }


    /* Static initializer */

    static
    {
        // 2 seconds.
        setMicrophoneTimeout(2000);
    }

}
