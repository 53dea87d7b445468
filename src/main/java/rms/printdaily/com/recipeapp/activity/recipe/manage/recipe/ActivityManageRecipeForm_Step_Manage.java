/*
 * Lets the user create, edit or delete one recipe step and attach a single image or video to it,
 * using a REST endpoint under "recipesteps/". The launch extras give the recipe id, step id and
 * step index. An empty step id means a new step; otherwise the step is fetched with a GET and
 * shown in the form. Media comes from the camera or a gallery through onActivityResult and is held
 * as a pending local path; on Save its future blob path is sent with a POST or PUT, and after
 * success the file is handed to a background upload service. Each request runs in an AsyncTask
 * whose doInBackground posts its outcome through runOnUiThread handlers, and every finish goes
 * through GoBack, which sets the result code.
 */
package rms.printdaily.com.recipeapp.activity.recipe.manage.recipe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperAzure;
import rms.printdaily.com.recipeapp.helper.HelperIO;
import rms.printdaily.com.recipeapp.helper.HelperImage;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperMisc;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonAzureSasTokenObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonStepObject;
import rms.printdaily.com.recipeapp.service.RmsBackgroundUploadService;

/**
 * The m-prefixed strings hold the step as last loaded or read from the form. The request tasks
 * read them directly on their background threads, except the attachment type and path, which Save
 * passes in through execute.
 */
public class ActivityManageRecipeForm_Step_Manage extends AppCompatActivity {
    private static final String TAG = "ManageStepManage";
    /**
     * Request codes for startActivityForResult. onActivityResult matches each one together with
     * RESULT_OK, and a non-OK result for either capture code clears the pending path.
     */
    private static final int RESULT_IMAGE_CAP = 3;
    private static final int RESULT_PICK_IMAGE = 4;
    private static final int RESULT_VIDEO_CAP = 5;
    private static final int RESULT_PICK_VIDEO = 6;
    private static final int RECOVERY_REQUEST = 1;

    /**
     * Static and reassigned. onCreate sets it to the application context. Each request task's
     * constructor replaces it with this activity, so its ProgressDialog and later toasts get an
     * activity context. onDestroy puts the application context back.
     */
    private static Context context;
    EditText _stepName = null;
    EditText _stepDesc = null;
    EditText _stepExtraDesc = null;
    TextView _mediaFilenameCurrent = null;
    ImageView _stepImage = null;
    VideoView _stepVideo = null;
    Button _cameraButton = null;
    Button _videoButton = null;

    String mRecipeId = "";
    String mStepId = "";
    String mStepIndex = "";
    String mStepName = "";
    String mStepDesc = "";
    String mStepExtraDesc = "";
    /**
     * Type ("image" or "video") and path of the attachment the server already has. Save overwrites
     * both with the pending media's values before sending.
     */
    String mCurrMediaType = "";
    String mCurrMediaPath = "";
    String mThumbnail = "";

    /**
     * Media picked or captured since the last save, kept apart from the current attachment; an
     * empty path means there is nothing to upload. The path is written in onSaveInstanceState, so
     * a camera round trip that recreates the activity still finds the file.
     */
    String mNewMediaType = "";
    String mNewMediaPath = "";
    /**
     * Size of the pending file in whole megabytes, truncated by integer division: a 5,500,000-byte
     * file gives 5,500,000/1024 = 5371, then 5371/1024 = 5.
     */
    int mFileSize = 0;

    /**
     * Target box for every Picasso load into the step image. resize plus centerCrop scales each
     * picture to cover 527 by 300 and trims the overflow, so placeholders and photos share one
     * frame.
     */
    int sizeW = 527;
    int sizeH = 300;

    public ActivityManageRecipeForm_Step_Manage() {
        super();
        // Runs at construction, before onCreate, so whatever HelperLocale.updateConfig applies to
        // this activity is in place before the title and layout resources are read.
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the pending media path. The camera may write to that file while this activity
        // is destroyed, and onActivityResult reads the path back afterwards.
        if (savedInstanceState != null)
            mNewMediaPath = savedInstanceState.getString("newMediaPath", "");
        setTitle(R.string.title_activity_manage_recipe_form_step_manage);

        //initialise android context
        context = getApplicationContext();

        //initialise layout
        setContentView(R.layout.activity_manage_recipe_form_step_manage);

        //init toolbar and set this toolbar to act like ActionBar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar's up arrow goes through onBackPressed, so it gets the same discard
        // confirmation as the system back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // InitControls must run before InitData, because InitData may start the load request, and
        // that request's result writes into these views.
        InitControls();
        InitData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("newMediaPath", mNewMediaPath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the shared static only when a request task left this activity in it; any other
        // value is left alone.
        if (context == this) context = getApplicationContext();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The capture branches read mNewMediaPath, which CreateMediaFile set before the camera
        // started. The capture intent was given EXTRA_OUTPUT, so the file itself is the result.
        // The pick branches instead resolve the returned content URI to a file path.
        if (requestCode == RESULT_IMAGE_CAP && resultCode == RESULT_OK) {
            _stepImage.setVisibility(View.VISIBLE);
            _stepVideo.setVisibility(View.GONE);

            // Only the preview and the pending fields change here. The stored attachment fields
            // stay untouched until Save, so leaving without saving keeps the old media.
            mNewMediaType = "image";

            //Get size of saved file in MB
            File f = new File(mNewMediaPath);
            mFileSize = Integer.parseInt(String.valueOf(f.length()/1024/1024));

            //Load the new image into the view
            Picasso.get().load(f).resize(sizeW, sizeH).centerCrop().into(_stepImage);
        } else if (requestCode == RESULT_PICK_IMAGE && resultCode == RESULT_OK) {
            _stepImage.setVisibility(View.VISIBLE);
            _stepVideo.setVisibility(View.GONE);

            mNewMediaType = "image";

            //Get size of picked file in MB
            String selectedImagePath = getRealPathFromURI(intent.getData());
            // getRealPathFromURI can return an empty string, which then becomes the pending path.
            // Save treats an empty path as no new media.
            mNewMediaPath = selectedImagePath;
            File f = new File(selectedImagePath);
            mFileSize = Integer.parseInt(String.valueOf(f.length()/1024/1024));

            //Load the new image into the view
            Picasso.get().load(f).resize(sizeW, sizeH).centerCrop().into(_stepImage);
        } else if (requestCode == RESULT_VIDEO_CAP && resultCode == RESULT_OK) {
            _stepImage.setVisibility(View.GONE);
            _stepVideo.setVisibility(View.VISIBLE);

            mNewMediaType = "video";

            //Get video from saved file
            File f = new File(mNewMediaPath);
            mFileSize = Integer.parseInt(String.valueOf(f.length()/1024/1024));

            _stepVideo.setVideoPath(mNewMediaPath);
            // Seeks to 1 ms so the VideoView renders a frame as a still preview instead of staying
            // blank until played.
            _stepVideo.seekTo(1);

        } else if (requestCode == RESULT_PICK_VIDEO && resultCode == RESULT_OK) {
            _stepImage.setVisibility(View.GONE);
            _stepVideo.setVisibility(View.VISIBLE);

            mNewMediaType = "video";

            //Get video from picked file
            String selectedImagePath = getRealPathFromURI(intent.getData());
            mNewMediaPath = selectedImagePath;
            File f = new File(selectedImagePath);
            mFileSize = Integer.parseInt(String.valueOf(f.length()/1024/1024));

            _stepVideo.setVideoPath(mNewMediaPath);
            _stepVideo.seekTo(1);
        } else if (requestCode == RESULT_IMAGE_CAP || requestCode == RESULT_VIDEO_CAP) {
            // A cancelled capture leaves the file from CreateMediaFile empty, so nothing is kept
            // to upload.
            mNewMediaPath = "";
        }
    }

    @Override
    public void onBackPressed() {
        // An empty step id means nothing exists on the server yet, so leaving skips the
        // confirmation and returns result -1. An existing step asks first through Discard.
        if (mStepId.equals("")) {
            //Back to STEP view
            GoBack(false);
        } else {
            Discard();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_manage_recipe_form_step_manage, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both actions start asynchronous work. super still runs afterwards, and the home arrow is
        // handled by the toolbar listener rather than here.
        if (id == R.id.action_save) {
            Save();
        } else if (id == R.id.action_delete) {
            Delete();
        }
        return super.onOptionsItemSelected(item);
    }

    private void InitControls() {
        _stepName = findViewById(R.id.txt_step_name);
        _stepDesc = findViewById(R.id.txt_step_description);
        _stepExtraDesc = findViewById(R.id.txt_step_extra_description);
        _mediaFilenameCurrent = findViewById(R.id.txt_media_filename_current);
        _stepImage = findViewById(R.id.image_step);
        _stepVideo = findViewById(R.id.video_player);
        _cameraButton = findViewById(R.id.btn_camera);
        _videoButton = findViewById(R.id.btn_video);

        // Anchoring the controller to the video view makes its play and seek bar appear over the
        // player.
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(_stepVideo);
        _stepVideo.setMediaController(mediaController);

        _cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowImageDialog();
            }
        });

        _videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowVideoDialog();
            }
        });

        hideSoftKeyboard();
    }

    private void InitData() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The caller must supply recipeId, stepId and stepIndex. stepId must not be null, because
        // equals is called on it below; an empty string marks a new step.
        mRecipeId = extras.getString("recipeId");
        mStepId  = extras.getString("stepId");
        mStepIndex  = extras.getString("stepIndex");

        if (mStepId.equals("")) {
            setTitle("New Step");
        } else {
            setTitle("Edit Step");

            // Only an existing step is fetched. The task captures mStepId into its URL at
            // construction, so the id has to be set first.
            RecipeStepRequest request = new RecipeStepRequest(ActivityManageRecipeForm_Step_Manage.this);
            request.execute();
        }
    }

    private void GoBack(Boolean isDiscard) {
        // Result code -1 (RESULT_OK) after a save, after a delete, or when leaving a new step. It
        // is 0 (RESULT_CANCELED) when the user confirmed discarding edits. The launch intent is
        // returned as the data.
        int goBackStatus = -1;
        if (isDiscard == true) {
            goBackStatus = 0;
        }
        // When this activity is hosted in a parent activity, the result is set on the parent so
        // that the parent's caller receives it.
        if (getParent() == null) {
            setResult(goBackStatus, getIntent());
        } else {
            getParent().setResult(goBackStatus, getIntent());
        }
        finish();
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager=(InputMethodManager)getSystemService(
                Activity.INPUT_METHOD_SERVICE);

        // Without a focused view there is no window token to pass, so the keyboard is left as it
        // is.
        if (getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Reads the form and resolves the attachment, then creates or updates depending on mStepId.
     * The pending media file is uploaded only after the server accepts the step.
     */
    private void Save() {
        hideSoftKeyboard();

        if (!validate()) return;

        //Retrieve Data from Controls
        mStepName = _stepName.getText().toString();
        // Form values are copied into fields because the request tasks read them from there on
        // their background thread.
        mStepDesc = _stepDesc.getText().toString();
        mStepExtraDesc = _stepExtraDesc.getText().toString();
        // Without new media, the path shown in the filename view is sent again, which keeps the
        // existing attachment. mCurrMediaType keeps the type loaded from the server.
        mCurrMediaPath = _mediaFilenameCurrent.getText().toString();

        if (!mNewMediaPath.equals("")) {
            HelperAzure a = new HelperAzure(this, context);

            // Quota is checked only when new media would be uploaded. If the quota is exceeded,
            // the whole save stops, including the text edits.
            if (a.IsExceedQuota()) {
                Toast.makeText(context, "Uploading new media is not possible as the Cloud Storage Quota has been used up. Please contact your admiminstrator for more info.", Toast.LENGTH_LONG).show();
                return;
            }

            // The blob path is computed now and sent to the server as the attachment location,
            // before the file is there. The same string later reaches the upload service as
            // azurePath.
            mCurrMediaPath = a.GetAzureBlobFilePath("recipestep", mNewMediaPath);
            mCurrMediaType = mNewMediaType;
        }

        // Both tasks receive the type and path as params[0] and params[1]; the rest of the form
        // comes from fields.
        if (mStepId.equals("")) {
            CreateStepRequest request = new CreateStepRequest(ActivityManageRecipeForm_Step_Manage.this);
            request.execute(mCurrMediaType, mCurrMediaPath);
        } else {
            UpdateStepRequest request = new UpdateStepRequest(ActivityManageRecipeForm_Step_Manage.this);
            request.execute(mCurrMediaType, mCurrMediaPath);
        }
    }

    private void Delete() {
        hideSoftKeyboard();

        // Deletion runs only from the positive button. The negative button has no listener and
        // just closes the dialog.
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_back)
                .setTitle("Delete Step")
                .setMessage("Confirm delete this Step?")
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DeleteStepRequest request = new DeleteStepRequest(ActivityManageRecipeForm_Step_Manage.this);
                        request.execute();
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    /**
     * Confirms leaving an existing step. On yes it returns result 0, so the caller can tell a
     * discard from a save.
     */
    private void Discard() {
        hideSoftKeyboard();

        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_back)
                .setTitle("Back To Step List")
                .setMessage(getString(R.string.are_you_sure_you_want_to_leave) + "\n" + getString(R.string.any_unsaved_changes_will_be_discarded))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Back to STEP view
                        GoBack(true);
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    /**
     * Turns a content URI returned by a picker into a file-system path that File and VideoView can
     * open, by reading the MediaStore DATA column of the first row.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String result="";
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        // When there is no provider result, the URI path is used as is. With a cursor, a missing
        // first row or DATA column gives an empty path.
        if (cursor == null) { // No content provider result, use the URI path directly
            result = contentUri.getPath();
        } else {
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            result = (cursor.moveToFirst() && idx >= 0) ? cursor.getString(idx) : null;
            cursor.close();
            if (result == null) result = "";
        }
        return result;
    }

    private void ShowImageDialog() {
        // The icon and its label each get a listener, so tapping either one acts. Every listener
        // dismisses the dialog before launching, so it is gone when this activity comes back.
        final Dialog dialog = new Dialog(ActivityManageRecipeForm_Step_Manage.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        dialog.setContentView(R.layout.dialog_camera_gallery);
        dialog.setTitle(getString(R.string.select_an_option));

        ImageView cameraView = dialog.findViewById(R.id.button_camera);
        ImageView galleryView = dialog.findViewById(R.id.button_gallery);
        TextView cameraTextView = dialog.findViewById(R.id.button_camera_text);
        TextView galleryTextView = dialog.findViewById(R.id.button_gallery_text);

        cameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                StartCamera();
            }
        });

        galleryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SelectImage();
            }
        });

        cameraTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                StartCamera();
            }
        });

        galleryTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SelectImage();
            }
        });

        dialog.show();
    }

    private void StartCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity returns null when no app handles image capture. The user then sees the
        // camera-busy message, and nothing starts.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                // Creating the file first also stores its path in mNewMediaPath. onActivityResult
                // needs that path, because the result intent carries none.
                photoFile = CreateMediaFile("jpg");
            } catch (IOException ex) {
                // Error occurred while creating the File
                Toast.makeText(context, "StartCamera Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // FileProvider turns the private file into a content URI the camera app may write
                // to. The authority string must match a provider declared for the app, or
                // getUriForFile throws IllegalArgumentException.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "rms.printdaily.com.recipeapp",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, RESULT_IMAGE_CAP);
            }
        } else {
            Toast.makeText(context, getString(R.string.camera_is_busy_now), Toast.LENGTH_LONG).show();
        }
    }

    public void SelectImage() {
        // ACTION_PICK with an image type lets a gallery app return a content URI, which
        // onActivityResult resolves to a path.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, RESULT_PICK_IMAGE);
    }

    /**
     * Same dialog pattern as ShowImageDialog, but its choices launch video capture or video pick.
     */
    private void ShowVideoDialog() {
        final Dialog dialog = new Dialog(ActivityManageRecipeForm_Step_Manage.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        dialog.setContentView(R.layout.dialog_video_gallery);
        dialog.setTitle(getString(R.string.select_an_option));

        ImageView cameraView = dialog.findViewById(R.id.button_camera);
        ImageView galleryView = dialog.findViewById(R.id.button_gallery);
        TextView cameraTextView = dialog.findViewById(R.id.button_camera_text);
        TextView galleryTextView = dialog.findViewById(R.id.button_gallery_text);

        cameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                StartVideo();
            }
        });

        galleryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SelectVideo();
            }
        });

        cameraTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                StartVideo();
            }
        });

        galleryTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SelectVideo();
            }
        });

        dialog.show();
    }

    /**
     * Mirrors StartCamera for video: same file creation, FileProvider URI and busy message, but
     * with an mp4 file and request code RESULT_VIDEO_CAP.
     */
    private void StartVideo() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = CreateMediaFile("mp4");
            } catch (IOException ex) {
                // Error occurred while creating the File
                Toast.makeText(context, "StartVideo Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(this,
                        "rms.printdaily.com.recipeapp",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // EXTRA_VIDEO_QUALITY 1 asks the recorder for high quality; 0 would ask for low.
                takePictureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY , 1);
                startActivityForResult(takePictureIntent, RESULT_VIDEO_CAP);
            }
        } else {
            Toast.makeText(context, getString(R.string.camera_is_busy_now), Toast.LENGTH_LONG).show();
        }
    }

    public void SelectVideo() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("video/*");
        startActivityForResult(intent, RESULT_PICK_VIDEO);
    }

    /**
     * Creates an empty, uniquely named file in the app's external Pictures directory for the
     * camera to fill. It is used both for jpg photos and for mp4 videos.
     */
    private File CreateMediaFile(String type) throws IOException {
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "RMS_RC_" + timeStamp;
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile inserts generated digits between prefix and suffix, so two captures in
        // the same second still get distinct names, shaped like
        // RMS_RC_<yyyyMMdd_HHmmss><digits>.jpg. A null directory falls back to the system temp
        // directory, and an unwritable one throws IOException.
        File mediaFile = File.createTempFile(
                imageFileName,  /* prefix */
                "." + type,         /* suffix */
                storageDir      /* directory */
        );

        // Remember the file path for the activity result
        mNewMediaPath = mediaFile.getAbsolutePath();
        return mediaFile;
    }

    /*=================*/
    /* Handling Result */
    /*=================*/

    //region RecipeStepRequest
    private class RecipeStepRequest extends AsyncTask<String, String, String> {
        //load server host URL
        final String SERVER_URL = context.getString(R.string.apiURL) + "recipesteps/" + mStepId;
        /**
         * Field initializers run before the constructor body, so these read the context held
         * before the constructor stores the activity. SERVER_URL fixes mStepId at creation time.
         */
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = ((AppCompatActivity) ActivityManageRecipeForm_Step_Manage.this).getString(R.string.loading) + "...";
        private ProgressDialog dialog;

        /**
         * Stores the activity in the shared static so the ProgressDialog is built with an activity
         * context, which a dialog needs to show its window.
         */
        RecipeStepRequest(Activity activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        //show loading indicator
        @Override
        protected void onPreExecute() {
            // Indeterminate and non-cancelable, so the user cannot act on the form until
            // onPostExecute dismisses it.
            this.dialog.setIndeterminate(true);
            this.dialog.setMessage(DIALOG_MSG);
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.show();
        }

        //dismiss loading indicator
        @Override
        protected void onPostExecute(final String result) {
            // isDestroyed is the activity's method. Dismissal is skipped once the activity is
            // gone.
            if (!isDestroyed() && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }

        //load the step from the server in the background
        @Override
        protected String doInBackground(String... params) {
            // Results never travel through the return value. Each branch calls a handler that
            // posts to the UI thread, and null goes to onPostExecute, which only closes the
            // dialog. Those handlers may run before or after that dismissal.
            HttpClient httpClient = new DefaultHttpClient();
            try {
                //create HTTP client

                //build the GET request
                HttpGet httpGet = new HttpGet(SERVER_URL);
                httpGet.setHeader("Authorization", "basic " + TOKEN);

                //send the request and wait for the response
                HttpResponse httpResponse = httpClient.execute(httpGet);

                //Read the message from server (message = JSON data)
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();
                InputStream inputStream = httpEntity.getContent();
                InputStreamReader streamReader = new InputStreamReader(inputStream);

                Gson gson = new GsonBuilder().create();

                // Only status 200 is parsed as a step; any other status is read as an error
                // object. A null parse, such as from an empty body, reports "Empty response".
                // Network or JSON exceptions land in the catch, where the message may be null.
                if (statusLine.getStatusCode() == 200) {
                    //convert JSON to step object
                    JsonStepObject resObj = gson.fromJson(streamReader, JsonStepObject.class);
                    if (resObj != null) onPostSuccess(resObj);
                    else onPostFailure("Empty response");
                } else {
                    JsonErrorObject resObj = gson.fromJson(streamReader, JsonErrorObject.class);
                    onPostFailure(resObj);
                }

                //close input stream
                inputStream.close();
            } catch (Exception e) {
                onPostFailure(e.getMessage());
            } finally {
                // Shutting down the connection manager in finally releases the connection on every
                // path, including exceptions.
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * Copies the loaded step into fields and views. A null type or path becomes an empty string,
     * so the equals checks below cannot throw and Save sends empty values.
     */
    private void onPostSuccess(final JsonStepObject resObj) {
        // Runs the update on the UI thread
        ActivityManageRecipeForm_Step_Manage.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //update display
                mStepIndex = resObj.step;
                mStepName = resObj.name;
                mStepDesc = resObj.description;
                mStepExtraDesc = resObj.extraDescription;
                mCurrMediaType = resObj.attachmentType;
                mCurrMediaPath = resObj.attachmentLocation;
                mThumbnail = resObj.thumbnail;

                if (mCurrMediaType == null) {
                    mCurrMediaType = "";
                }
                if (mCurrMediaPath == null) {
                    mCurrMediaPath = "";
                }

                _stepName.setText(mStepName);
                _stepDesc.setText(mStepDesc);
                _stepExtraDesc.setText(mStepExtraDesc);

                HelperPrefs h = new HelperPrefs(context);
                String SERVER_URL = "";
                // SERVERMODE picks the media base URL: 0 uses localURL and 1 uses blobURL. Any
                // other value leaves it empty, so the image source is loaded as it is.
                if (h.GetPrefFloat("SERVERMODE") == 0) {
                    SERVER_URL = context.getString(R.string.localURL);
                } else if (h.GetPrefFloat("SERVERMODE") == 1) {
                    SERVER_URL = context.getString(R.string.blobURL);
                }

                // The placeholder goes in first, so no earlier image remains when the media is a
                // video, is pending or is missing.
                Picasso.get()
                        .load(R.drawable.empty_placeholder)
                        .resize(sizeW, sizeH)
                        .centerCrop()
                        .into(_stepImage);

                if (mCurrMediaPath != null) {
                    _mediaFilenameCurrent.setText(mCurrMediaPath);

                    if (mCurrMediaType.equals("image")) {
                        _stepImage.setVisibility(View.VISIBLE);
                        _stepVideo.setVisibility(View.GONE);

                        // HelperImage chooses the source. An empty string shows the placeholder,
                        // "UPLOADING" shows the pending picture, and anything else is a path
                        // appended to the base URL.
                        String imgSrc = HelperImage.CheckConditionImage(context, resObj);
                        switch (imgSrc) {
                            case "":
                                Picasso.get()
                                        .load(R.drawable.empty_placeholder)
                                        .resize(sizeW, sizeH)
                                        .centerCrop()
                                        .into(_stepImage);
                                break;
                            case "UPLOADING":
                                Picasso.get()
                                        .load(R.drawable.image_pending)
                                        .placeholder(R.drawable.empty_placeholder)
                                        .resize(sizeW, sizeH)
                                        .centerCrop()
                                        .into(_stepImage);
                                break;
                            default:
                                Picasso.get()
                                        .load(SERVER_URL + imgSrc)
                                        .placeholder(R.drawable.empty_placeholder)
                                        .resize(sizeW, sizeH)
                                        .centerCrop()
                                        .into(_stepImage);
                                break;
                        }
                    } else if (mCurrMediaType.equals("video")) {
                        // A video still uploading is shown as a pending picture in the image view.
                        // Otherwise the video view plays resObj.vimeoVideoUrl directly, not the
                        // base URL plus a path.
                        String vidSrc = HelperImage.CheckConditionVideo(context, resObj);
                        switch (vidSrc) {
                            case "UPLOADING":
                                _stepImage.setVisibility(View.VISIBLE);
                                _stepVideo.setVisibility(View.GONE);

                                Picasso.get()
                                        .load(R.drawable.video_pending)
                                        .placeholder(R.drawable.empty_placeholder)
                                        .resize(sizeW, sizeH)
                                        .centerCrop()
                                        .into(_stepImage);
                                break;
                            default:
                                _stepImage.setVisibility(View.GONE);
                                _stepVideo.setVisibility(View.VISIBLE);

                                _stepVideo.setVideoPath(resObj.vimeoVideoUrl);
                                _stepVideo.seekTo(1);
                                break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Load failure with a plain message. String.valueOf turns a null exception message into "null"
     * for the log, and string concatenation shows it the same way in the toast.
     */
    private void onPostFailure(final String errorMessage) {
        // Runs the update on the UI thread
        ActivityManageRecipeForm_Step_Manage.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, ActivityManageRecipeForm_Step_Manage.this.getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure(final JsonErrorObject resObj) {
        // Runs the update on the UI thread
        ActivityManageRecipeForm_Step_Manage.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Guards against a body that parsed to null or has no message, so the toast then
                // shows only its prefix.
                String message = (resObj != null && resObj.message != null) ? resObj.message : "";
                Log.e(TAG, message);
                Toast.makeText(context, ActivityManageRecipeForm_Step_Manage.this.getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }
    //endregion

    //region CreateStepRequest
    private class CreateStepRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);

        //load server host URL
        public final String SERVER_URL = context.getString(R.string.apiURL) + "recipesteps/";
        /**
         * As in the load task, these initializers run before the constructor stores the activity
         * in context. The URL has no id because the server assigns one.
         */
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = "Saving...";

        //setup loading indicator
        private ProgressDialog dialog;

        public CreateStepRequest(ActivityManageRecipeForm_Step_Manage activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        //show loading indicator
        @Override
        protected void onPreExecute() {
            this.dialog.setIndeterminate(true);
            this.dialog.setMessage(DIALOG_MSG);
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.show();
        }

        //dismiss loading indicator
        @Override
        protected void onPostExecute(final String result) {
            if (!isDestroyed() && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }

        //send the new step to the server and handle the response
        @Override
        protected String doInBackground(String... params) {
            // POSTs a new step as a form. params[0] and params[1] carry the attachment type and
            // location from Save; everything else is read from fields. The list's initial capacity
            // of 2 only sizes the array, which grows to hold all seven pairs.
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httpPost = new HttpPost(SERVER_URL);
                //set session token
                httpPost.setHeader("Authorization", "basic " + TOKEN);

                //build the form fields
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("recipeId", mRecipeId));
                nameValuePairs.add(new BasicNameValuePair("step", mStepIndex));
                nameValuePairs.add(new BasicNameValuePair("name", mStepName));
                nameValuePairs.add(new BasicNameValuePair("description", mStepDesc));
                nameValuePairs.add(new BasicNameValuePair("extraDescription", mStepExtraDesc));
                nameValuePairs.add(new BasicNameValuePair("attachmentType", params[0]));
                nameValuePairs.add(new BasicNameValuePair("attachmentLocation", params[1]));
                // The form is encoded as UTF-8, so names and descriptions with non-ASCII
                // characters are sent intact.
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpResponse httpResponse = httpClient.execute(httpPost);

                //Get response
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();
                InputStream inputStream = httpEntity.getContent();
                InputStreamReader streamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == 200) {
                    //created successfully
                    JsonAzureSasTokenObject resObj = gson.fromJson(streamReader, JsonAzureSasTokenObject.class);
                    // The response is parsed as JsonAzureSasTokenObject. Only its id is used by
                    // the handler, and params[1] is passed on as the blob destination.
                    if (resObj != null) onPostSuccess(resObj, params[1]);
                    else onPostFailure1("Empty response");
                } else { //creation failed
                    JsonErrorObject resObj = gson.fromJson(streamReader, JsonErrorObject.class);
                    onPostFailure1(resObj);
                }

                //close input stream
                inputStream.close();
            } catch (Exception e) {
                onPostFailure1(e.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * Shared by create and update. It stores the server's id, starts the background upload if
     * media is pending, and leaves with result -1. The pending fields are cleared only after the
     * intent has taken the path.
     */
    private void onPostSuccess(final JsonAzureSasTokenObject resObj, final String azurePath) {
        // Runs the update on the UI thread
        ActivityManageRecipeForm_Step_Manage.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStepId = resObj.id;

                if (!mNewMediaPath.equals("")) {
                    //upload the new media in the background
                    Intent pushIntent = new Intent(ActivityManageRecipeForm_Step_Manage.this, RmsBackgroundUploadService.class);
                    // The service receives a notification id from HelperMisc.GetRandomNumber, plus
                    // the owning step id and type, the local file and the blob path chosen in
                    // Save.
                    pushIntent.putExtra("notifyId", HelperMisc.GetRandomNumber());
                    pushIntent.putExtra("objectId", mStepId);
                    pushIntent.putExtra("objectType", "recipestep");
                    pushIntent.putExtra("mediaPath", mNewMediaPath);
                    pushIntent.putExtra("azurePath", azurePath);
                    startService(pushIntent);

                    Toast.makeText(ActivityManageRecipeForm_Step_Manage.this, "Recipe Step created successfully. Media will be uploaded in the background.", Toast.LENGTH_SHORT).show();
                    mNewMediaPath = "";
                    mNewMediaType = "";
                } else {
                    Toast.makeText(ActivityManageRecipeForm_Step_Manage.this, "Recipe Step created successfully!", Toast.LENGTH_SHORT).show();
                }

                //Back to STEP view
                GoBack(false);
            }
        });
    }

    /**
     * Creation failure logs and toasts with its own prefix. The activity stays open with the form
     * intact, so Save can be tried again.
     */
    private void onPostFailure1(final String errorMessage) {
        // Runs the update on the UI thread
        ActivityManageRecipeForm_Step_Manage.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, "Step creation failed.\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure1(final JsonErrorObject resObj) {
        // Runs the update on the UI thread
        ActivityManageRecipeForm_Step_Manage.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = (resObj != null && resObj.message != null) ? resObj.message : "";
                Log.e(TAG, message);
                Toast.makeText(context, "Step creation failed.\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }
    //endregion

    //region UpdateStepRequest
    private class UpdateStepRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);

        //load server host URL
        public final String SERVER_URL = context.getString(R.string.apiURL) + "recipesteps/" + mStepId;
        /**
         * The URL ends with the mStepId held when Save creates the task, and the PUT also sends
         * that id in the body.
         */
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = ((AppCompatActivity) ActivityManageRecipeForm_Step_Manage.this).getString(R.string.updating) + "...";

        //setup loading indicator
        private ProgressDialog dialog;

        public UpdateStepRequest(ActivityManageRecipeForm_Step_Manage activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        //show loading indicator
        @Override
        protected void onPreExecute() {
            this.dialog.setIndeterminate(true);
            this.dialog.setMessage(DIALOG_MSG);
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.show();
        }

        //dismiss loading indicator
        @Override
        protected void onPostExecute(final String result) {
            if (!isDestroyed() && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }

        //send the updated step to the server and handle the response
        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                // Same form as creation plus the id. A non-200 body is passed on as raw text by
                // HelperIO rather than parsed as JSON.
                HttpPut httpPut = new HttpPut(SERVER_URL);
                //set session token
                httpPut.setHeader("Authorization", "basic " + TOKEN);

                //build the form fields
                List<NameValuePair> nameValuePairs = new ArrayList<>(2);
                nameValuePairs.add(new BasicNameValuePair("recipeId", mRecipeId));
                nameValuePairs.add(new BasicNameValuePair("id", mStepId));
                nameValuePairs.add(new BasicNameValuePair("step", mStepIndex));
                nameValuePairs.add(new BasicNameValuePair("name", mStepName));
                nameValuePairs.add(new BasicNameValuePair("description", mStepDesc));
                nameValuePairs.add(new BasicNameValuePair("extraDescription", mStepExtraDesc));
                nameValuePairs.add(new BasicNameValuePair("attachmentType", params[0]));
                nameValuePairs.add(new BasicNameValuePair("attachmentLocation", params[1]));
                httpPut.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpResponse httpResponse = httpClient.execute(httpPut);

                //Get response
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();
                InputStream inputStream = httpEntity.getContent();
                InputStreamReader streamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == 200) {
                    //update successfully
                    JsonAzureSasTokenObject resObj = gson.fromJson(streamReader, JsonAzureSasTokenObject.class);
                    // Success goes through the same onPostSuccess as creation. It overwrites
                    // mStepId with resObj.id, starts any pending upload and goes back.
                    if (resObj != null) onPostSuccess(resObj, params[1]);
                    else onPostFailure2("Empty response");
                } else { //update failed
                    onPostFailure2(HelperIO.GetHttpResponseText(streamReader));
                }

                //close input stream
                inputStream.close();
            } catch (Exception e) {
                onPostFailure2(e.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * Update failure only logs and toasts, leaving the form and the pending media in place.
     */
    private void onPostFailure2(final String errorMessage) {
        // Runs the update on the UI thread
        ActivityManageRecipeForm_Step_Manage.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, "Step update failed.\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }
    //endregion

    //region DeleteStepRequest
    private class DeleteStepRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);

        //load server host URL
        public final String SERVER_URL = context.getString(R.string.apiURL) + "recipesteps/" + mStepId;
        /**
         * Same initializer order as the other tasks. The URL targets the step loaded on entry,
         * since Delete is reached only from the menu.
         */
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = "Deleting...";

        //setup loading indicator
        private ProgressDialog dialog;

        public DeleteStepRequest(Activity activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        //show loading indicator
        @Override
        protected void onPreExecute() {
            this.dialog.setIndeterminate(true);
            this.dialog.setMessage(DIALOG_MSG);
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.show();
        }

        //dismiss loading indicator
        @Override
        protected void onPostExecute(final String result) {
            if (!isDestroyed() && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }

        //delete the step on the server and handle the response
        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                // DELETE by id with no body, where only the status matters. 200 reports success,
                // and any other status shows the raw body text.
                HttpDelete httpDelete = new HttpDelete(SERVER_URL);
                //set session token
                httpDelete.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse httpResponse = httpClient.execute(httpDelete);

                //Get response
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();
                InputStream inputStream = httpEntity.getContent();
                InputStreamReader streamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == 200) {
                    //delete successfully
                    onPostSuccess3();
                } else { //delete failed
                    onPostFailure3(HelperIO.GetHttpResponseText(streamReader));
                }

                //close input stream
                inputStream.close();
            } catch (Exception e) {
                onPostFailure3(e.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    private void onPostFailure3(final String errorMessage) {
        // Runs the update on the UI thread
        ActivityManageRecipeForm_Step_Manage.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, "Step deletion failed.\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * After deletion the activity closes with result -1, the same code the caller sees after a
     * save.
     */
    private void onPostSuccess3() {
        // Runs the update on the UI thread
        ActivityManageRecipeForm_Step_Manage.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ActivityManageRecipeForm_Step_Manage.this, "Step deleted successfully!", Toast.LENGTH_SHORT).show();

                //Back to STEP view
                GoBack(false);
            }
        });
    }
    //endregion

    private boolean validate() {
        boolean valid = true;

        return valid;
    }
}
