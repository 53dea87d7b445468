/*
 * Shows and edits the stock-count entries recorded against one item detail, then posts them back
 * to the server. onCreate builds the screen and starts a GET that fills mDataset. Entries are
 * added only after a QR scan: the scanned serial goes to a label lookup, and if the label's
 * product matches the item on screen the add screen opens. Results from the add and edit screens
 * change mDataset in place, rebuild the adapter and set hasChanges. Save serialises the whole list
 * and POSTs it. All three request tasks report back through runOnUiThread and share the static
 * context field.
 */
package rms.printdaily.com.recipeapp.activity.inventory.fg.stockcount;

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

public class ActivityInventoryProductStockCountDetailInfo extends AppCompatActivity {

    private static final String TAG = "ProductStkCntDetInfo";

    RecyclerView                                        mRecyclerView           = null;
    /**
     * Replaced with a new instance by InitAdapter each time the list changes, rather than being
     * notified of single changes.
     */
    StockCountDetailInfoRecyclerViewAdapter             mAdapter                = null;
    TextView                                            _itemCode               = null;
    TextView                                            _itemDesc               = null;
    /**
     * Made visible by ShowChangesAlert after the first local change; no shown code hides it again.
     */
    TextView                                            _lblAlert               = null;
    Button                                              _btnAddCount            = null;
    /**
     * Shown only when mDataset is empty at the moment InitAdapter runs.
     */
    LinearLayout                                        lblEmpty;

    /**
     * Used for toasts, ProgressDialogs and string lookups by the request tasks and their
     * callbacks, so it must hold an activity whenever a dialog is created.
     */
    private static Context                              context;
    /**
     * The three request codes let onActivityResult tell apart returns from the add screen, the
     * edit screen and the QR scanner.
     */
    private static int NEW_REQUEST_CODE                                         = 1;
    private static int EDIT_REQUEST_CODE                                        = 2;
    private static int REQUEST_CODE_QRSCAN                                      = 3;
    private int currentApiVersion;
    /**
     * Kept as a field so the system UI visibility listener can reapply the same flag set later.
     */
    private int flags;

    // ------------------------//
    //          Params         //
    // ----------------------- //
    boolean                                             hasChanges              = false;
    /**
     * Makes the automatic jump to the add screen after loading happen on the first successful load
     * only.
     */
    boolean                                             isFirstLoad             = true;
    /**
     * Read from the extras; appended to the load URL and copied into every entry that is added or
     * edited.
     */
    String                                              mDetailId               = "";
    String                                              mItemId                 = "";
    String                                              mItemCode               = "";
    String                                              mItemDesc               = "";
    /**
     * Starts as the serial from the extras and is replaced by each QR scan; both the duplicate
     * check and the label lookup use the current value.
     */
    String                                              mSerialNo               = "";
    /**
     * mUomId and mUomId2 come from the extras, and all four unit fields are overwritten by a
     * successful label lookup before the add screen opens.
     */
    String                                              mUomId                  = "";
    String                                              mUomName                = "";
    String                                              mUomId2                 = "";
    String                                              mUomName2               = "";
    /**
     * The working list behind the adapter and the source of the Save payload; a successful load
     * replaces it wholesale.
     */
    List<JsonStockCountDetailInfoObject>                mDataset                = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This static field is later overwritten with the activity itself by each request's
        // constructor, and put back in onDestroy.
        context = getApplicationContext();
        // SetFullScreen calls setContentView, so it has to run before InitControls looks up views,
        // and InitData writes into those views.
        SetFullScreen();
        InitControls();
        InitData();
    }

    public ActivityInventoryProductStockCountDetailInfo() {
        // Runs when the instance is built, before onCreate and before any resources are loaded.
        HelperLocale.updateConfig(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK returns are handled; a cancelled add, edit or scan leaves the list and
        // the fields untouched.
        if(requestCode == NEW_REQUEST_CODE && resultCode == RESULT_OK){
            AddToList(data);
        }
        else if(requestCode == EDIT_REQUEST_CODE && resultCode == RESULT_OK){
            UpdateCount(data);
        }
        else if(requestCode == REQUEST_CODE_QRSCAN && resultCode == RESULT_OK){
            // The scanner's result Uri, as text, becomes the serial; the label lookup then decides
            // whether the add screen opens.
            mSerialNo = data.getData().toString();
            new LoadLabelInfoRequest(this).execute();
        }
    }

    @Override
    public void onBackPressed(){
        // Routed through GoBack(true) so unsaved changes trigger the save prompt instead of
        // closing at once.
        GoBack(true);
    }

    @Override
    protected void onDestroy() {
        // Resets the shared field only while it still points at this instance, so another activity
        // stored there is left alone.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_inventory_stockcount_detail_info, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Save is handled here and returns true; every other item, including home, falls through
        // to the superclass.
        switch(id){
            case R.id.action_save:
                Save();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void SetFullScreen(){
        // Android requires window features to be requested before setContentView, which is why the
        // content view is set here and not in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_inventory_stockcount_detail_info);

        //Hide Navigation Bar
        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        // Immersive flags need API 19 or later; older devices keep only the no-title fullscreen
        // window.
        if(currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);

            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                public void onSystemUiVisibilityChange(int visibility) {
                    // When the system clears the fullscreen bit, for example after the user swipes
                    // the bars in, the stored flags are applied again to re-hide them.
                    if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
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
        // The toolbar's up arrow takes the same path as the back button, including the
        // unsaved-changes prompt.
        toolbar.setNavigationOnClickListener(v -> {
            GoBack(true);
        });

        mRecyclerView = findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        // At this point context still holds the application context set in onCreate.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        _itemCode = findViewById(R.id.lbl_item_code);
        _itemDesc = findViewById(R.id.lbl_item_description);
        _lblAlert = findViewById(R.id.lbl_alert);
        lblEmpty = findViewById(R.id.empty_view);
        _btnAddCount = findViewById(R.id.btn_addcount);
        // The add button never opens the add screen directly; it starts a scan, and adding happens
        // only after the label check passes.
        _btnAddCount.setOnClickListener(v -> {
            PromptQrScanner();
        });
        hideSoftKeyboard();
    }

    private void InitData(){
        // Expects extras to be present; any missing key comes back as null and flows into the
        // labels and request fields.
        Bundle bundle = getIntent().getExtras();
        mDetailId = bundle.getString("detailId");
        mItemId = bundle.getString("itemId");
        mItemCode = bundle.getString("itemCode");
        mItemDesc = bundle.getString("itemDescription");
        mSerialNo = bundle.getString("serialNo");
        mUomId = bundle.getString("uomId");
        mUomId2 = bundle.getString("uomId2");

        _itemCode.setText(mItemCode);
        _itemDesc.setText((mItemDesc));

        setTitle(getString(R.string.stock_count_info));

        // An empty list is in place before the load finishes; the adapter is attached only when
        // the load succeeds.
        mDataset = new ArrayList<>();
        new LoadStockCountInfoRequest(this).execute();
    }

    private void InitAdapter(){
        // The first callback opens the edit screen for a row; the second asks for confirmation
        // before removing it.
        mAdapter = new StockCountDetailInfoRecyclerViewAdapter(mDataset, ActivityInventoryProductStockCountDetailInfo.this, (object, position) -> {
            LaunchEditCountScreen(object, position);
        },
        (object, position) -> {
            new AlertDialog.Builder(ActivityInventoryProductStockCountDetailInfo.this)
                    .setIcon(R.drawable.ic_delete)
                    .setTitle(getString(R.string.remove_count))
                    .setMessage(getString(R.string.confirm_remove_selected_count))
                    .setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try{
                                        // The adapter is rebuilt after removal so later row
                                        // positions match the shortened list.
                                        RemoveCount(position);
                                        InitAdapter();
                                    }
                                    catch(Exception e){}
                                }
                            })
                    .setNegativeButton(getString(R.string.no), null).show();
        });

        mRecyclerView.setAdapter(mAdapter);

        if(mDataset.size() > 0) {
            lblEmpty.setVisibility(View.GONE);
        }
        else {
            lblEmpty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The dialog cannot be dismissed without a choice. Yes calls Save, which closes the screen
     * only if submission succeeds. No returns RESULT_CANCELED and drops the local edits.
     */
    private void PromptSaveDialog(final Intent resultIntent){
        new android.app.AlertDialog.Builder(ActivityInventoryProductStockCountDetailInfo.this)
                .setIcon(R.drawable.ic_save_dark_blue)
                .setCancelable(false)
                .setTitle(getString(R.string.unsaved_changes))
                .setMessage(getString(R.string.unsaved_changes_desc))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int id){
                        Save();
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int id){
                        setResult(RESULT_CANCELED, resultIntent);
                        finish();
                    }
                }).show();
    }

    // Escapes a value for use inside a single-quoted JSON string
    private static String EscapeJson(String value){
        // Backslashes are doubled before quotes are escaped, so the backslash added in front of a
        // quote is not doubled again: a'b\c becomes a\'b\\c.
        if(value == null) return null;
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Builds one single-quoted object per entry and wraps them in brackets. Padding spaces aside,
     * an entry with detailId D1, quantity 5, uomId U1, no second unit, bin B, null remarks and
     * serial S yields
     * [{detailId:'D1',quantity:'5.0',uomId:'U1',binLocation:'B',remarks:'null',serialNo:'S'},]. A
     * null value prints as null through concatenation, and an empty list sends [].
     */
    private void Save(){
        String jsonString = "";
        for(JsonStockCountDetailInfoObject object : mDataset){
            jsonString += "{detailId   : '" + EscapeJson(object.detailId) + "'," +
                          "quantity   : '" + object.quantity + "'," +
                          "uomId      : '" + EscapeJson(object.uomId) + "',";

            // The second quantity and unit are written only for entries that have a second unit.
            if(!HelperString.IsNullOrEmpty(object.uomId2)) {
                jsonString += "quantity2  : '" + object.quantity2 + "'," +
                              "uomId2      : '" + EscapeJson(object.uomId2) + "',";
            }

            jsonString += "binLocation: '" + EscapeJson(object.binLocation) + "'," +
                          "remarks    : '" + EscapeJson(object.remarks) + "'," +
                          "serialNo   : '" + EscapeJson(object.serialNo) + "'},";
        }
        jsonString = "[" + jsonString + "]";

        // Runs asynchronously; a 200 reply finishes the activity with RESULT_OK through
        // onPostSuccess2.
        new SubsmitStockCountRequest(this).execute(jsonString);
    }

    /**
     * With isDiscard true and changes pending, this only shows the prompt and returns without
     * finishing. Without changes it finishes with RESULT_CANCELED. With false, used after a
     * successful submit, it finishes with RESULT_OK. The result intent never carries extras.
     */
    private void GoBack(boolean isDiscard){
        final Intent resultIntent = new Intent();

        if(isDiscard) {
            if(hasChanges) {
                PromptSaveDialog(resultIntent);
                return;
            }
            setResult(RESULT_CANCELED, resultIntent);
        }
        else {
            setResult(RESULT_OK, resultIntent);
        }
        finish();
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Only acts when some view has focus, since the window token comes from that view.
        if(getCurrentFocus()!=null)
            imm.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(), 0
            );
    }

    private void PromptQrScanner() {
        Intent intent = new Intent(ActivityInventoryProductStockCountDetailInfo.this, ActivityQRScanner.class);
        startActivityForResult(intent, REQUEST_CODE_QRSCAN);
    }

    /**
     * Checks every entry, without stopping early, for the current mSerialNo. With serials A and B
     * in the list and B scanned, it shows the warning and returns false.
     */
    private boolean PreCheckSameSerialNo() {
        Boolean sameSerialNoFound = false;

        for (JsonStockCountDetailInfoObject object : mDataset) {
            if (object.serialNo.equals(mSerialNo)) {
                sameSerialNoFound = true;
            }
        }

        if (sameSerialNoFound) {
            DialogUtils.toast(context, Utils.Message.WARNING, "The same Serial Number [" + mSerialNo + "] is already in the list.", Toast.LENGTH_LONG);
            return false;
        }
        return true;
    }

    private void LaunchAddCountScreen() {
        // Both the first-load path and the scan path come through this guard, so a serial already
        // in the list never reaches the add screen.
        if(!PreCheckSameSerialNo()) return;

        Intent intent = new Intent(ActivityInventoryProductStockCountDetailInfo.this, ActivityInventoryProductStockCountDetailAddCount.class);

        final Bundle bundle = new Bundle();
        // The add screen receives the current serial and units, which may have just been replaced
        // by a label lookup.
        bundle.putString("mode", "1");  // 1 - ADD , 2 - EDIT
        bundle.putString("itemId", mItemId);
        bundle.putString("itemCode", mItemCode);
        bundle.putString("itemDescription", mItemDesc);
        bundle.putString("serialNo", mSerialNo);
        bundle.putString("uomId", mUomId);
        bundle.putString("uomId2", mUomId2);
        intent.putExtras(bundle);

        startActivityForResult(intent, NEW_REQUEST_CODE);
    }

    private void LaunchEditCountScreen(final JsonStockCountDetailInfoObject obj, int position){
        Intent intent = new Intent(ActivityInventoryProductStockCountDetailInfo.this, ActivityInventoryProductStockCountDetailAddCount.class);

        final Bundle bundle = new Bundle();
        bundle.putString("mode", "2");  // 1 - ADD , 2 - EDIT
        // The row index goes out and comes back in the result so UpdateCount can write into the
        // same entry.
        bundle.putInt("rowNo", position);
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

    private void AddToList(Intent data){
        // Missing numeric extras fall back to 0, and missing strings to null.
        double quantity = data.getDoubleExtra("quantity", 0);
        String uomId = data.getStringExtra("uomId");
        String uomName = data.getStringExtra("uomName");
        double quantity2 = data.getDoubleExtra("quantity2", 0);
        String uomId2 = data.getStringExtra("uomId2");
        String uomName2 = data.getStringExtra("uomName2");
        String bin = data.getStringExtra("binLocation");
        String remarks = data.getStringExtra("remarks");
        String serialNo = data.getStringExtra("serialNo");

        JsonStockCountDetailInfoObject newObj = new JsonStockCountDetailInfoObject();
        newObj.binLocation = bin;
        newObj.remarks = remarks;
        newObj.quantity = quantity;
        newObj.uomId = uomId;
        newObj.uomName = uomName;
        newObj.detailId = mDetailId;
        newObj.serialNo = serialNo;

        // Without a second unit in the result, the new entry keeps the object's default values for
        // those fields.
        if(!HelperString.IsNullOrEmpty(uomId2)) {
            newObj.quantity2 = quantity2;
            newObj.uomId2 = uomId2;
            newObj.uomName2 = uomName2;
        }

        mDataset.add(newObj);

        InitAdapter();
        ShowChangesAlert();
    }

    private void UpdateCount(Intent data){
        // Defaults to 0 when the result carries no row index.
        int rowNo = data.getIntExtra("rowNo", 0);
        double quantity = data.getDoubleExtra("quantity", 0);
        String uomId = data.getStringExtra("uomId");
        String uomName = data.getStringExtra("uomName");
        double quantity2 = data.getDoubleExtra("quantity2", 0);
        String uomId2 = data.getStringExtra("uomId2");
        String uomName2 = data.getStringExtra("uomName2");
        String bin = data.getStringExtra("binLocation");
        String remarks = data.getStringExtra("remarks");
        String serialNo = data.getStringExtra("serialNo");

        // The entry is changed in place, so the later set stores the same reference back at that
        // index.
        JsonStockCountDetailInfoObject newObj = mDataset.get(rowNo);
        newObj.binLocation = bin;
        newObj.remarks = remarks;
        newObj.quantity = quantity;
        newObj.uomId = uomId;
        newObj.uomName = uomName;
        newObj.detailId = mDetailId;
        newObj.serialNo = serialNo;

        // When the result has no second unit, the entry keeps whatever second-unit values it
        // already had.
        if(!HelperString.IsNullOrEmpty(uomId2)) {
            newObj.quantity2 = quantity2;
            newObj.uomId2 = uomId2;
            newObj.uomName2 = uomName2;
        }

        mDataset.set(rowNo, newObj);

        InitAdapter();
        ShowChangesAlert();
    }

    /**
     * The position comes from the adapter's delete callback; the caller rebuilds the adapter
     * afterwards.
     */
    private void RemoveCount(int position){
        mDataset.remove(position);
        ShowChangesAlert();
    }

    private void ShowChangesAlert(){
        // Every add, edit and removal ends here, which is what makes leaving the screen prompt for
        // saving.
        hasChanges = true;
        _lblAlert.setVisibility(View.VISIBLE);
    }

    // ------------------------//
    //       API Requests      //
    // ----------------------- //

    // LOAD STOCK COUNT DETAIL
    private class LoadStockCountInfoRequest extends AsyncTask<String, String, String>{
        HelperPrefs prefs = new HelperPrefs(context);
        /**
         * Field initialisers run before the constructor body, so this lookup uses context as it
         * was before this task stored itself there.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "productstockcount/info/list/" + mDetailId;
        /**
         * The token is read once, when the task is created, and sent in the Authorization header.
         */
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.loading_count_list) + " ...";
        private ProgressDialog dialog;

        public LoadStockCountInfoRequest(ActivityInventoryProductStockCountDetailInfo activity) {
            context = activity;
            // A ProgressDialog needs an activity context, which is why context is replaced before
            // the dialog is built.
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            // A non-cancelable indeterminate dialog blocks input until onPostExecute dismisses it.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String message) {
            // dismiss the progressdialog
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
        // Results go out through the onPostSuccess1 and onPostFailure1 callbacks, not through the
        // return value, which is always null. On 200 the body is parsed as an array of entries;
        // any other status is parsed as an error object. Any exception becomes a message failure,
        // and the connection manager is shut down in every case.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
                HttpGet httpGet = new HttpGet(SERVER_URL);
                httpGet.setHeader("Authorization", "basic " + TOKEN);
                httpGet.setHeader("Content-Type", "application/json");
                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();

                InputStream is = httpEntity.getContent();
                try {
                InputStreamReader inputStreamReader = new InputStreamReader(is);
                Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == 200) {
                    JsonStockCountDetailInfoObject[] resObj = gson.fromJson(inputStreamReader, JsonStockCountDetailInfoObject[].class);
                    List<JsonStockCountDetailInfoObject> data = Arrays.asList(resObj);
                    onPostSuccess1(data);
                }
                else {
                    JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure1(resObj);
                }
                }
                finally {
                    // The inner finally closes the stream even when parsing throws.
                    is.close();
                }
            }
            catch (Exception e) {
                onPostFailure1(e.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    private void onPostSuccess1(final List<JsonStockCountDetailInfoObject> resObj) {
        runOnUiThread(() -> {
            // Copied into an ArrayList because Arrays.asList returns a fixed-size list, and
            // AddToList and RemoveCount need to add and remove.
            mDataset = new ArrayList<>(resObj);
            // A serial from the extras opens the add screen once, after the loaded entries are
            // already in mDataset, so the duplicate check sees them.
            if(!HelperString.IsNullOrEmpty(mSerialNo)) {
                if(isFirstLoad) {
                    isFirstLoad = false;
                    LaunchAddCountScreen();
                }
            }
            InitAdapter();
        });
    }

    private void onPostFailure1(final JsonErrorObject resObj){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null error object or message shows as null in the log and the toast.
                String message = resObj != null ? resObj.message : null;
                Log.e(TAG, String.valueOf(message));
                Toast.makeText(context, getString(R.string.failed_to_load_count_listing) + "\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure1(final String e){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // String.valueOf turns a null exception message into the text null instead of
                // failing.
                Log.e(TAG, String.valueOf(e));
                Toast.makeText(context, getString(R.string.failed_to_load_count_listing) + "\n" + e, Toast.LENGTH_LONG).show();
            }
        });
    }

    // SUBMIT STOCK COUNT
    private class SubsmitStockCountRequest extends AsyncTask<String, String, String>{
        HelperPrefs prefs = new HelperPrefs(context);
        /**
         * The whole payload goes in the request body; the URL has no per-item part.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "productstockcount/mobilecount";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.submitting_stock_count) + "...";
        private ProgressDialog dialog;

        public SubsmitStockCountRequest(ActivityInventoryProductStockCountDetailInfo activity) {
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
        protected void onPostExecute(final String message) {
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httpPost = new HttpPost(SERVER_URL);
                httpPost.setHeader("Authorization", "basic " + TOKEN);
                httpPost.setHeader("Content-Type", "application/json");
                // The serialised list from Save arrives as params[0] and is sent as UTF-8 bytes.
                httpPost.setEntity(new ByteArrayEntity(params[0].getBytes("UTF8")));
                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();

                InputStream is = httpEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(is);
                Gson gson = new GsonBuilder().create();

                // A 200 reply counts as success without reading the body.
                if (statusLine.getStatusCode() == 200) {
                    onPostSuccess2();
                }
                else {
                    JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure2(resObj);
                }

                is.close();
            }
            catch (Exception e) {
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
                // Passing false skips the hasChanges check and finishes with RESULT_OK.
                GoBack(false);
            }
        });
    }

    private void onPostFailure2(final JsonErrorObject resObj){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same null handling as the load failure, under a submission message.
                String message = resObj != null ? resObj.message : null;
                Log.e(TAG, String.valueOf(message));
                Toast.makeText(context, getString(R.string.submission_failed) + "\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure2(final String e){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(e));
                // Covers network, encoding and parsing exceptions raised in doInBackground.
                Toast.makeText(context, getString(R.string.submission_failed) + "\n" + e, Toast.LENGTH_LONG).show();
            }
        });
    }

    // LOAD LABEL INFO
    private class LoadLabelInfoRequest extends AsyncTask<String, String, String> {
        HelperPrefs prefs = new HelperPrefs(context);
        /**
         * The serial is sent in the POST body, so the URL stays fixed.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "labels/product/labelinfo/";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = "Checking Label Info...";
        private ProgressDialog dialog;

        public LoadLabelInfoRequest(ActivityInventoryProductStockCountDetailInfo activity) {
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
        protected void onPostExecute(final String message) {
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httpPost = new HttpPost(SERVER_URL);
                httpPost.setHeader("Authorization", "basic " + TOKEN);
                httpPost.setHeader("Content-Type", "application/json");

                // The current mSerialNo is read on the background thread when the task runs,
                // escaped the same way as in Save.
                String jsonString = "{ serialNo: '" + EscapeJson(mSerialNo) + "' }";
                httpPost.setEntity(new ByteArrayEntity(jsonString.getBytes("UTF8")));

                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();

                InputStream is = httpEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(is);
                Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == 200) {
                    JsonLabelObject resObj = gson.fromJson(inputStreamReader, JsonLabelObject.class);
                    // Gson returns null for an empty body, which is reported as a failure instead
                    // of reaching onPostSuccess3.
                    if (resObj != null) onPostSuccess3(resObj);
                    else onPostFailure3("Empty response");
                }
                else {
                    JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure3(resObj);
                }

                is.close();
            }
            catch (Exception e) {
                onPostFailure3(e.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    private void onPostSuccess3(final JsonLabelObject resObj) {
        runOnUiThread(() -> {
            // The unit fields are overwritten before the product check, so a mismatched label
            // still replaces them. Empty or null second units are stored as empty strings.
            mUomId = resObj.uomId;
            mUomName = resObj.uomName;
            mUomId2 = HelperString.IsNullOrEmpty(resObj.uomId2) ? "" : resObj.uomId2;
            mUomName2 = HelperString.IsNullOrEmpty(resObj.uomName2) ? "" : resObj.uomName2;

            // Only a label whose productId equals the item on screen opens the add screen, and it
            // still passes the duplicate-serial guard.
            if(!resObj.productId.equals(mItemId)){
                DialogUtils.toast(context, Utils.Message.WARNING,
                        "Invalid item! The item scanned does not match with the item on screen.", Toast.LENGTH_LONG);
            }
            else{
                LaunchAddCountScreen();
            }
        });
    }

    private void onPostFailure3(final JsonErrorObject resObj){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = resObj != null ? resObj.message : null;
                Log.e(TAG, String.valueOf(message));
                // Uses the generic loading-failed message with the server's message appended.
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure3(final String e){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(e));
                // Also receives the literal Empty response message from doInBackground.
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + e, Toast.LENGTH_LONG).show();
            }
        });
    }
}
