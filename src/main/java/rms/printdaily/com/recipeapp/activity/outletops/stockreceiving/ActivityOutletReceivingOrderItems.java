/*
 * Lists the products of one delivery so each can be received, then posts the result as a
 * goods-receipt record to the server. The launching intent supplies the order id, order number,
 * supplier delivery number and a JSON array of products, which become rows in mDataset. A tap or a
 * scanned code opens the item screen, and its result is copied back into the matching row.
 * Submitting builds a JSON-like body from rows with a positive received quantity and posts it on a
 * background task. On success the queued photos are handed to an upload service and the user is
 * offered label printing.
 */
package rms.printdaily.com.recipeapp.activity.outletops.stockreceiving;

import android.app.ProgressDialog;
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
import android.widget.LinearLayout;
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

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.ActivityQRScanner;
import rms.printdaily.com.recipeapp.activity.label.rawmat.ActivityLabelPrintingRawMat;
import rms.printdaily.com.recipeapp.activity.orders.goodsreceipt.ActivityReceivingItemManage;
import rms.printdaily.com.recipeapp.adapter.ReceivingItemRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperAzure;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.helper.HelperUpload;
import rms.printdaily.com.recipeapp.object.FileObject;
import rms.printdaily.com.recipeapp.object.JsonDeliveryOrderProductObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonGrnObject;
import rms.printdaily.com.recipeapp.object.JsonPurchaseOrderItemObject;
import rms.printdaily.com.recipeapp.service.RmsBackgroundUploadService;

/**
 * Screen for receiving the items of one delivery, also serving as the search box's query listener.
 * mDataset is the single list of rows that the adapter shows, the item screen edits, and the
 * submit, validation and unsaved-change checks read.
 */
public class ActivityOutletReceivingOrderItems extends AppCompatActivity implements SearchView.OnQueryTextListener {
    private final String TAG = ActivityOutletReceivingOrderItems.class.getSimpleName();

    private Context context;
    /**
     * The scanner and the item screen share this request code; onActivityResult tells them apart
     * by whether the result intent carries a data URI.
     */
    private static final int REQUEST_CODE = 1;
    private int currentApiVersion;
    /**
     * Immersive UI flags, kept in a field so the visibility listener can re-apply the same set.
     */
    private int flags;
    /**
     * Created in InitData and used only to make notification ids for background uploads.
     */
    Random random;

    RecyclerView mRecyclerView = null;
    ReceivingItemRecyclerViewAdapter mAdapter = null;
    /**
     * Rows built from the intent's product JSON; entries are updated in place and never added or
     * removed after InitData.
     */
    List<JsonPurchaseOrderItemObject> mDataset = null;
    /**
     * Shown from the start and hidden by InitAdapter once at least one row exists.
     */
    LinearLayout pnlEmpty;
    TextView lblPoNo;

    // intents data
    String mGrnId = "";
    /**
     * mGrnId and mGrnNo are filled from the server's reply in onPostSuccess and passed on to the
     * label printing screen.
     */
    String mGrnNo = "";
    String mPoId = "";
    String mPoNo = "";
    String mSupplierDo = "";
    /**
     * mStorageId is not assigned in this class, so while it stays empty the body sends storageId
     * as null.
     */
    String mStorageId = "";
    String mStorageName = "";
    String mRemarks = "";

    /**
     * Local-to-blob path pairs gathered by SubmitGRN; they are only handed to the upload service
     * after the server accepts the record.
     */
    List<FileObject> uploadFiles = new ArrayList<FileObject>();

    public ActivityOutletReceivingOrderItems(){
        // Applies the app's locale setting while the activity object is being constructed, before
        // onCreate runs.
        HelperLocale.updateConfig(this);
    }

    // activity events
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is used first; CreateGRNRequest later swaps it for this
        // activity.
        context = getApplicationContext();

        // SetFullScreen must run first because it requests the no-title feature and sets the
        // content view, which InitControls needs to find views and which must precede any content.
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as a cancelled scan or a back press from the item
        // screen, leave the rows unchanged.
        if (requestCode != REQUEST_CODE || resultCode != RESULT_OK) return;

        // The scanner returns a product code as the data URI; that product's row opens in the item screen.
        if (data.getData() != null) {
            String code = data.getData().toString();
            // Only the first row whose item code equals the scanned text opens; a code matching no
            // row falls through to the toast.
            for (JsonPurchaseOrderItemObject obj : mDataset) {
                if (code.equals(obj.itemCode)) {
                    ManageItem(obj);
                    return;
                }
            }
            Toast.makeText(this, "Item (" + code + ") cannot be found in this delivery.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The item screen returns the row's receiving fields under the row's id.
        for (JsonPurchaseOrderItemObject obj : mDataset) {
            // Matches on the row id that ManageItem sent as the "id" extra; a missing quantity
            // extra resets the quantity to 0.0.
            if (obj.id.equals(data.getStringExtra("id"))) {
                obj.quantityFulfilled = data.getDoubleExtra("quantityFulfilled", 0.0);
                obj.batchNo = data.getStringExtra("batchNo");
                obj.isRejected = data.getBooleanExtra("isRejected", false);
                obj.rejectRemarks = data.getStringExtra("rejectRemarks");
                obj.temperature = data.getStringExtra("temperature");
                obj.expiryDate = data.getStringExtra("expiryDate");
                obj.remarks = data.getStringExtra("remarks");
                obj.photoAttachment = data.getStringExtra("photoAttachment");
                obj.weightJson = data.getStringExtra("weightJson");
            }
        }
        // Recreates the adapter rather than notifying it, so the list redraws from mDataset and
        // any active search filter is dropped.
        InitAdapter();
    }

    //region - on back pressed
    @Override
    public void onBackPressed() {
        GoBack();
    }
    //endregion

    //region - option menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_receiving_items, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The search item is consumed here; filtering happens through onQueryTextChange.
        if (itemId == R.id.action_search) {
            return true;
        } else if (itemId == R.id.action_add) {
            AddItem();
            return  true;
        } else if (itemId == R.id.action_submit) {
            PromptSubmit();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filters through whichever adapter InitAdapter created last, since that method replaces
        // mAdapter after every item result.
        mAdapter.getFilter().filter(newText);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        return false;
    }
    //endregion

    // population
    private void SetFullScreen() {
        // The title feature has to be requested before setContentView, so the layout is inflated
        // only after the window flags are set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_receiving_items);


        currentApiVersion = Build.VERSION.SDK_INT;
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // System UI visibility flags apply from KitKat; older versions keep only the window
        // fullscreen flag.
        if(currentApiVersion >= Build.VERSION_CODES.KITKAT)
        {
            this.getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
                    {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // When the system bars reappear (fullscreen bit cleared), the stored
                            // flags are set again to bring back immersive mode.
                            if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView.setSystemUiVisibility(flags);
                            }
                        }
                    });
        }
    }

    private void InitControls() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar's up arrow and the hardware back key both route through GoBack, so either
        // one asks for confirmation when there are unsaved changes.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoBack();
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        lblPoNo = (TextView) findViewById(R.id.label_po_no);

        pnlEmpty = (LinearLayout) findViewById(R.id.empty_view);
        pnlEmpty.setVisibility(View.VISIBLE);
    }

    private void InitData() {
        Bundle extras = getIntent().getExtras();
        // Assumes the launching intent carries extras; the order id goes into the request body and
        // the order number becomes the subtitle and is forwarded to the item screen.
        mPoId = extras.getString("poId");
        mPoNo = extras.getString("poNo");
        mSupplierDo = extras.getString("supplierDo");

        getSupportActionBar().setTitle(getString(R.string.items_received));
        getSupportActionBar().setSubtitle(mPoNo);

        random = new Random();
        mDataset = new ArrayList<JsonPurchaseOrderItemObject>();
        // One row per delivered product; its received quantity is set in the item screen.
        for (JsonDeliveryOrderProductObject product : new Gson().fromJson(extras.getString("products"), JsonDeliveryOrderProductObject[].class)) {
            JsonPurchaseOrderItemObject row = new JsonPurchaseOrderItemObject();
            row.id = product.id;
            row.poItemId = product.id;
            // The item id is taken from the first non-null of itemId, productId and
            // semiFinishedProductId; for a product with only semiFinishedProductId set, that value
            // is used.
            row.itemId = product.itemId != null ? product.itemId : (product.productId != null ? product.productId : product.semiFinishedProductId);
            row.itemCode = product.productCode;
            row.itemDescription = product.productName;
            row.quantity = product.quantity;
            row.unitOfMeasurementId = product.unitOfMeasurementId;
            row.uomName = product.uomName;
            // These string fields start empty so that the equals and replace calls in SubmitGRN
            // and hasChanges have non-null values until the item screen returns its own.
            row.batchNo = row.temperature = row.expiryDate = row.remarks = row.photoAttachment = row.rejectRemarks = "";
            mDataset.add(row);
        }
        InitAdapter();
    }

    private void InitAdapter() {
        // The click callback ignores the position and opens the item screen for the clicked row
        // object.
        mAdapter = new ReceivingItemRecyclerViewAdapter(mDataset, context, (item, position) -> ManageItem(item));
        mRecyclerView.setAdapter(mAdapter);
        // With zero rows the empty panel set visible by InitControls stays shown.
        if(mDataset.size() > 0){
            pnlEmpty.setVisibility(View.GONE);
        }
    }

    private void ManageItem(JsonPurchaseOrderItemObject item) {
        Intent intent = new Intent(ActivityOutletReceivingOrderItems.this, ActivityReceivingItemManage.class);
        Bundle extras = new Bundle();
        extras.putString("poNo", mPoNo);
        // The row id is sent so that onActivityResult can find the same row when the item screen
        // returns.
        extras.putString("id", item.id);
        extras.putString("itemId", item.itemId);
        extras.putString("itemCode", item.itemCode);
        extras.putString("itemDescription", item.itemDescription);
        extras.putDouble("quantity", item.quantity);
        extras.putDouble("quantityFulfilled", item.quantityFulfilled);
        extras.putBoolean("isRejected", item.isRejected);
        extras.putString("rejectRemarks", item.rejectRemarks);
        extras.putString("uomName", item.uomName);
        extras.putString("uomId", item.unitOfMeasurementId);
        extras.putString("batchNo", item.batchNo);
        extras.putString("temperature", item.temperature);
        extras.putString("expiryDate", item.expiryDate);
        extras.putString("remarks", item.remarks);
        extras.putString("photoAttachment", item.photoAttachment);
        extras.putString("weightJson", item.weightJson);
        intent.putExtras(extras);
        startActivityForResult(intent, REQUEST_CODE);
    }

    private void AddItem() {
        Intent intent = new Intent(ActivityOutletReceivingOrderItems.this, ActivityQRScanner.class);
        // The scanner gets no parameters; its answer comes back as the data URI read in
        // onActivityResult.
        Bundle extras = new Bundle(); // extras to be passed into the scanner
        intent.putExtras(extras);
        startActivityForResult(intent, REQUEST_CODE);
    }
    //endregion

    private void PromptSubmit() {
        // validate passes when any row has a nonzero received quantity; otherwise a yellow
        // snackbar is shown and nothing is sent.
        if(!validate()){
            showSnackBar("You must receive at least ONE item.", 20, Color.YELLOW);
            return;
        }

        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_grn)
                .setTitle(getString(R.string.submit_grn))
                .setMessage(getString(R.string.confirm_submit_grn))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only a confirmed dialog builds and posts the record; choosing No just
                        // closes the dialog.
                        SubmitGRN();
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    private void SubmitGRN() {
        String items = "";
        // Each semicolon-separated local photo path is mapped to a blob path for the body, so the
        // server receives blob paths while the item keeps its local paths for a resend. The local
        // path and blob path pair goes into uploadFiles for the upload that runs after a
        // successful save.
        uploadFiles.clear();
        for(JsonPurchaseOrderItemObject item : mDataset){
            String photoAttachment = item.photoAttachment;
            // Rows without photos keep an empty photoAttachment and add nothing to uploadFiles.
            if(!item.photoAttachment.equals("")){
                List<String> azurePhotos = new ArrayList<String>();
                for(String photo : item.photoAttachment.split(";")){
                    HelperAzure helperAzure = new HelperAzure(ActivityOutletReceivingOrderItems.this, context);
                    HelperUpload helperUpload = new HelperUpload();
                    String azurePath = "";
                    // The blob path depends on the SERVERMODE preference: 0 uses the local blob
                    // path helper, 1 the Azure helper, and any other value leaves the path empty.
                    if(HelperPrefs.GetPrefFloat("SERVERMODE") == (float) 0){
                        azurePath = helperUpload.GetLocalBlobPath("grn", photo);
                    } else if(HelperPrefs.GetPrefFloat("SERVERMODE") == (float) 1) {
                        azurePath = helperAzure.GetAzureBlobFilePath("grn", photo);
                    }

                    FileObject fileObject = new FileObject();
                    fileObject.physicalFilename = photo;
                    fileObject.azureFilename = azurePath;
                    uploadFiles.add(fileObject);
                    azurePhotos.add(azurePath);
                }
                // For example, two local photos "a;b" become "blobA;blobB" in the body, with two
                // entries added to uploadFiles.
                photoAttachment = TextUtils.join(";", azurePhotos.toArray(new String[0]));
            }

            // Only rows with a positive received quantity go into the body, though photos of every
            // row were already queued above.
            if(item.quantityFulfilled > 0) {
                // Builds each entry as text with single-quoted strings; in free-text fields a
                // backslash is doubled and a single quote becomes a backtick so the quoting holds,
                // and a null expiry date is sent as 1900-01-01.
                items += "{ purchaseOrderItemId: '" + item.poItemId
                        + "', itemId: '" + item.itemId
                        + "', quantity: " + item.quantityFulfilled
                        + ", unitOfMeasurementId: '" + item.unitOfMeasurementId
                        + "', temperature: '" + item.temperature.replace("\\", "\\\\").replace("'", "`")
                        + "', expiryDate: '" + (item.expiryDate == null ? "1900-01-01" : item.expiryDate)
                        + "', batchNo: '" + item.batchNo.replace("\\", "\\\\").replace("'", "`")
                        + "', remarks: '" + item.remarks.replace("\\", "\\\\").replace("'", "`")
                        + "', photoAttachment: '" + photoAttachment
                        + "', isRejected: " + (item.isRejected ? "true" : "false")
                        + ", rejectRemark: '" + item.rejectRemarks.replace("\\", "\\\\").replace("'", "`")
                        + "' },";
            }
        }

        // drop the trailing comma
        if(!items.equals("")){
            // Every entry ends with a comma, so one character is cut; with no entries the array
            // stays empty.
            items = items.substring(0, items.length() - 1);
        }

        // storageId goes as an unquoted null when empty, otherwise as a quoted string.
        String body = "{ purchaseOrderId: '" + mPoId
                + "', supplierDoNo: '" + mSupplierDo
                + "', storageId: " + (mStorageId.equals("") ? "null" : "'" + mStorageId + "'")
                + ", receivingItems: [" + items + "] }";
        // The POST runs on an AsyncTask; its result is reported through onPostSuccess or
        // onPostFailure.
        new CreateGRNRequest(this).execute(body);
    }

    private void PromptPrintLabel() {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.label_print)
                .setTitle(getString(R.string.print_label))
                .setMessage("Do you want to print label now?")
                .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                    // Either answer closes this screen with RESULT_OK, since the record is already
                    // saved by the time the prompt appears.
                    LaunchLabelPrintScreen();
                })
                .setNegativeButton(getString(R.string.no), (dialog, which) -> {
                    setResult(RESULT_OK, new Intent());
                    finish();
                })
                .show();
    }

    private void LaunchLabelPrintScreen() {
        // finish only schedules the close, so the label screen is still started below with the new
        // record's id and number.
        setResult(RESULT_OK, new Intent());
        finish();

        Intent intent = new Intent(ActivityOutletReceivingOrderItems.this, ActivityLabelPrintingRawMat.class);
        Bundle extras = new Bundle();
        extras.putString("grnId", mGrnId);
        extras.putString("grnNo", mGrnNo);
        intent.putExtras(extras);
        startActivity(intent);
    }

    private void PerformFileUpload(List<FileObject> files) {
        // Uploads are staggered: the first starts after 500 ms and each next one 1000 ms later, so
        // three files start at 500, 1500 and 2500 ms.
        int delay = 500;
        for(FileObject fileObject : files){
            new Handler().postDelayed(() -> {
                // Sum of two draws in 0 to 999998, giving a notification id from 0 to 1999996 for
                // each upload.
                int notifyId = random.nextInt(999999) + random.nextInt(999999);
                Intent serviceIntent = new Intent(ActivityOutletReceivingOrderItems.this, RmsBackgroundUploadService.class);
                serviceIntent.putExtra("notifyId", notifyId);
                // The object id is sent empty; the service gets the record type, the local file
                // and the blob path.
                serviceIntent.putExtra("objectId", "");
                serviceIntent.putExtra("objectType", "grn");
                serviceIntent.putExtra("mediaPath", fileObject.physicalFilename);
                serviceIntent.putExtra("azurePath", fileObject.azureFilename);
                startService(serviceIntent);
            }, delay);
            delay += 1000;
        }
    }

    private void GoBack() {
        // Unsaved work is any nonzero received quantity or any attached photo; either way the
        // caller gets RESULT_CANCELED.
        if(hasChanges()){
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_grn)
                    .setTitle(getString(R.string.unsaved_changes))
                    .setMessage("Changes you have made will be lost. Confirm going back?")
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent();
                            setResult(RESULT_CANCELED, i);
                            finish();
                        }
                    })
                    .setNegativeButton(getString(R.string.no), null)
                    .show();
        } else {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
    }

    //region - SHARED METHODS
    private boolean validate(){
        // Any single row with a nonzero received quantity makes the whole list valid; an empty
        // list is invalid.
        boolean isValid = false;
        for(JsonPurchaseOrderItemObject item : mDataset){
            if(item.quantityFulfilled != 0){
                isValid = true;
            }
        }
        
        return isValid;
    }

    private boolean hasChanges(){
        boolean isChanged = false;
        for(JsonPurchaseOrderItemObject item : mDataset){
            if(item.quantityFulfilled != 0){
                isChanged = true;
            }
            // A photo attached to a row with zero quantity also counts as a change, so leaving the
            // screen still asks for confirmation.
            if(!item.photoAttachment.equals("")){
                isChanged = true;
            }
        }

        return isChanged;
    }

    private void showSnackBar(String msg, float textSize, int color) {
        // Anchors on the layout's parent view and restyles the snackbar's built-in text view with
        // the given color and size.
        Snackbar snackbar = Snackbar.make(findViewById(R.id.parent), msg, Snackbar.LENGTH_SHORT);
        View sbView = snackbar.getView();
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(color);
        textView.setTextSize(textSize);
        snackbar.show();
    }

    private void onPostSuccess(final JsonGrnObject resObj){
        // Called from the background thread, so the work is posted to the UI thread before it
        // touches fields, services or dialogs.
        runOnUiThread(() -> {
            mGrnId = resObj.id;
            mGrnNo = resObj.receivingNo;
            // Photo uploads start only after the server returns the new record, so a failed save
            // never uploads files.
            if(!uploadFiles.isEmpty()){
                PerformFileUpload(uploadFiles);
            }

            Toast.makeText(ActivityOutletReceivingOrderItems.this, getString(R.string.item_received_grn_successful), Toast.LENGTH_LONG).show();
            PromptPrintLabel();
        });
    }

    private void onPostFailure(final JsonErrorObject resObj){
        runOnUiThread(() -> {
            // String.valueOf keeps the log call working when the server's error message is null.
            Log.e(TAG, String.valueOf(resObj.message));
            Toast.makeText(context, getString(R.string.submission_failed) + "\n" + resObj.message, Toast.LENGTH_LONG).show();
        });
    }

    private void onPostFailure(final String resObj){
        runOnUiThread(() -> {
            Log.e(TAG, "" + resObj);
            Toast.makeText(context, getString(R.string.submission_failed) + "\n" + resObj, Toast.LENGTH_LONG).show();
        });
    }
    //endregion

    //region - SERVER CALL
    private class CreateGRNRequest extends AsyncTask<String, String, String> {
        /**
         * Field initializers run before the constructor body, so SERVER_URL is built with the
         * application context set in onCreate.
         */
        HelperPrefs prefs = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "receivings/add";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = "Saving GRN & uploading media ...";
        private ProgressDialog dialog;

        public CreateGRNRequest(ActivityOutletReceivingOrderItems activity){
            // Replaces the outer context with this activity, because a progress dialog needs an
            // activity window; later toasts then also use the activity.
            ActivityOutletReceivingOrderItems.this.context = activity;
            dialog = new ProgressDialog(ActivityOutletReceivingOrderItems.this.context);
        }

        @Override
        protected void onPreExecute(){
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            // The dialog cannot be dismissed by the user, so it stays up until onPostExecute
            // closes it.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result){
            // Dismisses only while the activity is alive and the dialog is still shown, since
            // dismissing after the activity is destroyed would fail.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            InputStream inputStream = null;
            try{
                HttpPost postRequest = new HttpPost(SERVER_URL);
                // Sends the stored TOKEN preference with a "basic " prefix and the body as UTF-8
                // bytes.
                postRequest.setHeader("Authorization", "basic " + TOKEN);
                postRequest.setHeader("Content-Type", "application/json");
                postRequest.setEntity(new ByteArrayEntity(params[0].getBytes("UTF8")));

                HttpResponse response = httpClient.execute(postRequest);
                HttpEntity respEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                inputStream = respEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                // Status 200 is read as the new record and any other status as an error object; an
                // empty body makes Gson return null, which is reported as a failure.
                if(statusLine.getStatusCode() == 200){
                    JsonGrnObject resObj = gson.fromJson(inputStreamReader, JsonGrnObject.class);
                    if (resObj != null)
                        onPostSuccess(resObj);
                    else
                        onPostFailure("Empty response");
                } else {
                    JsonErrorObject resErrObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    if (resErrObj != null)
                        onPostFailure(resErrObj);
                    else
                        onPostFailure(statusLine.toString());
                }

            } catch(Exception ex){
                // Network errors and JSON parse errors both end up here and are reported with the
                // exception message.
                onPostFailure(ex.getMessage());
            } finally {
                try {
                    // The stream is closed and the client shut down whether the request succeeded
                    // or threw.
                    if (inputStream != null) inputStream.close();
                } catch (Exception ignored) { }
                httpClient.getConnectionManager().shutdown();
            }

            // The outcome has already been reported through the callbacks, so the returned value
            // is not used.
            return null;
        }
    }
    //endregion
}
