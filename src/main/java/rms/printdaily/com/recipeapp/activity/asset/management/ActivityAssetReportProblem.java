/*
 * Lets a user report a problem with one asset: it shows the asset details passed in the launching
 * intent, takes a case type, a description and any number of photos or videos (each with its own
 * remarks), and submits them as a service case. The mediaFiles list is the shared attachment
 * state: the adapter displays it, Save turns it into the request body, and BuildJsonForSAPC4C
 * reads it again later. Save posts the body on a CaseSubmissionRequest background task. A 200
 * reply leads to onPostSuccess, which staggers one RmsBackgroundUploadService start per file using
 * uploadFiles. Then, if INTEGRATIONMODE is 4, a SubmitSAPC4CRequest sends a second request before
 * the screen finishes. Capture paths survive activity recreation through mNewMediaPath in the
 * saved instance state.
 */
package rms.printdaily.com.recipeapp.activity.asset.management;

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
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.AssetReportProblemMediaAdapter;
import rms.printdaily.com.recipeapp.helper.HelperAzure;
import rms.printdaily.com.recipeapp.helper.HelperImage;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperMisc;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.helper.HelperSAP;
import rms.printdaily.com.recipeapp.helper.HelperUpload;
import rms.printdaily.com.recipeapp.object.FileObject;
import rms.printdaily.com.recipeapp.object.JsonAssetCase;
import rms.printdaily.com.recipeapp.object.JsonAssetCaseMedia;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.service.RmsBackgroundUploadService;

public class ActivityAssetReportProblem extends AppCompatActivity {

    /**
     * Application context set at the start of onCreate. InitControls, InitData, the toasts and the
     * field initializers of both request tasks read it, so none of them may run before onCreate.
     */
    private static Context context;
    private int currentApiVersion;
    private int flags;

    private static final String TAG = "AssetReportProblem";
    /**
     * Request codes for the four external activities. onActivityResult uses them to tell camera
     * captures, which reuse mNewMediaPath, from gallery picks, which resolve a returned Uri.
     */
    private static final int REQUEST_TAKE_PHOTO = 1;
    private static final int REQUEST_PICK_IMAGE = 2;
    private static final int REQUEST_REC_VIDEO = 3;
    private static final int REQUEST_PICK_VIDEO = 4;

    RecyclerView mRecyclerView = null;
    AssetReportProblemMediaAdapter mAdapter = null;
    LinearLayout lblEmpty;

    ScrollView _scrollView = null;
    TextView _assetCode = null;
    TextView _assetDesc = null;
    TextView _serialNo = null;
    TextView _supplierName = null;
    TextView _caseTypeError = null;
    EditText _remarks = null;
    RadioGroup _rbType = null;
    Button _cameraButton = null;
    Button _videoButton = null;

    Random random;

    /**
     * Asset fields are filled from the launching intent's extras in InitData. mAssetId and
     * mSupplierId are shown nowhere and only go into the submitted body.
     */
    String mAssetId = "";
    String mAssetCode = "";
    String mAssetDesc = "";
    String mSerialNo = "";
    String mSupplierId = "";
    String mSupplierName = "";
    /**
     * Stays empty until a radio button is checked. validate treats the empty string as "no case
     * type chosen".
     */
    String mCaseType = "";
    String mRemarks = "";
    /**
     * Absolute path of the newest media. CreateMediaFile sets it before a capture, and
     * onActivityResult overwrites it after a gallery pick.
     */
    String mNewMediaPath = "";
    String rootUrl;

    /**
     * Attachments in the order the user confirmed them. The list is created in InitData, grows in
     * showInputDialog and shrinks through the adapter's delete dialog.
     */
    List<JsonAssetCaseMedia> mediaFiles;
    /**
     * Save rebuilds this list, with one entry per attachment pairing the local path and the blob
     * path. onPostSuccess reads it once the server has accepted the case.
     */
    List<FileObject> uploadFiles = new ArrayList<>();

    /**
     * Locale configuration is requested at construction, ahead of onCreate.
     */
    public ActivityAssetReportProblem() {
        HelperLocale.updateConfig(this);
    }

    // ==================================================================
    // ========================== EVENT OVERRIDE ========================
    // ==================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The static context is read by InitControls and InitData, so it must be set before either
        // runs. The request tasks read it but do not replace it.
        context = this.getApplicationContext();
        // A capture app in front can cause this activity to be recreated. The capture result
        // carries no file path, so without this restore onActivityResult would get an empty path
        // for REQUEST_TAKE_PHOTO and REQUEST_REC_VIDEO.
        if (savedInstanceState != null) mNewMediaPath = savedInstanceState.getString("newMediaPath", "");

        // SetFullScreen also calls setContentView, so it must run before InitControls looks up any
        // view.
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pending capture path so onCreate can restore it after recreation.
        outState.putString("newMediaPath", mNewMediaPath);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View v = getCurrentFocus();
        if ( v != null &&
                (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) &&
                v instanceof EditText &&
                !v.getClass().getName().startsWith("android.webkit.") ) {
            int scrcoords[] = new int[2];
            v.getLocationOnScreen(scrcoords);
            // Converts raw screen coordinates into the view's parent space so they can be compared
            // with getLeft/getRight. For example, with the view's left at 20 and its screen x at
            // 100, a touch at raw x 90 gives 90 + 20 - 100 = 10, which is below 20, so the touch
            // is outside.
            float x = ev.getRawX() + v.getLeft() - scrcoords[0];
            float y = ev.getRawY() + v.getTop() - scrcoords[1];
            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);
            }
        }
        return super.dispatchTouchEvent( ev );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);

        //making photo
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            showInputDialog("image", mNewMediaPath);
        } else if (requestCode == REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            // Gallery picks return a content Uri, which getRealPathFromURI resolves to a file path
            // before the remarks dialog opens.
            Uri originalUri = returnIntent.getData();
            mNewMediaPath = getRealPathFromURI(originalUri);
            showInputDialog("image", mNewMediaPath);
        } else if (requestCode == REQUEST_REC_VIDEO && resultCode == Activity.RESULT_OK) {
            showInputDialog("video", mNewMediaPath);
        } else if (requestCode == REQUEST_PICK_VIDEO && resultCode == Activity.RESULT_OK) {
            Uri originalUri = returnIntent.getData();
            mNewMediaPath = getRealPathFromURI(originalUri);
            showInputDialog("video", mNewMediaPath);
        }
    }

    @Override
    public void onBackPressed() { GoBack(); }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_asset_report_problem, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The confirm action only opens a yes/no prompt. Save runs only after "yes".
        if (item.getItemId() == R.id.action_confirm) {
            PromptSaveDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    // ==================================================================

    // ==================================================================
    // ========================== LOCAL FUNCTION ========================
    // ==================================================================
    private void SetFullScreen() {

        // sets to full screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must be called before setContentView, otherwise Android throws when
        // the feature is requested.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_asset_report_problem);

        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        // Immersive flags that hide both the status bar and the navigation bar while laying
        // content out behind them.
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // SYSTEM_UI_FLAG_IMMERSIVE exists only from API 19 (KITKAT), so older devices keep just
        // the window FLAG_FULLSCREEN.
        if (currentApiVersion >= android.os.Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);

            // re-apply the full screen flags whenever the system bars become visible again
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // A cleared FULLSCREEN bit means the bars have reappeared, for example
                            // after a swipe, so the same flags are applied again.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView.setSystemUiVisibility(flags);
                            }
                        }
                    });
        }
    }

    private void InitControls() {
        // Wires the views. The radio group maps to mCaseType, and the camera and video buttons
        // each open a chooser where both the icon and its label start the same action.
        mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        _scrollView = (ScrollView) findViewById(R.id.scroll_view);
        _assetCode = (TextView) findViewById(R.id.lbl_asset_code);
        _assetDesc = (TextView) findViewById(R.id.lbl_asset_desc);
        _serialNo = (TextView) findViewById(R.id.lbl_asset_serialno);
        _supplierName = (TextView) findViewById(R.id.label_supplier);
        _caseTypeError = (TextView) findViewById(R.id.lbl_casetype_error);
        _remarks = (EditText) findViewById(R.id.txt_remarks);
        _rbType = (RadioGroup) findViewById(R.id.rb_report_types);
        _cameraButton = (Button) findViewById(R.id.btn_camera);
        _videoButton = (Button) findViewById(R.id.btn_video);
        lblEmpty = (LinearLayout) findViewById(R.id.empty_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoBack();
            }
        });

        _rbType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Only these two ids change mCaseType, and a checked button is never cleared here.
                // Once chosen, a type stays set.
                if (i == R.id.rb_technical) {
                    mCaseType = "TECHNICAL";
                } else if (i == R.id.rb_maintenance) {
                    mCaseType = "MAINTENANCE";
                }
            }
        });

        _cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Chooser for a new photo or a gallery image. Each choice dismisses the dialog
                // before starting the external activity.
                final Dialog dialog = new Dialog(ActivityAssetReportProblem.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
                dialog.setContentView(R.layout.dialog_camera_gallery);
                dialog.setTitle(getString(R.string.select_an_option));
                final ImageView iconCamera = (ImageView)dialog.findViewById(R.id.button_camera);
                final ImageView iconGallery = (ImageView)dialog.findViewById(R.id.button_gallery);
                final TextView textCamera = (TextView)dialog.findViewById(R.id.button_camera_text);
                final TextView textGallery = (TextView)dialog.findViewById(R.id.button_gallery_text);

                iconCamera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        StartCamera();
                    }
                });
                iconGallery.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        SelectImage();
                    }
                });
                textCamera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        StartCamera();
                    }
                });
                textGallery.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        SelectImage();
                    }
                });
                dialog.show();
            }
        });

        _videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same chooser layout pattern for video: record a new clip or pick an existing
                // one.
                final Dialog dialog = new Dialog(ActivityAssetReportProblem.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
                dialog.setContentView(R.layout.dialog_video_gallery);
                dialog.setTitle(getString(R.string.select_an_option));
                final ImageView iconCamera = (ImageView)dialog.findViewById(R.id.button_camera);
                final ImageView iconGallery = (ImageView)dialog.findViewById(R.id.button_gallery);
                final TextView textCamera = (TextView)dialog.findViewById(R.id.button_camera_text);
                final TextView textGallery = (TextView)dialog.findViewById(R.id.button_gallery_text);

                iconCamera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        StartVideo();
                    }
                });
                iconGallery.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        SelectVideo();
                    }
                });
                textCamera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        StartVideo();
                    }
                });
                textGallery.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        SelectVideo();
                    }
                });
                dialog.show();
            }
        });

        hideSoftKeyboard();
    }

    private void InitData() {
        // Runs after InitControls because it writes into the labels found there.
        random = new Random();

        mediaFiles = new ArrayList<>();

        // set endpoint url
        if (HelperPrefs.GetPrefFloat("SERVERMODE") == 0) {
            rootUrl = context.getString(R.string.localURL);
        } else if (HelperPrefs.GetPrefFloat("SERVERMODE") == 1) {
            rootUrl = context.getString(R.string.blobURL);
        }

        // getExtras() returns null when the intent has no extras. The following getString calls
        // then throw, so callers must pass the bundle.
        Bundle bundle = getIntent().getExtras();
        mAssetId = bundle.getString("assetId");
        mAssetCode = bundle.getString("assetCode");
        mAssetDesc = bundle.getString("assetDesc");
        mSerialNo = bundle.getString("serialNo");
        mSupplierId = bundle.getString("supplierId");
        mSupplierName = bundle.getString("supplierName");

        _assetDesc.setText(mAssetDesc);
        _assetCode.setText("Code: " + mAssetCode);
        _serialNo.setText("S/N: " + mSerialNo);
        _supplierName.setText(mSupplierName);

        // The first refresh with an empty list shows the empty placeholder.
        refreshMediaGallery();
    }

    private void PromptSaveDialog() {
        // Confirmation dialog in front of Save. "No" has no listener and just closes the dialog.
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_logoff)
                .setTitle(getString(R.string.report_to_supplier))
                .setMessage(getString(R.string.confirm_submit_the_report))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Save();
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    private void Save() {
        // validate also copies the typed description into mRemarks, so it must run before the body
        // is built. It returns false without sending anything.
        if(!validate()) return;

        // Without media the same body is sent with an empty array, and uploadFiles is left
        // empty.
        uploadFiles.clear();
        if (mediaFiles.size() > 0) {
            String asServiceCaseMedias = "";
            String fileName = "";

            for (JsonAssetCaseMedia media : mediaFiles) {
                // For each attachment, the blob path is chosen by the same SERVERMODE rule as in
                // InitData. When the mode is neither 0 nor 1, an empty path is stored and sent.
                HelperAzure helperAzure = new HelperAzure(this, context);
                HelperUpload helperUpload = new HelperUpload();
                fileName = media.mediaFile;
                String azureBlobPath = "";

                if (HelperPrefs.GetPrefFloat("SERVERMODE") == 0) {
                    azureBlobPath = helperUpload.GetLocalBlobPath("servicecase", fileName);
                } else if (HelperPrefs.GetPrefFloat("SERVERMODE") == 1) {
                    azureBlobPath = helperAzure.GetAzureBlobFilePath("servicecase", fileName);
                }

                // The server's reply echoes these blob paths. PerformFileUpload matches them to
                // find each media id, so the same string must go into both the body and
                // uploadFiles.
                FileObject fileObject = new FileObject();
                fileObject.physicalFilename = fileName;
                fileObject.azureFilename = azureBlobPath;
                uploadFiles.add(fileObject);

                // Values are single-quoted and keys unquoted. Backslashes are doubled and single
                // quotes become backticks so remarks cannot end the quoted value: the remark it's
                // C:\x becomes it`s C:\\x. Every object, the last included, is followed by a
                // comma.
                asServiceCaseMedias += "{" +
                        "    mediaType: '" + media.mediaType + "', " +
                        "    mediaFile: '" + azureBlobPath + "', " +
                        "    remarks: '" + media.remarks.replace("\\", "\\\\").replace("'", "`") + "' " +
                        "},";
            }

            String jsonObject = "{" +
                    "    assetId: '" + mAssetId + "', " +
                    "    supplierId: '" + mSupplierId + "', " +
                    "    caseType: '" + mCaseType + "', " +
                    "    remarks: '" + mRemarks.replace("\\", "\\\\").replace("'", "`") + "', " +
                    "    asServiceCaseMedias: [" + asServiceCaseMedias + "] " +
                    "}";

            // A new task is created for each submission because an AsyncTask instance can be
            // executed only once.
            CaseSubmissionRequest requestTask = new CaseSubmissionRequest(ActivityAssetReportProblem.this);
            requestTask.execute(jsonObject);
        } else {
            // Same body with an empty media array. uploadFiles stays empty, so onPostSuccess
            // schedules no uploads.
            String jsonObject = "{" +
                    "    assetId: '" + mAssetId + "', " +
                    "    supplierId: '" + mSupplierId + "', " +
                    "    caseType: '" + mCaseType + "', " +
                    "    remarks: '" + mRemarks.replace("\\", "\\\\").replace("'", "`") + "', " +
                    "    asServiceCaseMedias: [] " +
                    "}";

            CaseSubmissionRequest requestTask = new CaseSubmissionRequest(ActivityAssetReportProblem.this);
            requestTask.execute(jsonObject);
        }
    }

    private void GoBack() {
        // The result intent carries no data, so the caller sees only the RESULT_CANCELED code.
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    public boolean validate() {
        // Both checks always run so both errors can show at once. Only an exactly empty
        // description fails, so whitespace passes.
        boolean valid = true;

        mRemarks = _remarks.getText().toString();

        if (mCaseType.equals("")) {
            _caseTypeError.setVisibility(View.VISIBLE);
            valid = false;
        } else {
            _caseTypeError.setVisibility(View.GONE);
        }

        if (mRemarks.equals("")) {
            _remarks.setError("Description is required.");
            valid = false;
        }

        return valid;
    }

    private void hideSoftKeyboard() {
        // Does nothing when no view has focus, because there is no window token to hide against.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void LaunchPreview(JsonAssetCaseMedia media) {
        // Opens the preview screen with the asset code under "caseNo". The local path goes in both
        // mediaFile and vimeoVideoUrl, with isVimeoConverted "true" and an empty vimeoVideoId.
        Intent mediaIntent = new Intent(ActivityAssetReportProblem.this, ActivityAssetReportProblemMedia.class);

        Bundle bundle = new Bundle();
        bundle.putString("caseNo", mAssetCode);
        bundle.putString("mediaType", media.mediaType);
        bundle.putString("mediaFile", media.mediaFile);
        bundle.putString("mediaRemarks", media.remarks);
        bundle.putString("isVimeoConverted", "true");
        bundle.putString("vimeoVideoId", "");
        bundle.putString("vimeoVideoUrl", media.mediaFile);
        mediaIntent.putExtras(bundle);

        startActivity(mediaIntent);
    }

    /**
     * The dialog cannot be cancelled and offers only Confirm. Each capture or pick that reaches
     * here adds exactly one entry, possibly with empty remarks. The MIME type is derived from the
     * path once, before the dialog shows.
     */
    private void showInputDialog(final String mediaType, final String mediaFile) {
        // get dialog_asset_media_input.xml view
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(this);
        View promptView = layoutInflaterAndroid.inflate(R.layout.dialog_asset_media_input, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptView);

        TextView dialogTitle = (TextView) promptView.findViewById(R.id.dialogTitle);
        final EditText dialogInputText = (EditText) promptView.findViewById(R.id.dialogInput);

        String mimeType = HelperMisc.GetMimeType(mediaFile);

        // setup a dialog window
        dialogTitle.setText(getString(R.string.provide_more_details));

        alertDialogBuilder.setCancelable(false).setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogBox, int id) {

                hideSoftKeyboard();

                JsonAssetCaseMedia newMedia = new JsonAssetCaseMedia();
                newMedia.mediaBinary = "";
                newMedia.mediaMime = mimeType;
                newMedia.mediaFile = mediaFile;
                newMedia.mediaType = mediaType;
                newMedia.isVimeoConverted = "true";
                // The same local path also fills both Vimeo URL fields of the new entry.
                newMedia.vimeoVideoUrl = mediaFile;
                newMedia.vimeoPictureUrl = mediaFile;
                newMedia.remarks = dialogInputText.getText().toString();

                mediaFiles.add(newMedia);

                refreshMediaGallery();
                // Scrolls so the newly added item is visible below the form.
                HelperMisc.scrollToBottom(_scrollView);
            }
        });

        // create an alert dialog
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    private void refreshMediaGallery() {
        // A fresh adapter is built over mediaFiles on every add or delete instead of notifying the
        // old one. Item taps open the preview, and the delete button asks for confirmation first.
        mAdapter = new AssetReportProblemMediaAdapter(mediaFiles, this,
                new AssetReportProblemMediaAdapter.OnItemClickListener() {
                    @Override public void onItemClick(final JsonAssetCaseMedia media, int pos) {
                        LaunchPreview(media);
                    }
                },
                new AssetReportProblemMediaAdapter.OnDeleteButtonClickListener() {
                    @Override
                    public void onDeleteButtonClick(final JsonAssetCaseMedia media, int pos) {
                        new AlertDialog.Builder(ActivityAssetReportProblem.this)
                                .setIcon(R.drawable.ic_delete)
                                .setTitle(getString(R.string.remove_media))
                                .setMessage(getString(R.string.confirm_remove_selected_media))
                                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        try {
                                            // remove item from list
                                            mediaFiles.remove(media);
                                            refreshMediaGallery();
                                        } catch (Exception ex) {

                                        }
                                    }
                                })
                                .setNegativeButton(getString(R.string.no), null)
                                .show();
                    }
                }
        );
        mRecyclerView.setAdapter(mAdapter);

        // The placeholder is visible exactly when there are no attachments.
        if (mediaFiles.size() > 0) {
            lblEmpty.setVisibility(View.GONE);
        } else {
            lblEmpty.setVisibility(View.VISIBLE);
        }

        // Refreshing also removes focus from the description and hides the keyboard, so adding
        // media never leaves the keyboard open.
        _remarks.clearFocus();
        hideSoftKeyboard();
    }

    private void StartCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // camera busy?
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

            // Create the File where the photo should go
            File photoFile = null;
            try {
                // Also sets mNewMediaPath, which onActivityResult reads when the photo comes back.
                photoFile = CreateMediaFile("jpg");
            } catch (IOException ex) {
                // Error occurred while creating the File
                Toast.makeText(context, getString(R.string.start_camera_error) + ": " + ex.getMessage(), Toast.LENGTH_LONG).show();
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority string must match the FileProvider authority declared for the app,
                // otherwise getUriForFile throws.
                Uri mediaURI = FileProvider.getUriForFile(ActivityAssetReportProblem.this,
                        "rms.printdaily.com.recipeapp",
                        photoFile);
                // With EXTRA_OUTPUT, the camera writes the full image into the prepared file, and
                // the result intent does not carry its path.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mediaURI);

                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        } else {
            Toast.makeText(context, getString(R.string.camera_is_busy_now), Toast.LENGTH_LONG).show();
        }
    }

    public void SelectImage() {
        Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK);
        pickPhotoIntent.setType("image/*");

        startActivityForResult(pickPhotoIntent, REQUEST_PICK_IMAGE);
    }

    private void StartVideo() {
        // Mirrors StartCamera for video: an mp4 file is prepared and the recorder writes into it
        // through the FileProvider Uri.
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        // camera busy?
        if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {

            // Create the File where the video should go
            File photoFile = null;
            try {
                photoFile = CreateMediaFile("mp4");
            } catch (IOException ex) {
                // Error occurred while creating the File
                Toast.makeText(context, getString(R.string.start_video_error) + ": " + ex.getMessage(), Toast.LENGTH_LONG).show();
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri mediaURI = FileProvider.getUriForFile(ActivityAssetReportProblem.this,
                        "rms.printdaily.com.recipeapp",
                        photoFile);
                takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mediaURI);
                // In EXTRA_VIDEO_QUALITY, 1 requests high quality and 0 would request low quality.
                takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

                startActivityForResult(takeVideoIntent, REQUEST_REC_VIDEO);
            }
        } else {
            Toast.makeText(context, getString(R.string.camera_is_busy_now), Toast.LENGTH_LONG).show();
        }
    }

    public void SelectVideo() {
        // Video counterpart of SelectImage. Its result arrives under REQUEST_PICK_VIDEO.
        Intent pickVideoIntent = new Intent(Intent.ACTION_PICK);
        pickVideoIntent.setType("video/*");

        startActivityForResult(pickVideoIntent, REQUEST_PICK_VIDEO);
    }

    private File CreateMediaFile(String extension) throws IOException {
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "RMS_RC_" + timeStamp;
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                "." + extension, /* suffix */
                storageDir      /* directory */
        );

        // string path to use with Intent
        mNewMediaPath = image.getAbsolutePath();

        return image;
    }

    private String getRealPathFromURI(Uri contentUri) {
        // Returns the Uri's own path when the provider gives no cursor. The cursor is closed after
        // at most one row is read.
        String res = null;
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        if(cursor == null){
            res = contentUri.getPath();
        }else{
            // Reads the first row's "_data" column. Images and videos share that column name, so
            // this also serves video picks. When the provider returns no cursor, no row or no such
            // column, the Uri's own path is used.
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (column_index >= 0 && cursor.moveToFirst()) {
                res = cursor.getString(column_index);
            } else {
                res = contentUri.getPath();
            }
            cursor.close();
        }
        return res;
    }
    // ================================================================

    private class CaseSubmissionRequest extends AsyncTask<String, String, String> {
        HelperPrefs prefs = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "servicecases";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");

        public final String DIALOG_MSG = getString(R.string.submitting_report) + "...";
        private ProgressDialog dialog;

        public CaseSubmissionRequest(ActivityAssetReportProblem activity) {
            // ProgressDialog needs an activity context for its window, so it is built from the
            // activity itself.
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
        protected void onPostExecute(final String resCode) {
            // Only closes the progress dialog. The outcome is reported from doInBackground through
            // onPostSuccess or onPostFailure, which switch to the UI thread themselves. The
            // isDestroyed check avoids dismissing a dialog whose window is gone.
            if (!isDestroyed() && dialog.isShowing()) dialog.dismiss();
        }

        @Override
        protected String doInBackground(String... params) {
            // The connection manager is shut down in the outer finally, whatever the outcome.
            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpPost httpPost = new HttpPost(SERVER_URL);
                // The stored token is sent after the word "basic".
                httpPost.setHeader("Authorization", "basic " + TOKEN);
                httpPost.setHeader("Content-Type", "application/json");

                httpPost.setEntity(new ByteArrayEntity(params[0].getBytes("UTF8")));

                HttpResponse response = httpclient.execute(httpPost);
                HttpEntity resEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream iStream = resEntity.getContent();
                try {
                    InputStreamReader iStreamReader = new InputStreamReader(iStream);
                    Gson gson = new GsonBuilder().create();

                    // Only 200 counts as success. Gson returns null for an empty body, which is
                    // reported as "Empty response". Any other status is parsed as an error object,
                    // and onPostFailure tolerates a null result.
                    if(statusLine.getStatusCode() == 200) {
                        // success
                        JsonAssetCase assetCase = gson.fromJson(iStreamReader, JsonAssetCase.class);
                        if (assetCase != null)
                            onPostSuccess(assetCase);
                        else
                            onPostFailure("Empty response");
                    } else {
                        JsonErrorObject resObj = gson.fromJson(iStreamReader, JsonErrorObject.class);
                        onPostFailure(resObj);
                    }
                } finally {
                    // The response stream is closed even when parsing throws. That exception then
                    // reaches the outer catch and is reported by its message.
                    iStream.close();
                }

            } catch (Exception e) {
                onPostFailure(e.getMessage());
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * Staggers one upload service start per file, at 500 ms, 1500 ms, 2500 ms and so on. The
     * runnables are posted to the main looper because the caller runs inside runOnUiThread.
     */
    private void PerformFileUpload(final List<JsonAssetCaseMedia> mediaList, final List<FileObject> uploadFiles) {
        int counter = 500;

        for (final FileObject file : uploadFiles) {
            // by default, new Handler() is invoked on the UI thread

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Sum of two draws in 0..999998, so the id falls in 0..1999996. Collisions
                        // between files are unlikely but possible.
                        int notifyId = random.nextInt(999999) + random.nextInt(999999);

                        String objectId = "";
                        // Finds the server id of the media whose stored path equals this file's
                        // blob path. The last match wins, and the id is empty when none matches.
                        for (JsonAssetCaseMedia m : mediaList) {
                            if (m.mediaFile.equals(file.azureFilename))
                                objectId = m.id;
                        }

                        Intent i = new Intent(ActivityAssetReportProblem.this, RmsBackgroundUploadService.class);
                        i.putExtra("notifyId", notifyId);
                        i.putExtra("objectId", objectId);
                        i.putExtra("objectType", "servicecase");
                        i.putExtra("mediaPath", file.physicalFilename);
                        i.putExtra("azurePath", file.azureFilename);
                        startService(i);
                    }
                }, counter);

                counter = counter + 1000;
        }
    }

    private void onPostSuccess(final JsonAssetCase assetCase) {
        // Called from the background thread and hops to the UI thread. Uploads are scheduled
        // before either branch finishes the activity.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!uploadFiles.isEmpty()) {
                    // looping to handle media upload
                    PerformFileUpload(assetCase.asServiceCaseMedias, uploadFiles);
                }

                // === BUILD SAP C4C JSON REQUEST BODY ===
                new HelperPrefs(ActivityAssetReportProblem.this);
                // INTEGRATIONMODE 4 adds the SubmitSAPC4CRequest step, which finishes the screen
                // itself once it completes. Every other mode finishes here with RESULT_OK.
                if (HelperPrefs.GetPrefFloat("INTEGRATIONMODE") == 4) {
                    // SAP C4C
                    SubmitSAPC4CRequest requestTask = new SubmitSAPC4CRequest(ActivityAssetReportProblem.this);
                    requestTask.execute();

                } else {
                    // NON-SAP C4C
                    Toast.makeText(ActivityAssetReportProblem.this, getString(R.string.report_has_been_submitted_successfully), Toast.LENGTH_LONG).show();
                    Intent upBtnIntent = new Intent();
                    setResult(RESULT_OK, upBtnIntent);
                    finish();
                }
            }
        });
    }

    /**
     * Failure leaves the activity open with its form and media intact, so the user can confirm
     * again. The message is empty when the server sent no readable error object.
     */
    private void  onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = (resObj != null && resObj.message != null) ? resObj.message : "";
                Log.e(TAG, message);
                Toast.makeText(context, getString(R.string.report_submission_failed) + "\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Used for transport or parse exceptions and for an empty success body. A null message becomes
     * an empty line after the failure text.
     */
    private void onPostFailure(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = (errorMessage != null) ? errorMessage : "";
                Log.e(TAG, message);
                Toast.makeText(context, getString(R.string.report_submission_failed) + "\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Second request, made only after the service case was accepted. Its params are ignored: the
     * credentials come from preferences and the body from BuildJsonForSAPC4C.
     */
    private class SubmitSAPC4CRequest extends AsyncTask<String, String, String> {
        HelperPrefs prefs = new HelperPrefs(context);

        public final String DIALOG_MSG = getString(R.string.submitting_report) + "...";
        private ProgressDialog dialog;

        public SubmitSAPC4CRequest(ActivityAssetReportProblem activity) {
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
        protected void onPostExecute(final String resCode) {
            // As in CaseSubmissionRequest, this only closes the dialog. The result is handled by
            // AfterSAPC4CPostAction.
            if (!isDestroyed() && dialog.isShowing()) dialog.dismiss();

        }

        @Override
        protected String doInBackground(String... params) {
            // run on background
            HelperSAP helper = new HelperSAP(
                    HelperPrefs.GetPref("SAPC4CTENANTID"),
                    HelperPrefs.GetPref("SAPC4CUSERNAME"),
                    HelperPrefs.GetPref("SAPC4CPASSWORD")
            );

            // The body is built here on the background thread, including reading and
            // base64-encoding every attached file, so the UI thread does not do that work.
            String result = helper.PostServiceRequestCollection(BuildJsonForSAPC4C());
            AfterSAPC4CPostAction(result);
            return null;
        }
    }

    /**
     * Posts the outcome to the UI thread and finishes with RESULT_OK either way, because the
     * service case itself was already accepted.
     */
    private void AfterSAPC4CPostAction(final String result) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A result starting with "ERROR" is treated as failure, and the prefix is stripped
                // for display: "ERROR: timeout" is shown as "timeout". Any other result is shown
                // as the ticket reference.
                if (result.startsWith("ERROR")) {
                    Toast.makeText(ActivityAssetReportProblem.this, getString(R.string.failed_to_submit_ticket_to_sap_c4c) + result.replace("ERROR: ", "").replace("ERROR", ""), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ActivityAssetReportProblem.this, getString(R.string.ticket_submit_success)  + ": " + result, Toast.LENGTH_LONG).show();
                }

                Intent upBtnIntent = new Intent();
                setResult(RESULT_OK, upBtnIntent);
                finish();
            }
        });
    }

    /**
     * Builds the request text by hand with fixed DataOriginTypeCode "4" and ServicePriorityCode
     * "1". Remarks and descriptions go through JSONObject.quote, while the serial number, MIME
     * type and file name are inserted as they are.
     */
    private String BuildJsonForSAPC4C() {
        // user-entered text is quoted and escaped as JSON string literals
        String json =
                "{\n" +
                        "    \"DataOriginTypeCode\": \"4\",\n" +
                        "    \"ServicePriorityCode\": \"1\",\n" +
                        "    \"SerialID\": \"" + mSerialNo + "\",\n" +
                        "    \"Name\": {\n" +
                        "        \"content\": " + JSONObject.quote(mRemarks) + "\n" +
                        "    },\n" +
                        "    \"ServiceRequestDescription\": [\n";

        // service request description
        String descJson = "";

        for (JsonAssetCaseMedia media : mediaFiles) {
            File file = new File(media.mediaFile);
            String filename = file.getName();
            // One description entry per attachment: its remarks followed by the file name in
            // parentheses, for example "Cracked lid (RMS_RC_x.jpg)".
            descJson += "        {\n" +
                    "            \"Text\": " + JSONObject.quote(media.remarks + " (" + filename + ")") + "\n" +
                    "        },\n";
        }

        // Each entry ends with ",\n". Dropping the last two characters removes the final
        // separator: "A,\nB,\n" becomes "A,\nB". An empty list leaves the array empty.
        json += (!descJson.equals("")) ? descJson.substring(0, descJson.length() - 2) : descJson;

        json += "\n    ],\n    \"ServiceRequestAttachmentFolder\": [\n";

        // media file
        String mediaJson = "";

        for (JsonAssetCaseMedia media : mediaFiles) {
            File file = new File(media.mediaFile);
            String filename = file.getName();
            String mimeType = HelperMisc.GetMimeType(media.mediaFile);
            // Each attachment carries the whole file as base64, so the request size grows with
            // every photo or video attached.
            mediaJson += "        {\n" +
                    "            \"Binary\": \"" + HelperImage.EncodeFileToBase64Binary(media.mediaFile) + "\",\n" +
                    "            \"MimeType\": \"" + mimeType + "\",\n" +
                    "            \"Name\": \"" + filename + "\"\n" +
                    "        },\n";
        }

        // Same trailing-separator trim as for the description array, then the object is closed.
        json += (!mediaJson.equals("")) ? mediaJson.substring(0, mediaJson.length() - 2) : mediaJson;
        json += "\n    ]\n}";

        return json;
    }
}
