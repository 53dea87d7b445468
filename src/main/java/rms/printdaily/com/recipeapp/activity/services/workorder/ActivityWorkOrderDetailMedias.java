/*
 * Lists, captures and uploads the photos and videos attached to one work order. On start it reads
 * the work id from the launching intent and fetches the media list in the background, then shows
 * it in a RecyclerView. The toolbar menu opens a camera-or-gallery chooser. A captured or picked
 * file's path is kept in mNewMediaPath, and the user is asked for remarks. Confirming posts a
 * media record, then reloads the list and hands the local file and its blob path to
 * RmsBackgroundUploadService. The static context field is shared by the screen and both tasks, and
 * the tasks repoint it at this activity.
 */
package rms.printdaily.com.recipeapp.activity.services.workorder;

import android.app.Activity;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.WorkOrderMediaAdapter;
import rms.printdaily.com.recipeapp.helper.HelperAzure;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperMisc;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonAzureSasTokenObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonWorkOrderMedia;
import rms.printdaily.com.recipeapp.service.RmsBackgroundUploadService;

/**
 * The screen is left only through GoBack, and both callers pass true, so the result given to the
 * caller is always RESULT_CANCELED.
 */
public class ActivityWorkOrderDetailMedias extends AppCompatActivity {

    private static final String TAG = "WorkOrderDetailMedia";

    /**
     * Set to the application context in onCreate and switched to the activity by each task
     * constructor. onDestroy puts it back only if it still points here.
     */
    private static Context context;
    WorkOrderMediaAdapter mAdapter = null;
    RecyclerView mRecyclerView = null;
    LinearLayout lblEmpty;

    Toolbar toolbar;
    /**
     * Request codes for startActivityForResult. onActivityResult maps each code back to the media
     * type ("image" or "video") given to the remarks dialog.
     */
    private static final int REQUEST_TAKE_PHOTO = 1;
    private static final int REQUEST_PICK_IMAGE = 2;
    private static final int REQUEST_REC_VIDEO = 3;
    private static final int REQUEST_PICK_VIDEO = 4;

    /**
     * Both come from the launching intent's extras. mWorkId builds the list URL and the create
     * request; mWorkNo is the title and is passed on to the preview.
     */
    String mWorkId = "";
    String mWorkNo = "";
    /**
     * Local path of the last captured or picked file. CreateMediaFile sets it before the camera
     * starts, showInputDialog sets it for gallery picks, and it becomes the upload source.
     */
    String mNewMediaPath = "";
    /**
     * Blob path worked out when the remarks are confirmed, then sent both in the create request
     * and to the upload service.
     */
    String mAzurePath = "";

    /**
     * Runs at construction, so the locale update happens before onCreate inflates any layout or
     * reads any string.
     */
    public ActivityWorkOrderDetailMedias() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the capture path, because the camera app can run while this activity is
        // recreated. Without it, the restored instance would open the remarks dialog with an empty
        // path.
        if (savedInstanceState != null)
            mNewMediaPath = savedInstanceState.getString("newMediaPath", "");
        // Must be set before InitControls and InitData, which use context for the layout manager
        // and for the task field initialisers.
        context = getApplicationContext();

        setContentView(R.layout.activity_workorder_detail_medias);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoBack(true);
            }
        });
        InitControls();
        InitData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a cancelled camera or picker, are ignored, so no
        // remarks dialog or request follows.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            showInputDialog("image", mNewMediaPath);
        }
        else if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK) {
            // Gallery picks give a content Uri, which is turned into a file path first. Camera
            // results reuse the path made before the capture, because the file was written there
            // through EXTRA_OUTPUT.
            showInputDialog("image", getRealPathFromURI(data.getData()));
        }
        else if (requestCode == REQUEST_REC_VIDEO && resultCode == RESULT_OK) {
            // mNewMediaPath is the video path
            showInputDialog("video", mNewMediaPath);
        }
        else if (requestCode == REQUEST_PICK_VIDEO && resultCode == RESULT_OK) {
            showInputDialog("video", getRealPathFromURI(data.getData()));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate so that mNewMediaPath outlives a configuration change
        // or process restart during capture.
        outState.putString("newMediaPath", mNewMediaPath);
    }

    @Override
    public void onBackPressed() {
        GoBack(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The check stops a task started by a newer activity, which may have repointed the static
        // field, from losing its reference.
        if (context == this) context = getApplicationContext();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_workorder_detail_medias, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the photo and video items are handled here. Every item, including the up arrow,
        // still reaches the superclass.
        switch (id) {
            case R.id.action_photo:
                LaunchPhoto();
                break;
            case R.id.action_video:
                LaunchVideo();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void InitControls() {
        mRecyclerView = findViewById(R.id.detail_list);
        // Item views are expected not to change the list's size, so the RecyclerView skips
        // relayout when adapter contents change.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        lblEmpty = findViewById(R.id.empty_view);

        this.hideSoftKeyboard();
    }

    private void InitData() {
        Bundle in = getIntent().getExtras();
        // getExtras() must not be null and should carry workId. A missing workId ends up as the
        // text "null" at the end of the list URL.
        mWorkId = in.getString("workId");
        mWorkNo = in.getString("workNo");
        setTitle(mWorkNo);
        toolbar.setSubtitle("Photos / Videos");

        // The list is fetched here and again after each successful create (onPostSuccess1). In
        // both cases the adapter is rebuilt from scratch by InitAdapter.
        LoadMediaRequest task = new LoadMediaRequest(this);
        task.execute();
    }

    private void InitAdapter(List<JsonWorkOrderMedia> pData) {
        mAdapter = new WorkOrderMediaAdapter(pData, this, new WorkOrderMediaAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(JsonWorkOrderMedia item, int position) {
                // Don't launch preview if the video is still converting or has no video URL yet
                if (item.mediaType.startsWith("video") && item.isVimeoConverted.toLowerCase().equals("false")) {
                    return;
                }
                // A video is clickable only once it is converted and has a URL. For example,
                // isVimeoConverted "False" is lowercased to "false" and stops the click, as does
                // an empty vimeoVideoUrl. Images always open the preview.
                if (item.mediaType.startsWith("video") && item.vimeoVideoUrl.equals("")) {
                    return;
                }
                LaunchPreview(item);
            }
        });
        mRecyclerView.setAdapter(mAdapter);

        // The empty-state view and the list share the screen; an empty array from the server shows
        // the empty view instead.
        if (pData.size() > 0) {
            lblEmpty.setVisibility(View.GONE);
        } else {
            lblEmpty.setVisibility(View.VISIBLE);
        }
    }

    private void GoBack(Boolean isDiscard)
    {
        // true gives RESULT_CANCELED and false gives RESULT_OK. The launching intent is returned
        // as the result data unchanged.
        int nResult = (isDiscard) ? RESULT_CANCELED : RESULT_OK;
        // A child activity inside an ActivityGroup must report through its parent; otherwise the
        // result is set on this activity.
        if(getParent() == null) {
            setResult(nResult, getIntent());
        } else {
            getParent().setResult(nResult, getIntent());
        }
        finish();
    }

    private void hideSoftKeyboard(){
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        if (this.getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    this.getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void LaunchPhoto() {
        // Shows a chooser with a camera and a gallery option. Each option has an image and a
        // label, and both are clickable and do the same thing.
        final Dialog dialog = new Dialog(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        dialog.setContentView(R.layout.dialog_camera_gallery);
        dialog.setTitle(getString(R.string.select_an_option));
        ImageView buttonTakePhoto = dialog.findViewById(R.id.button_camera);
        ImageView buttonChoosePhoto = dialog.findViewById(R.id.button_gallery);
        TextView buttonTakePhotoText = dialog.findViewById(R.id.button_camera_text);
        TextView buttonChoosePhotoText = dialog.findViewById(R.id.button_gallery_text);
        buttonTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                StartCamera();
            }
        });
        buttonChoosePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SelectImage();
            }
        });
        // Click on TextView directly
        buttonTakePhotoText.setOnClickListener(new View.OnClickListener() {
            // The label gets the same handler as its icon, so a tap on either dismisses the
            // chooser before the next activity starts.
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                StartCamera();
            }
        });
        buttonChoosePhotoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SelectImage();
            }
        });
        dialog.show();
    }

    private void LaunchVideo() {
        final Dialog dialog = new Dialog(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        // Uses the same view ids as the photo chooser with a different layout, and routes to video
        // capture or the video picker.
        dialog.setContentView(R.layout.dialog_video_gallery);
        dialog.setTitle(getString(R.string.select_an_option));
        ImageView buttonTakePhoto = dialog.findViewById(R.id.button_camera);
        ImageView buttonChoosePhoto = dialog.findViewById(R.id.button_gallery);
        TextView buttonTakePhotoText = dialog.findViewById(R.id.button_camera_text);
        TextView buttonChoosePhotoText = dialog.findViewById(R.id.button_gallery_text);
        buttonTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                StartVideo();
            }
        });
        buttonChoosePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SelectVideo();
            }
        });
        // Click on TextView directly
        buttonTakePhotoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                StartVideo();
            }
        });
        buttonChoosePhotoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SelectVideo();
            }
        });
        dialog.show();
    }

    /**
     * The preview receives the media fields as string extras; isVimeoConverted stays a string
     * ("true"/"false") as the server sends it.
     */
    private void LaunchPreview(JsonWorkOrderMedia pObject) {
        Intent i = new Intent(this, ActivityWorkOrderDetailMediaPreview.class);
        Bundle b = new Bundle();
        b.putString("workNo", mWorkNo);
        b.putString("mediaType", pObject.mediaType);
        b.putString("mediaFile", pObject.mediaFile);
        b.putString("isVimeoConverted", pObject.isVimeoConverted);
        b.putString("vimeoVideoId", pObject.vimeoVideoId);
        b.putString("vimeoVideoUrl", pObject.vimeoVideoUrl);
        i.putExtras(b);
        startActivity(i);
    }

    /**
     * Common end point of all four capture and pick paths. The chosen file becomes mNewMediaPath
     * so the later upload uses it.
     */
    private void showInputDialog(final String mediaType, String mediaFile) {
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.dialog_asset_media_input, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptsView);
        TextView dialogTitle = promptsView.findViewById(R.id.dialogTitle);
        final EditText userInput = promptsView.findViewById(R.id.dialogInput);
        HelperMisc.GetMimeType(mediaFile);
        mNewMediaPath = mediaFile;
        String title = "Provide more details about the Photo or Video:";
        dialogTitle.setText(title);
        // The dialog cannot be cancelled and has only a Confirm button, so each accepted capture
        // or pick leads to a create request, with empty remarks if nothing is typed.
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("Confirm",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        hideSoftKeyboard();
                        // Build the Azure blob path for the media
                        HelperAzure helper = new HelperAzure(ActivityWorkOrderDetailMedias.this, context);
                        // Computed on the UI thread before the task starts, because
                        // CreateMediaRequest and onPostSuccess1 read mAzurePath from the field,
                        // not from parameters.
                        mAzurePath = helper.GetAzureBlobFilePath("workorder", mNewMediaPath);
                        String mediaRemarks = userInput.getText().toString();
                        // now update media information in database
                        CreateMediaRequest task = new CreateMediaRequest(ActivityWorkOrderDetailMedias.this);
                        // Parameter order matters: doInBackground reads params[0] as the media
                        // type and params[1] as the remarks.
                        task.execute(mediaType, mediaRemarks);
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void StartCamera() {
        // resolveActivity returns null when no installed app can take the capture intent, and in
        // that case only a toast is shown.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = CreateMediaFile("jpg");
            } catch (IOException ex) {
                // Error occurred while creating the File
                Toast.makeText(context, "StartCamera Error: " + ex.getMessage(),Toast.LENGTH_LONG).show();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // FileProvider turns the private file into a content Uri that the camera app may
                // write to; the authority string has to match a provider declared for the app.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "rms.printdaily.com.recipeapp",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // The photo is written straight to photoFile, so data in onActivityResult is not
                // needed for this request code.
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        } else {
            Toast.makeText(context, getString(R.string.camera_is_busy_now),Toast.LENGTH_LONG).show();
        }
    }

    public void SelectImage() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    private void StartVideo() {
        Intent superStartCamera_video = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        if(superStartCamera_video.resolveActivity(getPackageManager()) != null) {
            File videoFile = null;
            try {
                videoFile = CreateMediaFile("mp4");
            } catch (IOException ex) {
                Toast.makeText(context,getString(R.string.start_video_error) + ": " + ex.getMessage(),Toast.LENGTH_LONG).show();
            }
            // Continue only if the File was successfully created
            if (videoFile != null) {
                Uri videoURI = FileProvider.getUriForFile(this, "rms.printdaily.com.recipeapp", videoFile);
                superStartCamera_video.putExtra(MediaStore.EXTRA_OUTPUT, videoURI);
                // An EXTRA_VIDEO_QUALITY of 1 asks the recorder for high quality; 0 would ask for
                // low.
                superStartCamera_video.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                startActivityForResult(superStartCamera_video, REQUEST_REC_VIDEO);
            }
        } else {
            Toast.makeText(context, getString(R.string.camera_is_busy_now),Toast.LENGTH_LONG).show();
        }
    }

    public void SelectVideo() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("video/*");
        startActivityForResult(intent, REQUEST_PICK_VIDEO);
    }

    /**
     * Creates an empty file in the app's external Pictures directory, used for both photos and
     * videos, and records its absolute path in mNewMediaPath as a side effect.
     */
    private File CreateMediaFile(String pExt) throws IOException {
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "RMS_RC_" + timeStamp;

        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile inserts random characters between the prefix and the extension, so two
        // captures in the same second still get distinct files, e.g.
        // RMS_RC_<timestamp><random>.mp4.
        File image = File.createTempFile(imageFileName, "." + pExt, storageDir);
        mNewMediaPath = image.getAbsolutePath();
        return image;
    }

    private String getRealPathFromURI(Uri contentURI) {
        String result;
        Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
        // With no cursor, the URI's own path is used as is. Otherwise the first row's DATA column
        // is read, and that name is shared by the image and video pickers; with no row or no
        // value there, the URI's own path is used too.
        if (cursor == null) {
            result = contentURI.getPath();
        } else {
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            result = idx >= 0 && cursor.moveToFirst() ? cursor.getString(idx) : null;
            // The cursor is closed before the fallback, so it is released whether or not a path
            // was found.
            cursor.close();
            if (result == null) {
                result = contentURI.getPath();
            }
        }
        return result;
    }

    private class LoadMediaRequest extends AsyncTask<String, String, String> {

        /**
         * Field initialisers run before the constructor body, so h, SERVER_URL and TOKEN use
         * whatever context held before this task repointed it to the activity.
         */
        HelperPrefs h = new HelperPrefs(context);
        /**
         * GET target: the configured API base followed by serviceworkmedias/list/ and the work id,
         * read when the task is built.
         */
        public final String SERVER_URL =  context.getString(R.string.apiURL) + "serviceworkmedias/list/" + mWorkId;
        public final String TOKEN = h.GetPref("TOKEN");
        public final String DIALOG_MSG = "Loading Work Order Medias ...";

        private ProgressDialog dialog;

        public LoadMediaRequest(ActivityWorkOrderDetailMedias activity) {
            // Repoints the shared static context at the activity, because a ProgressDialog needs
            // an activity context rather than the application one.
            context = activity;
            dialog = new ProgressDialog(context);
        }

        protected void onPreExecute() {
            this.dialog.setIndeterminate(true);
            this.dialog.setMessage(DIALOG_MSG);
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.show();
        }

        @Override
        protected void onPostExecute(final String success) {

            // Dismissing after the activity is destroyed would touch a window that no longer
            // exists, so the dialog is left alone then.
            if (!isDestroyed() && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }

        }

        @Override
        protected String doInBackground(String... arg0) {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpGet httpGet = new HttpGet(SERVER_URL);
                // The stored token is sent after the word "basic"; the same header form is used by
                // CreateMediaRequest.
                httpGet.setHeader("Authorization", "basic " + TOKEN);
                httpGet.setHeader("Content-Type", "application/json");

                HttpResponse response = httpclient.execute(httpGet);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                InputStream inputStream = entity.getContent();
                Reader reader = new InputStreamReader(inputStream);

                Gson gson = new GsonBuilder().create();
                // Only 200 is success. Any other status has its body read as a JsonErrorObject,
                // and network or parsing exceptions fall to the catch with their message.
                if (statusLine.getStatusCode() == 200)
                {
                    // OK, everything is good!
                    // we can now parse the data
                    JsonWorkOrderMedia[] MyData = gson.fromJson(reader, JsonWorkOrderMedia[].class);
                    // Arrays.asList wraps the parsed array as a fixed-size list, which goes
                    // straight to the adapter through onPostSuccess on the UI thread.
                    List<JsonWorkOrderMedia> listData = Arrays.asList(MyData);
                    onPostSuccess(listData);
                }
                else
                {
                    JsonErrorObject errObj = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure(errObj);
                }
                inputStream.close();
            } catch (Exception e) {
                onPostFailure(e.getMessage());
            } finally {
                // Runs on every path, including exceptions, so the client's connections are closed
                // once the request ends.
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * Posts the new media record. On success the server's reply supplies the id that links the
     * background upload to this record.
     */
    private class CreateMediaRequest extends AsyncTask<String, String, String> {

        HelperPrefs h = new HelperPrefs(context);
        /**
         * POST target is the collection path serviceworkmedias with no id, and the body is
         * form-encoded rather than JSON.
         */
        public final String SERVER_URL =  context.getString(R.string.apiURL) + "serviceworkmedias";
        public final String TOKEN = h.GetPref("TOKEN");
        public final String DIALOG_MSG = "...";

        private ProgressDialog dialog;

        public CreateMediaRequest(ActivityWorkOrderDetailMedias activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        protected void onPreExecute() {
            this.dialog.setIndeterminate(true);
            this.dialog.setMessage(DIALOG_MSG);
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.show();
        }

        @Override
        protected void onPostExecute(final String success) {

            if (!isDestroyed() && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }

        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpclient = new DefaultHttpClient();
            try {

                HttpPost httpPost = new HttpPost(SERVER_URL);
                httpPost.setHeader("Authorization", "basic " + TOKEN);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("workId", mWorkId));
                // Four form fields: workId and mediaFile come from activity fields set before
                // execute, while mediaType and remarks come from execute's arguments.
                nameValuePairs.add(new BasicNameValuePair("mediaType", params[0]));
                nameValuePairs.add(new BasicNameValuePair("mediaFile", mAzurePath));
                nameValuePairs.add(new BasicNameValuePair("remarks", params[1]));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                // Make the request
                HttpResponse response = httpclient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                InputStream inputStream = entity.getContent();
                Reader reader = new InputStreamReader(inputStream);

                Gson gson = new GsonBuilder().create();
                if (statusLine.getStatusCode() == 200)
                {
                    // OK, everything is good!
                    // we can now parse the data
                    JsonAzureSasTokenObject azureObj = gson.fromJson(reader, JsonAzureSasTokenObject.class);
                    // Gson returns null for an empty body, and that case is reported as a failure
                    // so onPostSuccess1 never reads an id from a null object.
                    if (azureObj != null) onPostSuccess1(azureObj);
                    else onPostFailure("Empty response");
                }
                else
                {
                    JsonErrorObject errObj = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure(errObj);
                }
                inputStream.close();
            } catch (Exception e) {
                onPostFailure(e.getMessage());
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * Task results arrive on a background thread, so adapter and view changes are posted to the UI
     * thread.
     */
    private void onPostSuccess(final List<JsonWorkOrderMedia> resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InitAdapter(resObj);
            }
        });
    }

    /**
     * A null error object or a null message shows only the fixed prefix. Both failure paths of
     * both tasks use this text.
     */
    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // error
                String message = (resObj == null || resObj.message == null) ? "" : resObj.message;
                Log.e(TAG, message);
                Toast.makeText(context, "Failed to load media list.\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Used for exceptions and the empty-response case; String.valueOf keeps Log.e from getting a
     * null message, e.g. an exception with no message logs "null".
     */
    private void onPostFailure(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, "Failed to load media list.\n" + errorMessage, Toast.LENGTH_LONG ).show();
            }
        });
    }

    /**
     * Runs only after a 200 with a non-null body. The list is reloaded and the upload is handed to
     * a service so it can continue outside this screen.
     */
    private void onPostSuccess1(final JsonAzureSasTokenObject resObj) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Refresh List
                LoadMediaRequest task = new LoadMediaRequest(ActivityWorkOrderDetailMedias.this);
                // A fresh task is needed because an AsyncTask instance can run only once.
                task.execute();
                // Now upload media in background service
                Intent intent = new Intent(ActivityWorkOrderDetailMedias.this, RmsBackgroundUploadService.class);
                // A random id per upload, passed so the service can tell its notifications apart
                // when several uploads run.
                int notifyId = HelperMisc.GetRandomNumber();
                intent.putExtra("notifyId", notifyId);
                intent.putExtra("objectId", resObj.id);
                intent.putExtra("objectType", "workorder");
                intent.putExtra("mediaPath", mNewMediaPath);
                intent.putExtra("azurePath", mAzurePath);
                startService(intent);
            }
        });
    }
}
