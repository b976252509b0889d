/*
 * Owns the GL side of the camera screen. onSurfaceCreated builds an external texture and a shader
 * program and sends a SurfaceTexture on that texture to the camera handler. onDrawFrame latches
 * the newest camera frame and draws it through a 3x3 kernel to the view, and while recording draws
 * it a second time into the encoder's surface. The UI thread only sets mRecordingEnabled and
 * mFilter. Starting and stopping the encoder waits for the next frame on the GL thread, because
 * the encoder takes its EGL display and context from the current thread.
 */
package com.bralalin.babycamera;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the newest camera frame with the chosen filter on the GL thread: on screen, and while
 * recording into the encoder too.
 */
class CameraSurfaceRenderer implements GLSurfaceView.Renderer {

    /**
     * Finished clips. Clip N goes to MyApplication.TMP_DIR as video<N>.mp4, beside the audio
     * thread's audio<N>.mp4.
     */
    static int videoCount = 0;

    /**
     * Passes each corner through unchanged and maps its texture coordinate by the SurfaceTexture's
     * transform, which draw loads into uTexMatrix on every call.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";
    // A 3x3 kernel over the camera texture, then a lift and a blend towards grey.
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "uniform float uKernel[9];\n" +
            "uniform vec2 uTexOffset[9];\n" +
            "uniform float uColorAdjust;\n" +
            "uniform float uGray;\n" +
            "void main() {\n" +
            "    vec4 sum = vec4(0.0);\n" +
            "    for (int i = 0; i < 9; i++) {\n" +
            "        sum += texture2D(sTexture, vTextureCoord + uTexOffset[i]) * uKernel[i];\n" +
            "    }\n" +
            "    vec3 color = sum.rgb + uColorAdjust;\n" +
            "    float gray = dot(color, vec3(0.299, 0.587, 0.114));\n" +
            "    gl_FragColor = vec4(mix(color, vec3(gray), uGray), 1.0);\n" +
            "}\n";

    /**
     * The kernels in FILTER_* order. Black and white keeps the frame as it is and turns it grey.
     */
    private static final float[][] KERNELS = {
            {0, 0, 0, 0, 1, 0, 0, 0, 0},
            {0, 0, 0, 0, 1, 0, 0, 0, 0},
            {1 / 16f, 2 / 16f, 1 / 16f, 2 / 16f, 4 / 16f, 2 / 16f, 1 / 16f, 2 / 16f, 1 / 16f},
            {0, -1, 0, -1, 5, -1, 0, -1, 0},
            {-1, -1, -1, -1, 8, -1, -1, -1, -1},
            {2, 0, 0, 0, -1, 0, 0, 0, -1},
    };

    /**
     * A quad covering the whole view, drawn as a triangle strip: bottom-left, bottom-right,
     * top-left, top-right, each as an x, y pair.
     */
    private static final FloatBuffer VERTICES = floatBuffer(-1, -1, 1, -1, -1, 1, 1, 1);
    // The landscape camera frame turned 90 degrees, as setDisplayOrientation(90) shows it.
    private static final FloatBuffer TEXTURE_COORDS = floatBuffer(1, 0, 1, 1, 0, 0, 0, 1);

    /**
     * Gets the SurfaceTexture once it exists, and a time-update message after every recorded
     * frame.
     */
    private final CameraCaptureActivity.CameraHandler mCameraHandler;
    private final TextureMovieEncoder mVideoEncoder;
    /**
     * Refilled from the SurfaceTexture on each frame, right after updateTexImage.
     */
    private final float[] mSTMatrix = new float[16];
    private SurfaceTexture mSurfaceTexture;
    private int mTextureId;
    private int mProgram;
    /**
     * Size of the view, used for the on-screen draw.
     */
    private int mWidth, mHeight;
    /**
     * The preview size as the camera delivers it; the clip is recorded mIncomingHeight wide and
     * mIncomingWidth high.
     */
    private int mIncomingWidth, mIncomingHeight;
    // The kernel's nine neighbours, one camera pixel apart.
    private float[] mTexOffset = new float[18];
    /**
     * What the UI asks for; onDrawFrame compares it with the encoder's own state to decide whether
     * to start or stop a clip.
     */
    private boolean mRecordingEnabled;
    /**
     * Index into KERNELS; FILTER_EMBOSS and FILTER_BLACK_WHITE also set uColorAdjust and uGray.
     */
    int mFilter = CameraCaptureActivity.FILTER_NONE;

    /**
     * The clips are numbered files in MyApplication.TMP_DIR; outputFile is not written.
     */
    CameraSurfaceRenderer(CameraCaptureActivity.CameraHandler cameraHandler, TextureMovieEncoder movieEncoder, File outputFile) {
        mCameraHandler = cameraHandler;
        mVideoEncoder = movieEncoder;
    }

    /**
     * Drops the SurfaceTexture, the GL texture and the program; onSurfaceCreated makes new ones.
     */
    void notifyPausing() {
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
        GLES20.glDeleteProgram(mProgram);
    }

    /**
     * Only records the request; the encoder starts or stops on the next onDrawFrame, on the GL
     * thread.
     */
    void changeRecordingState(boolean isRecording) {
        mRecordingEnabled = isRecording;
    }

    void changeFilterMode(int filter) {
        mFilter = filter;
    }

    void setCameraPreviewSize(int width, int height) {
        mIncomingWidth = width;
        mIncomingHeight = height;
        float dx = 1f / width, dy = 1f / height;
        // Offsets run row by row from top-left to bottom-right, so the centre pair (0, 0) sits at
        // index 4, matching the kernel's centre weight. For a 1280 x 960 preview, dx is 1/1280
        // (about 0.00078) and dy is 1/960 (about 0.00104).
        mTexOffset = new float[]{-dx, -dy, 0, -dy, dx, -dy, -dx, 0, 0, 0, dx, 0, -dx, dy, 0, dy, dx, dy};
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mTextureId = textures[0];
        // Camera frames arrive as an external image, so the texture uses the OES target and the
        // shader uses samplerExternalOES.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(mProgram);
        mSurfaceTexture = new SurfaceTexture(mTextureId);
        // Sent as a message, so the camera handler receives the SurfaceTexture on its own looper
        // rather than on the GL thread.
        mCameraHandler.sendMessage(mCameraHandler.obtainMessage(
                CameraCaptureActivity.CameraHandler.MSG_SET_SURFACE_TEXTURE, mSurfaceTexture));
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // Latches the newest camera frame; the transform matrix and timestamp read below belong to
        // that frame.
        mSurfaceTexture.updateTexImage();
        if (mRecordingEnabled && !mVideoEncoder.isRecording()) {
            // Drawn upright, so the clip is the preview's height wide.
            mVideoEncoder.startRecording(new File(MyApplication.TMP_DIR, "video" + videoCount + ".mp4"),
                    mIncomingHeight, mIncomingWidth);
        } else if (!mRecordingEnabled && mVideoEncoder.isRecording()) {
            // Counted before the encoder stops, so whoever waits on the encoder sees the new count.
            videoCount++;
            mVideoEncoder.stopRecording();
        }
        mSurfaceTexture.getTransformMatrix(mSTMatrix);
        // The screen is drawn first, then the clip, because makeCurrent points drawing at the
        // encoder's surface until swapBuffers switches back.
        draw(mWidth, mHeight);
        if (mVideoEncoder.isRecording()) {
            mVideoEncoder.makeCurrent();
            draw(mVideoEncoder.mWidth, mVideoEncoder.mHeight);
            // The camera's timestamp becomes the frame's presentation time, so the clip keeps the
            // real spacing between frames.
            mVideoEncoder.swapBuffers(mSurfaceTexture.getTimestamp());
            // Each recorded frame asks the camera handler to refresh the duration.
            mCameraHandler.sendEmptyMessage(CameraCaptureActivity.CameraHandler.MSG_UPDATE_TIME);
        }
    }

    private void draw(int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uTexMatrix"), 1, false, mSTMatrix, 0);
        // The kernel sums decide flat areas. Blur adds to 16/16 = 1 and sharpen to 5 - 4 = 1, so
        // flat areas keep their colour. Edge adds to 8 - 8 = 0 and emboss to 2 - 1 - 1 = 0, so
        // flat areas go black, and emboss's 0.5 lift below turns them mid-grey.
        GLES20.glUniform1fv(GLES20.glGetUniformLocation(mProgram, "uKernel"), 9, KERNELS[mFilter], 0);
        GLES20.glUniform2fv(GLES20.glGetUniformLocation(mProgram, "uTexOffset"), 9, mTexOffset, 0);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgram, "uColorAdjust"),
                mFilter == CameraCaptureActivity.FILTER_EMBOSS ? 0.5f : 0f);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgram, "uGray"),
                mFilter == CameraCaptureActivity.FILTER_BLACK_WHITE ? 1f : 0f);
        enableAttribute("aPosition", VERTICES);
        enableAttribute("aTextureCoord", TEXTURE_COORDS);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private void enableAttribute(String name, FloatBuffer values) {
        int location = GLES20.glGetAttribLocation(mProgram, name);
        GLES20.glEnableVertexAttribArray(location);
        // Reads two floats per vertex, 8 bytes apart, from the client-side buffer.
        GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 8, values);
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static FloatBuffer floatBuffer(float... values) {
        // Direct and in native byte order, as GL reads client arrays; the position goes back to 0
        // so reading starts at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
