/*
 * Tests camera capture, camera switching, a two-party video call and the two on-screen renderers
 * under Robolectric. Two custom shadows make this observable. RecordingCamera keeps each opened
 * Camera so a test can push NV21 preview frames into it, and it can be made to fail opens.
 * RecordingGLES20 records texture uploads and viewports, so a renderer's output can be checked
 * without a GPU. setUp gives every test a back camera 0 and a front camera 1 and clears the camera
 * shadow state.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import fm.EmptyFunction;
import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.Stream;
import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AndroidVideoTest.RecordingCamera.class, AndroidVideoTest.RecordingGLES20.class })
public class AndroidVideoTest {

    /**
     * ShadowCamera that keeps the cameras it opens, so a test can feed their preview callbacks.
     * While busy is set, open fails as it does when another application holds the camera.
     */
    @Implements(Camera.class)
    public static class RecordingCamera extends ShadowCamera {
        /**
         * Cameras are appended in open order, so index 0 is the first camera opened in a test and
         * later indexes follow each switch.
         */
        static final List<Camera> opened = new CopyOnWriteArrayList<Camera>();
        /**
         * Reset in setUp; this static field is shared by every test in the JVM.
         */
        static boolean busy;

        @Implementation
        protected static Camera open(int cameraId) {
            if (busy) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            // Delegating keeps ShadowCamera's own record, which the tests read through
            // getLastOpenedCameraId.
            Camera camera = ShadowCamera.open(cameraId);
            opened.add(camera);
            return camera;
        }
    }

    /** ShadowGLES20 that records texture uploads (width, height, bytes) and viewports. */
    @Implements(GLES20.class)
    public static class RecordingGLES20 extends ShadowGLES20 {
        /**
         * setUp never clears these lists; the renderer test clears them itself just before the
         * calls it checks.
         */
        static final List<Object[]> uploads = new ArrayList<Object[]>();
        static final List<int[]> viewports = new ArrayList<int[]>();

        @Implementation
        protected static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels) {
            // duplicate() lets the pixels be read without moving the caller's buffer position.
            ByteBuffer data = ((ByteBuffer) pixels).duplicate();
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            uploads.add(new Object[] { width, height, bytes });
        }

        @Implementation
        protected static void glViewport(int x, int y, int width, int height) {
            viewports.add(new int[] { x, y, width, height });
        }
    }

    private static final int WIDTH = 320, HEIGHT = 240; // GetMediaArgs' default size

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        RecordingCamera.opened.clear();
        RecordingCamera.busy = false;
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** NV21 with the top half red (Y 81, U 90, V 240) and the bottom half blue (Y 41, U 240, V 110). */
    private static byte[] redOverBlue() {
        // NV21 is a full Y plane of WIDTH*HEIGHT bytes followed by interleaved V,U pairs at
        // quarter resolution: 320x240 gives 76800 + 38400 = 115200 bytes.
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(nv21, 0, WIDTH * HEIGHT / 2, (byte) 81);
        Arrays.fill(nv21, WIDTH * HEIGHT / 2, WIDTH * HEIGHT, (byte) 41);
        for (int i = WIDTH * HEIGHT; i < nv21.length; i += 2) {
            // The chroma data is 120 rows of 320 bytes, and the part up to WIDTH*HEIGHT*5/4 =
            // 96000 belongs to the top half of the image.
            boolean top = i < WIDTH * HEIGHT * 5 / 4;
            nv21[i] = (byte) (top ? 240 : 110);     // V
            nv21[i + 1] = (byte) (top ? 90 : 240);  // U
        }
        return nv21;
    }

    /** Feeds a preview frame to the camera, past the provider's frame-rate throttle. */
    private static void feed(Camera camera, byte[] nv21) {
        // Each call moves the shadow clock on by 100 ms, so consecutive feeds are 100 ms apart.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    private static LocalMediaStream getMedia(boolean audio, EmptyFunction<VideoRenderProvider> createRenderer) throws Exception {
        final GetMediaSuccessArgs[] success = new GetMediaSuccessArgs[1];
        GetMediaArgs args = new GetMediaArgs(audio, true);
        args.setCreateVideoRenderProvider(createRenderer);
        args.setOnSuccess(e -> success[0] = e);
        // A failure fails the test at once, with the exception in the message.
        args.setOnFailure(e -> fail("getMedia failed: " + e.getException()));
        UserMedia.getMedia(args);
        assertNotNull(success[0]);
        assertTrue(success[0].getLocalVideoControl() instanceof View);
        return success[0].getLocalStream();
    }

    @Test
    public void getMediaCapturesCameraFramesAndSwitchesCameras() throws Exception {
        // No public way unsets the context, and an earlier test in this JVM may have set it.
        Field contextField = DefaultAndroidProviders.class.getDeclaredField("_applicationContext");
        contextField.setAccessible(true);
        // Setting a static field passes null as the target object.
        contextField.set(null, null);
        // Without a context, getMedia throws instead of reporting a failure, and the message names
        // VideoCaptureProvider.
        Exception noContext = assertThrows(Exception.class, () -> UserMedia.getMedia(new GetMediaArgs(false, true)));
        assertTrue(noContext.getMessage().contains("VideoCaptureProvider"));

        DefaultAndroidProviders.setAndroidContext(context);
        LocalMediaStream stream = getMedia(false, null);
        assertEquals(1, stream.getVideoTracks().length);
        // Camera id 1 was registered as front-facing in setUp.
        assertEquals("the front camera is the default", 1, ShadowCamera.getLastOpenedCameraId());

        final BlockingQueue<VideoBuffer> frames = new LinkedBlockingQueue<VideoBuffer>();
        stream.addOnVideoCaptured((s, frame) -> frames.add(frame));
        final List<String> switches = new CopyOnWriteArrayList<String>();
        stream.addOnVideoDeviceNumberChanged(e -> switches.add(e.getLastDeviceNumber() + ">" + e.getDeviceNumber()));

        byte[] nv21 = redOverBlue();
        feed(RecordingCamera.opened.get(0), nv21);
        VideoBuffer frame = frames.poll(5, TimeUnit.SECONDS);
        assertNotNull(frame);
        assertEquals(WIDTH, frame.getWidth());
        assertEquals(HEIGHT, frame.getHeight());
        // The frame's plane holds exactly the NV21 preview bytes, so capture passes them on
        // unconverted.
        assertArrayEquals(nv21, frame.getPlane().getData());

        stream.useRearVideoDevice();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // Switching away releases the camera that was open before.
        assertTrue(shadowOf(RecordingCamera.opened.get(0)).isReleased());
        stream.useFrontVideoDevice();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        stream.useNextVideoDevice();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // Each switch reports last>new device numbers; for example, the rear switch goes from
        // front 1 to rear 0.
        assertEquals(Arrays.asList("1>0", "0>1", "1>0"), switches);
        assertEquals(0, stream.getVideoDeviceNumber());

        // Index 3 is the fourth open, the first camera plus one per switch, which is the rear
        // camera from useNextVideoDevice.
        Camera rear = RecordingCamera.opened.get(3);
        feed(rear, nv21);
        assertNotNull("frames come from the new camera", frames.poll(5, TimeUnit.SECONDS));
        stream.stop();
    }

    @Test
    public void framesCarryThePreviewSizeTheCameraWasSetTo() throws Exception {
        DefaultAndroidProviders.setAndroidContext(context);
        final LocalMediaStream[] stream = new LocalMediaStream[1];
        GetMediaArgs args = new GetMediaArgs(false, true);
        args.setVideoWidth(160); // the camera's nearest preview size is 320x240
        args.setVideoHeight(120);
        args.setOnSuccess(e -> stream[0] = e.getLocalStream());
        UserMedia.getMedia(args);
        final BlockingQueue<VideoBuffer> frames = new LinkedBlockingQueue<VideoBuffer>();
        stream[0].addOnVideoCaptured((s, frame) -> frames.add(frame));
        feed(RecordingCamera.opened.get(0), redOverBlue());
        VideoBuffer frame = frames.poll(5, TimeUnit.SECONDS);
        // The frame reports the size the camera actually delivers, 320x240 rather than the
        // requested 160x120, with a stride equal to the width.
        assertEquals(WIDTH, frame.getWidth());
        assertEquals(HEIGHT, frame.getHeight());
        assertEquals(WIDTH, frame.getPlane().getStride());
        stream[0].stop();
    }

    @Test
    public void getMediaReportsACameraThatAnotherAppHolds() throws Exception {
        DefaultAndroidProviders.setAndroidContext(context);
        // busy makes every open throw, so no camera can start.
        RecordingCamera.busy = true;
        final List<String> events = new ArrayList<String>();
        GetMediaArgs args = new GetMediaArgs(false, true);
        args.setOnSuccess(e -> events.add("success"));
        args.setOnFailure(e -> events.add(e.getException().getMessage()));
        args.setOnComplete(e -> events.add("complete"));
        UserMedia.getMedia(args);
        assertEquals(events.toString(), 2, events.size());
        // The failure comes through onFailure and is followed by complete.
        assertTrue(events.get(0), events.get(0).contains("All video devices are busy."));
        assertEquals("complete", events.get(1));
    }

    /** Y, U, V (BT.601, studio range) to RGB. */
    private static int[] rgb(int y, int u, int v) {
        // Studio range: luma has its offset of 16 removed and is scaled by 1.164, and chroma is
        // centred on 128.
        double c = 1.164 * (y - 16), d = u - 128, e = v - 128;
        return new int[] { (int) (c + 1.596 * e), (int) (c - 0.391 * d - 0.813 * e), (int) (c + 2.018 * d) };
    }

    private static void assertColour(OpenGLVideoState state, int x, int y, int[] expected) {
        // U and V are quarter-size planes, so pixel (x, y) maps to row y/2 and column x/2 in a
        // plane width/2 columns wide.
        int chroma = (y / 2) * (state.width / 2) + x / 2;
        int[] actual = rgb(state.yBuffer.get(y * state.width + x) & 0xFF, state.uBuffer.get(chroma) & 0xFF, state.vBuffer.get(chroma) & 0xFF);
        for (int i = 0; i < 3; i++) {
            // Both sides are clamped to 0..255 before comparing, and a tolerance of 24 per channel
            // absorbs the codec round trip.
            assertEquals("channel " + i + " at " + x + "," + y, Math.max(0, Math.min(255, expected[i])), Math.max(0, Math.min(255, actual[i])), 24);
        }
    }

    @Test
    public void videoCallCarriesCameraFramesToThePeer() throws Exception {
        DefaultAndroidProviders.setAndroidContext(context);
        VideoStream.registerJpegCodec();
        final BlockingQueue<OpenGLVideoState> drawn = new LinkedBlockingQueue<OpenGLVideoState>();
        final List<OpenGLVideoRenderProvider> renderers = new ArrayList<OpenGLVideoRenderProvider>();
        LocalMediaStream first = getMedia(true, null);
        // The second stream's renderer is wrapped so each frame it renders is also kept as an
        // OpenGLVideoState for the colour checks.
        LocalMediaStream second = getMedia(true, () -> {
            OpenGLVideoRenderProvider renderer = new OpenGLVideoRenderProvider(context) {
                @Override
                public void render(VideoBuffer frame) {
                    drawn.add(new OpenGLVideoState(frame)); // the planes the view will draw
                    super.render(frame);
                }
            };
            renderers.add(renderer);
            return renderer;
        });
        Conference a = new Conference("a", new Stream[] { new AudioStream(first), new VideoStream(first) });
        Conference b = new Conference("b", new Stream[] { new AudioStream(second), new VideoStream(second) });
        a.link(b);
        Link toFirst = b.getLink("a");
        // Exactly one renderer is created, for the remote stream from a, and its control is the
        // one the link exposes.
        assertEquals(1, renderers.size());
        assertSame(renderers.get(0).getControl(), LinkExtensions.getRemoteVideoControl(toFirst));

        // opened.get(0) is the camera of the first stream, so frames fed to it travel from a to
        // b's renderer.
        Camera camera = RecordingCamera.opened.get(0);
        byte[] nv21 = redOverBlue();
        feed(camera, nv21);
        OpenGLVideoState state = drawn.poll(10, TimeUnit.SECONDS);
        assertNotNull(state);
        assertEquals(WIDTH, state.width);
        assertEquals(HEIGHT, state.height);
        // The probe points are the centres of the red top half and the blue bottom half, and the
        // expected colours come from the same YUV values the frame was filled with.
        assertColour(state, WIDTH / 2, HEIGHT / 4, rgb(81, 90, 240));
        assertColour(state, WIDTH / 2, HEIGHT * 3 / 4, rgb(41, 240, 110));

        assertTrue(LinkExtensions.muteRemoteVideo(toFirst));
        drawn.clear();
        feed(camera, redOverBlue());
        state = drawn.poll(10, TimeUnit.SECONDS);
        assertNotNull(state);
        // With remote video muted, frames still reach the renderer but come out black at the
        // probed point.
        assertColour(state, WIDTH / 2, HEIGHT / 4, new int[] { 0, 0, 0 });

        a.unlink("b");
        first.stop();
        second.stop();
    }

    @Test
    public void openGLAndImageViewRenderersShowFrames() throws Exception {
        OpenGLVideoRenderProvider gl = new OpenGLVideoRenderProvider(context);
        OpenGLVideoView view = (OpenGLVideoView) ((FrameLayout) gl.getControl()).getChildAt(0);
        // A 16x8 I420 frame holds 128 Y bytes, then 32 U and 32 V bytes, filled with the same red
        // as the camera frames.
        byte[] i420 = new byte[16 * 8 * 3 / 2];
        Arrays.fill(i420, 0, 128, (byte) 81);
        Arrays.fill(i420, 128, 160, (byte) 90);
        Arrays.fill(i420, 160, 192, (byte) 240);
        gl.render(new VideoBuffer(16, 8, new VideoPlane(i420, 16)));
        // The lists are cleared after render but before the view callbacks, so only the uploads
        // from this draw are counted.
        RecordingGLES20.uploads.clear();
        RecordingGLES20.viewports.clear();
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, 200, 200);
        view.onDrawFrame(null);
        // Three uploads, one per plane: Y at 16x8, and U and V at 8x4, each holding exactly its
        // slice of the I420 bytes.
        assertEquals(3, RecordingGLES20.uploads.size());
        int[][] sizes = { { 16, 8 }, { 8, 4 }, { 8, 4 } };
        for (int i = 0; i < 3; i++) {
            Object[] upload = RecordingGLES20.uploads.get(i);
            assertEquals(sizes[i][0], upload[0]);
            assertEquals(sizes[i][1], upload[1]);
            int offset = i == 0 ? 0 : (i == 1 ? 128 : 160);
            assertArrayEquals(Arrays.copyOfRange(i420, offset, offset + sizes[i][0] * sizes[i][1]), (byte[]) upload[2]);
        }
        // 16x8 fitted (Contain) into 200x200: 200x100, centred; GL counts y from the bottom.
        assertArrayEquals(new int[] { 0, 50, 200, 100 }, RecordingGLES20.viewports.get(RecordingGLES20.viewports.size() - 1));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageViewVideoRenderProvider imageViewRenderer = new ImageViewVideoRenderProvider(activity);
        ImageView imageView = (ImageView) imageViewRenderer.getControl();
        // 8x2 pixels at 4 bytes each, with stride 32 and every byte 0xFF, which must show as
        // white.
        byte[] white = new byte[8 * 2 * 4];
        Arrays.fill(white, (byte) 0xFF);
        imageViewRenderer.render(new VideoBuffer(8, 2, new VideoPlane(white, 32)));
        // Idling the main looper lets any posted view update run before the bitmap is read.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap shown = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        assertEquals(8, shown.getWidth());
        assertEquals(2, shown.getHeight());
        assertEquals(Color.WHITE, shown.getPixel(5, 1));
    }
}
