/*
 * Robolectric tests drive MainActivity and the purchase and rating screens as a user would,
 * checking results through MainActivity's static fields, the renderer's camera and filter,
 * CameraFilter's values, the files in Pictures/VHS and MyPreferences. started() registers a back
 * and a front camera, grants the camera permission, builds the activity and hands its TextureView
 * a surface, so the renderer thread opens a camera. Checks that depend on the render thread poll
 * for up to about five seconds.
 */
package com.taltator.reddot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;

import com.taltator.reddot.billing.PlayStore;
import com.taltator.reddot.filter.CameraFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** The app started with the camera permission, its preview shown. */
    private static ActivityController<MainActivity> started() throws Exception {
        // Cameras must exist before setup, so the renderer finds the back camera at id 0.
        Start.addCameras();
        // Granted before setup, so the activity goes straight to the preview;
        // asksForTheCameraAndSetsThePreviewUpOnGrant covers the ungranted path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Returns once the renderer has built its first filter, or after about five seconds.
        Start.showPreview(controller.get());
        return controller;
    }

    private static File[] photos() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "VHS").listFiles();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    }

    private static String next(MainActivity activity) {
        // getNextStartedActivity removes the intent it returns, so each call sees the start that
        // followed the last one checked.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void startsWithFilter8AndItsSliderRanges() throws Exception {
        MainActivity activity = started().get();
        assertEquals("Original", activity.getTitle().toString());
        assertEquals(R.id.filter8, MainActivity.renderer.selectedFilter);
        // With filter8, seekBar1 at max gives 17.5 and at 0 gives -16.5, a span of 34; seekBar2 at
        // half gives 0.0505.
        MainActivity.seekBar1.setProgress(MainActivity.seekBar1.getMax());
        MainActivity.seekBar2.setProgress(MainActivity.seekBar2.getMax() / 2);
        assertEquals(17.5f, CameraFilter.value1, 1e-6);
        assertEquals(0.0505f, CameraFilter.value2, 1e-6);
        MainActivity.seekBar1.setProgress(0);
        assertEquals(-16.5f, CameraFilter.value1, 1e-6);
    }

    @Test
    public void asksForTheCameraAndSetsThePreviewUpOnGrant() {
        // Cleared first, so the assertNull below proves that a denied result creates no renderer.
        MainActivity.renderer = null;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A snap before the permission is granted must save nothing.
        activity.findViewById(R.id.snapBut).performClick();
        assertEquals(0, photos().length);
        String[] camera = {Manifest.permission.CAMERA};
        // An empty result array, as when the request is cancelled, must not start the preview; the
        // grant that follows creates a renderer on filter8.
        activity.onRequestPermissionsResult(101, camera, new int[0]);
        assertNull(MainActivity.renderer);
        activity.onRequestPermissionsResult(101, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(R.id.filter8, MainActivity.renderer.selectedFilter);
    }

    @Test
    public void previewsTheBackCameraThroughFilter8() throws Exception {
        started();
        // isFront is false at startup, so the back camera registered as id 0 is opened.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(MainActivity.renderer.camera).isPreviewing());
        assertEquals(R.id.filter8, MainActivity.renderer.filter.id);
    }

    @Test
    public void flipSwitchesCameraAndReleasesTheOld() throws Exception {
        MainActivity activity = started().get();
        // front runs 1 then 0: the first flip opens the front camera, id 1, and the second returns
        // to id 0; each flip must release the previous Camera, and showPreview supplies the new
        // renderer's surface.
        for (int front = 1; front >= 0; front--) {
            Camera old = MainActivity.renderer.camera;
            activity.findViewById(R.id.flipcam).performClick();
            assertTrue(shadowOf(old).isReleased());
            Start.showPreview(activity);
            assertEquals(front, ShadowCamera.getLastOpenedCameraId());
        }
    }

    @Test
    public void menuFilterSetsTitleAndRendererFilter() throws Exception {
        MainActivity activity = started().get();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.filter12));
        assertEquals("Invert", activity.getTitle().toString());
        // The filter is rebuilt on the render thread at its next frame, so the test polls for up
        // to about five seconds.
        for (int i = 0; i < 500 && MainActivity.renderer.filter.id != R.id.filter12; i++) Thread.sleep(10);
        assertEquals(R.id.filter12, MainActivity.renderer.filter.id);
    }

    @Test
    public void captureSavesAJpegAndScansIt() throws Exception {
        MainActivity activity = started().get();
        shadowOf(activity).clickMenuItem(R.id.capture);
        assertTrue(photos()[0].getName().endsWith(".jpeg") && photos()[0].length() > 0);
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Uri.fromFile(photos()[0]), scan.getData());
        // Below Android 10 the capture waits for the storage permission.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        shadowOf(activity).clickMenuItem(R.id.capture);
        assertEquals(1, photos().length);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, null, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(2, photos().length);
    }

    @Test
    public void snapFollowsPurchaseAndRatingFlags() throws Exception {
        MainActivity activity = started().get();
        SharedPreferences prefs = prefs();
        View snap = activity.findViewById(R.id.snapBut);
        // With no flags set, a snap saves a photo directly.
        snap.performClick();
        assertEquals(1, photos().length);
        // rate=YES alone sends the snap to the purchase screen.
        prefs.edit().putString("rate", "YES").commit();
        snap.performClick();
        assertEquals(InappProduct.class.getName(), next(activity));
        // fivestar together with ratetime sends it to the rating screen instead.
        prefs.edit().putString("fivestar", "YES").putString("ratetime", "YES").commit();
        snap.performClick();
        assertEquals(Feedback.class.getName(), next(activity));
        // One rewarded capture after five stars, then the purchase screen again.
        prefs.edit().putString("finishfivestar", "YES").commit();
        snap.performClick();
        assertEquals(2, photos().length);
        // The rewarded capture is spent, so the next snap shows the purchase screen again.
        snap.performClick();
        assertEquals(InappProduct.class.getName(), next(activity));
        // A purchase lets every snap save.
        prefs.edit().putString("buy", "YES").commit();
        snap.performClick();
        assertEquals(3, photos().length);
    }

    @Test
    public void fxOpensTheFilmListOnlyWhenBought() throws Exception {
        MainActivity activity = started().get();
        View fx = activity.findViewById(R.id.fxBut);
        // Without buy=YES the fx button opens the purchase screen; with it, the film list.
        fx.performClick();
        assertEquals(InappProduct.class.getName(), next(activity));
        prefs().edit().putString("buy", "YES").commit();
        fx.performClick();
        assertEquals(ListFilmActivity.class.getName(), next(activity));
    }

    @Test
    public void filmPickedIsAppliedOnReturn() throws Exception {
        // Main is paused before the list opens, so its resume picks up the chosen film.
        ActivityController<MainActivity> main = started().pause();
        ListFilmActivity list = Robolectric.buildActivity(ListFilmActivity.class).setup().get();
        ListView films = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(20, films.getCount());
        // Position 1 sets currentFilter to 2, which is expected to select filter5 with value1
        // 0.030 and value2 0.707; seekBar1 at max then gives 0.091.
        films.performItemClick(null, 1, 1);
        assertTrue(list.isFinishing());
        main.resume();
        assertEquals(R.id.filter5, MainActivity.renderer.selectedFilter);
        assertEquals(0.030f, CameraFilter.value1, 1e-6);
        assertEquals(0.707f, CameraFilter.value2, 1e-6);
        MainActivity.seekBar1.setProgress(MainActivity.seekBar1.getMax());
        assertEquals(0.091f, CameraFilter.value1, 1e-6);
    }

    @Test
    public void closeFinishes() throws Exception {
        MainActivity activity = started().get();
        activity.findViewById(R.id.closeBut).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void buyUnlocksOnlyWhenPaid() {
        InappProduct screen = Robolectric.buildActivity(InappProduct.class).setup().get();
        screen.findViewById(R.id.buy).performClick();
        // Default "0" tells an absent key apart from any stored value.
        assertEquals("0", prefs().getString("buy", "0"));
        assertFalse(screen.isFinishing());
        PlayStore.setPaid(true);
        screen.findViewById(R.id.buy).performClick();
        // paid is static, so it is reset right away and later purchases answer unpaid again.
        PlayStore.setPaid(false);
        assertEquals("YES", prefs().getString("buy", "0"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void fiveStarsOpenTheStoreAndFewerMarkNotRated() {
        Feedback screen = Robolectric.buildActivity(Feedback.class).setup().get();
        ((RatingBar) screen.findViewById(R.id.ratingBar)).setRating(5);
        screen.findViewById(R.id.rate).performClick();
        assertEquals("YES", prefs().getString("finishfivestar", "0"));
        Intent store = shadowOf(screen).getNextStartedActivity();
        // The store URI carries the test's package name after id=.
        assertEquals("market://details?id=com.taltator.reddot", store.getDataString());
        assertTrue(screen.isFinishing());

        // A fresh screen, as the first one has finished; three stars overwrites the stored YES
        // with NOTRATE.
        screen = Robolectric.buildActivity(Feedback.class).setup().get();
        ((RatingBar) screen.findViewById(R.id.ratingBar)).setRating(3);
        screen.findViewById(R.id.rate).performClick();
        assertEquals("NOTRATE", prefs().getString("finishfivestar", "0"));
        assertTrue(screen.isFinishing());
    }
}
