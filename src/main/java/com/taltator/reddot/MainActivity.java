/*
 * Runs a full-screen camera preview whose pixels are drawn by a CameraRenderer attached to a
 * TextureView, with two FloatSeekBars writing shader parameters into the static
 * CameraFilter.value1 and value2. onCreate wires the buttons and sliders and then, once camera
 * permission is granted, calls setupCameraPreviewView, which builds a renderer and preview and
 * ends in reloadFilter. reloadFilter needs renderer and both seek bars to be set first. The snap
 * and effects buttons branch on string flags in the "MyPreferences" SharedPreferences. capture
 * copies the current preview frame into a JPEG under the public Pictures/VHS folder and asks the
 * media scanner to index it.
 */
package com.taltator.reddot;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.taltator.reddot.filter.CameraFilter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends AppCompatActivity {

    /**
     * Holds the id of the last options-menu item chosen; R.id.filter0 is only the starting value.
     */
    private int filterId = R.id.filter0;
    /**
     * Replaced on each setupCameraPreviewView call and null until the camera permission path has
     * run, which is why onResume and onOptionsItemSelected check it first.
     */
    public static CameraRenderer renderer;
    public static FloatSeekBar seekBar1;
    public static FloatSeekBar seekBar2;
    /**
     * Index read by reloadFilter's switch: 0 changes nothing, 1 to 20 pick a filter, and any other
     * value falls to the default filter8.
     */
    public static int currentFilter;

    /**
     * Tracks which lens the current renderer uses; the flip button reads it to choose the other
     * one.
     */
    public static boolean frontCam;
    private TextureView textureView;
    private LinearLayout tool;
    private FrameLayout container;
    private View view3;
    /**
     * Separates the camera request from the storage request, which uses code 1, in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 101;
    private ImageView bgImageView,fxBut,snapBut,closeBut,flipCamBut;
    public static int redA;
    public static int redB;
    @Override
    public void onResume(){
        super.onResume();
        // Applies a film picked in ListFilmActivity.
        if (renderer != null) reloadFilter();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout);

        // Index 1 makes the first reloadFilter select filter8 with its slider ranges and default
        // values.
        currentFilter = 1;

        // Matches the back-camera preview that onCreate and onRequestPermissionsResult start.
        frontCam = false;
        container = (FrameLayout) findViewById(R.id.conz);
        tool = (LinearLayout) findViewById(R.id.tool);
        textureView = (TextureView) findViewById(R.id.textureViewz);
        bgImageView = (ImageView) findViewById(R.id.bgImageView);
        fxBut = (ImageView) findViewById(R.id.fxBut);
        snapBut = (ImageView) findViewById(R.id.snapBut);
        flipCamBut = (ImageView) findViewById(R.id.flipcam);
        closeBut = (ImageView) findViewById(R.id.closeBut);

        closeBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        flipCamBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each toggle builds a whole new renderer and TextureView through
                // setupCameraPreviewView instead of switching the lens on the running one.
                if(frontCam) {
                    //front to back
                    frontCam = false;
                    setupCameraPreviewView(false);
                }else{
                    //back to front
                    frontCam = true;
                    setupCameraPreviewView(true);
                }


            }
        });
        snapBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getApplicationContext();
                SharedPreferences prefs = context.getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                // A key that was never written reads as "0", so on a fresh install none of the
                // flag checks below match and the tap falls through to capture.
                String statBuy = prefs.getString("buy","0");
                if("YES".equals(statBuy)) {
                    capture();
                }else{
                    //not buy yet
                    String statLike = prefs.getString("rate","0");
                    String statFC = prefs.getString("fivestar","0");
                    String statFFC = prefs.getString("finishfivestar","0");
                    String rateTime = prefs.getString("ratetime","0");
                    // The rating screen opens only when "fivestar" and "ratetime" are both "YES"
                    // and "finishfivestar" is neither "YES" nor "NOTRATE"; for example
                    // fivestar=YES, ratetime=YES, finishfivestar=0 opens Feedback and saves
                    // nothing.
                    if(statFC.equals("YES")&& rateTime.equals("YES")&&!statFFC.equals("YES")&&!statFFC.equals("NOTRATE") ) {
                        //rating
                        Intent getp = new Intent(MainActivity.this, Feedback.class);
                        startActivity(getp);
                    }else{
                        if(statFFC.equals("YES")){
                            // Once "finishfivestar" is "NOTRATE", neither the Feedback branch nor
                            // this one matches again, so later taps go on to the "rate" check.
                            editor.putString("finishfivestar", "NOTRATE");
                            // commit writes synchronously, so the flag is stored before capture
                            // runs.
                            editor.commit();
                            capture();

                        }else if(statLike.equals("YES")){
                            Intent getp = new Intent(MainActivity.this, InappProduct.class);
                            startActivity(getp);
                        }else{
                            capture();
                        }
                        }

                }


            }
        });
        fxBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Context context = getApplicationContext();
                SharedPreferences prefs = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                // Only a "buy" value of exactly "YES" opens the film list; any other value,
                // including the "0" default, opens InappProduct.
                String statBuy = prefs.getString("buy","0");
                 if("YES".equals(statBuy)) {
                     Intent getp = new Intent(MainActivity.this, ListFilmActivity.class);
                     startActivity(getp);
                 }else{
                     Intent getp = new Intent(MainActivity.this, InappProduct.class);
                     startActivity(getp);
                 }


            }
        });
        seekBar1 = (FloatSeekBar) findViewById(R.id.seekBar1);
        // The same range that reloadFilter's case 1 sets, so the slider starts out matching the
        // first filter.
        seekBar1.setRange(-16.5, 17.5);

        seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Takes the FloatSeekBar's mapped value rather than the integer progress, so
                // CameraFilter gets a number within the range last given to setRange.
                CameraFilter.value1 = (float)seekBar1.getValue();
            }
        });



        seekBar2 = (FloatSeekBar) findViewById(R.id.seekBar2);
        seekBar2.setRange(0.001, 0.1);

        seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                CameraFilter.value2 = (float)seekBar2.getValue();
            }
        });

        // The title is what capture turns into the prefix it passes to genSaveFileName, and
        // choosing a menu filter replaces it with that item's title.
        setTitle("Original");

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {
                // In this branch no request is made, so the preview stays unstarted for this
                // onCreate.
                Toast.makeText(this, "Camera access is required.", Toast.LENGTH_SHORT).show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            }
        } else {
            // Permission already held, so the back-camera preview starts at once.
            setupCameraPreviewView(false);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request code 101 starts the preview; code 1, the storage request in capture(), captures
        // once granted. An empty grantResults, as a cancelled request delivers, is ignored.
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setupCameraPreviewView(false);
        } else if (requestCode == 1 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            capture();
        }
    }

    void setupCameraPreviewView(boolean isFront) {

        // Removing the old preview first keeps only one TextureView in the container across camera
        // flips.
        container.removeView(textureView);

        // Built before the new TextureView so that the listener attached below is this renderer.
        MainActivity.renderer = new CameraRenderer(this,isFront);

        textureView = new TextureView(this);


        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        textureView.setLayoutParams(param);



        container.addView(textureView);

        // addView put the preview on top of the container, and each bringToFront moves one view
        // above the rest, so this order leaves the flip button on top, then the toolbar, then the
        // background image.
        bgImageView.bringToFront();
        tool.bringToFront();
        flipCamBut.bringToFront();
        // From here the TextureView's surface callbacks go to the renderer.
        textureView.setSurfaceTextureListener(MainActivity.renderer);
        textureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consume all touches on the preview
                return true;
            }

        });

        textureView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Passes a null SurfaceTexture and the view's current size, so the renderer gets
                // the new width and height after every layout change.
                MainActivity.renderer.onSurfaceTextureSizeChanged(null, v.getWidth(), v.getHeight());
            }
        });

        // Applies currentFilter to the renderer just built and resets the slider ranges and
        // CameraFilter defaults for filters 1 to 11.
        reloadFilter();


    }

    /**
     * Maps currentFilter to a filter id on renderer; cases 1 to 11 also set both slider ranges and
     * write default CameraFilter values, while cases 12 to 20 only switch the filter and keep
     * whatever ranges and values are already set.
     */
    public void reloadFilter(){
        switch(currentFilter){
            case 0 :
                break;
            case 1 :
                renderer.setSelectedFilter(R.id.filter8);
                seekBar1.setRange(-16.5,17.5);
                seekBar2.setRange(0.001,0.1);

                // These writes bypass the seek bars, so the next onProgressChanged replaces each
                // default with the slider's mapped value.
                CameraFilter.value1 = 1f;
                CameraFilter.value2 = 0f;

                break;
            case 2 :
                renderer.setSelectedFilter(R.id.filter5);
                seekBar1.setRange(0.01,0.091);
                seekBar2.setRange(0.01,5);

                CameraFilter.value1 = 0.030f;
                CameraFilter.value2 = 0.707f;

                break;
            case 3 :
                renderer.setSelectedFilter(R.id.filter4);
                seekBar1.setRange(20,100);
                seekBar2.setRange(20,100);

                CameraFilter.value1 = 68.000f;
                CameraFilter.value2 = 100.000f;

                break;
            case 4 :
                renderer.setSelectedFilter(R.id.filter2);
                seekBar1.setRange(-0.001f,10);
                seekBar2.setRange(-0.001f,10);
                CameraFilter.value1 = 0.001f;
                CameraFilter.value2 = 0.000f;

                break;
            case 5 :
                renderer.setSelectedFilter(R.id.filter1);
                seekBar1.setRange(0.01f,0.1f);
                seekBar2.setRange(20,100);

                CameraFilter.value1 = 0.06f;
                CameraFilter.value2 = 100f;

                break;
            case 6 :
                renderer.setSelectedFilter(R.id.filter6);
                seekBar1.setRange(0.5,5.1f);
                seekBar2.setRange(1,10);

                CameraFilter.value1 = 0.5f;
                CameraFilter.value2 = 1f;

                break;
            case 7 :
                renderer.setSelectedFilter(R.id.filter16);
                seekBar1.setRange(1.5,8);
                seekBar2.setRange(1,10);
                CameraFilter.value1 = 8.000f;
                CameraFilter.value2 = 1.000f;

                break;
            case 8 :
                // Case 8 and case 14 select the same filter id, but only case 8 also sets ranges
                // and defaults; cases 7 and 16, and 11 and 19, pair up the same way.
                renderer.setSelectedFilter(R.id.filter14);
                seekBar1.setRange(-0.05f,2);
                seekBar2.setRange(-0.05f,2);
                CameraFilter.value1 = 1.000f;
                CameraFilter.value2 = 0.500f;

                break;
            case 9 :
                renderer.setSelectedFilter(R.id.filter7);
                seekBar1.setRange(-0.05f,2);
                seekBar2.setRange(-0.005f,5);
                CameraFilter.value1 = 0.333333f;
                CameraFilter.value2 = 0.100f;

                break;
            case 10 :
                renderer.setSelectedFilter(R.id.filter11);
                seekBar1.setRange(1.0,3);
                seekBar2.setRange(-0.005f,5);
                CameraFilter.value1 = 1.000f;
                CameraFilter.value2 = 0.000f;

                break;
            case 11 :
                renderer.setSelectedFilter(R.id.filter19);
                seekBar1.setRange(0.001f,10);
                seekBar2.setRange(0.0001f,2);
                CameraFilter.value1 = 8.000f;
                CameraFilter.value2 = 0.000f;

                break;
            case 12 :
                // From here on only the filter changes; sliders and CameraFilter values stay as
                // the previous filter left them.
                renderer.setSelectedFilter(R.id.filter12);
                break;
            case 13 :
                renderer.setSelectedFilter(R.id.filter13);
                break;
            case 14 :
                renderer.setSelectedFilter(R.id.filter14);
                break;
            case 15 :
                renderer.setSelectedFilter(R.id.filter15);
                break;
            case 16 :
                renderer.setSelectedFilter(R.id.filter16);
                break;
            case 17 :
                renderer.setSelectedFilter(R.id.filter17);
                break;
            case 18 :
                renderer.setSelectedFilter(R.id.filter18);
                break;
            case 19 :
                renderer.setSelectedFilter(R.id.filter19);
                break;
            case 20 :
                renderer.setSelectedFilter(R.id.filter20);
                break;
            default:
                // An out-of-range index such as 21 or -1 falls back to filter8 with no slider or
                // value changes.
                renderer.setSelectedFilter(R.id.filter8);
                break;
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.filter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stored before the capture check, so the capture item's id also ends up in filterId.
        filterId = item.getItemId();
        if (filterId == R.id.capture) {
            // On success the toast text is empty and the "Finish Save Photo in Album" toast comes
            // from capture itself.
            Toast.makeText(this, capture() ? "" : "Save failed!", Toast.LENGTH_SHORT).show();
            return true;
        }
        setTitle(item.getTitle());
        // The menu selects a renderer filter directly by item id and leaves currentFilter
        // unchanged, so the next reloadFilter, on resume or on a camera flip, selects the
        // currentFilter one again.
        if (MainActivity.renderer != null) renderer.setSelectedFilter(filterId);
        return true;
    }

    public static File createImageFile() throws IOException {
        // The 15-character timestamp meets createTempFile's minimum prefix length of three, and HH
        // gives a 24-hour clock.
        String imageFileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(System.currentTimeMillis());
        File pathFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/VHS/");
        if (!pathFile.exists()) {
            // If the folder cannot be made, createTempFile throws an IOException, which capture
            // catches and reports as false.
            pathFile.mkdirs();
        }

        // createTempFile puts a generated string between prefix and suffix and creates the empty
        // file, so two shots in the same second still get different names.
        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpeg",         /* suffix */
                pathFile      /* directory */
        );
    }

    public static void addPicToGallery(Context context,String imagePath) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(new File(imagePath));
        mediaScanIntent.setData(contentUri);
        // The scan broadcast lets the gallery index the new JPEG without waiting for a later media
        // scan.
        context.sendBroadcast(mediaScanIntent);
    }
    /**
     * Saves the frame currently shown in the preview as a JPEG, once storage is granted where
     * Android asks for it; returns false if no frame is shown or the file cannot be written.
     */
    private boolean capture() {
        // Below Android 10 the method asks for storage permission and returns before saving;
        // onRequestPermissionsResult calls capture again with code 1 once it is granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return true;
        }
        File imageFile;

        String title = getTitle().toString() + "_";
        String fileName = genSaveFileName(title, ".jpg");

        try {
             imageFile = createImageFile();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // createTempFile has already created the file, so this deletes it and FileOutputStream
        // below creates it again at the same path.
        if (imageFile.exists())
            imageFile.delete();

        // Copies the frame the preview is showing at the view's size; null when the TextureView
        // has no surface available.
        Bitmap bmp = textureView.getBitmap();
        if (bmp == null) return false;

        try {
            OutputStream out = new FileOutputStream(imageFile);
            // JPEG at quality 80 out of 100.
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {

            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // Reached only after the stream has been flushed and closed, so the scanner sees the
        // complete file.
        addPicToGallery(this,imageFile.getPath());
        Toast.makeText(getApplicationContext(), "Finish Save Photo in Album", Toast.LENGTH_LONG).show();
        return true;
    }

    private String genSaveFileName(String prefix, String extension) {
        Date date = new Date();
        // hh is a 12-hour clock; with the prefix "Original_" the result is the external storage
        // root followed by "/Original_", the timestamp and ".jpg".
        String timestamp = new SimpleDateFormat("yyyyMMdd_hhmmss").format(date);
        return Environment.getExternalStorageDirectory().toString() + "/" + prefix + timestamp + extension;
    }

}
