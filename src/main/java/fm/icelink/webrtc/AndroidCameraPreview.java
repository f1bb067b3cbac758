/*
 * Shows a camera preview on a SurfaceView wrapped in two FrameLayouts: the outer one is what
 * getControl hands out, and the inner black one is sized and placed to fit the camera's preview
 * size into the outer one according to the scale. Preview starts when a camera is set or the
 * surface changes, and stops when the surface is destroyed or a null camera is set. Every use of
 * _camera is guarded by _cameraLock. Each preview start and each bounds change of the outer
 * container recompute the inner container's frame, and muting detaches the surface view on the UI
 * thread.
 */
package fm.icelink.webrtc;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import fm.Log;
import fm.SingleFunction;

public class AndroidCameraPreview implements SurfaceHolder.Callback, View.OnLayoutChangeListener {

    private LayoutScale _scale;
    private Camera _camera;
    private SurfaceView _surfaceView;
    private FrameLayout _surfaceViewOuterContainer;
    private FrameLayout _surfaceViewInnerContainer;

    /**
     * Serializes every read and write of _camera, so setCamera, the surface callbacks and layout
     * updates act on one camera at a time.
     */
    private Object _cameraLock = new Object();

    public AndroidCameraPreview (
        Context context,
        LayoutScale scale,
        final Runnable onViewAttachedToWindow,
        SingleFunction<Context, SurfaceView> createSurfaceView
    ) {
        _scale = scale;
        
        // With no factory given, a plain SurfaceView is made and placed as a media overlay in the
        // surface Z order.
        if (createSurfaceView == null) {
            _surfaceView = new SurfaceView(context.getApplicationContext());
            _surfaceView.setZOrderMediaOverlay(true);
        } else {
            _surfaceView = createSurfaceView.invoke(context.getApplicationContext());
        }
        _surfaceView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow (View v) {
                onViewAttachedToWindow.run();
            }

            @Override
            public void onViewDetachedFromWindow (View v) {
            }
        });
        
        _surfaceViewInnerContainer = new FrameLayout(context.getApplicationContext());
        _surfaceViewInnerContainer.setBackgroundColor(Color.BLACK);
        _surfaceViewInnerContainer.addView(_surfaceView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 
            ViewGroup.LayoutParams.MATCH_PARENT
        ));

        _surfaceViewOuterContainer = new FrameLayout(context.getApplicationContext());
        _surfaceViewOuterContainer.addView(_surfaceViewInnerContainer);
        // The outer container's layout params are the bounds the preview is fitted into, so any
        // change in its bounds refits the inner container.
        _surfaceViewOuterContainer.addOnLayoutChangeListener(this);
        
        SurfaceHolder holder = _surfaceView.getHolder();
        // Before API 11 a camera preview needs a push-buffer surface to draw into.
        if (Build.VERSION.SDK_INT < 11) {
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }        
        holder.addCallback(this);
    }
    
    /**
     * A non-null camera replaces the current one and starts its preview at once; null goes through
     * stopPreview, which also clears the camera.
     */
    public void setCamera (Camera camera) {
        if (camera != null) {
          synchronized (_cameraLock) {
            _camera = camera;
            startPreview(_surfaceView.getHolder());
          }
        } else {
            stopPreview();
        }
    }
    
    public Object getControl () {
        return _surfaceViewOuterContainer;
    }

    public void surfaceCreated (SurfaceHolder holder) {
    }

    /**
     * Preview starts here rather than in surfaceCreated, once the surface has a format and size;
     * while no camera is set this does nothing.
     */
    public void surfaceChanged (SurfaceHolder holder, int format, int w, int h) {
        startPreview(holder);
    }

    public void surfaceDestroyed (SurfaceHolder holder) {
        stopPreview();
    }

    /**
     * Camera errors are logged, not thrown, so a failed start leaves _camera set.
     */
    protected void startPreview (SurfaceHolder holder) {
        synchronized (_cameraLock) {
          if (_camera != null) {
              try {
                  _camera.setPreviewDisplay(holder);
                  _camera.startPreview();
                  updateSurfaceSize();
              } catch (Exception ex) {
                  Log.error("Could not start camera preview.", ex);
              }
          }
        }
    }

    public void onLayoutChange (View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
            updateSurfaceSize();
        }
    }

    /**
     * With outer params of 640x480 and a 640x480 preview at rotation 90, the camera size becomes
     * 480x640 before getScaledFrame computes the inner frame; without outer layout params or a
     * camera nothing moves.
     */
    protected void updateSurfaceSize () {
        ViewGroup.LayoutParams layoutParams = _surfaceViewOuterContainer.getLayoutParams();
        if (layoutParams != null) {
            int layoutWidth = layoutParams.width;
            int layoutHeight = layoutParams.height;

            synchronized (_cameraLock) {
              if (_camera != null) {
                  Camera.Parameters cameraParams = _camera.getParameters();
                  Camera.Size cameraSize = cameraParams.getPreviewSize();
                  int cameraWidth = cameraSize.width;
                  int cameraHeight = cameraSize.height;
                  // A rotation of 90 or 270 turns the preview sideways, so width and height trade
                  // places.
                  if (cameraRotation % 180 != 0) {
                      int temp = cameraWidth;
                      cameraWidth = cameraHeight;
                      cameraHeight = temp;
                  }

                  LayoutFrame frame = LayoutFrame.getScaledFrame(_scale, layoutWidth, layoutHeight, cameraWidth, cameraHeight);
                  int x = frame.getX();
                  int y = frame.getY();
                  int width = frame.getWidth();
                  int height = frame.getHeight();

                  ViewGroup.LayoutParams lp = _surfaceViewInnerContainer.getLayoutParams();
                  lp.width = width;
                  lp.height = height;
                  _surfaceViewInnerContainer.setLayoutParams(lp);
                  _surfaceViewInnerContainer.setX(x);
                  _surfaceViewInnerContainer.setY(y);
              }
            }
        }
    }

    private int cameraRotation = 0;

    protected void setCameraRotation (int cameraRotation) {
      this.cameraRotation = cameraRotation;
    }

    private boolean muted = false;

    /**
     * Only a change of state is applied; removing the surface view hides the preview while the
     * black inner container keeps its place.
     */
    protected void setMuted (final boolean muted) throws Exception {
        if (this.muted != muted) {
            final AndroidCameraPreview self = this;
            fm.icelink.webrtc.DefaultAndroidProviders.runOnUIThread(true, new Runnable() {
                @Override
                public void run () {
                    self.muted = muted;
                    if (self.muted) {
                      _surfaceViewInnerContainer.removeView(_surfaceView);
                    } else {
                      _surfaceViewInnerContainer.addView(_surfaceView);
                    }
                }
            });
        }
    }

    /**
     * _camera is cleared only after stopPreview succeeds, so after a logged failure the camera
     * stays set.
     */
    protected void stopPreview () {
        synchronized (_cameraLock) {
          if (_camera != null) {
              try {
                  _camera.stopPreview();
                  _camera = null;
              } catch (Exception ex) {
                  Log.error("Could not stop camera preview.", ex);
              }
          }
        }
    }

}
