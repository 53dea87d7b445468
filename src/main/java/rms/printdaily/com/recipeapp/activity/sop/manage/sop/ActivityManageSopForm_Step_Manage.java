/*
 * Screen that creates, edits or deletes one step of an S.O.P through a REST endpoint, with an
 * optional image or video attached. On open it reads sopId, stepId and stepIndex from the intent,
 * and a non-empty stepId starts a GET whose result fills the form and the media preview. Capturing
 * or picking media only records a local path until Save. Save then writes the server record with a
 * computed blob path and, on success, starts a background service that uploads the local file.
 * Each network call runs in an AsyncTask whose worker thread posts its outcome through
 * runOnUiThread callbacks, and a successful save or delete finishes the activity with a result for
 * the caller.
 */
package rms.printdaily.com.recipeapp.activity.sop.manage.sop;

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
import org.apache.http.HttpStatus;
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
 * Holds the form state shared between the UI thread and the request tasks: doInBackground reads
 * the m* strings when building request bodies, so Save copies the edit texts into them before
 * starting a task.
 */
public class ActivityManageSopForm_Step_Manage extends AppCompatActivity {
    EditText _stepName = null;
    EditText _stepDesc = null;
    EditText _stepExtraDesc = null;
    TextView _mediaFilenameCurrent = null;
    ImageView _stepImage = null;
    VideoView _stepVideo = null;
    Button _cameraButton = null;
    Button _videoButton = null;

    /**
     * Size of the most recently chosen media in whole megabytes, truncated by integer division.
     */
    int mFileSize = 0;
    /**
     * Static and reassigned: every request task's constructor points it at this activity so its
     * dialog can be built, and onDestroy puts it back to the application context.
     */
    private static Context context;
    /**
     * An empty mStepId means a new step; this decides the title, the back behaviour and whether
     * Save posts or puts.
     */
    String mSopId = "", mStepId = "", mStepIndex = "", mStepName = "", mStepDesc = "", mStepExtraDesc = "";
    /**
     * mCurrMedia* describe the attachment already stored on the server, mNewMedia* a captured or
     * picked local file not yet uploaded; an empty mNewMediaPath means no new media.
     */
    String mCurrMediaType = "", mCurrMediaPath = "", mThumbnail = "", mNewMediaType = "", mNewMediaPath = "";

    /**
     * Preview box for Picasso: resize followed by centerCrop covers 527 by 300 and trims the
     * overflow, so a 1000 by 1000 photo is scaled to 527 by 527 and cut to its middle 300 rows.
     */
    int sizeW = 527, sizeH = 300;
    private static final String TAG = "ManageSopStepManage";
    private static final int RECOVERY_REQUEST = 1;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell the
     * four media sources apart.
     */
    private static final int RESULT_IMAGE_CAP = 3;
    private static final int RESULT_PICK_IMAGE = 4;
    private static final int RESULT_VIDEO_CAP = 5;
    private static final int RESULT_PICK_VIDEO = 6;

    public ActivityManageSopForm_Step_Manage() {
        // Runs during construction, before onCreate has set any content view.
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_manage_sop_form_step_manage);
        // Application context until a request task replaces it with this activity.
        context = getApplicationContext();

        setContentView(R.layout.activity_manage_sop_form_step_manage);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Controls must be bound before InitData, because the GET it may start writes into these
        // views when it returns.
        InitControls();
        InitData();
        // Restores the capture target path when the activity was recreated while the camera app
        // was in front; without it a capture result would find an empty path.
        if (savedInstanceState != null) {
            mNewMediaPath = savedInstanceState.getString("mNewMediaPath", "");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved because capture intents write to the file made by CreateMediaFile and return no
        // path, so this field is the only record of where the photo or video went.
        outState.putString("mNewMediaPath", mNewMediaPath);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For the two capture codes the path was set by CreateMediaFile before launch; for the two
        // pick codes it comes from the returned content URI.
        if (requestCode == RESULT_IMAGE_CAP && resultCode == RESULT_OK) {
            _stepImage.setVisibility(View.VISIBLE);
            _stepVideo.setVisibility(View.GONE);
            mNewMediaType = "image";
            File imgFile = new File(mNewMediaPath);
            // Bytes to whole megabytes: a 5,500,000 byte file gives 5,500,000 / 1024 = 5371, then
            // 5371 / 1024 = 5.
            mFileSize = Integer.parseInt(String.valueOf(imgFile.length() / 1024 / 1024));
            Picasso.get().load(imgFile).resize(sizeW, sizeH).centerCrop().into(_stepImage);
        }
        else if (requestCode == RESULT_PICK_IMAGE && resultCode == RESULT_OK) {
            _stepImage.setVisibility(View.VISIBLE);
            _stepVideo.setVisibility(View.GONE);
            mNewMediaType = "image";
            // Gallery results deliver a content URI, resolved here to a file path so that
            // File.length and Picasso can use it.
            mNewMediaPath = getRealPathFromURI(data.getData());
            File imgFile = new File(mNewMediaPath);
            mFileSize = Integer.parseInt(String.valueOf(imgFile.length() / 1024 / 1024));
            Picasso.get().load(imgFile).resize(sizeW, sizeH).centerCrop().into(_stepImage);
        }
        else if (requestCode == RESULT_VIDEO_CAP && resultCode == RESULT_OK) {
            _stepImage.setVisibility(View.GONE);
            _stepVideo.setVisibility(View.VISIBLE);
            mNewMediaType = "video";
            File videoFile = new File(mNewMediaPath);
            mFileSize = Integer.parseInt(String.valueOf(videoFile.length() / 1024 / 1024));
            _stepVideo.setVideoPath(mNewMediaPath);
            // Seeking to 1 ms makes the VideoView show a frame instead of staying blank until
            // playback.
            _stepVideo.seekTo( 1 );
        }
        else if (requestCode == RESULT_PICK_VIDEO && resultCode == RESULT_OK) {
            _stepImage.setVisibility(View.GONE);
            _stepVideo.setVisibility(View.VISIBLE);
            mNewMediaType = "video";
            mNewMediaPath = getRealPathFromURI(data.getData());
            File videoFile = new File(mNewMediaPath);
            mFileSize = Integer.parseInt(String.valueOf(videoFile.length() / 1024 / 1024));
            _stepVideo.setVideoPath(mNewMediaPath);
            _stepVideo.seekTo( 1 );
        }
        else if (requestCode == RESULT_IMAGE_CAP || requestCode == RESULT_VIDEO_CAP) {
            // A cancelled capture leaves the file from CreateMediaFile empty, so nothing is kept
            // to upload.
            mNewMediaPath = "";
        }
    }

    @Override
    protected void onDestroy() {
        // Resets the shared static only when it still refers to this activity, so a finished
        // activity is not kept reachable through it.
        if (context == this) context = getApplicationContext();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A new step leaves at once with RESULT_OK; an existing step asks first and, if confirmed,
        // returns RESULT_CANCELED.
        if (mStepId.equals("")) {
            GoBack(false);
        }
        else {
            Discard();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_manage_recipe_form_step_manage, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Save and Delete run asynchronously; the activity finishes only from their success
        // callbacks, and super's result is returned for every item.
        switch (id) {
            case R.id.action_save:
                Save();
                break;
            case R.id.action_delete:
                Delete();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    private void InitControls() {
        _stepName = (EditText) findViewById(R.id.txt_step_name);
        _stepDesc = (EditText) findViewById(R.id.txt_step_description);
        _stepExtraDesc = (EditText) findViewById(R.id.txt_step_extra_description);
        _mediaFilenameCurrent = (TextView) findViewById(R.id.txt_media_filename_current);
        _stepImage = (ImageView) findViewById(R.id.image_step);
        _stepVideo = (VideoView) findViewById(R.id.video_player);
        _cameraButton = (Button) findViewById(R.id.btn_camera);
        _videoButton = (Button) findViewById(R.id.btn_video);

        // The controller gives the VideoView play, pause and seek controls anchored to it.
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(_stepVideo);
        _stepVideo.setMediaController(mediaController);

        // Each button opens a chooser between capturing new media and picking an existing file.
        _cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowImageDialog();
            }
        });
        _videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowVideoDialog();
            }
        });

        hideSoftKeyboard();
    }

    private void InitData() {
        // Precondition: the starting intent must carry stepId, as an empty string for a new step;
        // sopId and stepIndex are sent unchanged in create and update bodies.
        Bundle b = getIntent().getExtras();
        mSopId = b.getString("sopId");
        mStepId = b.getString("stepId");
        mStepIndex = b.getString("stepIndex");

        if (mStepId.equals("")) {
            setTitle("New Step");
        }
        else {
            setTitle("Edit Step");
            // Only an existing step is fetched; the GET fills the fields and the current media
            // preview.
            new SopStepRequest(ActivityManageSopForm_Step_Manage.this).execute();
        }
    }

    private void GoBack(Boolean isDiscard) {
        // isDiscard selects RESULT_CANCELED; every other exit reports RESULT_OK.
        int result = RESULT_OK;
        if (isDiscard) result = RESULT_CANCELED;

        // When hosted inside a parent activity the result is set on the parent, otherwise on this
        // one; the starting intent is handed back as the result data.
        if (this.getParent() == null) {
            setResult(result, getIntent());
        } else {
            this.getParent().setResult(result, getIntent());
        }
        finish();
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Without a focused view there is no window token whose keyboard could be closed.
        if(getCurrentFocus()!=null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void Save() {
        hideSoftKeyboard();
        if (validate()) {
            // Copied into fields because the request tasks read these fields on their worker
            // thread instead of taking them as parameters.
            mStepName = _stepName.getText().toString();
            mStepDesc = _stepDesc.getText().toString();
            mStepExtraDesc = _stepExtraDesc.getText().toString();
            // With no new media, the server path shown in this label is sent back unchanged, and
            // mCurrMediaType keeps the type loaded by the GET.
            mCurrMediaPath = _mediaFilenameCurrent.getText().toString();

            // New media: the server record gets the blob path now, while the file itself is
            // uploaded later by the background service once the save succeeds.
            if (!mNewMediaPath.equals("")) {
               HelperAzure azure = new HelperAzure(this, context);
                // Returns before any request, so when the quota is used up nothing is saved, text
                // changes included.
                if (azure.IsExceedQuota()) {
                    Toast.makeText(context, "Uploading new media is not possible as the Cloud Storage Quota has been used up. Please contact your admiminstrator for more info.", Toast.LENGTH_LONG).show();
                    return;
                }
                else {
                    // The computed blob path replaces the current one and is also passed as
                    // params[1], which the success callback forwards to the upload service as
                    // azurePath.
                    mCurrMediaPath = azure.GetAzureBlobFilePath("sopstep", mNewMediaPath);
                    mCurrMediaType = mNewMediaType;
                }
            }

            // Both tasks take the media type as params[0] and the media path as params[1].
            if (mStepId.equals("")) {
                new CreateStepRequest(ActivityManageSopForm_Step_Manage.this).execute(mCurrMediaType, mCurrMediaPath);
            }
            else {
                new UpdateStepRequest(ActivityManageSopForm_Step_Manage.this).execute(mCurrMediaType, mCurrMediaPath);
            }
        }
    }

    private void Delete() {
        hideSoftKeyboard();
        // Only the positive button sends the DELETE; the negative button has a null listener and
        // just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setIcon(R.drawable.ic_back)
            .setTitle("Delete Step")
            .setMessage("Confirm delete this Step?")
            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    new DeleteStepRequest(ActivityManageSopForm_Step_Manage.this).execute();
                }
            })
            .setNegativeButton(getString(R.string.no), null);
        builder.show();
    }

    private void Discard() {
        hideSoftKeyboard();
        // Confirming leaves through GoBack(true), dropping unsaved edits and any picked but unsent
        // media.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setIcon(R.drawable.ic_back)
            .setTitle("Back To Step List")
            .setMessage(getString(R.string.are_you_sure_you_want_to_leave) + "\n" + getString(R.string.any_unsaved_changes_will_be_discarded))
            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    GoBack(true);
                }
            })
            .setNegativeButton(getString(R.string.no), null);
        builder.show();
    }

    private boolean validate() {
        // Always true, so Save never stops on field content.
        boolean valid = true;
        return valid;
    }

    private String getRealPathFromURI(Uri contentUri) {
        String result;
        // Queries the content provider for the URI; the file path comes from the DATA column of
        // the first row.
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            result = contentUri.getPath();
        }
        else {
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            // Null when the DATA column is absent (index -1) or the cursor has no rows; both cases
            // then fall back to the URI's own path.
            result = idx >= 0 && cursor.moveToFirst() ? cursor.getString(idx) : null;
            cursor.close();
            if (result == null) result = contentUri.getPath();
        }
        return result;
    }

    private void ShowImageDialog() {
        // Icon and label of each option do the same thing, and the dialog is dismissed before
        // launching so it is not still open on return.
        final Dialog dialog = new Dialog(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        dialog.setContentView(R.layout.dialog_camera_gallery);
        dialog.setTitle(getString(R.string.select_an_option));

        ImageView cameraButton = (ImageView) dialog.findViewById(R.id.button_camera);
        ImageView galleryButton = (ImageView) dialog.findViewById(R.id.button_gallery);
        TextView cameraText = (TextView) dialog.findViewById(R.id.button_camera_text);
        TextView galleryText = (TextView) dialog.findViewById(R.id.button_gallery_text);

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                StartCamera();
            }
        });
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SelectImage();
            }
        });
        cameraText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                StartCamera();
            }
        });
        galleryText.setOnClickListener(new View.OnClickListener() {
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
        // resolveActivity returns null when no installed app handles image capture, and then only
        // a toast is shown.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                // Creates the empty target file and, as a side effect, sets mNewMediaPath, which
                // onActivityResult reads for RESULT_IMAGE_CAP.
                photoFile = CreateMediaFile("jpg");
            }
            catch (IOException ex) {
                // On failure photoFile stays null, so the check below skips launching the camera.
                Toast.makeText(context, "StartCamera Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            }
            if (photoFile != null) {
                // The camera app gets a content URI from FileProvider rather than a raw file path;
                // the authority string must match the provider declared in the manifest.
                Uri photoURI = FileProvider.getUriForFile(this, "rms.printdaily.com.recipeapp", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, RESULT_IMAGE_CAP);
            }
        }
        else {
            Toast.makeText(context, getString(R.string.camera_is_busy_now), Toast.LENGTH_LONG).show();
        }
    }

    public void SelectImage() {
        // ACTION_PICK with an image MIME type lets the user choose an existing image; the answer
        // arrives as RESULT_PICK_IMAGE carrying a content URI.
        Intent galleryIntent = new Intent(Intent.ACTION_PICK);
        galleryIntent.setType("image/*");
        startActivityForResult(galleryIntent, RESULT_PICK_IMAGE);
    }

    private void ShowVideoDialog() {
        // Same chooser as ShowImageDialog, with the video layout and the video capture and pick
        // actions.
        final Dialog dialog = new Dialog(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        dialog.setContentView(R.layout.dialog_video_gallery);
        dialog.setTitle(getString(R.string.select_an_option));

        ImageView cameraButton = (ImageView) dialog.findViewById(R.id.button_camera);
        ImageView galleryButton = (ImageView) dialog.findViewById(R.id.button_gallery);
        TextView cameraText = (TextView) dialog.findViewById(R.id.button_camera_text);
        TextView galleryText = (TextView) dialog.findViewById(R.id.button_gallery_text);

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                StartVideo();
            }
        });
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SelectVideo();
            }
        });
        cameraText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                StartVideo();
            }
        });
        galleryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SelectVideo();
            }
        });
        dialog.show();
    }

    private void StartVideo() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
            File videoFile = null;
            try {
                // Sets mNewMediaPath to the new .mp4 file that onActivityResult reads for
                // RESULT_VIDEO_CAP.
                videoFile = CreateMediaFile("mp4");
            }
            catch (IOException ex) {
                Toast.makeText(context, "StartVideo Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            }
            if (videoFile != null) {
                Uri videoURI = FileProvider.getUriForFile(this, "rms.printdaily.com.recipeapp", videoFile);
                takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoURI);
                // 1 asks the capture app for its high quality setting.
                takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                startActivityForResult(takeVideoIntent, RESULT_VIDEO_CAP);
            }
        }
        else {
            Toast.makeText(context, getString(R.string.camera_is_busy_now), Toast.LENGTH_LONG).show();
        }
    }

    public void SelectVideo() {
        // Video counterpart of SelectImage, answered as RESULT_PICK_VIDEO.
        Intent galleryIntent = new Intent(Intent.ACTION_PICK);
        galleryIntent.setType("video/*");
        startActivityForResult(galleryIntent, RESULT_PICK_VIDEO);
    }

    private File CreateMediaFile(String inType) throws IOException {
        // createTempFile puts random digits between prefix and suffix, so two captures in the same
        // second still get distinct names: RMS_RC_, the timestamp, digits, then .jpg or .mp4.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "RMS_RC_" + timeStamp;
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File mediaFile = File.createTempFile(imageFileName, "." + inType, storageDir);
        // This field, not the returned File, is what onActivityResult and onSaveInstanceState rely
        // on later.
        mNewMediaPath = mediaFile.getAbsolutePath();
        return mediaFile;
    }

    /**
     * Called from SopStepRequest's worker thread, so the work is posted to the UI thread because
     * it touches views.
     */
    private void onPostSuccess(final JsonStepObject resObj) {
        runOnUiThread(new Runnable() {
            public void run() {
                mStepIndex = resObj.step;
                mStepName = resObj.name;
                mStepDesc = resObj.description;
                mStepExtraDesc = resObj.extraDescription;
                mCurrMediaType = resObj.attachmentType;
                mCurrMediaPath = resObj.attachmentLocation;
                mThumbnail = resObj.thumbnail;

                // Handle null values
                if (mCurrMediaType == null) mCurrMediaType = "";
                if (mCurrMediaPath == null) mCurrMediaPath = "";

                // An empty type matches neither media branch below, so only the placeholder is
                // shown.
                _stepName.setText(mStepName);
                _stepDesc.setText(mStepDesc);
                _stepExtraDesc.setText(mStepExtraDesc);

                HelperPrefs h = new HelperPrefs(context);
                // Server mode picks the media URL prefix: 0 uses the local URL resource, 1 the
                // blob URL resource, and any other value leaves the prefix empty.
                float pref_server_mode = h.GetPrefFloat("SERVERMODE");
                String media_url_prepend = "";
                if (pref_server_mode == 0.0F) media_url_prepend = context.getString(R.string.localURL);
                else if (pref_server_mode == 1.0F) media_url_prepend = context.getString(R.string.blobURL);

                // Load placeholder first
                Picasso.get().load(R.drawable.sop_empty_placeholder).resize(sizeW, sizeH).centerCrop().into(_stepImage);

                if (mCurrMediaPath != null) {
                    // The stored path is shown in this label so Save can send it back when no new
                    // media is chosen.
                    _mediaFilenameCurrent.setText(mCurrMediaPath);
                    if (mCurrMediaType.equals("image")) {
                        _stepImage.setVisibility(View.VISIBLE);
                        _stepVideo.setVisibility(View.GONE);
                        // The helper's result picks the branch: empty shows the placeholder,
                        // "UPLOADING" shows the pending drawable, anything else is a path appended
                        // to the server prefix.
                        String conditionalImage = HelperImage.CheckConditionImage(context, resObj);
                        switch (conditionalImage) {
                            case "":
                                Picasso.get().load(R.drawable.sop_empty_placeholder).resize(sizeW, sizeH).centerCrop().into(_stepImage);
                                break;
                            case "UPLOADING":
                                Picasso.get().load(R.drawable.image_pending).placeholder(R.drawable.sop_empty_placeholder).resize(sizeW, sizeH).centerCrop().into(_stepImage);
                                break;
                            default:
                                Picasso.get().load(media_url_prepend + conditionalImage).placeholder(R.drawable.sop_empty_placeholder).resize(sizeW, sizeH).centerCrop().into(_stepImage);
                                break;
                        }
                    }
                    else if (mCurrMediaType.equals("video")) {
                        // Only "UPLOADING" is special for video, shown as a pending image; any
                        // other result plays resObj.vimeoVideoUrl rather than the returned string.
                        String conditionalVideo = HelperImage.CheckConditionVideo(context, resObj);
                        switch (conditionalVideo) {
                            case "UPLOADING":
                                _stepImage.setVisibility(View.VISIBLE);
                                _stepVideo.setVisibility(View.GONE);
                                Picasso.get().load(R.drawable.video_pending).placeholder(R.drawable.sop_empty_placeholder).resize(sizeW, sizeH).centerCrop().into(_stepImage);
                                break;
                            default:
                                _stepImage.setVisibility(View.GONE);
                                _stepVideo.setVisibility(View.VISIBLE);
                                _stepVideo.setVideoPath(resObj.vimeoVideoUrl);
                                _stepVideo.seekTo( 1 );
                                break;

                        }
                    }
                }
            }
        });
    }

    private void onPostFailure(final JsonErrorObject resObj) {
        // The message is taken before posting; a null error object or message makes the toast end
        // in "null".
        final String message = resObj != null ? resObj.message : null;
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(message));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Overload for exception messages or a plain reason such as "Empty response".
     */
    private void onPostFailure(final String objString) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(objString));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + objString, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shared success handler for create and update; mStepId takes the id returned by the server,
     * which a new step first learns here.
     */
    private void onPostSuccess(final JsonAzureSasTokenObject resObj, final String azurePath) {
        runOnUiThread(new Runnable() {
            public void run() {
                mStepId = resObj.id;
                // Upload only when media was chosen; the service gets the step id, the local file,
                // the blob path already stored on the server and a random notification id.
                if (!mNewMediaPath.equals("")) {
                    Intent rmsBackgroundUploadService = new Intent(ActivityManageSopForm_Step_Manage.this, RmsBackgroundUploadService.class);
                    rmsBackgroundUploadService.putExtra("notifyId", HelperMisc.GetRandomNumber());
                    rmsBackgroundUploadService.putExtra("objectId", mStepId);
                    rmsBackgroundUploadService.putExtra("objectType", "sopstep");
                    rmsBackgroundUploadService.putExtra("mediaPath", mNewMediaPath);
                    rmsBackgroundUploadService.putExtra("azurePath", azurePath);
                    startService(rmsBackgroundUploadService);
                    Toast.makeText(ActivityManageSopForm_Step_Manage.this, "S.O.P Step created successfully. Media will be uploaded in the background.", Toast.LENGTH_SHORT).show();
                    // Cleared once handed to the service so the same file cannot be queued a
                    // second time.
                    mNewMediaPath = "";
                    mNewMediaType = "";
                }
                else {
                    Toast.makeText(ActivityManageSopForm_Step_Manage.this, "S.O.P Step created successfully!", Toast.LENGTH_SHORT).show();
                }
                // Finishes with RESULT_OK after either branch.
                GoBack(false);
            }
        });
    }

    /**
     * The numbered failure handlers differ only in the toast wording: 1 for create, 2 for update,
     * 3 for delete.
     */
    private void onPostFailure1(final JsonErrorObject resObj) {
        final String message = resObj != null ? resObj.message : null;
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(message));
                Toast.makeText(context, "Step creation failed.\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure1(final String objString) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(objString));
                Toast.makeText(context, "Step creation failed.\n" + objString, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure2(final String objString) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(objString));
                Toast.makeText(context, "Step update failed.\n" + objString, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure3(final String objString) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(objString));
                Toast.makeText(context, "Step deletion failed.\n" + objString, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * DELETE succeeded; reports RESULT_OK to the caller and finishes.
     */
    private void onPostSuccess3() {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(ActivityManageSopForm_Step_Manage.this, "Step deleted successfully!", Toast.LENGTH_SHORT).show();
                GoBack(false);
            }
        });
    }

    // SopStepRequest - GET
    private class SopStepRequest extends AsyncTask<String, String, String> {
        /**
         * Field initializers run before the constructor body, so the URL is built with whatever
         * the static context held then, and mStepId is fixed at construction.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "sopsteps/" + mStepId;
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";
        private ProgressDialog dialog;

        SopStepRequest(Activity activity) {
            // The progress dialog needs an activity context; this also leaves the static context
            // pointing at the activity until onDestroy.
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            // Indeterminate and not cancelable, so the user waits until onPostExecute removes it.
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String success) {
            // Skips dismissal when the activity has already been destroyed.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Returns null; results reach the UI only through the onPost callbacks, which post to
            // the UI thread themselves.
            HttpClient client = new DefaultHttpClient();
            try {
                HttpGet get = new HttpGet(SERVER_URL);
                // The token was read from preferences when the task was created.
                get.setHeader("Authorization", "basic " + TOKEN);

                // Execute GET
                HttpResponse response = client.execute(get);
                HttpEntity entity = response.getEntity();

                // Read result
                StatusLine statusLine = response.getStatusLine();
                InputStream inputStream = entity.getContent();
                InputStreamReader reader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                // Gson returns null for an empty body, reported as "Empty response"; a non-200
                // status is parsed as an error object instead.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    JsonStepObject resObj = gson.fromJson(reader, JsonStepObject.class);
                    if (resObj != null)
                        onPostSuccess(resObj);
                    else
                        onPostFailure("Empty response");
                }
                else {
                    JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure(resObj);
                }

                inputStream.close();
            }
            catch (Exception ex) {
                // Any exception, network or parsing, ends in the failure toast with the exception
                // message.
                onPostFailure(ex.getMessage());
            }
            finally {
                // Runs on every outcome, releasing the client's connections.
                client.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    // UpdateStepRequest - PUT
    private class UpdateStepRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);
        /**
         * Targets the existing step by id, captured when Save creates the task.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "sopsteps/" + mStepId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.updating) + "...";
        private ProgressDialog dialog;

        public UpdateStepRequest(ActivityManageSopForm_Step_Manage activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String success) {
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient client = new DefaultHttpClient();
            try {
                HttpPut put = new HttpPut(SERVER_URL);
                put.setHeader("Authorization", "basic " + TOKEN);

                List<NameValuePair> nameValueParams = new ArrayList<NameValuePair>(2);
                nameValueParams.add(new BasicNameValuePair("sopId", mSopId));
                // Unlike the create body, the update body carries the step id.
                nameValueParams.add(new BasicNameValuePair("id", mStepId));
                nameValueParams.add(new BasicNameValuePair("step", mStepIndex));
                nameValueParams.add(new BasicNameValuePair("name", mStepName));
                nameValueParams.add(new BasicNameValuePair("description", mStepDesc));
                nameValueParams.add(new BasicNameValuePair("extraDescription", mStepExtraDesc));
                nameValueParams.add(new BasicNameValuePair("attachmentType", params[0]));
                nameValueParams.add(new BasicNameValuePair("attachmentLocation", params[1]));
                // Form-encoded as UTF-8, so a name such as Mix & bake travels as
                // name=Mix+%26+bake.
                put.setEntity(new UrlEncodedFormEntity(nameValueParams, "UTF-8"));

                // Execute PUT
                HttpResponse response = client.execute(put);
                HttpEntity entity = response.getEntity();

                // Read result
                StatusLine statusLine = response.getStatusLine();
                InputStream inputStream = entity.getContent();
                InputStreamReader reader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    // A 200 reply is read as the object whose id becomes mStepId, and the shared
                    // success handler then starts the upload if needed.
                    JsonAzureSasTokenObject resObj = gson.fromJson(reader, JsonAzureSasTokenObject.class);
                    if (resObj != null)
                        onPostSuccess(resObj, params[1]);
                    else
                        onPostFailure2("Empty response");
                }
                else {
                    // A non-200 body is passed on as raw text rather than parsed as JSON.
                    onPostFailure2(HelperIO.GetHttpResponseText(reader));
                }

                inputStream.close();
            }
            catch (Exception ex) {
                onPostFailure2(ex.getMessage());
            }
            finally {
                client.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    // CreateStepRequest - POST
    private class CreateStepRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);
        /**
         * Posts to the collection without an id; the server's reply supplies it.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "sopsteps/";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = "Saving...";
        private ProgressDialog dialog;

        public CreateStepRequest(ActivityManageSopForm_Step_Manage activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String success) {
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient client = new DefaultHttpClient();
            try {
                HttpPost post = new HttpPost(SERVER_URL);
                post.setHeader("Authorization", "basic " + TOKEN);

                // No id field here: the new step's id comes back in the response.
                List<NameValuePair> nameValueParams = new ArrayList<NameValuePair>(2);
                nameValueParams.add(new BasicNameValuePair("sopId", mSopId));
                nameValueParams.add(new BasicNameValuePair("step", mStepIndex));
                nameValueParams.add(new BasicNameValuePair("name", mStepName));
                nameValueParams.add(new BasicNameValuePair("description", mStepDesc));
                nameValueParams.add(new BasicNameValuePair("extraDescription", mStepExtraDesc));
                nameValueParams.add(new BasicNameValuePair("attachmentType", params[0]));
                nameValueParams.add(new BasicNameValuePair("attachmentLocation", params[1]));
                post.setEntity(new UrlEncodedFormEntity(nameValueParams, "UTF-8"));

                // Execute POST
                HttpResponse response = client.execute(post);
                HttpEntity entity = response.getEntity();

                // Read result
                StatusLine statusLine = response.getStatusLine();
                InputStream inputStream = entity.getContent();
                InputStreamReader reader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    JsonAzureSasTokenObject resObj = gson.fromJson(reader, JsonAzureSasTokenObject.class);
                    if (resObj != null)
                        onPostSuccess(resObj, params[1]);
                    else
                        onPostFailure1("Empty response");
                }
                else {
                    // The failure body is parsed as a JSON error object, while update and delete
                    // show the raw text.
                    JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure1(resObj);
                }

                inputStream.close();
            }
            catch (Exception ex) {
                onPostFailure1(ex.getMessage());
            }
            finally {
                client.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    // DeleteStepRequest - DELETE
    private class DeleteStepRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "sopsteps/" + mStepId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = "Deleting...";
        private ProgressDialog dialog;

        public DeleteStepRequest(Activity activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String success) {
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient client = new DefaultHttpClient();
            try {
                HttpDelete delete = new HttpDelete(SERVER_URL);
                delete.setHeader("Authorization", "basic " + TOKEN);

                // Execute DELETE
                HttpResponse response = client.execute(delete);
                HttpEntity entity = response.getEntity();

                // Read result
                StatusLine statusLine = response.getStatusLine();
                InputStream inputStream = entity.getContent();
                InputStreamReader reader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                // Only the status decides success; the body is read only on failure.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    onPostSuccess3();
                }
                else {
                    onPostFailure3(HelperIO.GetHttpResponseText(reader));
                }

                inputStream.close();
            }
            catch (Exception ex) {
                onPostFailure3(ex.getMessage());
            }
            finally {
                client.getConnectionManager().shutdown();
            }
            return null;
        }
    }
}
