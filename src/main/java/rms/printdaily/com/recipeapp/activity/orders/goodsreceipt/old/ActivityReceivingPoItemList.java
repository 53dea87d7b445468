/*
 * Shows the unfulfilled items of one purchase order, lets the user record receipt details for each
 * item on a child screen, and submits them as a goods received note. onCreate sets up the window
 * and views, reads the order identifiers from the launching intent, and starts a background fetch
 * whose success handler stores the items in mDataset and builds the adapter. Tapping an item opens
 * the manage screen for a result, and onActivityResult copies the returned values back onto the
 * matching item. Submitting builds a body from items with a positive fulfilled quantity and posts
 * it. On success it schedules photo uploads through a background service and finishes with
 * RESULT_OK. The static context field is shared by the request classes and the callbacks.
 */
package rms.printdaily.com.recipeapp.activity.orders.goodsreceipt.old;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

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
import rms.printdaily.com.recipeapp.adapter.ReceivingPoItemRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperAzure;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.helper.HelperUpload;
import rms.printdaily.com.recipeapp.object.FileObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonPurchaseOrderItemObject;
import rms.printdaily.com.recipeapp.service.RmsBackgroundUploadService;

/**
 * Search text typed into the toolbar SearchView goes to onQueryTextChange, which filters the
 * adapter.
 */
public class ActivityReceivingPoItemList extends AppCompatActivity implements SearchView.OnQueryTextListener {
    /**
     * Identifies results from the item manage screen; onActivityResult ignores results with any
     * other code.
     */
    private static final int REQUEST_CODE = 1;
    /**
     * Set to the application context in onCreate, replaced by this activity in each request
     * constructor, and reset in onDestroy if it still points here. It supplies the URLs, toasts,
     * adapter and layout manager.
     */
    private static Context context;
    private static final String TAG = "ReceivingPoItemList";
    RecyclerView mRecyclerView = null;
    ReceivingPoItemRecyclerViewAdapter mAdapter = null;
    /**
     * Stays null until the first load succeeds, and validate and hasChanges return false while it
     * is null. Once loaded it comes from Arrays.asList, so its size is fixed but its items are
     * edited in place.
     */
    List<JsonPurchaseOrderItemObject> mDataset = null;
    String mPoId = "";
    String mPoNo = "";
    String mSupplierDo = "";
    String mStorageId = "";
    String mStorageName = "";
    String mRemarks = "";
    TextView lblEmpty, lblPoNo;
    /**
     * Source of notification ids for the upload service; created in InitData.
     */
    Random r;
    /**
     * Local-to-remote photo pairs, cleared and refilled by every SubmitGRN call and read by
     * onSubmitSuccess.
     */
    List<FileObject> uploadFiles = new ArrayList<>();
    private int currentApiVersion;
    private int flags;

    /**
     * Applies the saved locale when the activity is constructed, before onCreate reads any string
     * resources.
     */
    public ActivityReceivingPoItemList() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before InitData, because the request's field initializers read context
        // before its constructor body runs.
        context = getApplicationContext();

        // Order matters: SetFullScreen requests the window feature before setContentView,
        // InitControls finds views that exist only after the layout is set, and InitData writes to
        // lblPoNo.
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    protected void onDestroy() {
        // Only resets the field when it still holds this activity, so the static field no longer
        // refers to it after destruction.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // A row is matched only when both id and itemId are equal, so the pair acts as the
                // row key.
                String id = data.getStringExtra("id");
                String itemId = data.getStringExtra("itemId");
                String batchNo = data.getStringExtra("batchNo");
                String temperature = data.getStringExtra("temperature");
                String expiryDate = data.getStringExtra("expiryDate");
                String remarks = data.getStringExtra("remarks");
                String photoAttachment = data.getStringExtra("photoAttachment");
                String rejectRemarks = data.getStringExtra("rejectRemarks");
                String weightJson = data.getStringExtra("weightJson");
                // A missing extra gives 0, which validate and SubmitGRN treat as not received.
                Double quantityFulfilled = data.getDoubleExtra("quantityFulfilled", 0);
                boolean isRejected = data.getBooleanExtra("isRejected", false);

                // Stops at the first match. If nothing matches, no item changes but the adapter is
                // still rebuilt.
                for (JsonPurchaseOrderItemObject g : mDataset) {
                    if (g.itemId.equals(itemId) && g.id.equals(id)) {
                        g.quantityFulfilled = quantityFulfilled;
                        g.batchNo = batchNo;
                        g.isRejected = isRejected;
                        g.rejectRemarks = rejectRemarks;
                        g.temperature = temperature;
                        g.expiryDate = expiryDate;
                        g.remarks = remarks;
                        g.photoAttachment = photoAttachment;
                        g.weightJson = weightJson;

                        break;
                    }
                }

                // A new adapter over the whole mDataset replaces the old one so the edited row
                // shows its new values.
                InitAdapter();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The hardware back button takes the same unsaved-changes path as the toolbar's up arrow.
        GoBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_receiving_po_item_list, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Each text change goes to onQueryTextChange; submitting the query does nothing extra.
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // The adapter is null until the first load completes, so typing before then has no effect.
        if (mAdapter != null) {
            mAdapter.getFilter().filter(query);
        }

        // Returning false leaves the SearchView's default handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_search:
                // The search item only expands its action view, so it is consumed without further
                // action.
                return true;
            case R.id.action_submit:
                promptSubmit();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void SetFullScreen() {
        // remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // set the layout
        setContentView(R.layout.activity_receiving_po_item_list);

        // flags is stored in a field so the visibility listener below can apply it again.
        currentApiVersion = Build.VERSION.SDK_INT;

        // This work only for android 4.4+
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // Immersive flags exist only from KitKat, so older versions keep just the window
        // FLAG_FULLSCREEN set above.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);

            // Hide the system bars again whenever they become visible
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // Applies the flags again once the fullscreen bit is cleared, for
                            // example after the user swipes the bars into view.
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
        // getSupportActionBar is non-null here because setSupportActionBar has just installed the
        // toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> GoBack());

        mRecyclerView = findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        lblPoNo = findViewById(R.id.label_po_no);
        lblEmpty = findViewById(R.id.empty_view);
    }

    private void InitData() {
        // The launching intent must carry an extras bundle, because b is dereferenced without a
        // check.
        Bundle b = getIntent().getExtras();
        mPoId = b.getString("poId");
        mPoNo = b.getString("poNo");
        mSupplierDo = b.getString("supplierDo");
        mStorageId = b.getString("storageId");
        mStorageName = b.getString("storageName");
        mRemarks = b.getString("remarks");

        setTitle(getString(R.string.item_list));

        // onPostSuccess later appends the item count to this text.
        lblPoNo.setText("GRN: " + mPoNo);

        r = new Random();

        // The request constructor points the static context at this activity so its progress
        // dialog gets an activity window.
        new PurchaseOrderItemRequest(this).execute();
    }

    private void InitAdapter() {
        // Each tap copies every editable field of the item into the manage screen's bundle. The
        // screen sends them back under the same keys that onActivityResult reads.
        mAdapter = new ReceivingPoItemRecyclerViewAdapter(mDataset,
                context, (mItem, position) -> {
            Intent intent = new Intent(ActivityReceivingPoItemList.this, ActivityReceivingPoItemManage.class);
            Bundle bundle = new Bundle();
            bundle.putString("poNo", mPoNo);
            bundle.putString("id", mItem.id);
            bundle.putString("itemId", mItem.itemId);
            bundle.putString("itemCode", mItem.itemCode);
            bundle.putString("itemDescription", mItem.itemDescription);
            bundle.putDouble("quantity", mItem.quantity);
            bundle.putDouble("quantityFulfilled", mItem.quantityFulfilled);
            bundle.putBoolean("isRejected", mItem.isRejected);
            bundle.putString("rejectRemarks", mItem.rejectRemarks);
            bundle.putString("uomName", mItem.uomName);
            bundle.putString("batchNo", mItem.batchNo);
            bundle.putString("temperature", mItem.temperature);
            bundle.putString("expiryDate", mItem.expiryDate);
            bundle.putString("remarks", mItem.remarks);
            bundle.putString("photoAttachment", mItem.photoAttachment);
            bundle.putString("weightJson", mItem.weightJson);
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_CODE);
        });
        mRecyclerView.setAdapter(mAdapter);
    }

    private void promptSubmit() {
        // Submission needs at least one item with a non-zero fulfilled quantity. With no data
        // loaded, validate also returns false.
        if (!validate()) {
            // Text size 20 and yellow are passed to showSnackBar to style the warning.
            showSnackBar("You must receive at least ONE item.", 20, Color.YELLOW);
            return;
        }

        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_grn)
                .setTitle(getString(R.string.submit_grn))
                .setMessage(getString(R.string.confirm_submit_grn))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only after the user confirms. Choosing No closes the dialog without
                        // submitting.
                        SubmitGRN();
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    /**
     * Maps photos for every item that has attachments, before the quantity check. An entry is then
     * added to the body only when the item's fulfilled quantity is greater than zero.
     */
    private void SubmitGRN() {
        String items = "";
        uploadFiles.clear();

        for (JsonPurchaseOrderItemObject mItem : mDataset) {
            // photoAttachment holds local file paths separated by ";". The body carries the blob
            // paths while the item keeps its local paths and uploadFiles the local-to-remote pairs,
            // so a retry after a failed submit queues each photo once.
            String photoAttachment = mItem.photoAttachment;
            // An empty string means no photos. photoAttachment must not be null, since equals is
            // called on it.
            if (!mItem.photoAttachment.equals("")) {
                String[] files = mItem.photoAttachment.split(";");
                List<String> listAzurePath = new ArrayList<>();

                // Each local path gets a blob path chosen by the SERVERMODE preference: 0 uses the
                // local blob path and 1 uses the Azure path. Any other value leaves the path
                // empty.
                for (String s : files) {
                    HelperAzure azure = new HelperAzure(this, context);
                    HelperUpload uploader = new HelperUpload();

                    String azureBlobFilePath = "";

                    if (HelperPrefs.GetPrefFloat("SERVERMODE") == 0) {
                        azureBlobFilePath = uploader.GetLocalBlobPath("grn", s);
                    } else if (HelperPrefs.GetPrefFloat("SERVERMODE") == 1) {
                        azureBlobFilePath = azure.GetAzureBlobFilePath("grn", s);
                    }

                    FileObject obj = new FileObject();
                    obj.physicalFilename = s;
                    obj.azureFilename = azureBlobFilePath;
                    uploadFiles.add(obj);

                    listAzurePath.add(azureBlobFilePath);
                }

                // For example, "a.jpg;b.jpg" yields two FileObjects and a body value of the two
                // blob paths joined with ";".
                photoAttachment = TextUtils.join(";", listAzurePath.toArray(new String[0]));
            }

            if (mItem.quantityFulfilled > 0) {
                // Text values are wrapped in single quotes, so single quotes inside them become
                // backticks. A missing expiry date is sent as 1900-01-01, and quantity and
                // isRejected are written unquoted.
                items += "{ purchaseOrderItemId: '" + mItem.id + "'," +
                        " itemId: '" + mItem.itemId + "'," +
                        " quantity: " + mItem.quantityFulfilled + "," +
                        " unitOfMeasurementId: '" + mItem.unitOfMeasurementId + "'," +
                        " temperature: '" + mItem.temperature.replace("'", "`") + "'," +
                        " expiryDate: '" + (mItem.expiryDate != null ? mItem.expiryDate : "1900-01-01") + "'," +
                        " batchNo: '" + mItem.batchNo.replace("'", "`") + "'," +
                        " remarks: '" + mItem.remarks.replace("'", "`") + "'," +
                        " photoAttachment: '" + photoAttachment + "'," +
                        " isRejected: " + (mItem.isRejected ? "true" : "false") + "," +
                        " rejectRemark: '" + (mItem.rejectRemarks != null ? mItem.rejectRemarks.replace("'", "`") : null) + "' },";
            }
        }

        // Drops the trailing comma left by the loop, so "{a},{b}," becomes "{a},{b}". With no
        // qualifying items the string stays empty and the array is sent as [].
        if (!items.equals(""))
            items = items.substring(0, items.length() - 1);

        // Uses the same style as the item entries: unquoted keys with single-quoted string values.
        String jsonData = "{ purchaseOrderId: '" + this.mPoId + "'," +
                " storageId: '" + mStorageId + "'," +
                " supplierDoNo: '" + this.mSupplierDo + "'," +
                " receivingItems: [" + items + "] }";

        // The body is passed as the first task argument and sent as UTF-8 by CreateGRNRequest.
        new CreateGRNRequest(this).execute(jsonData);
    }

    /**
     * Starts one upload service per file, staggered one second apart: the first at 500 ms, the
     * next at 1500 ms, then 2500 ms. The Handler is created on the UI thread, so the runnables run
     * on the main looper even after finish.
     */
    private void PerformFileUpload(List<FileObject> files) {
        int counter = 500;
        for (FileObject file : files) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The sum of two values in 0 to 999998, giving an id between 0 and 1999996.
                    // Two uploads can draw the same id.
                    int notifyId = r.nextInt(999999) + r.nextInt(999999);

                    Intent i = new Intent(ActivityReceivingPoItemList.this, RmsBackgroundUploadService.class);
                    i.putExtra("notifyId", notifyId);
                    i.putExtra("objectId", "");
                    i.putExtra("objectType", "grn");
                    // The service receives the local file as mediaPath and its target as
                    // azurePath, taken from the pair built in SubmitGRN.
                    i.putExtra("mediaPath", file.physicalFilename);
                    i.putExtra("azurePath", file.azureFilename);
                    startService(i);
                }
            }, counter);

            counter += 1000;
        }
    }

    private void GoBack() {
        // Asks for confirmation only when hasChanges finds a recorded quantity or a photo.
        // Otherwise it leaves at once.
        if (hasChanges()) {
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_grn)
                    .setTitle(getString(R.string.unsaved_changes))
                    .setMessage("Changes you have made will be lost. Confirm going back?")
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent output = new Intent();
                            // Both exit paths report RESULT_CANCELED, so the caller can tell a
                            // plain exit from a successful submission.
                            setResult(RESULT_CANCELED, output);
                            finish();
                        }
                    })
                    .setNegativeButton(getString(R.string.no), null)
                    .show();
        } else {
            Intent output = new Intent();
            setResult(RESULT_CANCELED, output);
            finish();
        }
    }

    /**
     * Returns true when at least one item has a non-zero fulfilled quantity; negative values also
     * count.
     */
    private boolean validate() {
        boolean has_receiving_items = false;

        if (mDataset == null) return false;
        for (JsonPurchaseOrderItemObject mItem : mDataset) {
            if (mItem.quantityFulfilled != 0) {
                has_receiving_items = true;
            }
        }

        if (!has_receiving_items) {
            return false;
        }

        return true;
    }

    /**
     * An item counts as changed when its quantity is non-zero or it has photos. Every item's
     * photoAttachment must be non-null.
     */
    private boolean hasChanges() {
        boolean hasChanges = false;

        if (mDataset == null) return false;
        for (JsonPurchaseOrderItemObject mItem : mDataset) {
            if (mItem.quantityFulfilled != 0) {
                hasChanges = true;
            }

            if (!mItem.photoAttachment.equals("")) {
                hasChanges = true;
            }
        }

        return hasChanges;
    }

    /**
     * Anchored to the view with id parent. setTextSize with a float sets the size in sp.
     */
    private void showSnackBar(String message, float size, int color) {
        Snackbar snackbar = Snackbar
                .make(findViewById(R.id.parent), message, Snackbar.LENGTH_SHORT);

        // style the snackbar text
        View sbView = snackbar.getView();
        // snackbar_text is the Material component's own id for the message TextView.
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(color);
        textView.setTextSize(size);
        snackbar.show();
    }

    /**
     * Called from the background thread, so the dataset swap and all view changes are posted to
     * the UI thread.
     */
    private void onPostSuccess(final List<JsonPurchaseOrderItemObject> resObj) {
        runOnUiThread(() -> {
            mDataset = resObj;

            // An empty result hides the list and shows the empty label. The adapter is still
            // built, so mAdapter is non-null afterwards.
            if (resObj.size() <= 0) {
                mRecyclerView.setVisibility(View.GONE);
                lblEmpty.setVisibility(View.VISIBLE);
            } else {
                lblEmpty.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);

                // For example, "GRN: 123" with three items becomes "GRN: 123   (3 Items)".
                lblPoNo.setText(lblPoNo.getText().toString() + "   (" + resObj.size() + " Items)");
            }

            InitAdapter();
        });
    }

    /**
     * Reports non-200 responses from either request. The callers fill in message from the status
     * line when the server sends none.
     */
    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(resObj.message));

                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + resObj.message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Reports exceptions thrown during either request, using the exception's message or its
     * toString.
     */
    private void onPostFailure(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, errorMessage);

                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Queues the photo uploads before finishing. The delayed runnables still fire after the
     * activity closes and start the service for each file.
     */
    private void onSubmitSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!uploadFiles.isEmpty()) {
                    PerformFileUpload(uploadFiles);
                }

                Toast.makeText(ActivityReceivingPoItemList.this, getString(R.string.item_received_grn_successful), Toast.LENGTH_LONG).show();

                Intent output = new Intent();
                setResult(RESULT_OK, output);
                finish();
            }
        });
    }

    /**
     * Loads the order's unfulfilled items with an authorized GET. Field initializers run before
     * the constructor body, so SERVER_URL uses whichever context the static field holds at that
     * moment, and mPoId must already be set.
     */
    private class PurchaseOrderItemRequest extends AsyncTask<String, String, String> {
        final String SERVER_URL = context.getString(R.string.apiURL) + "purchaseorders/" + mPoId + "/items/unfulfilled";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";
        private ProgressDialog dialog;

        PurchaseOrderItemRequest(ActivityReceivingPoItemList activity) {
            // A ProgressDialog needs an activity context, so the static field is switched to this
            // activity first.
            context = activity;
            dialog = new ProgressDialog(context);
        }

        /**
         * progress dialog to show user that the items are loading.
         */
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);

            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            this.dialog.show();
        }

        /**
         * closes the progress dialog when the task finishes.
         */
        protected void onPostExecute(final String success) {
            // Skips dismissing when the activity is already destroyed, since its window is gone.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... arg0) {
            HttpClient client = new DefaultHttpClient();
            InputStream stream = null;
            try {
                //http get
                HttpGet get = new HttpGet(SERVER_URL);
                // The token comes from preferences and is sent with the "basic " prefix.
                get.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = client.execute(get);
                HttpEntity entity = response.getEntity();

                StatusLine statusLine = response.getStatusLine();
                stream = entity.getContent();
                InputStreamReader jsonReader = new InputStreamReader(stream);

                Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    // parse the item array
                    List<JsonPurchaseOrderItemObject> postParsed = Arrays.asList(
                            gson.fromJson(jsonReader, JsonPurchaseOrderItemObject[].class)
                    );

                    onPostSuccess(postParsed);
                } else {
                    JsonErrorObject errorParsed = gson.fromJson(jsonReader, JsonErrorObject.class);
                    // Gson returns null for an empty body, so a blank error object is created to
                    // carry the status line text.
                    if (errorParsed == null) errorParsed = new JsonErrorObject();
                    if (errorParsed.message == null) errorParsed.message = statusLine.toString();
                    onPostFailure(errorParsed);
                }

            } catch (Exception e) {
                // Some exceptions have a null message, so toString is used instead.
                onPostFailure(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                try {
                    if (stream != null) stream.close();
                } catch (IOException ignored) {
                }
                // Shutting down the connection manager releases the connection for this one-off
                // client, whether or not the call succeeded.
                client.getConnectionManager().shutdown();
            }
            // The result is not used; the outcome has already been reported through the callbacks.
            return null;
        }
    }

    /**
     * Posts the GRN body built by SubmitGRN to the receivings endpoint. Only a 200 status counts
     * as success, and the success body is not read.
     */
    private class CreateGRNRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "receivings/add";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = "Saving GRN & uploading media ...";
        private ProgressDialog dialog;

        public CreateGRNRequest(ActivityReceivingPoItemList activity) {
            context = activity;
            // Switches the static context to this activity so the progress dialog can be shown.
            dialog = new ProgressDialog(context);
        }

        /**
         * progress dialog to show user that the GRN is being saved.
         */
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);

            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            this.dialog.show();
        }

        /**
         * closes the progress dialog when the task finishes.
         */
        protected void onPostExecute(final String success) {
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... arg0) {
            HttpClient client = new DefaultHttpClient();
            InputStream stream = null;
            try {
                //http post
                HttpPost post = new HttpPost(SERVER_URL);

                post.setHeader("Authorization", "basic " + TOKEN);
                post.setHeader("Content-Type", "application/json");

                // arg0[0] is the body string from SubmitGRN, encoded with the UTF8 charset alias.
                post.setEntity(new ByteArrayEntity(arg0[0].getBytes("UTF8")));
                HttpResponse response = client.execute(post);
                HttpEntity entity = response.getEntity();

                StatusLine statusLine = response.getStatusLine();
                stream = entity.getContent();
                InputStreamReader jsonReader = new InputStreamReader(stream);

                Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    // Success triggers the photo uploads and closes the screen via
                    // onSubmitSuccess. Any other status leaves the screen open with the entered
                    // data.
                    onSubmitSuccess();
                } else {
                    JsonErrorObject errorParsed = gson.fromJson(jsonReader, JsonErrorObject.class);
                    if (errorParsed == null) errorParsed = new JsonErrorObject();
                    if (errorParsed.message == null) errorParsed.message = statusLine.toString();
                    onPostFailure(errorParsed);
                }
            } catch (Exception e) {
                onPostFailure(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                try {
                    if (stream != null) stream.close();
                } catch (IOException ignored) {
                }
                client.getConnectionManager().shutdown();
            }
            return null;
        }
    }
}
