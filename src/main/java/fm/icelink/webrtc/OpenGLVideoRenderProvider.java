/*
 * Shows video frames in an OpenGL view. The constructor builds the view on the Android UI thread
 * and wraps it in a FrameLayout that fills its parent. getControl hands out that container, and
 * each frame passed to render goes straight to the view. initialize and destroy do nothing.
 */
package fm.icelink.webrtc;

import android.content.Context;
import android.widget.FrameLayout;

import fm.Log;

// Renders frames from an IceLink video buffer to an OpenGL view.
public class OpenGLVideoRenderProvider extends VideoRenderProvider 
{
    private OpenGLVideoView _glView;
    private FrameLayout _glViewContainer;

    public OpenGLVideoRenderProvider()
    {
        this(DefaultProviders.getAndroidContext());
    }

    public OpenGLVideoRenderProvider(final Context context)
    {
        this(context, LayoutScale.Contain);
    }

    public OpenGLVideoRenderProvider(final Context context, final LayoutScale scale)
    {
        // Create the view on the UI thread.
        try { DefaultAndroidProviders.runOnUIThread(true, new Runnable() {
            public void run()
            {
                try
                {
                    // Both the view and its container are built from the application context, not
                    // the context that was passed in.
                    _glView = new OpenGLVideoView(context.getApplicationContext(), scale);

                    // Wrap the view in a FrameLayout that serves as the control.
                    _glViewContainer = new FrameLayout(context.getApplicationContext());
                    _glViewContainer.addView(_glView,
                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                }
                catch (Exception ex)
                {
                    // The error is logged and not rethrown, so the fields stay null and getControl
                    // returns null.
                    Log.error("Could not create OpenGL view.", ex);
                    ex.printStackTrace();
                }
            }
        });
        } catch (Exception ex) { Log.error("Could not create OpenGL render provider.", ex); ex.printStackTrace(); }
    }

    public void initialize(VideoRenderInitializeArgs renderArgs) throws Exception
    {
    }

    public void render(VideoBuffer frame)
    {
        _glView.render(frame);
    }

    public void destroy()
    {
    }

    public Object getControl()
    {
        // Callers receive the FrameLayout container, not the OpenGL view itself.
        return _glViewContainer;
    }
}
