package fm.icelink.webrtc;

import fm.Delegate;
import fm.SingleAction;

/**
 * Represents an object capable of capturing video.
 */
public abstract class VideoCaptureProvider extends CaptureProvider
{
    /**
     * __ready and __busy are guarded by __readyBusyLock. At most one of them ever becomes true,
     * and this class never resets either, so Ready or Busy fires at most once per instance.
     */
    private boolean __busy;
    private boolean __destroyed;
    private Object __destroyedLock;
    private int __deviceNumber;
    private boolean __initialized;
    private Object __initializedLock;
    private boolean __muted = false;
    private Object __mutedLock = new Object();
    private boolean __ready;
    private Object __readyBusyLock;
    private boolean __running;
    private Object __runningLock;
    /** A value indicating the amount of time to wait for the camera to be ready before timing out. */
    private static int _cameraTimeout;
    /** An action handler invoked when the video capture device is in use. */
    private SingleAction<VideoBusyArgs> _onBusy;
    /** An action handler invoked when the video capture device number is changed. */
    private SingleAction<VideoDeviceNumberChangedArgs> _onDeviceNumberChanged;
    /** An action handler invoked when the video capture device is disconnected from the current machine. */
    private SingleAction<VideoCaptureDisconnectedArgs> _onDisconnected;
    /** An action handler invoked when a video frame is captured. */
    private SingleAction<VideoFrameCapturedArgs> _onFrame;
    /** An action handler invoked when the capture of video is muted. */
    private SingleAction<VideoCaptureMutedArgs> _onMuted;
    /** An action handler invoked when the video capture device becomes ready. */
    private SingleAction<VideoReadyArgs> _onReady;
    /** An action handler invoked when the capture of video is unmuted. */
    private SingleAction<VideoCaptureUnmutedArgs> _onUnmuted;

    /**
     * Fires when the video capture device is in use.
     * 
     * @param value The handler.
     */
    public void addOnBusy(SingleAction<VideoBusyArgs> value)
    {
        // Delegate.combine returns a new chain that is stored back in the field. Raisers copy the
        // field to a local before invoking, so an add or remove during an event does not change
        // the chain being invoked.
        _onBusy = (SingleAction<VideoBusyArgs>) Delegate.combine(_onBusy, value);
    }

    /**
     * Fires when the video capture device number is changed.
     * 
     * @param value The handler.
     */
    public void addOnDeviceNumberChanged(SingleAction<VideoDeviceNumberChangedArgs> value)
    {
        _onDeviceNumberChanged = (SingleAction<VideoDeviceNumberChangedArgs>) Delegate.combine(_onDeviceNumberChanged, value);
    }

    /**
     * Fires when the video capture device is disconnected.
     * 
     * @param value The handler.
     */
    public void addOnDisconnected(SingleAction<VideoCaptureDisconnectedArgs> value)
    {
        _onDisconnected = (SingleAction<VideoCaptureDisconnectedArgs>) Delegate.combine(_onDisconnected, value);
    }

    /**
     * Fires when a video frame is captured.
     * 
     * @param value The handler.
     */
    public void addOnFrame(SingleAction<VideoFrameCapturedArgs> value)
    {
        _onFrame = (SingleAction<VideoFrameCapturedArgs>) Delegate.combine(_onFrame, value);
    }

    /**
     * Fires when the capture of video is muted.
     * 
     * @param value The handler.
     */
    public void addOnMuted(SingleAction<VideoCaptureMutedArgs> value)
    {
        _onMuted = (SingleAction<VideoCaptureMutedArgs>) Delegate.combine(_onMuted, value);
    }

    /**
     * Fires when the video capture device becomes ready.
     * 
     * @param value The handler.
     */
    public void addOnReady(SingleAction<VideoReadyArgs> value)
    {
        _onReady = (SingleAction<VideoReadyArgs>) Delegate.combine(_onReady, value);
    }

    /**
     * Fires when the capture of video is unmuted.
     * 
     * @param value The handler.
     */
    public void addOnUnmuted(SingleAction<VideoCaptureUnmutedArgs> value)
    {
        _onUnmuted = (SingleAction<VideoCaptureUnmutedArgs>) Delegate.combine(_onUnmuted, value);
    }

    /**
     * Destroys the provider.
     */
    abstract public void destroy();

    /**
     * Idempotent. destroy() runs under the lock at most once successfully. If it throws,
     * __destroyed stays false and a later call tries again. Disconnected is raised only by the
     * call that set the flag.
     */
    void destroyInternal()
    {
        synchronized (__destroyedLock)
        {
            if (__destroyed)
                return;
            this.destroy();
            __destroyed = true;
        }

        {
            // Runs after the lock is released, so a handler can call back into this provider
            // without blocking on __destroyedLock.
            SingleAction<VideoCaptureDisconnectedArgs> handler = _onDisconnected;
            if (handler != null)
            {
                VideoCaptureDisconnectedArgs args = new VideoCaptureDisconnectedArgs();
                args.setCaptureProvider(this);
                handler.invoke(args);
            }
        }
    }

    /**
     * Gets a value indicating the amount of time to wait for the camera to be ready before timing out.
     * 
     * @return The timeout.
     */
    public static int getCameraTimeout()
    {
        // Static, so every provider shares one timeout.
        return _cameraTimeout;
    }

    /**
     * Gets the list of video capture devices available.
     * 
     * @return An array of device names.
     */
    abstract public String[] getDeviceNames();

    /**
     * Gets the device number to use during capture.
     * 
     * @return The device number to use during capture.
     */
    public int getDeviceNumber()
    {
        return __deviceNumber;
    }

    /**
     * Gets the device number corresponding to the front camera.
     * 
     * @return The device number corresponding to the front camera.
     */
    abstract public int getFrontDeviceNumber();

    /**
     * Gets a value indicating whether the device is busy.
     * 
     * @return True if the device is busy.
     */
    public boolean getIsBusy()
    {
        synchronized (__readyBusyLock)
        {
            return __busy;
        }
    }

    /**
     * Gets a value indicating whether the provider has been destroyed.
     * 
     * @return True if the provider has been destroyed.
     */
    public boolean getIsDestroyed()
    {
        synchronized (__destroyedLock)
        {
            return __destroyed;
        }
    }

    /**
     * Gets a value indicating whether the provider has been initialized.
     * 
     * @return True if the provider has been initialized.
     */
    public boolean getIsInitialized()
    {
        synchronized (__initializedLock)
        {
            return __initialized;
        }
    }

    /**
     * Gets a value indicating whether the capture of video is muted.
     * 
     * @return True if video is muted.
     */
    public boolean getIsMuted()
    {
        return __muted;
    }

    /**
     * Gets a value indicating whether the device is ready.
     * 
     * @return True if the device is ready.
     */
    public boolean getIsReady()
    {
        synchronized (__readyBusyLock)
        {
            return __ready;
        }
    }

    /**
     * Gets a value indicating whether the provider is running.
     * 
     * @return True if the provider is running.
     */
    public boolean getIsRunning()
    {
        synchronized (__runningLock)
        {
            return __running;
        }
    }

    /**
     * Gets a value indicating the label of the track.
     * 
     * @return The track label.
     */
    abstract public String getLabel();

    /**
     * Gets the platform-specific control for local preview.
     * 
     * @return The preview control.
     */
    abstract public Object getPreviewControl();

    /**
     * Gets the device number corresponding to the rear camera.
     * 
     * @return The device number corresponding to the rear camera.
     */
    abstract public int getRearDeviceNumber();

    /**
     * Initializes the capture provider.
     * 
     * @param args The capture args.
     * @throws Exception Thrown on failure to initialize the provider.
     */
    abstract public void initialize(VideoCaptureInitializeArgs args) throws Exception;

    /**
     * initialize() runs under the lock, so concurrent callers wait for it to finish. If it throws,
     * the exception propagates, __initialized stays false, and the next call retries.
     */
    void initializeInternal(VideoCaptureInitializeArgs captureArgs) throws Exception
    {
        synchronized (__initializedLock)
        {
            if (!__initialized)
            {
                this.initialize(captureArgs);
                __initialized = true;
            }
        }
    }

    /**
     * Mutes the capture of video.
     * 
     * @return True if video was muted.
     */
    public boolean mute()
    {
        // The flag is flipped under the lock and the event is raised outside it. A repeated mute
        // returns false and raises no event.
        synchronized (__mutedLock)
        {
            if (__muted)
            {
                return false;
            }
            else
            {
                __muted = true;
            }
        }

        {
            // Mute only flips the flag and notifies handlers. Nothing here stops frames from being
            // raised while muted.
            SingleAction<VideoCaptureMutedArgs> handler = _onMuted;
            if (handler != null)
            {
                VideoCaptureMutedArgs args = new VideoCaptureMutedArgs();
                args.setCaptureProvider(this);
                handler.invoke(args);
            }
        }
        return true;
    }

    /**
     * Raises the Busy event.
     */
    protected void raiseBusy()
    {
        // Busy and Ready are mutually exclusive. Whichever is raised first wins, and later calls
        // to either raise method do nothing.
        synchronized (__readyBusyLock)
        {
            if (__ready || __busy)
            {
                return;
            }
            else
            {
                __busy = true;
            }
        }

        {
            SingleAction<VideoBusyArgs> handler = _onBusy;
            if (handler != null)
            {
                VideoBusyArgs busyArgs = new VideoBusyArgs();
                busyArgs.setCaptureProvider(this);
                handler.invoke(busyArgs);
            }
        }
    }

    /**
     * Raises a Frame event.
     * 
     * @param buffer The video frame buffer.
     */
    protected void raiseFrame(VideoBuffer buffer)
    {
        raiseFrame(buffer, null);
    }

    /**
     * Raises a Frame event.
     * 
     * @param buffer The video frame buffer.
     * @param peerIds Optional leading peer IDs.
     */
    protected void raiseFrame(VideoBuffer buffer, String[] peerIds)
    {
        // No lock is taken on this per-frame path. The handler is snapshotted so a concurrent
        // removeOnFrame cannot null it between the check and the invoke.
        SingleAction<VideoFrameCapturedArgs> handler = _onFrame;
        if (handler != null)
        {
            VideoFrameCapturedArgs args = new VideoFrameCapturedArgs();
            args.setCaptureProvider(this);
            args.setBuffer(buffer);
            // May be null; the single-argument overload always passes null.
            args.setPeerIds(peerIds);
            handler.invoke(args);
        }
    }

    /**
     * Raises the Ready event.
     */
    protected void raiseReady()
    {
        synchronized (__readyBusyLock)
        {
            if (__ready || __busy)
            {
                return;
            }
            else
            {
                __ready = true;
            }
        }

        {
            SingleAction<VideoReadyArgs> handler = _onReady;
            if (handler != null)
            {
                VideoReadyArgs readyArgs = new VideoReadyArgs();
                readyArgs.setCaptureProvider(this);
                handler.invoke(readyArgs);
            }
        }
    }

    /**
     * Fires when the video capture device is in use.
     * 
     * @param value The handler.
     */
    public void removeOnBusy(SingleAction<VideoBusyArgs> value)
    {
        _onBusy = (SingleAction<VideoBusyArgs>) Delegate.remove(_onBusy, value);
    }

    /**
     * Fires when the video capture device number is changed.
     * 
     * @param value The handler.
     */
    public void removeOnDeviceNumberChanged(SingleAction<VideoDeviceNumberChangedArgs> value)
    {
        _onDeviceNumberChanged = (SingleAction<VideoDeviceNumberChangedArgs>) Delegate.remove(_onDeviceNumberChanged, value);
    }

    /**
     * Fires when the video capture device is disconnected.
     * 
     * @param value The handler.
     */
    public void removeOnDisconnected(SingleAction<VideoCaptureDisconnectedArgs> value)
    {
        _onDisconnected = (SingleAction<VideoCaptureDisconnectedArgs>) Delegate.remove(_onDisconnected, value);
    }

    /**
     * Fires when a video frame is captured.
     * 
     * @param value The handler.
     */
    public void removeOnFrame(SingleAction<VideoFrameCapturedArgs> value)
    {
        _onFrame = (SingleAction<VideoFrameCapturedArgs>) Delegate.remove(_onFrame, value);
    }

    /**
     * Fires when the capture of video is muted.
     * 
     * @param value The handler.
     */
    public void removeOnMuted(SingleAction<VideoCaptureMutedArgs> value)
    {
        _onMuted = (SingleAction<VideoCaptureMutedArgs>) Delegate.remove(_onMuted, value);
    }

    /**
     * Fires when the video capture device becomes ready.
     * 
     * @param value The handler.
     */
    public void removeOnReady(SingleAction<VideoReadyArgs> value)
    {
        _onReady = (SingleAction<VideoReadyArgs>) Delegate.remove(_onReady, value);
    }

    /**
     * Fires when the capture of video is unmuted.
     * 
     * @param value The handler.
     */
    public void removeOnUnmuted(SingleAction<VideoCaptureUnmutedArgs> value)
    {
        _onUnmuted = (SingleAction<VideoCaptureUnmutedArgs>) Delegate.remove(_onUnmuted, value);
    }

    /**
     * Sets a value indicating the amount of time to wait for the camera to be ready before timing out.
     * 
     * @param value The timeout.
     */
    public static void setCameraTimeout(int value)
    {
        _cameraTimeout = value;
    }

    /**
     * Sets the device number to use during capture.
     * 
     * @param value The device number to use during capture.
     */
    public void setDeviceNumber(int value)
    {
        // No lock and no equality check. The event fires even when value equals the current
        // number. Handlers receive both the old and the new number.
        int lastDeviceNumber = __deviceNumber;
        __deviceNumber = value;

        {
            SingleAction<VideoDeviceNumberChangedArgs> handler = _onDeviceNumberChanged;
            if (handler != null)
            {
                VideoDeviceNumberChangedArgs args = new VideoDeviceNumberChangedArgs();
                args.setCaptureProvider(this);
                args.setLastDeviceNumber(lastDeviceNumber);
                args.setDeviceNumber(value);
                handler.invoke(args);
            }
        }
    }

    /**
     * Starts the provider.
     * 
     * @throws Exception Thrown on failure to start the provider.
     */
    abstract public void start() throws Exception;

    /**
     * Returns false without calling start() if already running. If start() throws, __running stays
     * false and the exception reaches the caller. The lock is held during start(), so stopInternal
     * waits for it.
     */
    boolean startInternal() throws Exception
    {
        synchronized (__runningLock)
        {
            if (__running)
                return false;
            this.start();
            __running = true;
            return true;
        }
    }

    /**
     * Stops the provider.
     */
    abstract public void stop();

    /**
     * Returns false without calling stop() if not running. stop() runs under the same lock as
     * start(), so the two never overlap.
     */
    boolean stopInternal()
    {
        synchronized (__runningLock)
        {
            if (!__running)
                return false;
            this.stop();
            __running = false;
            return true;
        }
    }

    /**
     * Switches to the device associated with the specified number.
     * 
     * @param deviceNumber The device number to switch to.
     */
    abstract public void switchToDeviceNumber(int deviceNumber);

    /**
     * Unmutes the capture of video.
     * 
     * @return True if video was unmuted.
     */
    public boolean unmute()
    {
        // Mirror of mute(). Returns false and raises nothing if not currently muted.
        synchronized (__mutedLock)
        {
            if (!__muted)
            {
                return false;
            }
            else
            {
                __muted = false;
            }
        }

        {
            SingleAction<VideoCaptureUnmutedArgs> handler = _onUnmuted;
            if (handler != null)
            {
                VideoCaptureUnmutedArgs args = new VideoCaptureUnmutedArgs();
                args.setCaptureProvider(this);
                handler.invoke(args);
            }
        }
        return true;
    }

    static
    {
        // The default applies to every provider until setCameraTimeout is called.
        setCameraTimeout(5000);
    }

    /**
     * Instantiates a video capture provider.
     */
    protected VideoCaptureProvider()
    {
        __initialized = false;
        __running = false;
        __destroyed = false;
        __ready = false;
        __busy = false;
        __initializedLock = new Object();
        __runningLock = new Object();
        __destroyedLock = new Object();
        __readyBusyLock = new Object();
    }
}
