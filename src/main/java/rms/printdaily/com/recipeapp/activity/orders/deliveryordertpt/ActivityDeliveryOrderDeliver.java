/*
 * Collects proof of delivery in three steps: the photo picker, the form submit, and a post that
 * runs in the background. Tapping the image opens a camera/gallery choice that sets mPhotoPath.
 * SaveData requires that path, reads the three text fields, derives mBlobPath, and then starts
 * DeliveredRequest. Its doInBackground calls onPostSuccess or onPostFailure, which switch to the
 * UI thread. Only after a 200 response does the screen start the upload service and close. The
 * static context is shared with the task: the task's constructor replaces it with this activity,
 * and onDestroy restores the application context.
 */
package rms.printdaily.com.recipeapp.activity.orders.deliveryordertpt;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperAzure;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.helper.HelperString;
import rms.printdaily.com.recipeapp.helper.HelperUpload;
import rms.printdaily.com.recipeapp.modules.multipleimageselect.activities.AlbumSelectActivity;
import rms.printdaily.com.recipeapp.modules.multipleimageselect.models.Image;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.service.RmsBackgroundUploadService;

/**
 * Proof of delivery for one delivery order (extras doId, doNo): receiver name, IC number,
 * remarks and a photo of the signed document. Submit posts the receiver form with the photo's
 * blob path to deliveryorders/{doId}/delivered, then hands the photo to the upload service and
 * closes with RESULT_OK. Back closes with RESULT_CANCELED.
 */
public class ActivityDeliveryOrderDeliver extends AppCompatActivity {

    private static final String TAG = "DeliveryOrderDeliver";
    /**
     * Request codes tell the two picker results apart in onActivityResult.
     */
    private static final int REQUEST_TAKE_PHOTO = 1;
    private static final int REQUEST_PICK_IMAGE = 2;

    /**
     * The inner task reads this field in its field initializers and overwrites it in its
     * constructor.
     */
    private static Context context;
    private int currentApiVersion, flags;

    EditText txtName = null;
    EditText txtIcNo = null;
    EditText txtRemarks = null;
    ImageView imgPodImage = null;

    String mDoId = "", mDoNo = "";
    String mReceiverName = "", mReceiverIcNo = "", mReceiverRemarks = "";
    /**
     * mNewPhotoPath is the file the camera was told to write into. It becomes mPhotoPath only when
     * the capture returns RESULT_OK. mBlobPath is derived from mPhotoPath in SaveData.
     */
    String mNewPhotoPath = "", mPhotoPath = "", mBlobPath = "";

    public ActivityDeliveryOrderDeliver() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        // The camera app can cause this activity to be recreated. Without restoring the pending
        // path, a successful capture would copy "" into mPhotoPath, and SaveData would refuse to
        // submit.
        if (savedInstanceState != null) mNewPhotoPath = savedInstanceState.getString("newPhotoPath", "");

        // SetFullScreen must run first because it calls setContentView. InitControls then needs
        // those views for findViewById.
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    protected void onDestroy() {
        // The field is reset only if it still points at this activity, which drops the reference
        // to the destroyed screen.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("newPhotoPath", mNewPhotoPath);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A capture with EXTRA_OUTPUT returns no image data, so the path chosen before launch is
        // used. A cancelled capture leaves the previous photo in place.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            mPhotoPath = mNewPhotoPath;
            ShowPhoto();
        } else if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            ArrayList<Image> images = data.getParcelableArrayListExtra("images");
            // The picker returns a list, and only its first image is kept.
            if (images != null && images.size() > 0) {
                mPhotoPath = images.get(0).path;
                ShowPhoto();
            }
        }
    }

    @Override
    public void onBackPressed() {
        GoBack(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_deliveryorder_deliver, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_submit) {
            SaveData();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void SetFullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_deliveryorder_deliver);

        currentApiVersion = Build.VERSION.SDK_INT;
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(flags);
                }
            });
        }
    }

    private void InitControls() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar's up arrow discards, the same as Back.
        toolbar.setNavigationOnClickListener(v -> GoBack(true));

        txtName = (EditText) findViewById(R.id.txt_receiver_name);
        txtIcNo = (EditText) findViewById(R.id.txt_receiver_icno);
        txtRemarks = (EditText) findViewById(R.id.txt_remarks);
        imgPodImage = (ImageView) findViewById(R.id.img_pod_image);

        imgPodImage.setOnClickListener(v -> PromptCameraDialog());
    }

    private void InitData() {
        Bundle extras = getIntent().getExtras();
        // A launch without extras throws here during onCreate.
        mDoId = extras.getString("doId");
        mDoNo = extras.getString("doNo");

        getSupportActionBar().setTitle(getString(R.string.proof_of_delivery));
        getSupportActionBar().setSubtitle(mDoNo);
    }

    private void PromptCameraDialog() {
        final Dialog dialog = new Dialog(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        dialog.setContentView(R.layout.dialog_camera_gallery);
        dialog.setTitle(getString(R.string.select_an_option));
        ImageView btnCamera = (ImageView) dialog.findViewById(R.id.button_camera);
        ImageView btnGallery = (ImageView) dialog.findViewById(R.id.button_gallery);
        TextView labelCamera = (TextView) dialog.findViewById(R.id.button_camera_text);
        TextView labelGallery = (TextView) dialog.findViewById(R.id.button_gallery_text);

        // The icon and the label of each option do the same thing, and both close the dialog
        // first.
        btnCamera.setOnClickListener(v -> { dialog.dismiss(); StartCamera(); });
        labelCamera.setOnClickListener(v -> { dialog.dismiss(); StartCamera(); });
        btnGallery.setOnClickListener(v -> { dialog.dismiss(); SelectImage(); });
        labelGallery.setOnClickListener(v -> { dialog.dismiss(); SelectImage(); });

        dialog.show();
    }

    private void StartCamera() {
        hideSoftKeyboard();
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity returns null when no installed app handles image capture, so the busy
        // message is shown instead.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                // CreateImageFile also sets mNewPhotoPath. On IOException the camera is not
                // launched and the pending path is left as it was.
                photoFile = CreateImageFile();
            } catch (IOException ex) {
                Log.e(TAG, "Error: " + ex.getMessage());
                Toast.makeText(context, getString(R.string.error) + ": " + ex.getMessage(), Toast.LENGTH_LONG).show();
            }
            if (photoFile != null) {
                // The authority string has to match a FileProvider declared in the app manifest,
                // or getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(this, "rms.printdaily.com.recipeapp", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        } else {
            Toast.makeText(context, getString(R.string.camera_is_busy_now), Toast.LENGTH_LONG).show();
        }
    }

    private void SelectImage() {
        Intent intent = new Intent(this, AlbumSelectActivity.class);
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    private File CreateImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile appends its own random digits to the prefix, so two photos taken in the
        // same second still get different files.
        File image = File.createTempFile("RMS_POD_" + timeStamp, ".jpg", storageDir);
        mNewPhotoPath = image.getAbsolutePath();
        return image;
    }

    private void ShowPhoto() {
        // Only the preview is resized to 527 by 300 and center-cropped. The file at mPhotoPath is
        // the one later handed to the upload service.
        Picasso.get().load(new File(mPhotoPath)).resize(527, 300).centerCrop().into(imgPodImage);
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no focused view there is no window token, and nothing is hidden.
        if (getCurrentFocus() != null)
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    private void GoBack(Boolean isDiscard) {
        // A discard returns RESULT_CANCELED and a submit returns RESULT_OK. Either way the
        // launching intent is passed back, so the caller gets its doId and doNo extras again.
        int resultCode = isDiscard ? RESULT_CANCELED : RESULT_OK;

        // When the screen is embedded in a parent activity, the result has to be set on the
        // parent.
        if (getParent() == null) {
            setResult(resultCode, getIntent());
        } else {
            getParent().setResult(resultCode, getIntent());
        }

        finish();
    }

    private void SaveData() {
        hideSoftKeyboard();

        // Only the photo is mandatory. Empty name, IC number or remarks are posted as empty
        // strings.
        if (HelperString.IsNullOrEmpty(mPhotoPath)) {
            Toast.makeText(this, getString(R.string.must_take_photo_delivery_document), Toast.LENGTH_LONG).show();
            return;
        }

        mReceiverName = txtName.getText().toString().trim();
        mReceiverIcNo = txtIcNo.getText().toString().trim();
        mReceiverRemarks = txtRemarks.getText().toString().trim();

        // SERVERMODE 0 = local server, 1 = blob storage
        if (HelperPrefs.GetPrefFloat("SERVERMODE") == 1.0F) {
            mBlobPath = new HelperAzure(this, context).GetAzureBlobFilePath("deliveryorder", mPhotoPath);
        } else {
            mBlobPath = new HelperUpload().GetLocalBlobPath("deliveryorder", mPhotoPath);
        }

        // The blob path is computed before the post, so the server records the same path that
        // PerformFileUpload later passes as azurePath.
        new DeliveredRequest(this).execute();
    }

    private void PerformFileUpload() {
        Intent i = new Intent(this, RmsBackgroundUploadService.class);
        // nextInt(999999) gives a notification id from 0 to 999998.
        i.putExtra("notifyId", new Random().nextInt(999999));
        i.putExtra("objectId", mDoId);
        i.putExtra("objectType", "deliveryorder");
        i.putExtra("mediaPath", mPhotoPath);
        i.putExtra("azurePath", mBlobPath);
        startService(i);
    }

    /**
     * This is called from doInBackground, so the work is posted to the UI thread. The upload
     * starts only after the server has accepted the delivery, and then the screen closes with
     * RESULT_OK.
     */
    private void onPostSuccess() {
        runOnUiThread(() -> {
            PerformFileUpload();
            Toast.makeText(ActivityDeliveryOrderDeliver.this, getString(R.string.do_completed), Toast.LENGTH_LONG).show();
            GoBack(false);
        });
    }

    /**
     * On failure the screen stays open with the form intact, so the user can submit again.
     */
    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(resObj.message));
            Toast.makeText(context, getString(R.string.failed_to_update) + "\n" + resObj.message, Toast.LENGTH_LONG).show();
        });
    }

    private void onPostFailure(final String message) {
        runOnUiThread(() -> {
            Log.e(TAG, "" + message);
            Toast.makeText(context, getString(R.string.failed_to_update) + "\n" + message, Toast.LENGTH_LONG).show();
        });
    }

    private class DeliveredRequest extends AsyncTask<String, String, String> {

        HelperPrefs h = new HelperPrefs(context);
        /**
         * Field initializers run before the constructor body. They therefore read whatever context
         * was stored last, which is the application context set in onCreate.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "deliveryorders/" + mDoId + "/delivered";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.processing) + "...";

        private ProgressDialog dialog;

        public DeliveredRequest(ActivityDeliveryOrderDeliver activity) {
            // A ProgressDialog needs an activity context, so the activity is stored in the static
            // field before the dialog is built.
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            // The dialog cannot be dismissed by the user, which blocks a second Submit while the
            // post is running.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            // Dismissing a dialog that belongs to a destroyed activity would fail, so the dismiss
            // happens only while the activity is alive.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... args) {
            HttpClient httpclient = new DefaultHttpClient();
            InputStream inputStream = null;
            try {
                HttpPost httppost = new HttpPost(SERVER_URL);
                httppost.setHeader("Authorization", "basic " + TOKEN);

                List<NameValuePair> params = new ArrayList<NameValuePair>(4);
                params.add(new BasicNameValuePair("receiverName", mReceiverName));
                params.add(new BasicNameValuePair("receiverIcNo", mReceiverIcNo));
                params.add(new BasicNameValuePair("receiverRemarks", mReceiverRemarks));
                params.add(new BasicNameValuePair("podImage", mBlobPath));
                // The four fields are sent form-encoded in UTF-8, with the photo's blob path under
                // podImage.
                httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

                HttpResponse response = httpclient.execute(httppost);
                HttpEntity resEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                // The body is opened before the status is checked, so an error response can be
                // parsed as JsonErrorObject.
                inputStream = resEntity.getContent();
                InputStreamReader reader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                // Only exactly 200 counts as success, and the success body is not read.
                if (statusLine.getStatusCode() == 200) {
                    onPostSuccess();
                } else {
                    JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                    // An empty error body makes Gson return null. Both fallbacks make sure the
                    // toast has some message, for example "HTTP/1.1 500 Internal Server Error"
                    // taken from the status line.
                    if (resObj == null) resObj = new JsonErrorObject();
                    if (resObj.message == null) resObj.message = statusLine.toString();
                    onPostFailure(resObj);
                }

            } catch (Exception e) {
                // Some exceptions carry no message, so toString supplies at least the exception
                // class name.
                onPostFailure(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                try {
                    if (inputStream != null) inputStream.close();
                } catch (IOException ignored) {
                }
                // Each task builds its own client and shuts its connection manager down, whether
                // the call succeeded or failed.
                httpclient.getConnectionManager().shutdown();
            }

            // The return value is unused. onPostExecute only closes the dialog, because results
            // are delivered through the runOnUiThread callbacks.
            return null;
        }
    }
}
