/*
 * Loads one delivery order from the REST API, using the id passed in the intent extras, and fills
 * the read-only header and proof-of-delivery panels with it. onCreate runs three steps in order:
 * set the window and layout, bind the views, then read the extras and start DeliveryOrderRequest.
 * The request fetches and parses the JSON on a background thread and hands the result to
 * onPostSuccess or to an onPostFailure overload, which post their work to the UI thread. The
 * static context and the mDoId/mDoNo/mDoObj fields are shared by these steps and by the menu
 * action that opens the receiving screen.
 */
package rms.printdaily.com.recipeapp.activity.outletops.stockreceiving;

import android.app.Activity;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Picasso;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.OutletDeliveryOrderProductReviewRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.helper.HelperString;
import rms.printdaily.com.recipeapp.object.JsonDeliveryOrderObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonStockRequestDetails;

public class ActivityOutletDeliveryOrderManage extends AppCompatActivity {

    private final String TAG = "OutletDeliveryOrderManage";
    LinearLayout _lblEmpty;
    RecyclerView _recyclerView;
    MenuItem menuQrcode;
    private int currentApiVersion;
    private int flags;
    /**
     * Holds the application context once onCreate sets it. It is static, so every instance shares
     * it; preference reads, resource URLs and toasts all go through it.
     */
    private static Context context;
    private static final int REQUEST_CODE_PRODUCT = 1;
    private static final int REQUEST_CODE_DRIVER = 2;
    private static final int REQUEST_CODE_RECEIVER = 3;
    private static final int REQUEST_CODE_APPROVE_CREDIT = 200;
    private static final int REQUEST_CODE_REQUEST_CREDIT_APPROVAL = 300;

    private OutletDeliveryOrderProductReviewRecyclerViewAdapter mAdapter = null;

    LinearLayout pnlDriver = null;
    LinearLayout pnlPodImage = null;
    ImageView _imgPodImage = null;
    TextView _txtDoNo = null;
    TextView _txtLinkDocNo = null;
    TextView _txtDoDate = null;
    TextView _txtDoStatus = null;
    TextView _txtDebtor = null;
    TextView _txtAddress1 = null;
    TextView _txtAddress2 = null;
    TextView _txtAddress3 = null;
    TextView _txtState= null;
    TextView _txtPostcode= null;
    TextView _txtCountry= null;
    TextView _txtPhone= null;
    TextView _txtFax= null;
    TextView _txtRemarks= null;
    TextView _txtCreatedBy= null;
    TextView _txtCreatedDate= null;
    TextView _txtModifiedBy= null;
    TextView _txtModifiedDate= null;
    TextView _txtApprovedBy= null;
    TextView _txtApprovedDate= null;
    TextView _txtDriverName= null;
    TextView _txtReceiverName= null;
    TextView _txtReceiverIcNo= null;
    TextView _txtReceiverRemarks= null;
    TextView _txtDeliveredDate= null;
    Button _btnAssignDriver = null;

    /**
     * Must be set before a DeliveryOrderRequest is constructed, because the request's SERVER_URL
     * field appends it at construction time.
     */
    String mDoId = "";
    /**
     * Starts as the number passed in the extras and is replaced by the loaded order's number in
     * onPostSuccess.
     */
    String mDoNo = "";
    String mDoStatus = "";
    String mIsTransporter = "";
    String mPodImage = "";

    /**
     * GoBack picks the result code from this flag: true gives RESULT_OK and false gives
     * RESULT_CANCELED.
     */
    Boolean mHasUpdate = false;
    Boolean mIsAdvancedMode = false;

    /**
     * Stays null until a load succeeds, so readers such as onOptionsItemSelected must handle null.
     */
    JsonDeliveryOrderObject mDoObj;

    private boolean mApproveCreditLimit = false;
    private boolean mRequestCreditLimitApproval = false;

    /**
     * The locale helper runs on the instance as it is constructed, before any lifecycle callback.
     */
    public ActivityOutletDeliveryOrderManage() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is stored first because InitData and the request read it.
        // DeliveryOrderRequest shows its dialog with this activity instead.
        context = getApplicationContext();

        // SetFullScreen calls setContentView, so it must run before InitControls, whose
        // findViewById calls would otherwise find no views.
        SetFullScreen();

        InitControls();

        // Runs after InitControls because it uses the support action bar that InitControls
        // installs from the toolbar.
        InitData();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
       // The back key goes through GoBack so that a result code is set before the activity
       // finishes.
       GoBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_outlet_delivery_order_manage, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_receiving) {
            // Opens the receiving screen with this order and its products, once the order has loaded.
            Intent intent = new Intent(this, ActivityOutletReceivingOrderItems.class);
            // The receiving screen takes its keys as poId and poNo. Here they carry the delivery
            // order id and number, and supplierDo repeats the number.
            intent.putExtra("poId", mDoId);
            intent.putExtra("poNo", mDoNo);
            intent.putExtra("supplierDo", mDoNo);
            // Products are passed as a JSON string. If the order has not loaded yet, an empty list
            // is serialized, which gives "[]".
            intent.putExtra("products", new Gson().toJson(mDoObj != null ? mDoObj.deliveryOrderProducts : new ArrayList<>()));
            startActivity(intent);
        }
        // Returns true for every item, so the event is consumed even when the item id is not
        // matched.
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View view = getCurrentFocus();
        // Acts only when a focused EditText that is not a webkit view gets an up or move event.
        if (view != null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) && view instanceof EditText && !view.getClass().getName().startsWith("android.webkit.")) {
            int scrcoords[] = new int[2];
            view.getLocationOnScreen(scrcoords);
            // Turns the raw screen point into the same frame as getLeft/getTop. For example, with
            // the view at screen x 100, left 20 and a touch at raw x 150, x = 150 + 20 - 100 = 70,
            // which lies inside a view spanning 20 to 220.
            float x = ev.getRawX() + view.getLeft() - scrcoords[0];
            float y = ev.getRawY() + view.getTop() - scrcoords[1];

            // A touch outside the focused field's bounds hides the soft keyboard.
            if (x < view.getLeft() || x > view.getRight() || y < view.getTop() || y > view.getBottom())
                ((InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);
        }
        // The event is always passed on, so the touch still reaches its target after the keyboard
        // is hidden.
        return super.dispatchTouchEvent(ev);
    }

    private void SetFullScreen(){
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Hide the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_outlet_delivery_order_manage);

        // The API level is kept so that the immersive flags, added in KitKat, are only applied
        // from that level on.
        currentApiVersion = Build.VERSION.SDK_INT;

        // This work only for android 4.4+
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            // This work only for android 4.4+
            getWindow().getDecorView().setSystemUiVisibility(flags);

            // Re-apply the immersive flags whenever the system bars become visible again
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // A cleared FULLSCREEN bit means the system bars have appeared, so the
                            // immersive flags are set again.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0){
                                decorView.setSystemUiVisibility(flags);
                            }
                        }
                    });
        }
    }

    private void InitControls() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar has just been called.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar's up arrow closes the screen through GoBack, the same path as the back key.
        toolbar.setNavigationOnClickListener(view -> {
            GoBack();
        });

        pnlDriver = (LinearLayout) findViewById(R.id.pnl_driver);
        pnlPodImage = (LinearLayout) findViewById(R.id.pnl_pod_image);

        // info
        _imgPodImage = (ImageView)findViewById(R.id.img_pod_image);
        _txtDoNo = (TextView) findViewById(R.id.lbl_do_no);
        _txtLinkDocNo = (TextView) findViewById(R.id.lbl_linked_docno);
        _txtDoDate = (TextView) findViewById(R.id.lbl_do_date);
        _txtDoStatus = (TextView) findViewById(R.id.lbl_status);
        _txtDebtor = (TextView) findViewById(R.id.lbl_debtor_name);
        _txtAddress1 = (TextView) findViewById(R.id.lbl_address1);
        _txtAddress2 = (TextView) findViewById(R.id.lbl_address2);
        _txtAddress3 = (TextView) findViewById(R.id.lbl_address3);
        _txtPostcode = (TextView) findViewById(R.id.lbl_postcode);
        _txtState = (TextView) findViewById(R.id.lbl_state);
        _txtCountry = (TextView) findViewById(R.id.lbl_country);
        _txtPhone = (TextView) findViewById(R.id.lbl_phone);
        _txtFax = (TextView) findViewById(R.id.lbl_fax);
        _txtRemarks = (TextView) findViewById(R.id.lbl_remarks);
        _txtCreatedBy = (TextView) findViewById(R.id.lbl_created_by);
        _txtCreatedDate = (TextView) findViewById(R.id.lbl_created_date);
        _txtModifiedBy = (TextView) findViewById(R.id.lbl_modified_by);
        _txtModifiedDate = (TextView) findViewById(R.id.lbl_modified_date);
        _txtApprovedBy = (TextView) findViewById(R.id.lbl_approved_by);
        _txtApprovedDate = (TextView) findViewById(R.id.lbl_approved_date);
        _txtDriverName = (TextView) findViewById(R.id.lbl_driver_name);
        _txtReceiverName = (TextView) findViewById(R.id.lbl_receiver_name);
        _txtReceiverIcNo = (TextView) findViewById(R.id.lbl_receiver_icno);
        _txtReceiverRemarks = (TextView) findViewById(R.id.lbl_receiver_remarks);
        _txtDeliveredDate = (TextView) findViewById(R.id.lbl_delivered_date);
        _btnAssignDriver = (Button) findViewById(R.id.btn_assign_driver);
        // end info

    }

    private void InitData(){
        // The intent must carry extras, because getExtras returns null when there are none.
        Bundle b = getIntent().getExtras();
        mDoId = b.getString("doId");
        mDoNo = b.getString("doNo");
        mIsTransporter = b.getString("isTransporter");

        // A HelperPrefs is built with the context before its static getters are called. The same
        // pattern comes before each static HelperPrefs call in this class.
        new HelperPrefs(context);
        mIsAdvancedMode = HelperPrefs.GetPrefBool("SETTING_DELIVERYORDER_ADVANCEDMODE");

        // Only the presence of isTransporter matters. Any non-null value, even "false", selects
        // the transporter title and subtitle.
        if(mIsTransporter != null) { //transporter
            getSupportActionBar().setTitle(getString(R.string.deliver_order));
            getSupportActionBar().setSubtitle(getString(R.string.transporter_mode));
        }else{
            setTitle(getString(R.string.deliver_order));
        }

        // Created only after mDoId is read, because the task's field initializers build the URL
        // from it.
        new DeliveryOrderRequest(this).execute();
    }

    private void InitAdapter(List<JsonStockRequestDetails> ItemList) {
        if (ItemList != null) {
            if (ItemList.size() > 0) {
                _lblEmpty.setVisibility(View.GONE);
                _recyclerView.setVisibility(View.VISIBLE);
                _recyclerView.setLayoutManager(new LinearLayoutManager(this));
                mAdapter = new OutletDeliveryOrderProductReviewRecyclerViewAdapter(this, ItemList);
                _recyclerView.setAdapter(mAdapter);
            } else {
                _recyclerView.setVisibility(View.GONE);
                _lblEmpty.setVisibility(View.VISIBLE);
            }
        }
    }

    //on post success
    private void onPostSuccess(final JsonDeliveryOrderObject resObj) {
        // Called from doInBackground on the worker thread, so all view updates are posted to the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Storing the order lets the receiving menu action send its product list.
                mDoObj = resObj;

                mDoNo = resObj.deliveryOrderNo;
                mDoStatus = resObj.status;

                _txtDoNo.setText(resObj.deliveryOrderNo);
                // The linked document shows the sales order number if present, otherwise the stock
                // transfer number, otherwise "-".
                _txtLinkDocNo.setText(resObj.salesOrderNo != null ? resObj.salesOrderNo : (resObj.stockTransferNo != null ? resObj.stockTransferNo : "-"));
                _txtDoDate.setText(resObj.deliveryOrderDateText);
                _txtDoStatus.setText(resObj.status);
                _txtDebtor.setText(resObj.debtorName);
                _txtAddress1.setText(resObj.debtorAddress1);
                _txtAddress2.setText(resObj.debtorAddress2);
                _txtAddress3.setText(resObj.debtorAddress3);
                _txtPostcode.setText(resObj.debtorPostCode);
                _txtState.setText(resObj.debtorState);
                _txtCountry.setText(resObj.debtorCountry);
                // Phone and fax show their prefix strings followed by the value, or "-" when the
                // value is null or empty.
                _txtPhone.setText(getString(R.string.tel_placeholder) + (resObj.debtorTel != null && !resObj.debtorTel.equals("") ? resObj.debtorTel : "-"));
                _txtFax.setText(getString(R.string.fax_placeholder) + (resObj.debtorFax != null && !resObj.debtorFax.equals("") ? resObj.debtorFax : "-"));
                _txtRemarks.setText(resObj.remarks != null && !resObj.remarks.equals("") ? resObj.remarks : "-");
                _txtCreatedBy.setText(resObj.createdBy.toUpperCase());
                _txtCreatedDate.setText(resObj.createdDateText);
                // The modified and approved names are upper-cased, or shown as "-" when null or
                // empty.
                _txtModifiedBy.setText(resObj.modifiedBy != null && !resObj.modifiedBy.equals("") ? resObj.modifiedBy.toUpperCase() : "-");
                _txtModifiedDate.setText(resObj.modifiedDateText);
                _txtApprovedBy.setText(resObj.approvedBy != null && !resObj.approvedBy.equals("") ? resObj.approvedBy.toUpperCase() : "-");
                _txtApprovedDate.setText(resObj.approvedDateText);

                //show pod info and image is there is delivered date, means document had been delivered.
                if (resObj.deliveredDate != null) {
                    mPodImage = resObj.podImage;

                    String tempURL = "";
                    new HelperPrefs(context);
                    // Server mode 0 uses the local URL and 1 uses the blob URL. Any other value
                    // leaves the prefix empty, so the stored image path is loaded as it is.
                    float serverMode = HelperPrefs.GetPrefFloat("SERVERMODE");
                    if(serverMode == 0.0F) //local
                        tempURL = context.getString(R.string.localURL);
                    else if(serverMode == 1.0F) //azure
                        tempURL = context.getString(R.string.blobURL);

                    // An image is only requested when a path exists, but the panel is shown either
                    // way once the order is delivered.
                    if(mPodImage != null && !mPodImage.equals("")) {
                        // Picasso resizes the image to 527x300 and center-crops it. Load errors
                        // show the uploading placeholder.
                        Picasso.get()
                                .load(tempURL + mPodImage)
                                .error(R.drawable.uploading_placeholder)
                                .resize(527, 300)
                                .centerCrop()
                                .into(_imgPodImage);
                    }
                    pnlPodImage.setVisibility(View.VISIBLE);

                    // A missing receiver name reads "Refer to POD". Missing IC numbers and remarks
                    // show "-" after their labels.
                    _txtReceiverName.setText(HelperString.IsNullOrEmpty(resObj.receiverName) ? "Refer to POD" : resObj.receiverName);
                    _txtReceiverIcNo.setText("I/C No : " + (HelperString.IsNullOrEmpty(resObj.receiverIcNo) ? "-" : resObj.receiverIcNo));
                    _txtReceiverRemarks.setText("Remark : " + (!HelperString.IsNullOrEmpty(resObj.receiverRemarks) ? resObj.receiverRemarks : "-"));
                    _txtDeliveredDate.setText(resObj.deliveredDateText);
                }

                // Empty address lines and an empty country are hidden so they leave no blank rows.
                if(resObj.debtorAddress1 == null || resObj.debtorAddress1.equals("")) {
                    _txtAddress1.setVisibility(View.GONE);
                }
                if(resObj.debtorAddress2 == null || resObj.debtorAddress2.equals("")) {
                    _txtAddress2.setVisibility(View.GONE);
                }
                if(resObj.debtorAddress3 == null || resObj.debtorAddress3.equals("")) {
                    _txtAddress3.setVisibility(View.GONE);
                }
                if(resObj.debtorCountry == null || resObj.debtorCountry.equals("")) {
                    _txtCountry.setVisibility(View.GONE);
                }

            }
        });
    }

    //on post failure
    private void onPostFailure(final JsonErrorObject resObj) {
        // Handles a parsed server error body. The toast joins the loading-failed text with the
        // server message, then GoBack closes the screen.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "" + resObj.message);
                Toast.makeText(context, getString(R.string.loading_data_failed) + "\n" +resObj.message, Toast.LENGTH_LONG).show();
                GoBack();
            }
        });
    }
    /**
     * Handles failures that have only text: an exception message, "Empty response", or the HTTP
     * status line when the error body parses to null.
     */
    private void onPostFailure(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "" + errorMessage);
                Toast.makeText(context, "Failed.\n" + errorMessage, Toast.LENGTH_LONG).show();
                GoBack();
            }
        });
    }

    private void GoBack(){
        // Any failure also ends here, so the caller gets RESULT_CANCELED unless mHasUpdate was
        // set.
        int result = mHasUpdate ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        // When hosted inside a parent activity, the result is set on the parent. Either way the
        // original intent is returned as the data.
        if (getParent() == null) {
            setResult(result, getIntent());
        } else {
            getParent().setResult(result, getIntent());
        }
        finish();
    }

    //AsyncTask : get delivery order
    private class DeliveryOrderRequest extends AsyncTask<String, String, String> {
        /**
         * These field initializers run when InitData constructs the task, on the UI thread, so
         * context and mDoId must already be set.
         */
        HelperPrefs prefs = new HelperPrefs(context);
        /**
         * The URL is the apiURL resource, then "deliveryorders/", then the order id.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "deliveryorders/" + mDoId;
        /**
         * The token is read once at construction and sent in every header of this request.
         */
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.loading) + "...";
        private ProgressDialog dialog = null;

        public DeliveryOrderRequest(ActivityOutletDeliveryOrderManage activity) {
            // A ProgressDialog needs an activity context to be shown.
            dialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            //show dialog
            this.dialog.setIndeterminate(true);
            this.dialog.setMessage(DIALOG_MSG);
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            //dismiss dialog
            if (!isDestroyed() && this.dialog.isShowing())
                this.dialog.dismiss();
        }

        @Override
        protected String doInBackground(String... params) {
            // A new client is created for each request, and its connection manager is shut down in
            // the finally block.
            HttpClient httpClient = new DefaultHttpClient();
            InputStream inputStream = null;
            try {
                HttpGet httpGet = new HttpGet(SERVER_URL);
                // The token is sent with a lowercase "basic " prefix in the Authorization header.
                httpGet.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine httpStatusLine = httpResponse.getStatusLine();

                //result
                inputStream = httpEntity.getContent();
                // Gson reads straight from the response stream, so the body is never held as a
                // whole string.
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

                //convert json to object
                Gson gson = new GsonBuilder().create();
                // Only status 200 is parsed as an order. For example, a 404 with a JSON error body
                // shows that body's message; a body that parses to null shows the status line text
                // instead.
                if (httpStatusLine.getStatusCode() == 200) {
                    JsonDeliveryOrderObject resObj = gson.fromJson(inputStreamReader, JsonDeliveryOrderObject.class);
                    if (resObj != null)
                        onPostSuccess(resObj);
                    else
                        onPostFailure("Empty response");
                }else{
                    JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    if (resObj != null)
                        onPostFailure(resObj);
                    else
                        onPostFailure(httpStatusLine.toString());
                }
            } catch (Exception exc) {
                onPostFailure(exc.getMessage());
            } finally {
                // The stream is closed on every path, and a failure while closing is ignored so
                // the shutdown below still runs.
                try {
                    if (inputStream != null) inputStream.close();
                } catch (Exception ignored) { }
                httpClient.getConnectionManager().shutdown();
            }
            // The return value is not used; onPostExecute only dismisses the dialog.
            return null;
        }
    }

}
