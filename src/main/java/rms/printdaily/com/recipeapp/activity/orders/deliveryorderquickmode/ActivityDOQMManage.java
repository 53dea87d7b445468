/*
 * Shows one delivery order in quick mode, creating it on the server first when the launching
 * intent marks it as new. From this screen the user can open the order's products, assign or
 * change its driver, and mark it shipped. Each server call runs in an AsyncTask inner class whose
 * doInBackground parses the JSON reply with Gson and calls a numbered onPostSuccess/onPostFailure
 * pair that switches to the UI thread. The fields mDoId, mDoNo and mDoObj carry the current order
 * between those calls. The shipped call's result code decides whether to reload, open credit limit
 * approval or ask for credit approval, and those screens report back through onActivityResult.
 * GoBack returns RESULT_OK to the caller only when mHasUpdate has been set.
 */
package rms.printdaily.com.recipeapp.activity.orders.deliveryorderquickmode;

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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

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
import rms.printdaily.com.recipeapp.activity.orders.deliveryorder.ActivityDeliveryOrderSelectDriver;
import rms.printdaily.com.recipeapp.activity.orders.deliveryorderquickmode.approval.ActivityDOQMCreditLimitApproval;
import rms.printdaily.com.recipeapp.activity.orders.deliveryorderquickmode.approval.ActivityDOQMRequestCreditApproval;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.helper.HelperString;
import rms.printdaily.com.recipeapp.object.JsonDeliveryOrderObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonSoDoResult;
import rms.printdaily.com.recipeapp.utility.DialogUtils;
import rms.printdaily.com.recipeapp.utility.Utils;

public class ActivityDOQMManage extends AppCompatActivity
{

    private static final String TAG = "DOQMManage";
    /**
     * Request codes for startActivityForResult. onActivityResult acts on each one only together
     * with RESULT_OK, so a child screen that was cancelled changes nothing here.
     */
    private static final int REQUEST_CODE_PRODUCT = 1;
    private static final int REQUEST_CODE_DRIVER = 2;
    private static final int REQUEST_CODE_APPROVE_CREDIT = 200;
    private static final int REQUEST_CODE_REQUEST_CREDIT_APPROVAL = 300;

    /**
     * Shared by the activity and all four request tasks. Each task constructor points it at this
     * activity, onCreate points it at the application context, and onDestroy resets it only if it
     * still refers to this instance. Because field initializers run before a constructor body, a
     * task's HelperPrefs and SERVER_URL initializers see whatever context held before that task
     * was built.
     */
    private static Context context;
    /**
     * Saved so the system UI visibility listener can reapply the same flags later.
     */
    private int currentApiVersion;
    private int flags;

    LinearLayout pnlDriver = null;

    TextView _txtDoNo = null;
    TextView _txtSourceDocNo = null;
    TextView _txtDoDate = null;
    TextView _txtDoStatus = null;
    TextView _txtDebtor = null;
    TextView _txtAddress1 = null;
    TextView _txtAddress2 = null;
    TextView _txtAddress3 = null;
    TextView _txtState = null;
    TextView _txtPostcode = null;
    TextView _txtCountry = null;
    TextView _txtPhone = null;
    TextView _txtFax = null;
    TextView _txtRemarks = null;
    TextView _txtCreatedBy = null;
    TextView _txtCreatedDate = null;
    TextView _txtModifiedBy = null;
    TextView _txtModifiedDate = null;
    TextView _txtDriverName = null;

    Button _btnAssignDriver = null;

    MenuItem menuChangeDriver;
    MenuItem menuComplete;

    /**
     * The order's id and number. SERVER_URL in DeliveryOrderRequest and
     * MarkDeliveryOrderAsShippedRequest is built from mDoId when the task is constructed, so mDoId
     * must be set before the task is created.
     */
    String mDoId = "";
    String mDoNo = "";
    String mSoNo = "";
    String mSoId = "";
    String mStNo = "";
    String mStId = "";
    /**
     * Equal to "1" only when the launcher asks for a new order to be created. ReloadData and
     * onPostSuccess1 set it back to "0".
     */
    String mIsNew = "0";
    /**
     * Set after a product change, a driver change or a create, so that GoBack reports RESULT_OK
     * and the caller knows to refresh.
     */
    Boolean mHasUpdate = false;

    /**
     * A one-shot flag, set when the credit limit approval screen returns OK. The next
     * MarkDeliveryOrderAsShippedRequest reads it in onPreExecute to add the approval suffix and
     * then clears it.
     */
    private boolean mApproveCreditLimit = false;

    /**
     * The last order loaded by onPostSuccess. Both credit prompts read its number and debtor
     * fields, so they depend on a load having succeeded first.
     */
    JsonDeliveryOrderObject mDoObj;

    /**
     * The locale is applied in the constructor so it is already in place before onCreate inflates
     * any layout or reads strings.
     */
    public ActivityDOQMManage()
    {
        // Set language
        HelperLocale.updateConfig(this);
    }

    /**
     * The order of steps matters. SetFullScreen calls setContentView, so it must run before
     * InitControls looks views up, and InitData starts requests whose callbacks write into those
     * views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        context = getApplicationContext();

        SetFullScreen();

        InitControls();

        InitData();
    }

    /**
     * Only swaps the shared context back when it still holds this activity, so that the static
     * field does not keep a destroyed instance.
     */
    @Override
    protected void onDestroy() {
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    /**
     * A product or driver change marks the order updated and refetches it. The two credit results
     * each trigger a new server request instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_PRODUCT && resultCode == RESULT_OK)
        {
            mHasUpdate = true;
            ReloadData();
        }

        if (requestCode == REQUEST_CODE_DRIVER && resultCode == RESULT_OK)
        {
            mHasUpdate = true;
            ReloadData();
        }

        // The approval screen returning OK retries the shipped update. Setting the flag first
        // makes that retry use the URL with "/1" appended.
        if (requestCode == REQUEST_CODE_APPROVE_CREDIT && resultCode == RESULT_OK)
        {
            mApproveCreditLimit = true;
            new MarkDeliveryOrderAsShippedRequest(this).execute();
        }

        if(requestCode == REQUEST_CODE_REQUEST_CREDIT_APPROVAL && resultCode == RESULT_OK)
        {
            // The order stays W.I.P while approval is asked, so the approval request is sent
            // here; a retried update would answer 350 again.
            new RequestForCreditApproval(this).execute();
        }
    }

    /**
     * Routed through GoBack so that the hardware back button returns the same result code as the
     * toolbar arrow.
     */
    @Override
    public void onBackPressed()
    {
        GoBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_deliveryorderquickmode_manage, menu);

        // Kept in fields because onPostSuccess shows or hides these two items depending on the
        // driver and the status.
        menuChangeDriver = menu.findItem(R.id.action_change_driver);
        menuComplete = menu.findItem(R.id.action_complete);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.action_products:
                ShowProductList();
                break;
            case R.id.action_change_driver:
                ShowUserList();
                break;
            case R.id.action_complete:
                MarkAsShipped();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Only EditText views outside android.webkit are handled, and only on ACTION_UP or
        // ACTION_MOVE. The event is always passed on to super afterwards.
        View v = getCurrentFocus();

        // Hide the soft keyboard when touching outside the focused text field
        if (v != null && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) && v instanceof EditText && !v.getClass().getName().startsWith("android.webkit."))
        {
            int scrcoords[] = new int[2];
            v.getLocationOnScreen(scrcoords);
            // Shifts the raw screen point into the view's parent coordinates before comparing it
            // with the view's bounds. For example, with left 10, screen x 110 and raw x 300, x is
            // 300+10-110=200; if right is 150 the touch lies outside and the keyboard is hidden.
            float x = event.getRawX() + v.getLeft() - scrcoords[0];
            float y = event.getRawY() + v.getTop() - scrcoords[1];

            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom())
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);
            }
        }

        return super.dispatchTouchEvent(event);
    }

    private void SetFullScreen()
    {
        // requestWindowFeature must come before setContentView, which is why the layout is set
        // here and not in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.activity_doqm_manage);

        // Set full screen and hide nav bar
        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // This work only for android 4.4+
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT)
        {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            // Whenever the system clears the fullscreen bit, for instance after the user swipes
            // the bars in, the listener puts the same immersive flags back.
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
            {
                @Override
                public void onSystemUiVisibilityChange(int visibility)
                {
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                    {
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });
        }
    }

    private void InitControls()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar arrow uses GoBack, so the result code follows mHasUpdate rather than the
        // default up navigation.
        toolbar.setNavigationOnClickListener(v -> GoBack());

        pnlDriver = findViewById(R.id.pnl_driver);

        _txtDoNo = findViewById(R.id.lbl_do_no);
        _txtSourceDocNo = findViewById(R.id.lbl_linked_docno);
        _txtDoDate = findViewById(R.id.lbl_do_date);
        _txtDoStatus = findViewById(R.id.lbl_status);
        _txtDebtor = findViewById(R.id.lbl_debtor_name);
        _txtAddress1 = findViewById(R.id.lbl_address1);
        _txtAddress2 = findViewById(R.id.lbl_address2);
        _txtAddress3 = findViewById(R.id.lbl_address3);
        _txtPostcode = findViewById(R.id.lbl_postcode);
        _txtState = findViewById(R.id.lbl_state);
        _txtCountry = findViewById(R.id.lbl_country);
        _txtPhone = findViewById(R.id.lbl_phone);
        _txtFax = findViewById(R.id.lbl_fax);
        _txtRemarks = findViewById(R.id.lbl_remarks);
        _txtCreatedBy = findViewById(R.id.lbl_created_by);
        _txtCreatedDate = findViewById(R.id.lbl_created_date);
        _txtModifiedBy = findViewById(R.id.lbl_modified_by);
        _txtModifiedDate = findViewById(R.id.lbl_modified_date);

        _txtDriverName = findViewById(R.id.lbl_driver_name);

        _btnAssignDriver = findViewById(R.id.btn_assign_driver);

        // The inline button and the change-driver menu item both open the same driver picker
        // through ShowUserList.
        _btnAssignDriver.setOnClickListener(v -> ShowUserList());
    }

    private void InitData()
    {
        // Reads every key from the launching intent's extras. Any key that is missing comes back
        // as null.
        Bundle extras = getIntent().getExtras();

        mDoId = extras.getString("doId");
        mDoNo = extras.getString("doNo");
        mSoId = extras.getString("soId");
        mSoNo = extras.getString("soNo");
        mStId = extras.getString("stId");
        mStNo = extras.getString("stNo");
        mIsNew = extras.getString("isNew");

        setTitle("D.O. (Quick Mode)");

        // When isNew is missing, or is any value other than "1", an existing order is loaded by
        // doId. Only "1" creates a new one.
        if (HelperString.IsNullOrEmpty(mIsNew))
        {
            ReloadData();
        }
        else
        {
            if (mIsNew.equals("1"))
            {
                String body = "";
                // A sales order id takes precedence over a transfer id. For example, soId "A1"
                // gives the body { salesOrderId: 'A1' }. If both are null the body stays an empty
                // string and is still posted.
                if (mSoId != null)
                {
                    body = "{ salesOrderId: '" + mSoId + "' }";
                }
                else if (mStId != null)
                {
                    body = "{ transferId: '" + mStId + "' }";
                }

                new CreateDeliveryOrderQuickModeRequest(this).execute(body);
            }
            else
                ReloadData();
        }
    }

    /**
     * Clears the new flag and fetches the order by the current mDoId. Every successful fetch
     * redraws the screen through onPostSuccess.
     */
    private void ReloadData()
    {
        mIsNew = "0";
        new DeliveryOrderRequest(this).execute();
    }

    /**
     * Returns the launching intent with RESULT_OK only if something changed, and sets the result
     * on the parent activity when this one is embedded in another.
     */
    private void GoBack()
    {
        int resultCode = RESULT_CANCELED;
        if (mHasUpdate)
        {
            resultCode = RESULT_OK;
        }

        if (getParent() == null)
        {
            setResult(resultCode, getIntent());
        }
        else
        {
            getParent().setResult(resultCode, getIntent());
        }

        finish();
    }

    private void MarkAsShipped()
    {
        // Asks for confirmation first. The Yes button starts the shipped update, which uses the
        // plain URL unless an approval flag is still pending.
        new AlertDialog.Builder(this).setIcon(R.drawable.ic_confirm).setTitle("Status Update").setMessage("Confirm update the D.O. status to [SHIPPED]?").setPositiveButton(getString(R.string.yes), (dialog, which) -> new MarkDeliveryOrderAsShippedRequest(this).execute()).setNegativeButton(getString(R.string.no), null).show();
    }

    private void ShowProductList()
    {
        // Passes the order id and number. A RESULT_OK from the product screen triggers a reload
        // through onActivityResult.
        Intent intent = new Intent(this, ActivityDOQMProductList.class);

        Bundle bundle = new Bundle();
        bundle.putString("doId", mDoId);
        bundle.putString("doNo", mDoNo);
        intent.putExtras(bundle);

        this.startActivityForResult(intent, REQUEST_CODE_PRODUCT);
    }

    private void ShowUserList()
    {
        // The driver picker is shared with the regular delivery order screens. It gets this
        // order's id and number and reports back under REQUEST_CODE_DRIVER.
        Intent intent = new Intent(this, ActivityDeliveryOrderSelectDriver.class);

        Bundle bundle = new Bundle();
        bundle.putString("doId", mDoId);
        bundle.putString("doNo", mDoNo);
        intent.putExtras(bundle);

        this.startActivityForResult(intent, REQUEST_CODE_DRIVER);
    }

    private void PromptApproveCredit()
    {
        Intent intent = new Intent(context, ActivityDOQMCreditLimitApproval.class);

        // isDirect "0" tells the approval screen it was opened from this order, not by itself. The
        // number and debtor come from mDoObj rather than from the intent extras.
        intent.putExtra("isDirect", "0");
        intent.putExtra("doId", mDoId);
        intent.putExtra("doNo", mDoObj.deliveryOrderNo);
        intent.putExtra("debtorCode", mDoObj.debtorCode);
        intent.putExtra("debtorName", mDoObj.debtorName);

        startActivityForResult(intent, REQUEST_CODE_APPROVE_CREDIT);
    }

    private void PromptRequestCreditApproval()
    {
        // Returning OK from this screen does not change the order here; onActivityResult then
        // posts the approval request itself.
        Intent intent = new Intent(context, ActivityDOQMRequestCreditApproval.class);

        intent.putExtra("doId", mDoId);
        intent.putExtra("doNo", mDoObj.deliveryOrderNo);
        intent.putExtra("debtorCode", mDoObj.debtorCode);
        intent.putExtra("debtorName", mDoObj.debtorName);

        startActivityForResult(intent, REQUEST_CODE_REQUEST_CREDIT_APPROVAL);
    }

    private void CheckResult(JsonSoDoResult result)
    {
        // httpStatusCode is a code inside the JSON body, separate from the HTTP status. This
        // method only runs after an HTTP 200, and any code other than the four listed is ignored
        // without a message.
        switch (result.httpStatusCode)
        {
            case "200":
                // Success
                DialogUtils.toast(context, Utils.Message.SUCCESS, "Delivery Order status updated to [SHIPPED] successfully.", Toast.LENGTH_SHORT);

                // Reloading fetches the new SHIPPED status, and onPostSuccess then hides the
                // complete menu item.
                ReloadData();
                break;
            case "300":
                // Credit limit exceeded
                PromptApproveCredit();
                break;
            case "350":
                // Require credit exceeded approval
                PromptRequestCreditApproval();
                break;
            case "400":
                // Failed
                Log.e(TAG, String.valueOf(result.message));
                DialogUtils.toast(context, Utils.Message.ERROR, "Operation failed. " + result.message, Toast.LENGTH_LONG);
                break;
            default:
                break;
        }
    }

    // ============================================================
    //  GET DELIVERY ORDER (onPostXX region)
    // ============================================================
    //

    private void onPostSuccess(final JsonDeliveryOrderObject resObj)
    {
        // Called from doInBackground on a worker thread, so every view change runs inside
        // runOnUiThread.
        runOnUiThread(() -> {
            mDoObj = resObj;
            mDoNo = resObj.deliveryOrderNo;

            _txtDoNo.setText(resObj.deliveryOrderNo);
            // Shows the sales order number if there is one, otherwise the stock transfer number,
            // otherwise "-". For example, salesOrderNo null with stockTransferNo "ST01" shows
            // "ST01".
            _txtSourceDocNo.setText((resObj.salesOrderNo == null) ? (resObj.stockTransferNo == null) ? "-" : resObj.stockTransferNo : resObj.salesOrderNo);
            _txtDoDate.setText(resObj.deliveryOrderDateText);
            _txtDoStatus.setText(resObj.status);
            _txtDebtor.setText(resObj.debtorName);
            _txtAddress1.setText(resObj.debtorAddress1);
            _txtAddress2.setText(resObj.debtorAddress2);
            _txtAddress3.setText(resObj.debtorAddress3);
            _txtPostcode.setText(resObj.debtorPostCode);
            _txtState.setText(resObj.debtorState);
            _txtCountry.setText(resObj.debtorCountry);
            // Tel and fax always show their label prefix, followed by "-" when the value is null
            // or empty.
            _txtPhone.setText(getString(R.string.tel_placeholder) + ((resObj.debtorTel == null || (resObj.debtorTel.equals(""))) ? "-" : resObj.debtorTel));
            _txtFax.setText(getString(R.string.fax_placeholder) + ((resObj.debtorFax == null || (resObj.debtorFax.equals(""))) ? "-" : resObj.debtorFax));
            _txtRemarks.setText((resObj.remarks == null || resObj.remarks.equals("")) ? "-" : resObj.remarks);
            // createdBy is upper-cased without a null check, unlike modifiedBy on the line below.
            _txtCreatedBy.setText(resObj.createdBy.toUpperCase());
            _txtCreatedDate.setText(resObj.createdDateText);
            _txtModifiedBy.setText((resObj.modifiedBy == null || resObj.modifiedBy.equals("")) ? "-" : resObj.modifiedBy.toUpperCase());
            _txtModifiedDate.setText(resObj.modifiedDateText);

            // Empty address lines and an empty country are hidden so the address block has no
            // blank rows.
            if (resObj.debtorAddress1 == null || resObj.debtorAddress1.equals(""))
                _txtAddress1.setVisibility(View.GONE);
            if (resObj.debtorAddress2 == null || resObj.debtorAddress2.equals(""))
                _txtAddress2.setVisibility(View.GONE);
            if (resObj.debtorAddress3 == null || resObj.debtorAddress3.equals(""))
                _txtAddress3.setVisibility(View.GONE);
            if (resObj.debtorCountry == null || resObj.debtorCountry.equals(""))
                _txtCountry.setVisibility(View.GONE);

            // With no driver, only the assign button is offered and shipping is hidden. With a
            // driver, the button gives way to the change-driver and complete menu items.
            if(HelperString.IsNullOrEmpty(resObj.driverUserId))
            {
                _txtDriverName.setText("- NO DRIVER ASSIGNED -");
                _btnAssignDriver.setVisibility(View.VISIBLE);
                menuChangeDriver.setVisible(false);
                menuComplete.setVisible(false);
            }
            else
            {
                _txtDriverName.setText(resObj.driverName.toUpperCase());
                _btnAssignDriver.setVisibility(View.GONE);
                menuChangeDriver.setVisible(true);
                menuComplete.setVisible(true);
            }

            // Checked after the driver branch so that a shipped order never offers the complete
            // action, whoever the driver is.
            if(resObj.status.equals("SHIPPED"))
            {
                menuComplete.setVisible(false);
            }
        });
    }

    /**
     * The overload for an error object the server sent. Both load-failure overloads close the
     * screen, since there is no order to show.
     */
    private void onPostFailure(final JsonErrorObject resObj)
    {
        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(resObj.message));

            DialogUtils.toast(context, Utils.Message.ERROR, "Failed to load Delivery Order. " + resObj.message, Toast.LENGTH_LONG);

            GoBack();
        });
    }

    /**
     * The overload for an exception or empty-body message, built in doInBackground.
     */
    private void onPostFailure(final String errorMessage)
    {
        runOnUiThread(() -> {
            Log.e(TAG, errorMessage);

            DialogUtils.toast(context, Utils.Message.ERROR, "Failed to load Delivery Order. " + errorMessage, Toast.LENGTH_LONG);

            GoBack();
        });
    }

    //
    // ============================================================
    //  CREATE DELIVERY ORDER (onPostXX1 region)
    // ============================================================
    //

    private void onPostSuccess1(JsonDeliveryOrderObject resObj)
    {
        runOnUiThread(() -> {
            // Called after a successful create, with the new order in the response.
            DialogUtils.toast(context, Utils.Message.SUCCESS, "Delivery Order (" + resObj.deliveryOrderNo + ") created successfully.", Toast.LENGTH_LONG);

            // The new id must be stored before ReloadData, because DeliveryOrderRequest builds its
            // URL from mDoId when it is constructed.
            mDoId = resObj.id;
            mDoNo = resObj.deliveryOrderNo;
            mIsNew = "0";
            // Marks the screen as changed so the caller gets RESULT_OK even if the user leaves at
            // once.
            mHasUpdate = true;

            ReloadData();
        });
    }

    private void onPostFailure1(final JsonErrorObject resObj)
    {
        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(resObj.message));

            DialogUtils.toast(context, Utils.Message.ERROR, "Failed to create Delivery Order. " + resObj.message, Toast.LENGTH_LONG);

            // A failed create leaves nothing to show, so the screen closes.
            GoBack();
        });
    }

    private void onPostFailure1(final String errorMessage)
    {
        runOnUiThread(() -> {
            Log.e(TAG, errorMessage);

            DialogUtils.toast(context, Utils.Message.ERROR, "Failed to create Delivery Order. " + errorMessage, Toast.LENGTH_LONG);

            GoBack();
        });
    }

    //
    // ============================================================
    //  UPDATE DELIVERY ORDER (onPostXX2 region)
    // ============================================================
    //

    private void onPostSuccess2(JsonSoDoResult result)
    {
        // Moves to the UI thread, because CheckResult may start activities and show toasts.
        runOnUiThread(() -> CheckResult(result));
    }

    /**
     * A server error during the shipped update keeps the screen open so the user can try again.
     * The string overload below closes it.
     */
    private void onPostFailure2(final JsonErrorObject resObj)
    {
        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(resObj.message));

            DialogUtils.toast(context, Utils.Message.ERROR, "Failed to update Delivery Order status. " + resObj.message, Toast.LENGTH_LONG);
        });
    }

    private void onPostFailure2(final String errorMessage)
    {
        runOnUiThread(() -> {
            Log.e(TAG, errorMessage);

            DialogUtils.toast(context, Utils.Message.ERROR, "Failed to update Delivery Order status. " + errorMessage, Toast.LENGTH_LONG);

            GoBack();
        });
    }

    //
    // ============================================================
    //  REQUEST CREDIT APPROVAL (onPostXX6 region)
    // ============================================================
    //

    private void onPostSuccess6()
    {
        // The order stays W.I.P while approval is pending; the reload shows its current state.
        runOnUiThread(() -> {
            DialogUtils.toast(context, Utils.Message.INFO, "Your request for approval has been sent. This Delivery Order status will remain as [W.I.P].", Toast.LENGTH_LONG);

            ReloadData();
        });
    }

    /**
     * Both approval-request failure overloads only show a toast and keep the screen open, so the
     * request can be sent again from the approval flow.
     */
    private void onPostFailure6(final JsonErrorObject resObj)
    {
        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(resObj.message));

            DialogUtils.toast(context, Utils.Message.ERROR, "Failed to submit request. " + resObj.message, Toast.LENGTH_LONG);
        });
    }

    private void onPostFailure6(final String errorMessage)
    {
        runOnUiThread(() -> {
            Log.e(TAG, errorMessage);

            DialogUtils.toast(context, Utils.Message.ERROR, "Failed to submit request. " + errorMessage, Toast.LENGTH_LONG);
        });
    }

    //
    // ============================================================
    //  GET DELIVERY ORDER
    // ============================================================
    //

    private class DeliveryOrderRequest extends AsyncTask<String, String, String>
    {
        private ProgressDialog dialog;

        HelperPrefs h = new HelperPrefs(context);

        /**
         * Fixed when the task is constructed, using whatever mDoId holds at that moment.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "deliveryorders/" + mDoId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.loading) + " " + getString(R.string.deliver_order) + "...";

        @Override
        protected void onPreExecute()
        {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result)
        {
            // Skips dismissing once the activity has been destroyed, for example after a failure
            // callback has already finished it.
            if (!isDestroyed() && dialog.isShowing())
            {
                dialog.dismiss();
            }
        }

        public DeliveryOrderRequest(ActivityDOQMManage activity)
        {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected String doInBackground(String... args)
        {
            HttpClient httpClient = new DefaultHttpClient();
            InputStream content = null;
            try
            {
                HttpGet httpGet = new HttpGet(SERVER_URL);

                // Set headers
                httpGet.setHeader("Authorization", "basic " + TOKEN);

                // Execute request
                HttpResponse response = httpClient.execute(httpGet);

                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                content = entity.getContent();
                InputStreamReader reader = new InputStreamReader(content);

                Gson gson = new GsonBuilder().create();

                // Only HTTP 200 is parsed as an order. A null result, for example from an empty
                // body, becomes an "Empty response" failure.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK)
                {
                    JsonDeliveryOrderObject resObj;
                    resObj = gson.fromJson(reader, JsonDeliveryOrderObject.class);
                    if (resObj != null) onPostSuccess(resObj);
                    else onPostFailure("Empty response");
                }
                else
                {
                    JsonErrorObject resObj;
                    resObj = gson.fromJson(reader, JsonErrorObject.class);
                    // Any other status is parsed as an error object. A missing body gives an empty
                    // object, and a missing message falls back to the status line text, such as
                    // "HTTP/1.1 500 Internal Server Error".
                    if (resObj == null) resObj = new JsonErrorObject();
                    if (resObj.message == null) resObj.message = statusLine.toString();
                    onPostFailure(resObj);
                }

            }
            catch (Exception e)
            {
                // Network and parse exceptions take the same failure path. The exception's
                // toString stands in when it has no message.
                onPostFailure(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                // Runs on every path: the response stream is closed and the client's connection
                // manager is shut down, since a new client is built for each request.
                try {
                    if (content != null) content.close();
                } catch (IOException ignored) {
                }
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    //
    // ============================================================
    //  CREATE DELIVERY ORDER
    // ============================================================
    //

    private class CreateDeliveryOrderQuickModeRequest extends AsyncTask<String, String, String>
    {
        private ProgressDialog dialog;

        HelperPrefs h = new HelperPrefs(context);

        public final String SERVER_URL = context.getString(R.string.apiURL) + "deliveryorders/quickmode/create";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.creating) + " " + getString(R.string.deliver_order) + "...";

        @Override
        protected void onPreExecute()
        {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result)
        {
            if (!isDestroyed() && dialog.isShowing())
            {
                dialog.dismiss();
            }
        }

        public CreateDeliveryOrderQuickModeRequest(ActivityDOQMManage activity)
        {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected String doInBackground(String... args)
        {
            HttpClient httpClient = new DefaultHttpClient();
            InputStream content = null;
            try
            {
                HttpPost httpPost = new HttpPost(SERVER_URL);

                // Set headers
                httpPost.setHeader("Authorization", "basic " + TOKEN);
                httpPost.setHeader("Content-Type", "application/json");

                // Set body
                httpPost.setEntity(new ByteArrayEntity(args[0].getBytes("UTF8")));

                // Execute post
                HttpResponse response = httpClient.execute(httpPost);

                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                content = entity.getContent();
                InputStreamReader reader = new InputStreamReader(content);

                Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == HttpStatus.SC_OK)
                {
                    JsonDeliveryOrderObject resObj;
                    resObj = gson.fromJson(reader, JsonDeliveryOrderObject.class);
                    // Only a parsed order with an id lets onPostSuccess1 switch the screen to the
                    // new record.
                    if (resObj != null) onPostSuccess1(resObj);
                    else onPostFailure1("Empty response");
                }
                else
                {
                    JsonErrorObject resObj;
                    resObj = gson.fromJson(reader, JsonErrorObject.class);
                    if (resObj == null) resObj = new JsonErrorObject();
                    if (resObj.message == null) resObj.message = statusLine.toString();
                    onPostFailure1(resObj);
                }

            }
            catch (Exception e)
            {
                onPostFailure1(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                try {
                    if (content != null) content.close();
                } catch (IOException ignored) {
                }
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    //
    // ============================================================
    //  UPDATE DELIVERY ORDER STATUS
    // ============================================================
    //

    private class MarkDeliveryOrderAsShippedRequest extends AsyncTask<String, String, String>
    {
        private ProgressDialog dialog;

        HelperPrefs h = new HelperPrefs(context);

        /**
         * Not final so that onPreExecute can extend it. For example, ".../update/shipped/{id}"
         * becomes ".../update/shipped/{id}/1" when a credit limit approval has been granted.
         */
        public String SERVER_URL = context.getString(R.string.apiURL) + "deliveryorders/quickmode/update/shipped/" + mDoId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = "Updating D.O. status to [SHIPPED]...";

        @Override
        protected void onPreExecute()
        {
            if (mApproveCreditLimit)
            {
                SERVER_URL = SERVER_URL + "/1";
                // Cleared right away so that a later plain Yes on the confirm dialog does not
                // carry the approval suffix.
                mApproveCreditLimit = false;
            }

            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result)
        {
            if (!isDestroyed() && dialog.isShowing())
            {
                dialog.dismiss();
            }
        }

        public MarkDeliveryOrderAsShippedRequest(ActivityDOQMManage activity)
        {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected String doInBackground(String... args)
        {
            HttpClient httpClient = new DefaultHttpClient();
            InputStream content = null;
            try
            {
                // The request carries no body; the order id and the optional approval suffix
                // travel in the URL.
                HttpPost httpPost = new HttpPost(SERVER_URL);

                // Set headers
                httpPost.setHeader("Authorization", "basic " + TOKEN);

                // Execute post
                HttpResponse response = httpClient.execute(httpPost);

                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                content = entity.getContent();
                InputStreamReader reader = new InputStreamReader(content);

                Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == HttpStatus.SC_OK)
                {
                    JsonSoDoResult resObj;
                    resObj = gson.fromJson(reader, JsonSoDoResult.class);
                    // A 200 with a parsed result goes to CheckResult. A null result is reported
                    // through the closing string overload.
                    if (resObj != null) onPostSuccess2(resObj);
                    else onPostFailure2("Empty response");
                }
                else
                {
                    JsonErrorObject resObj;
                    resObj = gson.fromJson(reader, JsonErrorObject.class);
                    if (resObj == null) resObj = new JsonErrorObject();
                    if (resObj.message == null) resObj.message = statusLine.toString();
                    onPostFailure2(resObj);
                }

            }
            catch (Exception e)
            {
                onPostFailure2(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                try {
                    if (content != null) content.close();
                } catch (IOException ignored) {
                }
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    //
    // ============================================================
    //  REQUEST CREDIT APPROVAL
    // ============================================================
    //

    private class RequestForCreditApproval extends AsyncTask<String, String, String>
    {
        private ProgressDialog dialog;

        HelperPrefs h = new HelperPrefs(context);

        public String SERVER_URL;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = "Submitting Request...";

        @Override
        protected void onPreExecute()
        {
            // Built in onPreExecute instead of at construction, so it reads mDoId on the UI thread
            // just before the request runs.
            SERVER_URL = context.getString(R.string.apiURL) + "deliveryorders/quickmode/requestcreditlimitapproval/" + mDoId;

            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result)
        {
            if (!isDestroyed() && dialog.isShowing())
            {
                dialog.dismiss();
            }
        }

        public RequestForCreditApproval(ActivityDOQMManage activity)
        {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected String doInBackground(String... args)
        {
            HttpClient httpClient = new DefaultHttpClient();
            InputStream content = null;
            try
            {
                HttpPost httpPost = new HttpPost(SERVER_URL);

                // Set headers
                httpPost.setHeader("Authorization", "basic " + TOKEN);
                // The header is set, but no entity is attached to this POST.
                httpPost.setHeader("Content-Type", "application/json");

                HttpResponse response = httpClient.execute(httpPost);

                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                content = entity.getContent();
                InputStreamReader reader = new InputStreamReader(content);

                Gson gson = new GsonBuilder().create();

                // On success the reply body is never read. The reader is only parsed on the error
                // path.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK)
                {
                    onPostSuccess6();
                }
                else
                {
                    JsonErrorObject resObj;
                    resObj = gson.fromJson(reader, JsonErrorObject.class);
                    if (resObj == null) resObj = new JsonErrorObject();
                    if (resObj.message == null) resObj.message = statusLine.toString();
                    onPostFailure6(resObj);
                }

            }
            catch (Exception e)
            {
                // Exceptions report through onPostFailure6, which leaves the screen open.
                onPostFailure6(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                try {
                    if (content != null) content.close();
                } catch (IOException ignored) {
                }
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }
}
