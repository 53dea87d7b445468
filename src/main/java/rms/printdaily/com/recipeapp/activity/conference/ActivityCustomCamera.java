/*
 * Shows a full-screen camera preview, takes a photo when the shutter button is tapped, crops a
 * fixed region from it, saves the crop as PNG-encoded bytes in the app's external pictures
 * directory, and returns the saved path to the caller. The capture callback stores the JPEG bytes
 * in mBitmap and starts ProcessBitmapCropping. That task copies those bytes when it is built, then
 * crops and writes on a background thread. It then posts setResult(RESULT_OK) with an "imagePath"
 * extra, plus finish, to the UI thread. The close button and the back key both return
 * RESULT_CANCELED, and the preview only runs between onResume and onPause.
 */
package rms.printdaily.com.recipeapp.activity.conference;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.clans.fab.FloatingActionButton;
import com.wonderkiln.camerakit.CameraKitEventCallback;
import com.wonderkiln.camerakit.CameraKitImage;
import com.wonderkiln.camerakit.CameraView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperLocale;

public class ActivityCustomCamera extends AppCompatActivity {

    private static final String TAG = "CustomCamera";

    CameraView cameraView;

    /**
     * Set to the application context in onCreate; the capture callback and the saving task use it
     * to show toasts.
     */
    private static Context context;
    FloatingActionButton _btnCamera;
    ImageView _btnClose;

    /**
     * Holds the JPEG bytes from the latest capture; the capture callback writes it, and a new
     * ProcessBitmapCropping reads it once, in its field initializer.
     */
    byte [] mBitmap;
    /**
     * Set as a side effect of CreateImageFile; the path returned to the caller is read from the
     * created File itself, not from this field.
     */
    String mImagePath = "";

    private int currentApiVersion;
    private int flags;

    public ActivityCustomCamera() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();

        // SetFullScreen must run first because it calls setContentView, and InitControls looks up
        // views that only exist once the layout is inflated.
        SetFullScreen();
        InitControls();

    }
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with stop in onPause, so the preview runs only while this activity is in the
        // foreground.
        cameraView.start();
    }

    @Override
    protected void onPause() {
        cameraView.stop();
        super.onPause();
    }


    @Override
    public void onBackPressed() {
        GoBack();
    }

    private void SetFullScreen(){
        // requestWindowFeature has to be called before setContentView, otherwise Android throws
        // because content has already been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_conference_custom_camera);

        currentApiVersion = android.os.Build.VERSION.SDK_INT;

        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // The immersive system UI flags need API 19 (KITKAT), so older devices keep only the
        // window's FLAG_FULLSCREEN.
        if(currentApiVersion >= Build.VERSION_CODES.KITKAT)
        {

            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // When the fullscreen bit clears, for example after the user swipes
                            // the bars in, the same flags are applied again to hide the bars once
                            // more.
                            if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                            {
                                decorView.setSystemUiVisibility(flags);
                            }
                        }
                    });
        }
    }

    private void InitControls(){
        cameraView = (CameraView) findViewById(R.id.camera);

        _btnCamera = (FloatingActionButton) findViewById(R.id.btn_camera);
        _btnClose = (ImageView) findViewById(R.id.btn_close);

        _btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
                //Take a photo
            }
        });

        _btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoBack();
            }
        });
    }

    private void GoBack(){
        // Shared by the close button and the back key; the caller's onActivityResult sees
        // RESULT_CANCELED with an empty intent.
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    private void takePhoto(){

        cameraView.captureImage(new CameraKitEventCallback<CameraKitImage>() {
            @Override
            public void callback(CameraKitImage cameraKitImage) {
                try{
                    mBitmap = cameraKitImage.getJpeg();
                    // Building the task here matters: its jpeg field copies mBitmap at
                    // construction, so the task works on the bytes just captured.
                    new ActivityCustomCamera.ProcessBitmapCropping(ActivityCustomCamera.this).execute();

                }catch(Exception ex){
                    // Any failure while starting the save is reported as a toast with the
                    // exception message; the activity stays open so the user can try again.
                    Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
                    ex.printStackTrace();
                }
            }
        });

    }

    /**
     * The prefix is "RMS_RC_" plus a 15-character timestamp. createTempFile adds a unique suffix,
     * so two captures in the same second still get distinct files. Side effect: sets mImagePath.
     */
    private File CreateImageFile() throws IOException {
        String individualDirName = "RMS_RC_";
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = individualDirName + timeStamp;
        // getExternalFilesDir can return null when external storage is unavailable; createTempFile
        // then falls back to the system temporary directory.
        File imageFile = File.createTempFile(imageFileName, ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));

        mImagePath = imageFile.getAbsolutePath();

        return imageFile;
    }

    private byte [] GetCropBitmap(byte [] origimageByteByte)
    {
        Bitmap origImageBitmap, resizedBitmap;

        // decodeByteArray returns null for undecodable bytes. The crop below takes x=160, y=1050,
        // width 1850, height 1160, so the photo must be at least 2010 pixels wide and 2210 tall.
        // Otherwise createBitmap throws, and doInBackground turns that into a toast.
        origImageBitmap = BitmapFactory.decodeByteArray(origimageByteByte, 0, origimageByteByte.length);

        // Cut a fixed region out of the captured photo
        resizedBitmap = Bitmap.createBitmap(origImageBitmap, 160, 1050, 1850, 1160);

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 is ignored for this format.
        resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, bout);

        return bout.toByteArray();
    }

    private class ProcessBitmapCropping extends AsyncTask<String, String, String> {
        final String DIALOG_MSG = getString(R.string.saving_photo) + "...";
        private ProgressDialog dialog;
        /**
         * Snapshot taken at construction, so a later capture that replaces mBitmap does not change
         * this task's input.
         */
        private final byte [] jpeg = mBitmap;

        ProcessBitmapCropping(ActivityCustomCamera view) {
            // A ProgressDialog needs an activity context to show a window, so it is built from
            // this activity.
            dialog = new ProgressDialog(view);
        }

        @Override
        protected void onPreExecute(){
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            // The dialog cannot be cancelled or dismissed by touch, which keeps the user on this
            // screen until saving ends.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            // finish may already have run from the posted result, so the isDestroyed check keeps
            // dismiss from running against a destroyed activity.
            if (!isDestroyed() && dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected String doInBackground(final String... args) {
            try{
                // Decoding, cropping and compressing all happen here, off the UI thread.
                byte [] data = GetCropBitmap(jpeg);
                //Creating image file
                final File saveFile = CreateImageFile();

                //Write to target location
                FileOutputStream os = new FileOutputStream(saveFile.getAbsolutePath());
                // The finally block closes the stream even when write fails; the exception still
                // reaches the catch below and is shown as a toast.
                try {
                    os.write(data);
                } finally {
                    os.close();
                }

                // setResult and finish are posted to the UI thread. The path is taken from the
                // file created by this task.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("imagePath", saveFile.getAbsolutePath());

                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    }
                });
            }catch(final Exception ex){
                // A toast must be shown from a thread with a Looper, so the error message is
                // posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
                ex.printStackTrace();
            }

            // onPostExecute ignores the result; outcomes are delivered through the posted
            // runnables.
            return null;
        }
    }


}
