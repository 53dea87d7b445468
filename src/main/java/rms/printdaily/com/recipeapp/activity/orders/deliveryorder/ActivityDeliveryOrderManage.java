/*
 * Shows one delivery order loaded from the server and drives its workflow: approve, cancel,
 * complete, assign or change the driver, mark it delivered, and the credit-limit approval detour.
 * InitData reads the order id from the launching intent and starts DeliveryOrderRequest, whose
 * parsed JSON onPostSuccess renders before setting menu items and panels by status. Each action
 * runs its own AsyncTask that calls the API on a worker thread and reports through a matching
 * onPostSuccess/onPostFailure callback that moves to the UI thread with runOnUiThread. Approval is
 * chained: a precheck request, an optional confirmation dialog, the approve request, then
 * CheckResult, which branches on a code in the response body into child screens whose results come
 * back through onActivityResult. The static context, mDoId and the two credit flags are shared
 * between the activity and the tasks, and mHasUpdate decides the result code returned when the
 * screen closes.
 */
package rms.printdaily.com.recipeapp.activity.orders.deliveryorder;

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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.orders.deliveryorder.approval.ActivityDeliveryOrderCreditLimitApproval;
import rms.printdaily.com.recipeapp.activity.orders.deliveryorder.approval.ActivityDeliveryOrderRequestCreditApproval;
import rms.printdaily.com.recipeapp.activity.orders.deliveryordertpt.ActivityDeliveryOrderDeliver;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.helper.HelperString;
import rms.printdaily.com.recipeapp.object.JsonDeliveryOrderObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonSoDoResult;
import rms.printdaily.com.recipeapp.utility.DialogUtils;
import rms.printdaily.com.recipeapp.utility.Utils;

public class ActivityDeliveryOrderManage extends AppCompatActivity {

    private static final String TAG = "DeliveryOrderManage";

    /**
     * Request codes for the child screens, matched in onActivityResult, so each must stay
     * distinct. The first three only trigger a reload, while the codes 200 and 300 resume the
     * approval flow.
     */
    private static final int REQUEST_CODE_PRODUCT = 1;
    private static final int REQUEST_CODE_DRIVER = 2;
    private static final int REQUEST_CODE_RECEIVER = 3;
    private static final int REQUEST_CODE_APPROVE_CREDIT = 200;
    private static final int REQUEST_CODE_REQUEST_CREDIT_APPROVAL = 300;

    /**
     * mIsAdvancedMode is reread from preferences on every InitData and, when false, lets an
     * APPROVED order show the Complete action. mHasUpdate turns true once any child screen reports
     * RESULT_OK and is never cleared, so GoBack then returns RESULT_OK to the caller.
     */
    Boolean mIsAdvancedMode = false, mHasUpdate = false;

    /**
     * Captured in onCreateOptionsMenu and toggled by onPostSuccess, so the menu must exist before
     * the first load result arrives, otherwise these are still null.
     */
    MenuItem menuApprove, menuCancel, menuChangeDriver, menuDeliver, menuComplete;

    /**
     * Last order stored by onPostSuccess; the two credit approval screens read its number and
     * debtor fields, so they can only be opened after a successful load.
     */
    JsonDeliveryOrderObject mDoObj;

    /**
     * flags holds the immersive system UI bits applied in SetFullScreen and reapplied by its
     * visibility listener; currentApiVersion gates that code.
     */
    private int currentApiVersion, flags;

    /*
    Essential Elements
     */
    LinearLayout pnlDriver = null, pnlPodImage = null;
    /**
     * Tapping this image opens the POD viewer, which does nothing until onPostSuccess has stored a
     * non-empty mPodImage.
     */
    ImageView _imgPodImage = null;

    TextView _txtDoNo = null, _txtLinkDocNo = null, _txtDoDate = null, _txtDoStatus = null, _txtDebtor = null, _txtAddress1 = null,
            _txtAddress2 = null, _txtAddress3 = null, _txtState = null, _txtPostcode = null, _txtCountry = null, _txtPhone = null, _txtFax = null,
            _txtRemarks = null, _txtCreatedBy = null, _txtCreatedDate = null, _txtModifiedBy = null, _txtModifiedDate = null, _txtApprovedBy = null,
            _txtApprovedDate = null, _txtDriverName = null, _txtReceiverName = null, _txtReceiverIcNo = null, _txtReceiverRemarks = null, _txtDeliveredDate = null;

    Button _btnAssignDriver = null;

    /**
     * mDoId, mDoNo and mIsTransporter come from the intent extras on every InitData;
     * mIsTransporter is only tested for null, so any value switches on transporter mode. mDoStatus
     * drives the status checks in onPostSuccess, and mPodImage is the relative image path appended
     * to a base URL.
     */
    String mDoId = "", mDoNo = "", mDoStatus = "", mIsTransporter = "", mPodImage = "";

    /**
     * Flags carried from onActivityResult into the next requests. mApproveCreditLimit makes
     * ApproveDeliveryOrderRequest append /1 to its URL; mRequestCreditLimitApproval makes
     * CheckResult follow a 200 code with RequestForCreditApproval. ApproveDeliveryOrderRequest
     * clears both in its onPreExecute.
     */
    private boolean mApproveCreditLimit = false, mRequestCreditLimitApproval = false;

    /**
     * Shared static context: onCreate sets the application context, each AsyncTask constructor
     * replaces it with the activity, and onDestroy puts the application context back only if it
     * still points at this activity. Prefs, strings, dialogs, intents and toasts in the tasks and
     * callbacks all go through it.
     */
    private static Context context;

    /**
     * HelperLocale.updateConfig runs at construction, ahead of onCreate and every layout or string
     * lookup.
     */
    public ActivityDeliveryOrderManage(){
        //Init Helper Locale
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: SetFullScreen requests the window feature and sets the content view,
        // InitControls then finds views in that layout, and only then does InitData start the load
        // whose result writes into those views.
        super.onCreate(savedInstanceState);

        // Starts as the application context; the first task constructed in InitData replaces it
        // with this activity.
        context = getApplicationContext();

        SetFullScreen();

        InitControls();

        InitData();
    }

    @Override
    protected void onDestroy() {
        // Resets only when the static field still holds this activity, so a value set by another
        // instance is left alone.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The product, driver and receiver screens each report RESULT_OK after a change; the order
        // is reloaded and mHasUpdate remembers that the caller must be told.
        if (requestCode == REQUEST_CODE_PRODUCT && resultCode == RESULT_OK) {
            mHasUpdate = true; InitData();
        } else if (requestCode == REQUEST_CODE_DRIVER && resultCode == RESULT_OK) {
            mHasUpdate = true; InitData();
        } else if (requestCode == REQUEST_CODE_RECEIVER && resultCode == RESULT_OK) {
            mHasUpdate = true; InitData();
        } else if (requestCode == REQUEST_CODE_APPROVE_CREDIT && resultCode == RESULT_OK) {
            mApproveCreditLimit = true;
            new ApproveDeliveryOrderRequest(ActivityDeliveryOrderManage.this).execute();
        } else if (requestCode == REQUEST_CODE_REQUEST_CREDIT_APPROVAL && resultCode == RESULT_OK) {
            mRequestCreditLimitApproval = true;
            new ConfirmDeliveryOrderRequest(ActivityDeliveryOrderManage.this).execute();
        }
    }

    @Override
    public void onBackPressed() {
        // Back, toolbar navigation and the failure handlers all leave through GoBack, so the
        // result code is set before finishing.
        GoBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_deliveryorder_manage, menu);

        // Stored so onPostSuccess can show or hide these by order status; the products item is
        // never toggled here and keeps whatever the menu resource defines.
        menuApprove = menu.findItem(R.id.action_approve);
        menuCancel = menu.findItem(R.id.action_cancel);
        menuDeliver = menu.findItem(R.id.action_deliver);
        menuChangeDriver = menu.findItem(R.id.action_change_driver);
        menuComplete = menu.findItem(R.id.action_complete);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        // Each branch only opens a dialog or a child screen; network work starts after the user
        // confirms or the child returns.
        switch (id){
            case R.id.action_products:
                ShowProductList(); return true;

            case R.id.action_approve:
                PreCheckApproveOrder(); return true;

            case R.id.action_cancel:
                CancelOrder(); return true;

            case R.id.action_complete:
                CompleteOrder(); return true;

            case R.id.action_change_driver:
                ShowUserList(); return true;

            case R.id.action_deliver:
                ShowRecieverScreen(); return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View view = getCurrentFocus();
        // Acts only for a focused EditText outside a WebView, on finger up or move.
        if (view != null &&
                (ev.getAction() == MotionEvent.ACTION_UP
                        || ev.getAction() == MotionEvent.ACTION_MOVE) &&
                view instanceof EditText &&
                !view.getClass().getName()
                        .startsWith("android.webkit.")) {
            // Converts the raw screen touch into the view's parent coordinates so it can be
            // compared with getLeft and getRight. Example: a view with left 20 drawn at screen x
            // 50, touched at raw x 40, gives x = 40 + 20 - 50 = 10, which is left of 20, so the
            // keyboard is hidden.
            int scrcoords[] = new int[2];
            view.getLocationOnScreen(scrcoords);
            float x = ev.getRawX()
                    + view.getLeft() - scrcoords[0];
            float y = ev.getRawY()
                    + view.getTop() - scrcoords[1];

            if (x < view.getLeft() || x > view.getRight()
                    || y < view.getTop() || y > view.getBottom())
                ((InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                        this.getWindow().getDecorView()
                                .getApplicationWindowToken(), 0);
        }
        // The event is passed on in every case, so hiding the keyboard does not swallow the touch.
        return super.dispatchTouchEvent(ev);
    }

    /*
    Custom Methods
     */
    private void SetFullScreen(){
        //Set Full Screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must come before setContentView, which is why the layout is set
        // here rather than in onCreate.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_deliveryorder_manage);

        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        // SYSTEM_UI_FLAG_IMMERSIVE needs API 19, hence the KITKAT check below; older devices keep
        // only the FLAG_FULLSCREEN window flag.
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            // Hide the system bars again whenever they become visible
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new  View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Reapplies the flags only when the fullscreen bit has been cleared, for
                    // example after the user swipes the bars in.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });
        }
    }

    /**
     * Binds views from the layout set in SetFullScreen and wires the three entry points that need
     * no order data: toolbar back, assign driver and the POD image tap. The labels stay empty
     * until onPostSuccess fills them.
     */
    private void InitControls(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //Enable button Back on the ActionBar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> GoBack());

        pnlDriver = (LinearLayout) findViewById(R.id.pnl_driver);
        pnlPodImage = (LinearLayout) findViewById(R.id.pnl_pod_image);

        _imgPodImage = (ImageView) findViewById(R.id.img_pod_image);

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
        _btnAssignDriver.setOnClickListener(v -> ShowUserList());

        _imgPodImage.setOnClickListener(v -> ShowMediaScreen());

    }

    /**
     * Runs on create and again after every successful change to reload the order. Extras are
     * reread each time, so any value assigned to mDoId in between is replaced by the intent's
     * doId; the launching intent must carry extras, since getExtras is dereferenced directly.
     */
    private void InitData(){
        Bundle extras = getIntent().getExtras();
        mDoId = extras.getString("doId");
        mDoNo = extras.getString("doNo");
        mIsTransporter = extras.getString("isTransporter");

        // The preference getters are static; as everywhere in this class, a HelperPrefs is
        // constructed with the current context before they are read.
        new HelperPrefs(context);
        mIsAdvancedMode = HelperPrefs.GetPrefBool("SETTING_DELIVERYORDER_ADVANCEDMODE");

        // Transporter mode adds a subtitle through the support action bar; otherwise only the
        // title is set.
        if(mIsTransporter != null){
            getSupportActionBar().setTitle(getString(R.string.deliver_order));
            getSupportActionBar().setSubtitle(getString(R.string.transporter_mode));
        }else{
            setTitle(getString(R.string.deliver_order));
        }

        // Loads asynchronously; the result reaches the views through onPostSuccess or closes the
        // screen through onPostFailure.
        new DeliveryOrderRequest(ActivityDeliveryOrderManage.this).execute();
    }

    /**
     * Returns the launching intent as data, with RESULT_OK if any child screen reported a change
     * and RESULT_CANCELED otherwise.
     */
    private void GoBack(){

        int resultCode = mHasUpdate ? RESULT_OK : RESULT_CANCELED;

        // When this activity is hosted inside a parent, the result must be set on the parent to
        // reach the caller.
        if (getParent() == null) {
            setResult(resultCode, getIntent());
        } else {
            getParent().setResult(resultCode, getIntent());
        }

        finish();
    }

    /**
     * First step of approval: after the user confirms, the precheck request asks the server
     * whether delivery criteria are met, and its outcome either approves straight away or leads to
     * ConfirmApproveOrder.
     */
    private void PreCheckApproveOrder(){
        AlertDialog.Builder builder =
                new AlertDialog.Builder(ActivityDeliveryOrderManage.this);

        //Set Properties
        builder.setIcon(R.drawable.ic_information_outline_black_36dp);
        builder.setTitle(getString(R.string.approve_delivery_order));
        builder.setMessage(getString(R.string.do_you_want_to_approve_this_delivery_order));

        //Handling when Positive (Yes/OK) button is clicked
        builder.setPositiveButton(getString(R.string.yes), (dialog, id) -> {
            // Exceptions from starting the task are swallowed, so a failed start leaves the screen
            // unchanged with no message.
            try{ new PreCheckApproveDeliveryOrderRequest(ActivityDeliveryOrderManage.this).execute(); }catch (Exception ex){}
        });

        //Handling when Negative (No/Cancel) button is clicked
        builder.setNegativeButton(getString(R.string.no), null);

        builder.show();
    }

    /**
     * Shown when the precheck returns a non-200 status; approvalCriteria is the server's message,
     * or the HTTP status line when the body had none. Yes sends the approve request without
     * another check.
     */
    private void ConfirmApproveOrder(String approvalCriteria){
        AlertDialog.Builder builder =
                new AlertDialog.Builder(ActivityDeliveryOrderManage.this);

        //Set Properties
        builder.setIcon(R.drawable.ic_information_outline_black_36dp);
        builder.setTitle(getString(R.string.delivery_criteria_not_fulfilled));
        builder.setMessage(approvalCriteria + "\n\n" + getString(R.string.do_you_want_to_continue_to_approve_the_delivery_order));

        //Handling when Positive (Yes/OK) button is clicked
        builder.setPositiveButton(getString(R.string.yes), (dialog, id) -> {
            try{ new ApproveDeliveryOrderRequest(ActivityDeliveryOrderManage.this).execute(); }catch (Exception ex){}
        });

        //Handling when Negative (No/Cancel) button is clicked
        builder.setNegativeButton(getString(R.string.no), null);

        builder.show();
    }

    /**
     * Cancel and complete share one shape: confirm, then run the task whose success reloads the
     * order and whose server error is toasted.
     */
    private void CancelOrder(){
        AlertDialog.Builder builder =
                new AlertDialog.Builder(ActivityDeliveryOrderManage.this);

        //Set Properties
        builder.setIcon(R.drawable.ic_delete);
        builder.setTitle(getString(R.string.cancel_delivery_order));
        builder.setMessage(getString(R.string.do_you_want_to_cancel_this_delivery_order));

        //Handling when Positive (Yes/OK) button is clicked
        builder.setPositiveButton(getString(R.string.yes), (dialog, id) -> {
            try{ new CancelDeliveryOrderRequest(ActivityDeliveryOrderManage.this).execute(); }catch (Exception ex){}
        });

        //Handling when Negative (No/Cancel) button is clicked
        builder.setNegativeButton(getString(R.string.no), null);

        builder.show();
    }

    private void CompleteOrder(){
        AlertDialog.Builder builder =
                new AlertDialog.Builder(ActivityDeliveryOrderManage.this);

        //Set Properties
        builder.setIcon(R.drawable.ic_delete);
        builder.setTitle(getString(R.string.complete_delivery_order));
        builder.setMessage(getString(R.string.do_you_want_to_complete_this_delivery_order));

        //Handling when Positive (Yes/OK) button is clicked
        builder.setPositiveButton(getString(R.string.yes), (dialog, id) -> {
            try{ new CompleteDeliveryOrderRequest(ActivityDeliveryOrderManage.this).execute(); }catch (Exception ex){}
        });

        //Handling when Negative (No/Cancel) button is clicked
        builder.setNegativeButton(getString(R.string.no), null);

        builder.show();
    }

    /**
     * The product screen is the only child given isTransporter; a RESULT_OK return triggers a
     * reload in onActivityResult.
     */
    private void ShowProductList(){
        Intent i = new Intent(ActivityDeliveryOrderManage.this, ActivityDeliveryOrderProductList.class);

        Bundle extras = new Bundle();
        extras.putString("doId", mDoId);
        extras.putString("doNo", mDoNo);
        extras.putString("isTransporter", mIsTransporter);
        i.putExtras(extras);

        startActivityForResult(i, REQUEST_CODE_PRODUCT);
    }

    /**
     * Used by both the assign button and the change driver menu item.
     */
    private void ShowUserList(){
        Intent i = new Intent(ActivityDeliveryOrderManage.this, ActivityDeliveryOrderSelectDriver.class);

        Bundle extras = new Bundle();
        extras.putString("doId", mDoId);
        extras.putString("doNo", mDoNo);
        i.putExtras(extras);

        startActivityForResult(i, REQUEST_CODE_DRIVER);
    }

    /**
     * Reached only through the deliver menu item, which onPostSuccess shows only when the status
     * is SHIPPED; a RESULT_OK return reloads so the POD section can appear.
     */
    private void ShowRecieverScreen(){
        Intent i = new Intent(ActivityDeliveryOrderManage.this, ActivityDeliveryOrderDeliver.class);

        Bundle extras = new Bundle();
        extras.putString("doId", mDoId);
        extras.putString("doNo", mDoNo);
        i.putExtras(extras);

        startActivityForResult(i, REQUEST_CODE_RECEIVER);
    }

    /**
     * Does nothing until a POD image path is known; the viewer receives the relative path, not the
     * full URL.
     */
    private void ShowMediaScreen(){
        if(HelperString.IsNullOrEmpty(mPodImage)) return;
        Intent i = new Intent(ActivityDeliveryOrderManage.this, ActivityDeliveryOrderMedia.class);

        Bundle extras = new Bundle();
        extras.putString("podImage", mPodImage);
        i.putExtras(extras);

        startActivity(i);
    }

    /**
     * Reached when the approve result code is "300". isDirect is sent as "0"; a RESULT_OK return
     * sets mApproveCreditLimit and reruns the approval. Reads mDoObj, so the order must already be
     * loaded.
     */
    private void PromptApproveCredit() {

        Intent intent = new Intent(context, ActivityDeliveryOrderCreditLimitApproval.class);
        intent.putExtra("isDirect", "0");
        intent.putExtra("doId", mDoId);
        intent.putExtra("doNo", mDoObj.deliveryOrderNo);
        intent.putExtra("debtorCode", mDoObj.debtorCode);
        intent.putExtra("debtorName", mDoObj.debtorName);
        startActivityForResult(intent, REQUEST_CODE_APPROVE_CREDIT);

    }

    /**
     * Reached when the result code is "350"; a RESULT_OK return sets mRequestCreditLimitApproval
     * and starts ConfirmDeliveryOrderRequest rather than an approval.
     */
    private void PromptRequestCreditApproval() {

        Intent intent = new Intent(context, ActivityDeliveryOrderRequestCreditApproval.class);
        intent.putExtra("doId", mDoId);
        intent.putExtra("doNo", mDoObj.deliveryOrderNo);
        intent.putExtra("debtorCode", mDoObj.debtorCode);
        intent.putExtra("debtorName", mDoObj.debtorName);
        startActivityForResult(intent, REQUEST_CODE_REQUEST_CREDIT_APPROVAL);

    }

    /**
     * Handles a parsed body from the approve or confirm request by its httpStatusCode string,
     * which is separate from the HTTP status already known to be 200. Codes other than the four
     * listed fall through with no action, and the switch needs a non-null code, since switching on
     * a null String throws NullPointerException.
     */
    private void CheckResult(JsonSoDoResult resObj) {

        String httpStatus = resObj.httpStatusCode;

        switch (httpStatus) {
            case "200":

                // After a confirm started from the credit request path, the returned id replaces
                // mDoId so the follow-up request targets that record. An approve request has
                // cleared this flag in its onPreExecute before its result arrives.
                if (mRequestCreditLimitApproval) {
                    this.mDoId = resObj.id;
                    new RequestForCreditApproval(ActivityDeliveryOrderManage.this).execute();
                } else {
                    // Plain approval path: success toast, then a reload so status and menus
                    // reflect the new state.
                    DialogUtils.toast(context, Utils.Message.SUCCESS, getString(R.string.do_approved), Toast.LENGTH_LONG);
                    InitData();
                }

                break;
            case "300":
                PromptApproveCredit();
                break;
            case "350":
                PromptRequestCreditApproval();
                break;
            case "400":
                Log.e(TAG, String.valueOf(resObj.message));
                DialogUtils.toast(context, Utils.Message.ERROR, "Operation failed. " + resObj.message, Toast.LENGTH_LONG);
                break;

        }
    }

    /**
     * Called from the load task's worker thread, so all field and view updates are posted to the
     * UI thread. It stores the order, fills the labels, shows the POD section once delivered, and
     * then sets panels and menu items in a fixed order where later status checks override earlier
     * ones.
     */
    private void onPostSuccess(final JsonDeliveryOrderObject resObj){

        runOnUiThread(() -> {

            mDoObj = resObj;
            mDoNo = resObj.deliveryOrderNo;
            mDoStatus = resObj.status;

            /*
            Display Data
             */
            _txtDoNo.setText(resObj.deliveryOrderNo);
            // The linked document falls back from the sales order number to the stock transfer
            // number, then to "-".
            _txtLinkDocNo.setText(resObj.salesOrderNo != null ? resObj.salesOrderNo : (resObj.stockTransferNo != null ? resObj.stockTransferNo :"-"));
            _txtDoDate.setText(resObj.deliveryOrderDateText);
            _txtDoStatus.setText(resObj.status);

            _txtDebtor.setText(resObj.debtorName);
            _txtAddress1.setText(resObj.debtorAddress1);
            _txtAddress2.setText(resObj.debtorAddress2);
            _txtAddress3.setText(resObj.debtorAddress3);
            _txtPostcode.setText(resObj.debtorPostCode);
            _txtState.setText(resObj.debtorState);
            _txtCountry.setText(resObj.debtorCountry);
            // Phone, fax and remarks show "-" for null or empty values; createdBy below is
            // uppercased without a null check, so the response must include it.
            _txtPhone.setText(getString(R.string.tel_placeholder) + (resObj.debtorTel != null && !resObj.debtorTel.equals("") ? resObj.debtorTel :"-"));
            _txtFax.setText(getString(R.string.fax_placeholder) + (resObj.debtorFax != null && !resObj.debtorFax.equals("") ? resObj.debtorFax :"-"));
            _txtRemarks.setText(resObj.remarks != null && !resObj.remarks.equals("") ? resObj.remarks :"-");

            _txtCreatedBy.setText(resObj.createdBy.toUpperCase());
            _txtCreatedDate.setText(resObj.createdDateText);

            _txtModifiedBy.setText(resObj.modifiedBy != null && !resObj.modifiedBy.equals("") ? resObj.modifiedBy.toUpperCase() :"-");
            _txtModifiedDate.setText(resObj.modifiedDateText);

            _txtApprovedBy.setText(resObj.approvedBy != null && !resObj.approvedBy.equals("") ? resObj.approvedBy.toUpperCase() :"-");
            _txtApprovedDate.setText(resObj.approvedDateText);

            //Pod Image
            if (resObj.deliveredDate != null){
                mPodImage = resObj.podImage;

                new HelperPrefs(context);

                String baseUrl = "";

                // SERVERMODE 0 = local server, 1 = blob storage
                if(HelperPrefs.GetPrefFloat("SERVERMODE") == 0.0F) {
                    baseUrl = context.getString(R.string.localURL);
                } else if(HelperPrefs.GetPrefFloat("SERVERMODE") == 1.0F) {
                    baseUrl = context.getString(R.string.blobURL);
                }

                if(mPodImage != null && !mPodImage.equals("")) {
                    // Picasso loads off the UI thread, scales to 527x300 with a centre crop, and
                    // shows the uploading placeholder on error. An empty path skips loading, but
                    // the panel below is still shown.
                    Picasso.get()
                            .load(baseUrl + mPodImage)
                            .error(R.drawable.uploading_placeholder)
                            .resize(527, 300)
                            .centerCrop()
                            .into(_imgPodImage);
                }

                pnlPodImage.setVisibility(View.VISIBLE);
                // An empty receiver name shows "Refer to POD"; the IC number and remark fall back
                // to "-".
                _txtReceiverName.setText(HelperString.IsNullOrEmpty(resObj.receiverName) ? "Refer to POD" : resObj.receiverName);
                _txtReceiverIcNo.setText("I/C No : " + (HelperString.IsNullOrEmpty(resObj.receiverIcNo) ? "-" : resObj.receiverIcNo));
                _txtReceiverRemarks.setText("Remark : " + (HelperString.IsNullOrEmpty(resObj.receiverRemarks) ? "-" : resObj.receiverRemarks));
                _txtDeliveredDate.setText(resObj.deliveredDateText);
            }

            //Hide Empty Lines
            if(resObj.debtorAddress1 == null || resObj.debtorAddress1.equals("")) _txtAddress1.setVisibility(View.GONE);
            if(resObj.debtorAddress2 == null || resObj.debtorAddress2.equals("")) _txtAddress2.setVisibility(View.GONE);
            if(resObj.debtorAddress3 == null || resObj.debtorAddress3.equals("")) _txtAddress3.setVisibility(View.GONE);
            if(resObj.debtorCountry == null || resObj.debtorCountry.equals("")) _txtCountry.setVisibility(View.GONE);

            /*
            Show or Hide Panels
             */
            if(mDoStatus.equals("CONFIRMED")) {
                pnlDriver.setVisibility(View.VISIBLE);
                menuCancel.setVisible(true);

                /*
                Show or Hide Approve Button
                 */
                if(HelperPrefs.GetPrefBool("DELIVERYORDERAPPROVE"))
                    menuApprove.setVisible(true);
            }

            // Deliver is set both ways on each load, so it hides again once the status is no
            // longer SHIPPED.
            if (mDoStatus.equals("SHIPPED")) {
                menuDeliver.setVisible(true);
            } else {
                menuDeliver.setVisible(false);
            }

            /*
            Show or Hide Change Driver Button
            */
            if(resObj.driverUserId != null){
                menuChangeDriver.setVisible(true);
                _btnAssignDriver.setVisibility(View.GONE);
                _txtDriverName.setVisibility(View.VISIBLE);
                _txtDriverName.setText(resObj.driverName.toUpperCase());
            } else {
                menuChangeDriver.setVisible(false);
                _btnAssignDriver.setVisibility(View.VISIBLE);
                _txtDriverName.setVisibility(View.GONE);
                _txtDriverName.setText("- NO DRIVER ASSIGNED -");
            }

            /*
            Disabled Some Controls For Certain Status
            */
            if(mDoStatus.equals("APPROVED") || mDoStatus.equals("PROCESSING") || mDoStatus.equals("PROCESSED") || mDoStatus.equals("COMPLETED") || mDoStatus.equals("CANCELLED")){
                pnlDriver.setVisibility(View.VISIBLE);
                menuApprove.setVisible(false);
                menuCancel.setVisible(false);
                _btnAssignDriver.setVisibility(View.GONE);
            }

            /*
            Handling For Transporter Mode
            */
            if(mIsTransporter != null) {
                menuChangeDriver.setVisible(false);

                //If Driver / Transporter Is Not Assigned, Transporter Cannot Assign
                if(resObj.driverUserId == null){
                    _btnAssignDriver.setVisibility(View.GONE);
                    _txtDriverName.setVisibility(View.VISIBLE);
                    _txtDriverName.setText("- NO DRIVER ASSIGNED -");
                }

            }

            /*
            Show Complete Button for APPROVED STATUS & Simple Mode Only
            */
            if(mDoStatus.equals("APPROVED") && !mIsAdvancedMode) {
                menuComplete.setVisible(true);
                menuChangeDriver.setVisible(false);
                pnlDriver.setVisibility(View.GONE);
            }

        });
    }

    /**
     * Load failure with a server error body: toasts the message and closes the screen, as there is
     * no order to show.
     */
    private void onPostFailure(final JsonErrorObject resObj){
        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(resObj.message));

            Toast.makeText(context, getString(R.string.loading_data_failed) + "\n" + resObj.message, Toast.LENGTH_LONG).show();

            //Go Back Screen
            GoBack();
        });
    }

    /**
     * Failure from an exception or an empty body, which also closes the screen. The precheck task
     * routes its exceptions here as well.
     */
    private void onPostFailure(final String resObj){
        runOnUiThread(() -> {
            Log.e(TAG, resObj);

            Toast.makeText(context, "Failed.\n" + resObj, Toast.LENGTH_LONG).show();

            //Go Back Screen
            GoBack();
        });
    }

    /**
     * Precheck passed, so approval proceeds without asking the user again.
     */
    private void onPostSuccess2(){
        runOnUiThread(() -> new ApproveDeliveryOrderRequest(ActivityDeliveryOrderManage.this).execute());
    }

    /**
     * Precheck failed: the server message becomes the criteria text of the confirmation dialog.
     */
    private void onPostFailure2(final JsonErrorObject resObj){
        runOnUiThread(() -> ConfirmApproveOrder(resObj.message));
    }



    /**
     * The approve result goes to CheckResult on the UI thread, since it may open dialogs or
     * screens or start another task.
     */
    private void onPostSuccess3(JsonSoDoResult resObj) {
        runOnUiThread(() -> CheckResult(resObj));
    }

    /**
     * A server-side approval error only toasts, and the screen stays open; the exception variant
     * below also closes it.
     */
    private void onPostFailure3(final JsonErrorObject resObj){
        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(resObj.message));

            Toast.makeText(context, getString(R.string.failed_to_approve_delivery_order) + "\n" + resObj.message, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Exception or empty body during approval: toasts and closes the screen.
     */
    private void onPostFailure3(final String resObj){
        runOnUiThread(() -> {
            Log.e(TAG, resObj);

            Toast.makeText(context, getString(R.string.failed_to_approve_delivery_order) + "\n" + resObj, Toast.LENGTH_LONG).show();

            //Go Back Screen
            GoBack();
        });
    }



    /**
     * Cancelled: the toast is followed by a reload so status and menus update.
     */
    private void onPostSuccess4(){
        runOnUiThread(() -> {
            Toast.makeText(ActivityDeliveryOrderManage.this, getString(R.string.do_cancelled), Toast.LENGTH_SHORT).show();

            //Reload Data
            InitData();
        });
    }

    /**
     * A cancel error body only toasts; the exception variant below also closes the screen.
     */
    private void onPostFailure4(final JsonErrorObject resObj){
        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(resObj.message));

            Toast.makeText(context, getString(R.string.failed_to_cancel_delivery_order) + "\n" + resObj.message, Toast.LENGTH_LONG).show();
        });
    }

    private void onPostFailure4(final String resObj){
        runOnUiThread(() -> {
            Log.e(TAG, resObj);

            Toast.makeText(context, getString(R.string.failed_to_cancel_delivery_order) + "\n" + resObj, Toast.LENGTH_LONG).show();

            //Go Back Screen
            GoBack();
        });
    }



    /**
     * Completed: the toast is followed by a reload so status and menus update.
     */
    private void onPostSuccess5(){
        runOnUiThread(() -> {
            Toast.makeText(ActivityDeliveryOrderManage.this, getString(R.string.do_completed), Toast.LENGTH_SHORT).show();

            //Reload Data
            InitData();
        });
    }

    /**
     * A complete error body only toasts; the exception variant below also closes the screen.
     */
    private void onPostFailure5(final JsonErrorObject resObj){
        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(resObj.message));

            Toast.makeText(context, getString(R.string.failed_to_complete_delivery_order) + "\n" + resObj.message, Toast.LENGTH_LONG).show();
        });
    }

    private void onPostFailure5(final String resObj){
        runOnUiThread(() -> {
            Log.e(TAG, resObj);

            Toast.makeText(context, getString(R.string.failed_to_complete_delivery_order) + "\n" + resObj, Toast.LENGTH_LONG).show();

            //Go Back Screen
            GoBack();
        });
    }



    /**
     * The confirm result uses the same CheckResult dispatch as approval; with
     * mRequestCreditLimitApproval set, a "200" code leads to RequestForCreditApproval.
     */
    private void onPostSuccess6(JsonSoDoResult resObj) {
        runOnUiThread(() -> CheckResult(resObj));
    }

    /**
     * A confirm error body only toasts; the exception variant below also closes the screen.
     */
    private void onPostFailure6(final JsonErrorObject resObj){
        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(resObj.message));

            Toast.makeText(context, "Failed to confirm the Delivery Order.\n" + resObj.message, Toast.LENGTH_LONG).show();
        });
    }

    private void onPostFailure6(final String resObj){
        runOnUiThread(() -> {
            Log.e(TAG, resObj);

            Toast.makeText(context, "Failed to confirm the Delivery Order." + "\n" + resObj, Toast.LENGTH_LONG).show();

            //Go Back Screen
            GoBack();
        });
    }



    /**
     * The order stays CONFIRMED, as the message says; the reload also resets mDoId from the intent
     * extras.
     */
    private void onPostSuccess7(){
        runOnUiThread(() -> {
            DialogUtils.toast(context, Utils.Message.INFO,"Your request for approval has been sent. This Delivery Order status will remain as [CONFIRMED].", Toast.LENGTH_LONG);

            InitData();
        });
    }

    /**
     * Both failure variants of the credit request only toast and keep the screen open.
     */
    private void onPostFailure7(final JsonErrorObject resObj){
        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(resObj.message));

            DialogUtils.toast(context, Utils.Message.ERROR,"Failed to submit request. " + resObj.message, Toast.LENGTH_LONG);
        });
    }

    private void onPostFailure7(final String resObj){
        runOnUiThread(() -> {
            Log.e(TAG, resObj);

            DialogUtils.toast(context, Utils.Message.ERROR,"Failed to submit request. " + resObj, Toast.LENGTH_LONG);
        });
    }

    /**
     * GET of one delivery order. Field initialisers run before the constructor body, so prefs, URL
     * and token are read through whatever the static context held before it is set to this
     * activity, and the URL captures mDoId at construction.
     */
    private class DeliveryOrderRequest extends AsyncTask<String, String, String> {

        HelperPrefs prefs = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "deliveryorders/" + mDoId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.loading) + "...";

        private ProgressDialog dialog;

        public DeliveryOrderRequest(ActivityDeliveryOrderManage activity) {
            context = activity;
            // The progress dialog needs an activity context, which is why the constructor sets
            // context to the activity first.
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            // The dialog cannot be dismissed by back or an outside touch, so the user waits for
            // the request; onPostExecute dismisses it.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            // Skips dismissing once the activity is destroyed, since its window is gone.
            if(!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Each task builds its own client and shuts its connection manager down in finally, so
            // no connection outlives the request.
            HttpClient httpClient = new DefaultHttpClient();
            InputStream inputStream = null;
            try {
                //Default Http Client

                //Pass URL
                HttpGet httpGet = new HttpGet(SERVER_URL);
                // The stored token is sent in the Authorization header after the literal "basic ".
                httpGet.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(httpGet);

                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                inputStream = entity.getContent();
                InputStreamReader reader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                //Success
                if(statusLine.getStatusCode() == 200) {
                    // Gson returns null for an empty body, which is reported as "Empty response"
                    // through the failure handler that closes the screen.
                    JsonDeliveryOrderObject resObj = gson.fromJson(reader, JsonDeliveryOrderObject.class);
                    if (resObj != null) onPostSuccess(resObj);
                    else onPostFailure("Empty response");
                } else {
                    JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                    // An empty or message-less error body still yields a message: the status line
                    // text, such as "HTTP/1.1 500 Internal Server Error".
                    if (resObj == null) resObj = new JsonErrorObject();
                    if (resObj.message == null) resObj.message = statusLine.toString();
                    onPostFailure(resObj);
                }

            } catch (Exception e) {
                // Network, parsing and stream errors land here with the exception message, or its
                // toString when the message is null.
                onPostFailure(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                try {
                    if (inputStream != null) inputStream.close();
                } catch (IOException ignored) {
                }
                httpClient.getConnectionManager().shutdown();
            }

            // The task result is unused; every outcome is delivered through the callbacks.
            return null;
        }
    }

    /**
     * POST to the precheckapprove endpoint. A 200 needs no body and goes straight to approval, any
     * other status becomes the confirmation dialog text, and exceptions use the load failure
     * handler, which closes the screen.
     */
    private class PreCheckApproveDeliveryOrderRequest extends AsyncTask<String, String, String> {

        HelperPrefs prefs = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "deliveryorders/precheckapprove/" + mDoId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.approving) + "...";

        private ProgressDialog dialog;

        public PreCheckApproveDeliveryOrderRequest(ActivityDeliveryOrderManage activity) {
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
            if(!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            InputStream inputStream = null;
            try {
                //Default Http Client

                //Pass URL
                HttpPost httpPost = new HttpPost(SERVER_URL);
                httpPost.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(httpPost);

                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                inputStream = entity.getContent();
                InputStreamReader reader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                //Success
                if(statusLine.getStatusCode() == 200) {
                    // The response body is not parsed on success.
                    onPostSuccess2();
                } else {
                    JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                    if (resObj == null) resObj = new JsonErrorObject();
                    if (resObj.message == null) resObj.message = statusLine.toString();
                    onPostFailure2(resObj);
                }

            } catch (Exception e) {
                onPostFailure(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                try {
                    if (inputStream != null) inputStream.close();
                } catch (IOException ignored) {
                }
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    /**
     * POST to the approve endpoint. SERVER_URL is not final because onPreExecute may extend it;
     * for example, with mDoId 42 and mApproveCreditLimit set, the URL ends in approve/42/1.
     */
    private class ApproveDeliveryOrderRequest extends AsyncTask<String, String, String> {

        HelperPrefs prefs = new HelperPrefs(context);
        public String SERVER_URL = context.getString(R.string.apiURL) + "deliveryorders/approve/" + mDoId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.approving) + "...";

        private ProgressDialog dialog;

        public ApproveDeliveryOrderRequest(ActivityDeliveryOrderManage activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {

            // Read before the reset below, so only the retry started from onActivityResult carries
            // the suffix.
            if(mApproveCreditLimit) SERVER_URL = SERVER_URL + "/1";
            // Each flag serves only the one request it was set for.
            mApproveCreditLimit = false; mRequestCreditLimitApproval = false;

            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            if(!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            InputStream inputStream = null;
            try {
                //Default Http Client

                //Pass URL
                HttpPost httpPost = new HttpPost(SERVER_URL);
                httpPost.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(httpPost);

                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                inputStream = entity.getContent();
                InputStreamReader reader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                //Success
                if(statusLine.getStatusCode() == 200) {
                    // A 200 response carries its own httpStatusCode, which CheckResult branches
                    // on.
                    JsonSoDoResult resObj = gson.fromJson(reader, JsonSoDoResult.class);
                    if (resObj != null) onPostSuccess3(resObj);
                    else onPostFailure3("Empty response");
                } else {
                    JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                    if (resObj == null) resObj = new JsonErrorObject();
                    if (resObj.message == null) resObj.message = statusLine.toString();
                    onPostFailure3(resObj);
                }

            } catch (Exception e) {
                // Exceptions here close the screen through the String variant of onPostFailure3.
                onPostFailure3(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                try {
                    if (inputStream != null) inputStream.close();
                } catch (IOException ignored) {
                }
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    /**
     * POST to the cancel endpoint; any 200 counts as success and its body is not read.
     */
    private class CancelDeliveryOrderRequest extends AsyncTask<String, String, String> {

        HelperPrefs prefs = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "deliveryorders/cancel/" + mDoId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.cancelling) + "...";

        private ProgressDialog dialog;

        public CancelDeliveryOrderRequest(ActivityDeliveryOrderManage activity) {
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
            if(!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            InputStream inputStream = null;
            try {
                //Default Http Client

                //Pass URL
                HttpPost httpPost = new HttpPost(SERVER_URL);
                httpPost.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(httpPost);

                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                inputStream = entity.getContent();
                InputStreamReader reader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                //Success
                if(statusLine.getStatusCode() == 200) {
                    onPostSuccess4();
                } else {
                    JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                    if (resObj == null) resObj = new JsonErrorObject();
                    if (resObj.message == null) resObj.message = statusLine.toString();
                    onPostFailure4(resObj);
                }

            } catch (Exception e) {
                // Exceptions here close the screen through the String variant of onPostFailure4.
                onPostFailure4(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                try {
                    if (inputStream != null) inputStream.close();
                } catch (IOException ignored) {
                }
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    /**
     * POST to the complete endpoint; any 200 counts as success and its body is not read.
     */
    private class CompleteDeliveryOrderRequest extends AsyncTask<String, String, String> {

        HelperPrefs prefs = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "deliveryorders/complete/" + mDoId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.completing) + "...";

        private ProgressDialog dialog;

        public CompleteDeliveryOrderRequest(ActivityDeliveryOrderManage activity) {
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
            if(!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            InputStream inputStream = null;
            try {
                //Default Http Client

                //Pass URL
                HttpPost httpPost = new HttpPost(SERVER_URL);
                httpPost.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(httpPost);

                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                inputStream = entity.getContent();
                InputStreamReader reader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                //Success
                if(statusLine.getStatusCode() == 200) {
                    onPostSuccess5();
                } else {
                    JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                    if (resObj == null) resObj = new JsonErrorObject();
                    if (resObj.message == null) resObj.message = statusLine.toString();
                    onPostFailure5(resObj);
                }

            } catch (Exception e) {
                // Exceptions here close the screen through the String variant of onPostFailure5.
                onPostFailure5(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                try {
                    if (inputStream != null) inputStream.close();
                } catch (IOException ignored) {
                }
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    /**
     * POST to the confirm endpoint, started only from onActivityResult after the credit approval
     * request screen returns RESULT_OK. The parsed result goes to CheckResult, where the still-set
     * mRequestCreditLimitApproval turns a "200" code into RequestForCreditApproval.
     */
    private class ConfirmDeliveryOrderRequest extends AsyncTask<String, String, String> {

        HelperPrefs prefs = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "deliveryorders/confirm/" + mDoId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.cancelling) + "...";

        private ProgressDialog dialog;

        public ConfirmDeliveryOrderRequest(ActivityDeliveryOrderManage activity) {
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
            if(!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            InputStream inputStream = null;
            try {
                //Default Http Client

                //Pass URL
                HttpPost httpPost = new HttpPost(SERVER_URL);
                httpPost.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(httpPost);

                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                inputStream = entity.getContent();
                InputStreamReader reader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                //Success
                if(statusLine.getStatusCode() == 200) {
                    JsonSoDoResult resObj = gson.fromJson(reader, JsonSoDoResult.class);
                    if (resObj != null) onPostSuccess6(resObj);
                    else onPostFailure6("Empty response");
                } else {
                    JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                    if (resObj == null) resObj = new JsonErrorObject();
                    if (resObj.message == null) resObj.message = statusLine.toString();
                    onPostFailure6(resObj);
                }

            } catch (Exception e) {
                // Exceptions here close the screen through the String variant of onPostFailure6.
                onPostFailure6(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                try {
                    if (inputStream != null) inputStream.close();
                } catch (IOException ignored) {
                }
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    /**
     * POST to the requestcreditlimitapproval endpoint for mDoId, which CheckResult has just set to
     * the id returned by the confirm request.
     */
    private class RequestForCreditApproval extends AsyncTask<String, String, String> {

        HelperPrefs prefs = new HelperPrefs(context);
        public String SERVER_URL;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = "Submitting Request...";
        private ProgressDialog dialog;

        public RequestForCreditApproval(ActivityDeliveryOrderManage activity) {

            context = activity;
            dialog = new ProgressDialog(context);

        }

        @Override
        protected void onPreExecute() {

            // Built here rather than at construction, so the URL uses mDoId as it stands when
            // execute is called.
            this.SERVER_URL= context.getString(R.string.apiURL) + "deliveryorders/requestcreditlimitapproval/" + mDoId;

            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

        }

        @Override
        protected void onPostExecute(final String result) {

            if(!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }

        }

        @Override
        protected String doInBackground(String... params) {

            HttpClient httpClient = new DefaultHttpClient();
            InputStream inputStream = null;
            try {

                //Default Http Client

                //Pass URL
                HttpPost httpPost = new HttpPost(SERVER_URL);
                httpPost.setHeader("Authorization", "basic " + TOKEN);
                // Sets a JSON content type header; no request entity is attached.
                httpPost.setHeader("Content-Type", "application/json");

                HttpResponse response = httpClient.execute(httpPost);

                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                inputStream = entity.getContent();
                InputStreamReader reader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                //Success
                if(statusLine.getStatusCode() == 200) {
                    // Success reloads through onPostSuccess7, which in turn resets mDoId from the
                    // intent.
                    onPostSuccess7();
                } else {
                    JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                    if (resObj == null) resObj = new JsonErrorObject();
                    if (resObj.message == null) resObj.message = statusLine.toString();
                    onPostFailure7(resObj);
                }

            } catch (Exception e) {
                // Exceptions here only toast, and the screen stays open.
                onPostFailure7(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                try {
                    if (inputStream != null) inputStream.close();
                } catch (IOException ignored) {
                }
                httpClient.getConnectionManager().shutdown();
            }

            return null;

        }

    }
}
