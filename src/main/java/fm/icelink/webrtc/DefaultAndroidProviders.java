package fm.icelink.webrtc;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import fm.Log;

/**
 * Create default providers for audio and video on Android.
 */
public class DefaultAndroidProviders 
{
    interface RunnableWithException extends Runnable
    {
        Exception getException();
    }

    private static Context _applicationContext = null;
    
    /**
     * Set the default application context for this platform
     * 
     * @param context Activity whose application context is used
     */
    @Deprecated
    public static void setAndroidActivity(Activity context)
    {
        setAndroidContext(context);
    }
    
    /**
     * Set the default application context for this platform
     * 
     * @param context to set as the application context
     */
    public static void setAndroidContext(Context context)
    {
        // Keeps the application context rather than the given one, so passing an Activity does not
        // hold on to that Activity. A null context throws here.
        _applicationContext = context.getApplicationContext();
    }
    
    /**
     * Gets the app context set for this platform
     * 
     * @return Context to be used by the app
     */
    public static Context getAndroidContext()
    {
        return _applicationContext;
    }
    
    /**
     * Runs a block of code on the UI thread, asynchronously unless already on the UI thread.
     * @param action The block of code to run.
     */
    public static void runOnUIThread(Runnable action) throws Exception 
    {
        runOnUIThread(false, action);
    }
    
    /**
     * Runs a block of code on the UI thread, sometimes synchronously.
     * @param forceSync If true, the operation will be forced to run synchronously
     * @param action The block of code to run.
     */
    public static void runOnUIThread(boolean forceSync, Runnable action) throws Exception 
    {
        
        final Object block = new Object();
        final RunnableWithException wrappedAction = new RunnableWithException() {

            private Exception exception;


            @Override
            public Exception getException() {
                return exception;
            }

            @Override
            public void run() {
                try {
                    action.run();
                }
                catch (Exception ex)
                {
                    exception = ex;
                }
                
                // Notifies only in forced-sync mode, because only then is a caller waiting on
                // block.
                if (forceSync)
                {
                    synchronized(block)
                    {
                        block.notify();
                    }                    
                }
            }
        };
        

        
        boolean sync = forceSync;
            Looper looper = Looper.getMainLooper();

            // On the UI thread the action runs inline, even when forceSync is false, and any
            // exception it throws is rethrown to the caller.
            if (looper.getThread() == Thread.currentThread())
            {
                wrappedAction.run();
                sync = true;
            }
            else
            {        
                // The lock is held from the post until wait, and the posted action must take the
                // same lock before it can notify. Because wait releases the lock while blocked,
                // notify cannot fire before wait has begun.
                synchronized(block)
                {
                    Handler handler = new Handler(looper);
                    handler.post(wrappedAction);

                    if (forceSync)
                    {
                        // The action may not have run yet, so an interrupt reaches the caller.
                        block.wait();
                    }
                }
            }
        
        // Off the UI thread without forceSync the call returns at once; an exception from the
        // action is stored but never thrown.
        if (sync)
        {
            Exception exception = wrappedAction.getException();
            if (exception != null)
            {
                throw exception;
            }
        }
    }
    
    /**
     * Get an audio capture provider, using the platform-specific default implementation.
     * @return An audio capture provider.
     */
    public static AudioCaptureProvider getAudioCaptureProvider() {
        return new AndroidAudioCaptureProvider();
    }
    
    /**
     * Get a video capture provider, using the platform-specific default implementation.
     * @return A video capture provider.
     */
    public static VideoCaptureProvider getVideoCaptureProvider() {
        // Returns null until a context has been set, so callers must check the result.
        if (_applicationContext == null) 
        {
            Log.error("Could not create default video capture provider. An Android context must first be supplied by calling DefaultProviders.setAndroidContext(...).");
            return null;
        }
        
        return new AndroidVideoCaptureProvider(_applicationContext);
    }
    
    /**
     * Get an audio render provider, using the platform-specific default implementation.
     * @return An audio render provider.
     */
    public static AudioRenderProvider getAudioRenderProvider() {
        return new AndroidAudioRenderProvider();
    }
    
    /**
     * Get an video render provider, using the platform-specific default implementation.
     * @return An video render provider.
     */
    public static VideoRenderProvider getVideoRenderProvider() {
        if (_applicationContext == null) 
        {
            Log.error("Could not create default video capture provider. An Android context must first be supplied by calling DefaultProviders.setAndroidContext(...).");
            return null;
        }
        
        return new OpenGLVideoRenderProvider(_applicationContext);
    }
}
