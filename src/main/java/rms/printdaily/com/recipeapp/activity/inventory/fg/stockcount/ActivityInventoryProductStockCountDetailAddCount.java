/*
 * Shows one stock-count line for an item, where the user enters a quantity in a chosen unit, an
 * optional second quantity in a fixed alternate unit, a bin location and remarks, then returns
 * them to the calling activity as a result. onCreate builds the immersive full-screen layout,
 * reads the item and mode from the intent extras and starts a background GET for the item's units.
 * When the reply arrives, the spinners are filled on the UI thread. In edit mode the starting
 * values are kept as a baseline, and leaving the screen compares the fields with it to decide
 * whether to ask about saving first.
 */
package rms.printdaily.com.recipeapp.activity.inventory.fg.stockcount;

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

public class ActivityInventoryProductStockCountDetailAddCount extends AppCompatActivity {

    // Resources
    TableRow _rowAltQty = null;
    TextView _lblSerialNo = null;
    TextView _lblItemCode = null;
    TextView _lblItemDesc = null;
    EditText _txtQuantity = null;
    EditText _txtQuantity2 = null;
    EditText _txtBinLocation = null;
    EditText _txtRemarks = null;
    Spinner _ddUom = null;
    Spinner _ddUom2 = null;

    // Constants
    private static final String TAG = "ProductStkCntDetailAdd";
    /**
     * Static and shared with the inner request task: onCreate sets it to the application context,
     * the task constructor replaces it with the activity, and onDestroy puts the application
     * context back if it still points at this activity.
     */
    private static Context context;
    private int currentApiVersion;
    /**
     * Immersive flags kept in a field so the visibility listener in SetFullScreen can apply the
     * same set again.
     */
    private int flags;

    // Variables & Controls
    int mRowNo = 0;
    /**
     * Reused as scratch by CheckHasChanges and Save, which overwrite it from the text field each
     * time they run.
     */
    double mQuantity = 0.00;
    double mQuantity2 = 0.00;

    /**
     * "1" opens a new count and "2" edits an existing one; InitData and onPostSuccess1 branch on
     * this value.
     */
    String mMode = "";
    String mItemId = "";
    String mItemCode = "";
    String mItemDesc = "";
    String mSerialNo = "";
    String mUomId = "";
    String mUomName = "";
    String mUomId2;
    String mUomName2;
    String mRemarks = "";
    String mBinLocation = "";

    /**
     * The *Ori fields are the baseline that CheckHasChanges compares against. In mode "2" they are
     * copied from the extras; otherwise they keep their defaults of 0 and empty text, apart from
     * mUomIdOri, which onPostSuccess1 sets.
     */
    double mQuantityOri= 0.00;
    double mQuantity2Ori = 0.00;
    String mUomIdOri = "";
    String mUomId2Ori = "";
    String mRemarksOri = "";
    String mBinLocationOri = "";

    /**
     * Unit list from the server, in the same order as the spinner items, so a spinner position is
     * also an index into this list; null until the request succeeds.
     */
    List<JsonRecipeIngredientUomObject> _uomList;

    /**
     * Runs when the activity object is constructed, so the locale helper is called before onCreate
     * and before any layout is inflated.
     */
    public ActivityInventoryProductStockCountDetailAddCount() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before InitData, because the request task created there reads this static
        // field in its field initializers.
        context = getApplicationContext();

        // Controller
        SetFullScreen();
        // SetFullScreen also calls setContentView, so it has to run before InitControls looks up
        // any views.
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
        int id = item.getItemId();
        switch (id) {
            case R.id.action_save:
                Save();
                return true;

            case R.id.action_discard:
                GoBack(true);
                return true;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        GoBack(true);
    }

    @Override
    protected void onDestroy() {
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    /**
     * Hides the soft keyboard when a touch that ends or moves lands outside the focused EditText,
     * and then passes the event on as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View v = getCurrentFocus();

        if (v != null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) && v instanceof EditText && !v.getClass().getName().startsWith("android.webkit.")) {
            int[] scrcoords = new int[2];
            v.getLocationOnScreen(scrcoords);

            // Moves the raw screen point into the focused view's parent coordinates: adding
            // getLeft and subtracting the view's screen x gives a value that can be compared with
            // getLeft and getRight. For example, a view at screen x 300 with left 20 and a touch
            // at raw x 250 gives 250 + 20 - 300 = -30, which is less than 20, so it counts as
            // outside.
            float x = ev.getRawX() + v.getLeft() - scrcoords[0];
            float y = ev.getRawY() + v.getTop() - scrcoords[1];

            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) {
                ((InputMethodManager) ActivityInventoryProductStockCountDetailAddCount.this.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow((this.getWindow().getDecorView().getApplicationWindowToken()), 0);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    //region Controller
    private void SetFullScreen() {
        // The no-title feature has to be requested before setContentView on the next lines, or
        // Android rejects the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_inventory_stockcount_detail_addcount);
        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // The immersive flag set exists only from KitKat on, so older devices keep just the window
        // fullscreen flag.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // When the system clears the fullscreen bit (for example after the user swipes
                    // the bars in), the listener puts the whole flag set back so the screen
                    // returns to immersive mode.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });
        }
    }

    private void InitControls() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoBack(true);
            }
        });

        _rowAltQty = (TableRow) findViewById(R.id.row_alt_quantity);
        _lblSerialNo = (TextView) findViewById(R.id.lbl_serial_no);
        _lblItemCode = (TextView) findViewById(R.id.lbl_item_code);
        _lblItemDesc = (TextView) findViewById(R.id.lbl_item_description);
        _txtQuantity = (EditText) findViewById(R.id.txt_quantity);
        _txtQuantity2 = (EditText) findViewById(R.id.txt_quantity_2);
        _txtBinLocation = (EditText) findViewById(R.id.txt_bin_location);
        _txtRemarks = (EditText) findViewById(R.id.txt_remarks);
        _ddUom = (Spinner) findViewById(R.id.dd_uom);
        _ddUom2 = (Spinner) findViewById(R.id.dd_uom2);

        // The alternate unit can't be picked by the user; InitAdapter selects it from the uomId2
        // extra, and the spinner only displays it.
        _ddUom2.setEnabled(false);
        _ddUom2.setClickable(false);
        _ddUom2.setFocusable(false);
        _ddUom2.setFocusableInTouchMode(false);

        _ddUom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The listeners fire only after InitAdapter has given the spinners items, and
                // onPostSuccess1 assigns _uomList before calling it, so position indexes the list
                // the adapter shows.
                JsonRecipeIngredientUomObject uom = _uomList.get(position);
                mUomId = uom.id;
                mUomName = uom.name;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        _ddUom2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                JsonRecipeIngredientUomObject uom = _uomList.get(position);
                mUomId2 = uom.id;
                mUomName2 = uom.name;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void InitData() {
        Bundle extras = getIntent().getExtras();
        // Assumes the caller supplied extras and a mode; any mode other than "1" or "2" leaves the
        // default title and the empty defaults.
        mMode = extras.getString("mode");
        mItemId = extras.getString("itemId");
        mItemCode = extras.getString("itemCode");
        mItemDesc = extras.getString("itemDescription");
        mSerialNo = extras.getString("serialNo");
        mUomId = extras.getString("uomId");
        mUomId2 = extras.getString("uomId2");

        String serialNoFormat = "S/N: " + mSerialNo;
        _lblSerialNo.setText(serialNoFormat);
        _lblItemCode.setText(mItemCode);
        _lblItemDesc.setText(mItemDesc);
        // The unit load runs in the background; the spinners stay empty until onPostSuccess1 calls
        // InitAdapter on the UI thread.
        new LoadItemUomListRequest(ActivityInventoryProductStockCountDetailAddCount.this).execute();

        if (mMode.equals("1")) {
            this.setTitle(getString(R.string.new_count));
        } else if (mMode.equals("2")) {
            this.setTitle("Edit Count");
            // rowNo is sent back unchanged by Save so the caller can find the line it edited; in
            // new mode it stays 0.
            mRowNo = extras.getInt("rowNo");
            mBinLocation = extras.getString("binLocation");
            mRemarks = extras.getString("remarks");
            mQuantity = extras.getDouble("quantity");
            mQuantity2 = extras.getDouble("quantity2");
            mQuantityOri = mQuantity;
            mQuantity2Ori = mQuantity2;
            mUomIdOri = mUomId;
            mUomId2Ori = mUomId2;
            mBinLocationOri = mBinLocation;
            mRemarksOri = mRemarks;

            // Shows up to three decimals without grouping, so 2.5 is displayed as "2.5" and 3.0 as
            // "3".
            _txtQuantity.setText(HelperNumber.Formatter(mQuantity, "###0.###"));
            _txtQuantity2.setText(HelperNumber.Formatter(mQuantity2, "###0.###"));
            _txtBinLocation.setText(mBinLocation);
            _txtRemarks.setText(mRemarks);
        }
    }

    private void InitAdapter() {
        // Each spinner gets its own adapter, built from the same name list, so their positions
        // line up with _uomList.
        CustomSpinnerAdapter spinAdapter = new CustomSpinnerAdapter(context, getUOMList(_uomList));
        CustomSpinnerAdapter spinAdapter2 = new CustomSpinnerAdapter(context, getUOMList(_uomList));
        _ddUom.setAdapter(spinAdapter);
        _ddUom2.setAdapter(spinAdapter2);
        // Selection is by unit id: getUOMPosition returns the index of the first entry whose id
        // matches the id from the extras.
        int selectedPos = getUOMPosition(mUomId);
        _ddUom.setSelection(selectedPos);
        // The name is read here as well as in the listener, so it matches the selected position
        // right after this call.
        mUomName = _uomList.get(selectedPos).name;

        // The alternate-quantity row is shown only when the caller passed a second unit id;
        // validate and Save check the same condition before they touch the second quantity.
        if (!HelperString.IsNullOrEmpty(mUomId2)) {
            int selectedPos2 = getUOMPosition(mUomId2);
            _ddUom2.setSelection(selectedPos2);
            _rowAltQty.setVisibility(View.VISIBLE);
            mUomName2 = _uomList.get(selectedPos2).name;
        } else {
            _rowAltQty.setVisibility(View.GONE);
        }
    }
    //endregion

    //region Navigation
    private void GoBack(Boolean isDiscard) {
        // Discarding checks for edits first. With none, the activity ends with RESULT_CANCELED and
        // hands back the intent it was started with, so the caller gets its own extras back.
        if (isDiscard) {
            if (CheckHasChanges()) {
                PromptSaveDialog();
            } else {
                // When this activity is hosted inside a parent activity, the result is set on the
                // parent so that it reaches the parent's caller.
                if (getParent() == null) {
                    setResult(Activity.RESULT_CANCELED, getIntent());
                } else {
                    getParent().setResult(Activity.RESULT_CANCELED, getIntent());
                }

                finish();
            }
        } else {
            if (getParent() == null) {
                setResult(Activity.RESULT_OK, getIntent());
            } else {
                getParent().setResult(Activity.RESULT_OK, getIntent());
            }

            finish();
        }
    }
    //endregion

    //region Validator
    public boolean validate() {
        // Every check runs, even after one fails, so each field shows its own error at once. For
        // example, "" gives the required message, "-2" the negative message and "abc" the
        // not-a-number message, and any of these makes the result false.
        boolean valid = true;
        String quantity = _txtQuantity.getText().toString();
        if (quantity.isEmpty() || quantity.equals("")) {
            _txtQuantity.setError(getString(R.string.quantity_is_required));
            valid = false;
        } else {
            try {
                double currentVal = Double.parseDouble(quantity);
                if (currentVal < 0) {
                    _txtQuantity.setError(getString(R.string.negative_quantity_is_not_allowed));
                    valid = false;
                } else {
                    // Clearing the error removes a message left over from an earlier failed
                    // attempt.
                    _txtQuantity.setError(null);
                }
            } catch (Exception ex) {
                _txtQuantity.setError(getString(R.string.quantity_must_be_a_number));
                valid = false;
            }
        }

        // The second quantity is checked only when an alternate unit exists; the row is hidden
        // otherwise.
        if (!HelperString.IsNullOrEmpty(mUomId2)) {
            String quantity2 = _txtQuantity2.getText().toString();
            if (quantity2.isEmpty() || quantity2.equals("")) {
                _txtQuantity2.setError(getString(R.string.quantity_is_required));
                valid = false;
            } else {
                try {
                    double currentVal = Double.parseDouble(quantity2);
                    if (currentVal < 0) {
                        _txtQuantity2.setError(getString(R.string.negative_quantity_is_not_allowed));
                        valid = false;
                    } else {
                        _txtQuantity2.setError(null);
                    }
                } catch (Exception ex) {
                    _txtQuantity2.setError(getString(R.string.quantity_must_be_a_number));
                    valid = false;
                }
            }
        }

        return valid;
    }
    //endregion

    //region Save
    private void hideSoftKeyboard() {
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (getCurrentFocus() != null) {
            mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void PromptSaveDialog() {
        hideSoftKeyboard();

        // Not cancellable, so the user has to pick Yes or No. Yes goes through Save, which returns
        // early and leaves the screen open with field errors if the input is not valid.
        new AlertDialog.Builder(ActivityInventoryProductStockCountDetailAddCount.this)
                .setIcon(R.drawable.ic_save_dark_blue)
                .setCancelable(false)
                .setTitle(getString(R.string.unsaved_count))
                .setMessage(getString(R.string.unsaved_count_desc))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {
                        Save();
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {
                        if (getParent() == null) {
                            setResult(Activity.RESULT_CANCELED, getIntent());
                        } else {
                            getParent().setResult(Activity.RESULT_CANCELED, getIntent());
                        }

                        finish();
                    }
                }).show();
    }

    private void Save() {
        hideSoftKeyboard();

        // Validation comes first so that the parseDouble calls below only see text that has
        // already parsed as a number of zero or more.
        if (!validate()) {
            return;
        }

        mQuantity = Double.parseDouble(_txtQuantity.getText().toString());
        mRemarks = _txtRemarks.getText().toString();
        mBinLocation = _txtBinLocation.getText().toString();
        // A new Intent is used here instead of getIntent, so the caller gets only the edited
        // values: the unit id and name, the row number and the serial number passed through.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("rowNo", mRowNo);
        returnIntent.putExtra("quantity", mQuantity);
        returnIntent.putExtra("uomId", mUomId);
        returnIntent.putExtra("uomName", mUomName);
        returnIntent.putExtra("remarks", mRemarks);
        returnIntent.putExtra("binLocation", mBinLocation);
        returnIntent.putExtra("serialNo", mSerialNo);

        // The second-quantity extras are added only with an alternate unit, so the caller gets no
        // quantity2, uomId2 or uomName2 keys otherwise.
        if (!HelperString.IsNullOrEmpty(mUomId2)) {
            mQuantity2 = Double.parseDouble(_txtQuantity2.getText().toString());
            returnIntent.putExtra("quantity2", mQuantity2);
            returnIntent.putExtra("uomId2", mUomId2);
            returnIntent.putExtra("uomName2", mUomName2);
        }

        if (getParent() == null) {
            setResult(Activity.RESULT_OK, returnIntent);
        } else {
            getParent().setResult(Activity.RESULT_OK, returnIntent);
        }

        finish();
    }
    //endregion

    private boolean CheckHasChanges() {

        String quantity = _txtQuantity.getText().toString();
        // An empty field is treated as 0. Text that is not a number counts as a change, so the
        // prompt appears and Save shows the field error.
        mQuantity = 0.00;
        if (!quantity.equals("")) {
            try {
                mQuantity = Double.parseDouble(quantity);
            } catch (NumberFormatException ex) {
                return true;
            }
        }
        // Without an alternate unit, mQuantity2 is not read from the field and keeps its current
        // value.
        if (!HelperString.IsNullOrEmpty(mUomId2)) {
            String quantity2 = _txtQuantity2.getText().toString();
            mQuantity2 = 0.00;
            if (!quantity2.equals("")) {
                try {
                    mQuantity2 = Double.parseDouble(quantity2);
                } catch (NumberFormatException ex) {
                    return true;
                }
            }
        }
        mRemarks = _txtRemarks.getText().toString();
        mBinLocation = _txtBinLocation.getText().toString();

        if (mQuantityOri != mQuantity ||
                !mUomIdOri.equals(mUomId) ||
                mQuantity2Ori != mQuantity2 ||
                !(mUomId2Ori == null ? "" : mUomId2Ori).equals(mUomId2 == null ? "" : mUomId2) ||
                !mBinLocationOri.equals(mBinLocation) ||
                !mRemarksOri.equals(mRemarks)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the unit names in list order; the spinner adapters rely on this order matching
     * _uomList.
     */
    private ArrayList<String> getUOMList(List<JsonRecipeIngredientUomObject> uomObjects) {
        ArrayList<String> stringArrayList = new ArrayList<>();
        for (int i = 0; i < uomObjects.size(); i++) {
            stringArrayList.add(uomObjects.get(i).name);
        }

        return stringArrayList;
    }

    /**
     * Linear search by id. It returns the first matching index, or -1 when no unit has the given
     * id.
     */
    private Integer getUOMPosition(String uomId) {
        for (int i = 0; i < _uomList.size(); i++) {
            if (_uomList.get(i).id.equals(uomId)) {
                return i;
            }
        }
        return -1;
    }

    //region HTTP Request
    private void onPostSuccess1(final List<JsonRecipeIngredientUomObject> resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _uomList = resObj;
                // With no unit the spinners stay empty. In edit mode the baseline UOM id copied
                // from the extras is kept.
                if (_uomList.isEmpty()) return;
                // In new mode the baseline unit is the first one in the list.
                if (!mMode.equals("2")) {
                    mUomIdOri = _uomList.get(0).id;
                }
                InitAdapter();
            }
        });
    }

    private void onPostFailure1(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The error body can be null, so the message falls back to null, which
                // String.valueOf logs as "null".
                String message = resObj != null ? resObj.message : null;
                Log.e(TAG, String.valueOf(message));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Used when the request throws, with the exception's message, which may be null.
     */
    private void onPostFailure1(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Background GET of the units for mItemId that reports through the onPost* methods above. The
     * String result is not used.
     */
    private class LoadItemUomListRequest extends AsyncTask<String, String, String> {

        /**
         * Field initializers run before the constructor body, so these use the static context as
         * it was before the constructor changes it, which is the application context set in
         * onCreate.
         */
        HelperPrefs prefs = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "products/uoms/" + mItemId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.loading_item_uom_list) + "...";
        private ProgressDialog dialog;

        /**
         * A ProgressDialog needs an activity context to show its window, so the activity is stored
         * in the shared static field and used here.
         */
        public LoadItemUomListRequest(Activity activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        /**
         * Shows a dialog with no progress value that can't be dismissed by back or by touching
         * outside, so the screen stays blocked while the units load.
         */
        protected void onPreExecute() {
            // Show spinner.
            this.dialog.setIndeterminate(true);
            this.dialog.setMessage(DIALOG_MSG);
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.show();
        }

        protected void onPostExecute(final String result) {
            // Hide spinner.
            if (!isDestroyed() && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }

        }

        @Override
        protected String doInBackground(String... arg0) {
            HttpClient httpClient = null;
            InputStream inputStream = null;
            try {
                httpClient = new DefaultHttpClient();
                HttpGet request = new HttpGet(SERVER_URL);
                // Sends the saved token in the Authorization header with the "basic " prefix.
                request.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse response = httpClient.execute(request);
                HttpEntity entity = response.getEntity();
                StatusLine status = response.getStatusLine();

                // Response.
                // Need an open channel to receive the Json data from the servers.
                inputStream = entity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

                // Convert Json data to Java objects.
                Gson gson = new GsonBuilder().create();
                // Any status other than 200 is read as an error object. A 200 body is read as a
                // JSON array of units and wrapped with Arrays.asList, which gives a fixed-size
                // list.
                if (status.getStatusCode() == 200) {
                    List<JsonRecipeIngredientUomObject> resObj = Arrays.asList(gson.fromJson(inputStreamReader, JsonRecipeIngredientUomObject[].class));
                    onPostSuccess1(resObj);
                } else {
                    JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure1(resObj);
                }

                // The stream is closed here and again in finally. The second close is wrapped in
                // its own try, and any exception from it is ignored.
                inputStream.close();
            } catch (Exception e) {
                // Any failure in connecting, reading or parsing ends here and becomes a toast with
                // the exception's message.
                onPostFailure1(e.getMessage());
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ignored) {
                    }
                }
                if (httpClient != null) {
                    // Shutting down the connection manager releases the client's connections
                    // whether or not the request succeeded.
                    httpClient.getConnectionManager().shutdown();
                }
            }

            return null;
        }
    }
    //endregion
}
