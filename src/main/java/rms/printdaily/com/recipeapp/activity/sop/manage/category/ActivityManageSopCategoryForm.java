/*
 * Runs a form that creates a new SOP category, or edits an existing one when the categoryId extra
 * is non-empty. In edit mode, InitData starts SopCategoryRequest, and its onPostSuccess callback
 * fills the fields and the image state. A camera shot or gallery pick only previews the file and
 * records it in mNewPhotoPath. Save validates the form, turns a new photo into a blob path in
 * mCurrPhotoPath, then sends a POST to create or a PUT to update; the success handler passes the
 * local file to RmsBackgroundUploadService and finishes. Each AsyncTask reads the activity's m*
 * fields from a background thread and reports back through callbacks posted with runOnUiThread;
 * Delete sends a DELETE once the user confirms.
 */
package rms.printdaily.com.recipeapp.activity.sop.manage.category;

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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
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
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperAzure;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperMisc;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.helper.HelperUpload;
import rms.printdaily.com.recipeapp.object.JsonAzureSasTokenObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonSopCategoryObject;
import rms.printdaily.com.recipeapp.service.RmsBackgroundUploadService;

/**
 * Form state is kept in plain string fields rather than read back from views, so the background
 * request tasks can use it; the code tests these fields against the empty string to mean "not
 * set".
 */
public class ActivityManageSopCategoryForm extends AppCompatActivity
{
    /**
     * Static, so the inner tasks and the callbacks share it. onCreate sets it to the application
     * context, and each task constructor points it at this activity so its ProgressDialog is built
     * with an activity context. onDestroy switches it back to the application context.
     */
    private static Context context;
    /**
     * Assigned in InitData; each request task declares its own h field, which hides this one
     * inside the task.
     */
    private static HelperPrefs h;
    /**
     * Request codes that onActivityResult uses to tell the camera, gallery and branch-screen
     * results apart; they only need to differ from each other.
     */
    private static final int REQUEST_TAKE_PHOTO = 1;
    private static final int REQUEST_PICK_IMAGE = 2;
    private static final int REQUEST_BRANCH = 3;
    /**
     * Log tag for every error this screen writes to the log.
     */
    private static final String TAG = "ManageSopCategoryForm";

    EditText _categoryName = null;
    EditText _categoryDesc = null;
    TextView _imageFilenameCurrent = null;
    ImageView _categoryImage = null;
    Button _cameraButton = null;

    /**
     * Comma-separated branch ids returned by the branch screen. CreateCategoryRequest splits them
     * on commas, and validate requires them to be non-empty only when creating.
     */
    String mBranchIds = "";
    /**
     * Empty for a new category; otherwise the id put in request URLs. It also decides create
     * versus update, whether Delete is shown and what the back key does.
     */
    String mCategoryId = "";
    String mCategoryName = "";
    String mCategoryDesc = "";
    /**
     * Image location the server receives: the loaded imageLocation in edit mode, replaced in Save
     * by a blob path when a new photo has been chosen.
     */
    String mCurrPhotoPath = "";
    /**
     * Local file path of a newly chosen photo. A non-empty value means an upload must follow a
     * successful save, and the success handler clears it after starting the upload service.
     */
    String mNewPhotoPath = "";
    /**
     * Target file of the camera capture in progress; it becomes mNewPhotoPath only when the camera
     * returns RESULT_OK.
     */
    String mPendingPhotoPath = "";
    /**
     * Thumbnail name from the loaded category. UpdateCategoryRequest sends it back, or an empty
     * value when a new photo is being saved.
     */
    String mThumbnail = "";

    /**
     * Calls HelperLocale.updateConfig while the activity is being constructed, before onCreate
     * inflates views or reads any string resources.
     */
    public ActivityManageSopCategoryForm()
    {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTitle(R.string.title_activity_manage_category_form);

        context = getApplicationContext();

        setContentView(R.layout.activity_manage_sopcategory_form);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        // The up arrow goes through onBackPressed, so in edit mode it shows the same discard
        // confirmation as the system back key.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Views must exist before InitData runs, because the load it may start writes into them
        // from its callback.
        InitControls();
        InitData();
        // Restores the photo paths after the activity is recreated, for example while the camera
        // app is in front. mPendingPhotoPath must survive so the REQUEST_TAKE_PHOTO result can
        // still find the captured file.
        if (savedInstanceState != null)
        {
            mNewPhotoPath = savedInstanceState.getString("mNewPhotoPath", "");
            mPendingPhotoPath = savedInstanceState.getString("mPendingPhotoPath", "");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Keys must match the ones read back in onCreate; only the two photo paths are carried
        // across recreation here.
        outState.putString("mNewPhotoPath", mNewPhotoPath);
        outState.putString("mPendingPhotoPath", mPendingPhotoPath);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK)
        {
            // mPendingPhotoPath was set by CreateImageFile before the camera was launched. Only a
            // taken picture becomes the new photo; a cancelled camera leaves mNewPhotoPath as is.
            mNewPhotoPath = mPendingPhotoPath;
            // The local preview is a 450x450 centre crop of the file, unlike the 527x300 crop used
            // for images loaded from the server.
            Picasso.get().load(new File(mNewPhotoPath)).centerCrop().resize(450, 450).into(_categoryImage);
        }

        else if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK)
        {
            // A gallery pick returns a content URI. It is turned into a file-system path because
            // Picasso here and the upload service later are given a path, not a URI.
            Uri uri = data.getData();
            mNewPhotoPath = getRealPathFromURI(uri);

            Picasso.get().load(new File(mNewPhotoPath)).centerCrop().resize(450, 450).into(_categoryImage);
        }

        else if (requestCode == REQUEST_BRANCH && resultCode == RESULT_OK)
        {
            // Replaces the whole branch selection with the comma-separated list the branch screen
            // returns.
            mBranchIds = data.getStringExtra("branchIds");
        }
    }

    @Override
    protected void onDestroy() {
        // Resets the static field only when it still refers to this activity, so the field does
        // not keep pointing at a destroyed instance.
        if (context == this) context = getApplicationContext();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A new form leaves at once with RESULT_OK. An existing category asks first through
        // Discard, whose "yes" returns RESULT_CANCELED.
        if(mCategoryId.equals("")) GoBack(false);
        else Discard();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_manage_sopcategory_form, menu);

        MenuItem item = menu.findItem(R.id.action_delete);

        // The new instance is thrown away; it is built with context before the static preference
        // read, the same pattern onPostSuccess uses.
        new HelperPrefs(context);

        // Delete is shown only when the delete preference is true and an existing category is
        // open; a new form has nothing to delete.
        if (HelperPrefs.GetPrefBool("SOPCATEGORYMANAGEDELETE"))
        {
            if (!mCategoryId.equals("")) item.setVisible(true);
            else item.setVisible(false);
        }
        else item.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // After handling its action, each branch falls through to super, so the return value comes
        // from the base class.
        if (id == R.id.action_save)
        {
            Save();
        }

        else if (id == R.id.action_branches)
        {
            LaunchBranchScreen();
        }

        else if (id == R.id.action_delete)
        {
            Delete();
        }

        return super.onOptionsItemSelected(item);
    }

    private void InitControls()
    {
        _categoryName = (EditText)findViewById(R.id.txt_category_name);
        _categoryDesc = (EditText)findViewById(R.id.txt_category_description);
        _imageFilenameCurrent = (TextView)findViewById(R.id.txt_image_filename_current);
        _categoryImage = (ImageView)findViewById(R.id.image_category);

        _cameraButton = (Button)findViewById(R.id.btn_camera);
        // Opens a chooser dialog in which the camera icon and its label both start the camera, and
        // the gallery icon and its label both open the image picker. Each handler dismisses the
        // dialog before launching, so it does not stay behind the next screen.
        _cameraButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                final Dialog dialog = new Dialog(ActivityManageSopCategoryForm.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
                dialog.setContentView(R.layout.dialog_camera_gallery);
                dialog.setTitle(getString(R.string.select_an_option));

                ImageView btnCamera = (ImageView)dialog.findViewById(R.id.button_camera);
                ImageView btnGallery = (ImageView)dialog.findViewById(R.id.button_gallery);

                TextView txtCamera = (TextView)dialog.findViewById(R.id.button_camera_text);
                TextView txtGallery = (TextView)dialog.findViewById(R.id.button_gallery_text);

                btnCamera.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();

                        StartCamera();
                    }
                });

                btnGallery.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();

                        SelectImage();
                    }
                });

                txtCamera.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();

                        StartCamera();
                    }
                });

                txtGallery.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();

                        SelectImage();
                    }
                });

                dialog.show();
            }
        });

        // Has an effect only if some view already has focus at this point.
        hideSoftKeyboard();
    }

    private void InitData()
    {
        // Get Categry ID from Bundle
        Bundle bundle = getIntent().getExtras();
        // The caller must supply a categoryId extra, and an empty string selects create mode. With
        // no extras bundle, or no such key, the code throws here or at the equals check.
        mCategoryId = bundle.getString("categoryId");

        if(mCategoryId.equals(""))
        {
            setTitle(getString(R.string.new_sop_category));
        }
        else
        {
            setTitle(getString(R.string.edit_sop_category));

            // We are editing an existing category, get details from the API.
            SopCategoryRequest SopCategoryRequest = new SopCategoryRequest(this);
            // The load runs in the background; until its callback fires the fields stay empty, and
            // the non-cancelable dialog blocks input.
            SopCategoryRequest.execute(mCategoryId);
        }

        // In edit mode, context already points at this activity, because the SopCategoryRequest
        // constructor set it; in create mode it is still the application context.
        h = new HelperPrefs(context);
    }

    /**
     * Sets the result on the parent activity when this one is embedded, otherwise on itself, then
     * finishes. The original launch Intent is handed back as the result data. A true isDiscard
     * gives RESULT_CANCELED, and false gives RESULT_OK.
     */
    private void GoBack(Boolean isDiscard)
    {
        int res = RESULT_OK;

        if (isDiscard) res = RESULT_CANCELED;

        if (getParent() == null) setResult(res, getIntent());
        else getParent().setResult(res, getIntent());

        finish();
    }

    /**
     * hideSoftInputFromWindow needs a window token, which is taken from the focused view; with no
     * focused view, nothing is done.
     */
    private void hideSoftKeyboard()
    {
        // Hide the keyboard
        InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        // Check if no view has focus:
        if (getCurrentFocus() != null) inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Checks both rules before returning, so the name error and the branch toast can appear
     * together. For example, a new form with an empty name and no branches sets the field error,
     * shows the toast and returns false. The branch rule applies only to create, because
     * UpdateCategoryRequest sends no branch list.
     */
    public boolean validate()
    {
        boolean valid = true;

        String categoryName = _categoryName.getText().toString();

        if (categoryName.isEmpty() || categoryName == "")
        {
            _categoryName.setError("Category Name is required.");
            valid = false;
        }
        else
        {
            _categoryName.setError(null);
        }

        if(mCategoryId.equals("") && mBranchIds.equals(""))
        {
            Toast.makeText(context, "You must select at least ONE branch.", Toast.LENGTH_SHORT).show();
            valid = false;
        }

        return valid;
    }

    /**
     * Steps run in order: validate, copy the text into the m* fields the tasks read, work out the
     * image path, then start one request. Nothing is sent if validation fails or the storage quota
     * is used up.
     */
    public void Save()
    {
        hideSoftKeyboard();

        if (!validate()) return;

        mCategoryName = _categoryName.getText().toString();
        mCategoryDesc = _categoryDesc.getText().toString();
        // mCurrPhotoPath holds the imageLocation loaded by onPostSuccess, and is sent unchanged
        // unless a new photo replaces it below.

        if (!mNewPhotoPath.equals(""))
        {
            HelperAzure HelperAzure = new HelperAzure(this, context);
            HelperUpload HelperUpload = new HelperUpload();

            // When a new photo is chosen and the quota is used up, the whole save stops, so the
            // text changes are not sent either.
            if(HelperAzure.IsExceedQuota())
            {
                Toast.makeText(context, "Uploading new media is not possible as the Cloud Storage Quota has " +
                        "been used up. Please contact your admiminstrator for more info.", Toast.LENGTH_LONG).show();

                return;
            }
            else
            {
                // SERVERMODE 0 builds a local blob path and 1 an Azure blob path. Any other value
                // leaves mCurrPhotoPath as loaded. The file itself is uploaded only
                // after the API call succeeds.
                if (HelperPrefs.GetPrefFloat("SERVERMODE") == 0)
                {
                    mCurrPhotoPath = HelperUpload.GetLocalBlobPath("sopcategory", mNewPhotoPath);
                }
                else if (HelperPrefs.GetPrefFloat("SERVERMODE") == 1)
                {
                    mCurrPhotoPath = HelperAzure.GetAzureBlobFilePath("sopcategory", mNewPhotoPath);
                }
            }
        }

        if (mCategoryId.equals(""))
        {
            // Create a new category through the API.
            CreateCategoryRequest CreateCategoryRequest = new CreateCategoryRequest(this);
            // The path is passed in as args[0]; on success the task also hands it to the success
            // handler as the upload destination.
            CreateCategoryRequest.execute(mCurrPhotoPath);
        }
        else
        {
            // We are editing an existing category, update it through the API.
            UpdateCategoryRequest UpdateCategoryRequest = new UpdateCategoryRequest(this);
            UpdateCategoryRequest.execute(mCurrPhotoPath);
        }
    }

    /**
     * Sends nothing until the user confirms; "no" only closes the dialog. On HTTP 200, the request
     * returns to the caller with RESULT_OK.
     */
    public void Delete()
    {
        hideSoftKeyboard();

        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_delete)
                .setTitle(getString(R.string.delete_confirmation))
                .setMessage("Are you sure you want to delete this Category?" + "\n" + getString(R.string.this_action_is_irreversible))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        DeleteCategoryRequest DeleteCategoryRequest = new DeleteCategoryRequest(ActivityManageSopCategoryForm.this);
                        DeleteCategoryRequest.execute();
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    /**
     * Asks before leaving an edit. "Yes" finishes with RESULT_CANCELED, and edits not yet saved
     * are lost.
     */
    private void Discard()
    {
        hideSoftKeyboard();

        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_back)
                .setTitle("Back")
                .setMessage(getString(R.string.are_you_sure_you_want_to_leave) + "\n" + getString(R.string.any_unsaved_changes_will_be_discarded))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        GoBack(true);
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    /**
     * Passes the current category id and branch selection to the branch screen, then waits for its
     * result under REQUEST_BRANCH.
     */
    private void LaunchBranchScreen()
    {
        final Intent i = new Intent(this, ActivityManageSopCategoryForm_Branch.class);
        Bundle b = new Bundle();
        b.putString("categoryId", mCategoryId);
        b.putString("branchIds", mBranchIds);
        i.putExtras(b);
        startActivityForResult(i, REQUEST_BRANCH);
    }

    /**
     * Resolves a picked image URI to a file path through the content resolver; a null cursor falls
     * back to the URI's own path.
     */
    private String getRealPathFromURI(Uri contentURI)
    {
        String result;

        Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);

        if (cursor == null)
        {
            result = contentURI.getPath();
        }

        else
        {
            // The first row's DATA column holds the file path stored by MediaStore. Without a row,
            // that column or its value, the URI's own path is used.
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            result = idx >= 0 && cursor.moveToFirst() ? cursor.getString(idx) : null;
            cursor.close();
            if (result == null) result = contentURI.getPath();
        }

        return result;
    }

    /**
     * Needs an app that can handle the capture Intent and a target file that could be created. If
     * the file cannot be made, the error is shown as a toast and the camera never opens.
     */
    private void StartCamera()
    {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (cameraIntent.resolveActivity(getPackageManager()) != null)
        {
            File photoFile = null;

            try
            {
                photoFile = CreateImageFile();
            }
            catch (IOException ex)
            {
                Log.e(TAG, "Error: " + ex.getMessage());
                Toast.makeText(context, getString(R.string.error) + ": " + ex.getMessage(), Toast.LENGTH_LONG).show();
            }

            if (photoFile != null)
            {
                // The authority string must match a FileProvider declared in the app manifest, or
                // getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(this, "rms.printdaily.com.recipeapp", photoFile);

                // With EXTRA_OUTPUT set, the camera writes to photoFile and the result Intent may
                // carry no data. That is why the REQUEST_TAKE_PHOTO result loads mPendingPhotoPath
                // instead of reading the Intent.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                startActivityForResult(cameraIntent, REQUEST_TAKE_PHOTO);
            }
        }

        else
        {
            // Shown when no installed activity resolves the image-capture Intent.
            Toast.makeText(context, getString(R.string.camera_is_busy_now), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lets any app that can pick an image answer; the chosen URI comes back to onActivityResult
     * under REQUEST_PICK_IMAGE.
     */
    public void SelectImage()
    {
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("image/*");
        startActivityForResult(i, REQUEST_PICK_IMAGE);
    }

    /**
     * Creates an empty .jpg in the app's external Pictures folder for the camera to write into.
     * The prefix is RMS_RC_ plus the date and time to the second. createTempFile adds a generated
     * number after the prefix, so two shots in the same second still get separate files. If
     * getExternalFilesDir returns null, createTempFile uses the default temporary directory.
     */
    private File CreateImageFile() throws IOException
    {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "RMS_RC_" + timeStamp;
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        // Keep the file path for loading the captured photo once the camera returns
        mPendingPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Deletes the open category with an HTTP DELETE on a background thread. On 200 it returns to
     * the caller; otherwise it shows the server's message and leaves the form open.
     */
    private class DeleteCategoryRequest extends AsyncTask<String, String, String>
    {
        /**
         * Field initialisers run before the constructor body, so they use the static context as it
         * was before this constructor reassigns it. The URL fixes mCategoryId at the moment the
         * task is created.
         */
        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "sopcategories/" + mCategoryId;
        public final String TOKEN = h.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.updating) + "...";

        private ProgressDialog dialog;

        public DeleteCategoryRequest(ActivityManageSopCategoryForm activity)
        {
            // Points the shared static context at the activity so the ProgressDialog is built with
            // a context that can show a dialog window.
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute()
        {
            // Indeterminate and non-cancelable, so the form cannot be touched until onPostExecute
            // dismisses the dialog.
            this.dialog.setIndeterminate(true);
            this.dialog.setMessage(DIALOG_MSG);
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.show();
        }

        @Override
        protected void onPostExecute(final String success)
        {
            // Dismisses only while the activity is alive and the dialog is showing; the outcome
            // itself is handled by the callbacks, not here.
            if (!isDestroyed() && dialog.isShowing()) dialog.dismiss();
        }

        @Override
        protected String doInBackground(String... args)
        {
            HttpClient httpClient = new DefaultHttpClient();
            try
            {
                // Like the other requests, it sends the stored TOKEN preference in an
                // Authorization header with a "basic " prefix.
                HttpDelete httpDelete = new HttpDelete(SERVER_URL);

                //addding token
                httpDelete.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse httpResponse = httpClient.execute(httpDelete);
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine status = httpResponse.getStatusLine();
                InputStream inputStream = httpEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                // On 200 the body is not read. Any other status is parsed as a JsonErrorObject,
                // and a null parse result reaches onPostFailure2 as a null message.
                if (status.getStatusCode() == 200)
                {
                    onPostSuccess3();
                }
                else
                {
                    JsonErrorObject jErrorObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure2(jErrorObj);
                }

                inputStream.close();
            }
            catch (Exception e)
            {
                // Network and parsing errors end up here and use the same failure toast, with the
                // exception message.
                onPostFailure2(e.getMessage());
            }
            finally
            {
                // Runs after success and failure alike, and shuts down this task's own
                // DefaultHttpClient.
                httpClient.getConnectionManager().shutdown();
            }

            // The result value is not used; onPostExecute only dismisses the dialog.
            return null;
        }
    }

    /**
     * Sends the edited fields with an HTTP PUT to the app update endpoint as form-encoded pairs.
     * On success it passes the response and the image path to onPostSuccess2.
     */
    private class UpdateCategoryRequest extends AsyncTask<String, String, String>
    {
        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "sopcategories/app/" + mCategoryId;
        public final String TOKEN = h.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.updating) + "...";

        private ProgressDialog dialog;

        public UpdateCategoryRequest(ActivityManageSopCategoryForm activity)
        {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute()
        {
            this.dialog.setIndeterminate(true);
            this.dialog.setMessage(DIALOG_MSG);
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.show();
        }

        @Override
        protected void onPostExecute(final String success)
        {
            if (!isDestroyed() && dialog.isShowing()) dialog.dismiss();
        }

        @Override
        protected String doInBackground(String... args)
        {
            // If there is an uploaded image, undo the current thumbnail.
            if (!mNewPhotoPath.equals("")) mThumbnail = "";

            HttpClient httpClient = new DefaultHttpClient();
            try
            {
                HttpPut httpPut = new HttpPut(SERVER_URL);

                //addding token
                httpPut.setHeader("Authorization", "basic " + TOKEN);

                // Request body
                List<NameValuePair> nameValuePairs = new ArrayList<>(2);
                // Five pairs are added; the initial capacity of 2 only sizes the list's first
                // allocation.
                nameValuePairs.add(new BasicNameValuePair("id", mCategoryId));
                nameValuePairs.add(new BasicNameValuePair("name", mCategoryName));
                nameValuePairs.add(new BasicNameValuePair("description", mCategoryDesc));
                // args[0] is mCurrPhotoPath from Save: either the new blob path or the stored
                // imageLocation.
                nameValuePairs.add(new BasicNameValuePair("imageLocation", args[0]));
                nameValuePairs.add(new BasicNameValuePair("thumbnail", mThumbnail));
                // UrlEncodedFormEntity with UTF-8 percent-encodes each value, so spaces and
                // non-ASCII characters in the name or description arrive intact.
                httpPut.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse httpResponse = httpClient.execute(httpPut);
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine status = httpResponse.getStatusLine();
                InputStream inputStream = httpEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                // A 200 body is read as JsonAzureSasTokenObject. Gson returns null for an empty
                // body, and that case is reported as "Empty response".
                if (status.getStatusCode() == 200)
                {
                    JsonAzureSasTokenObject jRes = gson.fromJson(inputStreamReader, JsonAzureSasTokenObject.class);
                    if (jRes != null)
                        onPostSuccess2(jRes, args[0]);
                    else
                        onPostFailure2("Empty response");
                }
                else
                {
                    JsonErrorObject jErrorObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure2(jErrorObj);
                }

                inputStream.close();
            }
            catch (Exception e)
            {
                onPostFailure2(e.getMessage());
            }
            finally
            {
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    /**
     * Creates a category with an HTTP POST whose body is built by string concatenation and
     * includes the selected branches. Failures go to onPostFailure1 and leave the form open for
     * another try.
     */
    private class CreateCategoryRequest extends AsyncTask<String, String, String>
    {
        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "sopcategories/";
        public final String TOKEN = h.GetPref("TOKEN");
        public final String DIALOG_MSG = "Saving...";

        private ProgressDialog dialog;

        public CreateCategoryRequest(ActivityManageSopCategoryForm activity)
        {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute()
        {
            this.dialog.setIndeterminate(true);
            this.dialog.setMessage("Saving...");
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.show();
        }

        @Override
        protected void onPostExecute(final String success)
        {
            if (!isDestroyed() && dialog.isShowing()) dialog.dismiss();
        }

        // Escapes a value for use inside a single-quoted string of the request body.
        private String EscapeValue(String value)
        {
            if (value == null) return null;
            // Backslashes are doubled first, so the backslashes then added before quotes are not
            // doubled again. For example, it's becomes it\'s, and a\b becomes a\\b.
            return value.replace("\\", "\\\\").replace("'", "\\'");
        }

        @Override
        protected String doInBackground(String... args)
        {
            HttpClient httpClient = new DefaultHttpClient();
            try
            {
                HttpPost httpPost = new HttpPost(SERVER_URL);

                //addding token
                httpPost.setHeader("Authorization", "basic " + TOKEN);

                // Marks the body as JSON, unlike the update request, which sends form encoding.
                httpPost.setHeader("Content-Type", "application/json");
                String serializedObject = "";

                // Branches.
                String branches = "";
                // For example, "3,7" splits to ["3","7"], the loop builds {id: '3'},{id: '7'}, and
                // the substring drops the trailing comma. validate has already required a
                // non-empty list for create, so at least one entry is built.
                String[] selectedBranches = mBranchIds.split(",");

                for (String branch : selectedBranches)
                {
                    branches += "{id: '" + branch + "'},";
                }

                branches = branches.substring(0, branches.length() - 1);

                // Keys are unquoted and values are single-quoted. Text values pass through
                // EscapeValue, and the thumbnail is always sent empty for a new category.
                serializedObject =
                        "{" +
                        " name : '" + EscapeValue(mCategoryName) + "', " +
                        " description : '" + EscapeValue(mCategoryDesc) + "', " +
                        " imageLocation : '" + EscapeValue(args[0]) + "', " +
                        " thumbnail : '" + "" + "', " +
                        " branches : [" + branches + "]" +
                        " }";

                // Set entity
                httpPost.setEntity(new ByteArrayEntity(serializedObject.getBytes("UTF8")));

                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine status = httpResponse.getStatusLine();
                InputStream inputStream = httpEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                // The id in this response is what onPostSuccess1 passes to the upload service as
                // objectId.
                if (status.getStatusCode() == 200)
                {
                    JsonAzureSasTokenObject jRes = gson.fromJson(inputStreamReader, JsonAzureSasTokenObject.class);
                    if (jRes != null)
                        onPostSuccess1(jRes, args[0]);
                    else
                        onPostFailure1("Empty response");
                }
                else
                {
                    JsonErrorObject jErrorObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure1(jErrorObj);
                }

                inputStream.close();
            }
            catch (Exception e)
            {
                onPostFailure1(e.getMessage());
            }
            finally
            {
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    /**
     * Fetches one category by the id passed as args[0] with an HTTP GET and hands the parsed
     * JsonSopCategoryObject to onPostSuccess. Any failure closes the form, because there is
     * nothing to edit without the data.
     */
    private class SopCategoryRequest extends AsyncTask<String, String, String>
    {
        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "sopcategories/edit/app/";
        public final String TOKEN = h.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.loading) + "...";

        private ProgressDialog dialog;

        public SopCategoryRequest(ActivityManageSopCategoryForm activity)
        {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute()
        {
            this.dialog.setIndeterminate(true);
            this.dialog.setMessage(DIALOG_MSG);
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.show();
        }

        @Override
        protected void onPostExecute(final String success)
        {
            if (!isDestroyed() && dialog.isShowing()) dialog.dismiss();
        }

        @Override
        protected String doInBackground(String... args)
        {
            HttpClient httpClient = new DefaultHttpClient();
            try
            {
                HttpGet httpGet = new HttpGet(SERVER_URL + args[0]);

                //addding token
                httpGet.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse httpResponse = httpClient.execute(httpGet);

                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine status = httpResponse.getStatusLine();

                InputStream inputStream = httpEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

                Gson gson = new GsonBuilder().create();

                if (status.getStatusCode() == 200)
                {
                    JsonSopCategoryObject jRes = gson.fromJson(inputStreamReader, JsonSopCategoryObject.class);
                    if (jRes != null)
                        onPostSuccess(jRes);
                    else
                        onPostFailure("Empty response");
                }
                else
                {
                    JsonErrorObject jErrorObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure(jErrorObj);
                }

                inputStream.close();
            }
            catch (Exception e)
            {
                onPostFailure(e.getMessage());
            }
            finally
            {
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    /**
     * Called from the background thread, so every view change is posted with runOnUiThread.
     */
    private void onPostSuccess(final JsonSopCategoryObject resObj)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                _categoryName.setText(resObj.name);
                _categoryDesc.setText(resObj.description);

                // Loading resets the image state. Save sends the loaded imageLocation back from
                // mCurrPhotoPath, and any image picked before this load finishes is dropped.
                _imageFilenameCurrent.setText("");
                mThumbnail = resObj.thumbnail;
                mCurrPhotoPath = resObj.imageLocation != null ? resObj.imageLocation : "";
                mNewPhotoPath = "";

                String imageURL = "";
                new HelperPrefs(context);

                // SERVERMODE chooses the base URL put in front of stored image names: 0 is the
                // local server URL and 1 is the blob URL. Any other value leaves it empty, so the
                // stored name is loaded as it is.
                if (HelperPrefs.GetPrefFloat("SERVERMODE") == 0)
                    imageURL = context.getString(R.string.localURL);
                else if (HelperPrefs.GetPrefFloat("SERVERMODE") == 1)
                    imageURL = context.getString(R.string.blobURL);

                if (resObj.imageLocation != null)
                {
                    if (resObj.imageLocation.equals(""))
                    {
                        // An empty stored image draws the SOP placeholder at the same 527x300 crop
                        // used for real images.
                        Picasso.get().load(R.drawable.sop_empty_placeholder).resize(527, 300).centerCrop().into(_categoryImage);
                    }
                    else
                    {
                        // A non-empty thumbnail takes priority over the full image. Save still
                        // sends back the full imageLocation when no new photo is chosen.
                        if(resObj.thumbnail != null && !resObj.thumbnail.equals(""))
                        {
                            _imageFilenameCurrent.setText(resObj.thumbnail);

                            Picasso.get()
                                    .load(imageURL + resObj.thumbnail)
                                    .resize(527, 300)
                                    .centerCrop()
                                    .into(_categoryImage);
                        }
                        else
                        {
                            _imageFilenameCurrent.setText(resObj.imageLocation);

                            // When HelperMisc.IsImageExist returns false, the uploading
                            // placeholder is drawn instead of requesting the remote file.
                            if(HelperMisc.IsImageExist(resObj.imageLocation))
                            {
                                Picasso.get()
                                        .load(imageURL + resObj.imageLocation)
                                        .resize(527, 300)
                                        .centerCrop()
                                        .into(_categoryImage);
                            }
                            else
                            {
                                Picasso.get()
                                        .load(R.drawable.uploading_placeholder)
                                        .resize(527, 300)
                                        .centerCrop()
                                        .into(_categoryImage);
                            }
                        }
                    }
                }
                else
                {
                    // A null imageLocation draws the placeholder resized to 527x300 without a
                    // centre crop.
                    Picasso.get().load(R.drawable.sop_empty_placeholder).resize(527, 300).into(_categoryImage);
                }

                // Runs last, after the fields have received their loaded text.
                hideSoftKeyboard();
            }
        });
    }

    /**
     * Reads the message before posting to the UI thread. A null error object gives a null message,
     * which the log and the toast show as the word null. A load failure closes the form with
     * RESULT_CANCELED.
     */
    private void onPostFailure(final JsonErrorObject resObj)
    {
        final String message = resObj != null ? resObj.message : null;
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                Log.e(TAG, String.valueOf(message));
                Toast.makeText(context, getString(R.string.loading_data_failed) + "\n" + message, Toast.LENGTH_LONG).show();
                GoBack(true);
            }
        });
    }

    /**
     * String variant for exception messages and the "Empty response" case; it also closes the form
     * with RESULT_CANCELED, so no half-filled edit screen is left open.
     */
    private void onPostFailure(final String errorMessage)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.loading_data_failed) + "\n" + errorMessage, Toast.LENGTH_LONG).show();
                GoBack(true);
            }
        });
    }

    /**
     * Runs after a successful create. If a new photo was chosen, it starts
     * RmsBackgroundUploadService with the local file as mediaPath, the path sent to the server as
     * azurePath, the new id and a random notifyId. Either way it finishes with RESULT_OK.
     */
    private void onPostSuccess1(final JsonAzureSasTokenObject resObj, final String thumbPath)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // If this object is saved with a new media, upload it through the background upload service.
                if (!mNewPhotoPath.equals(""))
                {
                    Intent intent = new Intent(ActivityManageSopCategoryForm.this, RmsBackgroundUploadService.class);
                    intent.putExtra("notifyId", HelperMisc.GetRandomNumber());
                    intent.putExtra("objectId", resObj.id);
                    intent.putExtra("objectType", "sopcategory");
                    intent.putExtra("mediaPath", mNewPhotoPath);
                    intent.putExtra("azurePath", thumbPath);

                    startService(intent);

                    Toast.makeText(ActivityManageSopCategoryForm.this, "SOP Category created successfully. Media will be uploaded in the background.", Toast.LENGTH_SHORT).show();
                    // Cleared once the file is handed to the service, so this instance no longer
                    // treats the photo as waiting to be uploaded.
                    mNewPhotoPath = "";
                }
                else
                {
                    Toast.makeText(ActivityManageSopCategoryForm.this, "SOP Category created successfully!", Toast.LENGTH_SHORT).show();
                }

                GoBack(false);
            }
        });
    }

    /**
     * Create failures only show a toast; the form keeps its input so Save can be tried again.
     */
    private void onPostFailure1(final JsonErrorObject resObj)
    {
        final String message = resObj != null ? resObj.message : null;
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                Log.e(TAG, String.valueOf(message));
                Toast.makeText(context, "Create Category failed.\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * String variant for exceptions and for an empty 200 body from the create request.
     */
    private void onPostFailure1(final String errorMessage)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, "Create Category failed.\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Update version of onPostSuccess1: the same upload hand-off, using the id from the PUT
     * response and the path sent as imageLocation, then RESULT_OK.
     */
    private void onPostSuccess2(final JsonAzureSasTokenObject resObj, final String thumbPath)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // If this object is saved with a new media, upload it through the background upload service.
                if (!mNewPhotoPath.equals(""))
                {
                    Intent intent = new Intent(ActivityManageSopCategoryForm.this, RmsBackgroundUploadService.class);
                    intent.putExtra("notifyId", HelperMisc.GetRandomNumber());
                    intent.putExtra("objectId", resObj.id);
                    intent.putExtra("objectType", "sopcategory");
                    intent.putExtra("mediaPath", mNewPhotoPath);
                    intent.putExtra("azurePath", thumbPath);

                    startService(intent);

                    Toast.makeText(ActivityManageSopCategoryForm.this, "SOP Category updated successfully. Media will be uploaded in the background.", Toast.LENGTH_SHORT).show();
                    mNewPhotoPath = "";
                }
                else
                {
                    Toast.makeText(ActivityManageSopCategoryForm.this, "SOP Category updated successfully!", Toast.LENGTH_SHORT).show();
                }

                GoBack(false);
            }
        });
    }

    /**
     * Shared by update and delete failures, so both show the loading-failed text. Unlike a load
     * failure, it does not close the form.
     */
    private void onPostFailure2(final JsonErrorObject resObj)
    {
        final String message = resObj != null ? resObj.message : null;
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                Log.e(TAG, String.valueOf(message));
                Toast.makeText(context, getString(R.string.loading_data_failed) + "\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * String variant, used for exceptions and for an empty update response.
     */
    private void onPostFailure2(final String errorMessage)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.loading_data_failed) + "\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * A successful delete needs nothing more than leaving the screen, which it does with
     * RESULT_OK.
     */
    private void onPostSuccess3()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                GoBack(false);
            }
        });
    }
}
