/*
 * Lets the user enter or edit one count line for an item and returns it to the calling screen as a
 * result intent. onCreate sets up the full-screen layout and binds the views. It then reads the
 * caller's extras: mode "1" starts a blank count, and mode "2" fills the fields and records their
 * starting values. A background task fetches the item's units from the server and, on the UI
 * thread, fills both unit spinners; the second unit and quantity row only shows when a uomId2
 * extra is given. Save validates the quantities and returns RESULT_OK, while back, discard or the
 * toolbar arrow compare the fields with the starting values and either ask to save or return
 * RESULT_CANCELED.
 */
package rms.printdaily.com.recipeapp.activity.inventory.semifg.stockcount;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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

public class ActivityInventorySemiFGStockCountDetailAddCount extends AppCompatActivity {

    private final static String TAG = "SemiFGStkCntDetailAdd";
    /**
     * Shared by the class and the load task: it is set to the application context in onCreate,
     * replaced by this activity when the task is built, and reset in onDestroy. The toasts and
     * spinner adapters read it, so they get the activity once the task exists.
     */
    private static Context context;
    private int currentApiVersion, flags;

    /**
     * Units fetched from the server; null until the load succeeds. Spinner positions index into it
     * directly because both adapters list its names in the same order.
     */
    List<JsonRecipeIngredientUomObject> _uomList;

    TableRow _rowAltQty = null;
    TextView _lblSerialNo = null, _lblItemCode = null, _lblItemDesc = null;
    EditText _txtQuantity = null, _txtQuantity2 = null, _txtBinLocation = null, _txtRemarks = null;
    Spinner _ddUom = null, _ddUom2 = null;

    int mRowNo = 0;
    double mQuantity = 0, mQuantity2 = 0;
    /**
     * Working values: filled from the extras, then overwritten from the fields by CheckHasChanges
     * and Save before they are compared or returned.
     */
    String mMode = "", mItemId = "", mItemCode = "", mItemDesc = "", mSerialNo = "", mUomId = "", mUomName = "", mRemarks = "", mBinLocation = "";
    /**
     * Null or empty when the item has no second unit; that one test decides whether the alternate
     * row is shown, validated, compared and returned.
     */
    String mUomId2, mUomName2;

    /**
     * Baseline for CheckHasChanges. In mode 2 they copy the extras; in mode 1 they keep these
     * defaults, except mUomIdOri, which the load callback sets to the first unit.
     */
    double mQuantityOri = 0, mQuantity2Ori = 0;
    String mUomIdOri = "", mUomId2Ori = "", mRemarksOri = "", mBinLocationOri = "";

    public ActivityInventorySemiFGStockCountDetailAddCount() {
        super();
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onDestroy() {
        // The load task stores this activity in the static field; swapping in the application
        // context stops the static from holding the destroyed activity.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();

        // Order matters: SetFullScreen sets the content view that InitControls searches for views,
        // and InitData needs those views and listeners in place before the unit list arrives.
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_inventory_stockcount_detail_addcount, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_discard:
                // Discard goes through the same change check as back, so it may prompt instead of
                // leaving.
                GoBack(true);
                break;
            case R.id.action_save:
                Save();
                break;
            //All other items are handled by the superclass
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        GoBack(true);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View v = getCurrentFocus();

        // Only finger-up and move events on a focused EditText are examined; web view inputs are
        // left alone.
        if (v != null && (ev.getAction() == MotionEvent.ACTION_UP ||
                ev.getAction() == MotionEvent.ACTION_MOVE) && v instanceof EditText && !v.getClass().getName().startsWith("android.webkit.")) {
            int scrcoords[] = new int[2];
            v.getLocationOnScreen(scrcoords);
            // Raw screen coordinates are shifted into the view's parent space. Example: a view
            // with left 20 and right 220 sits at screen x 100; a raw x of 350 gives 350 + 20 - 100
            // = 270, beyond 220, so the keyboard is hidden.
            float x = ev.getRawX() + v.getLeft() - scrcoords[0];
            float y = ev.getRawY() + v.getTop() - scrcoords[1];

            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) {
                InputMethodManager imm = (InputMethodManager)
                        this.getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow((null == this.getWindow().getDecorView()
                        .getApplicationWindowToken() ? null : getWindow().getDecorView()
                        .getApplicationWindowToken()), 0);
            }
        }
        // The event is always passed on, so hiding the keyboard never swallows the touch.
        return super.dispatchTouchEvent(ev);
    }


    private void SetFullScreen(){
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_inventory_stockcount_detail_addcount);

        currentApiVersion = Build.VERSION.SDK_INT;
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Immersive sticky mode exists from KitKat on, so older versions keep only the window
        // fullscreen flag.
        if(currentApiVersion >= Build.VERSION_CODES.KITKAT){
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                @Override
                public void onSystemUiVisibilityChange(int visibility)
                {
                    // When the system bars come back, the fullscreen bit is cleared and the flags
                    // are reapplied to hide them again.
                    if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                    {
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });
        }
    }

    private void InitControls(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar arrow behaves like back, including the unsaved-changes prompt.
        toolbar.setNavigationOnClickListener(v -> GoBack(true));

        _rowAltQty = findViewById(R.id.row_alt_quantity);
        _lblSerialNo = findViewById(R.id.lbl_serial_no);
        _lblItemCode = findViewById(R.id.lbl_item_code);
        _lblItemDesc = findViewById(R.id.lbl_item_description);
        _txtQuantity = findViewById(R.id.txt_quantity);
        _txtQuantity2 = findViewById(R.id.txt_quantity_2);
        _txtBinLocation = findViewById(R.id.txt_bin_location);
        _txtRemarks = findViewById(R.id.txt_remarks);
        _ddUom = findViewById(R.id.dd_uom);
        _ddUom2 = findViewById(R.id.dd_uom2);

        // The second unit is shown but locked; InitAdapter picks its position from the uomId2
        // extra.
        _ddUom2.setEnabled(false);
        _ddUom2.setClickable(false);
        _ddUom2.setFocusable(false);
        _ddUom2.setFocusableInTouchMode(false);

        _ddUom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                // The position maps straight into _uomList because getUOMList built the adapter
                // names in list order.
                JsonRecipeIngredientUomObject uomObj = _uomList.get(position);
                mUomId = uomObj.id;
                mUomName = uomObj.name;
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });

        _ddUom2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                JsonRecipeIngredientUomObject uomObj = _uomList.get(position);
                mUomId2 = uomObj.id;
                mUomName2 = uomObj.name;
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });
    }

    private void InitData(){
        Bundle extras = getIntent().getExtras();
        // The caller must supply a mode extra: "1" for a new count, "2" to edit an existing row.
        mMode 			 = extras.getString("mode");
        mItemId 		 = extras.getString("itemId");
        mItemCode 	     = extras.getString("itemCode");
        mItemDesc 	     = extras.getString("itemDescription");
        mSerialNo 	     = extras.getString("serialNo");
        mUomId			 = extras.getString("uomId");
        mUomId2			 = extras.getString("uomId2");

        _lblSerialNo.setText("S/N: " + mSerialNo);
        _lblItemCode.setText(mItemCode);
        _lblItemDesc.setText(mItemDesc);

        /* Load UOM List */
        new LoadItemUomListRequest(this).execute();
        /* End of UOM */

        if(mMode.equals("1")) {                                                 /* New Count -- Mode(1) */
            setTitle("New Count");
        }
        if(mMode.equals("2")) {                                                 /* Edit Count -- Mode(2) */
            setTitle("Edit Count");
            // Only edit mode reads the row number and previous values; a new count returns rowNo
            // 0.
            mRowNo           = extras.getInt("rowNo");
            mBinLocation     = extras.getString("binLocation");
            mRemarks         = extras.getString("remarks");
            mQuantity        = extras.getDouble("quantity");
            mQuantity2       = extras.getDouble("quantity2");

            /*For checking changes later*/
            mQuantityOri   = mQuantity;
            mQuantity2Ori  = mQuantity2;
            mUomIdOri      = mUomId;
            mUomId2Ori     = mUomId2;
            mBinLocationOri = mBinLocation;
            mRemarksOri     = mRemarks;
            /*End of checking changes*/

            _txtQuantity.setText(HelperNumber.Formatter(mQuantity, "###0.###"));
            _txtQuantity2.setText(HelperNumber.Formatter(mQuantity2, "###0.###"));
            _txtBinLocation.setText(mBinLocation);
            _txtRemarks.setText(mRemarks);
        }
    }

    private void InitAdapter(){
        CustomSpinnerAdapter uomAdapter = new CustomSpinnerAdapter(context, getUOMList(_uomList));
        CustomSpinnerAdapter uomAdapter2 = new CustomSpinnerAdapter(context, getUOMList(_uomList));

        _ddUom.setAdapter(uomAdapter);
        _ddUom2.setAdapter(uomAdapter2);

        // The uomId extra is expected to be among the loaded ids, since its position indexes
        // _uomList directly; getUOMPosition gives -1 otherwise.
        int uomPosition = getUOMPosition(mUomId);
        _ddUom.setSelection(uomPosition);
        mUomName = _uomList.get(uomPosition).name;

        // The alternate row appears only when a second unit was passed in.
        if(!HelperString.IsNullOrEmpty(mUomId2)) {
            int uomPosition2 = getUOMPosition(mUomId2);
            _ddUom2.setSelection(uomPosition2);
            _rowAltQty.setVisibility(View.VISIBLE);
            mUomName2 = _uomList.get(uomPosition2).name;
        } else {
            _rowAltQty.setVisibility(View.GONE);
        }
    }

    private void GoBack(Boolean isDiscard){
        if (isDiscard) {
            // Unchanged fields leave at once with RESULT_CANCELED; otherwise the user is asked
            // whether to save.
            if (CheckHasChanges()) {
                PromptSaveDialog();
            } else {
                // An activity embedded in a parent reports its result through the parent.
                if (this.getParent() == null) {
                    this.setResult(RESULT_CANCELED, getIntent());
                } else {
                    this.getParent().setResult(RESULT_CANCELED, getIntent());
                }
                finish();
            }
        }else{
            // With isDiscard false, the incoming intent is returned unchanged with RESULT_OK.
            if (this.getParent() == null) {
                this.setResult(RESULT_OK, getIntent());
            } else {
                this.getParent().setResult(RESULT_OK, getIntent());
            }
            finish();
        }
    }

    /**
     * Checks every field before returning, so all errors show together; the second quantity is
     * only checked when a second unit exists. Example: "-2" sets the negative error, "abc" the
     * not-a-number error.
     */
    public boolean validate() {
        boolean isValid = true;

        /* Validate Quantity */
        String quantity = _txtQuantity.getText().toString();
        if (quantity.isEmpty() || quantity.equals("")) {
            _txtQuantity.setError(getString(R.string.quantity_is_required));
            isValid = false;
        }else {
            try{
                // Parsed only to test it; Save parses the text again after this returns true.
                double qtyparse = Double.parseDouble(quantity);
                if (qtyparse < 0) {
                    _txtQuantity.setError(getString(R.string.negative_quantity_is_not_allowed));
                    isValid = false;
                }else{
                    _txtQuantity.setError(null);
                }
            }catch (Exception e){
                _txtQuantity.setError(getString(R.string.quantity_must_be_a_number));
                isValid = false;
            }
        }

        /* Validate Quantity2 */
        if(!HelperString.IsNullOrEmpty(mUomId2)) {
            String quantity2 = _txtQuantity2.getText().toString();
            if (quantity2.isEmpty() || quantity2.equals("")) {
                _txtQuantity2.setError(getString(R.string.quantity_is_required));
                isValid = false;
            } else {
                try {
                    double qty2parse = Double.parseDouble(quantity2);
                    if (qty2parse < 0) {
                        _txtQuantity2.setError(getString(R.string.negative_quantity_is_not_allowed));
                        isValid = false;
                    } else {
                        _txtQuantity2.setError(null);
                    }
                } catch (Exception e) {
                    _txtQuantity2.setError(getString(R.string.quantity_must_be_a_number));
                    isValid = false;
                }
            }
        }

        return isValid;
    }

    /**
     * Hides the keyboard only when some view has focus, since the window token comes from that
     * view.
     */
    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if(getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * The dialog is not cancelable, so the user must pick Yes or No. Yes runs Save, which stays on
     * this screen if validation fails; No leaves with RESULT_CANCELED and the incoming intent.
     */
    private void PromptSaveDialog(){
        hideSoftKeyboard();

        AlertDialog.Builder promptSave = new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_save_dark_blue)
                .setCancelable(false)
                .setTitle(getString(R.string.unsaved_count))
                .setMessage(getString(R.string.unsaved_count_desc))
                .setPositiveButton(getString(R.string.yes), (dialog, which) -> Save())
                .setNegativeButton(getString(R.string.no), (dialog, which) -> {
                    if (this.getParent() == null) {
                        this.setResult(RESULT_CANCELED, getIntent());
                    } else {
                        this.getParent().setResult(RESULT_CANCELED, getIntent());
                    }
                    finish();
                });
        promptSave.show();
    }

    private void Save() {
        hideSoftKeyboard();

        // Past this point both quantity texts are known to parse, so the parseDouble calls below
        // cannot throw.
        if (!validate()) { return; }

        mQuantity = Double.parseDouble(_txtQuantity.getText().toString());
        mRemarks = _txtRemarks.getText().toString();
        mBinLocation = _txtBinLocation.getText().toString();

        // A fresh intent, so only these keys reach the caller, not the extras this screen was
        // started with.
        Intent intent = new Intent();
        intent.putExtra("rowNo", mRowNo);
        intent.putExtra("quantity", mQuantity);
        intent.putExtra("uomId", mUomId);
        intent.putExtra("uomName", mUomName);
        intent.putExtra("remarks", mRemarks);
        intent.putExtra("binLocation", mBinLocation);
        intent.putExtra("serialNo", mSerialNo);

        // The second quantity and unit are added only for items with a second unit.
        if(!HelperString.IsNullOrEmpty(mUomId2)) {
            mQuantity2 = Double.parseDouble(_txtQuantity2.getText().toString());
            intent.putExtra("quantity2", mQuantity2);
            intent.putExtra("uomId2", mUomId2);
            intent.putExtra("uomName2", mUomName2);
        }

        if (this.getParent() == null) {
            this.setResult(RESULT_OK, intent);
        } else {
            this.getParent().setResult(RESULT_OK, intent);
        }

        finish();
    }

    /**
     * Besides answering, this copies the current field text into the working values.
     */
    private boolean CheckHasChanges() {
        boolean hasChanges = false;
        String quantity = _txtQuantity.getText().toString();
        // An empty field counts as 0, and text that is not a plain number counts as a change.
        mQuantity = 0;
        if(!quantity.equals("")) {
            try {
                mQuantity = Double.parseDouble(quantity);
            } catch (NumberFormatException ex) {
                return true;
            }
        }
        if(!HelperString.IsNullOrEmpty(mUomId2)) {
            String quantity2 = _txtQuantity2.getText().toString();
            mQuantity2 = 0;
            if(!quantity2.equals("")) {
                try {
                    mQuantity2 = Double.parseDouble(quantity2);
                } catch (NumberFormatException ex) {
                    return true;
                }
            }
        }

        mRemarks     = _txtRemarks.getText().toString();
        mBinLocation = _txtBinLocation.getText().toString();

        // Example: a baseline quantity of 5 and a field reading "5.0" parse equal, so there is no
        // change; a blank field in a new count gives 0, matching the default baseline. Null
        // second-unit ids compare as empty.
        if (mQuantityOri != mQuantity ||
            !mUomIdOri.equals(mUomId) ||
            mQuantity2Ori != mQuantity2 ||
            !(mUomId2Ori == null ? "" : mUomId2Ori).equals(mUomId2 == null ? "" : mUomId2) ||
            !mBinLocationOri.equals(mBinLocation) ||
            !mRemarksOri.equals(mRemarks)
            ){ hasChanges = true; }

        return hasChanges;
    }

    /**
     * Names are added in list order, which keeps spinner positions aligned with _uomList.
     */
    private ArrayList<String> getUOMList(List<JsonRecipeIngredientUomObject> uomList) {
        ArrayList<String> List = new ArrayList<>();
        for (int i = 0; i < uomList.size(); i++) {
            List.add(uomList.get(i).name);
        }
        return List;
    }

    /**
     * Returns the first index whose id equals uom, or -1 when none does, including when uom is
     * null.
     */
    private Integer getUOMPosition(String uom) {
        for (int i = 0; i < _uomList.size(); i++) {
            if(_uomList.get(i).id.equals(uom)){
                return i;
            }
        }
        return -1;
    }

    /**
     * Called from the task's background thread, so the list is handed to the UI thread before any
     * view is touched.
     */
    private void onPostSuccess1(final List<JsonRecipeIngredientUomObject> resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _uomList = resObj;
                // This posted Runnable always runs after InitData has returned; the mode 2
                // baseline set there is kept. With no unit the spinners stay empty.
                if (_uomList.isEmpty()) return;
                // A new count has no unit baseline from the caller, so the first listed unit is
                // taken as the unchanged state.
                if (!mMode.equals("2")) {
                    mUomIdOri  = _uomList.get(0).id;//first UOM in the list
                }
                InitAdapter();
            }
        });
    }

    /**
     * Called for any non-200 reply whose body was read as an error object; a null object or
     * message shows as null in the log and the toast.
     */
    private void onPostFailure1(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = resObj != null ? resObj.message : null;
                Log.e(TAG, String.valueOf(message));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Called with the exception message when the request or parsing throws.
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
     * The generic result is unused: results reach the activity through the onPost callbacks, not
     * the return value.
     */
    private class LoadItemUomListRequest extends AsyncTask<String, String, String> {
        /**
         * Field initializers run before the constructor body, so these use the application context
         * set in onCreate; only afterwards does the constructor swap in the activity.
         */
        HelperPrefs prefs = new HelperPrefs(ActivityInventorySemiFGStockCountDetailAddCount.context);
        /**
         * The item id comes from InitData, which sets it before creating this task.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "semifgs/uoms/" + mItemId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.loading_item_uom_list) + "...";
        private ProgressDialog dialog;

        public LoadItemUomListRequest(Activity activity) {
            ActivityInventorySemiFGStockCountDetailAddCount.context = activity;
            // Built with the activity, since a dialog needs an activity window.
            dialog = new ProgressDialog(ActivityInventorySemiFGStockCountDetailAddCount.context);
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
            // Skips dismissal when the activity was destroyed while loading.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient client = new DefaultHttpClient();
            try {
                HttpGet get = new HttpGet(SERVER_URL);
                // Sends the saved token in a basic Authorization header.
                get.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse response = client.execute(get);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream content = entity.getContent();
                InputStreamReader inputReader = new InputStreamReader(content);
                Gson gson = new GsonBuilder().create();

                // Only status 200 is read as a unit array; every other status is parsed as an
                // error body.
                switch (statusLine.getStatusCode()) {
                    case 200:
                        // Arrays.asList wraps the parsed array as a fixed-size list.
                        List<JsonRecipeIngredientUomObject> resObj = Arrays.asList(gson.fromJson(inputReader, JsonRecipeIngredientUomObject[].class));
                        onPostSuccess1(resObj);
                        break;
                    default:
                        JsonErrorObject errObj = gson.fromJson(inputReader, JsonErrorObject.class);
                        onPostFailure1(errObj);
                }
                content.close();
            } catch (Exception e) {
                onPostFailure1(e.getMessage());
            } finally {
                // Shuts the client's connections down after every request, whether it succeeded or
                // threw.
                client.getConnectionManager().shutdown();
            }
            return null;
        }
    }
}
