/*
 * Lets the user create, edit or delete one recipe through a REST API and attach a photo from the
 * camera or the gallery. InitData reads the intent extras: with a recipeId it fetches the recipe
 * through RecipeRequest and onPostSuccess fills the form, otherwise the form starts blank in new
 * mode. Save copies the form into the m-prefixed fields, and the AsyncTask request classes then
 * read those fields on their background threads. Each request reports through an
 * onPostSuccess/onPostFailure pair, suffixed per request, that posts its work to the UI thread. A
 * create is followed by a request that links the recipe to the category from the extras, and the
 * form is then reloaded in edit mode.
 */
package rms.printdaily.com.recipeapp.activity.recipe.manage.recipe;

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
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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
import rms.printdaily.com.recipeapp.adapter.CustomSpinnerAdapter;
import rms.printdaily.com.recipeapp.helper.HelperAzure;
import rms.printdaily.com.recipeapp.helper.HelperIO;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperMisc;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.helper.HelperUpload;
import rms.printdaily.com.recipeapp.object.JsonCategoryObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonRecipeIngredientUomObject;
import rms.printdaily.com.recipeapp.object.JsonRecipeObject;
import rms.printdaily.com.recipeapp.object.JsonRecipeResultObject;
import rms.printdaily.com.recipeapp.service.RmsBackgroundUploadService;

public class ActivityManageRecipeForm extends AppCompatActivity {

    private static final String TAG = "ManageRecipeForm";
    private static final int REQUEST_TAKE_PHOTO = 1;
    private static final int RESULT_PICK_IMAGE = 2;
    /**
     * Shared by the activity and its request tasks. Each task constructor points it at the
     * activity so its ProgressDialog gets an activity context, and onDestroy points it back at the
     * application context.
     */
    private static Context context;
    /**
     * Assigned in InitData. Elsewhere the prefs are read through HelperPrefs's static getters, and
     * a HelperPrefs is usually constructed with the context just before those reads.
     */
    private static HelperPrefs h;

    Spinner _uom = null;
    EditText _recipeName = null;
    EditText _recipeRemarks = null;
    EditText _prodQty = null;
    TextView _uomId = null;
    TextView _mode = null;
    TextView _imageFilenameCurrent = null;
    ImageView _recipeImage = null;
    Button _cameraButton = null;
    ToggleButton _toggleApprove = null;
    ToggleButton _togglePublic = null;
    TableRow _rowApprovePublish = null;
    /**
     * Assigned in onCreateOptionsMenu. The approve toggle listener and onPostSuccess3 change their
     * visibility, so they hold null until the menu has been inflated.
     */
    MenuItem menuSave, menuDelete, menuIngredients, menuCategories, menuSteps;

    List<JsonRecipeIngredientUomObject> _uomList;

    /**
     * Category taken from the intent extras; it is used only to link a newly created recipe to
     * that category.
     */
    String mCategoryId = "";
    /**
     * Empty means new-recipe mode, and onBackPressed, the menu, InitData and Save all branch on
     * it. onPostSuccess1 fills it with the id the server returns.
     */
    String mRecipeId = "";
    String mRecipeName = "";
    /**
     * Sent as both productionQuantity and actualQuatity on create; Save replaces an empty field
     * with "0" before copying it here.
     */
    String mProdQty = "0";
    String mUomId = "";
    String mRemarks = "";
    /**
     * Not editable on this screen: it is loaded in onPostSuccess and sent back unchanged by the
     * update request.
     */
    String mPublicName = "";
    /**
     * Image location sent as imageLocation on save. It holds the server value after a load, or the
     * destination path that Save computes for a new photo.
     */
    String mCurrPhotoPath = "";
    /**
     * Local file of a newly taken or picked photo, empty when there is none. It survives
     * recreation through onSaveInstanceState and is cleared once the upload service has been
     * started.
     */
    String mNewPhotoPath = "";
    /**
     * Sent back on update, but blanked first when a new photo is pending.
     */
    String mThumbnail = "";
    Boolean mIsApproved = false;
    Boolean mIsPublic = false;

    public ActivityManageRecipeForm() {
        // Runs in the constructor, so it happens before any lifecycle callback, onCreate included.
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the pending photo path. The camera branch of onActivityResult loads from
        // mNewPhotoPath, not from the result intent, so losing the path on recreation would lose
        // the photo.
        if (savedInstanceState != null)
            mNewPhotoPath = savedInstanceState.getString("newPhotoPath", "");

        this.setTitle(R.string.select_a_recipe);
        context = getApplicationContext();

        setContentView(R.layout.activity_manage_recipe_form);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onBackPressed();
            }
        });

        // Views must be bound before InitData, which sets the spinner adapter and may start a load
        // whose success writes into these views.
        InitControls();
        InitData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("newPhotoPath", mNewPhotoPath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each request task's constructor stores this activity in the static context. Falling back
        // to the application context means the static field no longer refers to this finished
        // activity.
        if (context == this) context = getApplicationContext();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {//to display captured or picked image
        super.onActivityResult(requestCode, resultCode, data);
        // The camera writes straight into the file created by CreateImageFile, so mNewPhotoPath
        // already points at it and the result intent is not read. A cancelled capture leaves that
        // file empty, so nothing is kept to upload.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            // The preview is centre-cropped to 450x450; the file itself is what Save later sends
            // to the upload service.
            Picasso.get().load(new File(mNewPhotoPath)).centerCrop().resize(450, 450).into(_recipeImage);
        } else if (requestCode == REQUEST_TAKE_PHOTO) {
            mNewPhotoPath = "";
        } else if (requestCode == RESULT_PICK_IMAGE && resultCode == RESULT_OK) {
            // The picked content URI is turned into a file path so that Picasso and the later
            // upload can both treat it as a File.
            Uri selectedImage = data.getData();
            mNewPhotoPath = getRealPathFromURI(selectedImage);
            Picasso.get().load(new File(mNewPhotoPath)).centerCrop().resize(450, 450).into(_recipeImage);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View v = getCurrentFocus();
        // When an EditText has focus, a touch that lifts or moves outside its bounds hides the
        // soft keyboard. The event is always passed on afterwards. Views whose class is in
        // android.webkit are skipped.
        if (v != null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) && v instanceof EditText && !v.getClass().getName().startsWith("android.webkit.")) {
            int scrcoords[] = new int[2];
            v.getLocationOnScreen(scrcoords);
            // Moves the raw screen point into the same coordinate space as getLeft and getTop by
            // subtracting the view's screen offset and adding its layout offset. Example: a view
            // with left 20 at screen x 120, touched at raw x 100, gives 100 + 20 - 120 = 0, which
            // is left of 20 and so outside.
            float x = ev.getRawX() + v.getLeft() - scrcoords[0];
            float y = ev.getRawY() + v.getTop() - scrcoords[1];
            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom())
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.getWindow().getDecorView().getApplicationWindowToken(), 0);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        // An unsaved new recipe leaves without a prompt, while an existing one asks through
        // Discard first. Both paths end in GoBack(false), so both return RESULT_OK.
        if (mRecipeId.equals("")) {
            GoBack(false);
        } else {
            Discard();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_manage_recipe_form, menu);

        menuSave = menu.findItem(R.id.action_save);
        menuDelete = menu.findItem(R.id.action_delete);
        menuIngredients = menu.findItem(R.id.action_ingredient);
        menuCategories = menu.findItem(R.id.action_categories);
        menuSteps = menu.findItem(R.id.action_steps);

        new HelperPrefs(context);
        // Delete is shown only with the RECIPEMANAGEDELETE permission and an existing recipe.
        if (HelperPrefs.GetPrefBool("RECIPEMANAGEDELETE")) {
            if (!mRecipeId.equals(""))
                menuDelete.setVisible(true);
            else
                menuDelete.setVisible(false);
        } else
            menuDelete.setVisible(false);

        // A new recipe also hides the ingredient, category and step items, because those screens
        // need a recipe id. onPostSuccess3 shows them again after the first save.
        if (mRecipeId.equals("")) {
            menuCategories.setVisible(false);
            menuIngredients.setVisible(false);
            menuSteps.setVisible(false);
            menuDelete.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Until the recipe has a server id, only Save is acted on; any other item just shows a
        // hint toast.
        if (this.mRecipeId.equals("") && (id != R.id.action_save)) {
            Toast.makeText(this, getString(R.string.please_save_new_recipe), Toast.LENGTH_SHORT).show();
            return super.onOptionsItemSelected(item);
        } else if (id == R.id.action_ingredient) {
            LaunchIngredientScreen();
        } else if (id == R.id.action_steps) {
            LaunchStepScreen();
        } else if (id == R.id.action_costing) {

        } else if (id == R.id.action_categories) {
            LaunchCategoryScreen();
        } else if (id == R.id.action_save) {
            Save();
        } else if (id == R.id.action_delete) {
            Delete();
        }
        return super.onOptionsItemSelected(item);
    }

    private void InitControls() {
        _uom = findViewById(R.id.dd_uom);
        _uomId = findViewById(R.id.lbl_uom_id);
        _recipeName = findViewById(R.id.txt_recipe_name);
        _recipeRemarks = findViewById(R.id.txt_remarks);
        _prodQty = findViewById(R.id.txt_production_quantity);

        _recipeImage = findViewById(R.id.image_recipe);
        _cameraButton = findViewById(R.id.btn_camera);
        _toggleApprove = findViewById(R.id.toggleApprove);
        _togglePublic = findViewById(R.id.togglePublic);
        _rowApprovePublish = findViewById(R.id.row_approve_publish);

        _mode = findViewById(R.id.lbl_mode);
        _imageFilenameCurrent = findViewById(R.id.txt_image_filename_current);

        // Only users with RECIPEMANAGEAPPROVE can change the approve and public toggles.
        // onPostSuccess applies the same rule again after a load.
        if (HelperPrefs.GetPrefBool("RECIPEMANAGEAPPROVE")) {
            _toggleApprove.setEnabled(true);
            _togglePublic.setEnabled(true);
        } else {
            _toggleApprove.setEnabled(false);
            _togglePublic.setEnabled(false);
        }

        // Checking approve hides the camera button, locks the editable fields and hides the
        // sub-screen menu items. Unchecking restores them, with delete still gated by
        // RECIPEMANAGEDELETE. The listener also fires when onPostSuccess sets a loaded approved
        // state, so an approved recipe opens locked.
        _toggleApprove.setOnCheckedChangeListener((toggleButton, isChecked) -> {
            _toggleApprove.setChecked(isChecked);

            _cameraButton.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            _recipeName.setEnabled(!isChecked);
            _recipeRemarks.setEnabled(!isChecked);
            _prodQty.setEnabled(!isChecked);
            _uom.setEnabled(!isChecked);

            menuDelete.setVisible(!isChecked && HelperPrefs.GetPrefBool("RECIPEMANAGEDELETE"));
            menuIngredients.setVisible(!isChecked);
            menuCategories.setVisible(!isChecked);
            menuSteps.setVisible(!isChecked);
        });

        _togglePublic.setOnCheckedChangeListener((toggleButton, isChecked) -> _togglePublic.setChecked(isChecked));

        _uom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner positions line up with _uomList because getUOMList built the adapter
                // from the same list in the same order. The chosen id goes to the label and to
                // mUomId, which both save requests send.
                JsonRecipeIngredientUomObject data = _uomList.get(position);
                _uomId.setText(data.id);
                mUomId = data.id;
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Opens a chooser dialog with four tappable views, a camera image and label and a gallery
        // image and label. Each one dismisses the dialog before it starts the chosen picker.
        _cameraButton.setOnClickListener(view -> {
            final Dialog dialog = new Dialog(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
            dialog.setContentView(R.layout.dialog_camera_gallery);
            dialog.setTitle(getString(R.string.select_an_option));

            ImageView buttonCamera = dialog.findViewById(R.id.button_camera);
            ImageView buttonGallery = dialog.findViewById(R.id.button_gallery);
            TextView buttonCameraText = dialog.findViewById(R.id.button_camera_text);
            TextView buttonGalleryText = dialog.findViewById(R.id.button_gallery_text);

            buttonCamera.setOnClickListener(new CameraOptionListener(this, dialog));
            buttonGallery.setOnClickListener(new GalleryOptionListener(this, dialog));
            buttonCameraText.setOnClickListener(new CameraTextOptionListener(this, dialog));
            buttonGalleryText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    SelectImage();
                }
            });
            dialog.show();
        });

        // Hides any keyboard opened while the form was being set up.
        hideSoftKeyboard();
    }

    private void InitData() {
        Bundle extra = getIntent().getExtras();
        // categoryId is read again on every call. recipeId is taken from the extras only while
        // mRecipeId is still empty, so when onPostSuccess3 calls InitData after a create, the id
        // set by onPostSuccess1 is kept.
        mCategoryId = extra.getString("categoryId");
        this.mRecipeId = this.mRecipeId == "" ? (extra.getString("recipeId") == null ? "" : extra.getString("recipeId")) : this.mRecipeId;
        // Cleared on each call; a later RecipeRequest load fills them from the server again.
        mPublicName = "";
        mIsPublic = false;
        // The unit list comes from preferences, not from this recipe's request. The spinner and
        // getUOMPosition both index into it.
        _uomList = HelperPrefs.GetPrefUOMs();

        CustomSpinnerAdapter uomAdapter = new CustomSpinnerAdapter(context, getUOMList(_uomList));
        _uom.setAdapter(uomAdapter);

        if (this.mRecipeId.equals("")) {
            _mode.setText("NEW RECIPE");
            setTitle(getString(R.string.new_recipe));
        } else {
            _mode.setText("EDIT RECIPE");
            setTitle(getString(R.string.edit_recipe));
            // Edit mode loads the recipe in the background; the form fields stay blank until
            // onPostSuccess fills them on the UI thread.
            new RecipeRequest(ActivityManageRecipeForm.this).execute(new String[]{this.mRecipeId});
        }

        h = new HelperPrefs(context);
    }

    private void GoBack(Boolean isDiscard) {
        // When this activity is embedded, the result is set on its parent; otherwise it is set on
        // itself. The launching intent is handed back as the result data. isDiscard true gives
        // RESULT_CANCELED, which only the load-failure paths pass.
        if (this.getParent() == null) {
            this.setResult(isDiscard ? RESULT_CANCELED : RESULT_OK, getIntent());
        } else {
            this.getParent().setResult(isDiscard ? RESULT_CANCELED : RESULT_OK, getIntent());
        }
        finish();
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null)
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    public boolean validate() {
        boolean valid = true;

        String recipeName = _recipeName.getText().toString();

        // The recipe name is the only required field. An empty name puts an error on the field and
        // makes Save return before any request is sent.
        if (recipeName.isEmpty() || recipeName == "") {
            _recipeName.setError(getString(R.string.recipe_name_is_required));
            valid = false;
        } else {
            _recipeName.setError(null);
        }

        return valid;
    }

    public void Save() {
        hideSoftKeyboard();

        if (!validate()) return;

        mRecipeName = _recipeName.getText().toString();
        mRemarks = _recipeRemarks.getText().toString();
        // An empty quantity is written back as "0", so the field and mProdQty both carry a number.
        if (_prodQty.getText().toString().equals("")) {
            _prodQty.setText("0");
        }
        mProdQty = _prodQty.getText().toString();
        mIsApproved = _toggleApprove.isChecked();
        mIsPublic = _togglePublic.isChecked();

        // For a new photo, the destination path is computed before the request so the create or
        // update sends where the image will be stored. The upload service started on success
        // receives the same path. If the quota check fails, Save stops and nothing is sent.
        if (!mNewPhotoPath.equals("")) {
            HelperAzure azureService = new HelperAzure(this, context);
            HelperUpload uploadService = new HelperUpload();
            if (azureService.IsExceedQuota()) {
                Toast.makeText(context, getString(R.string.error_upload_media), Toast.LENGTH_LONG).show();
                return;
            } else {
                // SERVERMODE 0 selects a local server path and 1 a blob path. Any other value
                // leaves mCurrPhotoPath unchanged.
                if (HelperPrefs.GetPrefFloat("SERVERMODE") == 0) { //using local server
                    mCurrPhotoPath = uploadService.GetLocalBlobPath("recipe", mNewPhotoPath);
                } else if (HelperPrefs.GetPrefFloat("SERVERMODE") == 1) {
                    mCurrPhotoPath = azureService.GetAzureBlobFilePath("recipe", mNewPhotoPath);
                }
            }
        }

        // The photo path travels as the task argument and comes back as currLocalPath[0] inside
        // the request.
        if (mRecipeId.equals("")) {
            new CreateRecipeRequest(ActivityManageRecipeForm.this).execute(new String[]{mCurrPhotoPath});
        } else {
            new UpdateRecipeRequest(ActivityManageRecipeForm.this).execute(new String[]{mCurrPhotoPath});
        }
    }

    public void Delete() {
        hideSoftKeyboard();

        // Only the Yes button starts DeleteRecipeRequest. On a 200 response, onPostSuccess4 closes
        // the form with RESULT_OK.
        new AlertDialog.Builder(this).setIcon(R.drawable.ic_delete).setTitle(getString(R.string.delete_confirmation)).setMessage(getString(R.string.delete_recipe_desc) + "\n" + getString(R.string.this_action_is_irreversible)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                new DeleteRecipeRequest(ActivityManageRecipeForm.this).execute(new String[]{});
            }
        }).setNegativeButton(getString(R.string.no), null).show();
    }

    private void Discard() {
        hideSoftKeyboard();

        // Confirms before leaving an existing recipe; No keeps the form open with its edits.
        new AlertDialog.Builder(this).setIcon(R.drawable.ic_back).setTitle(getString(R.string.back_to_list)).setMessage(getString(R.string.are_you_sure_you_want_to_leave) + "\n" + getString(R.string.any_unsaved_changes_will_be_discarded)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                GoBack(false);
            }
        }).setNegativeButton(getString(R.string.no), null).show();
    }

    private void LaunchCategoryScreen() {
        // The category, ingredient and step screens each get only the recipe id. They are started
        // without waiting for a result, so nothing here refreshes when they return.
        Intent screen = new Intent(ActivityManageRecipeForm.this, ActivityManageRecipeForm_Category.class);
        Bundle b = new Bundle();
        b.putString("recipeId", mRecipeId);
        screen.putExtras(b);
        ActivityManageRecipeForm.this.startActivity(screen);
    }

    private void LaunchIngredientScreen() {
        Intent screen = new Intent(ActivityManageRecipeForm.this, ActivityManageRecipeForm_Ingredient.class);
        Bundle b = new Bundle();
        b.putString("recipeId", mRecipeId);
        screen.putExtras(b);
        ActivityManageRecipeForm.this.startActivity(screen);
    }

    private void LaunchStepScreen() {
        Intent screen = new Intent(ActivityManageRecipeForm.this, ActivityManageRecipeForm_Step.class);
        Bundle b = new Bundle();
        b.putString("recipeId", mRecipeId);
        screen.putExtras(b);
        ActivityManageRecipeForm.this.startActivity(screen);
    }

    /**
     * Falls back to the URI's own path when the resolver returns no cursor. Otherwise it reads the
     * DATA column of the first row, or gives an empty path when there is none.
     */
    private String getRealPathFromURI(Uri uri) {
        String result;
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            result = uri.getPath();
        } else {
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            result = (cursor.moveToFirst() && idx >= 0) ? cursor.getString(idx) : null;
            cursor.close();
            if (result == null) result = "";
        }
        return result;
    }

    private ArrayList<String> getUOMList(List<JsonRecipeIngredientUomObject> obj) {
        ArrayList<String> uomList = new ArrayList<>();
        // Builds the display names in list order, which is what keeps spinner positions equal to
        // _uomList indexes.
        for (int i = 0; i < obj.size(); i++) {
            uomList.add(obj.get(i).name);
        }
        return uomList;
    }

    /**
     * Used after a load to select the saved unit in the spinner. It returns -1 when that id is not
     * in the preference list.
     */
    private Integer getUOMPosition(String uomId) {
        for (int i = 0; i < _uomList.size(); i++) {
            if (_uomList.get(i).id.equals(uomId)) {
                return i;
            }
        }
        return -1;
    }

    final void StartCamera() {
        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera is launched only if some app handles image capture; otherwise a toast is
        // shown.
        if (pictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                // The target file is created before the camera starts, which also sets
                // mNewPhotoPath. If creation fails, a toast shows the error and the camera is not
                // launched.
                photoFile = CreateImageFile();
            } catch (IOException e) {
                Toast.makeText(context, getString(R.string.error) + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
            if (photoFile != null) {
                // The camera writes into the file through this content URI. getUriForFile needs
                // the authority of a FileProvider registered for the app.
                Uri photoUri = FileProvider.getUriForFile(this, "rms.printdaily.com.recipeapp", photoFile);
                pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(pictureIntent, REQUEST_TAKE_PHOTO);
            }
        } else {
            Toast.makeText(context, getString(R.string.camera_is_busy_now), Toast.LENGTH_LONG).show();
        }
    }

    public void SelectImage() {
        // Any image type may be picked; onActivityResult turns the returned URI into a file path.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, RESULT_PICK_IMAGE);
    }

    private File CreateImageFile() throws IOException {
        // The file is named with a timestamp to the second. createTempFile adds a random part
        // before .jpg, so two shots within the same second still get separate files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "RMS_RC_" + timeStamp;
        // The app-specific external Pictures directory needs no storage permission on recent
        // Android versions.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        mNewPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Called from RecipeRequest's background thread, so every view change is posted to the UI
     * thread. It fills both the m-fields read by the update request and the visible form.
     */
    private void onPostSuccess(final JsonRecipeObject resObj) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPublicName = resObj.publicName;
                mIsApproved = resObj.isApproved;
                mIsPublic = resObj.isPublic;
                mThumbnail = resObj.thumbnail;
                mUomId = resObj.unitOfMeasurementId;
                mCurrPhotoPath = resObj.imageLocation != null ? resObj.imageLocation : "";

                _recipeName.setText(resObj.name);
                _prodQty.setText(resObj.productionQuantity);
                _recipeRemarks.setText(resObj.remarks);
                // The field shows the thumbnail if there is one, otherwise imageLocation. Save
                // sends back the full imageLocation kept in mCurrPhotoPath.
                _imageFilenameCurrent.setText("");
                // Setting the approve toggle can trigger its listener and lock the form; see
                // InitControls.
                _toggleApprove.setChecked(mIsApproved);
                _togglePublic.setChecked(mIsPublic);
                _uomId.setText(resObj.unitOfMeasurementId);
                // Applied after the spinner adapter was set in InitData, so the saved unit's
                // position is valid whenever its id is in the preference list.
                _uom.setSelection(getUOMPosition(mUomId));

                new HelperPrefs(context);
                String imageUrl = "";
                // The base URL for images depends on SERVERMODE; for any value other than 0 or 1
                // it stays empty.
                if (HelperPrefs.GetPrefFloat("SERVERMODE") == 0) {
                    imageUrl = context.getString(R.string.localURL);
                } else if (HelperPrefs.GetPrefFloat("SERVERMODE") == 1) {
                    imageUrl = context.getString(R.string.blobURL);
                }

                // The thumbnail is shown when there is one. Otherwise the full image is loaded
                // only when HelperMisc.IsImageExist accepts its location, with an uploading
                // placeholder in its place when it does not. A null or empty location shows the
                // empty placeholder. Server images are drawn at 527x300.
                if (resObj.imageLocation != null) {
                    if (!resObj.imageLocation.equals("")) {
                        if (resObj.thumbnail != null && !resObj.thumbnail.equals("")) {
                            _imageFilenameCurrent.setText(resObj.thumbnail);
                            Picasso.get().load(imageUrl + resObj.thumbnail).resize(527, 300).centerCrop().into(_recipeImage);
                        } else {
                            _imageFilenameCurrent.setText(resObj.imageLocation);
                            if (HelperMisc.IsImageExist(resObj.imageLocation))
                                Picasso.get().load(imageUrl + resObj.imageLocation).resize(527, 300).centerCrop().into(_recipeImage);
                            else
                                Picasso.get().load(R.drawable.uploading_placeholder).resize(527, 300).centerCrop().into(_recipeImage);
                        }
                    } else {
                        Picasso.get().load(R.drawable.empty_placeholder).resize(527, 300).centerCrop().into(_recipeImage);
                    }
                } else {
                    Picasso.get().load(R.drawable.empty_placeholder).resize(527, 300).into(_recipeImage);
                }

                // Applies the approve permission again after the loaded state has been set on the
                // toggles.
                try {
                    if (HelperPrefs.GetPrefBool("RECIPEMANAGEAPPROVE")) {
                        _toggleApprove.setEnabled(true);
                        _togglePublic.setEnabled(true);
                    } else {
                        _toggleApprove.setEnabled(false);
                        _togglePublic.setEnabled(false);
                    }
                } catch (Exception ex) {
                    Toast.makeText(ActivityManageRecipeForm.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                }

                hideSoftKeyboard();
            }
        });
    }

    /**
     * A load that fails closes the form with RESULT_CANCELED. The message falls back to empty when
     * the error body did not parse.
     */
    private void onPostFailure(final JsonErrorObject resObj) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = (resObj != null && resObj.message != null) ? resObj.message : "";
                Log.e(TAG, message);
                Toast.makeText(context, getString(R.string.loading_data_failed) + "\n" + message, Toast.LENGTH_LONG).show();
                GoBack(true);
            }
        });
    }

    /**
     * Used for exceptions and empty bodies. String.valueOf turns a null exception message into the
     * text "null" in the log.
     */
    private void onPostFailure(final String obj) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(obj));
                Toast.makeText(context, getString(R.string.loading_data_failed) + "\n" + obj, Toast.LENGTH_LONG).show();
                GoBack(true);
            }
        });
    }

    /**
     * After a create, the new id is stored before the category request is built, because
     * AssociateRecipeCategoryRequest reads mRecipeId into its URL when it is constructed.
     */
    private void onPostSuccess1(final JsonRecipeResultObject resObj, final String currLocalPath) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRecipeId = resObj.recipeId;

                new AssociateRecipeCategoryRequest(ActivityManageRecipeForm.this).execute(new String[]{});

                // The background upload gets the local file plus the destination path already sent
                // as imageLocation, with a random notifyId for each upload. Clearing mNewPhotoPath
                // afterwards stops a later Save from sending the same file again.
                if (!mNewPhotoPath.equals("")) { //new image upload driven by service
                    Intent service = new Intent(ActivityManageRecipeForm.this, RmsBackgroundUploadService.class);
                    service.putExtra("notifyId", HelperMisc.GetRandomNumber());
                    service.putExtra("objectId", resObj.recipeId);
                    service.putExtra("objectType", "recipe");
                    service.putExtra("mediaPath", mNewPhotoPath);
                    service.putExtra("azurePath", currLocalPath);
                    startService(service);
                    Toast.makeText(ActivityManageRecipeForm.this, getString(R.string.recipe_created_successfully) + " " + getString(R.string.media_upload_background), Toast.LENGTH_SHORT).show();
                    mNewPhotoPath = "";
                } else {
                    Toast.makeText(ActivityManageRecipeForm.this, getString(R.string.recipe_created_successfully), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Create failures only show a toast; the form stays open with mRecipeId still empty, so Save
     * creates again.
     */
    private void onPostFailure1(final JsonErrorObject resObj) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = (resObj != null && resObj.message != null) ? resObj.message : "";
                Log.e(TAG, message);
                Toast.makeText(context, getString(R.string.recipe_creation_failed) + "\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure1(final String obj) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(obj));
                Toast.makeText(context, getString(R.string.recipe_creation_failed) + "\n" + obj, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Same upload hand-off as after a create, but the recipe id does not change and no category
     * request follows.
     */
    private void onPostSuccess2(final JsonRecipeResultObject resObj, final String currLocalPath) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!mNewPhotoPath.equals("")) { //new image upload driven by service
                    Intent service = new Intent(ActivityManageRecipeForm.this, RmsBackgroundUploadService.class);
                    service.putExtra("notifyId", HelperMisc.GetRandomNumber());
                    service.putExtra("objectId", resObj.recipeId);
                    service.putExtra("objectType", "recipe");
                    service.putExtra("mediaPath", mNewPhotoPath);
                    service.putExtra("azurePath", currLocalPath);
                    startService(service);
                    Toast.makeText(ActivityManageRecipeForm.this, getString(R.string.recipe_updated_successfully) + " " + getString(R.string.media_upload_background), Toast.LENGTH_SHORT).show();
                    mNewPhotoPath = "";
                } else {
                    Toast.makeText(ActivityManageRecipeForm.this, getString(R.string.recipe_updated_successfully), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Update failures keep the form open; the message is the raw response text read by HelperIO.
     */
    private void onPostFailure2(final String obj) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(obj));
                Toast.makeText(context, getString(R.string.failed_to_save) + "\n" + obj, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Serialises a one-element list holding the form's category id with value "true" into a JSON
     * array string, logs it at debug level and returns it.
     */
    private String GetCategoriesJson() {
        List<JsonCategoryObject> cats = new ArrayList<>();
        JsonCategoryObject o = new JsonCategoryObject();
        o.recipeCategoryId = mCategoryId;
        o.value = "true";

        cats.add(o);
        Gson g = new GsonBuilder().create();
        JsonElement list = g.toJsonTree(cats);
        JsonArray catsArray = list.getAsJsonArray();

        String json = catsArray.toString();
        Log.d(TAG, json);
        return json;
    }

    /**
     * InitData now finds mRecipeId set, so it switches to edit mode and reloads the saved recipe
     * from the server. The sub-screen items hidden for a new recipe are shown again, with delete
     * still gated by RECIPEMANAGEDELETE.
     */
    private void onPostSuccess3() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ActivityManageRecipeForm.this, getString(R.string.recipe_is_now_ready), Toast.LENGTH_SHORT).show();
                InitData();
                menuCategories.setVisible(true);
                menuIngredients.setVisible(true);
                menuSteps.setVisible(true);
                menuDelete.setVisible(HelperPrefs.GetPrefBool("RECIPEMANAGEDELETE"));
            }
        });
    }

    /**
     * Linking failures only show a toast; the recipe has already been created and mRecipeId is
     * already set.
     */
    private void onPostFailure3(final JsonErrorObject resObj) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = (resObj != null && resObj.message != null) ? resObj.message : "";
                Log.e(TAG, message);
                Toast.makeText(context, getString(R.string.failed_associating_with_category) + "\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure3(final String obj) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(obj));
                Toast.makeText(context, getString(R.string.failed_associating_with_category) + "\n" + obj, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Delete failures show a toast and keep the form open.
     */
    private void onPostFailure4(final JsonErrorObject resObj) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = (resObj != null && resObj.message != null) ? resObj.message : "";
                Log.e(TAG, message);
                Toast.makeText(context, getString(R.string.error) + ": " + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure4(final String obj) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(obj));
                Toast.makeText(context, getString(R.string.error) + ": " + obj, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * A successful delete closes the form with RESULT_OK, the same result as leaving normally.
     */
    private void onPostSuccess4() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GoBack(false);
            }
        });
    }

    /**
     * GETs the recipe by id. Field initialisers run on the UI thread when the task is constructed,
     * which fixes the URL, token and dialog text at that point. doInBackground calls the result
     * handlers directly, and those post their work to the UI thread. onPostExecute only closes the
     * progress dialog.
     */
    private class RecipeRequest extends AsyncTask<String, String, String> {

        HelperPrefs h = new HelperPrefs(context);
        /**
         * Field initialisers run before the constructor body, so this reads whichever context the
         * static field held before the constructor points it at the activity. Either context can
         * resolve the string.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "recipes/basic/";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.loading) + "...";

        private ProgressDialog dialog;

        public RecipeRequest(ActivityManageRecipeForm activity) {
            // A ProgressDialog needs an activity context to show a window, so the shared static
            // context is pointed at the activity first.
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setIndeterminate(true);
            this.dialog.setMessage(DIALOG_MSG);
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.show();
        }

        @Override
        protected void onPostExecute(final String success) {
            // The dismiss is guarded because the failure and delete paths call finish() while the
            // task may still be running.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... id) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpGet get = new HttpGet(SERVER_URL + id[0]);
                // The stored TOKEN preference is sent after the word basic in the Authorization
                // header.
                get.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(get);
                HttpEntity responseEntity = response.getEntity();
                StatusLine sl = response.getStatusLine();
                InputStream resStream = responseEntity.getContent();
                InputStreamReader isr = new InputStreamReader(resStream);

                Gson g = new GsonBuilder().create();
                // Only status 200 counts as success, and any other status parses the body as an
                // error object. Gson returns null for an empty body, and that case goes to the
                // string failure overload.
                if (sl.getStatusCode() == 200) {
                    JsonRecipeObject resObj = g.fromJson(isr, JsonRecipeObject.class);
                    if (resObj != null) onPostSuccess(resObj);
                    else onPostFailure("Empty response");
                } else {
                    JsonErrorObject resObj = g.fromJson(isr, JsonErrorObject.class);
                    onPostFailure(resObj);
                }
                resStream.close();
            } catch (Exception exc) {
                onPostFailure(exc.getMessage());
            } finally {
                // Runs whether the request succeeds or fails, so the client's connections are
                // released either way.
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * POSTs the new recipe as a UTF-8 form body. A 200 response carries the new recipe id, which
     * onPostSuccess1 picks up.
     */
    private class CreateRecipeRequest extends AsyncTask<String, String, String> {

        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "recipes/";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.saving) + "...";

        private ProgressDialog dialog;

        public CreateRecipeRequest(ActivityManageRecipeForm activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setIndeterminate(true);
            this.dialog.setMessage(DIALOG_MSG);
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.show();
        }

        @Override
        protected void onPostExecute(final String success) {
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... currLocalPath) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost post = new HttpPost(SERVER_URL);
                post.setHeader("Authorization", "basic " + TOKEN);

                // Fields the form does not edit are sent as fixed values: batch 1, packs 0, an
                // empty thumbnail and every cost and margin field 0. actualQuatity repeats
                // productionQuantity.
                List<NameValuePair> values = new ArrayList<NameValuePair>(2);
                values.add(new BasicNameValuePair("name", mRecipeName));
                values.add(new BasicNameValuePair("batch", "1"));
                values.add(new BasicNameValuePair("packs", "0"));
                values.add(new BasicNameValuePair("productionQuantity", mProdQty));
                values.add(new BasicNameValuePair("unitOfMeasurementId", mUomId));
                values.add(new BasicNameValuePair("remarks", mRemarks));
                // This is mCurrPhotoPath at the time Save ran; it is empty when a new recipe has
                // no photo.
                values.add(new BasicNameValuePair("imageLocation", currLocalPath[0]));
                values.add(new BasicNameValuePair("thumbnail", ""));
                values.add(new BasicNameValuePair("actualQuatity", mProdQty));
                values.add(new BasicNameValuePair("isApproved", mIsApproved.toString()));
                values.add(new BasicNameValuePair("isPublic", mIsPublic.toString()));
                values.add(new BasicNameValuePair("labourCost", "0"));
                values.add(new BasicNameValuePair("utilitiesCost", "0"));
                values.add(new BasicNameValuePair("machineCost", "0"));
                values.add(new BasicNameValuePair("packagingCost", "0"));
                values.add(new BasicNameValuePair("grossProfitMargin", "0"));

                post.setEntity(new UrlEncodedFormEntity(values, "UTF-8"));

                HttpResponse response = httpClient.execute(post);
                HttpEntity responseEntity = response.getEntity();
                StatusLine sl = response.getStatusLine();
                InputStream resStream = responseEntity.getContent();
                InputStreamReader isr = new InputStreamReader(resStream);

                Gson g = new GsonBuilder().create();
                if (sl.getStatusCode() == 200) {
                    JsonRecipeResultObject resObj = g.fromJson(isr, JsonRecipeResultObject.class);
                    if (resObj != null) onPostSuccess1(resObj, currLocalPath[0]);
                    else onPostFailure1("Empty response");
                } else {
                    JsonErrorObject resObj = g.fromJson(isr, JsonErrorObject.class);
                    onPostFailure1(resObj);
                }
                resStream.close();
            } catch (Exception exc) {
                onPostFailure1(exc.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * PUTs the edited recipe. The URL takes mRecipeId when the task is constructed in Save.
     */
    private class UpdateRecipeRequest extends AsyncTask<String, String, String> {

        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "recipes/general/" + mRecipeId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.updating) + "...";

        private ProgressDialog dialog;

        public UpdateRecipeRequest(ActivityManageRecipeForm activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setIndeterminate(true);
            this.dialog.setMessage(DIALOG_MSG);
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.show();
        }

        @Override
        protected void onPostExecute(final String success) {
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... currLocalPath) {
            if (!mNewPhotoPath.equals(""))
                mThumbnail = ""; //new image, ensure old thumbnail is removed

            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPut put = new HttpPut(SERVER_URL);
                put.setHeader("Authorization", "basic " + TOKEN);

                // Compared with create, the update sends id, the current thumbnail and publicName,
                // and leaves out batch-independent cost fields except batch and packs.
                List<NameValuePair> values = new ArrayList<NameValuePair>(2);
                values.add(new BasicNameValuePair("id", mRecipeId));
                values.add(new BasicNameValuePair("name", mRecipeName));
                values.add(new BasicNameValuePair("batch", "1"));
                values.add(new BasicNameValuePair("packs", "0"));
                values.add(new BasicNameValuePair("productionQuantity", mProdQty));
                values.add(new BasicNameValuePair("unitOfMeasurementId", mUomId));
                values.add(new BasicNameValuePair("remarks", mRemarks));
                values.add(new BasicNameValuePair("imageLocation", currLocalPath[0]));
                values.add(new BasicNameValuePair("thumbnail", mThumbnail));
                values.add(new BasicNameValuePair("isApproved", mIsApproved.toString()));
                values.add(new BasicNameValuePair("isPublic", mIsPublic.toString()));
                values.add(new BasicNameValuePair("publicName", mPublicName));

                put.setEntity(new UrlEncodedFormEntity(values, "UTF-8"));

                HttpResponse response = httpClient.execute(put);
                HttpEntity responseEntity = response.getEntity();
                StatusLine sl = response.getStatusLine();
                InputStream resStream = responseEntity.getContent();
                InputStreamReader isr = new InputStreamReader(resStream);

                Gson g = new GsonBuilder().create();
                if (sl.getStatusCode() == 200) {
                    JsonRecipeResultObject resObj = g.fromJson(isr, JsonRecipeResultObject.class);
                    if (resObj != null) onPostSuccess2(resObj, currLocalPath[0]);
                    else onPostFailure2("Empty response");
                } else {
                    // Unlike the other requests, an update error is passed on as the raw response
                    // text rather than a parsed error object.
                    String httpErrorText = HelperIO.GetHttpResponseText(isr);
                    onPostFailure2(httpErrorText);
                }
                resStream.close();
            } catch (Exception exc) {
                onPostFailure2(exc.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * PUTs with no body; the recipe id, the category id and the flag true are all in the path. It
     * must be constructed after mRecipeId is set, since the URL is fixed at construction.
     */
    private class AssociateRecipeCategoryRequest extends AsyncTask<String, String, String> {

        HelperPrefs h = new HelperPrefs(context);
        /**
         * Example: recipe "42" and category "7" give apiURL + "recipes/category/42/7/true".
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "recipes/category/" + mRecipeId + "/" + mCategoryId + "/true";
        public final String CATEGORIES = GetCategoriesJson();
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.associating_with_category) + "...";

        private ProgressDialog dialog;

        public AssociateRecipeCategoryRequest(ActivityManageRecipeForm activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setIndeterminate(true);
            this.dialog.setMessage(DIALOG_MSG);
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.show();
        }

        @Override
        protected void onPostExecute(final String success) {
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... currLocalPath) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPut put = new HttpPut(SERVER_URL);
                put.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(put);
                HttpEntity responseEntity = response.getEntity();
                StatusLine sl = response.getStatusLine();
                InputStream resStream = responseEntity.getContent();
                InputStreamReader isr = new InputStreamReader(resStream);

                Gson g = new GsonBuilder().create();
                if (sl.getStatusCode() == 200) {
                    // Success only needs the status code; the response body is not read.
                    onPostSuccess3();
                } else {
                    JsonErrorObject resObj = g.fromJson(isr, JsonErrorObject.class);
                    onPostFailure3(resObj);
                }
                resStream.close();
            } catch (Exception exc) {
                onPostFailure3(exc.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * DELETEs the recipe by the id fixed at construction; the progress dialog reuses the
     * "updating" text.
     */
    private class DeleteRecipeRequest extends AsyncTask<String, String, String> {

        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "recipes/" + mRecipeId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.updating) + "...";

        private ProgressDialog dialog;

        public DeleteRecipeRequest(ActivityManageRecipeForm activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setIndeterminate(true);
            this.dialog.setMessage(DIALOG_MSG);
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.show();
        }

        @Override
        protected void onPostExecute(final String success) {
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... currLocalPath) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpDelete delete = new HttpDelete(SERVER_URL);
                delete.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(delete);
                HttpEntity responseEntity = response.getEntity();
                StatusLine sl = response.getStatusLine();
                InputStream resStream = responseEntity.getContent();
                InputStreamReader isr = new InputStreamReader(resStream);

                Gson g = new GsonBuilder().create();
                if (sl.getStatusCode() == 200) {
                    onPostSuccess4();
                } else {
                    JsonErrorObject resObj = g.fromJson(isr, JsonErrorObject.class);
                    onPostFailure4(resObj);
                }
                resStream.close();
            } catch (Exception exc) {
                onPostFailure4(exc.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }
}
