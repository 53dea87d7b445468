/*
 * Shows the item lines of one semi-finished-goods stock count document, lets the user filter them,
 * open one for counting by tapping it or scanning its label, and submit the whole count. onCreate
 * sets up the window and views, then InitData reads docId and docNo from the launching intent and
 * starts LoadStockItemListRequest. Its reply either fills mDataset and the adapter or closes the
 * screen when the count is already past editing. A scan goes through ActivityQRScanner, then
 * LoadLabelInfoRequest, and the label's product is matched to a loaded line before the count
 * screen opens. Each AsyncTask makes its HTTP call in doInBackground and reports through the
 * onPostSuccessN/onPostFailureN methods, which move the work to the UI thread with runOnUiThread.
 */
package rms.printdaily.com.recipeapp.activity.inventory.semifg.stockcount;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.ActivityQRScanner;
import rms.printdaily.com.recipeapp.adapter.StockCountDetailRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonLabelObject;
import rms.printdaily.com.recipeapp.object.JsonStockCountDetailObject;
import rms.printdaily.com.recipeapp.object.JsonStockCountObject;

public class ActivityInventorySemiFGStockCountDetailList extends AppCompatActivity implements SearchView.OnQueryTextListener {

    /**
     * Shared by the activity and the three request classes. onCreate sets it to the application
     * context, and each request constructor replaces it with the activity so dialogs and toasts
     * are tied to a window.
     */
    private static Context context;

    /**
     * Request codes that let onActivityResult tell a return from the count screen (1) apart from a
     * return from the scanner (2).
     */
    private static final int SC_REQUEST_CODE = 1;
    private static final int QR_REQUEST_CODE = 2;

    private static final String TAG = "SemiFGStkCntDet";

    private int currentApiVersion;
    /**
     * Kept in a field so the system UI visibility listener can reapply the same immersive flags
     * later.
     */
    private int flags;

    CoordinatorLayout container;
    TextView lblSoNo;
    LinearLayout lblEmpty;
    RecyclerView mRecyclerView = null;
    StockCountDetailRecyclerViewAdapter mAdapter = null;
    /**
     * Stays null until the first list load succeeds; onPostSuccess2 checks this, so a scan made
     * before the list arrives is ignored.
     */
    List<JsonStockCountDetailObject> mDataset = null;

    /**
     * Read from the intent in InitData and built into the load and submit URLs. Those URLs are
     * fixed when a request object is constructed, so mDocId must be set before any request is
     * created.
     */
    String mDocId = "";
    String mDocNo = "";

    /**
     * Calls the locale helper from the constructor, so it runs before onCreate and before any
     * string resource is looked up.
     */
    public ActivityInventorySemiFGStockCountDetailList() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onDestroy() {
        // Only resets the shared context if it still points at this instance, so another live
        // instance's value is not overwritten.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before InitControls, which passes this context to the LinearLayoutManager.
        context = getApplicationContext();

        // The order matters. SetFullScreen calls setContentView, which the findViewById calls in
        // InitControls need, and InitData writes into lblSoNo, which InitControls looks up.
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK from the count screen means a line may have changed, so InitData rereads the
        // extras and fetches the whole list again.
        if (requestCode == SC_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                InitData();
            }
        } else if (requestCode == QR_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // The scanner returns the scanned text as the intent's data URI, and its string
                // form is treated as the label serial number.
                LaunchCountScreen(data.getData().toString());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // System back and the toolbar's up arrow take the same path, so the caller always gets
        // RESULT_OK whichever one is used.
        SaveChanges();
        GoBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_inventory_stockcount_detail_list, menu);

        // Makes this activity the query listener. Both text changes and submits are sent to the
        // adapter's filter.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_search) {
            return true;
        }
        else if (id == R.id.action_scan) {
            LaunchQRScan();

            return true;
        }
        else if (id == R.id.action_submit) {
            FinalSubmit();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // mAdapter is null until the first successful load, so typing before then filters nothing.
        // Returning false leaves the SearchView's default handling in place.
        if (mAdapter != null) {
            mAdapter.getFilter().filter(newText);
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (mAdapter != null) {
            mAdapter.getFilter().filter(query);
        }
        return false;
    }

    private void SetFullScreen() {
        // The no-title feature has to be requested before setContentView below, or the window
        // rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_inventory_stockcount_detail);

        currentApiVersion = Build.VERSION.SDK_INT;

        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;

        // Immersive flags are applied only on API 19 and higher. The listener puts them back
        // whenever the FULLSCREEN bit is cleared, for example when the user swipes the system bars
        // into view.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT){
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

    private void InitControls() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns it
        // here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> {
            SaveChanges();

            GoBack();
        });

        mRecyclerView = findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        container = findViewById(R.id.parent);
        lblSoNo = findViewById(R.id.lbl_so_no);
        lblEmpty = findViewById(R.id.empty_view);
    }

    private void InitData() {
        // The launching intent must carry extras with docId and docNo. The same extras are read
        // again on every reload.
        Bundle b = getIntent().getExtras();

        mDocId = b.getString("docId");
        mDocNo = b.getString("docNo");

        setTitle(getString(R.string.stock_listing));

        lblSoNo.setText("Doc No: " + mDocNo);

        // The request object is created after mDocId is set, so its SERVER_URL field picks up the
        // current document id.
        LoadStockItemListRequest request = new LoadStockItemListRequest(ActivityInventorySemiFGStockCountDetailList.this);
        request.execute();
    }

    private void InitAdapter() {
        // A loaded list with zero lines shows the empty view. The adapter is still replaced, so
        // stale rows from an earlier load disappear.
        if (mDataset.size() == 0) {
            lblEmpty.setVisibility(View.VISIBLE);
        }
        else {
            lblEmpty.setVisibility(View.GONE);
        }

        // A new adapter is built on every load. Tapping a row opens the count screen for that line
        // with no serial number.
        mAdapter = new StockCountDetailRecyclerViewAdapter(mDataset, context, new StockCountDetailRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final JsonStockCountDetailObject item, int position) {
                LaunchCountScreen(item);
            }
        });

        mRecyclerView.setAdapter(mAdapter);
    }

    private void GoBack() {
        // Always reports RESULT_OK with an empty intent, whether the user backed out or the count
        // was submitted or already closed.
        setResult(Activity.RESULT_OK, new Intent());

        finish();
    }

    private void LaunchQRScan() {
        Intent i = new Intent(ActivityInventorySemiFGStockCountDetailList.this, ActivityQRScanner.class);
        startActivityForResult(i, QR_REQUEST_CODE);
    }

    private void LaunchCountScreen(JsonStockCountDetailObject temp) {
        // A tapped line carries no label, so the serial number is passed as an empty string.
        LaunchCountScreen(temp.id, temp.itemId, temp.itemCode, temp.itemDescription, "");
    }

    private void LaunchCountScreen(String serialNo) {
        // Does not open the count screen yet. The serial is looked up first, and onPostSuccess2
        // opens the screen only if the label's product matches a loaded line.
        LoadLabelInfoRequest request = new LoadLabelInfoRequest(ActivityInventorySemiFGStockCountDetailList.this);
        request.execute(serialNo);
    }

    /**
     * Used for tapped lines. Both count-screen launchers use SC_REQUEST_CODE, so saving there
     * reloads this list.
     */
    private void LaunchCountScreen(String detailId, String itemId, String itemCode, String itemDescription, String serialNo) {
        Intent i = new Intent(ActivityInventorySemiFGStockCountDetailList.this, ActivityInventorySemiFGStockCountDetailInfo.class);

        Bundle b = new Bundle();

        b.putString("detailId", detailId);
        b.putString("itemId", itemId);
        b.putString("itemCode", itemCode);
        b.putString("itemDescription", itemDescription);
        b.putString("serialNo", serialNo);

        i.putExtras(b);
        startActivityForResult(i, SC_REQUEST_CODE);
    }

    /**
     * Used for scanned labels. It takes the item id, code, name and serial from the label instead
     * of the line, and also passes both unit-of-measure ids.
     */
    private void LaunchCountScreen(String detailId, JsonLabelObject obj) {
        Intent i = new Intent(ActivityInventorySemiFGStockCountDetailList.this, ActivityInventorySemiFGStockCountDetailInfo.class);

        Bundle b = new Bundle();

        b.putString("detailId", detailId);
        b.putString("itemId", obj.semiFinishedProductId);
        b.putString("itemCode", obj.itemCode);
        b.putString("itemDescription", obj.itemName);
        b.putString("serialNo", obj.serialNo);
        b.putString("uomId", obj.uomId);
        b.putString("uomId2", obj.uomId2);

        i.putExtras(b);
        startActivityForResult(i, SC_REQUEST_CODE);
    }

    private void FinalSubmit() {
        // Asks for confirmation first. Only Yes starts FinalSubmitRequest; No has a null listener
        // and just closes the dialog.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_send)
                .setTitle(getString(R.string.final_submit))
                .setMessage(getString(R.string.confirm_final_submit))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FinalSubmitRequest request = new FinalSubmitRequest(ActivityInventorySemiFGStockCountDetailList.this);
                        request.execute();
                    }
                })
                .setNegativeButton(getString(R.string.no), null);

        alertDialog.show();
    }

    private void SaveChanges() {

    }

    private void onPostSuccess1(final JsonStockCountObject resObj) {
        // Called from doInBackground on a worker thread, so all UI work is posted to the main
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A count whose status is SUBMITTED, APPROVED or POSTED can no longer be edited.
                // For example, status POSTED shows the message followed by " POSTED." and the
                // screen closes. Any other status loads the items into the list.
                if (resObj.status.equals("SUBMITTED") ||
                        resObj.status.equals("APPROVED") ||
                        resObj.status.equals("POSTED")) {
                    Toast.makeText(ActivityInventorySemiFGStockCountDetailList.this, getString(R.string.this_stock_count_has_been) + " " + resObj.status + ".", Toast.LENGTH_LONG).show();

                    GoBack();
                }
                else {
                    mDataset = resObj.items;
                    InitAdapter();
                }
            }
        });
    }

    private void onPostFailure1(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // resObj is null when Gson finds an empty error body. String.valueOf then logs
                // "null", and the toast shows the same text.
                String message = resObj != null ? resObj.message : null;
                Log.e(TAG, String.valueOf(message));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Receives an exception message or the fixed "Empty response" text from
     * LoadStockItemListRequest.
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

    private void onPostSuccess2(final JsonLabelObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mDataset == null) {
                    return;
                }
                // Opens the first line whose itemId equals the label's semiFinishedProductId,
                // using that line's id as the detail id. If no line matches, nothing opens and no
                // message is shown.
                for (JsonStockCountDetailObject i : mDataset) {
                    if (i.itemId.equals(resObj.semiFinishedProductId)) {
                        LaunchCountScreen(i.id, resObj);
                        break;
                    }
                }
            }
        });
    }

    private void onPostFailure2(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = resObj != null ? resObj.message : null;
                Log.e(TAG, String.valueOf(message));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure2(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * A successful submit shows a confirmation toast and returns to the caller with RESULT_OK.
     */
    private void onPostSuccess3() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, getString(R.string.stock_count_final_submitted_successfully), Toast.LENGTH_LONG).show();
                GoBack();
            }
        });
    }

    private void onPostFailure3(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = resObj != null ? resObj.message : null;
                Log.e(TAG, String.valueOf(message));
                Toast.makeText(context, getString(R.string.final_submit_failed) + "\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure3(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.final_submit_failed) + "\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fetches the document's lines with a GET. Field initializers run before the constructor body,
     * so HelperPrefs and SERVER_URL use the context value from before this constructor reassigns
     * it.
     */
    private class LoadStockItemListRequest extends AsyncTask<String, String, String> {

        HelperPrefs h = new HelperPrefs(context);

        /**
         * With a docId of 42, the request path ends in semifgstockcount/42 after the configured
         * API base.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "semifgstockcount/" + mDocId;
        /**
         * The token is read once from preferences when the request is constructed and sent as
         * "basic " plus the token.
         */
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.loading_stock_item_listing) + "...";

        private ProgressDialog dialog;

        public LoadStockItemListRequest(ActivityInventorySemiFGStockCountDetailList activity) {
            context = activity;

            // Built with the activity context that was just assigned, because a dialog needs a
            // window token.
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
        protected void onPostExecute(final String result) {
            // Runs on the main thread after doInBackground returns. It skips the dismiss if the
            // activity has already been destroyed, since the dialog's window is gone by then.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String...params) {
            // Each request uses its own client, and the finally block shuts down its connection
            // manager after success, failure or exception.
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpGet httpGet = new HttpGet(SERVER_URL);

                httpGet.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();

                InputStream is = httpEntity.getContent();
                InputStreamReader reader = new InputStreamReader(is);
                Gson gson = new GsonBuilder().create();

                // A 200 reply is parsed as a stock count; a null result (an empty body) is
                // reported as "Empty response". Any other status is parsed as an error object, and
                // network or parse exceptions pass their message to the failure handler.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    JsonStockCountObject resObj = gson.fromJson(reader, JsonStockCountObject.class);

                    if (resObj != null) onPostSuccess1(resObj);
                    else onPostFailure1("Empty response");
                }
                else {
                    JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);

                    onPostFailure1(resObj);
                }

                is.close();
            }
            catch (Exception e) {
                onPostFailure1(e.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    /**
     * Looks up a scanned label with a POST whose body carries the serial number. params[0] is the
     * serial given to LaunchCountScreen(String).
     */
    private class LoadLabelInfoRequest extends AsyncTask<String, String, String> {

        HelperPrefs h = new HelperPrefs(context);

        public final String SERVER_URL = context.getString(R.string.apiURL) + "labels/semifg/labelinfo/";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.loading_label_info) + "...";

        private ProgressDialog dialog;

        public LoadLabelInfoRequest(ActivityInventorySemiFGStockCountDetailList activity) {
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
        protected void onPostExecute(final String result) {
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String...params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httpPost = new HttpPost(SERVER_URL);
                httpPost.setHeader("Authorization", "basic " + TOKEN);
                httpPost.setHeader("Content-Type", "application/json");

                // keep the scanned serial number inside the single-quoted string literal
                String serialNo = String.valueOf(params[0]).replace("\\", "\\\\").replace("'", "\\'");
                // Backslashes are doubled before quotes are escaped, so the backslash added for a
                // quote is not doubled again. For example, AB'1 becomes { serialNo: 'AB\'1' }.
                String json = "{ serialNo: '" + serialNo + "' }";
                // Sent as UTF-8 bytes, matching the Content-Type header set above.
                ByteArrayEntity entity = new ByteArrayEntity(json.getBytes("UTF8"));

                httpPost.setEntity(entity);

                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();

                InputStream is = httpEntity.getContent();
                InputStreamReader reader = new InputStreamReader(is);
                Gson gson = new GsonBuilder().create();

                // Same status handling as the list load. A 200 reply is read as label info, and
                // anything else is read as an error.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    JsonLabelObject resObj = gson.fromJson(reader, JsonLabelObject.class);

                    if (resObj != null) onPostSuccess2(resObj);
                    else onPostFailure2("Empty response");
                }
                else {
                    JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);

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

    /**
     * Marks the document as submitted with a POST to submit/ followed by the docId. No body is
     * sent.
     */
    private class FinalSubmitRequest extends AsyncTask<String, String, String> {

        HelperPrefs h = new HelperPrefs(context);

        public final String SERVER_URL = context.getString(R.string.apiURL) + "semifgstockcount/submit/" + mDocId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.final_submit) + " ...";

        private ProgressDialog dialog;

        public FinalSubmitRequest(ActivityInventorySemiFGStockCountDetailList activity) {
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
        protected void onPostExecute(final String result) {
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String...params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httpPost = new HttpPost(SERVER_URL);

                httpPost.setHeader("Authorization", "basic " + TOKEN);
                httpPost.setHeader("Content-Type", "application/json");

                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();

                InputStream is = httpEntity.getContent();
                InputStreamReader reader = new InputStreamReader(is);
                Gson gson = new GsonBuilder().create();

                // Any 200 counts as success without reading the reply body. Other statuses are
                // parsed as an error object for the message.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    onPostSuccess3();
                }
                else {
                    JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);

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
}
