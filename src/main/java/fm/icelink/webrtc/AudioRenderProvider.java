/*
 * Abstract base for audio playback targets that wraps the subclass initialize and destroy hooks so
 * repeated calls do nothing once a call has succeeded. It also adds muting on top of the subclass
 * render method. Frames reach render through renderInternal, which zeroes the audio while muted,
 * so the subclass gets silent data without mute logic of its own. The initialized, destroyed and
 * muted flags each have their own lock, and mute and unmute raise listener events only after
 * releasing the muted lock.
 */
package fm.icelink.webrtc;

import fm.BitAssistant;
import fm.Delegate;
import fm.SingleAction;

public abstract class AudioRenderProvider extends RenderProvider {

    /* Fields */

    private boolean __initialized;
    private boolean __destroyed;
    private Object __initializedLock;
    private Object __destroyedLock;
    private boolean __isMuted;
    private Object __mutedLock = new Object();

    /* Accessors */

    public boolean getIsDestroyed() {
        synchronized (this.__destroyedLock) {
            return this.__destroyed;
        }
    }

    public boolean getIsInitialized()
    {
        synchronized (this.__initializedLock) {
            return this.__initialized;
        }
    }

    //****************************
    // onMuted
    // -----------------
    //****************************
    private SingleAction<AudioRenderMutedArgs> _onMuted;

    /**
     * Called when the stream is muted.
     */
    public void addOnMuted(SingleAction<AudioRenderMutedArgs> value) {
        _onMuted = (SingleAction<AudioRenderMutedArgs>) Delegate.combine(_onMuted, value);
    }

    public void removeOnMuted(SingleAction<AudioRenderMutedArgs> value) {
        _onMuted = (SingleAction<AudioRenderMutedArgs>) Delegate.remove(_onMuted, value);
    }

    //****************************
    // onUnmuted
    // -----------------
    //****************************
    private SingleAction<AudioRenderUnmutedArgs> _onUnmuted;

    /**
     * Called when the stream is unmuted.
     */
    public void addOnUnmuted(SingleAction<AudioRenderUnmutedArgs> value) {
        _onUnmuted = (SingleAction<AudioRenderUnmutedArgs>) Delegate.combine(_onUnmuted, value);
    }

    public void removeOnUnmuted(SingleAction<AudioRenderUnmutedArgs> value) {
        _onUnmuted = (SingleAction<AudioRenderUnmutedArgs>) Delegate.remove(_onUnmuted, value);
    }

    /**
     * Read under __mutedLock; mute and unmute call it while already holding that lock, which
     * Java's reentrant monitors allow.
     */
    public boolean getIsMuted() {
        synchronized (this.__mutedLock) {
            return this.__isMuted;
        }
    }

    /* Constructor */

    protected AudioRenderProvider()
    {
        this.__initialized = false;
        this.__destroyed = false;
        this.__initializedLock = new Object();
        this.__destroyedLock = new Object();
    }

    /* Methods */

    public abstract void destroy();

    /**
     * Unlike the capture side, no event is raised here. If destroy throws, the flag stays false
     * and a later call runs destroy again.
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
    }

    public abstract void initialize(AudioRenderInitializeArgs renderArgs) throws Exception;

    /**
     * Holding __initializedLock across initialize makes concurrent callers wait, and then skip
     * once the first call has succeeded; a thrown exception leaves the flag false.
     */
    void initializeInternal(AudioRenderInitializeArgs renderArgs) throws Exception
    {
        synchronized (this.__initializedLock) {
            if (!this.__initialized)
            {
                this.initialize(renderArgs);
                this.__initialized = true;
            }
        }
    }

    /**
     * Only the call that actually switches to muted returns true and raises onMuted; repeated
     * calls return false silently.
     */
    public boolean mute()
    {
        synchronized (this.__mutedLock) {
            if (this.getIsMuted())
            {
                return false;
            }
            this.__isMuted = true;
        }
        SingleAction<AudioRenderMutedArgs> eventRef = _onMuted;
        if(eventRef != null)
        {
            AudioRenderMutedArgs args = new AudioRenderMutedArgs();
            args.setRenderProvider(this);

            eventRef.invoke(args);
        }
        return true;
    }

    public abstract void render(AudioBuffer frame);

    /**
     * Zeroes the frame's index-to-length range in place before render, so the caller's buffer is
     * left silent too, while bytes outside that range are untouched.
     */
    void renderInternal(AudioBuffer frame)
    {
        if (this.getIsMuted())
        {
            BitAssistant.set(frame.getData(), frame.getIndex(), frame.getLength(), 0);
        }
        this.render(frame);
    }

    public boolean unmute()
    {
        synchronized (this.__mutedLock){
            if (!this.getIsMuted())
            {
                return false;
            }
            this.__isMuted = false;
        }
        SingleAction<AudioRenderUnmutedArgs> eventRef = _onUnmuted;
        if (eventRef != null) {
            AudioRenderUnmutedArgs args = new AudioRenderUnmutedArgs();
            args.setRenderProvider(this);

            eventRef.invoke(args);
        }
        return true;
    }
}
