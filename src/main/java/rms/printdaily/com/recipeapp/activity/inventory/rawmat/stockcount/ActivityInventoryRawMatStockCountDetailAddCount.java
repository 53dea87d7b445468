/*
 * Edits one stock-count line for a raw-material item and hands the result back to the screen that
 * launched it. onCreate sets up the immersive window and layout, binds the views, then reads the
 * item and any existing count from the intent extras. It also starts a background request for the
 * item's units of measure, and on success the unit spinners are filled on the UI thread. The
 * m-prefixed fields hold the current entry and the Ori fields hold a snapshot of it. Discarding
 * compares the two and asks before dropping changes, while saving validates the quantities and
 * returns them as result extras.
 */
package rms.printdaily.com.recipeapp.activity.inventory.rawmat.stockcount;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.CustomSpinnerAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.helper.HelperString;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonRecipeIngredientUomObject;

public class ActivityInventoryRawMatStockCountDetailAddCount extends AppCompatActivity {
    private static final String TAG = "RawMatStkCntDetailAdd";
    /**
     * Shared across instances: onCreate sets it to the application context, and the load task's
     * constructor sets it to this activity. onDestroy puts back the application context. The
     * spinner adapters and toasts are built from whichever it holds.
     */
    private static Context context;
    private int currentApiVersion;

    /**
     * Stays null until the unit list loads. Both spinners are built from its names in order, so a
     * spinner position is also an index into this list.
     */
    List<JsonRecipeIngredientUomObject> _uomList;
    /**
     * Kept as a field so the system UI visibility listener can reapply the same immersive flags.
     */
    private int flags;

    TableRow _rowAltQty = null;
    TextView
            _lblSerialNo = null,
            _lblItemCode = null,
            _lblItemDesc = null;

    EditText
            _txtQuantity = null,
            _txtQuantity2 = null,
            _txtBinLocation = null,
            _txtRemarks = null;

    Spinner _ddUom = null, _ddUom2 = null;

    /**
     * Set only in edit mode and returned unchanged on save, so the caller can tell which row was
     * edited. In new mode it is 0.
     */
    int mRowNo = 0;
    double mQuantity = 0, mQuantity2 = 0;
    String mMode = "", mItemId = "", mItemCode = "", mItemDesc = "", mSerialNo = "";
    String mUomId = "", mUomName = "", mUomId2, mUomName2, mRemarks = "", mBinLocation = "";
    /**
     * Snapshot used by CheckHasChanges. In new mode everything keeps these defaults except
     * mUomIdOri, which is set to the first loaded unit.
     */
    double mQuantityOri = 0, mQuantity2Ori = 0;
    String mUomIdOri = "", mUomId2Ori = "", mRemarksOri = "", mBinLocationOri = "";

    public ActivityInventoryRawMatStockCountDetailAddCount() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onDestroy() {
        // Only reset when the shared field still points at this instance, so another activity's
        // value is left alone.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        // SetFullScreen calls setContentView, so it must run before InitControls looks up views.
        // InitData in turn needs those views and the spinner listeners.
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_inventory_stockcount_detail_addcount, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_save:
                Save();
                return true;
            // Discard goes through the same change check as the back button and the toolbar arrow.
            case R.id.action_discard:
                GoBack(true);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        GoBack(true);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View view = getCurrentFocus();
        // Hides the keyboard when a touch-up or drag lands outside the focused text box; web views
        // are left out.
        if (view != null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) && view instanceof EditText && !view.getClass().getName().startsWith("android.webkit.")) {
            int scrcoords[] = new int[2];
            view.getLocationOnScreen(scrcoords);
            // Turns raw screen coordinates into the view's parent coordinates. Example: view at
            // screen x 100 with left 20 and a touch at raw x 90 gives x = 90 + 20 - 100 = 10,
            // which is less than 20, so the touch is outside.
            float x = ev.getRawX() + view.getLeft() - scrcoords[0];
            float y = ev.getRawY() + view.getTop() - scrcoords[1];

            if (x < view.getLeft() || x > view.getRight() || y < view.getTop() || y > view.getBottom())
                ((InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow((null == this.getWindow().getDecorView().getApplicationWindowToken() ? null : this.getWindow().getDecorView().getApplicationWindowToken()), 0);
        }
        // The event is always passed on, so hiding the keyboard does not swallow the touch.
        return super.dispatchTouchEvent( ev );
    }

    private void SetFullScreen() {
        // Set Full Screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_inventory_stockcount_detail_addcount);


        currentApiVersion = Build.VERSION.SDK_INT;
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // The immersive flags only take effect from KitKat (API 19), so older devices skip them.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT){
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // When the system bars reappear, the fullscreen bit is clear and the flags are
                    // put back.
                    if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });
        }
    }

    private void InitControls() {
        // Action bar to the activity
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // add back arrow to toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoBack(true);
            }
        });

        _rowAltQty = (TableRow)findViewById(R.id.row_alt_quantity);

        _lblSerialNo = (TextView)findViewById(R.id.lbl_serial_no);
        _lblItemCode = (TextView)findViewById(R.id.lbl_item_code);
        _lblItemDesc = (TextView)findViewById(R.id.lbl_item_description);

        _txtQuantity = (EditText)findViewById(R.id.txt_quantity);
        _txtQuantity2 = (EditText)findViewById(R.id.txt_quantity_2);

        _txtBinLocation = (EditText)findViewById(R.id.txt_bin_location);
        _txtRemarks = (EditText)findViewById(R.id.txt_remarks);

        _ddUom = (Spinner)findViewById(R.id.dd_uom);
        _ddUom2 = (Spinner)findViewById(R.id.dd_uom2);
        // disabled
        _ddUom2.setEnabled(false);
        _ddUom2.setClickable(false);
        _ddUom2.setFocusable(false);
        _ddUom2.setFocusableInTouchMode(false);

        // Also fires for the selection made in InitAdapter, keeping mUomId and mUomName in step
        // with the spinner.
        _ddUom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                JsonRecipeIngredientUomObject obj = _uomList.get(position);
                mUomId = obj.id;
                mUomName = obj.name;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        _ddUom2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                JsonRecipeIngredientUomObject obj = _uomList.get(position);
                mUomId2 = obj.id;
                mUomName2 = obj.name;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Expects the intent to carry extras, with mode set to "1" (new) or "2" (edit). Any other mode
     * leaves the title and the Ori snapshot at their defaults.
     */
    private void InitData() {
        Bundle extras = getIntent().getExtras();
        mMode = extras.getString("mode");
        mItemId = extras.getString("itemId");
        mItemCode = extras.getString("itemCode");
        mItemDesc = extras.getString("itemDescription");
        mSerialNo = extras.getString("serialNo");
        mUomId = extras.getString("uomId");
        mUomId2 = extras.getString("uomId2");

        _lblSerialNo.setText("S/N: " + mSerialNo);
        _lblItemCode.setText(mItemCode);
        _lblItemDesc.setText(mItemDesc);

        // Runs on a background thread, so the spinners are filled only after InitData has returned
        // and the fields below are already set.
        new LoadItemUomListRequest(this).execute();

        if(mMode.equals("1")) {
            setTitle("New Count");
        } else if(mMode.equals("2")) {
            setTitle("Edit Count");
            mRowNo = extras.getInt("rowNo");
            mBinLocation = extras.getString("binLocation");
            mRemarks = extras.getString("remarks");
            mQuantity = extras.getDouble("quantity");
            mQuantity2 = extras.getDouble("quantity2");
            // set original value for checking changes
            mQuantityOri = mQuantity;
            mQuantity2Ori = mQuantity2;
            mUomIdOri = mUomId;
            mUomId2Ori = mUomId2;
            mBinLocationOri = mBinLocation;
            mRemarksOri = mRemarks;

            // The pattern shows at most three decimals, without grouping, so the value parses back.
            _txtQuantity.setText(HelperNumber.Formatter(mQuantity, "###0.###"));
            _txtQuantity2.setText(HelperNumber.Formatter(mQuantity2, "###0.###"));
            _txtBinLocation.setText(mBinLocation);
            _txtRemarks.setText(mRemarks);
        }
    }

    /**
     * Only called with a non-empty _uomList. Each spinner gets its own adapter over the same
     * names, so positions line up for both.
     */
    private void InitAdapter(){
        // sets the data behind this SpinnerAdapter
        CustomSpinnerAdapter _customSpinnerAdapter = new CustomSpinnerAdapter(context, getUOMList(_uomList));
        CustomSpinnerAdapter _customSpinnerAdapter2 = new CustomSpinnerAdapter(context, getUOMList(_uomList));
        _ddUom.setAdapter(_customSpinnerAdapter);
        _ddUom2.setAdapter(_customSpinnerAdapter2);
        // set selection
        int pos = getUOMPosition(mUomId);
        _ddUom.setSelection(pos);
        // Setting the name here means it matches the chosen unit without waiting for the selection
        // listener.
        mUomName = _uomList.get(pos).name;
        // The alternate quantity row is shown only when a second unit was passed in. validate,
        // CheckHasChanges and Save test the same condition.
        if(!HelperString.IsNullOrEmpty(mUomId2)) {
            pos = getUOMPosition(mUomId2);
            _ddUom2.setSelection(pos);
            _rowAltQty.setVisibility(View.VISIBLE);
            mUomName2 = _uomList.get(pos).name;
        } else {
            _rowAltQty.setVisibility(View.GONE);
        }
    }

    /**
     * Every caller in this class passes true. The discard path asks first when there are edits;
     * the other path returns RESULT_OK with the launching intent.
     */
    private void GoBack(Boolean isDiscard) {
        if(isDiscard){
            if (CheckHasChanges()) {
                PromptSaveDialog();
            }
            else {
                // For an activity embedded in a parent, the result has to be set on the parent to
                // reach the caller.
                if(getParent() == null) {
                    setResult(Activity.RESULT_CANCELED, getIntent());
                } else {
                    getParent().setResult(Activity.RESULT_CANCELED, getIntent());
                }
                finish();
            }
        } else {
            if(getParent() == null) {
                setResult(Activity.RESULT_OK, getIntent());
            } else {
                getParent().setResult(Activity.RESULT_OK, getIntent());
            }
            finish();
        }
    }

    /**
     * All checks run even after one fails, so every bad field shows its error at once. Example:
     * "-2" gets the negative-quantity error, and "abc" throws on parsing and gets the not-a-number
     * error. A valid value clears any earlier error.
     */
    public boolean validate() {
        boolean valid = true;

        //validate quantity
        String qty = _txtQuantity.getText().toString();
        if (qty.isEmpty() || qty.equals("")) {
            _txtQuantity.setError(getString(R.string.quantity_is_required));
            valid = false;
        } else {
            try {
                if (Double.parseDouble(qty) < 0) {
                    _txtQuantity.setError(getString(R.string.negative_quantity_is_not_allowed));
                    valid = false;
                }
                else{
                    _txtQuantity.setError(null);
                }
            } catch (Exception e){
                _txtQuantity.setError(getString(R.string.quantity_must_be_a_number));
                valid = false;
            }
        }

        // if second quantity is showed
        if(!HelperString.IsNullOrEmpty(mUomId2)) {
            //validate quantity
            qty = _txtQuantity2.getText().toString();
            if (qty.isEmpty() || qty.equals("")) {
                _txtQuantity2.setError(getString(R.string.quantity_is_required));
                valid = false;
            } else {
                try {
                    if (Double.parseDouble(qty) < 0) {
                        _txtQuantity2.setError(getString(R.string.negative_quantity_is_not_allowed));
                        valid = false;
                    } else {
                        _txtQuantity2.setError(null);
                    }
                } catch (Exception e) {
                    _txtQuantity2.setError(getString(R.string.quantity_must_be_a_number));
                    valid = false;
                }
            }
        }
        return valid;
    }

    private void hideSoftKeyboard(){
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if(getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * As a side effect, this copies the current quantities, remarks and bin text into the fields.
     * An empty quantity counts as 0, and text that is not a number counts as a change. Doubles are
     * compared exactly.
     */
    private boolean CheckHasChanges(){
        String qty = _txtQuantity.getText().toString(); // quantity
        // An empty box counts as 0. For example, an original of 0 with a cleared box is not a
        // change.
        mQuantity = 0;
        if (!qty.equals("")) {
            try {
                mQuantity = Double.parseDouble(qty);
            } catch (NumberFormatException ex) {
                return true;
            }
        }
        // Without a second unit, mQuantity2 keeps its current value; in edit mode that equals the
        // extra, so it matches the snapshot.
        if (!HelperString.IsNullOrEmpty(mUomId2)) {
            String qty2 = _txtQuantity2.getText().toString();
            mQuantity2 = 0;
            if (!qty2.equals("")) {
                try {
                    mQuantity2 = Double.parseDouble(qty2);
                } catch (NumberFormatException ex) {
                    return true;
                }
            }
        }
        mRemarks = _txtRemarks.getText().toString();
        mBinLocation = _txtBinLocation.getText().toString();
        // Null and empty second-unit ids compare as equal. Quantities compare exactly: an original
        // 5.0 with the text "5" is unchanged, while "5.0001" is a change.
        if(mQuantityOri != mQuantity || !mUomIdOri.equals(mUomId)
                || mQuantity2Ori != mQuantity2 || !(mUomId2Ori == null ? "" : mUomId2Ori).equals(mUomId2 == null ? "" : mUomId2)
                || !mBinLocationOri.equals(mBinLocation) || !mRemarksOri.equals(mRemarks)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Cannot be dismissed, so the user must choose. Yes runs Save, which stays on this screen and
     * shows the field errors if validation fails. No cancels and closes without saving.
     */
    private void PromptSaveDialog() {
        hideSoftKeyboard();

        new AlertDialog.Builder(ActivityInventoryRawMatStockCountDetailAddCount.this)
                .setIcon(R.drawable.ic_save_dark_blue)
                .setCancelable(false)
                .setTitle(getString(R.string.unsaved_count))
                .setMessage(getString(R.string.unsaved_changes_desc))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Save();
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if(getParent() == null) {
                            setResult(Activity.RESULT_CANCELED, getIntent());
                        }
                        else {
                            getParent().setResult(Activity.RESULT_CANCELED, getIntent());
                        }
                        finish();
                    }
                }).show();
    }

    /**
     * Nothing is returned unless validation passes. The result always carries the row, first
     * quantity and unit, remarks, bin and serial number; the second quantity and unit are added
     * only when a second unit is in use.
     */
    private void Save(){
        hideSoftKeyboard();

        if (!validate()) {
            return;
        }
        // set quantity
        mQuantity = Double.parseDouble(_txtQuantity.getText().toString());
        // set remarks
        mRemarks = _txtRemarks.getText().toString();
        // set mBinLocation
        mBinLocation = _txtBinLocation.getText().toString();
        // initialize intent
        Intent returnIntent = new Intent();
        returnIntent.putExtra("rowNo", mRowNo);
        returnIntent.putExtra("quantity", mQuantity);
        returnIntent.putExtra("uomId", mUomId);
        returnIntent.putExtra("uomName", mUomName);
        returnIntent.putExtra("remarks", mRemarks);
        returnIntent.putExtra("binLocation", mBinLocation);
        returnIntent.putExtra("serialNo", mSerialNo);
        // if second quantity is showed
        if(!HelperString.IsNullOrEmpty(mUomId2)) {
            mQuantity2 = Double.parseDouble(_txtQuantity2.getText().toString());
            returnIntent.putExtra("quantity2", mQuantity2);
            returnIntent.putExtra("uomId2", mUomId2);
            returnIntent.putExtra("uomName2", mUomName2);
        }
        if(getParent() == null) {
            setResult(Activity.RESULT_OK, returnIntent);
        }
        else {
            getParent().setResult(Activity.RESULT_OK, returnIntent);
        }
        finish();
    }

    /**
     * Keeps list order, which is what lets a spinner position index straight into _uomList.
     */
    private ArrayList<String> getUOMList(List<JsonRecipeIngredientUomObject> uomList){
        ArrayList<String> listUOM = new ArrayList<>();

        for (int i = 0; i < uomList.size(); i++) {
            listUOM.add(uomList.get(i).name);
        }
        return listUOM;
    }

    /**
     * Returns the first unit whose id matches, or -1 when none does; a null uomId matches nothing.
     */
    private Integer getUOMPosition(String uomId){
        for(int i = 0; i < _uomList.size(); i++){
            if(_uomList.get(i).id.equals(uomId))
                return i;
        }
        return -1;
    }

    // region Post Item UOM List

    private class LoadItemUomListRequest extends AsyncTask<String, String, String> {
        // Variables
        final HelperPrefs prefs = new HelperPrefs(context);
        /**
         * Field initializers run before the constructor body, so this URL uses the context held
         * before the constructor replaces it. mItemId is already set because InitData reads it
         * before starting the task.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "items/uoms/" + mItemId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG =getString(R.string.loading_item_uom_list) + "...";
        private ProgressDialog dialog;

        /**
         * The progress dialog needs an activity window, so the shared context is pointed at this
         * activity first. It stays so until onDestroy, and the failure toasts use it too.
         */
        public LoadItemUomListRequest(Activity activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        /**
         * A blocking, non-cancelable dialog keeps the user from acting before the units arrive.
         */
        @Override
        protected void onPreExecute() {
            this.dialog.setIndeterminate(true);
            this.dialog.setMessage(DIALOG_MSG);
            this.dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            this.dialog.show();
        }

        @Override
        protected void onPostExecute(final String success) {
            // isDestroyed belongs to the activity; the dialog is only dismissed while the activity
            // is still alive and the dialog is showing.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        /**
         * Runs off the UI thread and always returns null; results reach the screen through
         * onPostSuccess1 or onPostFailure1, which post back to the UI thread.
         */
        @Override
        protected String doInBackground(String... args) {
            HttpClient client = new DefaultHttpClient();
            try {
                // create client
                // create request to server
                final HttpGet httpPOST = new HttpGet(SERVER_URL);
                httpPOST.setHeader("Authorization", "basic " + TOKEN);
                final HttpResponse response = client.execute(httpPOST);
                // creates the entity object from response
                final HttpEntity responseEntity = response.getEntity();
                final StatusLine responseStatus = response.getStatusLine();
                // creates an input stream for the response
                final InputStream inputStream = responseEntity.getContent();
                // creates a reader to read from the input stream
                final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                // Build class from json
                final Gson gson = new GsonBuilder().create();
                // if successful request
                if (responseStatus.getStatusCode() == 200) {
                    // Only status 200 counts as success, and its body is read as a JSON array of
                    // units. Any other status is read as an error object.
                    final List<JsonRecipeIngredientUomObject> res = Arrays.asList(gson.fromJson(inputStreamReader, JsonRecipeIngredientUomObject[].class));
                    onPostSuccess1(res);
                }
                // if failed request
                else {
                    final JsonErrorObject resError = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure1(resError);
                }

                // closes the input stream
                inputStream.close();

            } catch (final Exception ex) {
                // Network, stream and JSON parsing errors all end up here and are reported by
                // their message.
                onPostFailure1(ex.getMessage());
            } finally {
                // Runs on every path, so the client's connections are released after success, an
                // error status or an exception.
                client.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    private void onPostSuccess1(final List<JsonRecipeIngredientUomObject> resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _uomList = resObj;
                // Runs after InitData. In edit mode the original unit taken from the extras is
                // kept. With no unit the spinners stay empty.
                if (_uomList.isEmpty()) return;
                // In new mode the baseline unit becomes the first loaded unit, so picking that
                // unit is not reported as a change. Edit mode keeps the unit from the extras.
                if (!mMode.equals("2")) {
                    mUomIdOri = _uomList.get(0).id;
                }
                // init Adapter
                InitAdapter();
            }
        });
    }

    /**
     * Accepts a null error object, for example from an empty error body; the message then shows as
     * the text "null".
     */
    private void onPostFailure1(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = resObj != null ? resObj.message : null;
                Log.e("RawMatStkCntDetailAdd", String.valueOf(message));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The exception message may be null, which also shows as "null" in the log and the toast.
     */
    private void onPostFailure1(final String errorMessage ) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("RawMatStkCntDetailAdd", String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    // endregion
}
