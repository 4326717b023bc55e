/*
 * Streams camera frames to a TextureView through a GL filter on a thread of its own.
 * onSurfaceTextureAvailable stores the surface and size and starts run(), which builds an EGL ES 2
 * context on that surface and feeds the camera into an external texture through a SurfaceTexture.
 * It then loops: latch the newest frame, rebuild the CameraFilter if selectedFilter changed, draw,
 * swap, then wait for onFrameAvailable's notify. The UI thread steers the loop only through the
 * volatile fields, and onSurfaceTextureDestroyed clears running and joins the thread.
 */
package com.taltator.reddot;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.TextureView;

import com.taltator.reddot.filter.CameraFilter;

import java.io.IOException;

/**
 * Opens the back or front camera on a render thread of its own and draws its frames through
 * the selected filter onto the TextureView's surface until that surface is destroyed.
 */
public class CameraRenderer implements TextureView.SurfaceTextureListener, Runnable,
        SurfaceTexture.OnFrameAvailableListener {

    private final boolean isFront;
    /**
     * Written by the UI thread and read once per frame by the render thread, which builds the new
     * filter on the next frame after a change.
     */
    volatile int selectedFilter = R.id.filter0;
    private volatile boolean running;
    private volatile int width;
    private volatile int height;
    private SurfaceTexture surface;
    private Thread thread;
    volatile Camera camera;
    /**
     * Created and released only inside run(), because its GL program belongs to the render
     * thread's EGL context.
     */
    volatile CameraFilter filter;

    public CameraRenderer(Context context, boolean isFront) {
        this.isFront = isFront;
    }

    public void setSelectedFilter(int id) {
        selectedFilter = id;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        this.surface = surface;
        // Stores the initial size before the thread starts, so the first frame already has a
        // viewport.
        onSurfaceTextureSizeChanged(surface, width, height);
        running = true;
        thread = new Thread(this, "CameraRenderer");
        thread.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        running = false;
        try {
            // join blocks until run() has released the camera and the EGL surface, so returning
            // true, which lets the view release the SurfaceTexture, happens after rendering has
            // stopped.
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) { }

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture cameraTexture) {
        notify();
    }

    @Override
    public void run() {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] values = new int[2];
        // values is scratch space: the EGL major and minor version go into slots 0 and 1, and
        // later the config count goes into slot 0.
        EGL14.eglInitialize(display, values, 0, values, 1);
        EGLConfig[] configs = new EGLConfig[1];
        EGL14.eglChooseConfig(display, new int[]{EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_NONE},
                0, configs, 0, 1, values, 0);
        EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], surface,
                new int[]{EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context);

        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        SurfaceTexture cameraTexture = new SurfaceTexture(texture[0]);
        cameraTexture.setOnFrameAvailableListener(this);

        int facing = isFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        // Falls back to id 0 when no camera has the wanted facing; with several matches the last
        // one wins, e.g. back at 0 and front at 1 with isFront gives 1.
        int cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) cameraId = i;
        }
        camera = Camera.open(cameraId);
        try {
            camera.setPreviewTexture(cameraTexture);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        camera.startPreview();

        float[] matrix = new float[16];
        while (running) {
            // Latches the newest frame into texture[0]; this has to run on the thread whose
            // context is current.
            cameraTexture.updateTexImage();
            cameraTexture.getTransformMatrix(matrix);
            if (filter == null || filter.id != selectedFilter) {
                if (filter != null) filter.release();
                filter = new CameraFilter(selectedFilter);
            }
            GLES20.glViewport(0, 0, width, height);
            filter.draw(texture[0], matrix, width, height);
            EGL14.eglSwapBuffers(display, eglSurface);
            // Waits for the next camera frame, at most one frame's time.
            synchronized (this) {
                try {
                    // The timeout lets the loop see running=false even when no frame arrives, and
                    // bounds the delay if a notify came before this wait.
                    wait(33);
                } catch (InterruptedException e) {
                    running = false;
                }
            }
        }

        // The preview stops before the camera and its target texture are released; the context is
        // unbound before the surface and context are destroyed.
        camera.stopPreview();
        camera.release();
        cameraTexture.release();
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, eglSurface);
        EGL14.eglDestroyContext(display, context);
        EGL14.eglTerminate(display);
    }
}
