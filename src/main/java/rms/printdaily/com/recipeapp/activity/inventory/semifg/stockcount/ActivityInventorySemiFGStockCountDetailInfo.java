/*
 * Shows the stock counts recorded against one semi-finished item detail, one row per scanned
 * serial number, and lets the user add, edit or remove rows before submitting the whole list to
 * the server. onCreate reads the launching intent's extras and starts a background GET whose
 * result replaces mDataset and rebuilds the list adapter. Adding a row always begins with a QR
 * scan: the scanned serial is checked against the label service, then against the rows already
 * present, before the add-count screen opens. Results from the add and edit screens come back
 * through onActivityResult and mark the screen as changed. Save serialises every row into one
 * request body, and a successful POST closes the screen with RESULT_OK. The three AsyncTask
 * requests call back into the activity from their worker threads through runOnUiThread and share
 * the static context field with it.
 */
package rms.printdaily.com.recipeapp.activity.inventory.semifg.stockcount;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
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
 * Must be started with an extras bundle that carries at least detailId, itemId, itemCode and
 * itemDescription, because InitData reads the bundle without a null check.
 */
public class ActivityInventorySemiFGStockCountDetailInfo extends AppCompatActivity
{
    private static final String TAG = "SemiFGStkCntDetInfo";
    /**
     * The three request codes let onActivityResult tell apart the add-count result, the edit-count
     * result and the QR scanner result.
     */
    private static final int NEW_REQUEST_CODE = 1;
    private static final int EDIT_REQUEST_CODE = 2;
    private static final int REQUEST_CODE_QRSCAN = 3;

    /**
     * Static and reassigned from several places: onCreate sets the application context, each
     * request constructor replaces it with the activity so its ProgressDialog gets a window, and
     * onDestroy switches it back.
     */
    private static Context context;

    // Different API levels have different ways of hiding the navigation bar
    private int currentApiVersion;
    /**
     * Immersive flag set built in SetFullScreen and reapplied by the visibility listener whenever
     * the system bars come back.
     */
    private int flags;

    RecyclerView mRecyclerView = null;
    StockCountDetailInfoRecyclerViewAdapter mAdapter = null;
    LinearLayout lblEmpty;
    TextView _itemCode = null, _itemDesc = null, _lblAlert = null;
    Button _btnAddCount = null;
    /**
     * Set only by ShowChangesAlert and never reset here; GoBack reads it to decide whether leaving
     * needs the unsaved-changes prompt.
     */
    boolean hasChanges = false;
    /**
     * Guards the automatic opening of the add screen so that it happens only after the first
     * successful load, not after later reloads.
     */
    boolean isFirstLoad = true;

    /**
     * mSerialNo starts from the extras and is overwritten by every QR scan; the duplicate check,
     * the label request and the add screen all read its current value.
     */
    String mDetailId = "", mItemId = "", mItemCode = "", mItemDesc = "", mSerialNo = "", mUomId = "", mUomName = "";
    String mUomId2 = "", mUomName2 = "";

    /**
     * Backing list for the adapter; row positions reported by the adapter are used directly as
     * indexes into it.
     */
    List<JsonStockCountDetailInfoObject> mDataset = null;

    /**
     * Runs at construction time, before any lifecycle callback and before a window exists.
     */
    public ActivityInventorySemiFGStockCountDetailInfo() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onDestroy() {
        // The reset happens only while the static field still holds this instance, so a value set
        // by a newer instance is left alone and no destroyed activity stays referenced.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigned before InitControls because the LinearLayoutManager there is built from this
        // field.
        context = this.getApplicationContext();

        // Order matters: SetFullScreen calls requestWindowFeature, which has to precede
        // setContentView, and it inflates the layout that InitControls looks up by id.
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results are handled; a cancelled scan, add or edit leaves the list and
        // mSerialNo unchanged.
        if(requestCode == NEW_REQUEST_CODE && resultCode == RESULT_OK) {
            AddToList(data);
        } else if(requestCode == EDIT_REQUEST_CODE && resultCode == RESULT_OK) {
            UpdateCount(data);
        } else if(requestCode == REQUEST_CODE_QRSCAN && resultCode == RESULT_OK){
            //Get the result from QR Scanner
            mSerialNo = data.getData().toString();
            // The add screen is not opened here; it opens only after the label lookup for the new
            // serial succeeds and the scanned item matches this screen's item.
            new LoadLabelInfoRequest(this).execute();
        }
    }

    @Override
    public void onBackPressed() {
        // Back takes the same path as the toolbar arrow, so unsaved rows trigger the save prompt
        // instead of being dropped silently.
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
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            // The save action submits the current rows immediately, without a confirmation.
            case R.id.action_save:
                Save();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void SetFullScreen() {
        // Remove notification bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Hides the status bar at window level; the system UI flags below also hide the navigation
        // bar.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_inventory_stockcount_detail_info);

        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        // IMMERSIVE keeps the bars hidden until the user swipes from an edge, and that swipe
        // clears the FULLSCREEN bit that the listener watches.
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // This work only for android 4.4+
        if (currentApiVersion >= android.os.Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);

            // Hide the system bars again whenever they become visible
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // The FULLSCREEN bit drops to zero when the bars become visible, and
                            // that is the only case in which the flags are applied again.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView.setSystemUiVisibility(flags);
                            }
                        }
                    });
        }
    }

    private void InitControls() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Routes the up arrow through GoBack(true) so that it behaves exactly like the back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoBack(true);
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);
        // Declares the RecyclerView's size independent of its content; it still gets a brand-new
        // adapter on every change through InitAdapter.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        _itemCode = (TextView) findViewById(R.id.lbl_item_code);
        _itemDesc = (TextView) findViewById(R.id.lbl_item_description);
        _lblAlert = (TextView) findViewById(R.id.lbl_alert);
        lblEmpty = (LinearLayout) findViewById(R.id.empty_view);

        _btnAddCount = (Button) findViewById(R.id.btn_addcount);
        // Adding a count always starts with a scan; LaunchAddCountScreen is reached only through
        // the label check or the first-load auto-launch.
        _btnAddCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PromptQrScanner();
            }
        });

        hideSoftKeyboard();
    }

    private void InitData() {
        Bundle extras = getIntent().getExtras();
        // Keys missing from the bundle come back as null; an empty or null serialNo means the add
        // screen is not opened automatically after loading.
        mDetailId = extras.getString("detailId");
        mItemId = extras.getString("itemId");
        mItemCode = extras.getString("itemCode");
        mItemDesc = extras.getString("itemDescription");
        mSerialNo = extras.getString("serialNo");
        mUomId = extras.getString("uomId");
        mUomId2 = extras.getString("uomId2");

        _itemCode.setText(mItemCode);
        _itemDesc.setText(mItemDesc);

        this.setTitle("Stock Count Info");

        // Starts empty, and no adapter is attached until InitAdapter first runs, which happens
        // after a successful load or after a list change.
        mDataset = new ArrayList<>();

        // Runs asynchronously; its success callback replaces this list with the server rows.
        new LoadStockCountInfoRequest(this).execute();
    }

    /**
     * Builds a fresh adapter over mDataset after each change instead of notifying the old one, so
     * every position handed to the two callbacks matches the current list index.
     */
    private void InitAdapter(){
        mAdapter = new StockCountDetailInfoRecyclerViewAdapter(
                mDataset,
                this,
                (obj, position) -> LaunchEditCountScreen(obj, position),
                (obj, position) -> new AlertDialog.Builder(ActivityInventorySemiFGStockCountDetailInfo.this)
                        .setIcon(R.drawable.ic_delete)
                        .setTitle(getString(R.string.remove_count))
                        .setMessage(getString(R.string.confirm_remove_selected_count))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // RemoveCount only updates the list and the change flag, so
                                    // the adapter is rebuilt right after it to drop the row from
                                    // the view.
                                    RemoveCount(position);
                                    InitAdapter();
                                } catch (Exception ex) {
                                    // Ignore
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.no), null)
                        .show()
        );
        mRecyclerView.setAdapter(mAdapter);

        // Shows the empty placeholder when no rows are left, for example after the last row has
        // been removed.
        if (mDataset.size() > 0) {
            lblEmpty.setVisibility(View.GONE);
        } else {
            lblEmpty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Not cancelable, so the user has to choose; "yes" runs Save, which closes the screen only
     * when the POST succeeds, and "no" closes it with RESULT_CANCELED and discards the rows.
     */
    private void PromptSaveDialog(final Intent data) {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_save_dark_blue)
                .setCancelable(false)
                .setTitle(getString(R.string.unsaved_changes))
                .setMessage(getString(R.string.unsaved_changes_desc))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Save();
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityInventorySemiFGStockCountDetailInfo.this.setResult(RESULT_CANCELED, data);
                        ActivityInventorySemiFGStockCountDetailInfo.this.finish();
                    }
                })
                .show();
    }

    // Escapes backslashes and single quotes for use inside a single-quoted JSON value
    private static String escapeValue(String value) {
        // Backslashes are doubled first so that the backslashes added for quotes are not doubled
        // again; for example it's becomes it\'s and C:\x becomes C:\\x, while null stays null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Produces one object per row with unquoted keys and single-quoted values, each followed by a
     * comma; two rows give "[{...},{...},]" and an empty list gives "[]".
     */
    private void Save() {
        String detailStr = "";
        for (JsonStockCountDetailInfoObject obj : mDataset) {
            detailStr += "{" +
                    "detailId   : '" + escapeValue(obj.detailId) + "'," +
                    "quantity   : '" + obj.quantity + "'," +
                    "uomId      : '" + escapeValue(obj.uomId) + "',";

            // The second quantity and unit are written only for rows that have a second unit id;
            // other rows carry no quantity2 or uomId2 key at all.
            if(!HelperString.IsNullOrEmpty(obj.uomId2)) {
                detailStr += "quantity2  : '" + obj.quantity2 + "'," +
                        "uomId2      : '" + escapeValue(obj.uomId2) + "',";
            }

            detailStr += "binLocation: '" + escapeValue(obj.binLocation) + "'," +
                    "remarks    : '" + escapeValue(obj.remarks) + "'," +
                    "serialNo   : '" + escapeValue(obj.serialNo) + "'" +
                    "}" +
                    ",";
        }

        // Build data string
        String inputData = "[" + detailStr + "]";

        // Only starts the POST; the activity closes later in onPostSuccess2, or stays open with a
        // toast if the submission fails.
        new SubsmitStockCountRequest(this).execute(inputData);
    }

    /**
     * isDiscard true means the user is leaving: with pending changes it shows the prompt and
     * returns without finishing, otherwise it cancels. isDiscard false is the path taken after a
     * successful submission and returns RESULT_OK; the result intent carries no extras either way.
     */
    private void GoBack(boolean isDiscard) {
        Intent retIntent = new Intent();

        if (isDiscard) {
            if (hasChanges) {
                PromptSaveDialog(retIntent);
                return;
            } else {
                setResult(RESULT_CANCELED, retIntent);
            }
        } else {
            setResult(RESULT_OK, retIntent);
        }

        finish();
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Without a focused view there is no window token to pass, so nothing is done.
        if(getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void PromptQrScanner() {
        Intent addCountIntent = new Intent(this, ActivityQRScanner.class);
        startActivityForResult(addCountIntent, REQUEST_CODE_QRSCAN);
    }

    /**
     * Every row must have a non-null serialNo, since equals is called on it; the loop keeps going
     * after a match, but the outcome is the same.
     */
    private boolean PreCheckSameSerialNo() {
        Boolean isSameSerial = false;

        for (JsonStockCountDetailInfoObject obj : mDataset) {
            if (obj.serialNo.equals(mSerialNo)) {
                isSameSerial = true;
            }
        }

        if (isSameSerial) {
            // A duplicate blocks the add screen and keeps the list as it is.
            DialogUtils.toast(context, Utils.Message.WARNING, "The same Serial Number [" + mSerialNo + "] is already in the list.", Toast.LENGTH_LONG);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reached after a label check or on first load, and either way mSerialNo holds the serial to
     * add; mode "1" marks a new row.
     */
    private void LaunchAddCountScreen() {
        if(!PreCheckSameSerialNo()){
            return;
        }

        // The UOM ids passed on come from the latest label lookup, or from the extras when no scan
        // has happened yet.
        Intent addCountIntent = new Intent(this, ActivityInventorySemiFGStockCountDetailAddCount.class);
        Bundle iBundle = new Bundle();
        iBundle.putString("mode", "1");
        iBundle.putString("itemId", mItemId);
        iBundle.putString("itemCode", mItemCode);
        iBundle.putString("itemDescription", mItemDesc);
        iBundle.putString("serialNo", mSerialNo);
        iBundle.putString("uomId", mUomId);
        iBundle.putString("uomId2", mUomId2);
        addCountIntent.putExtras(iBundle);

        startActivityForResult(addCountIntent, NEW_REQUEST_CODE);
    }

    /**
     * Mode "2" plus rowNo lets UpdateCount write the returned values back into the same mDataset
     * index.
     */
    private void LaunchEditCountScreen(final JsonStockCountDetailInfoObject obj, int rowNo) {
        Intent editCountIntent = new Intent(this, ActivityInventorySemiFGStockCountDetailAddCount.class);
        Bundle iBundle = new Bundle();
        iBundle.putString("mode", "2");
        iBundle.putInt("rowNo", rowNo);
        iBundle.putString("itemId", mItemId);
        iBundle.putString("itemCode", mItemCode);
        iBundle.putString("itemDescription", mItemDesc);
        iBundle.putString("binLocation", obj.binLocation);
        iBundle.putString("remarks", obj.remarks);
        iBundle.putString("serialNo", obj.serialNo);
        iBundle.putDouble("quantity", obj.quantity);
        iBundle.putDouble("quantity", obj.quantity);
        iBundle.putString("uomId", obj.uomId);
        iBundle.putDouble("quantity2", obj.quantity2);
        iBundle.putString("uomId2", obj.uomId2);
        editCountIntent.putExtras(iBundle);

        startActivityForResult(editCountIntent, EDIT_REQUEST_CODE);
    }

    /**
     * Missing quantities default to 0; every new row takes this screen's mDetailId, whatever the
     * add screen returned.
     */
    private void AddToList(Intent data) {
        double quantity = data.getDoubleExtra("quantity", 0);
        String uomId = data.getStringExtra("uomId");
        String uomName = data.getStringExtra("uomName");
        double quantity2 = data.getDoubleExtra("quantity2", 0);
        String uomId2 = data.getStringExtra("uomId2");
        String uomName2 = data.getStringExtra("uomName2");
        String binLocation = data.getStringExtra("binLocation");
        String remarks = data.getStringExtra("remarks");
        String serialNo = data.getStringExtra("serialNo");

        JsonStockCountDetailInfoObject newObj = new JsonStockCountDetailInfoObject();
        newObj.binLocation = binLocation;
        newObj.remarks = remarks;
        newObj.quantity = quantity;
        newObj.uomId = uomId;
        newObj.uomName = uomName;
        newObj.detailId = mDetailId;
        newObj.serialNo = serialNo;

        // The second-unit fields are left unset unless the add screen returned a non-empty uomId2.
        if(!HelperString.IsNullOrEmpty(uomId2)) {
            newObj.quantity2 = quantity2;
            newObj.uomId2 = uomId2;
            newObj.uomName2 = uomName2;
        }

        mDataset.add(newObj);

        InitAdapter();

        ShowChangesAlert();
    }

    private void UpdateCount(Intent data) {
        // Defaults to row 0 when the extra is missing, so the edit result has to carry the rowNo
        // it was given.
        final int rowNo = data.getIntExtra("rowNo", 0);
        double quantity = data.getDoubleExtra("quantity", 0);
        String uomId = data.getStringExtra("uomId");
        String uomName = data.getStringExtra("uomName");
        double quantity2 = data.getDoubleExtra("quantity2", 0);
        String uomId2 = data.getStringExtra("uomId2");
        String uomName2 = data.getStringExtra("uomName2");
        String binLocation = data.getStringExtra("binLocation");
        String remarks = data.getStringExtra("remarks");
        String serialNo = data.getStringExtra("serialNo");

        // Edits the row object in place; the set call stores the same object back at the same
        // index.
        JsonStockCountDetailInfoObject existingObj = mDataset.get(rowNo);
        existingObj.binLocation = binLocation;
        existingObj.remarks = remarks;
        existingObj.quantity = quantity;
        existingObj.uomId = uomId;
        existingObj.uomName = uomName;
        existingObj.detailId = mDetailId;
        existingObj.serialNo = serialNo;

        // With an empty uomId2 the row keeps its earlier second-unit values rather than having
        // them cleared.
        if(!HelperString.IsNullOrEmpty(uomId2)) {
            existingObj.quantity2 = quantity2;
            existingObj.uomId2 = uomId2;
            existingObj.uomName2 = uomName2;
        }

        mDataset.set(rowNo, existingObj);

        InitAdapter();

        ShowChangesAlert();
    }

    /**
     * Does not refresh the view; the delete callback rebuilds the adapter after calling this.
     */
    private void RemoveCount(int rowNo) {
        // Remove from list
        mDataset.remove(rowNo);

        ShowChangesAlert();
    }

    /**
     * Marks the screen dirty and shows the banner; later saves and reloads never hide it.
     */
    private void ShowChangesAlert(){
        hasChanges = true;
        _lblAlert.setVisibility(View.VISIBLE);
    }

    /**
     * Called from the request's worker thread, so the list swap and the adapter work are posted to
     * the UI thread.
     */
    private void onPostSuccess1(final List<JsonStockCountDetailInfoObject> resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Copied because Arrays.asList returns a fixed-size list, on which the add and
                // remove calls elsewhere would throw UnsupportedOperationException.
                mDataset = new ArrayList<>(resObj);

                // mDataset is assigned before this launch so the duplicate check runs against the
                // rows just loaded from the server.
                if(!HelperString.IsNullOrEmpty(mSerialNo) && isFirstLoad) {
                    isFirstLoad = false;
                    LaunchAddCountScreen();
                }

                InitAdapter();
            }
        });
    }

    private void onPostFailure1(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // resObj can be null when the error body parses to nothing, and the toast then
                // shows the text null.
                String message = resObj != null ? resObj.message : null;
                Log.e(TAG, String.valueOf(message));
                Toast.makeText(context, getString(R.string.failed_to_load_count_listing) + "\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Receives an exception message, which can itself be null.
     */
    private void onPostFailure1(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.failed_to_load_count_listing) + "\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostSuccess2() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, getString(R.string.stock_count_submitted_successfully), Toast.LENGTH_LONG).show();
                // GoBack(false) returns RESULT_OK and finishes without looking at hasChanges.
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
     * Takes the label lookup that follows a QR scan and decides whether the scanned serial may be
     * added to this item.
     */
    private void onPostSuccess3(final JsonLabelObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The UOM fields are overwritten before the item check, so a scan that does not
                // match still replaces the units passed to later add screens.
                mUomId = resObj.uomId;
                mUomName = resObj.uomName;
                mUomId2 = HelperString.IsNullOrEmpty(resObj.uomId2) ? "" : resObj.uomId2;
                mUomName2 = !HelperString.IsNullOrEmpty(resObj.uomName2) ? resObj.uomName2 : "";

                // Compares the label's product id with the item id from the extras; a null
                // semiFinishedProductId would throw here.
                if(!resObj.semiFinishedProductId.equals(mItemId)){
                    DialogUtils.toast(context, Utils.Message.WARNING, "Invalid item! The item scanned does not match with the item on screen.", Toast.LENGTH_LONG);
                } else {
                    // Successfully checked
                    LaunchAddCountScreen();
                }

            }
        });
    }

    /**
     * Same handling as the load failures, but with the loading_failed message.
     */
    private void onPostFailure3(final JsonErrorObject resObj) {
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
     * Called with an exception message or with the fixed "Empty response" text when the label body
     * parses to null.
     */
    private void onPostFailure3(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Requests
    private class LoadStockCountInfoRequest extends AsyncTask<String, String, String> {

        /**
         * Field initialisers run before the constructor body, so these read the static context as
         * it was before this request replaced it.
         */
        HelperPrefs prefs = new HelperPrefs(context);
        /**
         * The detail id is appended as the final path segment of the listing URL.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "semifgstockcount/info/list/" + mDetailId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.loading_count_list) + " ...";

        private ProgressDialog dialog;

        /**
         * Points the static context at the activity so the ProgressDialog is created with an
         * activity window.
         */
        public LoadStockCountInfoRequest(ActivityInventorySemiFGStockCountDetailInfo msActivity) {
            context = msActivity;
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
        protected void onPostExecute(final String result) {
            // Dismissing on a destroyed activity is skipped, since that dialog's window no longer
            // exists.
            if (!isDestroyed() && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }

        /**
         * Sends the GET with the stored token and routes the result by status: 200 goes to
         * onPostSuccess1, any other status to onPostFailure1 with the parsed error body.
         * Exceptions go to the string overload, and null is always returned because the callbacks
         * carry the outcome.
         */
        @Override
        protected String doInBackground(String... objects) {
            HttpClient client = new DefaultHttpClient();
            try
            {
                HttpGet get = new HttpGet(SERVER_URL);
                get.setHeader("Authorization", "basic " + TOKEN);
                get.setHeader("Content-Type", "application/json");
                HttpResponse response = client.execute(get);
                HttpEntity entity = response.getEntity();

                StatusLine statusLine = response.getStatusLine();
                InputStream inputStream = entity.getContent();
                try {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

                Gson gson = new GsonBuilder().create();
                if (statusLine.getStatusCode() == 200) {
                    // A body that parses to null makes Arrays.asList throw, and the exception
                    // handler reports it as a load failure.
                    JsonStockCountDetailInfoObject[] data = gson.fromJson(inputStreamReader, JsonStockCountDetailInfoObject[].class);
                    List<JsonStockCountDetailInfoObject> dataList = Arrays.asList(data);
                    onPostSuccess1(dataList);
                } else {
                    JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure1(resObj);
                }

                } finally {
                    // Closed in an inner finally so the stream is released even when parsing
                    // throws.
                    inputStream.close();
                }
            }
            catch (Exception ex) {
                onPostFailure1(ex.getMessage());
            } finally {
                // Shuts the client down on every path, because each request creates its own
                // DefaultHttpClient.
                client.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    private class SubsmitStockCountRequest extends AsyncTask<String, String, String> {

        HelperPrefs prefs = new HelperPrefs(context);
        /**
         * Posts to a fixed endpoint; the body comes entirely from Save.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "semifgstockcount/mobilecount";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.submitting_stock_count) + " ...";

        private ProgressDialog dialog;

        /**
         * Same context handover as the load request, so the submit dialog also belongs to the
         * activity.
         */
        public SubsmitStockCountRequest(ActivityInventorySemiFGStockCountDetailInfo msActivity) {
            context = msActivity;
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
        protected void onPostExecute(final String result) {
            if (!isDestroyed() && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }

        /**
         * Posts the string from Save as the body; only a 200 status counts as success, and any
         * other status or exception leaves the rows in place for another attempt.
         */
        @Override
        protected String doInBackground(String... objects) {
            HttpClient httpClient = new DefaultHttpClient();
            try
            {
                // Initialize Http Variable
                HttpPost httppost;
                ByteArrayEntity se;

                // Init Http Request
                httppost = new HttpPost(SERVER_URL);

                httppost.setHeader("Authorization", "basic " + this.TOKEN);
                httppost.setHeader("Content-Type","application/json");

                // objects[0] is the array string built by Save, sent as UTF-8 bytes.
                se = new ByteArrayEntity(objects[0].getBytes("UTF8"));

                // Set request body
                httppost.setEntity(se);

                // Get Entity
                HttpResponse response = httpClient.execute(httppost);
                // On a 200 status the response body is never parsed; only the status decides
                // success.
                HttpEntity resEntity = response.getEntity();

                // Get Status
                final StatusLine statusLine = response.getStatusLine();

                // Init Streams
                InputStream inputStream = resEntity.getContent();
                try {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

                // Init Gson
                Gson gson = new GsonBuilder().create();

                // Check Results
                if (statusLine.getStatusCode() == 200)
                {
                    // Call Post Success
                    onPostSuccess2();
                } else {
                    // Any non-200 status is expected to carry an error object; it is shown through
                    // onPostFailure2.
                    JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure2(resObj);
                }

                } finally {
                    // Close Stream
                    inputStream.close();
                }
            }
            catch (Exception ex) {
                // Log error
                onPostFailure2(ex.getMessage());
            } finally {
                // Released whatever the outcome, as in the load request.
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    /**
     * Looks up the label for the serial just scanned, so the scanned item can be checked before
     * the add screen opens.
     */
    private class LoadLabelInfoRequest extends AsyncTask<String, String, String> {

        HelperPrefs prefs = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "labels/semifg/labelinfo/";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = "Checking Label Info...";

        private ProgressDialog dialog;

        /**
         * Same context handover as the other two requests.
         */
        public LoadLabelInfoRequest(ActivityInventorySemiFGStockCountDetailInfo msActivity) {
            context = msActivity;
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
        protected void onPostExecute(final String result) {
            if (!isDestroyed() && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }

        /**
         * Posts the current mSerialNo and reports through onPostSuccess3 or the two onPostFailure3
         * overloads; it reads the field at run time, so it uses whatever serial onActivityResult
         * stored just before execute.
         */
        @Override
        protected String doInBackground(String... objects) {
            HttpClient client = new DefaultHttpClient();
            try
            {
                HttpPost post = new HttpPost(SERVER_URL);
                post.setHeader("Authorization", "basic " + TOKEN);
                post.setHeader("Content-Type", "application/json");

                // The serial is escaped the same way as the values in Save, so a quote inside it
                // cannot end the single-quoted value.
                String strData = "{ serialNo: '" + escapeValue(mSerialNo) + "' }";
                post.setEntity(new ByteArrayEntity(strData.getBytes("UTF8")));

                HttpResponse response = client.execute(post);
                HttpEntity entity = response.getEntity();

                StatusLine statusLine = response.getStatusLine();
                InputStream inputStream = entity.getContent();
                try {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

                Gson gson = new GsonBuilder().create();
                if (statusLine.getStatusCode() == 200) {
                    JsonLabelObject data = gson.fromJson(inputStreamReader, JsonLabelObject.class);
                    // A null parse result is reported as a failure instead of reaching
                    // onPostSuccess3, which dereferences the label object.
                    if (data != null) onPostSuccess3(data);
                    else onPostFailure3("Empty response");
                } else {
                    JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure3(resObj);
                }

                } finally {
                    inputStream.close();
                }
            }
            catch (Exception ex) {
                onPostFailure3(ex.getMessage());
            } finally {
                // Shuts the client down on every path, as in the other two requests.
                client.getConnectionManager().shutdown();
            }
            return null;
        }
    }
}
