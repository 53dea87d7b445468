/*
 * Lists the unfulfilled items of one purchase order, passed in as poId and poNo extras, so the
 * user can pick one to receive. InitData reads the extras and starts a PurchaseOrderItemRequest,
 * whose background GET delivers a parsed list to onPostSuccess or an error to an onPostFailure
 * overload, each posting its UI work to the main thread. Tapping an item opens the item manage
 * screen with that item's details plus blank receipt fields. When that screen returns RESULT_OK,
 * its extras are copied into this activity's own result and the activity finishes, while back and
 * toolbar navigation finish with RESULT_CANCELED. The static context is swapped to the activity by
 * the request and back again in onDestroy.
 */
package rms.printdaily.com.recipeapp.activity.orders.goodsreceipt;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.ReceivingPoItemRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonPurchaseOrderItemObject;

public class ActivityReceivingSelectPoItem extends AppCompatActivity implements SearchView.OnQueryTextListener {
    private static final String TAG = "GrnSelectPoItem";
    /**
     * Shared between the activity and its request: the application context after onCreate, the
     * activity once a request is constructed, and reset in onDestroy.
     */
    private static Context context;

    /**
     * Request code for the item manage screen; only replies under this code are relayed.
     */
    private static final int REQUEST_CODE = 1;
    RecyclerView mRecyclerView = null;
    ReceivingPoItemRecyclerViewAdapter mAdapter = null;
    List<JsonPurchaseOrderItemObject> mDataset = null;
    LinearLayout lblEmpty;
    /**
     * Filled from the launching intent in InitData; mPoId goes into the request path, and mPoNo
     * into the subtitle and the extras for the item manage screen.
     */
    String mPoId = "";
    String mPoNo = "";

    private int currentApiVersion;
    private int flags;

    /**
     * Runs in the constructor, so it happens before onCreate and before any resource is read.
     */
    public ActivityReceivingSelectPoItem() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before InitControls and the request, both of which read it.
        context = getApplicationContext();
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    protected void onDestroy() {
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK from the item manage screen is forwarded rather than handled here: each
        // extra is copied to a new intent, returned to this screen's caller, and this screen
        // closes.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // Missing string extras come back as null and are passed on as null.
                String id = data.getStringExtra("id");
                String poItemId = data.getStringExtra("poItemId");
                String itemId = data.getStringExtra("itemId");
                String itemCode = data.getStringExtra("itemCode");
                String itemDesc = data.getStringExtra("itemDesc");
                String batchNo = data.getStringExtra("batchNo");
                String temperature = data.getStringExtra("temperature");
                String expiryDate = data.getStringExtra("expiryDate");
                String remarks = data.getStringExtra("remarks");
                String photoAttachment = data.getStringExtra("photoAttachment");
                String rejectRemarks = data.getStringExtra("rejectRemarks");
                String weightJson = data.getStringExtra("weightJson");

                String uomName = data.getStringExtra("uomName");
                String uomId = data.getStringExtra("uomId");

                // The numbers default to 0 and isRejected to false when the reply lacks them.
                Double quantity = data.getDoubleExtra("quantity", 0);
                Double quantityFulfilled = data.getDoubleExtra("quantityFulfilled", 0);

                boolean isRejected = data.getBooleanExtra("isRejected", false);

                // Keys are written under the same names they were read with, so the caller sees
                // the item manage screen's reply keys unchanged.
                Intent intent = new Intent();
                intent.putExtra("id", id);
                intent.putExtra("poItemId", poItemId);
                intent.putExtra("itemId", itemId);
                intent.putExtra("itemCode", itemCode);
                intent.putExtra("itemDesc", itemDesc);
                intent.putExtra("batchNo", batchNo);
                intent.putExtra("temperature", temperature);
                intent.putExtra("expiryDate", expiryDate);
                intent.putExtra("remarks", remarks);
                intent.putExtra("photoAttachment", photoAttachment);
                intent.putExtra("rejectRemarks", rejectRemarks);
                intent.putExtra("quantity", quantity);
                intent.putExtra("quantityFulfilled", quantityFulfilled);
                intent.putExtra("uomName", uomName);
                intent.putExtra("uomId", uomId);
                intent.putExtra("isRejected", isRejected);
                intent.putExtra("weightJson", weightJson);

                // Finishing here takes the user straight back to the caller once an item has been
                // recorded, instead of returning to this list.
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        GoBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_receiving_po_item_list, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The search item is consumed; the SearchView handles its own input.
        if (id == R.id.action_search) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filtering runs on every text change; the adapter is null until the first load completes,
        // so earlier typing is ignored.
        if (mAdapter != null) {
            mAdapter.getFilter().filter(newText);
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // No filtering on submit because onQueryTextChange has already applied the same text;
        // false leaves the default submit action to the SearchView.
        return false;
    }

    private void SetFullScreen() {
        // Must precede setContentView, which is why the layout is set here rather than in
        // onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_receiving_select_poitems);

        currentApiVersion = Build.VERSION.SDK_INT;
        // These immersive flags hide the status and navigation bars; they are kept in the field so
        // the listener below can reapply them.
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);

            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // When the fullscreen bit is cleared, the stored flags are applied again to
                    // restore immersive mode.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });
        }
    }

    private void InitControls() {
        // Set Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Routes to GoBack so toolbar navigation reports RESULT_CANCELED just like the back key.
        toolbar.setNavigationOnClickListener(view -> GoBack());

        // mRecyclerView
        mRecyclerView = findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        lblEmpty = findViewById(R.id.empty_view);
    }

    private void InitData() {
        // Precondition: the launching intent must carry extras with poId and poNo, because
        // getExtras is dereferenced without a check.
        Bundle args = getIntent().getExtras();

        // Get record ID from arguments
        mPoId = args.getString("poId");
        mPoNo = args.getString("poNo");

        // The title is set on the action bar here, since onCreate sets none for this screen.
        getSupportActionBar().setTitle(getString(R.string.select_an_item));

        // Runs after mPoId is read, because the request builds its URL from it at construction.
        new PurchaseOrderItemRequest(this).execute();
    }

    private class PurchaseOrderItemRequest extends AsyncTask<String, String, String> {
        /**
         * Built in the field initializer before the constructor body runs; a poId of 42, for
         * example, gives apiURL + purchaseorders/42/items/unfulfilled.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "purchaseorders/" + mPoId + "/items/unfulfilled";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";

        private ProgressDialog dialog;

        PurchaseOrderItemRequest(ActivityReceivingSelectPoItem activity) {
            // Replaces the static context with the activity so the ProgressDialog is created on an
            // activity context; onDestroy later undoes this.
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
            // The result is always null, so only the dialog is handled once the background work
            // returns.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient client = new DefaultHttpClient();
            InputStream content = null;
            try {
                HttpGet post = new HttpGet(SERVER_URL);
                post.setHeader("Authorization", "basic " + TOKEN);

                // Execute HTTP GET request
                HttpResponse response = client.execute(post);

                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                content = entity.getContent();
                InputStreamReader streamReader = new InputStreamReader(content);
                Gson gson = new GsonBuilder().create();

                // Only status 200 is parsed as an item list; any other status is parsed as an
                // error body.
                if(statusLine.getStatusCode() == 200)
                {
                    JsonPurchaseOrderItemObject[] items = gson.fromJson(streamReader, JsonPurchaseOrderItemObject[].class);
                    // If fromJson yields null, Arrays.asList throws and the catch block reports it
                    // as a failure.
                    List<JsonPurchaseOrderItemObject> resObj = Arrays.asList(items);

                    onPostSuccess(resObj);
                }
                else
                {
                    // The fallbacks guarantee an error object with a message, taken from the
                    // status line text when the body gives none.
                    JsonErrorObject resObj = gson.fromJson(streamReader, JsonErrorObject.class);
                    if (resObj == null) resObj = new JsonErrorObject();
                    if (resObj.message == null) resObj.message = statusLine.toString();
                    onPostFailure(resObj);
                }

            } catch (Exception e) {
                // Any failure lands here; the exception message is used, or toString when the
                // message is null.
                onPostFailure(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                // Runs on every path, closing the response stream and shutting down this request's
                // own client.
                try {
                    if (content != null) content.close();
                } catch (IOException ignored) {
                }
                client.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    private void InitAdapter() {
        // Builds a new adapter over the full mDataset on each load, replacing any previous adapter
        // and its filter state. A tap passes the tapped item's data on, with poItemId set to the
        // item's own id.
        mAdapter = new ReceivingPoItemRecyclerViewAdapter(mDataset, context, ((object, position) -> {
            Intent intent = new Intent(ActivityReceivingSelectPoItem.this, ActivityReceivingItemManage.class);
            Bundle bundle = new Bundle();
            bundle.putString("poNo", mPoNo);
            bundle.putString("poItemId", object.id);
            bundle.putString("itemId", object.itemId);
            bundle.putString("itemCode", object.itemCode);
            bundle.putString("itemDescription", object.itemDescription);
            bundle.putDouble("quantity", object.quantity);
            bundle.putString("uomName", object.uomName);
            bundle.putString("uomId", object.unitOfMeasurementId);

            // Default values
            bundle.putDouble("quantityFulfilled", 0);
            bundle.putBoolean("isRejected", false);
            bundle.putString("rejectRemarks", "");
            bundle.putString("batchNo", "");
            bundle.putString("temperature", "");
            bundle.putString("expiryDate", "");
            bundle.putString("remarks", "");
            bundle.putString("photoAttachment", "");
            bundle.putString("weightJson", "[]");

            intent.putExtras(bundle);
            // Started for a result so onActivityResult can relay what the user records.
            startActivityForResult(intent, REQUEST_CODE);
        }));

        mRecyclerView.setAdapter(mAdapter);
    }

    private void GoBack() {
        // An empty intent with RESULT_CANCELED tells the caller nothing was selected.
        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

    private void onPostSuccess(final List<JsonPurchaseOrderItemObject> resObj) {
        // Called from the background thread, so all view work is posted to the UI thread.
        runOnUiThread(() -> {
            // In case there are no Pos
            mDataset = resObj;
            // An empty list shows the empty view, but InitAdapter still runs, so no stale rows
            // remain.
            if (resObj.size() <= 0) {
                mRecyclerView.setVisibility(View.GONE);
                lblEmpty.setVisibility(View.VISIBLE);
            } else {
                lblEmpty.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
                // Set only when items exist, e.g. poNo PO-100 with 3 items shows "PO-100 (3
                // Items)"; an empty list leaves any earlier subtitle in place.
                getSupportActionBar().setSubtitle(mPoNo + " (" + resObj.size() + " Items)");
            }

            // specify an adapter
            InitAdapter();
        });
    }

    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            public void run() {
                // String.valueOf keeps the log call from receiving a null message.
                Log.e(TAG, String.valueOf(resObj.message));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + resObj.message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure(final String errorMessage) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, errorMessage);
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }
}
