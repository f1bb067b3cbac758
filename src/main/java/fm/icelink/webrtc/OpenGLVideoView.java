/*
 * Shows the newest video frame on a GL surface. render() stores the frame in shared state under
 * _stateLock, marks it dirty and asks for a redraw. On the GL thread, onSurfaceCreated builds the
 * program, the three plane textures and the vertex arrays; onSurfaceChanged records the surface
 * size; onDrawFrame uploads the planes when they are dirty and draws one quad fitted with
 * LayoutFrame.getScaledFrame. Only the latest frame is kept, so frames that arrive between draws
 * overwrite each other.
 */
package fm.icelink.webrtc;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import fm.Log;

// Draws planar YUV (I420) frames with OpenGL ES 2.0. The Y, U and V planes are uploaded as three
// luminance textures and converted to RGB in the fragment shader.
public class OpenGLVideoView extends GLSurfaceView implements GLSurfaceView.Renderer
{
    /**
     * Passes the quad corners through unchanged and hands each corner's texture coordinate on for
     * interpolation.
     */
    private static final String VERTEX_SHADER =
        "attribute vec4 aPosition; attribute vec2 aTexCoord; varying vec2 vTexCoord;\n" +
        "void main() { gl_Position = aPosition; vTexCoord = aTexCoord; }\n";

    // BT.601 video-range YUV to RGB.
    private static final String FRAGMENT_SHADER =
        "precision mediump float; varying vec2 vTexCoord;\n" +
        "uniform sampler2D yTexture; uniform sampler2D uTexture; uniform sampler2D vTexture;\n" +
        "void main() {\n" +
        "  float y = 1.164 * (texture2D(yTexture, vTexCoord).r - 0.0625);\n" +
        "  float u = texture2D(uTexture, vTexCoord).r - 0.5;\n" +
        "  float v = texture2D(vTexture, vTexCoord).r - 0.5;\n" +
        "  gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n" +
        "}\n";

    // A triangle strip filling the viewport. Texture row 0, the frame's top row, maps to the top.
    private static final float[] VERTICES = { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f };
    private static final float[] TEX_COORDS = { 0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f };

    /**
     * Linear filtering without mipmaps and clamp-to-edge wrapping; OpenGL ES 2.0 treats
     * non-power-of-two textures, such as a 640x480 Y plane, as incomplete unless both hold.
     */
    private static final int[][] TEXTURE_PARAMS = {
        { GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR }, { GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR },
        { GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE }, { GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE } };

    /**
     * Never null, because the constructor substitutes Contain.
     */
    private final LayoutScale _scale;
    // Guards _state and _stateDirty; render() writes on the render thread, the GL thread reads.
    private final Object _stateLock = new Object();
    /**
     * The last loaded frame's planes and size; null until the first frame arrives, and replaced
     * only when the frame size changes.
     */
    private OpenGLVideoState _state;
    /**
     * True while _state holds data that has not yet been uploaded to the textures.
     */
    private boolean _stateDirty;
    /**
     * The surface size and the linked program are written and read only on the GL thread, so they
     * need no lock.
     */
    private int _viewWidth, _viewHeight, _program;
    /**
     * Texture names indexed 0 for Y, 1 for U and 2 for V, matching the sampler loop and the upload
     * calls.
     */
    private final int[] _textures = new int[3];
    /**
     * Kept as fields because glVertexAttribPointer leaves GL reading these direct buffers at every
     * draw.
     */
    private final FloatBuffer _vertices = toFloatBuffer(VERTICES);
    private final FloatBuffer _texCoords = toFloatBuffer(TEX_COORDS);

    public OpenGLVideoView(Context context, LayoutScale scale)
    {
        super(context);
        _scale = (scale == null) ? LayoutScale.Contain : scale;
        // Must come before setRenderer, as GLSurfaceView requires, so that an ES 2.0 context is
        // chosen.
        setEGLContextClientVersion(2);
        // setRenderMode below is allowed only once a renderer has been set.
        setRenderer(this);
        // Draw only when render() supplies a new frame.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    // Called on the render thread. Never throws: a frame that does not fit is logged and dropped.
    public void render(VideoBuffer frame)
    {
        // A null frame, or a frame without a plane, is ignored and triggers no redraw.
        if (frame == null || frame.getPlane() == null)
            return;
        synchronized (_stateLock)
        {
            try
            {
                // A new size needs new buffers; otherwise the existing ones are reused.
                if (_state == null || _state.width != frame.getWidth() || _state.height != frame.getHeight())
                    _state = new OpenGLVideoState(frame);
                else
                    _state.loadBuffer(frame);
                // Set only after loading succeeded, so a failed load never causes an upload.
                _stateDirty = true;
            }
            catch (Exception ex)
            {
                Log.error("Could not load video frame for OpenGL rendering.", ex);
                // Returns before requestRender, so a failed frame causes no redraw.
                return;
            }
        }
        // Called after the lock is released; it only schedules onDrawFrame on the GL thread.
        requestRender();
    }

    public void onSurfaceCreated(GL10 unused, EGLConfig config)
    {
        // A new EGL context loses all GL objects, so rebuild them and upload the frame again.
        _program = GLES20.glCreateProgram();
        GLES20.glAttachShader(_program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(_program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(_program);
        // Made current once here; it is the only program, so the uniform calls below and every
        // later draw rely on it staying current.
        GLES20.glUseProgram(_program);

        GLES20.glGenTextures(3, _textures, 0);
        String[] samplers = { "yTexture", "uTexture", "vTexture" };
        for (int i = 0; i < 3; i++)
        {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _textures[i]);
            for (int[] param : TEXTURE_PARAMS)
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, param[0], param[1]);
            // Sampler i reads texture unit i; glUniform1i applies to the current program, which is
            // why glUseProgram comes first.
            GLES20.glUniform1i(GLES20.glGetUniformLocation(_program, samplers[i]), i);
        }
        // Plane rows are tightly packed.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);

        int position = GLES20.glGetAttribLocation(_program, "aPosition");
        GLES20.glEnableVertexAttribArray(position);
        // Two floats per vertex with stride 0 for tightly packed pairs; the arrays stay enabled
        // for every draw.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, _vertices);
        int texCoord = GLES20.glGetAttribLocation(_program, "aTexCoord");
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, _texCoords);

        // Black fills the bars around a fitted frame, and the whole view before the first frame
        // arrives.
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        // Taken under the lock because render() writes the same flag from its own thread.
        synchronized (_stateLock) { _stateDirty = true; }
    }

    public void onSurfaceChanged(GL10 unused, int width, int height)
    {
        _viewWidth = width;
        _viewHeight = height;
    }

    public void onDrawFrame(GL10 unused)
    {
        // Resets the full-surface viewport, which the previous draw narrowed to the fitted frame.
        GLES20.glViewport(0, 0, _viewWidth, _viewHeight);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        int frameWidth, frameHeight;
        synchronized (_stateLock)
        {
            // Nothing has been received yet, so the cleared black surface is all that is shown.
            if (_state == null)
                return;
            // Copied under the lock, so the fitting below uses the size of the planes just
            // uploaded even if render() replaces _state meanwhile.
            frameWidth = _state.width;
            frameHeight = _state.height;
            if (_stateDirty)
            {
                // U and V are quarter size: half the width and half the height.
                upload(0, frameWidth, frameHeight, _state.yBuffer);
                // Integer halves: a 640x480 frame uploads 320x240 U and V planes, and an odd width
                // such as 641 also gives 320.
                upload(1, frameWidth / 2, frameHeight / 2, _state.uBuffer);
                upload(2, frameWidth / 2, frameHeight / 2, _state.vBuffer);
                // Later redraws with no new frame, such as after a resize, reuse the textures
                // already uploaded.
                _stateDirty = false;
            }
        }

        // Fit the frame inside the view. LayoutFrame measures y from the top, GL from the bottom.
        LayoutFrame frame = LayoutFrame.getScaledFrame(_scale, _viewWidth, _viewHeight, frameWidth, frameHeight);
        // Example: a 1080x1920 view and a 640x480 frame give a 1080x810 frame at top offset 555,
        // so the GL bottom offset is 1920 - 555 - 810 = 555.
        GLES20.glViewport(frame.getX(), _viewHeight - frame.getY() - frame.getHeight(), frame.getWidth(), frame.getHeight());
        // Four vertices form two triangles that cover the narrowed viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private void upload(int index, int width, int height, ByteBuffer data)
    {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _textures[index]);
        // One byte per texel in a single channel, which the shader reads as .r; storage is
        // specified again on every upload, so a size change needs no separate reallocation.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
            GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, data);
    }

    private static int loadShader(int type, String source)
    {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static FloatBuffer toFloatBuffer(float[] values)
    {
        // Four bytes per float, in native byte order, because GL reads this memory directly.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewinds to 0 because put advances the position, and GL starts reading at the current
        // position.
        return (FloatBuffer)buffer.put(values).position(0);
    }
}
