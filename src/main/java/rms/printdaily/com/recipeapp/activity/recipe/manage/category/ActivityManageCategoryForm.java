/*
 * Runs a form screen that creates, edits or deletes a recipe category on a REST server, with an
 * optional photo taken by the camera or picked from the gallery. The categoryId extra sets the
 * mode: an empty id means create, otherwise the screen loads the category with a GET and fills the
 * fields. Save validates the form, works out a storage path for any new photo, then sends a JSON
 * POST or a form-encoded PUT; on success the photo itself goes to a background upload service
 * along with that path. Each request is an AsyncTask whose background thread reports through
 * runOnUiThread callbacks, which show toasts and may finish the screen with a result code. Photo
 * paths, branch ids and form values live in activity fields that the UI thread and these tasks
 * both read and write.
 */
package rms.printdaily.com.recipeapp.activity.recipe.manage.category;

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
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import id.zelory.compressor.Compressor;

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
import rms.printdaily.com.recipeapp.object.JsonRecipeCategoryObject;
import rms.printdaily.com.recipeapp.service.RmsBackgroundUploadService;

public class ActivityManageCategoryForm extends AppCompatActivity {

    private static final String TAG = "ManageCategoryForm";
    /**
     * Static and shared by the whole screen: each request constructor points it at the activity,
     * and onDestroy sets it back to the application context if it still points here. Toasts and
     * preference helpers read it.
     */
    private static Context context;
    /**
     * Assigned in InitData and read by Save to pick the SERVERMODE storage path.
     */
    private static HelperPrefs h;

    /**
     * Request codes for startActivityForResult; onActivityResult matches on them to tell camera,
     * gallery and branch results apart.
     */
    private static final int REQUEST_TAKE_PHOTO = 1;
    private static final int REQUEST_PICK_IMAGE = 2;
    private static final int REQUEST_BRANCH = 3;

    EditText _categoryName = null;
    EditText _categoryDesc = null;

    TextView _imageFilenameCurrent = null;
    ImageView _categoryImage = null;

    Button _cameraButton = null;

    /**
     * Comma-separated branch ids returned by the branch screen, empty until it returns with
     * RESULT_OK. For example "3,7" is split on commas when a category is created.
     */
    String mBranchIds = "";
    /**
     * Empty string means a new category; any other value is the server id being edited. It is set
     * once from the launching intent.
     */
    String mCategoryId = "";
    String mCategoryName = "";
    String mCategoryDesc = "";

    /**
     * Storage path sent as imageLocation: the server's value when editing, or the path Save
     * resolves for a new photo.
     */
    String mCurrPhotoPath = "";
    /**
     * Local file of the photo chosen in this session, empty when none; it is the file handed to
     * the upload service.
     */
    String mNewPhotoPath = "";
    /**
     * File made for the camera before capture; it becomes mNewPhotoPath only when the camera
     * returns RESULT_OK.
     */
    String mPendingPhotoPath = "";
    /**
     * Thumbnail path from the server, sent back unchanged on update unless a new photo was chosen.
     */
    String mThumbnail = "";

    /**
     * Compressed copy used only for the on-screen preview; the upload uses the uncompressed
     * mNewPhotoPath.
     */
    File newCompressedImage;

    public ActivityManageCategoryForm() {
        // The locale is applied in the constructor, before onCreate inflates any strings or
        // layouts.
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The photo paths are restored so that a capture that finishes after this activity was
        // recreated can still find its file.
        if (savedInstanceState != null) {
            mNewPhotoPath = savedInstanceState.getString("newPhotoPath", "");
            mPendingPhotoPath = savedInstanceState.getString("pendingPhotoPath", "");
        }
        setTitle(R.string.title_activity_manage_category_form);
        context = getApplicationContext();
        setContentView(R.layout.activity_manage_category_form);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Controls must be looked up after setContentView, and before InitData, because the load
        // callback writes into these views.
        InitControls();
        InitData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("newPhotoPath", mNewPhotoPath);
        outState.putString("pendingPhotoPath", mPendingPhotoPath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only resets when a request left the activity itself in the static field, so later users
        // of context do not hold this screen.
        if (context == this) context = getApplicationContext();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            // Only a taken picture becomes the new photo. A cancelled camera leaves mNewPhotoPath
            // as it was.
            mNewPhotoPath = mPendingPhotoPath;
            // Load image
            try {
                // mNewPhotoPath is already set here, so if compression throws, only the preview
                // fails and Save still uses the photo.
                newCompressedImage = new Compressor(this).compressToFile(new File(mNewPhotoPath));

                Picasso.get()
                        .load(newCompressedImage)
                        .centerCrop()
                        .resize(450, 450)
                        .into(_categoryImage);
            } catch (IOException e) {
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK) {
            // Initialise the value set from the gallery
            try {
                // Get image from gallery
                mNewPhotoPath = getRealPathFromURI(data.getData());
                // getRealPathFromURI may return an empty string when the provider has no data
                // column for the picked item.
                newCompressedImage = new Compressor(this).compressToFile(new File(mNewPhotoPath));

                Picasso.get()
                        .load(newCompressedImage)
                        .centerCrop()
                        .resize(450, 450)
                        .into(_categoryImage);
            } catch (IOException e) {
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_BRANCH && resultCode == RESULT_OK) {
            // Get selected branch Ids
            mBranchIds = data.getStringExtra("branchIds");
        }
    }

    @Override
    public void onBackPressed() {
        // A new category closes straight away with RESULT_OK; an existing one asks first and, if
        // confirmed, closes with RESULT_CANCELED.
        if (mCategoryId.equals("")) {
            GoBack(false);
        } else {
            Discard();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_manage_category_form, menu);

        MenuItem deleteMenuItem = menu.findItem(R.id.action_delete);

        // Enable/disable certain widgets based on roles
        new HelperPrefs((context));
        // Delete shows only when the CATEGORYMANAGEDELETE preference is true and an existing
        // category is open. The menu is built after onCreate, so mCategoryId is already set.
        if (HelperPrefs.GetPrefBool("CATEGORYMANAGEDELETE") == true) {
            // Hide or show Delete action
            if (mCategoryId.equals("")) {
                deleteMenuItem.setVisible(false);
            } else {
                deleteMenuItem.setVisible(true);
            }
        } else {
            deleteMenuItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save) {
            Save();
        }  else if (id == R.id.action_branches) {
            LaunchBranchScreen();
        } else if (id == R.id.action_delete) {
            Delete();
        }

        // The toolbar's up arrow is handled by its own listener in onCreate, not here.
        return super.onOptionsItemSelected(item);
    }

    private void InitControls() {
        // Initialise widget names
        _categoryName = (EditText)findViewById(R.id.txt_category_name);
        _categoryDesc = (EditText)findViewById(R.id.txt_category_description);
        _imageFilenameCurrent = (TextView) findViewById(R.id.txt_image_filename_current);
        _categoryImage = (ImageView) findViewById(R.id.image_category);

        _cameraButton = (Button) findViewById(R.id.btn_camera);
        // Opens a chooser dialog; the icon and the label of each option lead to the same action,
        // and each closes the dialog before starting it.
        _cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog dialog = new Dialog(ActivityManageCategoryForm.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
                dialog.setContentView(R.layout.dialog_camera_gallery);
                dialog.setTitle(getString(R.string.select_an_option));

                // Set dialog image button
                ImageView cameraButton = dialog.findViewById(R.id.button_camera);
                ImageView galleryButton = dialog.findViewById(R.id.button_gallery);
                // Set dialog text button
                TextView cameraButtonText = dialog.findViewById(R.id.button_camera_text);
                TextView galleryButtonText = dialog.findViewById(R.id.button_gallery_text);

                cameraButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        StartCamera();
                    }
                });
                galleryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        SelectImage();
                    }
                });
                cameraButtonText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        StartCamera();
                    }
                });
                galleryButtonText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        SelectImage();
                    }
                });

                // Show the dialog
                dialog.show();
            }
        });

        // Hides any keyboard that opened as the form got focus.
        hideSoftKeyboard();
    }
    private void InitData() {
        // The launching intent must carry a categoryId extra. An empty value opens the form in
        // create mode and sends no request.
        Bundle b = getIntent().getExtras();
        mCategoryId = b.getString("categoryId");

        if (mCategoryId.equals("")) {
            setTitle(getString(R.string.new_category));
        } else {
            setTitle(getString(R.string.edit_category));
            // Make REST API Call
            new RecipeCategoryRequest(this).execute(mCategoryId);
        }

        // Save reads this helper, so it must exist before the user can save.
        h = new HelperPrefs(context);
    }
    /**
     * isDiscard true gives RESULT_CANCELED and false gives RESULT_OK. The result goes to the
     * parent activity when there is one, and the original intent is returned as the data.
     */
    private void GoBack(final Boolean isDiscard) {
        // Close anyway
        if (isDiscard) {
            if (getParent() == null) {
                setResult(RESULT_CANCELED, getIntent());
            } else {
                getParent().setResult(RESULT_CANCELED, getIntent());
            }
        } else {
            if (getParent() == null) {
                setResult(RESULT_OK, getIntent());
            } else {
                getParent().setResult(RESULT_OK, getIntent());
            }
        }

        finish();
    }
    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Both checks always run, so a missing name and a missing branch are reported together. The
     * result is true only when both pass.
     */
    public boolean validate() {
        boolean valid = true;

        // Required fields
        String categoryName = _categoryName.getText().toString();
        String categoryDesc = _categoryDesc.getText().toString();

        // An empty name fails. Text made only of spaces passes, since it is not trimmed.
        if(categoryName.isEmpty() || categoryName == "") {
            _categoryName.setError(getString(R.string.category_name_is_required));
            valid = false;
        } else {
            _categoryName.setError(null);
        }

        // Check whether branch Id is empty
        if (mCategoryId.equals("") && mBranchIds.equals("")) {
            Toast.makeText(context, getString(R.string.you_must_select_one_branch), Toast.LENGTH_SHORT).show();
            valid = false;
        }

        return valid;
    }
    /**
     * Runs validate, copies the fields, resolves the photo path, then starts the create or update
     * task with that path as its only parameter.
     */
    public void Save() {
        hideSoftKeyboard();

        if (!validate()) {
            return;
        }

        mCategoryName = _categoryName.getText().toString();
        mCategoryDesc = _categoryDesc.getText().toString();
        // For an existing category, mCurrPhotoPath holds the imageLocation loaded by onPostSuccess.
        // For a new category it is empty, so imageLocation stays empty unless a photo is picked.

        // Resolve the storage path for the new photo
        if (!mNewPhotoPath.equals("")) {
            // The quota check comes before any path is resolved; when the quota is exceeded
            // nothing is sent and the form stays open.
            HelperAzure a = new HelperAzure(this, context);
            HelperUpload hu = new HelperUpload();
            if (a.IsExceedQuota()) {
                Toast.makeText(context, getString(R.string.error_upload_media), Toast.LENGTH_LONG).show();
                return;
            } else {
                // SERVERMODE 0 gives a local blob path and 1 an Azure blob path. Any other value
                // leaves mCurrPhotoPath as it was, so an edit would send the old imageLocation.
                if(h.GetPrefFloat("SERVERMODE") == 0.0f) {
                    mCurrPhotoPath = hu.GetLocalBlobPath("recipecategory", mNewPhotoPath);
                } else if(h.GetPrefFloat("SERVERMODE") == 1.0f) {
                    mCurrPhotoPath = a.GetAzureBlobFilePath("recipecategory", mNewPhotoPath);
                }
            }
        }

        // Make REST API Call
        if (mCategoryId.equals("")) {
            // The same path is handed on to the success callback, which passes it to the upload
            // service as azurePath.
            new CreateCategoryRequest(this).execute(mCurrPhotoPath);
        } else {
            new UpdateCategoryRequest(this).execute(mCurrPhotoPath);
        }
    }
    /**
     * Asks for confirmation first; the task takes no parameters because its URL is built from
     * mCategoryId when it is constructed.
     */
    public void Delete() {
        hideSoftKeyboard();

        AlertDialog deleteAlert = new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_delete)
                .setTitle(getString(R.string.delete_confirmation))
                .setMessage(getString(R.string.delete_category_desc) + "\n" + getString(R.string.this_action_is_irreversible))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Make REST API Call
                        new DeleteCategoryRequest(ActivityManageCategoryForm.this).execute();
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }
    /**
     * Shown only when an existing category is being edited; choosing no leaves the form open.
     */
    private void Discard() {
        hideSoftKeyboard();

        AlertDialog discardAlert = new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_back)
                .setTitle(getString(R.string.back))
                .setMessage(getString(R.string.are_you_sure_you_want_to_leave) + "\n" + getString(R.string.any_unsaved_changes_will_be_discarded))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        GoBack(true);
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    /**
     * The current category id and selection are passed so the branch screen can show them; its
     * answer arrives as REQUEST_BRANCH.
     */
    private void LaunchBranchScreen() {
        Intent i = new Intent(this, ActivityManageCategoryForm_Branch.class);

        Bundle b = new Bundle();
        b.putString("recipeCategoryId", mCategoryId);
        b.putString("branchIds", mBranchIds);
        i.putExtras(b);

        startActivityForResult(i, REQUEST_BRANCH);
    }

    /**
     * Resolves a picked image URI to a file path. A null cursor falls back to the URI's own path;
     * an empty cursor, a missing DATA column or a null value gives an empty string.
     */
    private String getRealPathFromURI(Uri contentURI) {
        String result;
        Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);

        if (cursor == null) {
            result = contentURI.getPath();
        } else {
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            // idx is -1 when the provider has no DATA column, so both conditions guard getString.
            result = (cursor.moveToFirst() && idx >= 0) ? cursor.getString(idx) : null;
            cursor.close();
            if (result == null) result = "";
        }

        return result;
    }
    /**
     * Starts the camera only if some app handles image capture; otherwise a toast says the camera
     * is busy.
     */
    private void StartCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = CreateImageFile();
            } catch (IOException ex) {
                Log.e(TAG, "Error: " + ex.getMessage());
                // If the file cannot be created, photoFile stays null and the camera is not
                // started.
                Toast.makeText(context, getString(R.string.error) + ": " + ex.getMessage(), Toast.LENGTH_LONG).show();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority string must match the FileProvider declared for this app, or
                // getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(this,"rms.printdaily.com.recipeapp", photoFile);
                // With EXTRA_OUTPUT the camera writes the full image to photoFile. That is why
                // onActivityResult reads mPendingPhotoPath for REQUEST_TAKE_PHOTO and never touches
                // data.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        } else {
            Toast.makeText(context, getString(R.string.camera_is_busy_now), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The picker result comes back under REQUEST_PICK_IMAGE, where the URI is turned into a file
     * path.
     */
    public void SelectImage() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    /**
     * Creates an empty .jpg in the app's external pictures folder. The name starts with RMS_RC_
     * and a seconds timestamp, and createTempFile adds a unique suffix, so two captures in the
     * same second get different files.
     */
    private File CreateImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "RMS_RC_" + timeStamp;
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        // Remember the path until the camera returns
        mPendingPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Called from the background thread; every view change is posted to the UI thread.
     */
    private void onPostSuccess(final JsonRecipeCategoryObject resObj) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Get data details
                _categoryName.setText(resObj.name);
                _categoryDesc.setText(resObj.description);
                _imageFilenameCurrent.setText("");
                mThumbnail = resObj.thumbnail;
                mCurrPhotoPath = resObj.imageLocation != null ? resObj.imageLocation : "";
                // Clearing mNewPhotoPath drops any photo picked before the load finished.
                mNewPhotoPath = "";

                // Load image thumbnail
                String storageURL = "";
                new HelperPrefs(context);
                // The image URL base depends on SERVERMODE; any other value leaves it empty, so
                // the stored path is loaded as it is.
                if (HelperPrefs.GetPrefFloat("SERVERMODE") == 0.0f) {
                    storageURL = context.getString(R.string.localURL);
                } else if (HelperPrefs.GetPrefFloat("SERVERMODE") == 1.0f) {
                    storageURL = context.getString(R.string.blobURL);
                }

                // A thumbnail is shown in preference to the full image. The label keeps whichever
                // path was shown, while an update with no new photo sends back the full
                // imageLocation kept in mCurrPhotoPath.
                if (resObj.imageLocation != null) {
                    if (!resObj.imageLocation.equals("")) {
                        if (resObj.thumbnail != null && !resObj.thumbnail.equals("")) {
                            _imageFilenameCurrent.setText(resObj.thumbnail);
                            Picasso.get().load(storageURL + resObj.thumbnail).resize(527, 300).centerCrop().into(_categoryImage);
                        } else {
                            _imageFilenameCurrent.setText(resObj.imageLocation);
                            // When the image is not reported as present, an uploading placeholder
                            // is shown in its place.
                            if (HelperMisc.IsImageExist(resObj.imageLocation)) {
                                Picasso.get().load(storageURL + resObj.imageLocation).resize(527, 300).centerCrop().into(_categoryImage);
                            } else {
                                Picasso.get().load(R.drawable.uploading_placeholder).resize(527, 300).centerCrop().into(_categoryImage);
                            }
                        }
                    } else {
                        // An empty or null imageLocation shows the empty placeholder.
                        Picasso.get().load(R.drawable.empty_placeholder).resize(527, 300).centerCrop().into(_categoryImage);
                    }
                } else {
                    Picasso.get().load(R.drawable.empty_placeholder).resize(527, 300).into(_categoryImage);
                }

                // Hide keyboard
                hideSoftKeyboard();
            }
        });
    }
    /**
     * A failed load closes the screen with RESULT_CANCELED; a null error object or message gives
     * an empty text after the heading.
     */
    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = (resObj != null && resObj.message != null) ? resObj.message : "";
                Log.e(TAG, message);
                Toast.makeText(context, getString(R.string.loading_failed) + "\n" + message, Toast.LENGTH_LONG).show();

                // Close anyway
                GoBack(true);
            }
        });
    }
    private void onPostFailure(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // String.valueOf keeps the log call from failing when the exception had no
                // message.
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.loading_failed) + "\n" + errorMessage, Toast.LENGTH_LONG).show();

                // Close anyway
                GoBack(true);
            }
        });
    }

    /**
     * Create success. When a new photo exists, the upload service gets the new object id, the
     * local file and the storage path sent to the server; each upload gets a random notification
     * id.
     */
    private void onPostSuccess1(final JsonAzureSasTokenObject resObj, final String azurePath) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if(!mNewPhotoPath.equals("")) {
                    Intent i = new Intent(ActivityManageCategoryForm.this, RmsBackgroundUploadService.class);
                    i.putExtra("notifyId", HelperMisc.GetRandomNumber());
                    i.putExtra("objectId", resObj.id);
                    i.putExtra("objectType", "recipecategory");
                    i.putExtra("mediaPath", mNewPhotoPath);
                    i.putExtra("azurePath", azurePath);
                    startService(i);

                    Toast.makeText(ActivityManageCategoryForm.this, getString(R.string.recipe_category_created_successfully) + " " + getString(R.string.media_upload_background), Toast.LENGTH_SHORT).show();
                    // Cleared so the same photo is not queued again for upload.
                    mNewPhotoPath = "";
                } else {
                    Toast.makeText(ActivityManageCategoryForm.this, getString(R.string.recipe_category_created_successfully), Toast.LENGTH_SHORT).show();
                }

                // Close anyway
                GoBack(false);
            }
        });
    }
    /**
     * Create failures keep the form open so the user can correct it and save again.
     */
    private void onPostFailure1(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = (resObj != null && resObj.message != null) ? resObj.message : "";
                Log.e(TAG, message);
                Toast.makeText(context, getString(R.string.create_category_failed) + "\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }
    private void onPostFailure1(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.create_category_failed) + "\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Update success; it queues the new photo the same way a create does, then closes with
     * RESULT_OK.
     */
    private void onPostSuccess2(final JsonAzureSasTokenObject resObj, final String azurePath) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!mNewPhotoPath.equals("")) {
                    Intent i = new Intent(ActivityManageCategoryForm.this, RmsBackgroundUploadService.class);
                    i.putExtra("notifyId", HelperMisc.GetRandomNumber());
                    i.putExtra("objectId", resObj.id);
                    i.putExtra("objectType", "recipecategory");
                    i.putExtra("mediaPath", mNewPhotoPath);
                    i.putExtra("azurePath", azurePath);
                    startService(i);

                    Toast.makeText(ActivityManageCategoryForm.this, getString(R.string.recipe_updated_successfully_desc), Toast.LENGTH_SHORT).show();
                    mNewPhotoPath = "";
                } else {
                    Toast.makeText(ActivityManageCategoryForm.this, getString(R.string.recipe_category_updated_successfully), Toast.LENGTH_SHORT).show();
                }

                // Close anyway
                GoBack(false);
            }
        });
    }
    /**
     * Reports update failures and is also used by the delete task; the form stays open.
     */
    private void onPostFailure2(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = (resObj != null && resObj.message != null) ? resObj.message : "";
                Log.e(TAG, message);
                Toast.makeText(context, getString(R.string.loading_data_failed) + "\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }
    private void onPostFailure2(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.loading_data_failed) + "\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Delete success closes the screen with RESULT_OK so the caller can refresh.
     */
    private void onPostSuccess3() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Close anyway
                GoBack(false);
            }
        });
    }

    /**
     * Loads one category for editing. Field initialisers run before the constructor body, so they
     * read context as it stood before the constructor sets it to the activity.
     */
    private class RecipeCategoryRequest extends AsyncTask<String, String, String> {

        HelperPrefs h = new HelperPrefs((context));
        public final String SERVER_URL = context.getString(R.string.apiURL) + "recipecategories/edit/app/";
        public final String TOKEN = h.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.loading) + "...";
        private ProgressDialog dialog;

        public RecipeCategoryRequest(ActivityManageCategoryForm activity) {
            // The progress dialog needs the activity, not the application context, because it is
            // shown in a window.
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            // Show progress spinner
            this.dialog.setIndeterminate(true);
            this.dialog.setMessage(DIALOG_MSG);
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.show();
        }

        @Override
        protected void onPostExecute(final String success) {
            // Dismiss progress spinner
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // GETs edit/app/ followed by the id. Status 200 is parsed as a category; any other
            // status is parsed as an error object; exceptions, parse errors included, go to the
            // string failure path. The return value is not used.
            HttpClient client = new DefaultHttpClient();
            try {
                HttpGet get = new HttpGet(SERVER_URL + params[0]);

                // Add Header
                get.setHeader("Authorization", "basic " + TOKEN);

                // Send GET request
                HttpResponse response = client.execute(get);

                HttpEntity httpEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                InputStream inputStream = httpEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == 200) {
                    JsonRecipeCategoryObject resObj = gson.fromJson(inputStreamReader, JsonRecipeCategoryObject.class);

                    // Parse
                    if (resObj != null) onPostSuccess(resObj);
                    else onPostFailure("Empty response");
                } else {
                    JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    // Parse
                    onPostFailure(resObj);
                }
                inputStream.close();
            } catch (Exception ex) {
                onPostFailure(ex.getMessage());
            } finally {
                // The connection manager is shut down on every path, including exceptions.
                client.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * POSTs a JSON body to create a category; the server reply is parsed for the id the upload
     * service needs.
     */
    private class CreateCategoryRequest extends AsyncTask<String, String, String> {

        HelperPrefs h = new HelperPrefs((context));
        public final String SERVER_URL = context.getString(R.string.apiURL) + "recipecategories/";
        public final String TOKEN = h.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.saving) + "...";
        private ProgressDialog dialog;

        public CreateCategoryRequest(ActivityManageCategoryForm activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            // Show progress spinner
            this.dialog.setIndeterminate(true);
            this.dialog.setMessage(DIALOG_MSG);
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.show();
        }

        @Override
        protected void onPostExecute(final String success) {
            // Dismiss progress spinner
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient client = new DefaultHttpClient();
            try {
                HttpPost post = new HttpPost(SERVER_URL);

                // Add Header Authorization data
                post.setHeader("Authorization", "basic " + TOKEN);
                post.setHeader("Content-Type", "application/json");

                JsonArray branches = new JsonArray();
                // For "3,7" this builds [{"id":"3"},{"id":"7"}]. validate makes sure the string is
                // not empty when creating.
                for (String id: mBranchIds.split(",")) {
                    JsonObject branch = new JsonObject();
                    branch.addProperty("id", id);
                    branches.add(branch);
                }

                // Fill in JSON Body, escaping user input
                JsonObject body = new JsonObject();
                body.addProperty("name", mCategoryName);
                body.addProperty("description", mCategoryDesc);
                body.addProperty("imageLocation", params[0]);
                // A new category always starts without a thumbnail.
                body.addProperty("thumbnail", "");
                body.add("branches", branches);
                String json = body.toString();

                // Set JSON data
                post.setEntity(new ByteArrayEntity(json.getBytes("UTF8")));

                // Send POST request
                HttpResponse response = client.execute(post);

                HttpEntity httpEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                InputStream inputStream = httpEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == 200) {
                    JsonAzureSasTokenObject resObj = gson.fromJson(inputStreamReader, JsonAzureSasTokenObject.class);

                    // Parse
                    if (resObj != null) onPostSuccess1(resObj, params[0]);
                    else onPostFailure1("Empty response");
                } else {
                    JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    // Parse
                    onPostFailure1(resObj);
                }
                inputStream.close();
            } catch (Exception ex) {
                onPostFailure1(ex.getMessage());
            } finally {
                client.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * PUTs a form-encoded body to app/ followed by the id. The id is sent both in the URL and in
     * the body.
     */
    private class UpdateCategoryRequest extends AsyncTask<String, String, String> {

        HelperPrefs h = new HelperPrefs((context));
        public final String SERVER_URL = context.getString(R.string.apiURL) + "recipecategories/app/";
        public final String TOKEN = h.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.updating) + "...";
        private ProgressDialog dialog;

        public UpdateCategoryRequest(ActivityManageCategoryForm activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            // Show progress spinner
            this.dialog.setIndeterminate(true);
            this.dialog.setMessage(DIALOG_MSG);
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.show();
        }

        @Override
        protected void onPostExecute(final String success) {
            // Dismiss progress spinner
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // A new photo clears the stored thumbnail, so the old one is not sent with the new
            // image.
            if (!mNewPhotoPath.equals("")) {
                mThumbnail = "";
            }
            HttpClient client = new DefaultHttpClient();
            try {
                HttpPut put = new HttpPut(SERVER_URL + mCategoryId);

                // Add Header
                put.setHeader("Authorization", "basic " + TOKEN);

                List<NameValuePair> reqParams = new ArrayList<NameValuePair>(2);
                reqParams.add(new BasicNameValuePair("id", mCategoryId));
                reqParams.add(new BasicNameValuePair("name", mCategoryName));
                reqParams.add(new BasicNameValuePair("description", mCategoryDesc));
                // params[0] is the resolved new path, or the server's imageLocation when no photo
                // was chosen.
                reqParams.add(new BasicNameValuePair("imageLocation", params[0]));
                reqParams.add(new BasicNameValuePair("thumbnail", mThumbnail));
                put.setEntity(new UrlEncodedFormEntity(reqParams, "UTF-8"));

                // Send PUT request
                HttpResponse response = client.execute(put);

                HttpEntity httpEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                InputStream inputStream = httpEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == 200) {
                    JsonAzureSasTokenObject resObj = gson.fromJson(inputStreamReader, JsonAzureSasTokenObject.class);

                    // Parse
                    if (resObj != null) onPostSuccess2(resObj, params[0]);
                    else onPostFailure2("Empty response");
                } else {
                    JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    // Parse
                    onPostFailure2(resObj);
                }
                inputStream.close();
            } catch (Exception ex) {
                onPostFailure2(ex.getMessage());
            } finally {
                client.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * Sends a DELETE to the category URL, which is fixed when the task is constructed.
     */
    private class DeleteCategoryRequest extends AsyncTask<String, String, String> {

        HelperPrefs h = new HelperPrefs((context));
        public final String SERVER_URL = context.getString(R.string.apiURL) + "recipecategories/" + mCategoryId;
        public final String TOKEN = h.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.updating) + "...";
        private ProgressDialog dialog;

        public DeleteCategoryRequest(ActivityManageCategoryForm activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            // Show progress spinner
            this.dialog.setIndeterminate(true);
            this.dialog.setMessage(DIALOG_MSG);
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.show();
        }

        @Override
        protected void onPostExecute(final String success) {
            // Dismiss progress spinner
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient client = new DefaultHttpClient();
            try {
                HttpDelete delete = new HttpDelete(SERVER_URL);

                // Add Header
                delete.setHeader("Authorization", "basic " + TOKEN);

                // Send DELETE request
                HttpResponse response = client.execute(delete);

                HttpEntity httpEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                InputStream inputStream = httpEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                // Only status 200 counts as success; the body is read only when reporting an
                // error.
                if (statusLine.getStatusCode() == 200) {
                    onPostSuccess3();
                } else {
                    JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    // Parse
                    onPostFailure2(resObj);
                }
                inputStream.close();
            } catch (Exception ex) {
                onPostFailure2(ex.getMessage());
            } finally {
                client.getConnectionManager().shutdown();
            }
            return null;
        }
    }
}
