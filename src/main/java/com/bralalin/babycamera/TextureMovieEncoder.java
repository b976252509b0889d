package com.bralalin.babycamera;

import android.media.MediaRecorder;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import java.io.File;
import java.io.IOException;

/**
 * Records what the renderer draws into an H.264 MP4. MediaRecorder takes the frames from its input
 * surface, which gets an EGL window surface on the renderer's own context: every call comes from
 * the renderer's GL thread.
 */
public class TextureMovieEncoder {

    MediaRecorder mRecorder;
    int mWidth, mHeight;
    private EGLDisplay mDisplay;
    private EGLContext mContext;
    private EGLSurface mSurface, mScreenDrawSurface, mScreenReadSurface;
    private volatile boolean mRecording;

    /**
     * True from a clip's start until its file is finished.
     */
    public boolean isRecording() {
        return mRecording;
    }

    void startRecording(File outputFile, int width, int height) {
        mWidth = width;
        mHeight = height;
        mRecorder = new MediaRecorder();
        mRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setOutputFile(outputFile.getAbsolutePath());
        mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mRecorder.setVideoEncodingBitRate(CameraCaptureActivity.BIT_RATE);
        mRecorder.setVideoFrameRate(30);
        mRecorder.setVideoSize(width, height);
        try {
            mRecorder.prepare();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        mDisplay = EGL14.eglGetCurrentDisplay();
        mContext = EGL14.eglGetCurrentContext();
        // The window surface takes the context's own config, so the context can draw into it.
        int[] configId = new int[1];
        EGL14.eglQueryContext(mDisplay, mContext, EGL14.EGL_CONFIG_ID, configId, 0);
        EGLConfig[] configs = new EGLConfig[1];
        EGL14.eglChooseConfig(mDisplay, new int[]{EGL14.EGL_CONFIG_ID, configId[0], EGL14.EGL_NONE}, 0,
                configs, 0, 1, new int[1], 0);
        mSurface = EGL14.eglCreateWindowSurface(mDisplay, configs[0], mRecorder.getSurface(),
                new int[]{EGL14.EGL_NONE}, 0);
        mRecorder.start();
        mRecording = true;
    }

    void stopRecording() {
        EGL14.eglDestroySurface(mDisplay, mSurface);
        mRecorder.stop();
        mRecorder.release();
        mRecorder = null;
        mRecording = false;
    }

    /**
     * Points the renderer's drawing at the clip until swapBuffers.
     */
    void makeCurrent() {
        mScreenDrawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        mScreenReadSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext);
    }

    /**
     * Hands the drawn frame to the recorder at the camera's timestamp, then draws on screen again.
     */
    void swapBuffers(long timestampNanos) {
        EGLExt.eglPresentationTimeANDROID(mDisplay, mSurface, timestampNanos);
        EGL14.eglSwapBuffers(mDisplay, mSurface);
        EGL14.eglMakeCurrent(mDisplay, mScreenDrawSurface, mScreenReadSurface, mContext);
    }
}
