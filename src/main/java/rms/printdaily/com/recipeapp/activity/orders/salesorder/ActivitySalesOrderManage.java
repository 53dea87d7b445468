/*
 * Lets a user create, edit, confirm or cancel a sales order, and shows orders that are past the
 * editable stages read-only. onCreate reads an order id and a local status from the launching
 * intent. A "NEW" status shows a blank form; any other status makes LoadSalesOrder fetch the
 * order, and SalesOrderManager then lays out the screen for it. Save and cancel actions turn the
 * static salesOrderObject into JSON with Gson and send it through AsyncTask subclasses, whose
 * paired onPostSuccess/onPostFailure methods return results to the UI thread. Save replies go
 * through CheckResult, which may open a credit approval screen whose result re-runs the save from
 * onActivityResult.
 */
package rms.printdaily.com.recipeapp.activity.orders.salesorder;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.orders.salesorder.approval.ActivitySalesOrderCreditLimitApproval;
import rms.printdaily.com.recipeapp.activity.orders.salesorder.approval.ActivitySalesOrderRequestCreditApproval;
import rms.printdaily.com.recipeapp.adapter.SalesOrderSelectedItemReviewRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.helper.HelperString;
import rms.printdaily.com.recipeapp.object.JsonCustomerBranchObject;
import rms.printdaily.com.recipeapp.object.JsonDebtorObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonSalesOrderDetailsObject;
import rms.printdaily.com.recipeapp.object.JsonSalesOrderObject;
import rms.printdaily.com.recipeapp.object.JsonSoDoResult;
import rms.printdaily.com.recipeapp.utility.DialogUtils;
import rms.printdaily.com.recipeapp.utility.Utils;

public class ActivitySalesOrderManage extends AppCompatActivity {
    private static final String TAG = "SalesOrderManage";
    /**
     * Request codes given to startActivityForResult and matched in onActivityResult: the item
     * picker, the credit-limit approval screen and the request-approval screen.
     */
    private static final int REQUEST_CODE = 100;
    private static final int REQUEST_CODE_APPROVE_CREDIT = 200;
    private static final int REQUEST_CODE_REQUEST_CREDIT_APPROVAL = 300;

    /**
     * The locale configuration is applied in the constructor, so it is in place before onCreate
     * inflates any layout.
     */
    public ActivitySalesOrderManage() { HelperLocale.updateConfig(this); }
    private ImageView _btn_save;
    private LinearLayout _btnDeliveryDate;
    private ImageView _btn_cancel;
    private ImageView _toolbarBack;

    private LinearLayout _LilBranchName;

    private TextView _soNo = null;
    private TextView _txt_button_add = null;
    private EditText _txtDescription = null;
    private EditText _txtOrderTitle;

    private LinearLayout _linCustomerPoNo=null;
    private LinearLayout _PnlCustomerPoNo;
    private EditText _txtCustomerPoNo;
    private ToggleButton _jobCreationcheckbox;
    private TextView _description_confirm = null;
    private LinearLayout _btn_addProduct = null;
    private LinearLayout _btn_addShadow = null;
    private LinearLayout _panelTop = null;
    private TextView _ddStatus = null;
    private Animation animLeft;
    private Animation animRight;
    private Animation fade_out;
    private RecyclerView _recyclerView;
    private LinearLayout _lblEmpty;
    private LinearLayout _btnSaveTemporary;
    private LinearLayout _btnSaveConfirm;
    /**
     * Rebuilt on every InitAdapter call that has a non-empty list; the old adapter is simply
     * replaced.
     */
    private SalesOrderSelectedItemReviewRecyclerViewAdapter mAdapter = null;

    private EditText _txtDeliveryDate;


    private SearchableSpinner _ddDebtor;
    private SearchableSpinner _ddBranchDebtor;
    private TextView _debtorEmpty;
    /**
     * debtorList is read from preferences in InitData and feeds the debtor spinner.
     * debtorBranchList is replaced on each successful branch load and feeds the branch spinner.
     */
    private List<JsonDebtorObject> debtorList;
    private List<JsonCustomerBranchObject> debtorBranchList;

    private LinearLayout _deliveryWindow1;
    private LinearLayout _deliveryWindow2;
    private LinearLayout _deliveryWindow3;
    private LinearLayout _deliveryWindow4;
    private LinearLayout _deliveryWindow5;
    private LinearLayout _deliveryWindow6;
    private LinearLayout _deliveryWindow7;


    /**
     * Success message picked by the create and update tasks in onPreExecute and shown later by
     * CheckResult when the save reply is "200".
     */
    private String TOAST_MSG;
    /**
     * Both start false, so an ordinary save uses the plain URL and finishes the screen. They are
     * read in the save tasks' onPreExecute and in CheckResult.
     */
    private boolean mApproveCreditLimit = false;
    private boolean mRequestCreditLimitApproval = false;
    /**
     * Loaded from the SETTING_SALESORDER_DIRECTTRIGGERJOBCREATION preference in InitData. When it
     * is false, the customer PO and job creation panel is hidden.
     */
    private boolean mDirectJobCreation = false;
    /**
     * System UI bits kept in a field so that the visibility listener in SetFullScreen can reapply
     * exactly the same set.
     */
    private int flags;

    /**
     * Static so the date picker fragment and every task can reach the order being edited. GoBack
     * replaces both statics with fresh instances, and InitData and onPostSuccess fill or replace
     * the object.
     */
    public static JsonSalesOrderObject salesOrderObject = new JsonSalesOrderObject();
    public static List<JsonSalesOrderDetailsObject> salesOrderSelectedItem;
    /**
     * Delivery date parts shared with the static DeliveryDatePickerFragment. The month is
     * zero-based as in Calendar, so the date strings add one to it.
     */
    static int mDelYear, mDelMonth, mDelDay;
    static String mDeliveryDate="";
    /**
     * Set to the application context in onCreate. Each task constructor points it at the activity,
     * so the ProgressDialog it builds gets an activity context.
     */
    private static Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getApplicationContext();
        // SetFullScreen must run first: it requests the no-title feature and calls setContentView,
        // so the views that InitControls looks up exist only afterwards. InitData in turn fills
        // those views.
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    protected void onDestroy() {
        // Drops the reference to this instance once it is destroyed, so the static field no longer
        // points at a finished activity.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View v = getCurrentFocus();

        // Acts only when a non-webkit EditText has focus and the gesture is an up or move. The
        // event is always passed on to the superclass afterwards.
        if (v != null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE)
                && v instanceof EditText && !v.getClass().getName().startsWith("android.webkit.")) {
            int scrcoords[] = new int[2];
            v.getLocationOnScreen(scrcoords);
            // Converts the raw screen position into the parent's coordinates. Example: view on
            // screen at x 100, getLeft 20, raw x 90 gives 90 + 20 - 100 = 10, which is below 20,
            // so the touch is outside and the keyboard hides.
            float x = ev.getRawX() + v.getLeft() - scrcoords[0];
            float y = ev.getRawY() + v.getTop() - scrcoords[1];

            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) {
                ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow((this.getWindow().getDecorView().getApplicationWindowToken()), 0);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_sales_order_manage, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu actions run the same handlers as the on-screen buttons. Unknown items fall through
        // to the superclass and return its result.
        switch (item.getItemId()) {
            case R.id.action_save_temporary:
                SaveTemporary();
                break;
            case R.id.action_save_confirm:
                SaveConfirm();
                break;
            case R.id.action_cancel:
                CancelRequest();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
    /**
     * Back leaves without saving and reports RESULT_CANCELED through GoBack.
     */
    @Override
    public void onBackPressed() { GoBack(false); }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Approval results resume the save that was interrupted. The flag set here makes that
        // request URL end in "/1", or in the request-approval case makes CheckResult send the
        // approval request after the save. Each flag is cleared once that request has used it.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) { UpdateProducts(); }

        // execute() runs the task's onPreExecute synchronously on this thread, so the URL already
        // ends in "/1" before the flag is reset on the next line.
        if (requestCode == REQUEST_CODE_APPROVE_CREDIT && resultCode == RESULT_OK) {
            mApproveCreditLimit = true;
            SaveConfirm();
            mApproveCreditLimit = false;
        }

        // This flag stays set across the asynchronous save, because CheckResult reads and clears
        // it only when the reply arrives.
        if (requestCode == REQUEST_CODE_REQUEST_CREDIT_APPROVAL && resultCode == RESULT_OK) {
            mRequestCreditLimitApproval = true;
            SaveTemporary();
        }
    }

    private void SetFullScreen() {
        // requestWindowFeature has to come before setContentView, which is why the layout is set
        // here rather than in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_sales_order_manage);
        flags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // The immersive flags need API 19. The listener reapplies them whenever the fullscreen bit
        // drops, so the bars hide again after the user swipes them in.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) { decorView.setSystemUiVisibility(flags); }
            });
        }
    }

    private void InitControls() {


        animRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        animLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);

        _soNo = findViewById(R.id.label_sales_order_no);
        _txtDescription = findViewById(R.id.txt_description);
        _linCustomerPoNo = findViewById(R.id.lin_customer_po_number);
        _description_confirm = findViewById(R.id.txt_description_confirm);
        _ddStatus = findViewById(R.id.status);
        _btn_addProduct = findViewById(R.id.add_product);
        _btn_addShadow = findViewById(R.id.add_shadow);
        _recyclerView = findViewById(R.id.recyclerview_items);
        _lblEmpty = findViewById(R.id.empty_view);
        _txt_button_add = findViewById(R.id.txt_button_add);
        _panelTop = findViewById(R.id.panel_top);
        _btnSaveTemporary = findViewById(R.id.btn_save_temporary);
        _btnSaveConfirm = findViewById(R.id.btn_save_confirm);
        _btn_save = findViewById(R.id.btn_save);
        _btn_cancel = findViewById(R.id.btn_cancel);
        _toolbarBack = findViewById(R.id.toolbar_back);
        _btnDeliveryDate = findViewById(R.id.btn_delivery_date);
        _LilBranchName=findViewById(R.id.lil_branch_name);
        _PnlCustomerPoNo=findViewById(R.id.pnl_direct_job_creation);
        _txtDeliveryDate=findViewById(R.id.txt_delivery_date);
        _ddDebtor = findViewById(R.id.dd_debtor);
        _ddBranchDebtor = findViewById(R.id.dd_branch_debtor);
        _debtorEmpty = findViewById(R.id.debtor_empty);
        _txtOrderTitle=findViewById(R.id.txt_order_title);

        _txtCustomerPoNo=findViewById(R.id.txt_customer_pono);
        _jobCreationcheckbox=findViewById(R.id.checkbox_job_creation);
        _deliveryWindow1=findViewById(R.id.deliveryWindow1);
        _deliveryWindow2=findViewById(R.id.deliveryWindow2);
        _deliveryWindow3=findViewById(R.id.deliveryWindow3);
        _deliveryWindow4=findViewById(R.id.deliveryWindow4);
        _deliveryWindow5=findViewById(R.id.deliveryWindow5);
        _deliveryWindow6=findViewById(R.id.deliveryWindow6);
        _deliveryWindow7=findViewById(R.id.deliveryWindow7);

        _btnDeliveryDate.setOnClickListener(view -> showDeliveryDatePickerDialog(view));
        // Both save paths run validation before any request is sent.
        _btnSaveTemporary.setOnClickListener(view -> SaveTemporary());
        _btnSaveConfirm.setOnClickListener(view -> SaveConfirm());
        _btn_cancel.setOnClickListener(view -> CancelRequest());
        _toolbarBack.setOnClickListener(view -> GoBack(false));
        _btn_addProduct.setOnClickListener(view -> addOrEditItems());

        // fade_out is played in onPostSuccess_customerBranch when the branch row appears for a new
        // order.
        fade_out = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        // The save icon offers two choices: save as a draft through SaveTemporary (status NEW) or
        // save and confirm through SaveConfirm (status CONFIRMED). Each choice starts its request
        // before the dialog is dismissed.
        _btn_save.setOnClickListener(view -> {
            final Dialog dialog = new Dialog(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
            dialog.setContentView(R.layout.dialog_default_confirmation_save_sales_order);

            final ImageView _dialogImage = dialog.findViewById(R.id.icon_image);
            final TextView _dialogText = dialog.findViewById(R.id.text_dialog);
            final TextView _dialogTitle = dialog.findViewById(R.id.dialog_title);
            final LinearLayout _ok = dialog.findViewById(R.id.lil_btn_save);
            final LinearLayout _saveConfirm = dialog.findViewById(R.id.lil_btn_save_confirm);
            final LinearLayout _cancel = dialog.findViewById(R.id.lil_btn_cancel);

            _dialogImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_complete_job));
            _dialogTitle.setText(R.string.sales_order_confirm_title);
            _dialogText.setText(R.string.sales_order_confirm);

            _ok.setOnClickListener(v -> {
                SaveTemporary();
                dialog.dismiss();
            });


            _saveConfirm.setOnClickListener(v -> {
                SaveConfirm();
                dialog.dismiss();
            });

            _cancel.setOnClickListener(v -> dialog.dismiss());

            dialog.show();
        });

        // These listeners return false, so the touch is not consumed and the views keep their
        // normal behaviour.
        _panelTop.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        _txtDescription.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        _txtCustomerPoNo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });



        _ddDebtor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int pos, long id) {

                // Spinner positions map directly to debtorList, because getDebtorList builds the
                // labels from the same list in the same order.
                JsonDebtorObject item = debtorList.get(pos);
                salesOrderObject.debtorId = item.id;
                salesOrderObject.debtorCode = item.code;
                salesOrderObject.debtorName = item.name;

                // The debtor fields are copied even for an entry with no id; that case only hides
                // the branch row. An entry with an id highlights its delivery windows and fetches
                // its branches, which refills the branch spinner.
                if (item.id != null) {
                    setDebtorDeliveryWindows(item.deliveryWindow1,item.deliveryWindow2,item.deliveryWindow3,item.deliveryWindow4,item.deliveryWindow5,
                            item.deliveryWindow6,item.deliveryWindow7);
                    new LoadCustomerBranch(ActivitySalesOrderManage.this,item.id).execute();
                }else{
                    _LilBranchName.setVisibility(View.GONE);
                }

            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        _ddBranchDebtor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The position indexes debtorBranchList, which onPostSuccess_customerBranch also
                // used to build the labels. Only the branch id is stored on the order.
                JsonCustomerBranchObject item = debtorBranchList.get(pos);
                salesOrderObject.debtorBranchId=item.id;
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });


        _jobCreationcheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The label mirrors the toggle state; prepareJsonRequest reads isChecked() into
                // isDirectProduction.
                _jobCreationcheckbox.setText(isChecked ? "YES":"NO");
            }
        });



    }

    private void InitData() {
        final Calendar c = Calendar.getInstance();
        // The date parts start at today, so the picker opens on today and prepareJsonRequest has a
        // date even if the picker is never used.
        mDelYear = c.get(Calendar.YEAR);
        mDelMonth = c.get(Calendar.MONTH);
        mDelDay = c.get(Calendar.DAY_OF_MONTH);
        mDirectJobCreation=HelperPrefs.GetPrefBool("SETTING_SALESORDER_DIRECTTRIGGERJOBCREATION");

        if(!mDirectJobCreation){
            _PnlCustomerPoNo.setVisibility(View.GONE);
        }



        HelperPrefs.SetPref("SO_DEBTOR_ID",""); // set default debtor
        HelperPrefs.SetPref("SO_ITEM_LIST", ""); // set default order item
        // Starts with an empty selection; SalesOrderManager replaces it for loaded orders.
        salesOrderSelectedItem = new ArrayList<>();

        final Intent intent = getIntent();
        final Bundle bundle = intent.getExtras();
        // The launching intent must carry extras. soId becomes the order id, and srlStatus decides
        // between a blank form and a server load.
        salesOrderObject.id = bundle.getString("soId");
        salesOrderObject.localStatus = bundle.getString("srlStatus");

        debtorList = HelperPrefs.GetPrefDebtors();
        ArrayAdapter<String> adapter= new ArrayAdapter<>(context, R.layout.custom_spinner_list_item, getDebtorList(debtorList));
        _ddDebtor.setAdapter(adapter);
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);

        try {

            // The first debtor becomes the default for a new order, and setSelection(0) makes the
            // spinner show it.
            if (debtorList.size() > 0) {
                salesOrderObject.debtorId=debtorList.get(0).id;
                salesOrderObject.debtorName=debtorList.get(0).name;
                _ddDebtor.setSelection(0);
            }

        } catch(Exception e) { Log.d(TAG, String.valueOf(e.getMessage()));
        } finally {
            // The finally block runs even when the default-debtor step throws, so the screen is
            // always set up. "NEW" shows a blank editable form; any other value, including null,
            // loads the order by id.
            if (salesOrderObject.localStatus != null && salesOrderObject.localStatus.equals("NEW")) {
                salesOrderObject.status = "NEW";
                SalesOrderManager(salesOrderObject);
            }else{
                new LoadSalesOrder(this).execute();
            }
        }


    }

    private void SalesOrderManager(JsonSalesOrderObject requestObject) {
        setTitle(getResources().getString(R.string.sales_order));

        _ddStatus.setText(requestObject.status);

        // Fields are filled from the object first. The "NEW" branch below blanks them again, so
        // only loaded orders keep these values.
        _txtDescription.setText((requestObject.description != null && !requestObject.description.equals("")) ? requestObject.description : "");
        _description_confirm.setText((requestObject.description != null && !requestObject.description.equals("")) ? requestObject.description : "-");
        _txtOrderTitle.setText((requestObject.name != null && !requestObject.name.equals("")) ? requestObject.name : "");
        _txtDeliveryDate.setText((requestObject.deliveryDateText != null && !requestObject.deliveryDateText.equals("")) ? requestObject.deliveryDateText : "");

        _txtCustomerPoNo.setText(!HelperString.IsNullOrEmpty(requestObject.customerPoNo)  ? requestObject.customerPoNo : "");
        _jobCreationcheckbox.setChecked(requestObject.isDirectProduction);
        _jobCreationcheckbox.setText(requestObject.isDirectProduction ? "YES":"NO");

        // localStatus picks the layout. "NEW" is editable with no cancel button. "UPDATED" is
        // editable, shows cancel and reselects the saved debtor and branch. Every other value
        // falls through to the read-only layout.
        switch (requestObject.localStatus) {
            case "NEW":
                _btn_save.setVisibility(View.VISIBLE);
                _btn_cancel.setVisibility(View.GONE);
                _txt_button_add.setText("Add Items");
                _soNo.setText("<AUTONUMBER>");
                _ddStatus.setTextColor(getResources().getColor(R.color.black));
                _description_confirm.setVisibility(View.GONE);
                salesOrderSelectedItem = new ArrayList<>();
                _ddDebtor.setEnabled(true);
                _ddBranchDebtor.setEnabled(true);
                _btnDeliveryDate.setVisibility(View.VISIBLE);

                _txtOrderTitle.setText("");
                _txtDescription.setText("");
                _txtDeliveryDate.setText("");
                _txtCustomerPoNo.setText("");
                break;
            case "UPDATED":
                _btn_save.setVisibility(View.VISIBLE);
                _btn_cancel.setVisibility(View.VISIBLE);
                _txt_button_add.setText(requestObject.salesOrderProducts != null ? "Add / Edit" : "Add Items");
                _soNo.setText(requestObject.salesOrderNo);
                _ddStatus.setTextColor(getResources().getColor(R.color.black));
                _ddStatus.setBackground(ContextCompat.getDrawable(context, R.drawable.border_dashline));
                _description_confirm.setVisibility(View.GONE);

                // The server's product list becomes the shared selection, so the item picker and
                // prepareJsonRequest both start from it.
                salesOrderSelectedItem = requestObject.salesOrderProducts;
                _ddDebtor.setEnabled(true);
                _ddBranchDebtor.setEnabled(true);
                setDebtorname();
                setDebtorBranchName();
                _btnDeliveryDate.setVisibility(View.VISIBLE);

                break;
            case "SUBMITTED":
            case "COMPLETED":
            case "CONFIRMED":
            default:
                // This inner switch only colours the status label. "IN PROCESS" and "CANCELLED"
                // reach it through the outer default; any other value keeps the current colours.
                switch (requestObject.localStatus) {
                    case "SUBMITTED":
                    case "CONFIRMED":
                    case "COMPLETED":
                        _ddStatus.setTextColor(getResources().getColor(R.color.info));
                        _ddStatus.setBackground(ContextCompat.getDrawable(context, R.drawable.border_dashline_blue));
                        break;
                    case "IN PROCESS":
                        _ddStatus.setTextColor(getResources().getColor(R.color.warning));
                        _ddStatus.setBackground(ContextCompat.getDrawable(context, R.drawable.border_dashline_orange));
                        break;
                    case "CANCELLED":
                        _ddStatus.setTextColor(getResources().getColor(R.color.error));
                        _ddStatus.setBackground(ContextCompat.getDrawable(context, R.drawable.border_dashline_red));
                        break;
                }

                // Reads the shared salesOrderObject, which onPostSuccess set to the same object
                // passed in here. An order with no debtor name shows a fixed label in place of the
                // spinner.
                if (salesOrderObject.debtorName == null) {
                    _debtorEmpty.setVisibility(View.VISIBLE);
                    _debtorEmpty.setText("<NON_CUSTOMER>");
                    _ddDebtor.setVisibility(View.GONE);
                }

                _btn_save.setVisibility(View.GONE);
                _btn_cancel.setVisibility(View.GONE);
                _txtOrderTitle.setEnabled(false);
                _txtOrderTitle.setTextColor(getResources().getColor(R.color.black));
                _txt_button_add.setText(requestObject.salesOrderProducts != null ? "Add / Edit" : "Add Items");
                _soNo.setText(requestObject.salesOrderNo);
                _btn_addProduct.setVisibility(View.INVISIBLE);
                _btn_addShadow.setVisibility(View.INVISIBLE);
                _description_confirm.setVisibility(View.VISIBLE);
                _description_confirm.setBackgroundColor(getResources().getColor(R.color.white));
                _txtDescription.setEnabled(false);
                _txtDescription.setVisibility(View.GONE);
                _txtCustomerPoNo.setEnabled(false);
                _txtDeliveryDate.setEnabled(false);
                _btnDeliveryDate.setVisibility(View.GONE);

                // The saved debtor and branch are selected before each spinner is disabled, so the
                // read-only view still shows them.
                setDebtorname();
                _ddDebtor.setEnabled(false);
                setDebtorBranchName();
                _ddBranchDebtor.setEnabled(false);

                _linCustomerPoNo.setEnabled(false);
                salesOrderSelectedItem = requestObject.salesOrderProducts;

                // The PO row is hidden only when there is no PO number to show.
                if(HelperString.IsNullOrEmpty(requestObject.customerPoNo)){
                    _linCustomerPoNo.setVisibility(View.GONE);
                }
                _jobCreationcheckbox.setEnabled(false);

        }

        // Runs for every status, so the item list always reflects salesOrderSelectedItem.
        InitAdapter(salesOrderSelectedItem);
    }

    private void setDebtorname(){
        if (debtorList != null) {
            // An entry with an empty id selects position 0 and clears every delivery-window
            // highlight. A match on salesOrderObject.debtorId selects that index and stops the
            // loop. A non-matching entry selects 0 and the loop moves on. The result is the
            // matching index, or 0 when nothing matches.
            for(int i = 0; i < debtorList.size(); i++) {
                JsonDebtorObject item = debtorList.get(i);

                // Check for null
                if (HelperString.IsNullOrEmpty(item.id)){
                    _ddDebtor.setSelection(0);
                    setDebtorDeliveryWindows(false, false, false, false,  false,  false,  false);
                }else{
                    if(!HelperString.IsNullOrEmpty(salesOrderObject.debtorId)) {
                        if (item.id.equals(salesOrderObject.debtorId)) {
                            setDebtorDeliveryWindows(item.deliveryWindow1,item.deliveryWindow2,item.deliveryWindow3,item.deliveryWindow4,item.deliveryWindow5,item.deliveryWindow6,item.deliveryWindow7);
                            _ddDebtor.setSelection(i);
                            break;
                        }
                    }
                    _ddDebtor.setSelection(0);
                }
            }
        }
    }

    /**
     * Each flag paints one of the seven cells, in argument order: green when true, white when
     * false.
     */
    private void setDebtorDeliveryWindows(boolean deliveryWindow1, boolean deliveryWindow2, boolean deliveryWindow3, boolean deliveryWindow4,  boolean deliveryWindow5, boolean deliveryWindow6, boolean deliveryWindow7){
        _deliveryWindow1.setBackgroundColor(deliveryWindow1 ? getResources().getColor(R.color.green_light) : getResources().getColor(R.color.white));
        _deliveryWindow2.setBackgroundColor(deliveryWindow2 ? getResources().getColor(R.color.green_light) : getResources().getColor(R.color.white));
        _deliveryWindow3.setBackgroundColor(deliveryWindow3 ? getResources().getColor(R.color.green_light) : getResources().getColor(R.color.white));
        _deliveryWindow4.setBackgroundColor(deliveryWindow4 ? getResources().getColor(R.color.green_light) : getResources().getColor(R.color.white));
        _deliveryWindow5.setBackgroundColor(deliveryWindow5 ? getResources().getColor(R.color.green_light) : getResources().getColor(R.color.white));
        _deliveryWindow6.setBackgroundColor(deliveryWindow6 ? getResources().getColor(R.color.green_light) : getResources().getColor(R.color.white));
        _deliveryWindow7.setBackgroundColor(deliveryWindow7 ? getResources().getColor(R.color.green_light) : getResources().getColor(R.color.white));
    }

    private void setDebtorBranchName(){
        // Selects the branch whose id equals salesOrderObject.debtorBranchId. With no match, or
        // before any branches are loaded, the current selection is left unchanged.
        if(debtorBranchList !=null) {
            for (int i = 0; i < debtorBranchList.size(); i++) {
                JsonCustomerBranchObject item = debtorBranchList.get(i);

                // Check for null
                if (!HelperString.IsNullOrEmpty(item.id)) {
                    if (!HelperString.IsNullOrEmpty(salesOrderObject.debtorBranchId)) {
                        if (item.id.equals(salesOrderObject.debtorBranchId)) {
                            _ddBranchDebtor.setSelection(i);
                            break;
                        }
                    }
                }
            }
        }
    }

    private void UpdateProducts() {
        // The key is cleared right after it is read, so a later return from the picker cannot pick
        // up an older selection.
        salesOrderSelectedItem = HelperPrefs.getPrefSalesOrderSelectedItems();
        HelperPrefs.ClearPref("SALESORDERITEMSELECTED");
        InitAdapter(salesOrderSelectedItem);
    }

    private void InitAdapter(List<JsonSalesOrderDetailsObject> ItemList) {

        // A null list leaves both views as they are, and an empty list shows the empty label.
        // Every caller passes salesOrderSelectedItem itself, which is also what the adapter is
        // built with.
        if (ItemList != null) {
            if (ItemList.size() > 0) {
                _lblEmpty.setVisibility(View.GONE);
                _recyclerView.setVisibility(View.VISIBLE);
                _recyclerView.setLayoutManager(new LinearLayoutManager(this));
                mAdapter = new SalesOrderSelectedItemReviewRecyclerViewAdapter(this, salesOrderSelectedItem);
                _recyclerView.setAdapter(mAdapter);
            } else {
                _recyclerView.setVisibility(View.GONE);
                _lblEmpty.setVisibility(View.VISIBLE);
            }
        }
    }

    private void SaveTemporary() {
        hideSoftKeyboard();
        Gson gson = new Gson();
        // Draft saves send status NEW. The JSON is built before validation, so the form values are
        // copied into salesOrderObject even when validation fails.
        String json = gson.toJson(prepareJsonRequest("NEW"));

        if (validate(Utils.RequestStatus.NEW)) {
            // The fixed id that prepareJsonRequest gives to a null id means the order has no
            // server id yet, so a create request is sent. Any other id is updated with PUT.
            if(salesOrderObject.id.equals("00000000-0000-0000-0000-000000000000")){
                    new CreateSalesOrderRequest(this).execute(json);
            } else{
                new UpdateSalesOrderRequest(this).execute(json);
            }
        }
    }

    private void SaveConfirm() {
        hideSoftKeyboard();
        Gson gson = new Gson();
        // The JSON must be built before validate: prepareJsonRequest stores the product list on
        // salesOrderObject, and the CONFIRMED check reads it from there.
        String json = gson.toJson(prepareJsonRequest("CONFIRMED"));

        if(validate(Utils.RequestStatus.CONFIRMED)) {
            try {
                if(salesOrderObject.id.equals("00000000-0000-0000-0000-000000000000")){
                    new CreateSalesOrderRequest(this).execute(json);
                } else{
                    new UpdateSalesOrderRequest(this).execute(json);
                }
            } catch (Exception ignored) {}
        }
    }

    private void CancelRequest() {
        final Dialog dialog = new Dialog(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        dialog.setContentView(R.layout.dialog_default_confirmation_yesno);

        final ImageView _dialogImage = dialog.findViewById(R.id.icon_image);
        final TextView _dialogText = dialog.findViewById(R.id.text_dialog);
        final TextView _dialogTitle = dialog.findViewById(R.id.dialog_title);
        final LinearLayout _ok = dialog.findViewById(R.id.lil_btn_ok);
        final LinearLayout _cancel = dialog.findViewById(R.id.lil_btn_cancel);

        _dialogImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_delete_request));
        _dialogTitle.setText(R.string.sales_order_cancel_title);
        _dialogText.setText(R.string.sales_order_cancel);

        _ok.setOnClickListener(v -> {
            dialog.dismiss();
            // A NEW order has nothing on the server, so confirming only closes the screen.
            // Otherwise CancelSalesOrderRequest asks the server to cancel the order by id.
            if(salesOrderObject.localStatus.equals("NEW")){
                GoBack(false);
            }else{
                try {
                    new CancelSalesOrderRequest(this).execute();
                } catch (Exception ignored) {}
            }
        });

        _cancel.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    private void addOrEditItems() {
        // The current selection goes to the item picker through preferences, and the result comes
        // back in onActivityResult under REQUEST_CODE. The debtor id is passed only when one is
        // set.
        HelperPrefs.setPrefSalesOrderSelectedItems(salesOrderSelectedItem);
        Intent mIntent = new Intent(this, ActivitySalesOrderSelectedItems.class);
        Bundle mBundle = new Bundle();

        if (!HelperString.IsNullOrEmpty(salesOrderObject.debtorId)) { mBundle.putString("debtorId", salesOrderObject.debtorId); }
        mIntent.putExtras(mBundle);
        startActivityForResult(mIntent, REQUEST_CODE);
    }

    public boolean validate(Utils.RequestStatus mode) {
        // Each failing check shows its own warning toast, so several can appear at once, and a
        // later failure resets valid even if an earlier check set it. Example: NEW mode with a
        // delivery date but no title sets valid true at the date check, then false at the title
        // check.
        boolean valid = false;

        switch (mode) {
            case NEW:
                if (_txtDeliveryDate.getText().length() == 0) { DialogUtils.toast(context, Utils.Message.WARNING, "" + getString(R.string.please_add_delivery), Toast.LENGTH_LONG); }
                else  { valid = true; }
                if (_txtOrderTitle.getText().length() == 0) { DialogUtils.toast(context, Utils.Message.WARNING, "" + getString(R.string.please_add_title), Toast.LENGTH_LONG); valid = false; }
                break;
            case CONFIRMED:
                // Reads salesOrderObject.salesOrderProducts, which is current only because both
                // callers run prepareJsonRequest first.
                if ((salesOrderObject.salesOrderProducts == null) || (salesOrderObject.salesOrderProducts.size() == 0)) { DialogUtils.toast(context, Utils.Message.WARNING, "" + getString(R.string.add_one_item), Toast.LENGTH_LONG); }
                else { valid = true; }
                if (_txtDeliveryDate.getText().length() == 0) { DialogUtils.toast(context, Utils.Message.WARNING, "" + getString(R.string.please_add_delivery), Toast.LENGTH_LONG); valid = false; }
                if (_txtOrderTitle.getText().length() == 0) { DialogUtils.toast(context, Utils.Message.WARNING, "" + getString(R.string.please_add_title), Toast.LENGTH_LONG); valid = false; }
                break;
            // Any other mode passes without checks.
            default:
                return true;
        }

        return valid;
    }

    private JsonSalesOrderObject prepareJsonRequest(String status) {
        // A null id becomes the fixed id that SaveTemporary and SaveConfirm test to choose a
        // create over an update.
        if(salesOrderObject.id==null){
            salesOrderObject.id= "00000000-0000-0000-0000-000000000000";
        }
        // Built from the zero-based month plus one, with no zero padding. Month index 2 and day 5
        // give "Y-3-5", unlike the padded "Y-03-05" written by the date picker.
        String delDate =mDelYear + "-" + (mDelMonth+1) + "-" +mDelDay;

        salesOrderObject.branchId = HelperPrefs.GetPref("BRANCHID");
        salesOrderObject.name=_txtOrderTitle.getText().toString();
        salesOrderObject.branchName = HelperPrefs.GetPref("BRANCHNAME");
        salesOrderObject.salesOrderNo = "" + _soNo.getText();
        salesOrderObject.description = "" + _txtDescription.getText();
        salesOrderObject.status = status;
        salesOrderObject.createdBy = HelperPrefs.GetPref("USERNAME");
        salesOrderObject.createdDate = delDate;
        salesOrderObject.createdDateText = delDate;
        // The product list is assigned by reference, so later changes to salesOrderSelectedItem
        // also show on the order.
        salesOrderObject.salesOrderProducts = salesOrderSelectedItem;
        salesOrderObject.customerPoNo=_txtCustomerPoNo.getText().toString();

        salesOrderObject.isDirectProduction=_jobCreationcheckbox.isChecked();

        return salesOrderObject;
    }

    private void GoBack(boolean isChanged) {
        // Both statics are reset before finishing, so the next launch of this screen starts from
        // an empty order. isChanged selects RESULT_OK or RESULT_CANCELED; when the activity is
        // embedded, the result is set on the parent instead.
        salesOrderObject = new JsonSalesOrderObject();
        salesOrderSelectedItem = new ArrayList<>();
        int result = (isChanged ? RESULT_OK : RESULT_CANCELED);
        if (getParent() == null) { setResult(result, getIntent()); } else { getParent().setResult(result, getIntent()); }
        finish();
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) { inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0); }
    }

    private void confirmRequestDialog(final String SalesOrderObject) {
        final Dialog dialog = new Dialog(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        dialog.setContentView(R.layout.dialog_default_confirmation_yesno);

        final ImageView _dialogImage = dialog.findViewById(R.id.icon_image);
        final TextView _dialogText = dialog.findViewById(R.id.text_dialog);
        final TextView _dialogTitle = dialog.findViewById(R.id.dialog_title);
        final LinearLayout _ok = dialog.findViewById(R.id.lil_btn_ok);
        final LinearLayout _cancel = dialog.findViewById(R.id.lil_btn_cancel);

        _dialogImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_complete_job));
        _dialogTitle.setText(R.string.sales_order_confirm_title);
        _dialogText.setText(R.string.sales_order_confirm);

        _ok.setOnClickListener(v -> {
            dialog.dismiss();
            try {
                if(salesOrderObject.id.equals("00000000-0000-0000-0000-000000000000")){
                    new CreateSalesOrderRequest(this).execute(SalesOrderObject);
                } else{
                    new ConfirmSalesOrder(this).execute(SalesOrderObject);
                }
            } catch (Exception ignored) {}
        });

        _cancel.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    private ArrayList<String> getDebtorList(List<JsonDebtorObject> objectList) {
        ArrayList<String> labels = new ArrayList<>();

        // Labels are the upper-cased names in list order, so spinner positions equal list indexes.
        for (int i = 0; i < objectList.size(); i++) {
            labels.add(objectList.get(i).name.toUpperCase());
        }
        return labels;
    }

    private ArrayList<String> getDebtorBranchList(List<JsonCustomerBranchObject> objectList) {
        ArrayList<String> labels = new ArrayList<String>();

        for (int i = 0; i < objectList.size(); i++) {
            labels.add(objectList.get(i).name.toUpperCase());
        }
        return labels;
    }

    /**
     * POSTs the order JSON. Its reply goes to CheckResult through onPostSuccess1, and failures go
     * to onPostFailure1.
     */
    private class CreateSalesOrderRequest extends AsyncTask<String, String, String> {
        /**
         * Field initialisers run before the constructor body, so h and TOKEN use the context and
         * token present when the task is created.
         */
        HelperPrefs h = new HelperPrefs(context);
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public String SERVER_URL;
        public String DIALOG_MSG;
        private ProgressDialog dialog;

        public CreateSalesOrderRequest(ActivitySalesOrderManage activity) {
            // Points the shared context at the activity so the ProgressDialog is built with it.
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            // A locally NEW order posts to the add URL, and the toast depends on the status being
            // sent: "NEW" means created, anything else means confirmed. Any other local status
            // posts to the update URL with the order id appended.
            if (salesOrderObject.localStatus.equals("NEW")) {
                SERVER_URL = Utils.SALES_ORDER_ADD;
                DIALOG_MSG = "Creating Sales Order...";
                if(salesOrderObject.status.equals("NEW")){
                    TOAST_MSG = getString(R.string.sales_order_created);
                }else{
                    TOAST_MSG = getString(R.string.sales_order_confirmed);
                }

            } else {
                SERVER_URL =  Utils.SALES_ORDER_UPDATE + salesOrderObject.id;
                DIALOG_MSG =  getString(R.string.updating) + "...";
                TOAST_MSG = getString(R.string.sales_order_updated);
            }

            if(mApproveCreditLimit){
                SERVER_URL =  SERVER_URL + "/1";
            }

            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(String result) { if (!isDestroyed() && dialog.isShowing()) { dialog.dismiss(); }
        }

        @Override
        protected String doInBackground(String... params) {
            final HttpClient client = new DefaultHttpClient();
            InputStream inputStream = null;
            try {
                final HttpPost request = new HttpPost(SERVER_URL);
                request.setHeader("Authorization", "basic " + TOKEN);
                request.setHeader("Content-Type", "application/json");
                // The body is the Gson JSON encoded as UTF-8. The token is sent in an
                // Authorization header with a "basic " prefix.
                request.setEntity(new ByteArrayEntity(params[0].getBytes("UTF8")));
                final HttpResponse response = client.execute(request);
                final HttpEntity entity = response.getEntity();
                final StatusLine status = response.getStatusLine();
                inputStream = entity.getContent();
                final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                final Gson gson = new GsonBuilder().create();
                // A 200 reply is parsed as JsonSoDoResult; a null parse, such as an empty body, is
                // reported as "Empty response". Any other status parses an error object and falls
                // back to the status line when it has no message.
                if (status.getStatusCode() == 200) {
                    JsonSoDoResult resObj = gson.fromJson(inputStreamReader, JsonSoDoResult.class);
                    if (resObj != null) onPostSuccess1(resObj);
                    else onPostFailure1("Empty response");
                } else { JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class); if (resObj == null) resObj = new JsonErrorObject(); if (resObj.message == null) resObj.message = status.toString(); onPostFailure1(resObj); }
            } catch (Exception ex) { onPostFailure1(ex.getMessage() != null ? ex.getMessage() : ex.toString()); } finally {
                // The stream is closed and the client shut down in every case, including after an
                // exception.
                try {
                    if (inputStream != null) inputStream.close();
                } catch (IOException ignored) {
                }
                client.getConnectionManager().shutdown();
            }
            // Results go through the callbacks, so the return value is always null.
            return null;
        }
    }

    private class LoadCustomerBranch extends AsyncTask<String, String, String> {
        /**
         * The initialiser sets the base URL, and the constructor then appends the debtor id and
         * "/branches".
         */
        String SERVER_URL = context.getString(R.string.apiURL) + "debtors/";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.loading) + " " + getString(R.string.customer_branch) + "...";
        private ProgressDialog dialog;

        public LoadCustomerBranch(ActivitySalesOrderManage activity, String CustomerID) {
            context = activity;
            dialog = new ProgressDialog(context);
            SERVER_URL = SERVER_URL + CustomerID + "/branches";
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
        protected void onPostExecute(String result) { if (!isDestroyed() && dialog.isShowing()) { dialog.dismiss(); }
        }

        @Override
        protected String doInBackground(String... params) {
            final HttpClient client = new DefaultHttpClient();
            InputStream inputStream = null;
            try {
                final HttpGet request = new HttpGet(SERVER_URL);
                request.setHeader("Authorization", "basic " + TOKEN);

                final HttpResponse response = client.execute(request);
                final HttpEntity entity = response.getEntity();
                final StatusLine status = response.getStatusLine();
                inputStream = entity.getContent();
                final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                final Gson gson = new GsonBuilder().create();

                if (status.getStatusCode() == 200) {
                    // The reply is a JSON array, wrapped as a fixed-size list for the success
                    // callback.
                    JsonCustomerBranchObject[] list = gson.fromJson(inputStreamReader, JsonCustomerBranchObject[].class);
                    onPostSuccess_customerBranch(Arrays.asList(list));
                } else { JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class); if (resObj == null) resObj = new JsonErrorObject(); if (resObj.message == null) resObj.message = status.toString(); onPostFailure_customerBranch(resObj); }
            } catch (Exception ex) { onPostFailure_customerBranch(ex.getMessage() != null ? ex.getMessage() : ex.toString()); } finally {
                try {
                    if (inputStream != null) inputStream.close();
                } catch (IOException ignored) {
                }
                client.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * Same flow as CreateSalesOrderRequest, but it always PUTs to the update URL with the order
     * id. It always uses the updated message, and its results go through the *2 callbacks.
     */
    private class UpdateSalesOrderRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public String SERVER_URL;
        public final String DIALOG_MSG =   getString(R.string.updating) + "...";
        private ProgressDialog dialog;

        public UpdateSalesOrderRequest(ActivitySalesOrderManage activity) { context = activity; dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            // The URL is built after dialog.show() but still inside onPreExecute, so it is ready
            // before doInBackground runs.
            SERVER_URL =  Utils.SALES_ORDER_UPDATE + salesOrderObject.id;
            TOAST_MSG = getString(R.string.sales_order_updated);

            if(mApproveCreditLimit){
                SERVER_URL =  SERVER_URL + "/1";
            }
        }

        @Override
        protected void onPostExecute(String result) { if (!isDestroyed() && dialog.isShowing()) { dialog.dismiss(); }
        }

        @Override
        protected String doInBackground(String... params) {
            final HttpClient client = new DefaultHttpClient();
            InputStream inputStream = null;
            try {
                final HttpPut request = new HttpPut(SERVER_URL);
                request.setHeader("Authorization", "basic " + TOKEN);
                request.setHeader("Content-Type", "application/json");
                request.setEntity(new ByteArrayEntity(params[0].getBytes("UTF8")));
                final HttpResponse response = client.execute(request);
                final HttpEntity entity = response.getEntity();
                final StatusLine status = response.getStatusLine();
                inputStream = entity.getContent();
                final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                final Gson gson = new GsonBuilder().create();
                if (status.getStatusCode() == 200) {
                    JsonSoDoResult resObj = gson.fromJson(inputStreamReader, JsonSoDoResult.class);
                    if (resObj != null) onPostSuccess2(resObj);
                    else onPostFailure2("Empty response");
                } else { JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class); if (resObj == null) resObj = new JsonErrorObject(); if (resObj.message == null) resObj.message = status.toString(); onPostFailure2(resObj); }
            } catch (Exception ex) { onPostFailure2(ex.getMessage() != null ? ex.getMessage() : ex.toString()); } finally {
                try {
                    if (inputStream != null) inputStream.close();
                } catch (IOException ignored) {
                }
                client.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    private class ConfirmSalesOrder extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public String SERVER_URL;
        public final String DIALOG_MSG =   "Confirming Sales Order...";
        private ProgressDialog dialog;

        public ConfirmSalesOrder(ActivitySalesOrderManage activity) { context = activity; dialog = new ProgressDialog(context); }

        @Override
        protected void onPreExecute() {
            SERVER_URL =  Utils.SALES_ORDER_CONFIRM + salesOrderObject.id;

            if(mApproveCreditLimit) {
                SERVER_URL = SERVER_URL + "/1";
            }

            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(String result) { if (!isDestroyed() && dialog.isShowing()) { dialog.dismiss(); }
        }

        @Override
        protected String doInBackground(String... params) {
            final HttpClient client = new DefaultHttpClient();
            InputStream inputStream = null;
            try {
                final HttpPut request = new HttpPut(SERVER_URL);
                request.setHeader("Authorization", "basic " + TOKEN);
                request.setHeader("Content-Type", "application/json");
                request.setEntity(new ByteArrayEntity(params[0].getBytes("UTF8")));
                final HttpResponse response = client.execute(request);
                final HttpEntity entity = response.getEntity();
                final StatusLine status = response.getStatusLine();
                inputStream = entity.getContent();
                final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                final Gson gson = new GsonBuilder().create();

                if (status.getStatusCode() == 200) {
                    JsonSoDoResult resObj = gson.fromJson(inputStreamReader, JsonSoDoResult.class);
                    if (resObj != null) onPostSuccess3(resObj);
                    else onPostFailure3("Empty response");
                } else { JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class); if (resObj == null) resObj = new JsonErrorObject(); if (resObj.message == null) resObj.message = status.toString(); onPostFailure3(resObj); }

            } catch (Exception ex) { onPostFailure3(ex.getMessage() != null ? ex.getMessage() : ex.toString()); } finally {
                try {
                    if (inputStream != null) inputStream.close();
                } catch (IOException ignored) {
                }
                client.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    private class CancelSalesOrderRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public String SERVER_URL;
        public final String DIALOG_MSG =   getString(R.string.cancelling) + "...";
        private ProgressDialog dialog;

        public CancelSalesOrderRequest(ActivitySalesOrderManage activity) { context = activity; dialog = new ProgressDialog(context); }

        @Override
        protected void onPreExecute() {
            // Cancel is a PUT with no body to the cancel URL plus the order id. A 200 status alone
            // counts as success; the reply body is not read.
            SERVER_URL =  Utils.SALES_ORDER_CANCEL + salesOrderObject.id;
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(String result) { if (!isDestroyed() && dialog.isShowing()) { dialog.dismiss(); }
        }

        @Override
        protected String doInBackground(String... params) {
            final HttpClient client = new DefaultHttpClient();
            InputStream inputStream = null;
            try {
                final HttpPut request = new HttpPut(SERVER_URL);
                request.setHeader("Authorization", "basic " + TOKEN);
                request.setHeader("Content-Type", "application/json");
                final HttpResponse response = client.execute(request);
                final HttpEntity entity = response.getEntity();
                final StatusLine status = response.getStatusLine();
                inputStream = entity.getContent();
                final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                final Gson gson = new GsonBuilder().create();
                if (status.getStatusCode() == 200) {
                    onPostSuccess4();
                } else { JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class); if (resObj == null) resObj = new JsonErrorObject(); if (resObj.message == null) resObj.message = status.toString(); onPostFailure4(resObj); }
            } catch (Exception ex) { onPostFailure4(ex.getMessage() != null ? ex.getMessage() : ex.toString()); } finally {
                try {
                    if (inputStream != null) inputStream.close();
                } catch (IOException ignored) {
                }
                client.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    private class RequestForCreditApproval extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public String SERVER_URL;
        public final String DIALOG_MSG =  "Submitting Request...";
        private ProgressDialog dialog;

        public RequestForCreditApproval(ActivitySalesOrderManage activity) { context = activity; dialog = new ProgressDialog(context); }

        @Override
        protected void onPreExecute() {
            // Started by CheckResult after a successful save, when salesOrderObject.id already
            // holds the id from that reply. It POSTs with no body and treats status 200 as
            // success.
            SERVER_URL =  Utils.SALES_ORDER_REQUEST_CREDIT_APPROVAL +  salesOrderObject.id;
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(String result) { if (!isDestroyed() && dialog.isShowing()) { dialog.dismiss(); }
        }

        @Override
        protected String doInBackground(String... params) {
            final HttpClient client = new DefaultHttpClient();
            InputStream inputStream = null;
            try {
                final HttpPost request = new HttpPost(SERVER_URL);
                request.setHeader("Authorization", "basic " + TOKEN);
                request.setHeader("Content-Type", "application/json");
                final HttpResponse response = client.execute(request);
                final HttpEntity entity = response.getEntity();
                final StatusLine status = response.getStatusLine();
                inputStream = entity.getContent();
                final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                final Gson gson = new GsonBuilder().create();

                if (status.getStatusCode() == 200) {
                    onPostSuccess6();
                } else { JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class); if (resObj == null) resObj = new JsonErrorObject(); if (resObj.message == null) resObj.message = status.toString(); onPostFailure6(resObj); }
            } catch (Exception ex) { onPostFailure6(ex.getMessage() != null ? ex.getMessage() : ex.toString()); } finally {
                try {
                    if (inputStream != null) inputStream.close();
                } catch (IOException ignored) {
                }
                client.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    private class LoadSalesOrder extends AsyncTask<String, String, String> {
        /**
         * The URL is fixed when the task is created, so salesOrderObject.id must already hold the
         * id read from the intent.
         */
        public final String SERVER_URL = Utils.SALES_ORDER_LOAD_DATA + salesOrderObject.id;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.loading) + " " + getString(R.string.sales_order) + "...";
        private ProgressDialog dialog;

        public LoadSalesOrder(ActivitySalesOrderManage activity) { context = activity; dialog = new ProgressDialog(context); }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(String result) { if (!isDestroyed() && dialog.isShowing()) { dialog.dismiss(); }
        }

        @Override
        protected String doInBackground(String... params) {
            final HttpClient client = new DefaultHttpClient();
            InputStream inputStream = null;
            try {
                final HttpGet request = new HttpGet(SERVER_URL);
                request.setHeader("Authorization", "basic " + TOKEN);

                final HttpResponse response = client.execute(request);
                final HttpEntity entity = response.getEntity();
                final StatusLine status = response.getStatusLine();
                inputStream = entity.getContent();
                final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                final Gson gson = new GsonBuilder().create();

                if (status.getStatusCode() == 200) {
                    // A 200 reply becomes the new shared order through onPostSuccess. Every
                    // failure path shows an error and closes the screen.
                    final JsonSalesOrderObject resObj = gson.fromJson(inputStreamReader, JsonSalesOrderObject.class);
                    if (resObj != null) onPostSuccess(resObj);
                    else onPostFailure("Empty response");
                } else { JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class); if (resObj == null) resObj = new JsonErrorObject(); if (resObj.message == null) resObj.message = status.toString(); onPostFailure(resObj); }
            } catch (Exception ex) { onPostFailure(ex.getMessage() != null ? ex.getMessage() : ex.toString()); } finally {
                try {
                    if (inputStream != null) inputStream.close();
                } catch (IOException ignored) {
                }
                client.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    private void CheckResult(JsonSoDoResult resObj) {
        // httpStatusCode is a string field of the reply body, separate from the HTTP status, which
        // was already 200 to get here. "200" finishes the save, "300" opens the credit-limit
        // approval screen, "350" opens the request-approval screen and "400" shows the server
        // message. Any other value does nothing.
        switch (resObj.httpStatusCode) {
            case "200":
                if (mRequestCreditLimitApproval) {
                    mRequestCreditLimitApproval = false;
                    // The reply's id replaces the local one, so the approval request targets the
                    // saved order, including one that was just created.
                    salesOrderObject.id = resObj.id;
                    new RequestForCreditApproval(this).execute();
                }else {
                    DialogUtils.toast(context, Utils.Message.SUCCESS, TOAST_MSG, Toast.LENGTH_LONG);
                    // The one-second delay lets the toast appear before the screen finishes with
                    // RESULT_OK.
                    final Handler h = new Handler();
                    h.postDelayed(() -> GoBack(true), 1000);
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

    private void onPostSuccess(final JsonSalesOrderObject resObj) {
        // The loaded object replaces the shared order before the UI is set up, so later saves send
        // the server's copy with the form's edits applied on top.
        salesOrderObject = resObj;

        runOnUiThread(() -> {
            Log.d(TAG, resObj.status);
            // Maps the server status to a localStatus for SalesOrderManager. "NEW" becomes
            // "UPDATED", so a saved draft is editable with a cancel button. Known statuses keep
            // their names, and anything else is treated as "COMPLETED" and shown read-only.
            switch (resObj.status) {
                case "NEW":
                    resObj.localStatus = "UPDATED";
                    SalesOrderManager(resObj);
                    break;
                case "SUBMITTED":
                    resObj.localStatus = "SUBMITTED";
                    SalesOrderManager(resObj);
                    break;
                case "CANCELLED":
                    resObj.localStatus = "CANCELLED";
                    SalesOrderManager(resObj);
                    break;
                case "COMPLETED":
                    resObj.localStatus = "COMPLETED";
                    SalesOrderManager(resObj);
                    break;
                case "CONFIRMED":
                    resObj.localStatus = "CONFIRMED";
                    SalesOrderManager(resObj);
                    break;
                case "IN PROCESS":
                    resObj.localStatus = "IN PROCESS";
                    SalesOrderManager(resObj);
                    break;
                default:
                    resObj.localStatus = "COMPLETED";
                    SalesOrderManager(resObj);
            }

            // localStatus is never "NEW" after the switch above, so branches are fetched exactly
            // when debtorId is set; otherwise the branch row is hidden.
            if(!resObj.localStatus.equals("NEW") && HelperString.IsNullOrEmpty(resObj.debtorId)){
                _LilBranchName.setVisibility(View.GONE);
            }else{
                new LoadCustomerBranch(this,salesOrderObject.debtorId).execute();
            }

        });
    }

    /**
     * A failed load shows the server message and closes the screen with RESULT_CANCELED, since
     * there is no order to show.
     */
    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(resObj.message));
                DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.failed_load_sales_order) + ".\n" +  resObj.message, Toast.LENGTH_LONG);
                GoBack(false);
            }
        });
    }

    /**
     * Overload for transport errors and empty replies, with the same outcome.
     */
    private void onPostFailure(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, message);
                DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.failed_load_sales_order) + ".\n" + message, Toast.LENGTH_LONG);
                GoBack(false);
            }
        });
    }

    /**
     * Create and update replies both reach CheckResult on the UI thread.
     */
    private void onPostSuccess1(JsonSoDoResult resObj) { runOnUiThread(() -> CheckResult(resObj)); }

    /**
     * Save failures only show a toast. The screen stays open with the form intact, so the save can
     * be tried again.
     */
    private void onPostFailure1(final JsonErrorObject resObj) {
        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(resObj.message));
            DialogUtils.toast(context, Utils.Message.ERROR,  getString(R.string.failed_create_sales_order) + ".\n" + resObj.message, Toast.LENGTH_LONG);
        });
    }

    private void onPostFailure1(final String message) {
        runOnUiThread(() -> {
            Log.e(TAG, message);
            DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.failed_create_sales_order) + ".\n" + message, Toast.LENGTH_LONG);
        });
    }

    private void onPostSuccess2(JsonSoDoResult resObj) { runOnUiThread(() -> CheckResult(resObj)); }

    private void onPostFailure2(final JsonErrorObject resObj) {
        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(resObj.message));
            DialogUtils.toast(context, Utils.Message.ERROR,  getString(R.string.failed_update_sales_order) + ".\n" + resObj.message, Toast.LENGTH_LONG);
        });
    }

    private void onPostFailure2(final String message) {
        runOnUiThread(() -> {
            Log.e(TAG, message);
            DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.failed_update_sales_order) + ".\n" + message, Toast.LENGTH_LONG);
        });
    }

    private void onPostSuccess3(JsonSoDoResult resObj) { runOnUiThread(() -> CheckResult(resObj)); }

    private void onPostFailure3(final JsonErrorObject resObj) {
        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(resObj.message));
            DialogUtils.toast(context, Utils.Message.ERROR,  getString(R.string.failed_confirm_sales_order) + ".\n" + resObj.message, Toast.LENGTH_LONG);
        });
    }

    private void onPostFailure3(final String message) {
        runOnUiThread(() -> {
            Log.e(TAG, message);
            DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.failed_confirm_sales_order) + ".\n" + message, Toast.LENGTH_LONG);
        });
    }

    /**
     * After a successful cancel, the screen closes after 500 ms and reports RESULT_OK to its
     * caller.
     */
    private void onPostSuccess4() {
        runOnUiThread(() -> {
            DialogUtils.toast(context, Utils.Message.SUCCESS,  "" + getString(R.string.sales_order_cancel_result), Toast.LENGTH_LONG);

            final Handler h = new Handler();
            h.postDelayed(() -> GoBack(true), 500);
        });
    }

    private void onPostFailure4(final JsonErrorObject resObj) {
        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(resObj.message));
            DialogUtils.toast(context, Utils.Message.ERROR, "Failed to cancel Sales Order. " +  resObj.message, Toast.LENGTH_LONG);
        });
    }

    private void onPostFailure4(final String message) {
        runOnUiThread(() -> {
            Log.e(TAG, message);
            DialogUtils.toast(context, Utils.Message.ERROR, "Failed to cancel Sales Order. " + message, Toast.LENGTH_LONG);
        });
    }

    private void onPostSuccess_customerBranch(final List<JsonCustomerBranchObject> resObj) {
        runOnUiThread(() -> {
            // The list is stored before the adapter is built, so branch spinner positions index
            // the same list.
            debtorBranchList = resObj;

            if (resObj.size() > 0) {

                // The fade animation plays only while the order status is NEW.
                if (!HelperString.IsNullOrEmpty(salesOrderObject.status) && salesOrderObject.status.equals("NEW")) {
                    _LilBranchName.startAnimation(fade_out);
                }
                _LilBranchName.setVisibility(View.VISIBLE);

                ArrayAdapter<String> adapter= new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, getDebtorBranchList(debtorBranchList));
                _ddBranchDebtor.setAdapter(adapter);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
            }else{
                _LilBranchName.setVisibility(View.GONE);
            }

            // Reselects the saved branch once the labels exist; without a branch id the spinner
            // keeps the new adapter's default selection.
            if(!HelperString.IsNullOrEmpty(salesOrderObject.debtorBranchId)) {
                setDebtorBranchName();
            }

        });
    }

    /**
     * A failed branch load hides the branch row. The server message is logged but not shown to the
     * user.
     */
    private void onPostFailure_customerBranch(final JsonErrorObject resObj) {
        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(resObj.message));
            DialogUtils.toast(context, Utils.Message.ERROR,  getString(R.string.failed_load_customer_branch) , Toast.LENGTH_LONG);
            _LilBranchName.setVisibility(View.GONE);
        });
    }

    private void onPostFailure_customerBranch(final String message) {
        runOnUiThread(() -> {
            Log.e(TAG, message);
            DialogUtils.toast(context, Utils.Message.ERROR,  getString(R.string.failed_load_customer_branch) , Toast.LENGTH_LONG);
            _LilBranchName.setVisibility(View.GONE);
        });
    }

    /**
     * A static nested class, so it reaches the screen's state only through the static date fields,
     * the shared salesOrderObject and getActivity().
     */
    public static class DeliveryDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Opens on the stored date parts, which start at today and then follow the last pick.
            final DatePickerDialog datePicker = new DatePickerDialog(getActivity(),android.R.style.Theme_DeviceDefault_Light_Dialog,this,
                    mDelYear,
                    mDelMonth, mDelDay);

            datePicker.setTitle("Select Delivery Date");
            // Shows only the calendar view, without spinners.
            datePicker.getDatePicker().setSpinnersShown(false);
            datePicker.getDatePicker().setCalendarViewShown(true);

            return datePicker;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            EditText delDateEditText = getActivity().findViewById(R.id.txt_delivery_date);
            mDelDay = day;
            mDelMonth = month;
            mDelYear = year;

            // Writes year-month-day with a padded month and day. Month index 2 and day 5 give
            // "Y-03-05". The parse of String.valueOf only yields the same int back.
            mDeliveryDate = String.valueOf(year) + "-" +
                    String.format("%02d", Integer.parseInt(String.valueOf(month + 1))) + "-" +
                    String.format("%02d", Integer.parseInt(String.valueOf(day)));
            delDateEditText.setText(mDeliveryDate);

            // Both date fields on the shared order get the same padded string, which
            // prepareJsonRequest sends with the order.
            salesOrderObject.deliveryDate = mDeliveryDate;
            salesOrderObject.deliveryDateText = mDeliveryDate;
        }
    }

    /**
     * Takes a View so it can serve the click listener set in InitControls. It uses the framework
     * fragment manager because the fragment extends android.app.DialogFragment.
     */
    public void showDeliveryDatePickerDialog(View v) {
        final DialogFragment datePicker = new DeliveryDatePickerFragment();
        datePicker.show(getFragmentManager(), "deliveryDatePicker");
    }

    /**
     * Opens the credit-limit approval screen for the current order with isDirect "0". A RESULT_OK
     * return re-runs SaveConfirm with the approval flag set.
     */
    private void PromptApproveCredit() {
        final Intent intent = new Intent(context, ActivitySalesOrderCreditLimitApproval.class);
        intent.putExtra("soId", salesOrderObject.id);
        intent.putExtra("isDirect", "0");
        intent.putExtra("soNo", salesOrderObject.salesOrderNo);
        intent.putExtra("debtorCode", salesOrderObject.debtorCode);
        intent.putExtra("debtorName", salesOrderObject.debtorName);
        startActivityForResult(intent, REQUEST_CODE_APPROVE_CREDIT);
    }

    /**
     * Opens the request-approval screen. A RESULT_OK return re-runs SaveTemporary, and that save's
     * "200" reply then sends RequestForCreditApproval.
     */
    private void PromptRequestCreditApproval() {
        final Intent intent = new Intent(context, ActivitySalesOrderRequestCreditApproval.class);
            intent.putExtra("soId",  salesOrderObject.id);
            intent.putExtra("soNo",  salesOrderObject.salesOrderNo);
            intent.putExtra("debtorCode",  salesOrderObject.debtorCode);
            intent.putExtra("debtorName",  salesOrderObject.debtorName);
        startActivityForResult(intent, REQUEST_CODE_REQUEST_CREDIT_APPROVAL);
    }

    /**
     * After the approval request is sent, the screen closes after 500 ms with RESULT_OK.
     */
    private void onPostSuccess6() {
        runOnUiThread(() -> {
            DialogUtils.toast(context, Utils.Message.INFO,  "Your request for approval has been sent. This Sales Order status will be updated to [NEW].", Toast.LENGTH_LONG);

            final Handler h = new Handler();
            h.postDelayed(() -> GoBack(true), 500);
        });
    }

    /**
     * Failure only shows a toast. CheckResult has already cleared mRequestCreditLimitApproval, so
     * another save finishes normally.
     */
    private void onPostFailure6(final JsonErrorObject resObj) {
        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(resObj.message));
            DialogUtils.toast(context, Utils.Message.ERROR, "Failed to submit request. " +  resObj.message, Toast.LENGTH_LONG);
        });
    }

    private void onPostFailure6(final String message) {
        runOnUiThread(() -> {
            Log.e(TAG, message);
            DialogUtils.toast(context, Utils.Message.ERROR, "Failed to submit request. " + message, Toast.LENGTH_LONG);
        });
    }


}
