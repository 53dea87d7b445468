/*
 * An Android form for creating or editing a standard operating procedure (SOP) record through a
 * REST API. It first fetches the SOP types into a spinner. If the launching intent carried an id,
 * it then fetches that SOP and fills the fields, so the spinner already holds its rows when the
 * stored type is looked up. Saving either posts a new record, which is then linked to the category
 * from the intent, or puts an update to the existing one. After the server accepts either request,
 * a newly taken or picked photo goes to a background upload service. Each request is an AsyncTask
 * that reports through a numbered onPostSuccess/onPostFailure pair that hops to the UI thread. The
 * tasks read the m-prefixed fields as shared state, so Save fills them before starting a task.
 */
package rms.printdaily.com.recipeapp.activity.sop.manage.sop;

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
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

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
import java.util.Arrays;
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
import rms.printdaily.com.recipeapp.adapter.CustomSpinnerAdapter;
import rms.printdaily.com.recipeapp.helper.HelperAzure;
import rms.printdaily.com.recipeapp.helper.HelperIO;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperMisc;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.helper.HelperUpload;
import rms.printdaily.com.recipeapp.object.JsonCategoryObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonSopObject;
import rms.printdaily.com.recipeapp.object.JsonSopResultObject;
import rms.printdaily.com.recipeapp.object.JsonSopTypeObject;
import rms.printdaily.com.recipeapp.service.RmsBackgroundUploadService;

/**
 * The views are bound once in InitControls. The m-prefixed fields mirror the record being edited
 * and are what the request tasks actually send, so the text boxes and toggles are copied into them
 * in Save before any request starts.
 */
public class ActivityManageSopForm extends AppCompatActivity {
    EditText _sopName = null;
    EditText _sopRemarks = null;
    TextView _mode = null;
    TextView _imageFilenameCurrent = null;
    ImageView _recipeImage = null;
    Button _cameraButton = null;
    ToggleButton _toggleApprove = null;
    ToggleButton _togglePublic = null;
    TableRow _rowApprovePublish = null;
    Spinner _ddSopType;
    /**
     * Rows in the same order as the spinner adapter's names, so a spinner position indexes
     * straight back into this list to recover the type id.
     */
    List<JsonSopTypeObject> _sopTypeList;

    /**
     * Category taken from the launching intent; it only feeds the association URL used after a new
     * SOP is created.
     */
    String mCategoryId = "";
    /**
     * Empty means the form is for a new record. It is filled from the intent or from the create
     * response, and once set InitData keeps it, so the menus, back handling and Save all switch to
     * edit behaviour.
     */
    String mSopId = "";
    String mSopName = "";
    String mSopTypeId = "";
    String mRemarks = "";
    /**
     * Server-side image path sent as imageLocation. It comes from the loaded record, or Save
     * rebuilds it from a new local photo.
     */
    String mCurrPhotoPath = "";
    /**
     * Local file of a photo chosen since the last save. Non-empty means an upload is still owed;
     * the success handlers clear it after handing it to the upload service.
     */
    String mNewPhotoPath = "";
    /**
     * File the camera is writing into. It is promoted to mNewPhotoPath only when the camera
     * reports success, so a cancelled capture never replaces the chosen photo.
     */
    String mPendingPhotoPath = "";
    /**
     * Thumbnail path from the loaded record, echoed back on update unless a new photo resets it.
     */
    String mThumbnail = "";
    Boolean mIsApproved = false;
    Boolean mIsPublic = false;

    /**
     * These stay null until onCreateOptionsMenu runs; the toggle listener and onPostSuccess3 set
     * their visibility directly.
     */
    MenuItem menuSave;
    MenuItem menuDelete;
    MenuItem menuCategories;
    MenuItem menuSteps;

    private static final String TAG = "ManageSopForm";
    /**
     * Shared by every instance and task. Each request constructor points it at the activity so its
     * ProgressDialog can attach to a window, and onDestroy moves it back to the application
     * context.
     */
    private static Context context;
    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery result.
     */
    private static final int REQUEST_TAKE_PHOTO = 1;
    private static final int RESULT_PICK_IMAGE = 2;
    private static HelperPrefs h;

    /**
     * Applies the stored locale before onCreate inflates any resources.
     */
    public ActivityManageSopForm() {
        HelperLocale.updateConfig(ActivityManageSopForm.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_manage_sop_list);
        context = getApplicationContext();

        setContentView(R.layout.activity_manage_sop_form);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // InitData starts the type request, so the views must already be bound by InitControls.
        InitControls();
        InitData();
        // The photo paths survive recreation, so a camera result that arrives after the activity
        // was rebuilt still finds the file it wrote to.
        if (savedInstanceState != null) {
            mNewPhotoPath = savedInstanceState.getString("mNewPhotoPath", "");
            mPendingPhotoPath = savedInstanceState.getString("mPendingPhotoPath", "");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the two local photo paths are saved; everything else is reloaded from the server by
        // InitData.
        outState.putString("mNewPhotoPath", mNewPhotoPath);
        outState.putString("mPendingPhotoPath", mPendingPhotoPath);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The camera writes to the file passed as EXTRA_OUTPUT, so the preview uses the path set by
        // CreateImageFile rather than the returned intent. Only a taken picture becomes the new
        // photo; a cancelled camera leaves mNewPhotoPath as it was.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            mNewPhotoPath = mPendingPhotoPath;
            Picasso.get()
                    .load(new File(mNewPhotoPath))
                    .centerCrop().resize(450, 450)
                    .into(_recipeImage);
        }
        else if (requestCode == RESULT_PICK_IMAGE && resultCode == RESULT_OK) {
            // The gallery returns a content URI that is turned into a file path, because Picasso
            // and the upload service are both given a file path.
            Uri selectedImageUri = data.getData();
            mNewPhotoPath = getRealPathFromURI(selectedImageUri);

            Picasso.get()
                    .load(new File(mNewPhotoPath))
                    .centerCrop().resize(450, 450)
                    .into(_recipeImage);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View v = getCurrentFocus();
        // When a touch ends or moves while an EditText has focus, the keyboard is hidden if the
        // touch falls outside that field. Fields whose class name starts with android.webkit are
        // left alone.
        if ( v != null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) && v instanceof EditText &&!v.getClass().getName().startsWith("android.webkit.")) {
            int scrcoords[] = new int[2];
            v.getLocationOnScreen(scrcoords);
            // Turns the raw screen point into the view's parent coordinates. For example, a view
            // drawn at screen x 100 with left 20, touched at raw x 50, gives x = 50 + 20 - 100 =
            // -30, which is below left 20 and so outside.
            float x = ev.getRawX() + v.getLeft() - scrcoords[0];
            float y = ev.getRawY() + v.getTop() - scrcoords[1];

            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom())
                ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow((null == getWindow().getDecorView().getApplicationWindowToken() ? null : getWindow().getDecorView().getApplicationWindowToken()), 0);
        }
        // The event is always passed on, so hiding the keyboard never swallows the touch.
        return super.dispatchTouchEvent( ev );
    }

    @Override
    protected void onDestroy() {
        // Only resets the shared context if it still points at this activity, leaving it alone
        // when another instance has taken it over.
        if (context == this) context = getApplicationContext();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A new, never-saved form closes straight away with RESULT_OK; an existing record asks for
        // confirmation first through Discard.
        if (mSopId.equals("")) {
            GoBack(false);
        }
        else {
            Discard();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_manage_sop_form, menu);

        menuSave = menu.findItem(R.id.action_save);
        menuDelete = menu.findItem(R.id.action_delete);
        menuCategories = menu.findItem(R.id.action_categories);
        menuSteps = menu.findItem(R.id.action_steps);

        new HelperPrefs(context);
        // Delete shows only when the SOPMANAGEDELETE preference is set and a record exists; the
        // next block then hides all three record menus for a new form anyway.
        if (HelperPrefs.GetPrefBool("SOPMANAGEDELETE")) {
            if (!mSopId.equals("")) {
                menuDelete.setVisible(true);
            }
            else {
                menuDelete.setVisible(false);
            }
        }
        else {
            menuDelete.setVisible(false);
        }

        if (mSopId.equals("")) {
            menuCategories.setVisible(false);
            menuSteps.setVisible(false);
            menuDelete.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Every action except save needs a server id. On a new form the others only show a toast.
        if (mSopId.equals("") && (id != R.id.action_save)) {
            Toast.makeText(this, "Please save the new SOP first.", Toast.LENGTH_SHORT).show();
        }
        else {
            if (id == R.id.action_steps) {
                LaunchStepScreen();
            }
            else if (id == R.id.action_categories) {
                LaunchCategoryScreen();
            }
            else if (id == R.id.action_save) {
                Save();
            }
            else if (id == R.id.action_delete) {
                Delete();
            }
        }

        // Falls through to the base class after any action, so handled items still return its
        // result.
        return super.onOptionsItemSelected(item);
    }

    private void InitControls() {
        _ddSopType = this.findViewById(R.id.dd_soptype);
        _sopName = (EditText)findViewById(R.id.txt_sop_name);
        _sopRemarks = (EditText)findViewById(R.id.txt_remarks);
        _recipeImage = (ImageView)findViewById(R.id.image_recipe);
        _cameraButton = (Button)findViewById(R.id.btn_camera);
        _toggleApprove = (ToggleButton)findViewById(R.id.toggleApprove);
        _togglePublic = (ToggleButton)findViewById(R.id.togglePublic);
        _rowApprovePublish = (TableRow)findViewById(R.id.row_approve_publish);
        _mode = (TextView)findViewById(R.id.lbl_mode);
        _imageFilenameCurrent = (TextView)findViewById(R.id.txt_image_filename_current);

        // Approve and public can only be changed by users with the SOPMANAGEAPPROVE preference;
        // onPostSuccess applies the same rule again after a load.
        if(!HelperPrefs.GetPrefBool("SOPMANAGEAPPROVE")){
            _toggleApprove.setEnabled(false);
            _togglePublic.setEnabled(false);
        } else {
            _toggleApprove.setEnabled(true);
            _togglePublic.setEnabled(true);
        }

        // An approved SOP is read-only here. Checking the toggle hides the camera button, the
        // category, step and delete menus and disables the name, remarks and type inputs;
        // unchecking restores them, with delete still subject to the preference. The load in
        // onPostSuccess also triggers this listener when it sets the stored value.
        _toggleApprove.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _toggleApprove.setChecked(isChecked);
                _cameraButton.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                _sopName.setEnabled(!isChecked);
                _sopRemarks.setEnabled(!isChecked);
                _ddSopType.setEnabled(!isChecked);

                menuDelete.setVisible(!isChecked && HelperPrefs.GetPrefBool("SOPMANAGEDELETE"));
                menuCategories.setVisible(!isChecked);
                menuSteps.setVisible(!isChecked);
            }
        });

        _togglePublic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _togglePublic.setChecked(isChecked);
            }
        });

        // Only the id is stored. The index is valid because _sopTypeList and the adapter's names
        // are built from the same rows in the same order.
        _ddSopType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                JsonSopTypeObject sopType = _sopTypeList.get(position);
                mSopTypeId = sopType.id;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Opens a chooser dialog. Each option's icon and its caption both dismiss the dialog
        // before starting the camera or the gallery, so the chooser never stays under the launched
        // screen.
        _cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(ActivityManageSopForm.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
                dialog.setContentView(R.layout.dialog_camera_gallery);
                dialog.setTitle(getString(R.string.select_an_option));
                ImageView buttonCamera = (ImageView) dialog.findViewById(R.id.button_camera);
                ImageView buttonGallery = (ImageView) dialog.findViewById(R.id.button_gallery);
                TextView buttonCameraText = (TextView) dialog.findViewById(R.id.button_camera_text);
                TextView buttonGalleryText = (TextView) dialog.findViewById(R.id.button_gallery_text);

                buttonCamera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        StartCamera();
                    }
                });

                buttonGallery.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        SelectImage();
                    }
                });

                buttonCameraText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        StartCamera();
                    }
                });

                buttonGalleryText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        SelectImage();
                    }
                });

                dialog.show();
            }
        });

        // Keeps the keyboard closed when the form first opens.
        hideSoftKeyboard();
    }

    /**
     * Runs on open and again after a new SOP is linked to its category. The second run flips the
     * labels to edit mode and reloads the freshly created record through the type request chain.
     */
    private void InitData() {
        Bundle extras = getIntent().getExtras();
        // getExtras is used without a null check, so the launching intent must carry extras
        // including categoryId.
        mCategoryId = extras.getString("categoryId");
        // An id already held is kept; otherwise the intent's sopId is used, with a missing value
        // treated as a new record.
        mSopId = (mSopId == "") ? ((extras.getString("sopId") == null) ? "" : extras.getString("sopId")) : mSopId;
        mIsPublic = false;

        if (mSopId.equals("")) {
            _mode.setText("NEW S.O.P.");
            setTitle("NEW S.O.P");
        } else {
            _mode.setText("EDIT S.O.P.");
            setTitle("EDIT S.O.P");
        }

        // Only the type list is requested here; onPostSuccess5 starts the record load once the
        // spinner has its rows.
        new SopTypeRequest(ActivityManageSopForm.this).execute();

        h = new HelperPrefs(context);
    }

    /**
     * Discard reports RESULT_CANCELED and anything else RESULT_OK. The result goes to the parent
     * activity when this one is embedded, and the screen always finishes.
     */
    private void GoBack(Boolean isDiscard) {
        int resultCode = (isDiscard == true) ? RESULT_CANCELED : RESULT_OK;

        if (getParent() == null) {
            setResult(resultCode, getIntent());
        } else {
            getParent().setResult(resultCode, getIntent());
        }
        finish();
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(ActivityManageSopForm.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * The name is the only required field. A name of spaces passes because isEmpty checks length
     * only; remarks and type are never checked.
     */
    public boolean validate() {
        boolean valid = true;
        String sopName = _sopName.getText().toString();

        if (sopName.isEmpty() || sopName == "") {
            _sopName.setError("S.O.P Name is required.");
            valid = false;
        }
        else {
            _sopName.setError(null);
        }

        return valid;
    }

    /**
     * The order matters. The form is validated and read into the shared fields, the photo's server
     * path is computed, and only then is a create or update task started, because those tasks read
     * the fields while running.
     */
    public void Save() {
        hideSoftKeyboard();
        if (!validate()) { return; }

        mSopName = _sopName.getText().toString();
        mRemarks = _sopRemarks.getText().toString();
        // Without a new photo, the imageLocation kept by onPostSuccess is sent back unchanged. It
        // stays empty for a SOP that had no image.
        mIsApproved = _toggleApprove.isChecked();
        mIsPublic = _togglePublic.isChecked();

        // The quota check and path building happen only for a newly chosen photo. When the quota
        // is used up the whole save stops, so the name and remarks are not sent either.
        if (!mNewPhotoPath.equals("")) {
            HelperAzure azure = new HelperAzure(this, context);
            HelperUpload upload = new HelperUpload();

            if (azure.IsExceedQuota()) {
                Toast.makeText(context, "Uploading new media is not possible as the Cloud Storage Quota has been used up. Please contact your admiminstrator for more info.", Toast.LENGTH_LONG).show();
                return;
            }

            // SERVERMODE 0 builds the path with HelperUpload and 1 with HelperAzure. Any other
            // value keeps the current imageLocation.
            if (HelperPrefs.GetPrefFloat("SERVERMODE") == 0) {
                mCurrPhotoPath = upload.GetLocalBlobPath("sop", mNewPhotoPath);
            }
            else if (HelperPrefs.GetPrefFloat("SERVERMODE") == 1) {
                mCurrPhotoPath = azure.GetAzureBlobFilePath("sop", mNewPhotoPath);
            }
        }

        // The id decides between create (POST) and update (PUT); the image path goes to either
        // task as params[0].
        if(mSopId.equals("")){
            new CreateSopRequest(this).execute(mCurrPhotoPath);
        }
        else {
            new UpdateSopRequest(this).execute(mCurrPhotoPath);
        }
    }

    /**
     * Asks for confirmation first; only Yes starts the DELETE request, and No just closes the
     * dialog.
     */
    public void Delete() {
        hideSoftKeyboard();
        new AlertDialog.Builder(ActivityManageSopForm.this)
                .setIcon(R.drawable.ic_delete)
                .setTitle(getString(R.string.delete_confirmation))
                .setMessage("Are you sure you want to delete this S.O.P.?\n" + getString(R.string.this_action_is_irreversible))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new DeleteRecipeRequest(ActivityManageSopForm.this).execute();
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    /**
     * Leaving through Yes returns RESULT_OK rather than RESULT_CANCELED, so the list screen is
     * told the same as after a save.
     */
    private void Discard() {
        hideSoftKeyboard();
        new AlertDialog.Builder(ActivityManageSopForm.this)
                .setIcon(R.drawable.ic_back)
                .setTitle("Back To List")
                .setMessage(getString(R.string.are_you_sure_you_want_to_leave) + "\n" + getString(R.string.any_unsaved_changes_will_be_discarded))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        GoBack(false);
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    /**
     * The category and step screens receive only the SOP id and load their own data.
     */
    private void LaunchCategoryScreen() {
        Intent intent = new Intent(this, ActivityManageSopForm_Category.class);
        Bundle extras = new Bundle();
        extras.putString("sopId", mSopId);
        intent.putExtras(extras);
        startActivity(intent);
    }

    private void LaunchStepScreen() {
        Intent intent = new Intent(this, ActivityManageSopForm_Step.class);
        Bundle extras = new Bundle();
        extras.putString("sopId", mSopId);
        intent.putExtras(extras);
        startActivity(intent);
    }

    /**
     * Falls back to the URI's own path when there is no provider row, no DATA column, or a null
     * value in it, so the method returns null only if that path is null too.
     */
    private String getRealPathFromURI(Uri contentURI) {
        String result;
        Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);

        if (cursor == null) { // No content provider: use the URI path directly
            result = contentURI.getPath();
        }
        else { // Read the file path from the media store
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            // moveToFirst is checked, so an empty cursor yields null here and drops to the
            // fallback below.
            result = idx >= 0 && cursor.moveToFirst() ? cursor.getString(idx) : null;
            cursor.close();
            if (result == null) result = contentURI.getPath();
        }

        return result;
    }

    /**
     * The camera starts only if an app can handle the capture intent and the target file was
     * created. A failed file creation shows the error and stops there.
     */
    private void StartCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (intent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = CreateImageFile();
            } catch (IOException e) {
                Toast.makeText(context, getString(R.string.error) + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
            }

            if (photoFile != null) {
                // The authority string must match the FileProvider declared for the app, or
                // getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(this, "rms.printdaily.com.recipeapp", photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(intent, REQUEST_TAKE_PHOTO);
            }
        }
        else {
            Toast.makeText(context, getString(R.string.camera_is_busy_now), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * ACTION_PICK with an image MIME type opens the gallery; the result comes back under
     * RESULT_PICK_IMAGE.
     */
    public void SelectImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(intent, RESULT_PICK_IMAGE);
    }

    /**
     * Creates an empty JPEG in the app's external pictures directory and records it as the pending
     * camera target.
     */
    private File CreateImageFile() throws IOException {
        // The prefix becomes RMS_RC_ plus a 15-character yyyyMMdd_HHmmss stamp taken from the
        // device clock.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "RMS_RC_" + timeStamp;
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile adds a unique suffix to the timestamp prefix, so two photos taken in the
        // same second get different files. The path is kept until the camera returns, when the
        // result handler makes it the new photo for Save.
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        mPendingPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Projects the rows to their names in the same order, which keeps adapter positions aligned
     * with _sopTypeList indexes.
     */
    private ArrayList<String> getSopTypeList(List<JsonSopTypeObject> rows) {
        ArrayList<String> list = new ArrayList<String>();

        for (int i = 0; i < rows.size(); i++) {
            list.add(rows.get(i).name);
        }

        return list;
    }

    /**
     * Linear scan for the first row whose id equals the argument. It returns -1 when nothing
     * matches, including when the loaded record carries a type id missing from the list.
     */
    private Integer getSopTypePosition(String sopTypeId) {
        for (int i = 0; i < _sopTypeList.size(); i++) {
            JsonSopTypeObject sopType = _sopTypeList.get(i);
            if (sopType.id.equals(sopTypeId)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * GETs the list of SOP types. Field initializers run before the constructor body, so
     * SERVER_URL and TOKEN use the shared context and preferences as they were when the task was
     * created.
     */
    private class SopTypeRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "soptypes/list";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");

        public final String DIALOG_MSG = getString(R.string.loading) + "...";
        private ProgressDialog dialog;

        /**
         * The dialog needs the activity, not the application context, which is why the shared
         * context is reassigned first.
         */
        public SopTypeRequest(ActivityManageSopForm activity) {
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
            // Skips the dismiss once the activity is destroyed. Results are delivered by the
            // callbacks, not by this method's argument, which is always null.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient client = new DefaultHttpClient();
            try {
                String serverUrl = SERVER_URL;
                HttpGet get = new HttpGet(serverUrl);

                get.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse response = client.execute(get);
                HttpEntity entity = response.getEntity();

                StatusLine statusLine = response.getStatusLine();
                InputStream content = entity.getContent();
                InputStreamReader reader = new InputStreamReader(content);

                Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == 200)//OK
                {
                    JsonSopTypeObject[] arr = gson.fromJson(reader, JsonSopTypeObject[].class); // JSON to POJO
                    // An empty body makes Gson return null, so asList throws here and the catch
                    // reports it as a failure rather than installing an empty list.
                    List<JsonSopTypeObject> rows = Arrays.asList(arr); // Get list of rows
                    onPostSuccess5(rows);
                }
                else {
                    JsonErrorObject obj = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure5(obj);
                }

                content.close();
            }
            catch (Exception e) {
                onPostFailure5(e.getMessage());
            }
            finally {
                client.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    /**
     * GETs one SOP by id, passed as params[0] and appended to the base path.
     */
    private class SopRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "sops/basic/";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");

        public final String DIALOG_MSG = getString(R.string.loading) + "...";
        private ProgressDialog dialog;

        public SopRequest(ActivityManageSopForm activity) {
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
                String serverUrl = SERVER_URL + params[0];
                HttpGet get = new HttpGet(serverUrl);

                get.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse response = client.execute(get);
                HttpEntity entity = response.getEntity();

                StatusLine statusLine = response.getStatusLine();
                InputStream content = entity.getContent();
                InputStreamReader reader = new InputStreamReader(content);

                Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == 200)//OK
                {
                    JsonSopObject obj = gson.fromJson(reader, JsonSopObject.class);
                    // A null parse, as from an empty body, is reported as a failure, which closes
                    // the form.
                    if (obj != null)
                        onPostSuccess(obj);
                    else
                        onPostFailure("Empty response");
                }
                else {
                    JsonErrorObject obj = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure(obj);
                }

                content.close();
            }
            catch (Exception e) {
                onPostFailure(e.getMessage());
            }
            finally {
                client.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    /**
     * POSTs a new SOP as a URL-encoded form in UTF-8. The booleans are sent as "true" or "false",
     * and the thumbnail is always empty because no upload has happened yet.
     */
    private class CreateSopRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "sops/";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");

        public final String DIALOG_MSG = "Saving...";
        private ProgressDialog dialog;

        public CreateSopRequest(ActivityManageSopForm activity) {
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

                // The 2 is only the starting capacity; the list grows to hold all seven fields.
                List<NameValuePair> data = new ArrayList<NameValuePair>(2);
                data.add(new BasicNameValuePair("name", mSopName));
                data.add(new BasicNameValuePair("sopTypeId", mSopTypeId));
                data.add(new BasicNameValuePair("remarks", mRemarks));
                data.add(new BasicNameValuePair("imageLocation", params[0]));
                data.add(new BasicNameValuePair("thumbnail", ""));
                data.add(new BasicNameValuePair("isApproved", mIsApproved.toString()));
                data.add(new BasicNameValuePair("isPublic", mIsPublic.toString()));

                post.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));

                HttpResponse response = client.execute(post);
                HttpEntity resEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream content = resEntity.getContent();
                InputStreamReader reader = new InputStreamReader(content);
                Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == 200)//OK
                {
                    JsonSopResultObject resObj = gson.fromJson(reader, JsonSopResultObject.class);
                    if (resObj != null)
                        onPostSuccess1(resObj, params[0]);
                    else
                        onPostFailure1("Empty response");
                }
                else {
                    JsonErrorObject errObj = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure1(errObj);
                }

                content.close();
            }
            catch (Exception e) {
                onPostFailure1(e.getMessage());
            }
            finally {
                client.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    /**
     * PUTs the edited fields. The URL includes mSopId, read when the task is built, and the body
     * repeats the id.
     */
    private class UpdateSopRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "sops/general/" + mSopId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");

        public final String DIALOG_MSG = getString(R.string.updating) + "...";
        private ProgressDialog dialog;

        public UpdateSopRequest(ActivityManageSopForm activity) {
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
            // Runs on the worker thread, so the thumbnail must be cleared here before the body
            // below reads it.
            if (!mNewPhotoPath.equals("")) {
                mThumbnail = ""; // Reset thumbnail if new picture is selected
            }

            HttpClient client = new DefaultHttpClient();
            try {
                HttpPut put = new HttpPut(SERVER_URL);
                put.setHeader("Authorization", "basic " + TOKEN);

                List<NameValuePair> data = new ArrayList<NameValuePair>(2);
                data.add(new BasicNameValuePair("id", mSopId));
                data.add(new BasicNameValuePair("sopTypeId", mSopTypeId));
                data.add(new BasicNameValuePair("name", mSopName));
                data.add(new BasicNameValuePair("remarks", mRemarks));
                data.add(new BasicNameValuePair("imageLocation", params[0])); // blob path of the new photo, or the current image
                data.add(new BasicNameValuePair("thumbnail", mThumbnail));
                data.add(new BasicNameValuePair("isApproved", mIsApproved.toString()));
                data.add(new BasicNameValuePair("isPublic", mIsPublic.toString()));

                put.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));

                HttpResponse response = client.execute(put);
                HttpEntity resEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream content = resEntity.getContent();
                InputStreamReader reader = new InputStreamReader(content);
                Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == 200)//OK
                {
                    JsonSopResultObject obj = gson.fromJson(reader, JsonSopResultObject.class);
                    if (obj != null)
                        onPostSuccess2(obj, params[0]);
                    else
                        onPostFailure2("Empty response");
                }
                else {
                    // Unlike the other tasks, a failed update reports the raw response text
                    // instead of parsing an error object.
                    String errObj = HelperIO.GetHttpResponseText(reader);
                    onPostFailure2(errObj);
                }

                content.close();
            }
            catch (Exception e) {
                onPostFailure2(e.getMessage());
            }
            finally {
                client.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    /**
     * PUTs a link between the new SOP and the category from the intent. It is built in
     * onPostSuccess1 only after mSopId holds the created id, since the URL is fixed when the task
     * is constructed.
     */
    private class AssociateRecipeCategoryRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "sops/category/" + mSopId + "/" + mCategoryId + "/true";
        public final String CATEGORIES = GetCategoriesJson();
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");

        public final String DIALOG_MSG = "SOP created successfully!\nAssociating with Category...";
        private ProgressDialog dialog;

        public AssociateRecipeCategoryRequest(ActivityManageSopForm activity) {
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

                HttpResponse response = client.execute(put);
                HttpEntity resEntity = response.getEntity();

                StatusLine statusLine = response.getStatusLine();
                InputStream content = resEntity.getContent();
                InputStreamReader reader = new InputStreamReader(content);
                Gson gson = new GsonBuilder().create();

                // Success depends only on the status code; the response body is not read.
                if (statusLine.getStatusCode() == 200)//OK
                {
                    onPostSuccess3();
                }
                else {
                    JsonErrorObject errObj = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure3(errObj);
                }

                content.close();
            }
            catch (Exception e) {
                onPostFailure3(e.getMessage());
            }
            finally {
                client.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    /**
     * Sends DELETE for the current id; on a 200 reply onPostSuccess4 closes the form with
     * RESULT_OK.
     */
    private class DeleteRecipeRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "sops/" + mSopId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");

        public final String DIALOG_MSG = getString(R.string.updating) + "...";
        private ProgressDialog dialog;

        public DeleteRecipeRequest(ActivityManageSopForm activity) {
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
                HttpDelete del = new HttpDelete(SERVER_URL);
                del.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = client.execute(del);
                HttpEntity resEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream content = resEntity.getContent();
                InputStreamReader reader = new InputStreamReader(content);
                Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == 200)//OK
                {
                    onPostSuccess4();
                }
                else {
                    JsonErrorObject errObj = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure4(errObj);
                }

                content.close();
            }
            catch (Exception e) {
                onPostFailure4(e.getMessage());
            }
            finally {
                client.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    /**
     * Installs the list and adapter on the UI thread, then loads the record only in edit mode.
     * Starting the load here guarantees _sopTypeList exists when onPostSuccess looks up the stored
     * type's position.
     */
    private void onPostSuccess5(final List<JsonSopTypeObject> resObj) {
        runOnUiThread(new Runnable() {
            public void run() {
                _sopTypeList = resObj;
                CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(context, getSopTypeList(_sopTypeList));
                _ddSopType.setAdapter(adapter);

                if (!mSopId.equals("")) {
                    new SopRequest(ActivityManageSopForm.this).execute(mSopId);
                }

                hideSoftKeyboard();
            }
        });
    }

    /**
     * Without types the form cannot work, so both failure variants close it with RESULT_CANCELED.
     * A missing error object shows as "null" in the log and toast.
     */
    private void onPostFailure5(final JsonErrorObject resObj) {
        final String message = resObj != null ? resObj.message : null;
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(message));
                Toast.makeText(context, "Loading SOP Types failed.\n" + message, Toast.LENGTH_LONG).show();
                GoBack(true);
            }
        });
    }

    private void onPostFailure5(final String errorMessage) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, "Loading SOP Types failed.\n" + errorMessage, Toast.LENGTH_LONG).show();
                GoBack(true);
            }
        });
    }

    /**
     * Copies the loaded record into the shared fields and the views. Setting the approve toggle
     * fires its listener, so an approved SOP comes up locked.
     */
    private void onPostSuccess(final JsonSopObject resObj) {
        runOnUiThread(new Runnable() {
            public void run() {
                mIsApproved = resObj.isApproved;
                mIsPublic = resObj.isPublic;
                mThumbnail = resObj.thumbnail;
                // A null location becomes empty so that Save, with no new photo, sends an empty
                // imageLocation rather than the text "null".
                mCurrPhotoPath = resObj.imageLocation != null ? resObj.imageLocation : "";
                mSopTypeId = resObj.sopTypeId;
                _sopName.setText(resObj.name);
                _sopRemarks.setText(resObj.remarks);
                // Cleared first so a SOP without an image shows no current path.
                _imageFilenameCurrent.setText("");
                _toggleApprove.setChecked(mIsApproved);
                _togglePublic.setChecked(mIsPublic);
                _ddSopType.setSelection(getSopTypePosition(mSopTypeId));

                new HelperPrefs(context);
                String serverURL = "";
                // The image URL prefix depends on SERVERMODE: 0 uses the local URL and 1 the blob
                // URL. Any other value leaves it empty, so the stored path is loaded as-is.
                if (HelperPrefs.GetPrefFloat("SERVERMODE") == 0) {
                    serverURL = context.getString(R.string.localURL);
                }
                else if (HelperPrefs.GetPrefFloat("SERVERMODE") == 1) {
                    serverURL = context.getString(R.string.blobURL);
                }

                if(resObj.imageLocation != null) {
                    if(!resObj.imageLocation.equals("")) {
                        if (resObj.thumbnail != null && !resObj.thumbnail.equals("")) { // if thumbnail exists, then use thumbnail
                            _imageFilenameCurrent.setText(resObj.thumbnail);
                            Picasso.get()
                                    .load(serverURL + resObj.thumbnail)
                                    .resize(527, 300)
                                    .centerCrop()
                                    .into(_recipeImage);
                        } else {
                            _imageFilenameCurrent.setText(resObj.imageLocation);

                            if(HelperMisc.IsImageExist(resObj.imageLocation)) {
                                Picasso.get()
                                        .load(serverURL + resObj.imageLocation)
                                        .resize(527, 300)
                                        .centerCrop()
                                        .into(_recipeImage);
                            }
                            else { // image not available yet, still uploading
                                Picasso.get()
                                        .load(R.drawable.uploading_placeholder)
                                        .resize(527, 300)
                                        .centerCrop()
                                        .into(_recipeImage);
                            }
                        }
                    }
                    else {
                        Picasso.get()
                                .load(R.drawable.sop_empty_placeholder).resize(527, 300)
                                .centerCrop()
                                .into(_recipeImage);
                    }
                }
                else {
                    Picasso.get()
                            .load(R.drawable.sop_empty_placeholder).resize(527, 300)
                            .into(_recipeImage);
                }

                // Re-applies the approve permission after the toggles were set. Any exception from
                // the lookup is shown as a toast instead of aborting the load.
                try {
                    if(!HelperPrefs.GetPrefBool("SOPMANAGEAPPROVE")) {
                        _toggleApprove.setEnabled(false);
                        _togglePublic.setEnabled(false);
                    } else {
                        _toggleApprove.setEnabled(true);
                        _togglePublic.setEnabled(true);
                    }
                }
                catch (Exception ex) {
                    Toast.makeText(ActivityManageSopForm.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                }

                hideSoftKeyboard();
            }
        });
    }

    /**
     * A failed record load also leaves the form with RESULT_CANCELED, so the caller sees it the
     * same way as a cancel.
     */
    private void onPostFailure(final JsonErrorObject resObj) {
        final String message = resObj != null ? resObj.message : null;
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(message));
                Toast.makeText(context, getString(R.string.loading_data_failed) + "\n" + message, Toast.LENGTH_LONG).show();
                GoBack(true);
            }
        });
    }

    private void onPostFailure(final String errorMessage) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.loading_data_failed) + "\n" + errorMessage, Toast.LENGTH_LONG).show();
                GoBack(true);
            }
        });
    }

    /**
     * Stores the returned id so later saves become updates, then starts the category link. A new
     * photo is handed to the upload service with a random notification id, the record id, the
     * local file and the server path Save computed.
     */
    private void onPostSuccess1(final JsonSopResultObject resObj, final String azurePath) {
        runOnUiThread(new Runnable() {
            public void run() {
                mSopId = resObj.sopId;
                new AssociateRecipeCategoryRequest(ActivityManageSopForm.this).execute();

                if (!mNewPhotoPath.equals("")) {
                    Intent intent = new Intent(ActivityManageSopForm.this, RmsBackgroundUploadService.class);
                    intent.putExtra("notifyId", HelperMisc.GetRandomNumber());
                    intent.putExtra("objectId", resObj.sopId);
                    intent.putExtra("objectType", "sop");
                    intent.putExtra("mediaPath", mNewPhotoPath);
                    intent.putExtra("azurePath", azurePath);

                    startService(intent);
                    Toast.makeText(ActivityManageSopForm.this, "S.O.P created successfully. Media will be uploaded in the background.", Toast.LENGTH_SHORT).show();
                    // Clearing the path stops a later save from uploading the same file again and
                    // from resetting the thumbnail.
                    mNewPhotoPath = "";
                }
                else {
                    Toast.makeText(ActivityManageSopForm.this, "S.O.P created successfully!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Creation failures only report the problem. The form stays open with its input and no id, so
     * the user can retry Save.
     */
    private void onPostFailure1(final JsonErrorObject resObj) {
        final String message = resObj != null ? resObj.message : null;
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(message));
                Toast.makeText(context, "S.O.P creation failed.\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure1(final String errorMessage) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, "S.O.P creation failed.\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Same upload hand-off as after a create, but there is no category step and the form stays
     * open for further edits.
     */
    private void onPostSuccess2(final JsonSopResultObject resObj, final String azurePath) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (!mNewPhotoPath.equals("")) {
                    Intent intent = new Intent(ActivityManageSopForm.this, RmsBackgroundUploadService.class);
                    intent.putExtra("notifyId", HelperMisc.GetRandomNumber());
                    intent.putExtra("objectId", resObj.sopId);
                    intent.putExtra("objectType", "sop");
                    intent.putExtra("mediaPath", mNewPhotoPath);
                    intent.putExtra("azurePath", azurePath);

                    startService(intent);
                    Toast.makeText(ActivityManageSopForm.this, "S.O.P updated successfully. Media will be uploaded in the background.", Toast.LENGTH_SHORT).show();
                    mNewPhotoPath = "";
                }
                else {
                    Toast.makeText(ActivityManageSopForm.this, "S.O.P updated successfully!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The form stays open with the user's edits, so Save can simply be retried.
     */
    private void onPostFailure2(final String errorMessage) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, "Failed to Save.\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Builds a one-element JSON array marking the intent's category with value "true" and logs it.
     * It runs when AssociateRecipeCategoryRequest is constructed.
     */
    private String GetCategoriesJson() {
        List<JsonCategoryObject> list = new ArrayList<JsonCategoryObject>();
        JsonCategoryObject obj = new JsonCategoryObject();

        obj.recipeCategoryId = mCategoryId;
        obj.value = "true";

        list.add(obj);

        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        String json = gson.toJsonTree(list).getAsJsonArray().toString();

        Log.d(TAG, json);
        return json;
    }

    /**
     * Completes the create flow. Rerunning InitData switches the labels to edit mode and reloads
     * the saved record, and the record menus appear now that an id exists, with delete still
     * subject to its preference.
     */
    private void onPostSuccess3() {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(ActivityManageSopForm.this, "S.O.P is now ready!", Toast.LENGTH_SHORT).show();

                InitData();

                // menus
                menuCategories.setVisible(true);
                menuSteps.setVisible(true);
                menuDelete.setVisible(HelperPrefs.GetPrefBool("SOPMANAGEDELETE"));
            }
        });
    }

    /**
     * The SOP already exists and mSopId is set, but InitData is not rerun. The labels therefore
     * keep showing new-record mode while the next Save sends an update.
     */
    private void onPostFailure3(final JsonErrorObject resObj) {
        final String message = resObj != null ? resObj.message : null;
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(message));
                Toast.makeText(context, "Failed to associate SOP with current Category.\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure3(final String errorMessage) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, "Failed to associate SOP with current Category.\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * A failed delete only shows the error; the form stays open on the same record.
     */
    private void onPostFailure4(final JsonErrorObject resObj) {
        final String message = resObj != null ? resObj.message : null;
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(message));
                Toast.makeText(context, getString(R.string.error) + ": " + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure4(final String errorMessage) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.error) + ": " + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * A confirmed delete closes the form with RESULT_OK, the same code as a save.
     */
    private void onPostSuccess4() {
        runOnUiThread(new Runnable() {
            public void run() {
                GoBack(false);
            }
        });
    }
}
