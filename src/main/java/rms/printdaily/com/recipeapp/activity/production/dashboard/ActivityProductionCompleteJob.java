/*
 * Records the completion of a production job. The screen shows the job passed in as JSON, collects
 * the actual quantity, quality readings, an optional failure reason and photos, then sends the
 * updated job to the server with an HTTP PUT. Data goes from the intent extra into jobDetails in
 * InitData, from the form fields back into jobDetails in prepareData, and out through
 * JobCompleteRequest. Saving runs validate, a confirmation dialog, preparePhotoAttachment and
 * prepareData in that order; the mediaFiles list, filled by camera and gallery results, is turned
 * into blob paths and upload entries before the request. Photo uploads to the background service
 * start only after the server answers 200, and then the screen returns RESULT_OK and closes.
 */
package rms.printdaily.com.recipeapp.activity.production.dashboard;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.ImageAdapter;
import rms.printdaily.com.recipeapp.helper.HelperAzure;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.helper.HelperString;
import rms.printdaily.com.recipeapp.helper.HelperUpload;
import rms.printdaily.com.recipeapp.modules.multipleimageselect.activities.AlbumSelectActivity;
import rms.printdaily.com.recipeapp.modules.multipleimageselect.models.Image;
import rms.printdaily.com.recipeapp.object.FileObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonProductionJobCompleteObject;
import rms.printdaily.com.recipeapp.service.RmsBackgroundUploadService;
import rms.printdaily.com.recipeapp.utility.DialogUtils;
import rms.printdaily.com.recipeapp.utility.Utils;

/**
 * jobDetails is both the source of the displayed values and the object serialized back, so any
 * field this screen doesn't edit keeps the value parsed from the extra.
 */
public class ActivityProductionCompleteJob extends AppCompatActivity {

    private String TAG = ActivityProductionCompleteJob.class.getSimpleName();
    private Context context;
    private ImageView imgNotAvailable = null;

    /**
     * Source of the notification ids handed to the upload service; created in InitControls.
     */
    private Random r;
    private TextView lbl_jobNo, lbl_productName, lbl_estimatedProductionQuantity, lbl_uom;
    private EditText etx_actualProductionQuantity, etx_failureReason, etx_cookingTemperature, etx_blastFreezeTemperature,
            etx_brixSugarLevel, etx_saltLevel, etx_phLevel;
    private LinearLayout lin_btnPhoto, lin_reason;

    /**
     * Null until InitData parses the "jobDetails" extra; the quantity watcher's delayed check,
     * preparePhotoAttachment and prepareData all dereference it.
     */
    private JsonProductionJobCompleteObject jobDetails;

    private ImageAdapter mAdapter = null;
    private RecyclerView mRecyclerView = null;
    /**
     * Local paths of the attached photos in the order they were added; camera and gallery results
     * append to it, the remove dialog deletes from it, and preparePhotoAttachment turns it into
     * upload entries. Duplicate paths are kept.
     */
    private List<String> mediaFiles = new ArrayList<>();
    private HelperPrefs h;

    /**
     * Holds the output file of the pending camera capture so onActivityResult can add it; it is
     * saved in onSaveInstanceState because the activity may be recreated while the camera app is
     * in front. preparePhotoAttachment later overwrites it with the ";"-joined list of all photos.
     */
    private String mNewPhotoPath = "";
    private static final int REQUEST_TAKE_PHOTO = 1;
    private static final int REQUEST_PICK_IMAGE = 2;

    /**
     * Main-thread handler used only for the quantity debounce, so clearing all of its callbacks
     * cancels just the pending reason check.
     */
    private Handler delay = new Handler();
    /**
     * Last quantity parsed by the text watcher, read by its delayed runnable a second later.
     */
    double value;
    private Animation fade_out;
    /**
     * Upload entries built by preparePhotoAttachment and consumed after a successful save; cleared
     * at the start of each attempt so a retry doesn't queue duplicates.
     */
    private List<FileObject> uploadFiles = new ArrayList<>();
    /**
     * Kept in a field so the system UI visibility listener can reapply the same set of bits.
     */
    private int flags;

    /**
     * Runs HelperLocale.updateConfig at construction, before onCreate and before any view is
     * inflated.
     */
    public ActivityProductionCompleteJob() {
        HelperLocale.updateConfig(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // After recreation the camera result can arrive on a new instance; restoring the path lets
        // the REQUEST_TAKE_PHOTO branch still add the captured file.
        if (savedInstanceState != null)
            mNewPhotoPath = savedInstanceState.getString("newPhotoPath", "");

        context = getApplicationContext();
        requestMultiplePermissions();

        // Order matters: SetFullScreen must call requestWindowFeature before setContentView and
        // inflates the layout, InitControls then looks up the views, and InitData fills them.
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("newPhotoPath", mNewPhotoPath);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A touch-down outside the focused text field drops its focus and hides the keyboard; the
        // event is still passed on so the tapped view receives it.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            View v = getCurrentFocus();
            if ( v instanceof EditText)
            {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int)event.getRawX(), (int)event.getRawY()))
                {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent( event );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_production_job_complete, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Save starts the chain validate, confirmation dialog, preparePhotoAttachment,
            // prepareData and JobCompleteRequest.
            case R.id.action_save:
                ConfirmRequest();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {

            // The camera writes into the file made by CreateImageFile, so the path is taken from
            // mNewPhotoPath rather than from the result intent.
            mediaFiles.add(mNewPhotoPath);
            refreshImageGallery();

        } else if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK) {

            if (data != null) {

                // AlbumSelectActivity returns the chosen pictures as an "images" parcelable list;
                // each path is appended after the existing ones.
                ArrayList<Image> images = data.getParcelableArrayListExtra("images");
                for (Image image : images) {
                    mediaFiles.add(image.path);
                }

                refreshImageGallery();
            }
        }

    }

    // FUNCTIONS
    private void SetFullScreen() {

        flags = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setTitle("Complete Job");
        setContentView(R.layout.activity_production_job_complete);

        // Immersive mode on SDK 19+
        if (Build.VERSION.SDK_INT >= 19)
        {
            // Applied only from SDK 19, the level that introduced the immersive flag.
            getWindow().getDecorView().setSystemUiVisibility(flags);

            final View decorView = getWindow().getDecorView();

            // Hide the system bars again whenever they come back
            decorView.setOnSystemUiVisibilityChangeListener(visibility ->
            {
                // The system clears FULLSCREEN when the user reveals the bars; reapplying the
                // flags hides them again.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                {
                    decorView.setSystemUiVisibility(flags);
                }
            });
        }
    }

    private void InitControls() {

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The up arrow finishes without setting a result, so the caller sees the default cancelled
        // result.
        toolbar.setNavigationOnClickListener(v -> GoBack());

        // Sets the same application context as onCreate; JobCompleteRequest later overwrites this
        // field with the activity.
        context = getApplicationContext();
        r = new Random();

        lbl_jobNo = findViewById(R.id.lbl_jobNo);
        lbl_productName = findViewById(R.id.lbl_product_name);
        lbl_estimatedProductionQuantity = findViewById(R.id.lbl_estimatedProductionQuantity);
        lbl_uom = findViewById(R.id.lbl_uom);
        etx_actualProductionQuantity = findViewById(R.id.etx_actualProductionQuantity);
        etx_failureReason = findViewById(R.id.etx_failureReason);
        etx_cookingTemperature = findViewById(R.id.etx_cookingTemperature);
        etx_blastFreezeTemperature = findViewById(R.id.etx_blastFreezeTemperature);
        etx_brixSugarLevel = findViewById(R.id.etx_brixSugarLevel);
        etx_saltLevel = findViewById(R.id.etx_saltLevel);
        etx_phLevel = findViewById(R.id.etx_phLevel);
        lin_reason = findViewById(R.id.lin_reason);
        lin_btnPhoto = findViewById(R.id.lil_btn_photo);
        fade_out = AnimationUtils.loadAnimation(context, R.anim.fade_out);

        imgNotAvailable = (ImageView) findViewById(R.id.img_not_available);

        lin_btnPhoto.setOnClickListener(v -> PromptCameraDialog());

        /* RECYCLER VIEW CONFIGURATION */
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        mRecyclerView = findViewById(R.id.detail_list);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Debounces the quantity: each edit cancels the pending check and schedules a new one, so
        // the reason row is decided 1000 ms after the last keystroke. With an estimate of 50,
        // typing 4 then 45 leaves only the check for 45, which is below 50 and shows the row;
        // typing 60 hides it.
        etx_actualProductionQuantity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                delay.removeCallbacksAndMessages(null);

                // Text that doesn't parse, such as an empty field or a lone "-", counts as 0,
                // which shows the reason row for any positive estimate.
                value = 0;
                try {
                    value = Double.parseDouble(s.toString());
                } catch (Exception ex) {

                }

                // Show the failure reason only when the quantity is below the estimate
                delay.postDelayed(() -> {
                    if (value >= jobDetails.estimatedProductionQuantity) {
                        lin_reason.setVisibility(View.GONE);
                    } else {
                        lin_reason.startAnimation(fade_out);
                        lin_reason.setVisibility(View.VISIBLE);
                    }
                }, 1000);
            }
        });
    }

    private void InitData() {

        // The launching intent must carry extras. If "jobDetails" is absent, jobDetails stays null
        // and the views keep their layout defaults.
        String body = getIntent().getExtras().getString("jobDetails");
        Gson gson = new GsonBuilder().create();

        if (body != null) {

            jobDetails = gson.fromJson(body, JsonProductionJobCompleteObject.class);

            lbl_jobNo.setText(HelperString.IsNullOrEmpty(jobDetails.jobNo) ? "" : jobDetails.jobNo);
            // The estimate is formatted with the pattern "#,##0.###", followed by two spaces and
            // the unit, or by nothing when the unit is empty.
            lbl_estimatedProductionQuantity.setText(HelperNumber.Formatter(jobDetails.estimatedProductionQuantity, "#,##0.###") + "  " + (!HelperString.IsNullOrEmpty(jobDetails.uom) ? jobDetails.uom : ""));

            etx_failureReason.setText(jobDetails.failureReason);
            etx_cookingTemperature.setText(jobDetails.cookingTemperature);
            etx_blastFreezeTemperature.setText(jobDetails.blastFreezeTemperature);
            etx_brixSugarLevel.setText(jobDetails.brixSugarLevel);
            etx_saltLevel.setText(jobDetails.saltLevel);
            etx_phLevel.setText(jobDetails.phLevel);

            // Without a unit, the separate unit label is hidden rather than left blank.
            if (!HelperString.IsNullOrEmpty(jobDetails.uom)) {
                lbl_uom.setText(jobDetails.uom);
            } else {
                lbl_uom.setVisibility(View.GONE);
            }

            // A finished product with both id and name takes priority; otherwise the semi-finished
            // name is used. If neither pair is complete, the label keeps its layout text.
            if (!HelperString.IsNullOrEmpty(jobDetails.productId) && !HelperString.IsNullOrEmpty(jobDetails.productName)) {

                lbl_productName.setText(jobDetails.productName);

            } else if (!HelperString.IsNullOrEmpty(jobDetails.semiFinishedProductId) && !HelperString.IsNullOrEmpty(jobDetails.semiFgName)) {

                lbl_productName.setText(jobDetails.semiFgName);
            }
        }
    }

    private void PromptCameraDialog() {

        // Both the icon and the caption of each option trigger the same action, and the dialog is
        // dismissed before the camera or picker is launched.
        final Dialog dialog = new Dialog(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        dialog.setContentView(R.layout.dialog_default_camera_gallery);
        dialog.setTitle(getString(R.string.select_an_option));

        final ImageView button_camera = (ImageView) dialog.findViewById(R.id.button_camera);
        final ImageView button_gallery = (ImageView) dialog.findViewById(R.id.button_gallery);
        final TextView button_camera_text = (TextView) dialog.findViewById(R.id.button_camera_text);
        final TextView button_gallery_text = (TextView) dialog.findViewById(R.id.button_gallery_text);

        button_camera.setOnClickListener(v -> {

            dialog.dismiss();
            StartCamera();
        });

        button_gallery.setOnClickListener(v -> {

            dialog.dismiss();
            SelectImage();
        });

        button_camera_text.setOnClickListener(v -> {

            dialog.dismiss();
            StartCamera();
        });

        button_gallery_text.setOnClickListener(v -> {

            dialog.dismiss();
            SelectImage();
        });

        dialog.show();
    }

    private void StartCamera() {

        hideSoftKeyboard();
        // resolveActivity checks that some app can handle the capture intent, because starting an
        // intent with no handler throws ActivityNotFoundException.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {

            File photoFile = null;
            try {
                // Creating the file also records its path in mNewPhotoPath, which onActivityResult
                // relies on.
                photoFile = CreateImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.e(TAG, "Error: " + ex.getMessage());
                Toast.makeText(context, getString(R.string.error) + ": " + ex.getMessage(), Toast.LENGTH_LONG).show();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority must match a FileProvider declared in the manifest; the camera app
                // writes through this content URI instead of a raw file path.
                Uri photoURI = FileProvider.getUriForFile(this, "rms.printdaily.com.recipeapp", photoFile);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(cameraIntent, REQUEST_TAKE_PHOTO);
            }

        } else {
            Toast.makeText(context, getString(R.string.camera_is_busy_now), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the in-app album picker, whose result comes back under REQUEST_PICK_IMAGE.
     */
    public void SelectImage() {

        Intent mPickImageIntent = new Intent(ActivityProductionCompleteJob.this, AlbumSelectActivity.class);
        startActivityForResult(mPickImageIntent, REQUEST_PICK_IMAGE);
    }

    private File CreateImageFile() throws IOException {

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // createTempFile adds a generated suffix to this prefix, so two photos taken in the same
        // second still get distinct names.
        String imageFileName = "RMS_GRN_" + timeStamp;
        // Files go to the app-specific external Pictures folder.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        mNewPhotoPath = image.getAbsolutePath();
        return image;
    }

    private void requestMultiplePermissions() {

        // Requests camera, write storage and read storage together when the screen opens. When a
        // rationale would be shown, the request simply continues, and Dexter errors show a short
        // toast.
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {

                        // check if all permissions are granted
                        if (report.areAllPermissionsGranted()) {

                        }

                        // check for permanent denial of any permission
                        if (report.isAnyPermissionPermanentlyDenied()) {

                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).
                withErrorListener(error -> Toast.makeText(getApplicationContext(), "Some Error! ", Toast.LENGTH_SHORT).show())
                .onSameThread()
                .check();
    }

    /**
     * Starts one RmsBackgroundUploadService call per file, staggered so the first starts after 500
     * ms and each next one 1000 ms later: three files start at 500, 1500 and 2500 ms. The
     * runnables sit on the main looper, so they still run after onPostSuccess_jobCompleteRequest
     * has finished the activity.
     */
    private void PerformFileUpload(List<FileObject> uploadFiles) {

        int x = 0;
        for (final FileObject f : uploadFiles) {

            new Handler().postDelayed(() -> {

                // Sum of two draws from 0 to 999998, so each id falls between 0 and 1999996.
                int NOTIFYID = r.nextInt(999999) + r.nextInt(999999);
                Intent i = new Intent(ActivityProductionCompleteJob.this, RmsBackgroundUploadService.class);
                i.putExtra("notifyId", NOTIFYID);
                i.putExtra("objectId", "");
                // The service gets the local file and its blob path, with the same "productionjob"
                // value that was used when the blob paths were built; objectId is left empty.
                i.putExtra("objectType", "productionjob");
                i.putExtra("mediaPath", f.physicalFilename);
                i.putExtra("azurePath", f.azureFilename);
                startService(i);
            }, 500 + (1000 * x));

            x += 1;
        }
    }

    private void refreshImageGallery() {

        // A new adapter is built over the shared mediaFiles list on every change, and its item
        // callback asks for confirmation before removing a photo.
        mAdapter = new ImageAdapter(mediaFiles, context, (path, position) -> {

            final Dialog dialog = new Dialog(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);

            dialog.setContentView(R.layout.dialog_default_confirmation_yesno);

            ImageView icon_image = (ImageView) dialog.findViewById(R.id.icon_image);
            TextView text_dialog = (TextView) dialog.findViewById(R.id.text_dialog);
            TextView dialog_title = (TextView) dialog.findViewById(R.id.dialog_title);
            LinearLayout lil_btn_ok = (LinearLayout) dialog.findViewById(R.id.lil_btn_ok);
            LinearLayout lil_btn_cancel = (LinearLayout) dialog.findViewById(R.id.lil_btn_cancel);

            icon_image.setImageDrawable(getResources().getDrawable(R.drawable.ic_delete_request));

            dialog_title.setText(R.string.remove_photo);
            text_dialog.setText(R.string.confirm_remove_photo);

            lil_btn_ok.setOnClickListener(v -> {

                dialog.dismiss();

                try {

                    // Removes the first entry equal to the path, so of two identical paths only
                    // one is removed, then rebuilds the adapter and the placeholder state.
                    mediaFiles.remove(path);
                    refreshImageGallery();
                } catch (Exception e) {

                }
            });

            lil_btn_cancel.setOnClickListener(v -> {
                dialog.dismiss();
            });

            dialog.show();
        });

        mRecyclerView.setAdapter(mAdapter);

        // The placeholder image shows only while no photo is attached.
        if (mediaFiles.size() > 0) {

            imgNotAvailable.setVisibility(View.GONE);
        } else {

            imgNotAvailable.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns the attached photos into upload entries and blob paths, then always ends in
     * prepareData.
     */
    public void preparePhotoAttachment() {

        uploadFiles.clear();
        // Joining and splitting on ";" turns ["a.jpg","b.jpg"] into "a.jpg;b.jpg" and then into
        // two FileObjects, whose blob paths are joined the same way into photoAttachment. An empty
        // list joins to "" and goes straight to prepareData, leaving photoAttachment as received.
        mNewPhotoPath = TextUtils.join(";", mediaFiles.toArray(new String[0]));

        if (!HelperString.IsNullOrEmpty(mNewPhotoPath)) {

            String[] attachments = mNewPhotoPath.split(";");
            List<String> azure_path = new ArrayList<>();

            for (String p : attachments) {

                HelperAzure helperAzure = new HelperAzure(this, context);
                HelperUpload helperUpload = new HelperUpload();

                String blobPath;

                // Server mode 0 stores locally, 1 on Azure
                if (HelperPrefs.GetPrefFloat("SERVERMODE") == 0.0F) {
                    blobPath = helperUpload.GetLocalBlobPath("productionjob", p);
                } else if (HelperPrefs.GetPrefFloat("SERVERMODE") == 1.0F) {
                    blobPath = helperAzure.GetAzureBlobFilePath("productionjob", p);
                } else {
                    // Any other SERVERMODE gives an empty blob path, which is still added, so
                    // photoAttachment keeps one slot per file.
                    blobPath = "";
                }

                FileObject FileObject = new FileObject();
                FileObject.physicalFilename = p;
                FileObject.azureFilename = blobPath;
                uploadFiles.add(FileObject);
                azure_path.add(blobPath);
            }

            String[] photoAttachment = azure_path.toArray(new String[0]);
            String s = TextUtils.join(";", photoAttachment);
            // photoAttachment carries only the blob paths; the local paths stay in uploadFiles for
            // the upload that follows a successful save.
            jobDetails.photoAttachment = s;

            prepareData();
        } else {

            prepareData();
        }
    }

    /**
     * Copies the trimmed form fields into jobDetails, derives the defect quantity and hands the
     * JSON to JobCompleteRequest.
     */
    private void prepareData() {

        Calendar now = Calendar.getInstance();
        int day = now.get(Calendar.DAY_OF_MONTH);
        int month = now.get(Calendar.MONTH) + 1; // Note: zero based!
        int year = now.get(Calendar.YEAR);

        // Unlike the text watcher, this parse is not guarded; validate has already checked that the
        // field holds a number.
        jobDetails.actualProductionQuantity = Double.parseDouble(etx_actualProductionQuantity.getText().toString().trim());

        jobDetails.failureReason = etx_failureReason.getText().toString().trim();
        jobDetails.cookingTemperature = etx_cookingTemperature.getText().toString().trim();
        jobDetails.blastFreezeTemperature = etx_blastFreezeTemperature.getText().toString().trim();
        jobDetails.brixSugarLevel = etx_brixSugarLevel.getText().toString().trim();
        jobDetails.saltLevel = etx_saltLevel.getText().toString().trim();
        jobDetails.phLevel = etx_phLevel.getText().toString().trim();
        jobDetails.status = 3;
        // The defect quantity is the shortfall and never goes below zero: an estimate of 100 with
        // an actual of 92.5 gives 7.5, and an actual of 110 gives 0.
        jobDetails.actualDefectQuantity = jobDetails.estimatedProductionQuantity - jobDetails.actualProductionQuantity > 0 ? jobDetails.estimatedProductionQuantity - jobDetails.actualProductionQuantity : 0;

        // FORMAT BEFORE MAKING REQUEST
        Gson gson = new GsonBuilder().create();
        // The whole object is serialized, so untouched fields go back as InitData parsed them; the
        // job id selects the request URL.
        new JobCompleteRequest(this, jobDetails.id).execute(gson.toJson(jobDetails));
    }

    /**
     * Accepts any text Double.parseDouble can read except the exact strings "0" and "0.0";
     * non-numeric text is blanked first so it fails the empty check. So "" and "abc" are rejected,
     * while "12" and "0.5" pass.
     */
    public boolean validate() {

        String actualProductQuantity = etx_actualProductionQuantity.getText() + "";
        // Text that is not a number, such as a lone ".", is rejected like an empty field.
        try {
            Double.parseDouble(actualProductQuantity.trim());
        } catch (NumberFormatException ex) {
            actualProductQuantity = "";
        }
        if (actualProductQuantity.equals("") || actualProductQuantity.equals("0") || actualProductQuantity.equals("0.0")) {
            DialogUtils.toast(context, Utils.Message.ERROR, "Please fill the shrinkage field", Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }

    private void ConfirmRequest() {
        // Nothing is sent until the user confirms; cancelling leaves the form and photos as they
        // were.
        if (validate()) {

            final Dialog dialog = new Dialog(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);

            dialog.setContentView(R.layout.dialog_default_confirmation_yesno);

            ImageView icon_image = (ImageView) dialog.findViewById(R.id.icon_image);
            TextView text_dialog = (TextView) dialog.findViewById(R.id.text_dialog);
            TextView dialog_title = (TextView) dialog.findViewById(R.id.dialog_title);
            LinearLayout lil_btn_ok = (LinearLayout) dialog.findViewById(R.id.lil_btn_ok);
            LinearLayout lil_btn_cancel = (LinearLayout) dialog.findViewById(R.id.lil_btn_cancel);

            icon_image.setImageDrawable(getResources().getDrawable(R.drawable.ic_complete_job));

            dialog_title.setText(R.string.complete_production_job);
            text_dialog.setText(R.string.confirm_complete_production_job);

            lil_btn_ok.setOnClickListener(v -> {

                dialog.dismiss();
                preparePhotoAttachment();
            });

            lil_btn_cancel.setOnClickListener(v -> {
                dialog.dismiss();
            });

            dialog.show();
        }
    }

    private void hideSoftKeyboard() {

        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Called before the camera launches; does nothing when no view has focus.
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void GoBack() {
        this.finish();
    }

    /**
     * Called from doInBackground on the worker thread, so the UI work is posted with
     * runOnUiThread. Uploads start only here, after a 200, and then the screen returns RESULT_OK
     * to its caller and closes.
     */
    private void onPostSuccess_jobCompleteRequest() {

        runOnUiThread(() -> {
            if (!uploadFiles.isEmpty()) {

                PerformFileUpload(uploadFiles);
            }

            DialogUtils.toast(context, Utils.Message.SUCCESS, getString(R.string.completed_production_job), Toast.LENGTH_LONG);
            Intent returnIntent = new Intent();
            setResult(Activity.RESULT_OK, returnIntent);
            Handler handler = new Handler();
            GoBack();
        });
    }

    private void onPostFailure_jobCompleteRequest(final JsonErrorObject resObj) {

        runOnUiThread(() -> {

            // A null error object leaves message null, which concatenation shows as "null". The
            // activity stays open, so the user can save again.
            String message = resObj != null ? resObj.message : null;
            String error_msg = getString(R.string.failed_complete_job) + " " + message;
            DialogUtils.toast(context, Utils.Message.ERROR, error_msg, Toast.LENGTH_LONG);
        });
    }

    /**
     * Used when the request throws; a null exception message also reads as "null".
     */
    private void onPostFailure_jobCompleteRequest(final String errorMessage) {

        runOnUiThread(() -> {

            String error_msg = getString(R.string.failed_complete_job) + " " + errorMessage;
            DialogUtils.toast(context, Utils.Message.ERROR, error_msg, Toast.LENGTH_LONG);
        });
    }

    // PRODUCTION UPDATE REQUEST
    private class JobCompleteRequest extends AsyncTask<String, String, String> {

        /**
         * Sends the serialized job with a PUT on a worker thread behind a non-cancelable progress
         * dialog. Results are reported through the outer callbacks directly from doInBackground.
         * Field initializers run before the constructor body, so this helper gets the outer
         * context while it is still the application context.
         */
        HelperPrefs h = new HelperPrefs(context);
        public String jobID,
                SERVER_URL,
                DIALOG_MSG;
        /**
         * The token is read once, when the task is created.
         */
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        private ProgressDialog dialog;

        public JobCompleteRequest(ActivityProductionCompleteJob activity, String jobID) {
            // This class has no context field, so this assigns the outer activity's field; from
            // here on, the outer toasts and dialogs use the activity instead of the application
            // context.
            context = activity;
            dialog = new ProgressDialog(context);
            this.jobID = jobID;
        }

        protected void onPreExecute() {

            // The URL is the PRODUCTION_JOBs prefix followed by the job id, built on the UI thread
            // before the request runs.
            this.SERVER_URL = Utils.PRODUCTION_JOBs + this.jobID;
            this.DIALOG_MSG = "Completing Job Production";

            dialog.setIndeterminate(true);
            dialog.setMessage(this.DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        protected void onPostExecute(final String result) {

            // Skips the dismissal once the activity is destroyed, since the dialog's window is
            // gone by then.
            if (!isDestroyed() && dialog.isShowing()) {

                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... strings) {

            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpPut httpput = new HttpPut(SERVER_URL);
                httpput.setHeader("Authorization", "basic " + TOKEN);
                httpput.setHeader("Content-Type", "application/json");

                // Send the JSON body as UTF-8 bytes
                ByteArrayEntity byteArrayEntity = new ByteArrayEntity(strings[0].getBytes("UTF8"));
                httpput.setEntity(byteArrayEntity);

                HttpResponse response = httpclient.execute(httpput);
                HttpEntity httpEntity = response.getEntity();
                StatusLine stat = response.getStatusLine();

                int SERVER_RESPONSE = stat.getStatusCode();
                InputStream inputStream = httpEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                // Only status 200 counts as success; any other status reads the response body as a
                // JsonErrorObject.
                if (SERVER_RESPONSE == 200) {

                    // REPLY OK
                    onPostSuccess_jobCompleteRequest();
                } else {

                    // REPLY ERROR
                    JsonErrorObject errResponse = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure_jobCompleteRequest(errResponse);
                }

                inputStream.close();
            } catch (Exception e) {

                // REQUEST FAILED
                onPostFailure_jobCompleteRequest(e.getMessage());
            } finally {
                // Shutting down the connection manager releases the client's connections whether
                // the request succeeded or threw.
                httpclient.getConnectionManager().shutdown();
            }

            // The result is unused; onPostExecute only dismisses the dialog.
            return null;
        }
    }
}
