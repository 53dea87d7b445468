/*
 * Lets the user build a goods received note for one purchase order and submit it to the server.
 * Items come back from two child screens through onActivityResult, both using the same request
 * code, and are held in mDataset. The RecyclerView adapter is rebuilt over that list after each
 * change. Submitting builds a JSON body by hand from the items with a positive received quantity
 * and collects their photo files into uploadFiles, then posts the body on a background AsyncTask.
 * The server's reply is handed back to the UI thread. On success it starts one background upload
 * service per photo, then offers label printing before the screen closes with RESULT_OK.
 */
package rms.printdaily.com.recipeapp.activity.orders.goodsreceipt;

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

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.label.rawmat.ActivityLabelPrintingRawMat;
import rms.printdaily.com.recipeapp.adapter.ReceivingItemRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperAzure;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.helper.HelperString;
import rms.printdaily.com.recipeapp.helper.HelperUpload;
import rms.printdaily.com.recipeapp.object.FileObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonGrnObject;
import rms.printdaily.com.recipeapp.object.JsonPurchaseOrderItemObject;
import rms.printdaily.com.recipeapp.service.RmsBackgroundUploadService;

/**
 * Implements the search listener so that text typed in the search field filters the adapter's list
 * as it changes.
 */
public class ActivityReceivingItems extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private static final String TAG = "GrnItems";
    /**
     * Shared by the add screen and the edit screen; onActivityResult tells their results apart by
     * whether an id extra comes back.
     */
    private static final int REQUEST_CODE = 1;

    private int currentApiVersion;
    /**
     * Kept as a field because the visibility listener set up in SetFullScreen reapplies these same
     * flags later.
     */
    private int flags;
    /**
     * Static and shared with CreateGRNRequest. onCreate sets it to the application context, and
     * the request's constructor repoints it at this activity so its progress dialog gets an
     * activity context. onDestroy then resets it so the static does not keep holding this activity
     * once it is destroyed.
     */
    private static Context context;

    RecyclerView mRecyclerView = null;
    ReceivingItemRecyclerViewAdapter mAdapter = null;
    LinearLayout pnlEmpty;
    /**
     * Every item received so far, in the order added. It is created empty in InitData, so
     * onActivityResult and the adapter rely on InitData having run.
     */
    List<JsonPurchaseOrderItemObject> mDataset = null;

    /**
     * Filled from the server's reply in onPostSuccess and passed on to the label printing screen.
     */
    String mGrnId = "";
    String mGrnNo = "";
    /**
     * Read from the launching intent in InitData, then sent in the request body or passed to the
     * child screens.
     */
    String mPoId = "";
    String mPoNo = "";
    String mSupplierDo = "";
    String mStorageId = "";
    String mStorageName = "";
    String mRemarks = "";
    TextView lblPoNo;

    /**
     * Used only to pick notification ids for the upload service.
     */
    Random random;
    /**
     * Rebuilt by SubmitGRN and read in onPostSuccess, so uploads start only after the server has
     * accepted the note.
     */
    List<FileObject> uploadFiles = new ArrayList<>();

    public ActivityReceivingItems() {
        // Runs during construction, before onCreate inflates any layout.
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before InitControls, which hands it to the layout manager.
        context = getApplicationContext();

        // Order matters here. SetFullScreen also inflates the layout, so it must run before
        // InitControls looks up views. InitData uses the action bar that InitControls installs.
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    protected void onDestroy() {
        // Only resets when the shared context still points at this activity, which is the case
        // after a submit has built a CreateGRNRequest.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both child screens return here; a cancelled result leaves the list untouched.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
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
                Double quantity = data.getDoubleExtra("quantity", 0.0);
                Double quantityFulfilled = data.getDoubleExtra("quantityFulfilled", 0.0);
                boolean isRejected = data.getBooleanExtra("isRejected", false);

                // A non-empty id means the edit screen returned an existing row, which was given
                // its id when it was first added below.
                if (!HelperString.IsNullOrEmpty(id)) {
                    //it's record edit, not add new

                    for (JsonPurchaseOrderItemObject obj : mDataset) {
                        // Matches on both item and row id, since the same item can be added more
                        // than once as separate rows with different ids. Only the received details
                        // are overwritten; quantity and unit stay as first added.
                        if (obj.itemId.equals(itemId) && obj.id.equals(id)) {
                            obj.quantityFulfilled = quantityFulfilled;
                            obj.batchNo = batchNo;
                            obj.isRejected = isRejected;
                            obj.rejectRemarks = rejectRemarks;
                            obj.temperature = temperature;
                            obj.expiryDate = expiryDate;
                            obj.remarks = remarks;
                            obj.photoAttachment = photoAttachment;
                            obj.weightJson = weightJson;
                            break;
                        }
                    }
                }
                else {
                    JsonPurchaseOrderItemObject newObj = new JsonPurchaseOrderItemObject();
                    // Gives the new row a local id so that a later edit can find it.
                    newObj.id = UUID.randomUUID().toString();
                    newObj.poItemId = poItemId;
                    newObj.itemId = itemId;
                    newObj.itemCode = itemCode;
                    newObj.itemDescription = itemDesc;
                    newObj.batchNo = batchNo;
                    newObj.temperature = temperature;
                    newObj.expiryDate = expiryDate;
                    newObj.remarks = remarks;
                    newObj.photoAttachment = photoAttachment;
                    newObj.rejectRemarks = rejectRemarks;
                    newObj.weightJson = weightJson;
                    newObj.quantity = quantity;
                    newObj.quantityFulfilled = quantityFulfilled;
                    newObj.uomName = uomName;
                    newObj.unitOfMeasurementId = uomId;
                    newObj.isRejected = isRejected;

                    mDataset.add(newObj);
                }

                // Rebuilds the adapter over the whole list rather than notifying it of a single
                // change.
                InitAdapter();
            }
        }
    }

    /**
     * Back and the toolbar arrow both go through GoBack, so unsaved changes are confirmed either
     * way.
     */
    @Override
    public void onBackPressed(){
        GoBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_receiving_items, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case R.id.action_add:
                AddItem();
                break;
            // Consumed here with no action; filtering happens through onQueryTextChange.
            case R.id.action_search:
                break;
            case R.id.action_submit:
                PromptSubmit();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the search view's default, since the list is
        // already filtered as the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (mAdapter != null) {
            // The filter runs against the current adapter, which stays null until the first item
            // comes back.
            mAdapter.getFilter().filter(newText);
        }
        return false;
    }

    private void SetFullScreen() {
        // Window features must be requested before setContentView, so the layout is inflated here
        // rather than in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_receiving_items);

        currentApiVersion = Build.VERSION.SDK_INT;
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                ;

        // Immersive flags need API 19 or later; older devices only get the window-level full
        // screen flag.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);

            // Re-apply the full screen flags whenever the system bars become visible again
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Fires when the user swipes the bars in. The full screen bit is then clear,
                    // so the same flags are set again to hide the bars.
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
    toolbar.setNavigationOnClickListener(v -> {
        GoBack();
    });

    //setup master list
    mRecyclerView = findViewById(R.id.detail_list);
    mRecyclerView.setHasFixedSize(true);
    mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
    lblPoNo = findViewById(R.id.label_po_no);
    pnlEmpty = findViewById(R.id.empty_view);
    // Shown at start. InitAdapter hides it once the list has rows, and nothing in this class shows
    // it again.
    pnlEmpty.setVisibility(View.VISIBLE);
}

    private void InitData() {
        Bundle extras = getIntent().getExtras();
        // getExtras is expected to be non-null, so the caller must pass these keys.
        mPoId = extras.getString("poId");
        mPoNo = extras.getString("poNo");
        mSupplierDo = extras.getString("supplierDo");
        mStorageId = extras.getString("storageId");
        mStorageName = extras.getString("storageName");
        mRemarks = extras.getString("remarks");

        getSupportActionBar().setTitle(getString(R.string.items_received));
        getSupportActionBar().setSubtitle(mPoNo);

        random = new Random();
        // Starts empty; items arrive only through onActivityResult.
        mDataset = new ArrayList<>();
    }

    private void InitAdapter() {
        // Tapping a row opens the edit screen with every field of that row, including its local
        // id. Its result therefore comes back down the edit branch of onActivityResult.
        mAdapter = new ReceivingItemRecyclerViewAdapter(mDataset, context, (item, position) -> {
            Intent intent = new Intent(ActivityReceivingItems.this, ActivityReceivingItemManage.class);
            Bundle bundle = new Bundle();

            bundle.putString("poNo", mPoNo);
            bundle.putString("id", item.id);
            bundle.putString("itemId", item.itemId);
            bundle.putString("itemCode", item.itemCode);
            bundle.putString("itemDescription", item.itemDescription);
            bundle.putDouble("quantity", item.quantity);
            bundle.putDouble("quantityFulfilled", item.quantityFulfilled);
            bundle.putBoolean("isRejected", item.isRejected);
            bundle.putString("rejectRemarks", item.rejectRemarks);
            bundle.putString("uomName", item.uomName);
            bundle.putString("uomId", item.unitOfMeasurementId);
            bundle.putString("batchNo", item.batchNo);
            bundle.putString("temperature", item.temperature);
            bundle.putString("expiryDate", item.expiryDate);
            bundle.putString("remarks", item.remarks);
            bundle.putString("photoAttachment", item.photoAttachment);
            bundle.putString("weightJson", item.weightJson);

            intent.putExtras(bundle);

            startActivityForResult(intent, REQUEST_CODE);
        });
        mRecyclerView.setAdapter(mAdapter);

        // The empty panel is hidden here only; rows are never removed from the list in this class.
        if (mDataset.size() > 0) {
            pnlEmpty.setVisibility(View.GONE);
        }
    }

    private void AddItem() {
        // Opens the purchase order item picker. Its result carries no id extra, so it is added as
        // a new row.
        Intent intent = new Intent(ActivityReceivingItems.this, ActivityReceivingSelectPoItem.class);
        Bundle bundle = new Bundle();

        bundle.putString("poId", mPoId);
        bundle.putString("poNo", mPoNo);

        intent.putExtras(bundle);

        startActivityForResult(intent, REQUEST_CODE);
    }

    private void PromptSubmit() {
        // validate accepts any non-zero received quantity on any row.
        if (!validate()) {
            showSnackBar("You must receive at least ONE item.", 20f, Color.YELLOW);
            return;
        }

        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_grn)
                .setTitle(getString(R.string.submit_grn))
                .setMessage(getString(R.string.confirm_submit_grn))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The actual post runs only after the user confirms.
                        SubmitGRN();
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    private void SubmitGRN() {
        // Builds the request body and starts the upload list afresh, so a retry after a failed
        // submit queues each photo once. Each photo file name is swapped for its blob path in the
        // body only; the item keeps its file names.
        String json = "";
        uploadFiles.clear();

        for (JsonPurchaseOrderItemObject itm : mDataset) {
            String photoAttachment = itm.photoAttachment;
            // Items with no photos keep an empty string and add nothing to uploadFiles.
            if (!itm.photoAttachment.equals("")) {
                //photoAttachment string holds several file names separated by ;, need to split it
                String[] fileNames = itm.photoAttachment.split(";");
                List<String> uriList = new ArrayList<>();

                for (String fileName : fileNames) {
                    HelperAzure az = new HelperAzure(this, context);
                    HelperUpload u = new HelperUpload();

                    String azureFilePath = "";
                    // SERVERMODE 0 builds the local server's blob path and 1 builds the Azure
                    // path; any other value leaves the path empty.
                    if (HelperPrefs.GetPrefFloat("SERVERMODE") == 0f) {
                        azureFilePath = u.GetLocalBlobPath("grn", fileName);
                    }
                    else if (HelperPrefs.GetPrefFloat("SERVERMODE") == 1f) {
                        azureFilePath = az.GetAzureBlobFilePath("grn", fileName);
                    }

                    //for background uploader
                    FileObject fo = new FileObject();
                    fo.physicalFilename = fileName;
                    fo.azureFilename = azureFilePath;
                    uploadFiles.add(fo);

                    uriList.add(azureFilePath);
                }

                //join them back for database entry, separated by ;
                photoAttachment = TextUtils.join(";", uriList.toArray(new String[0]));
            }

            String itemRow = "";

            // Rows with a zero or negative received quantity are left out of the body, even though
            // validate counts a negative one.
            if (itm.quantityFulfilled > 0) {
                // Values go inside single quotes, so single quotes in free-text fields are first
                // swapped for backticks. A missing expiry date is sent as 1900-01-01.
                itemRow  = "{ " +
                        "purchaseOrderItemId: " + "'" + itm.poItemId + "', " +
                        "itemId: " + "'" + itm.itemId + "', " +
                        "quantity: " + itm.quantityFulfilled + ", " +
                        "unitOfMeasurementId: " + "'" + itm.unitOfMeasurementId + "', " +
                        "temperature: " + "'" + itm.temperature.replace("'", "`") + "', " +
                        "expiryDate: " + "'" + (itm.expiryDate == null ? "1900-01-01" : itm.expiryDate) + "', " +
                        "batchNo: " + "'" + itm.batchNo.replace("'", "`") + "', " +
                        "remarks: " + "'" + itm.remarks.replace("'", "`") + "', " +
                        "photoAttachment: " + "'" + photoAttachment + "', " +
                        "isRejected: " + (itm.isRejected ? "true" : "false") + ", " +
                        "rejectRemark: " + "'" + itm.rejectRemarks.replace("'", "`") + "'" +
                        " }," +
                        ""
                ;

                json += itemRow;
            }
        }

        // With two rows, json ends as {…},{…}, and the trailing comma is cut. With no rows it
        // stays empty and the array is sent as [].
        if (!json.equals("")) {
            //remove last char , since it's the last item in the json array
            json = json.substring(0, json.length() - 1);
        }

        //perform GRN submission to server
        String requestData = "{ " +
                "purchaseOrderId: " + "'" + mPoId + "', " +
                "supplierDoNo: " + "'" + mSupplierDo + "', " +
                "storageId: " + (mStorageId.equals("") ? "null" : "'" + mStorageId + "'") + ", " +
                "receivingItems: [" + json + "]" +
                " }";


        // The request runs on a background thread, and its reply reaches this activity through
        // onPostSuccess or onPostFailure.
        CreateGRNRequest request = new CreateGRNRequest(ActivityReceivingItems.this);
        request.execute(requestData);
    }

    private void PromptPrintLabel() {
        // Either answer ends this screen with RESULT_OK, since the note is already saved on the
        // server.
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.label_print)
                .setTitle(getString(R.string.print_label))
                .setMessage("Do you want to print label now?")
                .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                    LaunchLabelPrintScreen();
                })
                .setNegativeButton(getString(R.string.no), (dialog, which) -> {
                    setResult(RESULT_OK, new Intent());
                    finish();
                })
                .show();
    }

    private void LaunchLabelPrintScreen() {
        // finish only schedules the close, so the label screen still starts from this activity. It
        // receives the id and number the server returned.
        setResult(RESULT_OK, new Intent());
        finish();
        
        Intent i = new Intent(ActivityReceivingItems.this, ActivityLabelPrintingRawMat.class);
        Bundle b = new Bundle();

        b.putString("grnId", mGrnId);
        b.putString("grnNo", mGrnNo);
        
        i.putExtras(b);
        startActivity(i);
    }

    private void PerformFileUpload(List<FileObject> uploadFiles) {
        //start one background upload per file, staggered by one second
        int delay = 500;

        for (FileObject fo : uploadFiles) {
            new Handler().postDelayed(() -> {
                // Each upload gets its own notification id, drawn from 0 to 1999996 as the sum of
                // two draws.
                int notifyId = random.nextInt(999999) + random.nextInt(999999);

                Intent i = new Intent(ActivityReceivingItems.this, RmsBackgroundUploadService.class);
                i.putExtra("notifyId", notifyId);
                i.putExtra("objectId", "");
                i.putExtra("objectType", "grn");
                // The service gets the local file and its target path; objectId is left empty.
                i.putExtra("mediaPath", fo.physicalFilename);
                i.putExtra("azurePath", fo.azureFilename);

                startService(i);
            }, delay);

            // With three files, the services start at 500, 1500 and 2500 ms.
            delay += 1000;
        }
    }

    private void GoBack() {
        // Any received quantity or any photo counts as unsaved work. A list with only
        // zero-quantity rows and no photos closes without asking.
        if (hasChanges()) {
            new AlertDialog.Builder(ActivityReceivingItems.this)
                    .setIcon(R.drawable.ic_grn)
                    .setTitle(getString(R.string.unsaved_changes))
                    .setMessage("Changes you have made will be lost. Confirm going back?")
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent output = new Intent();
                            // Both exits report RESULT_CANCELED, since nothing was submitted.
                            setResult(RESULT_CANCELED, output);
                            finish();
                        }
                    })
                    .setNegativeButton(getString(R.string.no), null)
                    .show();
            return;
        } else {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
    }

    private boolean validate() {
        // Scans the whole list and returns true if any row has a non-zero received quantity, so
        // negative quantities also pass.
        boolean returnVal = false;

        for (JsonPurchaseOrderItemObject itm : mDataset) {
            if (itm.quantityFulfilled != 0) {
                returnVal = true;
            }
        }

        return returnVal;
    }

    private boolean hasChanges() {
        boolean returnVal = false;

        for (JsonPurchaseOrderItemObject itm : mDataset) {
            if (itm.quantityFulfilled != 0) {
                returnVal = true;
            }

            if (!itm.photoAttachment.equals("")) {
                returnVal = true;
            }
        }

        return returnVal;
    }

    private void showSnackBar(String text, float textSize, int textColor) {
        // R.id.parent must exist in this layout. The Snackbar's own text view is looked up so its
        // colour and size can be changed.
        Snackbar sb = Snackbar.make(findViewById(R.id.parent), text, Snackbar.LENGTH_SHORT);
        View sv = sb.getView();
        TextView tv = sv.findViewById(R.id.snackbar_text);

        tv.setTextColor(textColor);
        tv.setTextSize(textSize);
        sb.show();
    }

    //to be run on backend thread
    private void onPostSuccess(JsonGrnObject resObj) {
        // Called from the thread running doInBackground, so the field writes and every UI step
        // move to the main thread.
        runOnUiThread(() -> {
            mGrnId = resObj.id;
            mGrnNo = resObj.receivingNo;

            //upload media since no exception is thrown
            if (!uploadFiles.isEmpty()) {
                PerformFileUpload(uploadFiles);
            }

            Toast.makeText(ActivityReceivingItems.this, getString(R.string.item_received_grn_successful), Toast.LENGTH_LONG).show();

            //launch label printing
            PromptPrintLabel();
        });
    }

    //to be run on backend thread
    private void onPostFailure(final JsonErrorObject resObj) {
        // Used when the server answered with a non-200 status. If the body had no message, the
        // status line has already been filled in as the message.
        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(resObj.message));
            Toast.makeText(context, getString(R.string.submission_failed) + "\n" + resObj.message, Toast.LENGTH_LONG).show();
        });
    }

    //to be run on backend thread
    private void onPostFailure(final String message) {
        // Used for an empty success body or for an exception, carrying the exception's message or
        // its text.
        runOnUiThread(() -> {
            Log.e(TAG, message);
            Toast.makeText(context, getString(R.string.submission_failed) + "\n" + message, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Posts the JSON body and routes the reply to the outer activity's callbacks. The String
     * result is always null, so nothing reaches onPostExecute but the dialog cleanup.
     */
    private class CreateGRNRequest extends AsyncTask<String, String, String> {
        HelperPrefs helper = new HelperPrefs(context);
        /**
         * Field initializers run before the constructor body, so this URL and token are read
         * through the shared context as it was before the constructor repoints it.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "receivings/add";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = "Saving GRN & uploading media ...";
        private ProgressDialog dialog;

        public CreateGRNRequest(ActivityReceivingItems activity) {
            // Repoints the outer static context at the activity so the progress dialog gets an
            // activity context.
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            // The user cannot dismiss the dialog; it stays until onPostExecute.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            // Skips dismissing when the activity is already destroyed, since its window is gone by
            // then.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            HttpClient httpClient = new DefaultHttpClient();
            InputStream inputStream = null;
            try {
                HttpPost httpPost = new HttpPost(SERVER_URL);
                // The saved token is sent in a basic Authorization header, and the body is sent as
                // UTF-8 JSON.
                httpPost.setHeader("Authorization", "basic " + TOKEN);
                httpPost.setHeader("Content-Type", "application/json");

                ByteArrayEntity postingString = new ByteArrayEntity(strings[0].getBytes("UTF8"));
                httpPost.setEntity(postingString);

                HttpResponse httpResponse = httpClient.execute(httpPost);
                final HttpEntity httpEntity = httpResponse.getEntity();
                final StatusLine statusLine = httpResponse.getStatusLine();

                inputStream = httpEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

                Gson gson = new GsonBuilder()
                    .create()
                ;

                // Only 200 counts as success; any other status, 201 included, is read as an error
                // object.
                if (statusLine.getStatusCode() == 200) {
                    JsonGrnObject jObj = gson.fromJson(inputStreamReader, JsonGrnObject.class);
                    //posting successful, perform media upload now
                    if (jObj != null) onPostSuccess(jObj);
                    else onPostFailure("Empty response");
                }
                else {
                    JsonErrorObject jObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    // A body that parses to null still yields an error object. A missing message
                    // falls back to the status line text, such as HTTP/1.1 500 Internal Server
                    // Error.
                    if (jObj == null) jObj = new JsonErrorObject();
                    if (jObj.message == null) jObj.message = statusLine.toString();
                    onPostFailure(jObj);
                }

            } catch (Exception ex) {
                // Network, parse and encoding errors all end here; some exceptions carry no
                // message, so their toString is used instead.
                onPostFailure(ex.getMessage() != null ? ex.getMessage() : ex.toString());
            } finally {
                try {
                    if (inputStream != null) inputStream.close();
                } catch (IOException ignored) {
                }
                // Runs whether or not the post worked, closing the stream and releasing the
                // client's connections.
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }
}
