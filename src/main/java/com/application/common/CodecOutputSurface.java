/*
 * Sets up an off-screen OpenGL ES 2.0 context bound to a pbuffer, plus an external texture fed by
 * a SurfaceTexture whose Surface the decoder writes to. For each frame the caller calls
 * beginFrame, drawFrame and then readPixels, in that order. beginFrame waits on frameLock until
 * onFrameAvailable has raised frameAvailable, then latches the image into the texture. drawFrame
 * samples that texture through a full-viewport quad, applying crop, scale and rotation. readPixels
 * copies the pbuffer into an ARGB int array, and release frees the GL, EGL and surface objects.
 */
package com.application.common;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The surface a MediaCodec decoder renders into: an off-screen EGL pbuffer of the video size.
 * The decoded frame arrives in an external texture and is drawn onto the pbuffer, from where its
 * pixels are read. Create, use and release it on one thread; frame arrival is signalled through
 * the main looper.
 */
public class CodecOutputSurface implements FrameRenderer, SurfaceTexture.OnFrameAvailableListener {
    /**
     * Maps each corner from [-1,1] to texture space [0,1], rotates it by uAngle about the centre
     * (0.5,0.5), then applies crop and scale; e.g. corner (1,1) at 90° becomes uv (-0.5,0.5)+0.5 =
     * (0,1), and with offset 0 and scale 1 that is the texture coordinate used.
     */
    private static final String VERTEX_SHADER =
            "attribute vec2 aPosition;\n" +
            "uniform vec2 uOffset;\n" +
            "uniform vec2 uScale;\n" +
            "uniform float uAngle;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  vec2 uv = (aPosition + 1.0) * 0.5 - 0.5;\n" +
            "  float c = cos(uAngle);\n" +
            "  float s = sin(uAngle);\n" +
            "  uv = vec2(c * uv.x - s * uv.y, s * uv.x + c * uv.y) + 0.5;\n" +
            "  vTexCoord = uOffset + uv * uScale;\n" +
            "  gl_Position = vec4(aPosition, 0.0, 1.0);\n" +
            "}\n";
    /**
     * The extension directive is required before samplerExternalOES can be used, which is the only
     * sampler type that can read a SurfaceTexture's texture.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";
    /**
     * beginFrame throws once this many milliseconds pass without a new decoded frame.
     */
    private static final long FRAME_TIMEOUT_MS = 2500;

    private final int width, height;
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private int program, textureId;
    /**
     * Guards frameAvailable: the frame listener sets it and beginFrame clears it, possibly on
     * different threads.
     */
    private final Object frameLock = new Object();
    private boolean frameAvailable;
    /**
     * Reused by every readPixels call, 4 bytes per pixel; asIntBuffer inherits this little-endian
     * order.
     */
    private final ByteBuffer pixelBuffer;
    private final FloatBuffer quad;

    public CodecOutputSurface(int width, int height) {
        this.width = width;
        this.height = height;
        // eglInitialize writes the EGL major and minor version into version[0] and version[1].
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (eglDisplay == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(eglDisplay, version, 0, version, 1))
            throw new RuntimeException("EGL display unavailable");
        // Asks for 8 bits per RGBA channel, an ES 2 renderable config, and pbuffer support;
        // EGL_NONE ends the list.
        int[] attributes = { EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Requests at most one config, so a count of 0 means nothing matched.
        if (!EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0)
            throw new RuntimeException("no RGBA8888 EGL config");
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
        eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, configs[0],
                new int[] { EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE }, 0);
        // eglMakeCurrent binds the context to the calling thread; every later GL call, including
        // those in the other methods, needs that binding.
        if (eglContext == null || eglSurface == null || !EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext))
            throw new RuntimeException("EGL context setup failed: " + EGL14.eglGetError());

        program = createProgram();
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        // The texture must be bound first because glTexParameteri acts on the bound texture;
        // clamping keeps rotated or cropped coordinates past the edge from wrapping around.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // The SurfaceTexture fills textureId, and the Surface built on it is what getSurface hands
        // to the decoder.
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);

        // The quad's bottom edge (y = -1) is the first row glReadPixels returns, and it samples
        // texture row 0, the top of the decoded image, so the pixels come out top row first.
        quad = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Triangle-strip order (-1,-1), (1,-1), (-1,1), (1,1) gives two triangles that cover the
        // whole viewport.
        quad.put(new float[] { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f }).position(0);
        pixelBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
    }

    public Surface getSurface() { return surface; }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        // Wakes any beginFrame that is waiting; notifyAll covers more than one waiter.
        synchronized (frameLock) {
            frameAvailable = true;
            frameLock.notifyAll();
        }
    }

    @Override
    public void beginFrame() {
        synchronized (frameLock) {
            // The deadline is fixed once, so wakeups that find no frame only wait for the
            // remainder; e.g. a wakeup after 1000 ms waits 1500 ms more.
            long end = System.currentTimeMillis() + FRAME_TIMEOUT_MS;
            while (!frameAvailable) {
                long wait = end - System.currentTimeMillis();
                if (wait <= 0) throw new RuntimeException("no frame from the decoder");
                try {
                    frameLock.wait(wait);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            // Clearing the flag before latching means the next beginFrame waits for a fresh frame.
            frameAvailable = false;
        }
        // Runs outside the lock so the listener is not blocked; it needs the GL context to be
        // current on this thread.
        surfaceTexture.updateTexImage();
    }

    @Override
    public void drawFrame(float cropLeft, float cropTop, float scaleX, float scaleY, float rotation) {
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        // Sampler unit 0 matches the GL_TEXTURE0 made active above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uOffset"), cropLeft, cropTop);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uScale"), scaleX, scaleY);
        // The shader's cos and sin take radians, so degrees are converted here.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uAngle"), (float) Math.toRadians(rotation));
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        GLES20.glEnableVertexAttribArray(position);
        // A stride of 8 bytes means two floats per vertex.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 8, quad);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
    }

    @Override
    public int[] readPixels() {
        pixelBuffer.rewind();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
        int[] pixels = new int[width * height];
        pixelBuffer.rewind();
        // The second rewind makes the int view start at byte 0.
        pixelBuffer.asIntBuffer().get(pixels);
        // The bytes R, G, B, A read little-endian give 0xAABBGGRR; swap red and blue for ARGB.
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Example: 0xFF112233 becomes 0xFF002200 | 0x330000 | 0x11 = 0xFF332211; masking with
            // 0xFF drops the sign bits that >> carries.
            pixels[i] = (p & 0xFF00FF00) | ((p & 0xFF) << 16) | ((p >> 16) & 0xFF);
        }
        return pixels;
    }

    /**
     * The GL objects are deleted while the context is still current, and only then unbound and
     * destroyed. Resetting eglDisplay and nulling the surfaces makes a second call skip that work.
     */
    public void release() {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            if (program != 0) GLES20.glDeleteProgram(program);
            if (textureId != 0) GLES20.glDeleteTextures(1, new int[] { textureId }, 0);
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        if (surface != null) surface.release();
        if (surfaceTexture != null) surfaceTexture.release();
        surface = null;
        surfaceTexture = null;
    }

    /**
     * Links both shaders and throws with the link log when the link fails; a compile error has
     * already thrown inside compileShader.
     */
    private static int createProgram() {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) throw new RuntimeException("GL program: " + GLES20.glGetProgramInfoLog(program));
        return program;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A status of 0 means compilation failed, and the info log gives the reason.
        if (status[0] == 0) throw new RuntimeException("GL shader: " + GLES20.glGetShaderInfoLog(shader));
        return shader;
    }
}
