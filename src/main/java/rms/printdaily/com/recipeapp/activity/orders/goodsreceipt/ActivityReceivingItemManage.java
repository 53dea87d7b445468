/*
 * Edits one purchase-order line during goods receiving. The caller passes the line's values as
 * intent extras. The screen lets the user enter received quantity, batch, temperature, expiry
 * date, remarks, an accept/reject choice with a reason, photos and scale weights. On confirm it
 * returns everything as result extras with RESULT_OK; on back it returns RESULT_CANCELED. onCreate
 * must build the window and layout (SetFullScreen), then bind views (InitControls), then fill them
 * from extras (InitData), because each step relies on the previous one. Camera, gallery and scale
 * results arrive through onActivityResult and build up in mediaFiles and weightList until Save
 * serialises them, while the expiry date sits in static fields so the nested static picker
 * fragment can read and write it.
 */
package rms.printdaily.com.recipeapp.activity.orders.goodsreceipt;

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
import android.view.MotionEvent;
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

public class ActivityReceivingItemManage extends AppCompatActivity {

        RecyclerView mRecyclerView = null;
        ImageAdapter mAdapter = null;
        LinearLayout _pnlReject= null;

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

        /**
         * Application context kept in a static field, used for toasts and for building the
         * ImageAdapter; it is set at the start of onCreate, before anything reads it.
         */
        private static Context context;
        private static final String TAG = "GrnItemManage";
        /**
         * Request codes let onActivityResult tell gallery picks, camera captures and scale
         * readings apart.
         */
        private static final int REQUEST_PICK_IMAGE = 2;
        private static final int REQUEST_TAKE_PHOTO = 1;
        private static final int REQUEST_DIGITAL_SCALE = 3;
        private static final int REQUEST_CODE = 999;

        List<JsonStorageObject> storageList;
        /**
         * Local file paths of every attached photo, in display order; Save joins them with ";" and
         * InitData splits the incoming string the same way, so a path must not itself contain ";".
         */
        List<String> mediaFiles;
        /**
         * Scale readings, round-tripped as JSON through the intent extras of both the caller and
         * the digital scale screen.
         */
        List<JsonDigitalScaleItemObject> weightList;

        String mPoNo = "";
        String mPoId = "";
        String mPoItemId = "";
        String mItemId = "";
        String mItemCode = "";
        String mItemDesc = "";
        Double mQuantity = 0d;
        Double mQuantityFulfilled = 0d;
        String mUomName = "";
        String mUomId = "";
        String mBatchNo = "";
        String mTemperature = "";
        /**
         * Static so that ExpiryDatePickerFragment, which has no reference to this activity
         * instance, can store the chosen date here; Save returns this value rather than reading
         * the expiry text field.
         */
        static String mExpiryDate = "";
        String mRemarks = "";
        /**
         * Holds three different things over time: the ";"-joined photo list from the extras, then
         * the single file created by CreateImageFile while the camera runs, then the joined list
         * rebuilt by Save.
         */
        String mNewPhotoPath = "";

        private int currentApiVersion;
        private int flags;

        boolean mIsRejected = false;
        String mRejectRemarks = "";

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                context= this.getApplicationContext();

                SetFullScreen();
                InitControls();
                InitData();
                // The camera app may outlive this activity; its target file comes back here.
                if (savedInstanceState != null)
                        mNewPhotoPath = savedInstanceState.getString("newPhotoPath", "");
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
                super.onSaveInstanceState(outState);
                // Keeps the path of the file the camera is writing to, so REQUEST_TAKE_PHOTO can
                // still add it if the activity is recreated while the camera app is in front.
                outState.putString("newPhotoPath", mNewPhotoPath);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, final Intent data) {
                super.onActivityResult(requestCode, resultCode, data);

                if(requestCode == REQUEST_CODE && resultCode == RESULT_OK){

                }
                else if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
                        // EXTRA_OUTPUT told the camera to write into the file at mNewPhotoPath, so
                        // the result intent carries no image and the stored path is added instead.
                        mediaFiles.add(mNewPhotoPath);
                        refreshImageGallery();
                }
                else if (requestCode == REQUEST_PICK_IMAGE) {
                        if (resultCode == RESULT_OK) {
                                if (data != null) {
                                        // AlbumSelectActivity returns its choices under "images";
                                        // each path is appended, so a photo picked twice appears
                                        // twice.
                                        ArrayList<Image> images = data.getParcelableArrayListExtra("images");

                                        for (Image image : images) {
                                                mediaFiles.add(image.path);
                                        }

                                        refreshImageGallery();
                                }
                        }
                }
                else if (requestCode == REQUEST_DIGITAL_SCALE && resultCode == RESULT_OK) {
                        if (data != null) {

                                String jsonWeight = data.getStringExtra("weightJson");
                                Gson gsonWeight = new Gson();
                                // The scale screen returns the full list it ended with, which
                                // replaces the old one rather than being merged into it.
                                weightList = Arrays.asList(gsonWeight.fromJson(jsonWeight, JsonDigitalScaleItemObject[].class));

                                Double total = 0d;
                                // The received quantity becomes the sum of all readings, shown
                                // with up to three decimals; for example 1.25 and 0.5 give 1.75.
                                // mQuantityFulfilled itself changes only when validate runs on
                                // save.
                                for (JsonDigitalScaleItemObject item : weightList) {
                                        total += item.weight;
                                }
                                _quantityFulfilled.setText(HelperNumber.Formatter(total, "###0.###"));
                        }
                }
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
                View v = getCurrentFocus();
                if ( v == null ) {
                        return super.dispatchTouchEvent( ev );
                }

                // Hides the keyboard when a tap or drag ends outside the focused EditText;
                // WebView-internal editors are left alone.
                if ( (ev.getAction()==MotionEvent.ACTION_UP || ev.getAction()==MotionEvent.ACTION_MOVE) && v instanceof EditText && !v.getClass().getName().startsWith("android.webkit.") ) {
                        int scrcoords[] = new int[2];
                        v.getLocationOnScreen(scrcoords);
                        // Converts the raw screen coordinate into the focused view's parent
                        // coordinates so it can be compared with getLeft..getBottom; for example,
                        // with the view at screen x 100 and left 20, a touch at raw x 50 gives 50
                        // + 20 - 100 = -30, which is left of 20, so the keyboard is hidden.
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
        public void onBackPressed() {
                // The back key returns RESULT_CANCELED, so all edits on this screen are discarded.
                GoBack();
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
                getMenuInflater().inflate(R.menu.menu_receiving_po_item_manage, menu);
                return true;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                        case R.id.action_confirm:
                                Save();
                                return true;
                        }

                return super.onOptionsItemSelected(item);
        }

        public ActivityReceivingItemManage() {
                // Called from the constructor so that it runs before onCreate loads any layout or
                // string resource.
                HelperLocale.updateConfig(this);
        }

        //----------------- Helper Functions ---------------------------------//
        private void SetFullScreen(){
                // requestWindowFeature has to come before setContentView, which is why the layout
                // is inflated here and not in InitControls.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                setContentView(R.layout.activity_receiving_item_manage);

                currentApiVersion = Build.VERSION.SDK_INT;
                flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE|
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|
                        View.SYSTEM_UI_FLAG_FULLSCREEN|
                        View.SYSTEM_UI_FLAG_IMMERSIVE;

                // Immersive flags need API 19; the listener puts them back whenever the system
                // clears the fullscreen bit, for example after the user swipes the bars into view.
                if(currentApiVersion >= 19){
                        getWindow().getDecorView().setSystemUiVisibility(flags);

                        final View decorView = getWindow().getDecorView();
                        decorView
                                .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                                        @Override
                                        public void onSystemUiVisibilityChange(int visibility) {
                                                if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                                        decorView.setSystemUiVisibility(flags);
                                                }
                                        }
                                });
                }
        }

        /**
         * Binds every view and installs the listeners; it needs setContentView to have run
         * already, and InitData relies on the action bar set here.
         */
        private void InitControls(){
                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                toolbar.setNavigationOnClickListener(v -> GoBack());

                LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
                mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);
                mRecyclerView.setHasFixedSize(true);
                mRecyclerView.setLayoutManager(layoutManager);

                _pnlReject = (LinearLayout) findViewById(R.id.pnl_reject_remarks);
                _itemCode = (TextView) findViewById(R.id.label_item_code);
                _itemDesc = (TextView) findViewById((R.id.label_item_description));
                _quantity = (TextView) findViewById(R.id.lbl_quantity);
                _uom = (TextView) findViewById(R.id.lbl_uom);
                _uom1 = (TextView) findViewById(R.id.lbl_uom1);
                _btnTakePhoto = (TextView) findViewById(R.id.btn_take_photo);
                _quantityFulfilled = (EditText) findViewById(R.id.txt_quantity_fulfilled);
                _batchNo = (EditText) findViewById(R.id.txt_batch_no);
                _temperature = (EditText) findViewById(R.id.txt_temperature);
                _expiryDate = (EditText) findViewById(R.id.txt_expiry_date);
                _remarks = (EditText) findViewById(R.id.txt_remarks);
                _imgNotAvailable = (ImageView) findViewById(R.id.img_not_available);
                _btnCamera = (Button) findViewById(R.id.btn_camera);
                _btnDigitalScale = (Button) findViewById(R.id.btn_digital_scale);

                _rbAcceptance = (RadioGroup) findViewById(R.id.rb_acceptance);
                _rbAccepted = (RadioButton) findViewById(R.id.rb_accepted);
                _rbRejected = (RadioButton) findViewById(R.id.rb_rejected);

                _btnExpiryDate = (ImageButton) findViewById(R.id.btn_expiry_date);

                _btnExpiryDate5days = (Button) findViewById(R.id.btn_expiry_5day);
                _btnExpiryDate7days = (Button) findViewById(R.id.btn_expiry_7day);
                _btnExpiryDate10days = (Button) findViewById(R.id.btn_expiry_10day);
                _btnExpiryDate2weeks = (Button) findViewById(R.id.btn_expiry_2week);
                _btnExpiryDate1month = (Button) findViewById(R.id.btn_expiry_1month);
                _btnExpiryDate2month = (Button) findViewById(R.id.btn_expiry_2month);
                _btnExpiryDate3month = (Button) findViewById(R.id.btn_expiry_3month);
                _rejectRemarks = (EditText) findViewById(R.id.txt_reject_remarks);

                // The expiry field cannot be typed into, so its text only ever comes from the
                // picker or the quick buttons, always in yyyy-MM-dd form.
                _expiryDate.setFocusable(false);

                _btnCamera.setOnClickListener(v -> PromptCameraDialog());

                _btnDigitalScale.setOnClickListener(v -> PromptDigitalScaleScreen());

                _rbAcceptance.setOnCheckedChangeListener((group, checkedId) -> {
                        // Choosing Accepted clears and hides the reject reason; choosing Rejected
                        // shows the panel again with mRejectRemarks, which holds the reason from
                        // the extras, not text typed before switching.
                        if (checkedId == R.id.rb_accepted) {
                                mIsRejected = false;
                                _rejectRemarks.setText("");
                                _rejectRemarks.setError(null);
                                _pnlReject.setVisibility(View.GONE);
                        }
                        else if (checkedId == R.id.rb_rejected) {
                                mIsRejected = true;
                                _rejectRemarks.setText(mRejectRemarks);
                                _pnlReject.setVisibility(View.VISIBLE);
                        }
                });

                // Tapping the ordered quantity copies it into the received field as a shortcut for
                // a full delivery.
                _quantity.setOnClickListener(v -> _quantityFulfilled.setText(_quantity.getText().toString()));

                _btnExpiryDate.setOnClickListener(v -> showExpiryDatePickerDialog(v));
                _btnExpiryDate5days.setOnClickListener(v -> SetExpiryDate(5));
                _btnExpiryDate7days.setOnClickListener(v -> SetExpiryDate(7));
                _btnExpiryDate10days.setOnClickListener(v -> SetExpiryDate(10));
                _btnExpiryDate2weeks.setOnClickListener(v -> SetExpiryDate(14));
                // Month shortcuts are fixed day counts of 30, 60 and 90, not calendar months.
                _btnExpiryDate1month.setOnClickListener(v -> SetExpiryDate(30));
                _btnExpiryDate2month.setOnClickListener(v -> SetExpiryDate(60));
                _btnExpiryDate3month.setOnClickListener(v -> SetExpiryDate(90));
        }

        /**
         * Reads every extra the caller must supply, including a JSON array under "weightJson",
         * then pushes the values into the views and seeds the date picker.
         */
        private void InitData() {
                mediaFiles = new ArrayList<>();
                weightList = new ArrayList<>();

                Bundle extras = getIntent().getExtras();

                mPoNo = extras.getString("poNo");
                mPoId = extras.getString("id");
                mPoItemId = extras.getString("poItemId");
                mItemId = extras.getString("itemId");
                mItemCode = extras.getString("itemCode");
                mItemDesc = extras.getString("itemDescription");
                mQuantity = extras.getDouble("quantity");
                mQuantityFulfilled = extras.getDouble("quantityFulfilled");
                mUomName = extras.getString("uomName");
                mUomId = extras.getString("uomId");
                mBatchNo = extras.getString("batchNo");
                mTemperature = extras.getString("temperature");
                mExpiryDate = extras.getString("expiryDate");
                mRemarks = extras.getString("remarks");
                mNewPhotoPath = extras.getString("photoAttachment");
                mIsRejected = extras.getBoolean("isRejected");
                mRejectRemarks = extras.getString("rejectRemarks");

                String jsonWeight = extras.getString("weightJson");
                Gson gsonWeight = new Gson();
                // Wrapped in an ArrayList so the list can be changed; Arrays.asList alone returns
                // a fixed-size list.
                weightList = new ArrayList<>(Arrays.asList(gsonWeight.fromJson(jsonWeight, JsonDigitalScaleItemObject[].class)));

                _itemCode.setText(mItemCode);
                _itemDesc.setText(mItemDesc);
                _quantity.setText(mQuantity.toString());
                // A zero received quantity is shown as an empty field, so validate reports it as
                // missing until the user enters a value.
                _quantityFulfilled.setText(mQuantityFulfilled == 0.0?"":mQuantityFulfilled.toString());
                _batchNo.setText(mBatchNo);
                _temperature.setText(mTemperature);
                _expiryDate.setText(mExpiryDate);
                _remarks.setText(mRemarks);
                _uom.setText(mUomName);
                _uom1.setText(mUomName);
                _rejectRemarks.setText(mRejectRemarks);

                // The scale button is shown only when the unit name is exactly "KG"
                // (case-sensitive); INVISIBLE keeps its space in the layout.
                if (!mUomName.equals("KG")){
                        _btnDigitalScale.setVisibility(View.INVISIBLE);
                }

                if (mIsRejected) {
                        _rbAccepted.setChecked(false);
                        // Checking Rejected fires the group listener, which shows the reject panel
                        // and fills in the stored reason.
                        _rbRejected.setChecked(true);
                }

                if (!mNewPhotoPath.equals("")) {
                        for (String photo : mNewPhotoPath.split(";")) {
                                mediaFiles.add(photo);
                        }

                        refreshImageGallery();
                }

                // The picker opens on today unless a stored expiry date exists.
                final Calendar c = Calendar.getInstance();
                mYear = c.get(Calendar.YEAR);
                mMonth = c.get(Calendar.MONTH);
                mDay = c.get(Calendar.DAY_OF_MONTH);

                // Expiry date is stored as yyyy-MM-dd; the picker expects a zero-based month
                if (mExpiryDate != null && !mExpiryDate.trim().equals("")) {
                        mYear = Integer.parseInt(mExpiryDate.substring(0, 4));
                        // Parses by fixed character positions, so the stored text must be exactly
                        // yyyy-MM-dd; month text "03" becomes index 2 because Calendar months
                        // start at 0.
                        mMonth = Integer.parseInt(mExpiryDate.substring(5, 7)) - 1;
                        mDay = Integer.parseInt(mExpiryDate.substring(8, 10));
                }

                setTitle(mPoNo);
                getSupportActionBar().setTitle(getString(R.string.item_details));
                getSupportActionBar().setSubtitle(mPoNo);
        }

        /**
         * Does nothing if validate fails; otherwise collects the field values and returns them.
         * The quantity must come from validate, which is why validate runs first.
         */
        private void Save(){
                if(!validate()){
                        return;
                }

                // Inverse of the split in InitData; with no photos this gives an empty string,
                // which InitData treats as no photos.
                mNewPhotoPath = TextUtils.join(";", mediaFiles.toArray(new String[0]));
                mBatchNo = _batchNo.getText().toString();
                mTemperature = _temperature.getText().toString();
                mRemarks = _remarks.getText().toString();
                mRejectRemarks = _rejectRemarks.getText().toString();

                Gson weightGson = new Gson();
                String weightJson = weightGson.toJson(weightList);

                Intent intent = new Intent();
                intent.putExtra("id", mPoId);
                intent.putExtra("poItemId", mPoItemId);
                intent.putExtra("itemId", mItemId);
                intent.putExtra("itemCode", mItemCode);
                intent.putExtra("itemDesc", mItemDesc);
                intent.putExtra("quantity", mQuantity);
                intent.putExtra("quantityFulfilled", mQuantityFulfilled);
                intent.putExtra("uomName", mUomName);
                intent.putExtra("uomId", mUomId);
                intent.putExtra("isRejected", mIsRejected);
                intent.putExtra("rejectRemarks", mRejectRemarks);
                intent.putExtra("temperature", mTemperature);
                intent.putExtra("expiryDate", mExpiryDate);
                intent.putExtra("batchNo", mBatchNo);
                intent.putExtra("remarks", mRemarks);
                intent.putExtra("photoAttachment", mNewPhotoPath);
                intent.putExtra("weightJson", weightJson);
                // The result keys mirror the ones InitData reads, so the caller can store them and
                // pass them back on the next edit.
                setResult(RESULT_OK, intent);
                finish();
        }

        private void GoBack() {
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
        }

        /**
         * Checks every rule before returning so that all field errors show at once, and, as a side
         * effect, stores the parsed received quantity.
         */
        public boolean validate() {
                boolean valid = true;

                String quantityReceive = _quantityFulfilled.getText().toString();
                // Empty text, text that is not a number, or a value equal to zero fails.
                try { Double.parseDouble(quantityReceive); } catch (NumberFormatException ex) { quantityReceive = ""; }
                // Examples: "" and "abc" fail as missing, "0.00" fails as zero, and "2.5" passes
                // and sets mQuantityFulfilled to 2.5. Any value that parses and is not zero
                // passes.
                if (quantityReceive.isEmpty() || quantityReceive == "" || Double.parseDouble(quantityReceive) == 0d) {
                        _quantityFulfilled.setError("Quantity Received is required.");
                        valid = false;
                } else {
                        mQuantityFulfilled = Double.parseDouble(quantityReceive);
                        _quantityFulfilled.setError(null);
                }

                if(mIsRejected) {
                        // Trimmed, so a reason made only of spaces counts as empty; the reason is
                        // required only while Rejected is selected.
                        if(_rejectRemarks.getText().toString().trim().equals("")) {
                                _rejectRemarks.setError("You must enter the Reject Reason");
                                valid = false;
                        } else {
                                _rejectRemarks.setError(null);
                        }
                }

                return valid;
        }

        private void hideSoftKeyboard() {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Nothing to hide from when no view has focus, and getCurrentFocus would then be
                // null.
                if(getCurrentFocus()!=null)
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        /**
         * Builds a new adapter over mediaFiles each time instead of notifying the old one, so
         * every change to the list must be followed by a call here to show it.
         */
        private void refreshImageGallery() {
                mAdapter = new ImageAdapter(mediaFiles, context, new ImageAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(final String item, int position) {
                                new AlertDialog.Builder(ActivityReceivingItemManage.this)
                                        .setIcon(R.drawable.ic_logoff)
                                        .setTitle("Remove Photo")
                                        .setMessage("Confirm remove selected photo?")
                                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                        try {
                                                                // Removes by value, so if the same path was added
                                                                // twice only its first entry goes.
                                                                mediaFiles.remove(item);
                                                                refreshImageGallery();
                                                        }
                                                        catch (Exception ex) {}
                                                }
                                        })
                                        .setNegativeButton(getString(R.string.no), null)
                                        .show();
                        }
                });
                mRecyclerView.setAdapter(mAdapter);

                // The "no image" placeholder shows only while the list is empty.
                if (mediaFiles.size() > 0) _imgNotAvailable.setVisibility(View.GONE);
                else  _imgNotAvailable.setVisibility(View.VISIBLE);
        }

        public void showExpiryDatePickerDialog(View v) {
                DialogFragment fragment = new ExpiryDatePickerFragment();
                // Uses the framework DialogFragment, so it goes through getFragmentManager rather
                // than the support manager.
                fragment.show(getFragmentManager(), "expiryDatePicker");
        }

        /**
         * Start date for the picker, shared with the static fragment; mMonth is zero-based like
         * Calendar.MONTH.
         */
        static int mYear;
        static int mMonth;
        static int mDay;
        /**
         * Static nested fragment, so it reaches the activity only through getActivity and the
         * static date fields.
         */
        public static class ExpiryDatePickerFragment extends DialogFragment
                implements DatePickerDialog.OnDateSetListener {

                @Override
                public Dialog onCreateDialog(Bundle savedInstanceState) {
                        // The picker opens on the date in mYear/mMonth/mDay, set from InitData or
                        // from the last quick button.
                        Dialog dlg = new DatePickerDialog(getActivity(), android.R.style.Theme_Holo_Light_Dialog, this, mYear, mMonth, mDay);

                        ((DatePickerDialog)dlg).setTitle("Set Expiry Date");
                        ((DatePickerDialog)dlg).getDatePicker().setCalendarViewShown(false);

                        return dlg;
                }

                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                        // Store the chosen date as yyyy-MM-dd and show it
                        EditText editText = (EditText)getActivity().findViewById(R.id.txt_expiry_date);
                        // DatePicker months are zero-based, so one is added and both parts are
                        // padded to two digits; for example month index 8 and day 5 become "09"
                        // and "05".
                        mExpiryDate = String.valueOf(year) +"-"+ String.format("%02d", Integer.parseInt(String.valueOf(month+1))) +"-"+ String.format("%02d", Integer.parseInt(String.valueOf(day)));
                        editText.setText(mExpiryDate);
                }
        }

        /**
         * Sets the expiry to today plus the given number of days, letting Calendar roll over month
         * and year ends, and updates the picker's start date to match.
         */
        private void SetExpiryDate(int days) {
                final Calendar c = Calendar.getInstance();
                c.add(Calendar.DATE, days);

                mYear = c.get(Calendar.YEAR);
                mMonth = c.get(Calendar.MONTH);
                mDay = c.get(Calendar.DAY_OF_MONTH);

                // Same yyyy-MM-dd format as the picker and the parsing in InitData; for example
                // month index 0 becomes "01".
                mExpiryDate = String.valueOf(mYear) +"-"+ String.format("%02d", Integer.parseInt(String.valueOf(mMonth+1))) +"-"+ String.format("%02d", Integer.parseInt(String.valueOf(mDay)));
                _expiryDate.setText(mExpiryDate);
        }

        private void PromptCameraDialog() {
                // Offers camera or gallery; the icon and the label of each option do the same
                // thing, and the dialog is dismissed before the next screen starts.
                final Dialog dialog = new Dialog(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
                dialog.setContentView(R.layout.dialog_camera_gallery);
                dialog.setTitle(getString(R.string.select_an_option));        // set the custom dialog components - text, image and button
                ImageView btnCamera = (ImageView) dialog.findViewById(R.id.button_camera);
                ImageView btnGallery = (ImageView) dialog.findViewById(R.id.button_gallery);
                TextView labelCamera = (TextView) dialog.findViewById(R.id.button_camera_text);
                TextView labelGallery = (TextView) dialog.findViewById(R.id.button_gallery_text);

                btnCamera.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                dialog.dismiss();
                                StartCamera();
                        }
                });

                btnGallery.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                dialog.dismiss();
                                SelectImage();
                        }
                });

                labelCamera.setOnClickListener(new View.OnClickListener() {
                        @Override
                         public void onClick(View v) {
                                dialog.dismiss();
                                StartCamera();
                        }
                });

                labelGallery.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                dialog.dismiss();
                                SelectImage();
                        }
                });

                dialog.show();
        }

        private void PromptDigitalScaleScreen() {
                Gson weightGson = new Gson();
                // Sends the current readings so the scale screen starts from them; its result
                // replaces weightList in onActivityResult.
                String weightJson = weightGson.toJson(weightList);

                Intent intent = new Intent(this, ActivityDigitalScaleScreen.class);
                Bundle bundle = new Bundle();
                bundle.putString("title", mPoNo);
                bundle.putString("subtitle", mItemDesc);
                bundle.putString("weightJson", weightJson);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_DIGITAL_SCALE);
        }

        private void StartCamera() {
                // Hides the keyboard first so it does not stay over the screen once the camera app
                // has finished.
                hideSoftKeyboard();

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Ensure that there's a camera activity to handle the intent
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        // Create the File where the photo should go
                        File photoFile = null;
                        try {
                                // Also sets mNewPhotoPath, which onActivityResult adds to
                                // mediaFiles once the capture succeeds.
                                photoFile = CreateImageFile();
                        } catch (IOException ex) {
                                // Error occurred while creating the File
                                Log.e(TAG, "Error: " + ex.getMessage());
                                Toast.makeText(context, getString(R.string.error) + ": " + ex.getMessage(), Toast.LENGTH_LONG).show();
                        }
                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                                // The authority string must match the FileProvider declared for
                                // this app, or getUriForFile throws IllegalArgumentException.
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

        public void SelectImage(){
                Intent intent = new Intent(this, AlbumSelectActivity.class);
                // Results come back under REQUEST_PICK_IMAGE as an "images" parcelable list.
                startActivityForResult(intent, REQUEST_PICK_IMAGE);
        }

        private File CreateImageFile() throws IOException {
                // Create an image file name
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                // createTempFile adds random digits after this prefix, so two captures in the same
                // second still get different files, named like RMS_GRN_ followed by the
                // yyyyMMdd_HHmmss stamp, the digits and ".jpg".
                String imageFileName = "RMS_GRN_" + timeStamp;
                // App-specific pictures directory on external storage, writable without a storage
                // permission and reachable through FileProvider.
                File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                File image = File.createTempFile(
                        imageFileName,	// prefix
                        ".jpg",            	// suffix
                        storageDir      	// directory
                );

                // Storing the path here is how the capture result finds the file, since the camera
                // returns no path.
                mNewPhotoPath = image.getAbsolutePath();

                return image;
        }

        private String getRealPathFromURI(Uri contentURI) {
                String result;
                Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
                if (cursor == null) { // no content row; fall back to the URI path
                        result = contentURI.getPath();
                } else {
                        cursor.moveToFirst();
                        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        result = cursor.getString(idx);
                        cursor.close();
                }

                return result;
        }

        private ArrayList<String> getStorageList(List<JsonStorageObject> locations) {
                ArrayList<String> storages = new ArrayList<>();

                for (int i = 0; i < locations.size(); i++) {
                        storages.add(locations.get(i).description);
                }

                return storages;
        }
}
