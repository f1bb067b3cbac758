/*
 * Captures NV21 preview frames from an Android camera and hands them, throttled to the desired
 * frame rate, to raiseFrame as VideoBuffers tagged with a rotation. The camera preview callback
 * stores at most one pending frame in threadData under threadLock and notifies a worker thread,
 * which wraps the frame, blanks it when muted, stamps bufferRotate and raises it. An orientation
 * listener keeps cameraRotate and bufferRotate in step with the display rotation and pushes the
 * camera angle to the open camera and the preview. start needs initialize to have run first,
 * because getCameraDeviceNumber reads desiredDeviceNumber, which is null until then; destroy ends
 * the worker thread.
 */
package fm.icelink.webrtc;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceView;

import fm.BitAssistant;
import fm.Log;
import fm.NullableInteger;
import fm.SingleFunction;

import java.util.Locale;

public class AndroidVideoCaptureProvider extends VideoCaptureProvider {

  /**
   * The open camera, or null when none is open; start raises busy when it is still null after
   * opening, and stop releases it and sets it back to null.
   */
  private android.hardware.Camera camera = null;
  private String label = null;
  private NullableInteger desiredDeviceNumber = null;
  private int desiredFrameRate = 0;
  private int desiredFrameWidth = 0;
  private int desiredFrameHeight = 0;
  /**
   * Minimum gap in milliseconds between accepted preview frames, 1000 divided by desiredFrameRate,
   * so about 33.3 at 30 fps.
   */
  private float desiredFrameDuration = 0.0f;
  /**
   * The preview size actually set on the camera by initializeCamera; the worker uses it for every
   * VideoBuffer it builds.
   */
  private int frameWidth = 0;
  private int frameHeight = 0;
  /**
   * -1 until a frame has been accepted, so the first preview frame always passes the throttle.
   */
  private long lastTimestamp = -1;
  private Thread thread;
  /**
   * The worker loops while threadActive is true and sets threadStopped when it leaves; stopThread
   * clears the first and polls the second.
   */
  private boolean threadActive = false;
  private boolean threadStopped = false;
  private Object threadLock = new Object();
  /**
   * A single slot for the newest frame not yet taken by the worker, guarded by threadLock; a newer
   * frame replaces one that was never taken.
   */
  private byte[] threadData = null;
  private AndroidCameraPreview preview = null;
  /**
   * cameraRotate is the display orientation given to the camera and preview, bufferRotate the
   * angle stamped on each frame; every case in setRotation keeps bufferRotate equal to (360 -
   * cameraRotate) % 360.
   */
  private int cameraRotate = 0;
  private int bufferRotate = 0;

  private OrientationEventListener orientationEventListener;
  /**
   * Fallback surface view factory, used only when the constructor receives none.
   */
  private static SingleFunction<Context, SurfaceView> _createSurfaceView = null;

  public static SingleFunction<Context, SurfaceView> getCreateSurfaceView()
  {
    return _createSurfaceView;
  }
  public static void setCreateSurfaceView(SingleFunction<Context, SurfaceView> value)
  {
    _createSurfaceView = value;
  }


  /**
   * Creates a new instance of AndroidVideoCaptureProvider.
   */
  public AndroidVideoCaptureProvider() {
    this(DefaultProviders.getAndroidContext());
  }

  /**
   * Creates a new instance of AndroidVideoCaptureProvider.
   */
  public AndroidVideoCaptureProvider(Context context) {
    this(context, LayoutScale.Contain);
  }

  /**
   * Creates a new instance of AndroidVideoCaptureProvider.
   */
  public AndroidVideoCaptureProvider(Context context, final LayoutScale previewScale) {
    this(context, previewScale, null);
  }

  /**
   * Creates a new instance of AndroidVideoCaptureProvider.
   */
  public AndroidVideoCaptureProvider(final Context context, final LayoutScale previewScale, final SingleFunction<Context, SurfaceView> createSurfaceView) {
    try {
      // Rotation is computed once here so cameraRotate is set before any camera opens; later
      // changes come through the orientation listener, which initialize enables.
      final Display defaultDisplay = ((android.view.WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      setRotation(defaultDisplay);
      // Fires on every sensor angle change, but setRotation returns early unless the display
      // rotation itself changed.
      orientationEventListener = new OrientationEventListener(context.getApplicationContext(), android.hardware.SensorManager.SENSOR_DELAY_NORMAL) {
        public void onOrientationChanged(int orientation) {
          // Check if the rotation needs to be changed.
          setRotation(defaultDisplay);
        }
      };

      // The preview is created on the UI thread.
      DefaultAndroidProviders.runOnUIThread(true, new Runnable() {

        public void run() {
          // The constructor's factory wins over the static one; the runnable given to the preview
          // attaches the camera only if both it and the preview exist when it runs, and
          // initializeCamera also attaches it.
          preview = new AndroidCameraPreview(context.getApplicationContext(), previewScale, new Runnable() {

            public void run() {
              if (preview != null && camera != null) {
                preview.setCamera(camera);
              }
            }
          }, createSurfaceView != null? createSurfaceView : _createSurfaceView);
        }
      });
    }
    catch (final Exception ex) {
      // The failure is logged and swallowed, so the object still exists with any field not yet
      // assigned left null.
      Log.error("Could not create Android video capture provider.", ex);
      ex.printStackTrace();
    }
  }

  /**
   * -1 matches no Surface rotation constant, so the first setRotation call always recomputes.
   */
  private int lastRotation = -1;

  /**
   * Setup rotation for display
   */
  public boolean setRotation(android.view.Display defaultDisplay) {
    int rotation = defaultDisplay.getRotation();
    // If the rotation has NOT changed do NOT change anything (performance)
    if (rotation == lastRotation) {
      return false;
    }
    // Set the last rotation
    lastRotation = rotation;

    // Get the display metrics of the device
    android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
    defaultDisplay.getMetrics(dm);
    // Referencing the width and height returned by the display metrics.
    int width = dm.widthPixels;
    int height = dm.heightPixels;

    // Get the default orientation of the display.
    boolean naturalPortrait = (((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180)) && (height > width))
        || (((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) && (width > height));

    // Use the ROTATION_* constants to see which rotation is the active one
    switch (rotation) {
      case Surface.ROTATION_0:
        if (naturalPortrait) {
          cameraRotate = 90; bufferRotate = 270; // Portrait
        }
        else {
          cameraRotate = 0; bufferRotate = 0; // Landscape
        }
        break;
      case Surface.ROTATION_90:
        if (naturalPortrait) {
          cameraRotate = 0; bufferRotate = 0; // Portrait
        }
        else {
          cameraRotate = 270; bufferRotate = 90; // Landscape
        }
        break;
      case Surface.ROTATION_180:
        if (naturalPortrait) {
          cameraRotate = 270; bufferRotate = 90; // Portrait
        }
        else {
          cameraRotate = 180; bufferRotate = 180; // Landscape
        }
        break;
      case Surface.ROTATION_270:
        if (naturalPortrait) {
          cameraRotate = 180; bufferRotate = 180; // Portrait
        }
        else {
          cameraRotate = 90; bufferRotate = 270; // Landscape
        }
        break;
    }

    // Set the rotation reference.
    if (camera != null) {
      camera.setDisplayOrientation(cameraRotate);
    }

    if (preview != null) {
      preview.setCameraRotation(cameraRotate);
    }

    return true;
  }

  public void initialize(VideoCaptureInitializeArgs captureArgs) throws Exception {
    desiredDeviceNumber = captureArgs.getDeviceNumber();
    desiredFrameRate = captureArgs.getFrameRate();
    desiredFrameWidth = captureArgs.getWidth();
    desiredFrameHeight = captureArgs.getHeight();
    // At 15 fps this gives about 66.7 ms; a frame rate of 0 gives infinity, so after the first
    // frame every later one is dropped.
    desiredFrameDuration = 1000 / (float)desiredFrameRate;

    // The worker starts here rather than in start, so it survives stop and start cycles and ends
    // only through destroy.
    startThread();

    // Track orientation changes if the device can detect them.
    if ( orientationEventListener.canDetectOrientation() ) {
      orientationEventListener.enable();
    }
    else {
      Log.warn ( "Orientation event listener cannot detect orientation changes!" );
    }
  }

  private void startThread() {
    threadActive = true;
    threadStopped = false;

    thread = new Thread() {

      public void run() {
        // Holds the frame taken on the previous pass; it is null on the first pass, so the loop
        // goes straight to waiting.
        byte[] data = null;
        while (threadActive) {
          if (data != null) {
            try {
              VideoBuffer videoBuffer = new VideoBuffer(
                frameWidth,
                frameHeight,
                new VideoPlane(data, frameWidth)
              );

              // In NV21 the first two thirds of the buffer are luma and the rest interleaved
              // chroma; luma 0 with chroma 128 gives black, so a 640x480 frame of 460800 bytes
              // gets 307200 zeroed and 153600 set to 128.
              if (getIsMuted())
              {
                // Split the data.
                int ySize = data.length * 2 / 3;
                int uvSize = data.length - ySize;
                // Get the left portion and zero it. (Y plane)
                BitAssistant.set(data, 0, ySize, 0);
                // Get the right portion and set it to default. (U and V planes)
                BitAssistant.set(data, ySize, uvSize, 128);
                preview.setMuted(true);
              }
              else
              {
                preview.setMuted(false);
              }

              videoBuffer.setRotate ( bufferRotate );

              // An exception from raising is logged and the loop carries on with the next frame.
              raiseFrame(videoBuffer);
            }
            catch (Exception ex) {
              Log.error("Could not raise frame.", ex);
            }
          }
          synchronized (threadLock) {
            // The worker waits only when no frame is pending; a frame that arrived during the last
            // raise is taken at once. A wake from stopThread leaves threadData null, so nothing is
            // raised before threadActive is checked again.
            if (threadData == null) {
              try {
                threadLock.wait();
              }
              catch (Exception exWait) {
              }
            }
            data = threadData;
            // Take the frame so it is raised only once.
            threadData = null;
          }
        }
        // Lets stopThread return.
        threadStopped = true;
      }
    };
    thread.start();
  }

  /**
   * Opens the camera and raises busy if it could not be opened, ready otherwise.
   */
  public void start() {
    initializeCamera();
    if (camera == null) {
      raiseBusy();
    }
    else {
      raiseReady();
    }
  }

  private boolean initializeCamera() {
    int cameraDeviceNumber = getCameraDeviceNumber();
    if (cameraDeviceNumber == -1) {
      return false;
    }
    setDeviceNumber(cameraDeviceNumber);
    try {
      camera = android.hardware.Camera.open(cameraDeviceNumber);
    }
    catch (RuntimeException ex) {
      // Another application holds the camera; camera stays null, so start raises busy.
      Log.error("Could not open camera.", ex);
      return false;
    }

    // NV21 is the layout the worker assumes when it splits planes for muting.
    android.hardware.Camera.Parameters parameters = camera.getParameters();
    parameters.setPreviewFormat(ImageFormat.NV21);

    android.hardware.Camera.Size selectedSize = null;
    int selectedSizeDistance = -1;
    // Picks the size with the smallest summed width and height difference; for a desired 640x480,
    // 640x480 scores 0 and 720x480 scores 80, and a tie keeps the earlier size because the test is
    // strictly less.
    for (android.hardware.Camera.Size size : parameters.getSupportedPreviewSizes()) {
      int sizeWidthDistance = Math.abs(size.width - desiredFrameWidth);
      int sizeHeightDistance = Math.abs(size.height - desiredFrameHeight);
      int sizeDistance = sizeWidthDistance + sizeHeightDistance;
      if (selectedSizeDistance == -1 || sizeDistance < selectedSizeDistance) {
        selectedSize = size;
        selectedSizeDistance = sizeDistance;
      }
    }

    if (selectedSize != null) {
      Log.info(String.format(Locale.getDefault(), "Setting camera preview size - %dx%d", selectedSize.width, selectedSize.height));
      parameters.setPreviewSize(selectedSize.width, selectedSize.height);
    }

    int[] selectedFpsRange = null;
    int selectedFpsDistance = -1;
    // Ranges are in thousandths of a frame per second, so 30 fps compares against 30000; a range
    // of 15000 to 30000 scores 15000, while 30000 to 30000 scores 0 and wins.
    for (int[] fpsRange: parameters.getSupportedPreviewFpsRange()) {
      int fpsMinDistance = Math.abs(fpsRange[0] - desiredFrameRate * 1000);
      int fpsMaxDistance = Math.abs(fpsRange[1] - desiredFrameRate * 1000);
      int fpsDistance = fpsMinDistance + fpsMaxDistance;
      if (selectedFpsDistance == -1 || fpsDistance < selectedFpsDistance) {
        selectedFpsRange = fpsRange;
        selectedFpsDistance = fpsDistance;
      }
    }

    if (selectedFpsRange != null)
    {
      Log.info(String.format(Locale.getDefault(), "Setting camera FPS range - min %d, max %d", (int)(selectedFpsRange[0] / 1000.0f), (int)(selectedFpsRange[1] / 1000.0f)));
      parameters.setPreviewFpsRange(selectedFpsRange[0], selectedFpsRange[1]);
    }

    camera.setParameters(parameters);
    // Frames carry the preview size the camera was set to, the nearest to the desired one.
    frameWidth = parameters.getPreviewSize().width;
    frameHeight = parameters.getPreviewSize().height;
    camera.setDisplayOrientation(cameraRotate);
    camera.setPreviewCallback(new Camera.PreviewCallback() {

      public void onPreviewFrame(byte[] data, Camera camera) {
        long timestamp = SystemClock.elapsedRealtime();
        // At 30 fps a frame 20 ms after the last accepted one is dropped without moving
        // lastTimestamp, so the next frame at 40 ms is accepted.
        if (lastTimestamp != -1 && (timestamp - lastTimestamp) < desiredFrameDuration) {
          return;
        }
        lastTimestamp = timestamp;
        // The stored frame replaces any untaken one, and notify wakes the worker if it is waiting.
        synchronized (threadLock) {
          threadData = data;
          threadLock.notify();
        }
      }
    });
    label = camera.toString();

    preview.setCamera(camera);
    return true;
  }

  /**
   * Returns the desired number only when it has a value and lies between 0 and cameraCount - 1;
   * otherwise the first front-facing camera, otherwise 0.
   */
  private int getCameraDeviceNumber() {
    int cameraCount = android.hardware.Camera.getNumberOfCameras();
    android.hardware.Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    if (desiredDeviceNumber.hasValue()) {
      for (int i = 0; i < cameraCount; i++) {
        android.hardware.Camera.getCameraInfo(i, cameraInfo);
        if (i == desiredDeviceNumber.getValue()) {
          return i;
        }
      }
    }

    for (int i = 0; i < cameraCount; i++) {
      android.hardware.Camera.getCameraInfo(i, cameraInfo);
      if (cameraInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
        return i;
      }
    }

    return 0;
  }

  public void stop() {
    // The preview is detached and the callback cleared before release, so no frames reach the
    // worker from a released camera; the worker thread itself keeps running.
    preview.setCamera(null);
    if (camera != null) {
      camera.setPreviewCallback(null);
      camera.release();
      camera = null;
    }
  }

  private void stopThread() {
    threadActive = false;
    // Notifies every 10 ms until the worker exits, so a worker blocked in wait wakes and sees
    // threadActive false.
    while (!threadStopped) {
      synchronized (threadLock) {
        threadLock.notify();
      }
      try {
        Thread.sleep(10);
      }
      catch (Exception ex) {
      }
    }
  }

  public void destroy() {
    if ( orientationEventListener != null ) {
      orientationEventListener.disable();
    }
    stopThread();
  }

  public String[] getDeviceNames() {
    int cameraCount = android.hardware.Camera.getNumberOfCameras();
    // Each name sits at its camera's id; a facing that is neither front nor back gets the plain
    // name.
    String[] names = new String[cameraCount];
    android.hardware.Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    for (int i = 0; i < cameraCount; i++) {
      android.hardware.Camera.getCameraInfo(i, cameraInfo);
      if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
        names[i] = "Rear Camera";
      }
      else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
        names[i] = "Front Camera";
      }
      else {
        names[i] = "Camera";
      }
    }
    return names;
  }

  public String getLabel() {
    return label;
  }

  public Object getPreviewControl() {
    return preview.getControl();
  }

  /**
   * Returns 0 when no front camera exists, the same value as camera 0.
   */
  public int getFrontDeviceNumber() {
    int cameraCount = android.hardware.Camera.getNumberOfCameras();
    android.hardware.Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    for (int i = 0; i < cameraCount; i++) {
      android.hardware.Camera.getCameraInfo(i, cameraInfo);
      if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
        return i;
      }
    }
    return 0;
  }

  /**
   * Returns 0 when no rear camera exists, the same value as camera 0.
   */
  public int getRearDeviceNumber() {
    int cameraCount = android.hardware.Camera.getNumberOfCameras();
    android.hardware.Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    for (int i = 0; i < cameraCount; i++) {
      android.hardware.Camera.getCameraInfo(i, cameraInfo);
      if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
        return i;
      }
    }
    return 0;
  }

  public void switchToDeviceNumber(int deviceNumber) {
    // getDeviceNumber holds the number initializeCamera last set, so asking for the current camera
    // does nothing; otherwise stop and start reopen the camera and raise busy or ready.
    if (deviceNumber != getDeviceNumber()) {
      // Stop / start the video capture with the correct camera.
      desiredDeviceNumber = new NullableInteger(deviceNumber);
      stop();
      start();
    }
  }
}
