/*
 * Edits the goods-receipt details of one purchase-order line and returns them to the calling
 * screen as an activity result. onCreate builds the full-screen layout, binds the views and fills
 * them from the launching intent's extras. Camera, album and digital scale screens are started for
 * results that add photo paths to mediaFiles or replace weightList and the received quantity. The
 * expiry date lives in static fields shared with the nested date-picker fragment, and both the
 * preset buttons and the picker write it. Confirm runs validate, puts the values in result extras
 * with RESULT_OK and finishes; back and up finish with RESULT_CANCELED and no data.
 */
package rms.printdaily.com.recipeapp.activity.orders.goodsreceipt.old;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.ActivityDigitalScaleScreen;
import rms.printdaily.com.recipeapp.adapter.ImageAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.modules.multipleimageselect.activities.AlbumSelectActivity;
import rms.printdaily.com.recipeapp.modules.multipleimageselect.models.Image;
import rms.printdaily.com.recipeapp.object.JsonDigitalScaleItemObject;
import rms.printdaily.com.recipeapp.object.JsonStorageObject;

public class ActivityReceivingPoItemManage extends AppCompatActivity {
    RecyclerView mRecyclerView = null;
    /**
     * Rebuilt by refreshImageGallery on every change to mediaFiles rather than updated in place.
     */
    ImageAdapter mAdapter = null;

    /**
     * Visible only while Rejected is selected; holds the reject-reason field.
     */
    LinearLayout _pnlReject = null;

    TextView _itemCode = null;
    TextView _itemDesc = null;
    TextView _quantity = null;
    TextView _uom = null;
    TextView _uom1 = null;
    TextView _btnTakePhoto = null;
    EditText _quantityFulfilled = null;
    EditText _temperature = null;
    EditText _batchNo = null;
    EditText _expiryDate = null;
    EditText _remarks = null;
    ImageView _imgNotAvailable = null;
    ImageButton _btnExpiryDate = null;
    Button _btnCamera = null;
    Button _btnDigitalScale = null;
    Button _btnExpiryDate5days = null;
    Button _btnExpiryDate7days = null;
    Button _btnExpiryDate10days = null;
    Button _btnExpiryDate2weeks = null;
    Button _btnExpiryDate1month = null;
    Button _btnExpiryDate2month = null;
    Button _btnExpiryDate3month = null;
    RadioGroup _rbAcceptance = null;
    RadioButton _rbAccepted = null;
    RadioButton _rbRejected = null;
    EditText _rejectRemarks = null;

    String mPoNo = "";
    String mPoId = "";
    String mItemId = "";
    String mItemCode = "";
    String mItemDesc = "";
    Double mQuantity = 0d;
    /**
     * Loaded from the intent, then overwritten by validate with the parsed field value, which is
     * the value Save returns.
     */
    Double mQuantityFulfilled = 0d;
    String mUomName = "";

    String mBatchNo = "";
    String mTemperature = "";
    String mRemarks = "";
    /**
     * Serves three roles in turn: the semicolon-joined attachment list from the intent, the temp
     * file path handed to the camera, and the joined list written back by Save.
     */
    String mNewPhotoPath = "";

    /**
     * Set by the acceptance radio group; decides whether validate requires a reject reason.
     */
    boolean mIsRejected = false;
    String mRejectRemarks = "";

    /**
     * Ordered photo paths shown in the gallery and joined with ';' on save; additions are not
     * checked, so the same path can appear twice.
     */
    List<String> mediaFiles = null;

    List<JsonStorageObject> storageList;
    /**
     * Individual scale readings; sent to the scale screen, replaced by its result and serialised
     * as JSON into the result intent.
     */
    List<JsonDigitalScaleItemObject> weightList;

    private int currentApiVersion;
    /**
     * Kept as a field because the system UI listener reapplies the same flag set later.
     */
    private int flags;

    private static final int REQUEST_TAKE_PHOTO = 1;
    private static final int REQUEST_PICK_IMAGE = 2;
    private static final int REQUEST_CODE = 999;
    private static final int REQUEST_DIGITAL_SCALE = 3;
    /**
     * Application context set in onCreate and used for toasts and the image adapter; being static,
     * every instance writes the same slot.
     */
    private static Context context;

    private static final String TAG = "ReceivingPoItemManage";
    /**
     * Static so the static nested ExpiryDatePickerFragment can read and write it; holds yyyy-MM-dd
     * text and is shared by every instance of this activity.
     */
    static String mExpiryDate = "";
    /**
     * Date the picker opens on; mMonth is zero-based, as Calendar and DatePicker use.
     */
    static int mYear, mMonth, mDay;

    /**
     * HelperLocale.updateConfig runs on the new instance before any lifecycle callback, so ahead
     * of onCreate and layout inflation.
     */
    public ActivityReceivingPoItemManage() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getApplicationContext();

        // SetFullScreen must come first: it requests the no-title feature, which has to precede
        // setContentView, and it sets the layout that InitControls searches.
        SetFullScreen();
        InitControls();
        // InitData needs the views bound above. The saved path is restored only after it, because
        // InitData assigns mNewPhotoPath from the intent extras.
        InitData();
        // The camera app may outlive this activity; its target file comes back here.
        if (savedInstanceState != null)
            mNewPhotoPath = savedInstanceState.getString("newPhotoPath", "");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the pending camera target so onActivityResult can still append it if the activity
        // is recreated while the camera app is in front.
        outState.putString("newPhotoPath", mNewPhotoPath);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every branch acts only on RESULT_OK; a cancelled camera, album or scale screen leaves
        // photos, weights and quantity unchanged.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {

        } else if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            // The camera wrote into the file CreateImageFile made, whose path is still held in
            // mNewPhotoPath.
            mediaFiles.add(mNewPhotoPath);
            refreshImageGallery();
        } else if (requestCode == REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // The album picker returns Image objects in the "images" extra; each path is
                // appended after the existing photos.
                ArrayList<Image> images = data.getParcelableArrayListExtra("images");
                for (Image image : images) {
                    mediaFiles.add(image.path);
                }
                refreshImageGallery();
            }
        } else if (requestCode == REQUEST_DIGITAL_SCALE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String jsonText = data.getStringExtra("weightJson");
                Gson gson = new Gson();
                JsonDigitalScaleItemObject[] listWeight = gson.fromJson(jsonText, JsonDigitalScaleItemObject[].class);
                // The returned readings replace the previous list entirely rather than being
                // merged.
                weightList = Arrays.asList(listWeight);

                // Sums the readings into the received-quantity field, e.g. readings 1.25 and 0.5
                // give 1.75; mQuantityFulfilled itself changes only when validate runs on save.
                Double totalWeight = 0.0;

                for (JsonDigitalScaleItemObject single : weightList) {
                    totalWeight += single.weight;
                }

                _quantityFulfilled.setText(HelperNumber.Formatter(totalWeight, "###0.###"));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Hardware back takes the same cancel path as the toolbar up arrow.
        GoBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_receiving_po_item_manage, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Save finishes the screen only when validate passes; otherwise it returns and the errors
        // stay on the fields.
        if (id == R.id.action_confirm) {
            Save();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void SetFullScreen() {
        // The no-title request must come before setContentView below, since window features cannot
        // be requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_receiving_po_item_manage);

        currentApiVersion = Build.VERSION.SDK_INT;

        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // Immersive flags apply from KitKat on; older releases keep only the window-level
        // full-screen flag.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            // Re-apply the full screen flags whenever the system bars become visible again
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // Reapplies the flags only when the full-screen bit has been cleared,
                            // i.e. the bars were brought back, for example by a swipe from the
                            // edge.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView.setSystemUiVisibility(flags);
                            }
                        }
                    });
        }
    }

    private void InitControls() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Up navigation cancels, the same as back.
        toolbar.setNavigationOnClickListener(v -> GoBack());

        // Photos scroll in a single horizontal row.
        LinearLayoutManager gridLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView = findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(gridLayoutManager);

        _pnlReject = findViewById(R.id.pnl_reject_remarks);
        _itemCode = findViewById(R.id.label_item_code);
        _itemDesc = findViewById(R.id.label_item_description);
        _quantity = findViewById(R.id.lbl_quantity);
        _uom = findViewById(R.id.lbl_uom);
        _uom1 = findViewById(R.id.lbl_uom1);
        _btnTakePhoto = findViewById(R.id.btn_take_photo);
        _quantityFulfilled = findViewById(R.id.txt_quantity_fulfilled);
        _batchNo = findViewById(R.id.txt_batch_no);
        _temperature = findViewById(R.id.txt_temperature);
        _expiryDate = findViewById(R.id.txt_expiry_date);
        _remarks = findViewById(R.id.txt_remarks);
        _imgNotAvailable = findViewById(R.id.img_not_available);
        _btnCamera = findViewById(R.id.btn_camera);
        _btnDigitalScale = findViewById(R.id.btn_digital_scale);
        _rbAcceptance = findViewById(R.id.rb_acceptance);
        _rbAccepted = findViewById(R.id.rb_accepted);
        _rbRejected = findViewById(R.id.rb_rejected);
        _btnExpiryDate = findViewById(R.id.btn_expiry_date);
        _btnExpiryDate5days = findViewById(R.id.btn_expiry_5day);
        _btnExpiryDate7days = findViewById(R.id.btn_expiry_7day);
        _btnExpiryDate10days = findViewById(R.id.btn_expiry_10day);
        _btnExpiryDate2weeks = findViewById(R.id.btn_expiry_2week);
        _btnExpiryDate1month = findViewById(R.id.btn_expiry_1month);
        _btnExpiryDate2month = findViewById(R.id.btn_expiry_2month);
        _btnExpiryDate3month = findViewById(R.id.btn_expiry_3month);
        _rejectRemarks = findViewById(R.id.txt_reject_remarks);

        // The expiry field takes no typed input; it changes only through the picker and the preset
        // buttons, which keeps it in yyyy-MM-dd form.
        _expiryDate.setFocusable(false);

        _btnCamera.setOnClickListener(v -> PromptCameraDialog());
        _btnDigitalScale.setOnClickListener(v -> PromptDigitalScaleScreen());
        // Switching acceptance also clears the reject reason and its error, so text typed for one
        // choice never carries over to the other.
        _rbAcceptance.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.rb_accepted) {
                mIsRejected = false;
                _pnlReject.setVisibility(View.GONE);
            } else if (checkedId == R.id.rb_rejected) {
                mIsRejected = true;
                _pnlReject.setVisibility(View.VISIBLE);
            }
            _rejectRemarks.setText("");
            _rejectRemarks.setError(null);
        });
        // Tapping the ordered quantity copies it into the received field as a shortcut for a full
        // delivery.
        _quantity.setOnClickListener(view -> _quantityFulfilled.setText(_quantity.getText().toString()));

        _btnExpiryDate.setOnClickListener(this::showExpiryDatePickerDialog);
        // Presets count days from today; a month is taken as 30 days, so the three-month button
        // adds 90.
        _btnExpiryDate5days.setOnClickListener(v -> SetExpiryDate(5));
        _btnExpiryDate7days.setOnClickListener(v -> SetExpiryDate(7));
        _btnExpiryDate10days.setOnClickListener(v -> SetExpiryDate(10));
        _btnExpiryDate2weeks.setOnClickListener(v -> SetExpiryDate(14));
        _btnExpiryDate1month.setOnClickListener(v -> SetExpiryDate(30));
        _btnExpiryDate2month.setOnClickListener(v -> SetExpiryDate(60));
        _btnExpiryDate3month.setOnClickListener(v -> SetExpiryDate(90));
    }

    private void InitData() {
        // Lists are created before the extras are read so the gallery and weight code always has a
        // list to add to.
        mediaFiles = new ArrayList<>();
        weightList = new ArrayList<>();

        // The caller must supply every extra; an absent key reads as null, and uomName and
        // photoAttachment are dereferenced below.
        Bundle bundle = getIntent().getExtras();
        mPoNo = bundle.getString("poNo");
        mPoId = bundle.getString("id");
        mItemId = bundle.getString("itemId");
        mItemCode = bundle.getString("itemCode");
        mItemDesc = bundle.getString("itemDescription");
        mQuantity = bundle.getDouble("quantity");
        mQuantityFulfilled = bundle.getDouble("quantityFulfilled");
        mUomName = bundle.getString("uomName");
        mBatchNo = bundle.getString("batchNo");
        mTemperature = bundle.getString("temperature");
        mExpiryDate = bundle.getString("expiryDate");
        mRemarks = bundle.getString("remarks");
        mNewPhotoPath = bundle.getString("photoAttachment");
        mIsRejected = bundle.getBoolean("isRejected");
        mRejectRemarks = bundle.getString("rejectRemarks");

        // weightJson is expected to be a JSON array of scale readings; it is copied into a mutable
        // ArrayList.
        String weightJson = bundle.getString("weightJson");
        Gson gson = new Gson();
        JsonDigitalScaleItemObject[] listWeight = gson.fromJson(weightJson, JsonDigitalScaleItemObject[].class);
        weightList = new ArrayList<>(Arrays.asList(listWeight));

        _itemCode.setText(mItemCode);
        _itemDesc.setText(mItemDesc);
        _quantity.setText(mQuantity.toString());
        // A zero received quantity shows as an empty field, which validate then treats as missing.
        _quantityFulfilled.setText(mQuantityFulfilled == 0 ? "" : mQuantityFulfilled.toString());
        _batchNo.setText(mBatchNo);
        _temperature.setText(mTemperature);
        _expiryDate.setText(mExpiryDate);
        _remarks.setText(mRemarks);
        _uom.setText(mUomName);
        _uom1.setText(mUomName);
        // The scale button is offered only when the unit is exactly "KG"; otherwise it keeps its
        // space in the layout but is hidden.
        if (!mUomName.equals("KG")) _btnDigitalScale.setVisibility(View.INVISIBLE);

        // Checking a button can fire the acceptance listener set in InitControls, which sets the
        // panel visibility and clears the reject text; the saved reason is therefore written only
        // after these calls.
        if (mIsRejected) {
            _rbAccepted.setChecked(false);
            _rbRejected.setChecked(true);
        } else {
            _rbAccepted.setChecked(true);
            _rbRejected.setChecked(false);
        }
        _rejectRemarks.setText(mRejectRemarks);

        // Stored photos are a semicolon-separated list, e.g. "a.jpg;b.jpg" becomes two gallery
        // entries.
        if (!mNewPhotoPath.equals("")) {
            String[] photoArray = mNewPhotoPath.split(";");
            for (String photo : photoArray) {
                mediaFiles.add(photo);
            }
            refreshImageGallery();
        }

        // The picker defaults to today unless a stored expiry date exists.
        Calendar calendar = Calendar.getInstance();
        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH);
        mDay = calendar.get(Calendar.DAY_OF_MONTH);

        // Expiry date is stored as yyyy-MM-dd; the picker expects a zero-based month
        if (mExpiryDate != null && !mExpiryDate.trim().equals(""))
        {
            // Characters 0-4, 5-7 and 8-10 hold year, month and day; a month field of 07 becomes
            // 6.
            mYear = Integer.parseInt(mExpiryDate.substring(0, 4));
            mMonth = Integer.parseInt(mExpiryDate.substring(5, 7)) - 1;
            mDay = Integer.parseInt(mExpiryDate.substring(8, 10));
        }

        // The toolbar title shows the PO number.
        setTitle(mPoNo);
    }

    private void Save() {
        if (!validate()) {
            return;
        }

        // Photo paths are joined back into the same semicolon form that InitData splits.
        mNewPhotoPath = TextUtils.join(";", mediaFiles.toArray(new String[0]));
        mBatchNo = _batchNo.getText().toString();
        mTemperature = _temperature.getText().toString();
        mRemarks = _remarks.getText().toString();
        mRejectRemarks = _rejectRemarks.getText().toString();

        Gson gson = new Gson();
        String weightJson = gson.toJson(weightList);

        // The result carries the quantity set by validate, the field texts read above, and the
        // static mExpiryDate last set by a preset button or the picker.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("id", mPoId);
        returnIntent.putExtra("itemId", mItemId);
        returnIntent.putExtra("quantityFulfilled", mQuantityFulfilled);
        returnIntent.putExtra("isRejected", mIsRejected);
        returnIntent.putExtra("rejectRemarks", mRejectRemarks);
        returnIntent.putExtra("temperature", mTemperature);
        returnIntent.putExtra("expiryDate", mExpiryDate);
        returnIntent.putExtra("batchNo", mBatchNo);
        returnIntent.putExtra("remarks", mRemarks);
        returnIntent.putExtra("photoAttachment", mNewPhotoPath);
        returnIntent.putExtra("weightJson", weightJson);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private void GoBack() {
        // No extras are returned, so nothing edited on this screen reaches the caller.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    /**
     * Checks every field before returning, so all errors show at once. Non-numeric text is blanked
     * and fails like empty input: "abc" and "0" both raise the quantity error, while "2.5" sets
     * mQuantityFulfilled to 2.5.
     */
    public boolean validate() {
        boolean valid = true;

        String quantityFulfilled = _quantityFulfilled.getText().toString();

        try { Double.parseDouble(quantityFulfilled); } catch (NumberFormatException ex) { quantityFulfilled = ""; }
        if (quantityFulfilled.isEmpty() || quantityFulfilled == "" || Double.parseDouble(quantityFulfilled) == 0) {
            _quantityFulfilled.setError("Quantity Received is required.");
            valid = false;
        } else {
            mQuantityFulfilled = Double.parseDouble(quantityFulfilled);
            _quantityFulfilled.setError(null);
        }

        // A reject reason is required only when Rejected is selected; whitespace alone counts as
        // empty.
        if (mIsRejected) {
            String rejectRemarks = _rejectRemarks.getText().toString();
            if (rejectRemarks.trim().equals("")) {
                _rejectRemarks.setError("You must enter the Reject Reason");
                valid = false;
            } else {
                _rejectRemarks.setError(null);
            }
        }

        return valid;
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Without a focused view there is no window token, so nothing is hidden.
        if (getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void refreshImageGallery() {
        // A fresh adapter is bound to the current mediaFiles on every call; tapping a thumbnail
        // asks for confirmation before removing it.
        mAdapter = new ImageAdapter(mediaFiles, context, new ImageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final String item, int position) {
                new AlertDialog.Builder(ActivityReceivingPoItemManage.this)
                        .setIcon(R.drawable.ic_logoff)
                        .setTitle("Remove Photo")
                        .setMessage("Confirm remove selected photo?")
                        .setPositiveButton(getString(R.string.yes), new
                                DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // Removal by value drops the first matching path, then
                                            // the gallery is rebuilt.
                                            mediaFiles.remove(item);
                                            refreshImageGallery();
                                        } catch (Exception ex) {
                                            // Ignore
                                        }
                                    }
                                }).setNegativeButton(getString(R.string.no), null).show();
            }
        });

        mRecyclerView.setAdapter(mAdapter);

        // The placeholder image shows only when no photos remain.
        if (mediaFiles.size() > 0) {
            _imgNotAvailable.setVisibility(View.GONE);
        } else {
            _imgNotAvailable.setVisibility(View.VISIBLE);
        }
    }

    public void showExpiryDatePickerDialog(View v) {
        // Uses the framework fragment manager, matching the framework DialogFragment the picker
        // extends.
        DialogFragment newFragment = new ExpiryDatePickerFragment();
        newFragment.show(getFragmentManager(), "expiryDatePicker");
    }

    public static class ExpiryDatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Opens on the static mYear, mMonth and mDay: the stored expiry date, the last preset,
            // or today.
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), android.R.style.Theme_Holo_Light_Dialog,
                    this, mYear, mMonth, mDay);
            dialog.setTitle("Set Expiry Date");

            dialog.getDatePicker().setCalendarViewShown(false);

            return dialog;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The month argument is zero-based, hence the plus one, and month and day are
            // zero-padded, e.g. month 0 and day 5 give "-01-05"; the host's field is found through
            // the attached activity.
            EditText expiryDate = getActivity().findViewById(R.id.txt_expiry_date);
            mExpiryDate = String.valueOf(year) + "-"
                    + String.format("%02d", Integer.parseInt(String.valueOf(month + 1))) + "-"
                    + String.format("%02d", Integer.parseInt(String.valueOf(day)));
            expiryDate.setText(mExpiryDate);
        }
    }

    private void SetExpiryDate(int day) {
        Calendar calendar = Calendar.getInstance();
        // Adds whole days to today and lets Calendar roll over months and years, e.g. 10 days from
        // the 25th lands in the next month.
        calendar.add(Calendar.DATE, day);

        // Storing the new date here makes the picker open on the preset date afterwards.
        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH);
        mDay = calendar.get(Calendar.DAY_OF_MONTH);

        mExpiryDate = String.valueOf(mYear) + "-"
                + String.format("%02d", Integer.parseInt(String.valueOf(mMonth + 1))) + "-"
                + String.format("%02d", Integer.parseInt(String.valueOf(mDay)));

        _expiryDate.setText(mExpiryDate);
    }

    private void PromptCameraDialog() {
        // Camera and gallery can each be chosen by tapping either the icon or its caption; every
        // handler dismisses the dialog before launching.
        final Dialog dialog = new Dialog(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        dialog.setContentView(R.layout.dialog_camera_gallery);
        dialog.setTitle(getString(R.string.select_an_option));

        ImageView mCameraImg = (ImageView) dialog.findViewById(R.id.button_camera);
        ImageView mGalleryImg = (ImageView) dialog.findViewById(R.id.button_gallery);
        TextView mCameraTxt = (TextView) dialog.findViewById(R.id.button_camera_text);
        TextView mGalleryTxt = (TextView) dialog.findViewById(R.id.button_gallery_text);

        mCameraImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                StartCamera();
            }
        });

        mGalleryImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SelectImage();
            }
        });

        mCameraTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                StartCamera();
            }
        });

        mGalleryTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SelectImage();
            }
        });

        dialog.show();
    }

    private void PromptDigitalScaleScreen() {
        Gson gson = new Gson();
        // The current readings are passed to the scale screen; its result comes back under
        // REQUEST_DIGITAL_SCALE.
        String weightJson = gson.toJson(weightList);

        Intent intent = new Intent(ActivityReceivingPoItemManage.this, ActivityDigitalScaleScreen.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", mPoNo);
        bundle.putString("subtitle", mItemDesc);
        bundle.putString("weightJson", weightJson);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_DIGITAL_SCALE);
    }

    private void StartCamera() {
        // The keyboard is hidden before the camera takes over.
        hideSoftKeyboard();
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Proceeds only when some app can handle image capture; otherwise a busy message is shown.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;

            try {
                photoFile = CreateImageFile();
            } catch (IOException ex) {
                Log.e(TAG, "Error: " + ex.getMessage());
                Toast.makeText(context, getString(R.string.error) + ": " + ex.getMessage(), Toast.LENGTH_LONG).show();
            }

            // If the file could not be created the error was already shown and no camera is
            // launched.
            if (photoFile != null) {
                // The authority must match a FileProvider declared in the manifest; the camera app
                // writes the full-size image to this URI.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "rms.printdaily.com.recipeapp",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        } else {
            Toast.makeText(context, getString(R.string.camera_is_busy_now), Toast.LENGTH_LONG).show();
        }
    }

    public void SelectImage() {
        // The album picker's result arrives under REQUEST_PICK_IMAGE with an images list.
        Intent i = new Intent(this, AlbumSelectActivity.class);
        startActivityForResult(i, REQUEST_PICK_IMAGE);
    }

    private File CreateImageFile() throws IOException {
        // Timestamped prefix; createTempFile adds a unique numeric part, so two photos taken in
        // the same second still get different names.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String timeStamp = sdf.format(new Date());
        String imageFileName = "RMS_GRN_" + timeStamp;

        // App-specific external pictures folder.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Side effect: records the target path that onActivityResult appends after a successful
        // capture.
        mNewPhotoPath = image.getAbsolutePath();
        return image;
    }

    private String getRealPathFromURI(Uri contentUri) {
        String result;
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        // When the resolver returns no cursor, the URI's own path is used; otherwise the DATA
        // column of the first row is read.
        if (cursor == null) {
            result = contentUri.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            result = cursor.getString(idx);
            cursor.close();
        }
        return result;
    }

    private ArrayList<String> getStorageList(List<JsonStorageObject> list) {
        ArrayList<String> items = new ArrayList<>();

        // Maps each storage entry to its description, keeping list order.
        for (int i = 0; i < list.size(); i++) {
            items.add(list.get(i).description);
        }

        return items;
    }
}
