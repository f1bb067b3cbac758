package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.Delegate;
import fm.SingleAction;

/**
 * Represents an object capable of rendering video.
 */
public abstract class VideoRenderProvider extends RenderProvider
{
    private boolean __destroyed;
    private Object __destroyedLock;
    private boolean __initialized;
    private Object __initializedLock;
    private boolean __isMuted;
    private Object __mutedLock = new Object();
    /** An action handler invoked when the rendering of video is muted. */
    private SingleAction<VideoRenderMutedArgs> _onMuted;
    /** An action handler invoked when the rendering of video is unmuted. */
    private SingleAction<VideoRenderUnmutedArgs> _onUnmuted;

    /**
     * Fires when the rendering of video is muted.
     * 
     * @param value The handler.
     */
    public void addOnMuted(SingleAction<VideoRenderMutedArgs> value)
    {
        _onMuted = (SingleAction<VideoRenderMutedArgs>) Delegate.combine(_onMuted, value);
    }

    /**
     * Fires when the rendering of video is unmuted.
     * 
     * @param value The handler.
     */
    public void addOnUnmuted(SingleAction<VideoRenderUnmutedArgs> value)
    {
        _onUnmuted = (SingleAction<VideoRenderUnmutedArgs>) Delegate.combine(_onUnmuted, value);
    }

    /**
     * Destroys the provider.
     */
    abstract public void destroy();

    /**
     * Idempotent. destroy() runs at most once successfully; if it throws, __destroyed stays false
     * and a later call retries. Unlike the capture provider, no event is raised.
     */
    void destroyInternal()
    {
        synchronized (__destroyedLock)
        {
            if (!__destroyed)
            {
                this.destroy();
                __destroyed = true;
            }
        }
    }

    /**
     * Gets the platform-specific video rendering control.
     * 
     * @return The platform-specific video rendering control.
     */
    abstract public Object getControl();

    /**
     * Gets a value indicating whether the provider has been destroyed.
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
     */
    public boolean getIsInitialized()
    {
        synchronized (__initializedLock)
        {
            return __initialized;
        }
    }

    /**
     * Gets a value indicating whether the rendering of video is muted.
     */
    public boolean getIsMuted()
    {
        synchronized (__mutedLock)
        {
            return __isMuted;
        }
    }

    /**
     * Initializes the render provider.
     * 
     * @param args The render args.
     * @throws Exception Thrown on failure to initialize the provider.
     */
    abstract public void initialize(VideoRenderInitializeArgs args) throws Exception;

    void initializeInternal(VideoRenderInitializeArgs renderArgs) throws Exception
    {
        synchronized (__initializedLock)
        {
            if (!__initialized)
            {
                this.initialize(renderArgs);
                __initialized = true;
            }
        }
    }

    /**
     * Mutes the rendering of video.
     * 
     * @return True if video was muted.
     */
    public boolean mute()
    {
        // The flag is flipped under the lock and the event is raised outside it. A repeated mute
        // returns false and raises nothing.
        synchronized (__mutedLock)
        {
            if (__isMuted)
            {
                return false;
            }
            else
            {
                __isMuted = true;
            }
        }

        {
            SingleAction<VideoRenderMutedArgs> handler = _onMuted;
            if (handler != null)
            {
                VideoRenderMutedArgs args = new VideoRenderMutedArgs();
                args.setRenderProvider(this);
                handler.invoke(args);
            }
        }
        return true;
    }

    /**
     * Fires when the rendering of video is muted.
     * 
     * @param value The handler.
     */
    public void removeOnMuted(SingleAction<VideoRenderMutedArgs> value)
    {
        _onMuted = (SingleAction<VideoRenderMutedArgs>) Delegate.remove(_onMuted, value);
    }

    /**
     * Fires when the rendering of video is unmuted.
     * 
     * @param value The handler.
     */
    public void removeOnUnmuted(SingleAction<VideoRenderUnmutedArgs> value)
    {
        _onUnmuted = (SingleAction<VideoRenderUnmutedArgs>) Delegate.remove(_onUnmuted, value);
    }

    abstract public void render(VideoBuffer frame);

    void renderInternal(VideoBuffer frame)
    {
        // Mute every pixel in the frame if muted.
        if (this.getIsMuted())
        {
            // One plane of exactly three bytes per pixel counts as packed. For 640x480 that is
            // 921600 bytes, and the whole buffer is zeroed.
            boolean isPacked = (ArrayExtensions.getLength(frame.getPlanes()) == 1 && frame.getPlane().getLength() == (frame.getWidth() * frame.getHeight() * 3));

            // Muting overwrites the caller's frame data in place before render. The original
            // pixels are lost afterwards.
            for (int i = 0; i < ArrayExtensions.getLength(frame.getPlanes()); i++)
            {
                VideoPlane plane = frame.getPlanes()[i];

                if (isPacked)
                {
                    BitAssistant.set(plane.getData(), plane.getIndex(), plane.getLength(), 0);
                }
                else if (ArrayExtensions.getLength(frame.getPlanes()) == 1)
                {
                    // Single planar buffer: first two thirds luminance, the rest chroma.
                    int luminanceLength = plane.getLength() * 2 / 3;
                    // For 640x480 with 460800 bytes, luminance is 307200 and chroma is 153600.
                    // Zero luminance with chroma at 128 renders black.
                    int chromaLength = plane.getLength() - luminanceLength;
                    BitAssistant.set(plane.getData(), plane.getIndex(), luminanceLength, 0);
                    BitAssistant.set(plane.getData(), plane.getIndex() + luminanceLength, chromaLength, 128);
                }
                else
                {
                    // Plane 0 and any plane beyond index 2 are zeroed. Planes 1 and 2 are set to
                    // 128, the neutral chroma value.
                    switch (i)
                    {
                        default:
                            BitAssistant.set(plane.getData(), plane.getIndex(), plane.getLength(), 0);
                            break;
                        case 1:
                        case 2:
                            BitAssistant.set(plane.getData(), plane.getIndex(), plane.getLength(), 128);
                            break;
                    }
                }
            }

            // Muted frames are still passed to render, only blanked.
            this.render(frame);
        }
        else
        {
            this.render(frame);
        }
    }

    /**
     * Unmutes the rendering of video.
     * 
     * @return True if video was unmuted.
     */
    public boolean unmute()
    {
        synchronized (__mutedLock)
        {
            // Mirror of mute(). Returns false and raises nothing if not muted.
            if (!__isMuted)
            {
                return false;
            }
            else
            {
                __isMuted = false;
            }
        }

        {
            SingleAction<VideoRenderUnmutedArgs> handler = _onUnmuted;
            if (handler != null)
            {
                VideoRenderUnmutedArgs args = new VideoRenderUnmutedArgs();
                args.setRenderProvider(this);
                handler.invoke(args);
            }
        }
        return true;
    }

    /**
     * Instantiates a VideoRenderProvider object.
     */
    protected VideoRenderProvider()
    {
        __initialized = false;
        __destroyed = false;
        __initializedLock = new Object();
        __destroyedLock = new Object();
    }
}
