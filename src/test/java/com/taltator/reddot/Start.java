package com.taltator.reddot;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as a person would and writes target/screen.png of its window:
 * mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** Registers a back camera as id 0 and a front camera as id 1, the device's part. */
    static void addCameras() {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id; // CAMERA_FACING_BACK is 0, CAMERA_FACING_FRONT 1
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    /** Plays Android's part for the preview's TextureView and waits for the renderer's first frame. */
    static void showPreview(Activity activity) throws InterruptedException {
        // Runs pending main-thread work so the layout, TextureView included, is in place.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.conz);
        TextureView view = null;
        // The last TextureView in conz is the preview.
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof TextureView) view = (TextureView) container.getChildAt(i);
        }
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        // Fires the listener with the view's size, which starts the renderer thread.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
        // The first filter appears after the first frame. This polls up to 5 s and returns even if
        // none came.
        for (int i = 0; i < 500 && MainActivity.renderer.filter == null; i++) Thread.sleep(10);
    }

    @Test
    public void start() throws Exception {
        addCameras();
        // Started through the launch intent, as from the launcher, so the manifest's launcher
        // entry is exercised.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.taltator.reddot");
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The user grants the camera permission that the app asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // 101 is the camera request code, as in AppTest.
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        showPreview(activity);

        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        FileOutputStream out = new FileOutputStream("target/screen.png");
        // PNG is lossless, so the quality 100 is ignored.
        screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
