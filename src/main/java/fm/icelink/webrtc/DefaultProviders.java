package fm.icelink.webrtc;

import android.app.Activity;
import android.content.Context;

/**
 * Create a set of default providers for audio and video on any platform.
 */
public class DefaultProviders 
{
    /*
     * Gets a value indicating that the current platform is a known mobile platform.
     */
    public static boolean isMobile() {
        // Only Android counts as mobile.
        return Platform.isAndroid();
    }
    
    /**
     * <b>Deprecated.</b> Use DefaultAndroidProviders:setAndroidActivity(...) instead.
     * 
     * @param context Activity whose application context is used
     */
    @Deprecated
    public static void setAndroidActivity(Activity context) {
        DefaultAndroidProviders.setAndroidActivity(context);
    }
    
    /**
     * Sets the application context. Delegates to DefaultAndroidProviders:setAndroidContext(...).
     * 
     * @param context the context to set
     */
    public static void setAndroidContext(Context context) {
        DefaultAndroidProviders.setAndroidContext(context);
    }
    
    /**
     * Gets the application context. Delegates to DefaultAndroidProviders:getAndroidContext().
     * 
     * @return the application context
     */
    public static Context getAndroidContext() {
        // Returns null until setAndroidContext has been called.
        return DefaultAndroidProviders.getAndroidContext();
    }
    /**
     * Get an audio capture provider, using the platform-specific default implementation.
     * @return An audio capture provider.
     */
    public static AudioCaptureProvider getAudioCaptureProvider() {
        if (Platform.isAndroid())
            return DefaultAndroidProviders.getAudioCaptureProvider();
            
        // Outside Android, audio capture falls back to SoundAudioCaptureProvider.
        return new SoundAudioCaptureProvider(); 
    }
    
    /**
     * Get a video capture provider, using the platform-specific default implementation.
     * @return A video capture provider.
     */
    public static VideoCaptureProvider getVideoCaptureProvider() {
        // Off Android there is no default video capture, so this returns null. On Android it is
        // also null until a context is set.
        VideoCaptureProvider result;
        
        if (Platform.isAndroid())
            result = DefaultAndroidProviders.getVideoCaptureProvider();
        else
            result = null;
        
        return result;
    }
    
    /**
     * Get an audio render provider, using the platform-specific default implementation.
     * @return An audio render provider.
     */
    public static AudioRenderProvider getAudioRenderProvider() {
        if (Platform.isAndroid())
            return DefaultAndroidProviders.getAudioRenderProvider();
        
        return new SoundAudioRenderProvider(); 
    }
    
    /**
     * Get an video render provider, using the platform-specific default implementation.
     * @return An video render provider.
     */
    public static VideoRenderProvider getVideoRenderProvider() {
        VideoRenderProvider result;
        
        // Off Android, video rendering falls back to PanelVideoRenderProvider. On Android the result is
        // null until a context is set.
        if (Platform.isAndroid())
            result = DefaultAndroidProviders.getVideoRenderProvider();
        else
            result = new PanelVideoRenderProvider();
        
        
        return result;
    }
}
