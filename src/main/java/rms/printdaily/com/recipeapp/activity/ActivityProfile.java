/*
 * Shows the signed-in user's profile (name, company, branch, package usage against limits, cloud
 * storage quota and app version) and lets the user change the profile picture or the login
 * language. Picture changes go camera or gallery, then UploadPhoto, then
 * UpdateProfileImageRequest, then onPostSuccess, which hands the local file to
 * RmsBackgroundUploadService. Language changes go dialog, then UpdateLanguageRequest, then
 * onPostSuccess2, which stores the choice and recreates the activity. The two background tasks
 * report back through the onPostSuccess/onPostFailure pairs, each of which hops to the UI thread.
 * The fields mNewPhotoPath, mCurrPhotoPath, mLanguage and mIsLangUpdated carry state between these
 * steps, and two of them are kept across recreation.
 */
package rms.printdaily.com.recipeapp.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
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
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.CustomSpinnerAdapter;
import rms.printdaily.com.recipeapp.helper.HelperAzure;
import rms.printdaily.com.recipeapp.helper.HelperImage;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperMisc;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.helper.HelperUpload;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.Language;
import rms.printdaily.com.recipeapp.service.RmsBackgroundUploadService;

public class ActivityProfile extends AppCompatActivity {
    /**
     * Read once in SetFullScreen; flags holds the immersive bit set that the visibility listener
     * re-applies.
     */
    private int currentApiVersion;
    private int flags;

    private static final String TAG = "ActivityProfile";
    private static final int REQUEST_TAKE_PHOTO = 1;
    private static final int RESULT_PICK_IMAGE = 2;

    /**
     * Static, so it is shared by every instance and by the inner task classes, whose field
     * initializers read it before their constructors run.
     */
    private static Context context;
    private static HelperPrefs h;
    /**
     * Remote path of the new picture, built in UploadPhoto for the current server mode and sent to
     * the server as imageLocation.
     */
    String mCurrPhotoPath = "";
    /**
     * Local file of the picture awaiting upload; an empty string means nothing is pending, and
     * UploadPhoto then does nothing.
     */
    String mNewPhotoPath = "";
    /**
     * Language id being chosen in the dialog; it starts from the stored LANGUAGE preference and
     * follows the spinner.
     */
    String mLanguage = "";
    /**
     * Becomes true only after the server accepts a language change; GoBack turns it into
     * RESULT_OK.
     */
    boolean mIsLangUpdated = false;

    TextView _name, _companyName, _branchName, _accountPackage;
    TextView _assetLimit, _recipeLimit, _sopLimit, _cloudSpace, _version;
    ProgressBar pbCloudQuota;
    ImageView _profileImage;
    FloatingActionButton _btnCamera, _btnQrCode, _btnPassword, _btnLanguage;
    Dialog dialogLanguage;
    Spinner ddLanguage;
    Button btnConfirm, btnCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.user_profile);

        // The application context is stored, not the activity, because the static field outlives
        // this instance.
        context = getApplicationContext();
        h = new HelperPrefs(context);
        // Restores what onSaveInstanceState wrote, so a language change survives recreate() and a
        // camera path survives the activity being destroyed while the camera app is open.
        if (savedInstanceState != null) {
            mIsLangUpdated = savedInstanceState.getBoolean("mIsLangUpdated", false);
            mNewPhotoPath = savedInstanceState.getString("mNewPhotoPath", "");
        }

        // SetFullScreen also sets the content view, so it must run before InitControl looks up any
        // view.
        SetFullScreen();
        InitControl();
        InitData();
        InitProfile();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both branches need RESULT_OK; a cancelled camera or gallery leaves everything unchanged.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            // The camera returns no path: CreateImageFile already stored the target file in
            // mNewPhotoPath before launch.
            UploadPhoto();
        } else if (requestCode == RESULT_PICK_IMAGE && resultCode == RESULT_OK) {
            // A gallery pick arrives as a content URI and is turned into a file path; an empty
            // result makes UploadPhoto skip the upload.
            mNewPhotoPath = getRealPathFromURI(data.getData());
            UploadPhoto();
        }
    }

    /**
     * The system back button ends the activity the same way as the toolbar arrow, so the language
     * result is reported in both cases.
     */
    @Override
    public void onBackPressed() {
        GoBack();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys must match those read in onCreate.
        outState.putBoolean("mIsLangUpdated", mIsLangUpdated);
        outState.putString("mNewPhotoPath", mNewPhotoPath);
    }

    public ActivityProfile() {
        // Runs at construction, before onCreate and before any resource lookup in it.
        HelperLocale.updateConfig(this);
    }

    private void SetFullScreen() {
        // Window features must be requested before setContentView, which is why the layout is set
        // here and not in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_profile);
        currentApiVersion = Build.VERSION.SDK_INT;
        // Immersive mode that hides the status and navigation bars while keeping the layout stable
        // underneath them.
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;

        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // When the system shows the bars again, the fullscreen bit is cleared, so the
                    // full flag set is re-applied.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });
        }
    }

    private void InitControl() {
        _profileImage = findViewById(R.id.profile_image);
        _name = findViewById(R.id.lbl_name);
        _companyName = findViewById(R.id.lbl_company);
        _branchName = findViewById(R.id.lbl_branch);
        _accountPackage = findViewById(R.id.lbl_package);
        _assetLimit = findViewById(R.id.lbl_asset_limit);
        _recipeLimit = findViewById(R.id.lbl_recipe_limit);
        _sopLimit = findViewById(R.id.lbl_sop_limit);
        _cloudSpace = findViewById(R.id.cloud_quota_progress_text);
        _version = findViewById(R.id.lbl_version);
        pbCloudQuota = findViewById(R.id.cloud_quota_progress);
        _btnCamera = findViewById(R.id.fab_camera);
        _btnQrCode = findViewById(R.id.fab_qrcode);
        _btnPassword = findViewById(R.id.fab_password);
        _btnLanguage = findViewById(R.id.fab_language);

        // The four buttons are the entry points: picture change, QR screen, password screen and
        // language dialog.
        _btnCamera.setOnClickListener(view -> {
            PromptCameraDialog();
        });

        _btnQrCode.setOnClickListener(view -> {
            startActivity(new Intent(ActivityProfile.this, ActivityProfileQR.class));
        });

        _btnPassword.setOnClickListener(view -> {
            startActivity(new Intent(ActivityProfile.this, ActivityChangePassword.class));
        });

        _btnLanguage.setOnClickListener(view -> {
            PromptLanguageSelectionDialog();
        });

        CollapsingToolbarLayout toolbarLayout = findViewById(R.id.toolbar_layout);
        toolbarLayout.setExpandedTitleTextAppearance(R.style.ExpandedAppBar);
        toolbarLayout.setCollapsedTitleTextAppearance(R.style.CollapsedAppBar);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar arrow goes through GoBack so that the language result reaches the caller.
        toolbar.setNavigationOnClickListener(view -> {
            GoBack();
        });
    }

    private void InitData() {
        // Stored values are used as they are, with no server call; the name is shown in upper
        // case.
        _name.setText(HelperPrefs.GetPref("USERNAME").toUpperCase());
        _companyName.setText(HelperPrefs.GetPref("COMPANYNAME"));
        _branchName.setText(HelperPrefs.GetPref("BRANCHNAME"));

        // SERVERMODE picks the URL prefix: 0 gives localURL, 1 gives blobURL, and any other value
        // gives no prefix. The stored PROFILEIMAGE path is appended to whichever prefix is chosen.
        String url = ((HelperPrefs.GetPrefFloat("SERVERMODE") == 0.0F) ? context.getString(R.string.localURL) : ((HelperPrefs.GetPrefFloat("SERVERMODE") == 1.0F) ? context.getString(R.string.blobURL) : "")) + HelperPrefs.GetPref("PROFILEIMAGE");
        // With no stored image path, the layout's default picture stays.
        if (!HelperPrefs.GetPref("PROFILEIMAGE").equals("")) {
            try {
                // Rotation corrects orientation from the image data; if working it out throws, the
                // image is loaded unrotated instead.
                Picasso.get().load(url).rotate(HelperImage.RotateImageIfRequired(url)).error(R.drawable.profile_bg).into(_profileImage);
            } catch (Exception exp) {
                Picasso.get().load(url).error(R.drawable.profile_bg).into(_profileImage);
            }
        }
    }

    private void InitProfile() {
        String package_ = HelperPrefs.GetPref("PACKAGENAME");
        float assetUsage = HelperPrefs.GetPrefFloat("ASSETUSAGE");
        float assetLimit = HelperPrefs.GetPrefFloat("ASSETLIMIT");
        float recipeUsage = HelperPrefs.GetPrefFloat("RECIPEUSAGE");
        float recipeLimit = HelperPrefs.GetPrefFloat("RECIPELIMIT");
        float SOPUsage = HelperPrefs.GetPrefFloat("SOPUSAGE");
        float SOPLimit = HelperPrefs.GetPrefFloat("SOPLIMIT");
        float storageUsage = HelperPrefs.GetPrefFloat("STORAGEUSAGE");
        float storageLimit = HelperPrefs.GetPrefFloat("STORAGELIMIT");

        _accountPackage.setText(package_);
        // A limit of -1 means no cap and shows "Unlimited" in place of a number; usage is always
        // shown. The recipe and SOP lines below follow the same rule.
        _assetLimit.setText("[ " + new HelperMisc().FormatNumber(assetUsage, "#,###,###") + " / " + ((assetLimit == -1) ? "Unlimited" : new HelperMisc().FormatNumber(assetLimit, "#,###,###")) + " ]  ASSETS");
        _recipeLimit.setText("[ " + new HelperMisc().FormatNumber(recipeUsage, "#,###,###") + " / " + ((recipeLimit == -1) ? "Unlimited" : new HelperMisc().FormatNumber(recipeLimit, "#,###,###")) + " ]  RECIPES");
        _sopLimit.setText("[ " + new HelperMisc().FormatNumber(SOPUsage, "#,###,###") + " / " + ((SOPLimit == -1) ? "Unlimited" : new HelperMisc().FormatNumber(SOPLimit, "#,###,###")) + " ]  S.O.P");

        try {
            // The float values are truncated to int for the bar, so 1024.7 MB of limit becomes a
            // maximum of 1024.
            pbCloudQuota.setMax((int) storageLimit);
            pbCloudQuota.setProgress((int) storageUsage);

            _cloudSpace.setText(new HelperMisc().FormatNumber(storageUsage, "#,###,###") + " MB / " + new HelperMisc().FormatNumber(storageLimit, "#,###,###") + " MB");
        } catch (Exception exp) {
            Log.e(TAG, String.valueOf(exp.getMessage()));
        }

        String version = "";
        try {
            // If the package lookup fails, version stays empty and the label shows only its
            // prefix.
            PackageInfo pInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        _version.setText(getString(R.string.version) + " " + version);
    }

    private void GoBack() {
        // CANCELED unless the server confirmed a language change during this screen's life,
        // including before a recreate().
        int iLangResult = Activity.RESULT_CANCELED;
        if (mIsLangUpdated)
            iLangResult = Activity.RESULT_OK;

        // When hosted inside a parent activity, the result must be set on the parent to reach the
        // caller.
        if (getParent() == null) {
            setResult(iLangResult, getIntent());
        } else {
            getParent().setResult(iLangResult, getIntent());
        }
        this.finish();
    }

    /**
     * With no cursor, the URI's own path is returned. Otherwise this returns the DATA column of
     * the first row, or an empty string when that column is missing or null.
     */
    private String getRealPathFromURI(Uri contentURI) {
        Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
        if (cursor == null) {
            return contentURI.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            String path = (idx >= 0) ? cursor.getString(idx) : null;
            cursor.close();
            return (path != null) ? path : "";
        }
    }

    /**
     * Keeps the order of langList, so a spinner position indexes langList directly in
     * onItemSelected.
     */
    private ArrayList<String> GetLanguageList(List<Language> langList) {
        ArrayList<String> listName = new ArrayList<String>();
        for (int i = 0; i < langList.size(); i++) {
            listName.add(langList.get(i).name);
        }
        return listName;
    }

    /**
     * Returns the index of the first language whose id equals languageID, or -1 when none matches;
     * "ko" gives 1 for the list built in the dialog.
     */
    private Integer getLanguagePosition(List<Language> langList, String languageID) {
        for (int i = 0; i < langList.size(); i++) {
            if (langList.get(i).id.equals(languageID))
                return i;
        }
        return -1;    //No position
    }

    private void PromptLanguageSelectionDialog() {
        // Dialog views are kept in fields so that onPostFailure2 can re-enable them after a failed
        // request.
        dialogLanguage = new Dialog(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        dialogLanguage.setContentView(R.layout.dialog_language_selection);

        ddLanguage = (Spinner) dialogLanguage.findViewById(R.id.dd_language);
        btnConfirm = dialogLanguage.findViewById(R.id.btn_confirm);
        btnCancel = dialogLanguage.findViewById(R.id.btn_cancel);

        //Load Languages
        List<Language> langList = new ArrayList<>();
        // The choices are fixed in code: index 0 is English ("en") and index 1 is Korean ("ko").
        Language eng = new Language(); eng.id = "en"; eng.name = "English"; langList.add(eng);
        Language kor = new Language(); kor.id = "ko"; kor.name = "Korean"; langList.add(kor);

        //Set selected default
        new HelperPrefs(context);
        // Starting from the stored value means confirming without touching the spinner sends the
        // current language.
        mLanguage = HelperPrefs.GetPref("LANGUAGE");

        CustomSpinnerAdapter ddAdapter = new CustomSpinnerAdapter(context, GetLanguageList(langList));
        ddLanguage.setAdapter(ddAdapter);
        // The stored language is preselected.
        ddLanguage.setSelection(getLanguagePosition(langList, mLanguage));
        ddLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                Language item = langList.get(pos);
                mLanguage = item.id;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The controls are locked while the request runs; onPostFailure2 unlocks them, and
        // onPostSuccess2 dismisses the dialog instead.
        btnConfirm.setOnClickListener(view -> {
            btnConfirm.setVisibility(View.GONE);
            btnCancel.setVisibility(View.GONE);
            ddLanguage.setEnabled(false);
            new UpdateLanguageRequest(ActivityProfile.this).execute();
        });
        btnCancel.setOnClickListener(view -> {
            dialogLanguage.dismiss();
        });

        dialogLanguage.show();
    }

    private void PromptCameraDialog() {
        // Icon and caption of each option trigger the same action, and the dialog is closed before
        // the next screen starts.
        final Dialog dialog = new Dialog(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        dialog.setContentView(R.layout.dialog_camera_gallery);
        dialog.setTitle(getString(R.string.select_an_option));

        ImageView _cameraButton = (ImageView) dialog.findViewById(R.id.button_camera);
        ImageView _galleryButton = (ImageView) dialog.findViewById(R.id.button_gallery);
        TextView _cameraText = (TextView) dialog.findViewById(R.id.button_camera_text);
        TextView _galleryText = (TextView) dialog.findViewById(R.id.button_gallery_text);

        _cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                StartCamera();
            }
        });

        _galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SelectImage();
            }
        });

        _cameraText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                StartCamera();
            }
        });

        _galleryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SelectImage();
            }
        });

        dialog.show();
    }

    private void StartCamera() {
        // The camera writes straight into a file chosen here, passed through EXTRA_OUTPUT.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With no app able to take a picture, only a toast is shown.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = CreateImageFile();
            } catch (IOException ex) {
                Toast.makeText(context, getString(R.string.error) + ": " + ex.getMessage(), Toast.LENGTH_LONG).show();
            }
            // A failed file creation has already shown a toast, so the camera is not started.
            if (photoFile != null) {
                // The authority string must match a FileProvider declared for the app, or
                // getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(this, "rms.printdaily.com.recipeapp", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        } else {
            Toast.makeText(context, getString(R.string.camera_is_busy_now), Toast.LENGTH_LONG).show();
        }
    }

    public void SelectImage() {
        // Uses request code 2, distinct from the camera's 1, so onActivityResult can tell the two
        // apart.
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("image/*");
        startActivityForResult(i, RESULT_PICK_IMAGE);
    }

    private File CreateImageFile() throws IOException {
        // The default-locale time stamp (pattern yyyyMMdd_HHmmss) in the name, plus the random
        // part createTempFile adds, keeps names from colliding.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "RMS_RC_" + timeStamp;
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Goes into the app's own pictures folder on external storage.
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        // Recorded before launch because the camera result gives back no path.
        mNewPhotoPath = image.getAbsolutePath();
        return image;
    }

    private void UploadPhoto() {
        // An empty path, from a failed gallery lookup or an upload already done, stops here with
        // no request.
        if (!mNewPhotoPath.equals("")) {
            HelperAzure hAzure = new HelperAzure(ActivityProfile.this, context);
            new HelperPrefs(context);
            HelperUpload hUpload = new HelperUpload();

            // When the cloud quota is used up, only a toast is shown and the server is not
            // contacted.
            if (hAzure.IsExceedQuota()) {
                Toast.makeText(context, "Uploading new media is not possible as the Cloud Storage Quota has been used up. Please contact your admiminstrator for more info.", Toast.LENGTH_LONG).show();
            } else {
                // Same SERVERMODE rule as InitData: 0 builds a local blob path, 1 builds an Azure
                // path. Any other value leaves mCurrPhotoPath as it was.
                if (HelperPrefs.GetPrefFloat("SERVERMODE") == 0.0F) {
                    mCurrPhotoPath = hUpload.GetLocalBlobPath("profile", mNewPhotoPath);
                } else if (HelperPrefs.GetPrefFloat("SERVERMODE") == 1.0F) {
                    mCurrPhotoPath = hAzure.GetAzureBlobFilePath("profile", mNewPhotoPath);
                }

                // The server is told the new remote location first; copying the file itself is
                // left to onPostSuccess.
                new UpdateProfileImageRequest(ActivityProfile.this).execute();
            }
        }
    }

    private void onPostSuccess() {
        // Called from doInBackground, so UI work and service start are posted to the main thread.
        runOnUiThread(new Runnable() {
            public void run() {
                //Copy to cloud path
                Intent servIntent = new Intent(ActivityProfile.this, RmsBackgroundUploadService.class);
                // A random notification id, so several uploads can each have their own
                // notification.
                servIntent.putExtra("notifyId", HelperMisc.GetRandomNumber());
                servIntent.putExtra("objectId", "");
                servIntent.putExtra("objectType", "profile");
                servIntent.putExtra("mediaPath", mNewPhotoPath);
                servIntent.putExtra("azurePath", mCurrPhotoPath);
                // The service copies the local file (mediaPath) to the remote location already
                // recorded on the server (azurePath).
                startService(servIntent);

                //Display immediately on UI regardless if copy to cloud path is successful
                Picasso.get().load(new File(mNewPhotoPath)).into(_profileImage);
                // Cleared so the same file is not uploaded twice.
                mNewPhotoPath = "";
            }
        });
    }

    /**
     * Used when the error body parses into a JsonErrorObject; its message is logged and shown.
     */
    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(resObj.message));
                Toast.makeText(context, "Failed to update profile picture.\n" + resObj.message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Used with the raw status line or an exception message when no error object is available; a
     * null message shows as "null".
     */
    private void onPostFailure(final String json) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, "" + json);
                Toast.makeText(context, "Failed to update profile picture.\n" + json, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Runs on the main thread after a 200 reply; the chosen id is stored before the locale is
     * built from the stored value.
     */
    private void onPostSuccess2() {
        runOnUiThread(() -> {
            new HelperPrefs(context);
            HelperPrefs.SetPref("LANGUAGE", mLanguage);

            HelperLocale.setLocale(new Locale(HelperPrefs.GetPrefLocale("LANGUAGE")));

            // Set before recreate() so onSaveInstanceState carries it into the new instance.
            mIsLangUpdated = true;
            // Rebuilds the screen so every text is loaded again under the new locale.
            recreate();
            Toast.makeText(this, getString(R.string.language_selection_updated_successfully), Toast.LENGTH_SHORT).show();
            dialogLanguage.dismiss();
        });
    }

    /**
     * Restores the controls hidden by Confirm so the user can retry or cancel.
     */
    private void onPostFailure2(final JsonErrorObject resObj) {
        runOnUiThread(() -> {
            btnConfirm.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.VISIBLE);
            ddLanguage.setEnabled(true);

            Log.e(TAG, String.valueOf(resObj.message));
            Toast.makeText(context, "Failed to save Language selection.\n" + resObj.message, Toast.LENGTH_LONG).show();
        });
    }

    private void onPostFailure2(final String json) {
        runOnUiThread(() -> {
            btnConfirm.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.VISIBLE);
            ddLanguage.setEnabled(true);

            Log.e(TAG, "" + json);
            Toast.makeText(context, "Failed to save Language selection.\n" + json, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Sends the new remote picture path to the server; the three callbacks give the outcome, and
     * onPostExecute only closes the progress dialog.
     */
    private class UpdateProfileImageRequest extends AsyncTask<String, String, String> {
        private ProgressDialog dialog;
        /**
         * Fixed English text, not a string resource, unlike the language task's message.
         */
        final String DIALOG_MSG = "Saving profile picture...";

        UpdateProfileImageRequest(Activity activity) {
            // The static context keeps the application context, while the ProgressDialog is built
            // with the activity context.
            context = activity.getApplicationContext();
            dialog = new ProgressDialog(activity);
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
            // Skips the dismiss once the activity is destroyed, since the dialog's window belongs
            // to it.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        /**
         * Field initializers run before the constructor body, so this reads the static context as
         * it stood before the constructor assigned it: the application context.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "users/image";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");

        @Override
        protected String doInBackground(String... args) {
            // A new client per request; its connection manager is shut down in finally on every
            // path.
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPut httpPut = new HttpPut(SERVER_URL);
                httpPut.setHeader("Authorization", "basic " + TOKEN);

                //Post detail
                List<NameValuePair> postParams = new ArrayList<NameValuePair>(2);
                // The only form field is imageLocation; the server receives the remote path, never
                // the image bytes.
                postParams.add(new BasicNameValuePair("imageLocation", mCurrPhotoPath));
                httpPut.setEntity(new UrlEncodedFormEntity(postParams));

                //Create response object
                HttpResponse httpResponse = httpClient.execute(httpPut);
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();

                InputStream input = httpEntity.getContent();
                try {
                    InputStreamReader reader = new InputStreamReader(input);
                    Gson gson = new GsonBuilder().create();

                    // Only status 200 counts as success; any other status is read as an error
                    // body.
                    if (statusLine.getStatusCode() == 200) {
                        onPostSuccess();
                    } else {
                        // Gson returns null for an empty body, and the status line is then
                        // reported instead.
                        JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                        if (resObj != null)
                            onPostFailure(resObj);
                        else
                            onPostFailure(statusLine.toString());
                    }
                } finally {
                    // Closes the response stream even when a callback or the parse throws.
                    input.close();
                }
            } catch (Exception exception) {
                onPostFailure(exception.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * Saves the chosen login language on the server with a single PUT and reports through
     * onPostSuccess2 or onPostFailure2.
     */
    private class UpdateLanguageRequest extends AsyncTask<String, String, String> {
        private ProgressDialog dialog;
        HelperPrefs h = new HelperPrefs(context);
        /**
         * The URL prefix is fixed when the task is created; the language id is appended later in
         * doInBackground.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "users/loginlanguage/";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        /**
         * Uses the activity's getString, so the message follows the locale in effect when the task
         * is built.
         */
        public final String DIALOG_MSG = getString(R.string.updating) + "...";

        public UpdateLanguageRequest(ActivityProfile activity) {
            // Same as the image task: the shared static context keeps the application context and
            // the dialog uses the activity. The field initializers above have already read it.
            context = activity.getApplicationContext();
            dialog = new ProgressDialog(activity);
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
        protected String doInBackground(String... args) {
            HttpClient httpClient = new DefaultHttpClient();
            InputStream input = null;
            try {
                // Token and language are path segments: for "ko" the path ends in
                // users/loginlanguage/<token>/ko. The token is also sent in the Authorization
                // header.
                HttpPut httpPut = new HttpPut(SERVER_URL + TOKEN + "/" + mLanguage);
                httpPut.setHeader("Authorization", "basic " + TOKEN);

                //Create response object
                HttpResponse httpResponse = httpClient.execute(httpPut);
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();
                input = httpEntity.getContent();
                // The reader is only used on the error path, but the stream is opened for every
                // reply and closed in finally.
                InputStreamReader reader = new InputStreamReader(input);
                Gson gson = new GsonBuilder().create();

                //Check response
                if (statusLine.getStatusCode() == 200) {
                    onPostSuccess2();
                } else {
                    // As in the image task, a null parse result, for example from an empty body,
                    // falls back to the status line text.
                    JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                    if (resObj != null)
                        onPostFailure2(resObj);
                    else
                        onPostFailure2(statusLine.toString());
                }
            } catch (Exception exception) {
                onPostFailure2(exception.getMessage());
            } finally {
                // A failure while closing is ignored so the connection manager is still shut down.
                try {
                    if (input != null) input.close();
                } catch (Exception ignored) { }
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }
}
