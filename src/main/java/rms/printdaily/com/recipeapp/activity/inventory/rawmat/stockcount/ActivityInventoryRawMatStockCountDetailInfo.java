/*
 * Shows the stock-count rows recorded for one item detail, and lets the user add rows through a QR
 * scan, edit or remove rows, and submit the whole list. On start, InitData reads the intent extras
 * and runs LoadStockCountInfoRequest, and onPostSuccess1 fills mDataset. If a serial number came
 * with the intent, onPostSuccess1 also opens the add-count screen once. A scan result starts
 * LoadLabelInfoRequest; onPostSuccess3 stores the label's units and checks the item before
 * LaunchAddCountScreen runs, and onActivityResult then routes the returned row to AddToList or
 * UpdateCount. Save serialises mDataset for SubsmitStockCountRequest, and a successful submit
 * finishes with RESULT_OK. All of these share mDataset, mSerialNo, the unit fields and the static
 * context.
 */
package rms.printdaily.com.recipeapp.activity.inventory.rawmat.stockcount;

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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.ActivityQRScanner;
import rms.printdaily.com.recipeapp.adapter.StockCountDetailInfoRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.helper.HelperString;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonLabelObject;
import rms.printdaily.com.recipeapp.object.JsonStockCountDetailInfoObject;
import rms.printdaily.com.recipeapp.utility.DialogUtils;
import rms.printdaily.com.recipeapp.utility.Utils;

/**
 * The activity finishes with RESULT_OK only after a successful submit, and with RESULT_CANCELED
 * when the user leaves without saving.
 */
public class ActivityInventoryRawMatStockCountDetailInfo extends AppCompatActivity {
    private int currentApiVersion;
    /**
     * Kept in a field so the system UI listener can reapply the same immersive flags whenever the
     * system bars come back.
     */
    private int flags;
    private final static String TAG = "RawMatStkCntDetInfo";
    /**
     * The three request codes tell apart the add-count, edit-count and QR scanner results in
     * onActivityResult.
     */
    private static final int NEW_REQUEST_CODE = 1;
    private static final int EDIT_REQUEST_CODE = 2;
    private static final int REQUEST_CODE_QRSCAN = 3;
    /**
     * Set to the application context in onCreate, then replaced with the activity by each request
     * constructor so a ProgressDialog can be built on it; onDestroy puts the application context
     * back.
     */
    private static Context context;
    RecyclerView mRecyclerView = null;
    StockCountDetailInfoRecyclerViewAdapter mAdapter = null;
    LinearLayout lblEmpty;
    TextView _itemCode = null;
    TextView _itemDesc = null;
    TextView _lblAlert = null;
    Button _btnAddCount = null;

    /**
     * Set only by ShowChangesAlert; GoBack reads it to decide between leaving at once and asking
     * to save first.
     */
    boolean hasChanges = false;
    /**
     * Cleared by the first successful list load, so the automatic opening of the add-count screen
     * happens at most once per activity instance.
     */
    boolean isFirstLoad = true;
    /**
     * Used in the list URL and stamped into every row that is added or edited here.
     */
    String mDetailId = "";
    String mItemId = "";
    String mItemCode = "";
    String mItemDesc = "";
    /**
     * Starts from the intent extras and is replaced by each QR scan; the duplicate check and the
     * add-count screen both use the current value.
     */
    String mSerialNo = "";
    /**
     * mUomId and mUomId2 start from the intent extras and are replaced by the units from each
     * label lookup before the add-count screen opens.
     */
    String mUomId = "";
    String mUomName = "";
    String mUomId2 = "";
    String mUomName2 = "";

    /**
     * Backs the adapter: a list load replaces it, and add, edit and remove change it in place.
     * Save sends the rows in this order.
     */
    List<JsonStockCountDetailInfoObject> mDataset = null;

    /**
     * Runs when the instance is constructed, before onCreate.
     */
    public ActivityInventoryRawMatStockCountDetailInfo() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onDestroy() {
        // Resets only if no later request has pointed the static context at another activity.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SetFullScreen must run before InitControls, because it calls requestWindowFeature before
        // setContentView and inflates the layout that the findViewById calls need.
        context = getApplicationContext();
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result is handled only with RESULT_OK, so a cancelled add, edit or scan leaves the
        // list unchanged.
        if (requestCode == NEW_REQUEST_CODE && resultCode == RESULT_OK) {
            AddToList(data);
        } else if (requestCode == EDIT_REQUEST_CODE && resultCode == RESULT_OK) {
            UpdateCount(data);
        } else if (requestCode == REQUEST_CODE_QRSCAN && resultCode == RESULT_OK) {
            // The scanner returns the scanned text as the result's data URI. It is stored as the
            // serial number, and the label lookup then checks that it belongs to this item.
            mSerialNo = data.getData().toString();
            LoadLabelInfoRequest request = new LoadLabelInfoRequest(ActivityInventoryRawMatStockCountDetailInfo.this);
            request.execute();
        }
    }

    @Override
    public void onBackPressed() {
        GoBack(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_inventory_stockcount_detail_info, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_save:
                Save();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void SetFullScreen() {
        // requestWindowFeature has to run before setContentView; Android throws if the order is
        // reversed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_inventory_stockcount_detail_info);

        currentApiVersion = Build.VERSION.SDK_INT;

        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // The immersive flags are applied only from KitKat on.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {

            getWindow().getDecorView().setSystemUiVisibility(flags);

            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // When the system shows the bars again, the fullscreen bit is clear and the
                    // flags are reapplied to restore immersive mode.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });
        }
    }

    private void InitControls()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The toolbar arrow takes the same GoBack(true) path as the hardware back key, so unsaved
        // changes still prompt.
        toolbar.setNavigationOnClickListener(view -> GoBack(true));

        mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        _itemCode = (TextView)findViewById(R.id.lbl_item_code);
        _itemDesc = (TextView)findViewById(R.id.lbl_item_description);
        _lblAlert = (TextView)findViewById(R.id.lbl_alert);
        lblEmpty = (LinearLayout) findViewById(R.id.empty_view);
        _btnAddCount = (Button)findViewById(R.id.btn_addcount);
        // Adding a count always starts with a scan; the add-count screen opens only after the
        // label lookup succeeds.
        _btnAddCount.setOnClickListener(view -> {
            PromptQrScanner();
        });

        hideSoftKeyboard();
    }

    private void InitData()
    {
        // The launching intent must supply these extras. A missing key gives null, which later
        // reaches the duplicate check and the add-count screen.
        Bundle extras = getIntent().getExtras();
        mDetailId = extras.getString("detailId");
        mItemId = extras.getString("itemId");
        mItemCode = extras.getString("itemCode");
        mItemDesc = extras.getString("itemDescription");
        mSerialNo = extras.getString("serialNo");
        mUomId = extras.getString("uomId");
        mUomId2 = extras.getString("uomId2");

        _itemCode.setText(mItemCode);
        _itemDesc.setText(mItemDesc);

        setTitle(getString(R.string.stock_count_info));
        // The list is empty but not null before the load finishes, so Save and the duplicate check
        // can iterate it safely.
        mDataset = new ArrayList<>();

        LoadStockCountInfoRequest request = new LoadStockCountInfoRequest(ActivityInventoryRawMatStockCountDetailInfo.this);
        request.execute();
    }

    /**
     * Builds a new adapter over mDataset each time the list changes (after load, add, edit and
     * remove) instead of notifying the old one. It wires the edit callback to
     * LaunchEditCountScreen and the delete callback to a confirmation dialog, and shows the empty
     * view when there are no rows.
     */
    private void InitAdapter()
    {
        mAdapter = new StockCountDetailInfoRecyclerViewAdapter(mDataset, this,
                (object, position) -> {
                    LaunchEditCountScreen(object, position);
                },
                (object, position) -> {
                    // show dialog to confirm
                    new AlertDialog.Builder(this)
                            .setIcon(R.drawable.ic_delete)
                            .setTitle(getString(R.string.remove_count))
                            .setMessage(getString(R.string.confirm_remove_selected_count))
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Removes the row, then rebuilds the adapter so positions
                                    // match mDataset again; exceptions are swallowed and the
                                    // dialog simply closes.
                                    try {
                                        RemoveCount(position);
                                        InitAdapter();
                                    } catch (Exception e) {
                                    }
                                }
                            })
                            .setNegativeButton(getString(R.string.no), null).show();
                });
        mRecyclerView.setAdapter(mAdapter);

        // display list or empty view
        if (mDataset.size() > 0)
            lblEmpty.setVisibility(View.GONE);
        else
            lblEmpty.setVisibility(View.VISIBLE);
    }

    private void PromptSaveDialog(final Intent resultIntent)
    {
        // Cannot be cancelled, so the user must choose. Yes runs Save, and the screen stays open
        // until the submit succeeds. No returns RESULT_CANCELED and drops the edits.
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_save_dark_blue)
                .setCancelable(false)
                .setTitle(getString(R.string.unsaved_changes))
                .setMessage(getString(R.string.unsaved_changes_desc))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Save();
                    }})
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        setResult(RESULT_CANCELED, resultIntent);
                        finish();
                    }}).show();
    }

    // escape backslashes and single quotes so values can't break out of the quoted request fields
    private static String EscapeValue(String value)
    {
        if (value == null)
            return null;
        // Backslashes are doubled first, so the backslashes added before quotes are not doubled
        // again. Example: a\b'c becomes a\\b'c, then a\\b\'c.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    private void Save()
    {
        // Builds an array of objects with unquoted keys and single-quoted values. Quantities use
        // Java's double text, so 3 is written as '3.0' and 2.5 as '2.5'.
        String param = "";

        for (JsonStockCountDetailInfoObject object: mDataset) {
            param += "{" +
                        "detailId   : '" + EscapeValue(object.detailId) + "'," +
                        "quantity   : '" + object.quantity + "'," +
                        "uomId      : '" + EscapeValue(object.uomId) + "',";

            // The second quantity and unit are sent only for rows that have a second unit id.
            if (!HelperString.IsNullOrEmpty(object.uomId2))
                param += "quantity2  : '" + object.quantity2 + "',uomId2      : '" + EscapeValue(object.uomId2) + "',";

            param += "binLocation: '" + EscapeValue(object.binLocation) + "'," +
                    "remarks    : '" + EscapeValue(object.remarks) + "'," +
                    "serialNo   : '" + EscapeValue(object.serialNo) + "'" +
                    "},";
        }

        // With no rows, the body is just the two brackets.
        param = "[" + param + "]";

        SubsmitStockCountRequest request = new SubsmitStockCountRequest(ActivityInventoryRawMatStockCountDetailInfo.this);
        // The body travels as params[0] of doInBackground.
        request.execute(param);
    }

    /**
     * true means the user is leaving (back key or toolbar arrow) and unsaved changes prompt first;
     * false is used after a successful submit and returns RESULT_OK.
     */
    private void GoBack(Boolean overwriteBackPress)
    {
        Intent resultIntent = new Intent();

        if (overwriteBackPress)
        {
            if (!hasChanges)
            {
                setResult(RESULT_CANCELED, resultIntent);
            }
            else
            {
                // prompt user to save changes
                PromptSaveDialog(resultIntent);

                // to allow user to choose whether to stay on screen to save changes
                return;
            }
        }
        else
        {
            setResult(RESULT_OK, resultIntent);
        }

        finish();
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager =(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Nothing has focus yet during setup in some cases, and then there is no window token to
        // hide the keyboard from.
        if (getCurrentFocus() != null)
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    private void PromptQrScanner()
    {
        Intent intent = new Intent(ActivityInventoryRawMatStockCountDetailInfo.this, ActivityQRScanner.class);
        startActivityForResult(intent, REQUEST_CODE_QRSCAN);
    }

    /**
     * Checks every row's serial number against mSerialNo. For example, with rows A1 and B2 and a
     * scan of B2, it shows the warning and returns false, so no duplicate row is added.
     */
    private boolean PreCheckSameSerialNo()
    {
        Boolean sameSerialNoFound = false;

        for (JsonStockCountDetailInfoObject object : mDataset) {
            if (object.serialNo.equals(mSerialNo)) {
                sameSerialNoFound = true;
            }
        }

        if (sameSerialNoFound)
        {
            DialogUtils.toast(context, Utils.Message.WARNING, "The same Serial Number [" + mSerialNo + "] is already in the list.", Toast.LENGTH_LONG);

            return false;
        }

        return true;
    }

    /**
     * Mode "1" tells the add-count screen to create a row. The units passed are those from the
     * latest label lookup, or from the intent extras if no scan has happened.
     */
    private void LaunchAddCountScreen()
    {
        // warn to user that the same serial no is being added
        if (!PreCheckSameSerialNo())
            return;

        // launch add count screen
        Intent intent = new Intent(this, ActivityInventoryRawMatStockCountDetailAddCount.class);

        Bundle bundle = new Bundle();
        bundle.putString("mode", "1");
        bundle.putString("itemId", mItemId);
        bundle.putString("itemCode", mItemCode);
        bundle.putString("itemDescription", mItemDesc);
        bundle.putString("serialNo", mSerialNo);
        bundle.putString("uomId", mUomId);
        bundle.putString("uomId2", mUomId2);

        intent.putExtras(bundle);

        startActivityForResult(intent, NEW_REQUEST_CODE);
    }

    /**
     * Mode "2" edits a row, and rowNo comes back with the result so UpdateCount knows which row to
     * replace.
     */
    private void LaunchEditCountScreen(JsonStockCountDetailInfoObject obj, int position)
    {
        // launch add count screen
        Intent intent = new Intent(this, ActivityInventoryRawMatStockCountDetailAddCount.class);

        Bundle bundle = new Bundle();
        bundle.putString("mode", "2");
        bundle.putInt("rowNo", position);

        // item data refs
        bundle.putString("itemId", mItemId);
        bundle.putString("itemCode", mItemCode);
        bundle.putString("itemDescription", mItemDesc);
        bundle.putString("binLocation", obj.binLocation);
        bundle.putString("remarks", obj.remarks);
        bundle.putString("serialNo", obj.serialNo);
        bundle.putDouble("quantity", obj.quantity);
        bundle.putString("uomId", obj.uomId);
        bundle.putDouble("quantity2", obj.quantity2);
        bundle.putString("uomId2", obj.uomId2);

        intent.putExtras(bundle);

        startActivityForResult(intent, EDIT_REQUEST_CODE);
    }

    /**
     * Builds a new row from the add-count result. Missing quantities default to 0.0, and the
     * second-unit fields are copied only when the result has a non-empty uomId2.
     */
    private void AddToList(Intent data)
    {
        // item data refs
        double qty = data.getDoubleExtra("quantity", 0.0);
        String uomId = data.getStringExtra("uomId");
        String uomName = data.getStringExtra("uomName");
        double qty2 = data.getDoubleExtra("quantity2", 0.0);
        String uomId2 = data.getStringExtra("uomId2");
        String uomName2 = data.getStringExtra("uomName2");
        String binLocation = data.getStringExtra("binLocation");
        String remarks = data.getStringExtra("remarks");
        String serialNo = data.getStringExtra("serialNo");

        JsonStockCountDetailInfoObject obj = new JsonStockCountDetailInfoObject();
        obj.binLocation = binLocation;
        obj.remarks = remarks;
        obj.quantity = qty;
        obj.uomId = uomId;
        obj.uomName = uomName;
        // The row is tied to this screen's detail id, because the add-count screen is not given
        // one.
        obj.detailId = mDetailId;
        obj.serialNo = serialNo;

        if (!HelperString.IsNullOrEmpty(uomId2)) {
            obj.quantity2 = qty2;
            obj.uomId2 = uomId2;
            obj.uomName2 = uomName2;
        }

        mDataset.add(obj);   // add to list

        InitAdapter();
        ShowChangesAlert();
    }

    /**
     * Overwrites the row at the returned rowNo, which is 0 if the extra is missing. If the result
     * has no second unit, the row keeps its earlier second-unit values.
     */
    private void UpdateCount(Intent data)
    {
        // item data refs
        int rowNo = data.getIntExtra("rowNo", 0);
        double qty = data.getDoubleExtra("quantity", 0.0);
        String uomId = data.getStringExtra("uomId");
        String uomName = data.getStringExtra("uomName");
        double qty2 = data.getDoubleExtra("quantity2", 0.0);
        String uomId2 = data.getStringExtra("uomId2");
        String uomName2 = data.getStringExtra("uomName2");
        String binLocation = data.getStringExtra("binLocation");
        String remarks = data.getStringExtra("remarks");
        String serialNo = data.getStringExtra("serialNo");

        JsonStockCountDetailInfoObject obj = mDataset.get(rowNo);
        obj.binLocation = binLocation;
        obj.remarks = remarks;
        obj.quantity = qty;
        obj.uomId = uomId;
        obj.uomName = uomName;
        obj.detailId = mDetailId;
        obj.serialNo = serialNo;

        if (!HelperString.IsNullOrEmpty(uomId2)) {
            obj.quantity2 = qty2;
            obj.uomId2 = uomId2;
            obj.uomName2 = uomName2;
        }

        // obj is the same instance already in the list, so set only puts it back in place.
        mDataset.set(rowNo, obj);   // replace existing in list

        InitAdapter();
        ShowChangesAlert();
    }

    /**
     * Does not refresh the view; the delete dialog calls InitAdapter next.
     */
    private void RemoveCount(int position)
    {
        mDataset.remove(position);
        ShowChangesAlert();
    }

    /**
     * hasChanges is only set to true here; apart from its starting value it is never cleared, so
     * it stays true until the activity finishes.
     */
    private void ShowChangesAlert() {
        hasChanges = true;
        _lblAlert.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the saved count rows for mDetailId. The field initialisers run before the constructor
     * body, so SERVER_URL is built from the context value as it was before this constructor
     * changes it.
     */
    private class LoadStockCountInfoRequest extends AsyncTask<String, String, String> {
        HelperPrefs prefs = new HelperPrefs(context);

        public final String SERVER_URL = context.getString(R.string.apiURL) + "itemstockcount/info/list/" + mDetailId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.loading_count_list) + " ...";

        private ProgressDialog dialog;

        public LoadStockCountInfoRequest(ActivityInventoryRawMatStockCountDetailInfo activity) {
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
            // Skips the dismiss once the activity is destroyed, because the dialog's window
            // belonged to that activity.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs off the UI thread, and each outcome goes to an onPost method that switches to
            // the UI thread. The return value is unused; onPostExecute only closes the dialog.
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpGet httpGet = new HttpGet(SERVER_URL);
                httpGet.setHeader("Authorization", "basic " + TOKEN);
                httpGet.setHeader("Content-Type", "application/json");

                HttpResponse response = httpClient.execute(httpGet);

                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream inputStream = entity.getContent();
                InputStreamReader inputReader = new InputStreamReader(inputStream);

                Gson gson = new GsonBuilder().create();

                int statusCode = statusLine.getStatusCode();
                // Status 200 is read as an array of rows. Any other status is read as an error
                // object, and a network or parse exception goes to the message overload.
                if (statusCode == 200) {
                    List<JsonStockCountDetailInfoObject> jsonModelObjs = Arrays.asList(gson.fromJson(inputReader, JsonStockCountDetailInfoObject[].class));
                    onPostSuccess1(jsonModelObjs);
                } else {
                    JsonErrorObject jsonModelObjs = gson.fromJson(inputReader, JsonErrorObject.class);
                    onPostFailure1(jsonModelObjs);
                }

                inputStream.close();
            } catch (Exception e) {
                onPostFailure1(e.getMessage());
            } finally {
                // The connection manager is shut down in every case, including failures.
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * The rows are copied into a new ArrayList because Arrays.asList is fixed-size, and AddToList
     * and RemoveCount need a list that can grow and shrink.
     */
    private void onPostSuccess1(final List<JsonStockCountDetailInfoObject> resObj) {
        runOnUiThread(() -> {
            mDataset = new ArrayList<>(resObj);

            // automatically launch add count screen if there's a valid serial no
            if (!HelperString.IsNullOrEmpty(mSerialNo) && isFirstLoad)
            {
                isFirstLoad = false;
                LaunchAddCountScreen();
            }

            InitAdapter();
        });
    }

    private void onPostFailure1(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The error object is null when the response body is empty, so the toast then
                // shows "null".
                String message = resObj != null ? resObj.message : null;
                Log.e(TAG, String.valueOf(message));
                Toast.makeText(context, getString(R.string.failed_to_load_count_listing) + "\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure1(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.failed_to_load_count_listing) + "\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Posts the serialised list built by Save to the mobile count endpoint, encoded as UTF-8.
     */
    private class SubsmitStockCountRequest extends AsyncTask<String, String, String> {
        HelperPrefs prefs = new HelperPrefs(context);

        public final String SERVER_URL = context.getString(R.string.apiURL) + "itemstockcount/mobilecount";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.submitting_stock_count) + " ...";

        private ProgressDialog dialog;

        public SubsmitStockCountRequest(ActivityInventoryRawMatStockCountDetailInfo activity) {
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
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httpPost = new HttpPost(SERVER_URL);
                httpPost.setHeader("Authorization", "basic " + TOKEN);
                httpPost.setHeader("Content-Type", "application/json");

                // bundle request string into the http post request
                ByteArrayEntity stringEntity = new ByteArrayEntity(params[0].getBytes("UTF8"));
                httpPost.setEntity(stringEntity);

                HttpResponse response = httpClient.execute(httpPost);

                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream inputStream = entity.getContent();
                InputStreamReader inputReader = new InputStreamReader(inputStream);

                Gson gson = new GsonBuilder().create();

                int statusCode = statusLine.getStatusCode();
                // Any 200 response counts as success, and its body is not read.
                if (statusCode == 200) {
                    onPostSuccess2();
                } else {
                    JsonErrorObject jsonModelObjs = gson.fromJson(inputReader, JsonErrorObject.class);
                    onPostFailure2(jsonModelObjs);
                }

                inputStream.close();
            } catch (Exception e) {
                onPostFailure2(e.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    private void onPostSuccess2() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, getString(R.string.stock_count_submitted_successfully), Toast.LENGTH_LONG).show();
                // Finishes with RESULT_OK, so the list is not kept after a successful submit.
                GoBack(false);
            }
        });
    }

    private void onPostFailure2(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = resObj != null ? resObj.message : null;
                Log.e(TAG, String.valueOf(message));
                // On failure the activity stays open with hasChanges still set, so the user can
                // retry or leave through the save prompt.
                Toast.makeText(context, getString(R.string.submission_failed) + "\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure2(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.submission_failed) + "\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Looks up the label for the scanned serial number. doInBackground reads mSerialNo when it
     * runs, so the value set in onActivityResult just before execute is the one sent.
     */
    private class LoadLabelInfoRequest extends AsyncTask<String, String, String> {
        HelperPrefs prefs = new HelperPrefs(context);

        public final String SERVER_URL = context.getString(R.string.apiURL) + "labels/item/labelinfo/";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = "Checking Label Info...";

        private ProgressDialog dialog;

        public LoadLabelInfoRequest(ActivityInventoryRawMatStockCountDetailInfo activity) {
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
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httpPost = new HttpPost(SERVER_URL);
                httpPost.setHeader("Authorization", "basic " + TOKEN);
                httpPost.setHeader("Content-Type", "application/json");

                // Example: a scan of AB'1 gives the body { serialNo: 'AB\'1' }.
                String param= "{ serialNo: '" + EscapeValue(mSerialNo) + "' }";

                // bundle request string into the http post request
                ByteArrayEntity stringEntity = new ByteArrayEntity(param.getBytes("UTF8"));
                httpPost.setEntity(stringEntity);

                HttpResponse response = httpClient.execute(httpPost);

                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream inputStream = entity.getContent();
                InputStreamReader inputReader = new InputStreamReader(inputStream);

                Gson gson = new GsonBuilder().create();

                int statusCode = statusLine.getStatusCode();
                if (statusCode == 200) {
                    JsonLabelObject jsonModelObjs = gson.fromJson(inputReader, JsonLabelObject.class);
                    // Gson returns null when the body holds no JSON, and that case is reported as
                    // a failure.
                    if (jsonModelObjs != null) onPostSuccess3(jsonModelObjs);
                    else onPostFailure3("Empty response");
                } else {
                    JsonErrorObject jsonModelObjs = gson.fromJson(inputReader, JsonErrorObject.class);
                    onPostFailure3(jsonModelObjs);
                }

                inputStream.close();
            } catch (Exception e) {
                onPostFailure3(e.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    private void onPostSuccess3(final JsonLabelObject resObj) {
        runOnUiThread(() -> {
            // The units are stored before the item check, so a scan of a different item still
            // replaces them. An empty second unit is stored as "" so later IsNullOrEmpty checks
            // treat it as absent.
            mUomId = resObj.uomId;
            mUomName = resObj.uomName;
            mUomId2 = HelperString.IsNullOrEmpty(resObj.uomId2) ? "" : resObj.uomId2;
            mUomName2 = HelperString.IsNullOrEmpty(resObj.uomName2) ? "" : resObj.uomName2;

            // The scanned label must belong to the item on screen; otherwise only a warning is
            // shown and no row is added.
            if (!resObj.itemId.equals(mItemId)) {
                DialogUtils.toast(context, Utils.Message.WARNING, "Invalid item! The item scanned does not match with the item on screen.", Toast.LENGTH_LONG);
            } else {
                LaunchAddCountScreen();
            }
        });
    }

    private void onPostFailure3(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = resObj != null ? resObj.message : null;
                Log.e(TAG, String.valueOf(message));
                // A failed lookup adds nothing, but mSerialNo keeps the scanned value until the
                // next scan.
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure3(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }
}
