/*
 * Shows one production job loaded from the server, lets the user edit it while it is still
 * pending, and sends either an update or a cancel request. Loading is a chain. onCreate puts the
 * intent's job id into the static jobProductionObject, and ExecutedByList fetches the executor
 * groups. Only after that succeeds does onPostSuccess5 start LoadJobObject, whose result replaces
 * jobProductionObject and is rendered by jobProductionManager. Each AsyncTask calls its success or
 * failure callback straight from doInBackground, so those callbacks move to the UI thread
 * themselves. Save copies the form into the job with prepareData, serialises it with Gson and PUTs
 * it; cancel PUTs to a cancel path, and both finish the screen with result -1 one second after
 * success.
 */
package rms.printdaily.com.recipeapp.activity.production.job;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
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
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.angmarch.views.NiceSpinner;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.JobImageAdapter;
import rms.printdaily.com.recipeapp.helper.HelperDateTime;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.helper.HelperString;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonExecutedByObject;
import rms.printdaily.com.recipeapp.object.JsonProductionJobObject;
import rms.printdaily.com.recipeapp.utility.DialogUtils;
import rms.printdaily.com.recipeapp.utility.Utils;

public class ActivityProductionJobUpdate extends AppCompatActivity {
    private String TAG = getClass().getSimpleName().toString();
    /**
     * Request code given to startActivityForResult in pickUpProduct and matched in
     * onActivityResult; results with any other code are ignored.
     */
    private static final int REQUEST_CODE = 100;
    /**
     * Set in onCreateOptionsMenu; jobProductionManager dereferences it to hide the save and cancel
     * items, so the menu must exist before a loaded job is rendered.
     */
    private Menu menuBar;
    public static String mExecutionDate = "";
    /**
     * Filled with today's year, zero-based month and day in InitData; being static, they are
     * shared by every instance of the screen.
     */
    public static int mDelYear, mDelMonth, mDelDay;
    /**
     * Scratch values written by the date-time picker's confirm handler: the 12-hour suffix, the
     * full calendar value, the converted hour and the final display text.
     */
    private String am_pm;
    private Calendar calendar;
    private int hour;
    private String time;
    private NiceSpinner spi_status;
    /**
     * Status labels currently attached to spi_status; the selected position in this list is what
     * prepareData stores as the job's numeric status.
     */
    private List<String> dataset;
    private EditText etx_execution_date_time;
    /**
     * Executor groups in the same order as the executor spinner's labels, so a spinner position
     * indexes straight into this list; stays null until ExecutedByList succeeds.
     */
    private List<JsonExecutedByObject> executedByList = null;

    /**
     * Public static job being edited. It holds the id from the intent, is replaced by the server
     * copy on load, is filled from the form by prepareData, and is reset in GoBack so a later
     * launch does not start with this job's values.
     */
    public static JsonProductionJobObject jobProductionObject = new JsonProductionJobObject();
    /**
     * Starts as the application context, but every AsyncTask constructor overwrites it with the
     * activity, so later toasts and dialogs are created from the activity.
     */
    private Context context;
    /**
     * Immersive visibility flags kept in a field so the system UI listener can apply the same set
     * again.
     */
    private int flags;
    /**
     * Product picked in the selector screen. These stay null unless onActivityResult receives a
     * result; prepareData uses productType and productId to decide which id field of the job to
     * fill.
     */
    private String productId, productName, productType, uomName;
    /**
     * Estimate for one batch; the estimate label shows this value multiplied by the batch quantity
     * the user types.
     */
    private double estimatedProductionQuantity;


    //--------assign view-------//
    private TextView
            lbl_jobNo = null,
            lbl_batchNo = null,
            lbl_salesOrderNo = null,
            lbl_product_name = null,
            lbl_item_type = null,
            lbl_estimatedProductionQuantity = null,
            lbl_uomName = null,
            lbl_actualProductionQuantity = null,
            lbl_actualDefectQuantity = null,
            lbl_failureReason = null,
            lbl_cookingTemperature = null,
            lbl_blastFreezeTemperature = null,
            lbl_brixSugarLevel = null,
            lbl_saltLevel = null,
            lbl_phLevel = null,
            lbl_titleFailureReason = null,
            lbl_titleActualDefectQuantity = null;

    private LinearLayout
            lil_btn_executed_date = null,
            lil_btn_product = null,
            lil_container_status_complete = null,
            lil_container_status_complete_background = null,
            lil_product_container = null,
            lil_product_empty = null,
            lil_container_other_details = null,
            lil_sales_order = null,
            lil_recyclerView = null;

    private EditText
            etx_remark = null,
            etx_batch_quantity = null;

    private NiceSpinner
            spi_executed_by = null;

    private RecyclerView recycler_detailsList;

    /**
     * Rebuilt every time refreshImageGallery finds attachments.
     */
    private JobImageAdapter mAdapter = null;

    /**
     * The locale helper is applied to the activity while it is being constructed, before onCreate
     * runs.
     */
    public ActivityProductionJobUpdate() {
        super();
        HelperLocale.updateConfig(this);
    }

    /**
     * Order matters: SetFullScreen sets the layout, InitControls then looks up views in it, and
     * InitData starts the network chain that fills them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        SetFullScreen();
        InitControls();
        InitData();
    }

    /**
     * Keeps a reference to the menu so the status handling in jobProductionManager can hide items
     * later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menuBar = menu;
        getMenuInflater().inflate(R.menu.menu_production_job_update, menu);
        return true;
    }

    /**
     * Save opens the confirm-and-update dialog and cancel opens the cancel-job dialog; any other
     * id falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_save:
                ConfirmRequest();
                return true;

            case R.id.action_cancel:
                CancelRequest();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * When a touch starts outside the on-screen rectangle of the focused EditText, focus is
     * dropped and the keyboard hidden. The event is still passed on, so the tapped view reacts as
     * usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view instanceof EditText) {
                Rect outRect = new Rect();
                view.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    view.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Back leaves with result 0, the same as the toolbar arrow.
     */
    @Override
    public void onBackPressed() {
        GoBack(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the product selector, started with REQUEST_CODE in pickUpProduct, are used.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            // Extras from the selector screen. A missing product_quantity reads as 0, and the
            // quantity label then shows NAN on later batch edits.
            productId = data.getExtras().getString("product_id");
            productName = data.getExtras().getString("product_name");
            productType = data.getExtras().getString("product_type");
            estimatedProductionQuantity = data.getExtras().getDouble("product_quantity", 0);
            uomName = data.getExtras().getString("product_uomName");
            UpdateProductInfo(productId, productName, productType, estimatedProductionQuantity, uomName);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /********************************************************************************************************/
    /***************************************          Functions          ************************************/
    private void SetFullScreen() {
        // Window features have to be requested before any content is added, which is why the
        // layout is set here, after the no-title request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_production_job_update);

        /**********Hide navigation bar after start an activity************/
        if (Build.VERSION.SDK_INT >= 19) {
            // On API 19 and above the status and navigation bars are hidden and content is laid
            // out behind them; IMMERSIVE lets the user swipe the bars back temporarily.
            flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE;
            getWindow().getDecorView().setSystemUiVisibility(flags);
            // Re-apply the flags whenever the system leaves fullscreen mode
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // A cleared fullscreen bit means the bars have come back, so the stored flags
                    // are applied again to hide them.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });
        }
        /*************************************************************************/
    }

    private void InitControls() {
        //---custom tool bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The layout's toolbar becomes the action bar; requireNonNull fails fast if no action bar
        // is attached.
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true); //show back button
        // The toolbar arrow behaves exactly like Back.
        toolbar.setNavigationOnClickListener(view -> GoBack(false));

        //---init
        context = getApplicationContext();

        lbl_jobNo = findViewById(R.id.lbl_jobNo);
        lbl_batchNo = findViewById(R.id.lbl_batchNo);
        lbl_salesOrderNo = findViewById(R.id.lbl_salesOrderNo);
        lbl_product_name = findViewById(R.id.lbl_product_name);
        lbl_item_type = findViewById(R.id.lbl_item_type);
        lbl_estimatedProductionQuantity = findViewById(R.id.lbl_estimatedProductionQuantity);
        lbl_uomName = findViewById(R.id.lbl_uomName);
        lbl_actualProductionQuantity = findViewById(R.id.lbl_actualProductionQuantity);
        lbl_actualDefectQuantity = findViewById(R.id.lbl_actualDefectQuantity);
        lbl_failureReason = findViewById(R.id.lbl_failureReason);
        lbl_cookingTemperature = findViewById(R.id.lbl_cookingTemperature);
        lbl_blastFreezeTemperature = findViewById(R.id.lbl_blastFreezeTemperature);
        lbl_brixSugarLevel = findViewById(R.id.lbl_brixSugarLevel);
        lbl_saltLevel = findViewById(R.id.lbl_saltLevel);
        lbl_phLevel = findViewById(R.id.lbl_phLevel);

        etx_remark = findViewById(R.id.txt_remark);
        etx_batch_quantity = findViewById(R.id.txt_batch_quantity);
        etx_execution_date_time = findViewById(R.id.execution_date_time);

        spi_executed_by = findViewById(R.id.dd_executed_by);
        spi_status = findViewById(R.id.status_spinner);

        lil_product_container = findViewById(R.id.lil_product_container);
        lil_product_empty = findViewById(R.id.lil_empty_product);

        lil_container_status_complete = findViewById(R.id.container_completion_details);
        lil_container_status_complete_background = findViewById(R.id.container_completion_details_background);
        lil_container_other_details = findViewById(R.id.container_other_details);

        lil_sales_order = findViewById(R.id.lin_sales_order);

        lil_btn_executed_date = findViewById(R.id.btn_executed_date);
        lil_btn_product = findViewById(R.id.add_product);

        lil_recyclerView = findViewById(R.id.container_recyclerView);
        lbl_titleActualDefectQuantity = findViewById(R.id.lbl_title_actualDefectQuantity);
        lbl_titleFailureReason = findViewById(R.id.lbl_title_failureReason);
        //-------on click
        lil_btn_executed_date.setOnClickListener(view -> showDeliveryDatePickerDialog());
        // The date row opens the date-time picker; the product row opens the selector screen and
        // waits for its result.
        lil_btn_product.setOnClickListener(view -> pickUpProduct());

        //-------initial nice spinner
        String[] PRODUCTION_JOB_STATUS = {"PENDING", "CONFIRMED", "IN PROGRESS", "COMPLETED", "COMPLETED (VARIANCE)", "CANCELLED"};
        // Full label list: position i is status code i, from 0 PENDING to 5 CANCELLED, matching
        // the switch in jobProductionManager. A pending job later swaps in a shorter list with the
        // same first two positions.
        dataset = new LinkedList<>(Arrays.asList(PRODUCTION_JOB_STATUS));
        spi_status.attachDataSource(dataset);

        //-------set RecyclerView
        LinearLayoutManager linearLayoutManagerHorizontal = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        // Horizontal list that holds the job's photo thumbnails.
        recycler_detailsList = findViewById(R.id.recyclerview_items);
        recycler_detailsList.setHasFixedSize(true);
        recycler_detailsList.setLayoutManager(linearLayoutManagerHorizontal);

        //-------Event on spinner
        spi_executed_by.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions match executedByList because getExecutedByList builds the labels from
                // it in order; the chosen group's id goes straight into the shared job object.
                JsonExecutedByObject selected = executedByList.get(i);
                jobProductionObject.userGroupId = selected.id;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Every change to the batch field, including setText calls made in code, recomputes the
        // estimate label from the current estimatedProductionQuantity field.
        etx_batch_quantity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                checkQuantityValue(editable.toString(), estimatedProductionQuantity);
            }
        });
    }

    private void InitData() {
        // Today's date goes into the static date fields before anything is loaded.
        Calendar cal = Calendar.getInstance();
        mDelYear = cal.get(Calendar.YEAR);
        mDelMonth = cal.get(Calendar.MONTH);
        mDelDay = cal.get(Calendar.DAY_OF_MONTH);

        Bundle extras = getIntent().getExtras();
        // LoadJobObject builds its URL from this id, so it has to be set before that task is
        // constructed.
        jobProductionObject.id = extras.getString("jobID");
        // Both stored production item lists are set to empty before loading starts.
        HelperPrefs.SetPref("SO_FG_PRODUCTION_ITEM_LIST", "");
        HelperPrefs.SetPref("SO_SEMI_FG_PRODUCTION_ITEM_LIST", "");
        // First step of the load chain; the job itself is fetched only after this request
        // succeeds, from onPostSuccess5.
        new ExecutedByList(this).execute();
    }

    private void checkQuantityValue(String editable, double estimatedProductionQuantity) {
        // The label shows batches times the per-batch estimate: "2" with an estimate of 150 gives
        // 300. A product of 0, from a zero estimate or a batch of "0", shows NAN. So does text
        // that does not parse, such as "" or "abc".
        double quantity = 0;
        try {
            quantity = Double.parseDouble(editable) * estimatedProductionQuantity;
            lbl_estimatedProductionQuantity.setText(quantity == 0 ? "NAN" : HelperNumber.Formatter(quantity, "#,##0.###"));
        } catch (Exception ex) {
            lbl_estimatedProductionQuantity.setText("NAN");
        }

    }

    private void jobProductionManager(JsonProductionJobObject obj) {
        // Renders a loaded job into the form, then locks the form according to its status. The
        // executor spinner is first moved to the group stored in the job.
        setTitle(getResources().getString(R.string.production_job_update));
        setExecutedByList();

        etx_remark.setText(HelperString.IsNullOrEmpty(obj.remarks) ? "" : obj.remarks);
        lbl_jobNo.setText((obj.jobNo == null || obj.jobNo.equals("")) ? "-" : obj.jobNo);
        lbl_batchNo.setText((obj.batchNo == null || obj.batchNo.equals("")) ? "-" : obj.batchNo);
        // A job with no productId is labelled Semi FG; prepareData compares against the same "Semi
        // FG" string when choosing which id to send.
        lbl_item_type.setText(obj.productId == null ? "Semi FG" : "FG");
        lbl_actualProductionQuantity.setText(HelperNumber.Formatter(obj.actualProductionQuantity, "#,##0.###") + " " + (HelperString.IsNullOrEmpty(obj.uomName) ? "" : obj.uomName));
        lbl_uomName.setText(HelperString.IsNullOrEmpty(obj.uomName) ? "" : obj.uomName);
        lbl_actualDefectQuantity.setText(obj.actualDefectQuantity == 0 ? "0" : HelperNumber.Formatter(obj.actualDefectQuantity, "#,##0.###"));
        lbl_failureReason.setText((obj.failureReason == null || obj.failureReason.equals("")) ? "-" : obj.failureReason);
        lbl_cookingTemperature.setText((obj.cookingTemperature == null || obj.cookingTemperature.equals("")) ? "-" : obj.cookingTemperature);
        lbl_blastFreezeTemperature.setText((obj.blastFreezeTemperature == null || obj.blastFreezeTemperature.equals("")) ? "-" : obj.blastFreezeTemperature);
        lbl_brixSugarLevel.setText((obj.brixSugarLevel == null || obj.brixSugarLevel.equals("")) ? "-" : obj.brixSugarLevel);
        lbl_saltLevel.setText((obj.saltLevel == null || obj.saltLevel.equals("")) ? "-" : obj.saltLevel);
        lbl_phLevel.setText((obj.phLevel == null || obj.phLevel.equals("")) ? "-" : obj.phLevel);
        // Setting this text fires the TextWatcher while estimatedProductionQuantity still holds
        // its previous value, so the label it writes is corrected further down.
        etx_batch_quantity.setText(obj.quantity != 0 ? HelperNumber.Formatter(obj.quantity, "###0.###") : "0");
        lbl_salesOrderNo.setText((obj.salesOrderNo == null || obj.salesOrderNo.equals("")) ? "-" : obj.salesOrderNo);

        estimatedProductionQuantity = obj.estimatedProductionQuantity;
        etx_execution_date_time.setText(HelperDateTime.ServerPaternToUIPatern(!HelperString.IsNullOrEmpty(obj.jobDate) ? obj.jobDate : ""));

        // A zero estimate shows NAN, and later edits also give NAN. Otherwise the label is first
        // set to the raw estimate and then overwritten with the batch total: a quantity of 3 with
        // an estimate of 40 shows 120.
        if (obj.estimatedProductionQuantity == 0) {
            lbl_estimatedProductionQuantity.setText("NAN");
            estimatedProductionQuantity = 0;
        } else {
            estimatedProductionQuantity = obj.estimatedProductionQuantity;
            lbl_estimatedProductionQuantity.setText(HelperNumber.Formatter(obj.estimatedProductionQuantity, "#,##0.###"));
            checkQuantityValue("" + obj.quantity, obj.estimatedProductionQuantity);
        }

        // No defects gives a green panel with the defect quantity and failure reason hidden. With
        // defects the panel turns yellow and the quantity is shown with its unit; this branch
        // makes only the quantity label visible.
        if (obj.actualDefectQuantity == 0) {
            lil_container_status_complete_background.setBackgroundColor(getResources().getColor(R.color.green_light));
            lbl_actualDefectQuantity.setVisibility(View.GONE);
            lbl_titleActualDefectQuantity.setVisibility(View.GONE);
            lbl_titleFailureReason.setVisibility(View.GONE);
            lbl_failureReason.setVisibility(View.GONE);
        } else {
            lil_container_status_complete_background.setBackgroundColor(getResources().getColor(R.color.yellow_light));
            lbl_actualDefectQuantity.setVisibility(View.VISIBLE);
            lbl_actualDefectQuantity.setText(HelperNumber.Formatter(obj.actualDefectQuantity, "#,##0.###") + " " + (HelperString.IsNullOrEmpty(obj.uomName) ? "" : obj.uomName));
        }

        // The sales order row is shown only when the job carries an order number.
        if ((obj.salesOrderNo == null || obj.salesOrderNo.equals(""))) {
            lil_sales_order.setVisibility(View.GONE);
        } else {
            lil_sales_order.setVisibility(View.VISIBLE);
            lbl_salesOrderNo.setText(obj.salesOrderNo);
        }

        // The finished product's name wins. A job without one falls back to the semi-finished
        // name, and a job with neither shows the empty-product placeholder.
        if (HelperString.IsNullOrEmpty(obj.productId) || HelperString.IsNullOrEmpty(obj.productName)) {
            if (!HelperString.IsNullOrEmpty(obj.semiFinishedProductId) && !HelperString.IsNullOrEmpty(obj.semiFgName)) {
                lbl_product_name.setText(obj.semiFgName);
                lil_product_container.setVisibility(View.VISIBLE);
                lil_product_empty.setVisibility(View.GONE);
            } else {
                lil_product_container.setVisibility(View.GONE);
                lil_product_empty.setVisibility(View.VISIBLE);
            }
        } else {
            lbl_product_name.setText(obj.productName);
            lil_product_container.setVisibility(View.VISIBLE);
            lil_product_empty.setVisibility(View.GONE);
        }
        // Thumbnails are rebuilt from the job's attachment list.
        refreshImageGallery(obj);
        // Only PENDING (0) stays editable. Statuses 1 to 5 disable both spinners and the remark
        // and batch fields, hide the date and product buttons, and hide the save item. Confirmed
        // (1) still offers cancel, while statuses 2 to 5 hide it too; an unknown code leaves the
        // form as rendered above.
        switch ((obj.status)) {
            case 0: // Pending
                etx_remark.setText(HelperString.IsNullOrEmpty(obj.remarks) ? "" : obj.remarks);
                spi_status.setSelectedIndex(0);
                lil_container_other_details.setVisibility(View.GONE);
                lil_container_status_complete.setVisibility(View.GONE);
                // A pending job can only stay pending or become confirmed, so the spinner is cut
                // to the first two labels; their positions 0 and 1 still equal the status codes.
                String[] PRODUCTION_JOB_STATUS = {"PENDING", "CONFIRMED"};
                dataset = new LinkedList<>(Arrays.asList(PRODUCTION_JOB_STATUS));
                spi_status.attachDataSource(dataset);
                spi_status.setSelectedIndex(0);
                break;
            case 1: // Confirmed
                // Read-only statuses show "-" for an empty remark, while a pending job shows an
                // empty field the user can fill in.
                etx_remark.setText(HelperString.IsNullOrEmpty(obj.remarks) ? "-" : obj.remarks);
                spi_status.setSelectedIndex(1);
                spi_status.setTextColor(getResources().getColor(R.color.info));
                spi_status.setEnabled(false);
                spi_status.hideArrow();
                spi_executed_by.setEnabled(false);
                spi_executed_by.hideArrow();

                etx_remark.setEnabled(false);
                lil_btn_executed_date.setVisibility(View.INVISIBLE);
                lil_btn_product.setVisibility(View.INVISIBLE);
                lil_container_other_details.setVisibility(View.VISIBLE);
                lil_container_status_complete.setVisibility(View.VISIBLE);

                // Relies on menuBar having been set by onCreateOptionsMenu.
                menuBar.findItem(R.id.action_save).setVisible(false);
                etx_batch_quantity.setEnabled(false);
                break;
            case 2: // In Progress
                etx_remark.setText(HelperString.IsNullOrEmpty(obj.remarks) ? "-" : obj.remarks);
                spi_status.setSelectedIndex(2);
                spi_status.setTextColor(getResources().getColor(R.color.warning));
                spi_status.setEnabled(false);
                spi_status.hideArrow();
                spi_executed_by.setEnabled(false);
                spi_executed_by.hideArrow();

                etx_remark.setEnabled(false);
                lil_btn_executed_date.setVisibility(View.INVISIBLE);
                lil_btn_product.setVisibility(View.INVISIBLE);
                lil_container_other_details.setVisibility(View.VISIBLE);
                lil_container_status_complete.setVisibility(View.VISIBLE);

                menuBar.findItem(R.id.action_save).setVisible(false);
                menuBar.findItem(R.id.action_cancel).setVisible(false);
                etx_batch_quantity.setEnabled(false);
                break;
            case 3: // Completed
                etx_remark.setText(HelperString.IsNullOrEmpty(obj.remarks) ? "-" : obj.remarks);
                spi_status.setSelectedIndex(3);
                spi_status.setTextColor(getResources().getColor(R.color.info));
                spi_status.setEnabled(false);
                spi_status.hideArrow();
                spi_executed_by.setEnabled(false);
                spi_executed_by.hideArrow();

                etx_remark.setEnabled(false);
                lil_btn_executed_date.setVisibility(View.INVISIBLE);
                lil_btn_product.setVisibility(View.INVISIBLE);
                lil_container_other_details.setVisibility(View.VISIBLE);
                lil_container_status_complete.setVisibility(View.VISIBLE);

                menuBar.findItem(R.id.action_save).setVisible(false);
                menuBar.findItem(R.id.action_cancel).setVisible(false);
                etx_batch_quantity.setEnabled(false);
                break;
            case 4: // completed-variance
                etx_remark.setText(HelperString.IsNullOrEmpty(obj.remarks) ? "-" : obj.remarks);
                spi_status.setSelectedIndex(4);
                spi_status.setTextColor(getResources().getColor(R.color.info));
                spi_status.setEnabled(false);
                spi_status.hideArrow();
                spi_executed_by.setEnabled(false);
                spi_executed_by.hideArrow();

                etx_remark.setEnabled(false);
                lil_btn_executed_date.setVisibility(View.INVISIBLE);
                lil_btn_product.setVisibility(View.INVISIBLE);
                lil_container_other_details.setVisibility(View.VISIBLE);
                lil_container_status_complete.setVisibility(View.VISIBLE);

                menuBar.findItem(R.id.action_save).setVisible(false);
                menuBar.findItem(R.id.action_cancel).setVisible(false);
                etx_batch_quantity.setEnabled(false);
                break;
            case 5: // Cancelled
                etx_remark.setText(HelperString.IsNullOrEmpty(obj.remarks) ? "-" : obj.remarks);
                spi_status.setSelectedIndex(5);
                spi_status.setTextColor(getResources().getColor(R.color.error));
                spi_status.setEnabled(false);
                spi_status.hideArrow();
                spi_executed_by.setEnabled(false);
                spi_executed_by.hideArrow();

                etx_remark.setEnabled(false);
                // The disabled remark text is drawn in black for a cancelled job.
                etx_remark.setTextColor(getResources().getColor(R.color.black));
                lil_btn_executed_date.setVisibility(View.INVISIBLE);
                lil_btn_product.setVisibility(View.INVISIBLE);
                lil_container_other_details.setVisibility(View.VISIBLE);
                lil_container_status_complete.setVisibility(View.VISIBLE);

                menuBar.findItem(R.id.action_save).setVisible(false);
                menuBar.findItem(R.id.action_cancel).setVisible(false);
                etx_batch_quantity.setEnabled(false);
                break;
            default:
                break;
        }
    }

    private void setExecutedByList() {
        // Linear search for the executor whose id equals the job's userGroupId, stopping at the
        // first match. Nothing is selected when the list is null, the job has no group, or no id
        // matches; the spinner then stays where onPostSuccess5 left it, at position 0.
        if (executedByList != null) {
            for (int i = 0; i < executedByList.size(); i++) {
                JsonExecutedByObject item = executedByList.get(i);
                if (!HelperString.IsNullOrEmpty(item.id) && !HelperString.IsNullOrEmpty(jobProductionObject.userGroupId)) {
                    if (item.id.equals(jobProductionObject.userGroupId)) {
                        spi_executed_by.setSelectedIndex(i);
                        break;
                    }
                }
            }
        }
    }

    private void refreshImageGallery(JsonProductionJobObject obj) {
        // photoAttachment is a ";"-separated list of paths, and each one gets a base URL chosen by
        // the SERVERMODE preference: localURL for 0, blobURL for 1. For "a.jpg;b.jpg" two URLs are
        // built.
        if (!HelperString.IsNullOrEmpty(obj.photoAttachment)) {
            String[] imagePaths = obj.photoAttachment.split(";");
            String baseUrl = "";
            List<String> BitmapSet = new ArrayList<>();
            for (String path : imagePaths) {
                // The preference is read again for each path; with a mode other than 0 or 1 the
                // base URL stays the empty string.
                if (HelperPrefs.GetPrefFloat("SERVERMODE") == 0.0F) {
                    baseUrl = context.getString(R.string.localURL);
                } else if (HelperPrefs.GetPrefFloat("SERVERMODE") == 1.0F) {
                    baseUrl = context.getString(R.string.blobURL);
                }
                BitmapSet.add((baseUrl + path));
            }
            // Tapping a thumbnail opens a dialog that loads the same URL with Picasso; the
            // dialog's back row dismisses it.
            mAdapter = new JobImageAdapter(BitmapSet, context, (view, position) -> {
                Dialog dialog_d = new Dialog(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
                dialog_d.setContentView(R.layout.dialog_image_preview);
                ImageView dialog_icon = dialog_d.findViewById(R.id.icon_image);
                LinearLayout dismiss = dialog_d.findViewById(R.id.lil_btn_back);

                Picasso.get()
                        .load(BitmapSet.get(position))
                        .into(dialog_icon);
                dismiss.setOnClickListener(v -> dialog_d.dismiss());
                dialog_d.show();
            });
            recycler_detailsList.setAdapter(mAdapter);
            // Splitting can still give no paths, for a string made only of separators, and the
            // strip is then hidden.
            if (BitmapSet.size() > 0) {
                lil_recyclerView.setVisibility(View.VISIBLE);
            } else {
                lil_recyclerView.setVisibility(View.GONE);
            }
        } else {
            lil_recyclerView.setVisibility(View.GONE);
        }
    }

    private void UpdateProductInfo(String productId, String productName, String productType, double productQuantity, String uomName) {
        // Shows the product picked in the selector. Setting the batch field to "1" fires the
        // TextWatcher, and the estimate label is then set directly to the picked product's
        // quantity.
        lil_product_container.setVisibility(View.VISIBLE);
        lil_product_empty.setVisibility(View.GONE);

        lbl_product_name.setText(productName);
        lbl_item_type.setText(productType);
        etx_batch_quantity.setText("1");
        lbl_estimatedProductionQuantity.setText(HelperNumber.Formatter(productQuantity, "#,##0.###"));
        lbl_uomName.setText(uomName);
    }

    private void pickUpProduct() {
        // The current job is stored in preferences before the selector screen opens.
        HelperPrefs.setPrefProductionJob(jobProductionObject);
        startActivityForResult(new Intent(this, ActivityProductionJobItemSelector.class), REQUEST_CODE);
    }

    public boolean validate() {
        // A product is required, checked through the label text, so a loaded job's name also
        // counts. The date text must not be empty either; only the first failure shows a warning
        // toast.
        if (lbl_product_name.getText() == null || lbl_product_name.getText().toString().equals("")) {
            DialogUtils.toast(context, Utils.Message.WARNING, "Please select a product", Toast.LENGTH_LONG);
            return false;
        } else if (etx_execution_date_time.getText().length() == 0) {
            DialogUtils.toast(context, Utils.Message.WARNING, "Please set a date", Toast.LENGTH_LONG);
            return false;
        }
        return true;
    }

    private JsonProductionJobObject prepareData() {
        // Copies the form into the shared job object and returns that same object. An empty batch
        // field is sent as 0.
        String BatchQuantity = etx_batch_quantity.getText().toString();
        // Empty batch-quantity text, or text that is not a number such as a lone ".", is sent as 0.
        try {
            jobProductionObject.quantity = Double.parseDouble((HelperString.IsNullOrEmpty(BatchQuantity)) ? "0" : BatchQuantity);
        } catch (NumberFormatException ex) {
            jobProductionObject.quantity = 0.0;
        }
        // The date is converted from the on-screen text, so it reflects whatever the picker last
        // wrote into the field.
        jobProductionObject.jobDate = HelperDateTime.UIPaternToServerPatern(etx_execution_date_time.getText().toString());
        // The spinner position is stored as the status code; see the label order in InitControls.
        jobProductionObject.status = spi_status.getSelectedIndex();
        jobProductionObject.productName = productName;
        jobProductionObject.remarks = etx_remark.getText() + "";
        jobProductionObject.estimatedProductionQuantity = estimatedProductionQuantity;
        // The picked type decides which id is filled. "Semi FG" sets semiFinishedProductId and
        // clears productId, and any other type does the reverse. With no type picked in this
        // session, both ids keep their loaded values.
        if (!HelperString.IsNullOrEmpty(productType)) {
            if (productType.equals("Semi FG")) {
                jobProductionObject.semiFinishedProductId = productId;
                jobProductionObject.productId = null;
            } else {
                jobProductionObject.semiFinishedProductId = null;
                jobProductionObject.productId = productId;
            }

        }
        return jobProductionObject;
    }

    private void ConfirmRequest() {

        // The job is serialised before validation, so prepareData updates the shared object even
        // when validation then fails. The JSON sent is the snapshot taken here.
        hideSoftKeyboard();

        //----prepare data for json
        Gson jSon = new Gson();
        final String JSonProductionJobObject = jSon.toJson(prepareData());

        if (validate()) {
            Dialog dialog_d = new Dialog(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
            dialog_d.setContentView(R.layout.dialog_default_confirmation_yesno);
            ImageView dialog_icon = dialog_d.findViewById(R.id.icon_image);
            TextView dialog_text = dialog_d.findViewById(R.id.text_dialog);
            TextView dialog_title = dialog_d.findViewById(R.id.dialog_title);
            LinearLayout dialog_ok = dialog_d.findViewById(R.id.lil_btn_ok);
            LinearLayout dialog_cancel = dialog_d.findViewById(R.id.lil_btn_cancel);

            dialog_icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_complete_job));
            dialog_title.setText("Confirm Production Job");
            dialog_text.setText("Do you want to save this Job?");

            // OK closes the confirmation first, then starts the PUT with the JSON snapshot; the
            // task shows its own progress dialog.
            dialog_ok.setOnClickListener(v -> {
                dialog_d.dismiss();
                new UpdateProductionJob(this).execute(JSonProductionJobObject);
            });

            dialog_cancel.setOnClickListener(v -> dialog_d.dismiss());
            dialog_d.show();
        }
    }

    /**
     * Asks for confirmation before sending the cancel request for the current job id.
     */
    private void CancelRequest() {
        hideSoftKeyboard();

        Dialog dialog_d = new Dialog(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        dialog_d.setContentView(R.layout.dialog_default_confirmation_yesno);
        ImageView dialog_icon = dialog_d.findViewById(R.id.icon_image);
        TextView dialog_text = dialog_d.findViewById(R.id.text_dialog);
        TextView dialog_title = dialog_d.findViewById(R.id.dialog_title);
        LinearLayout dialog_ok = dialog_d.findViewById(R.id.lil_btn_ok);
        LinearLayout dialog_cancel = dialog_d.findViewById(R.id.lil_btn_cancel);

        dialog_icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_delete_request));
        dialog_title.setText(R.string.production_job_cancel_title);
        dialog_text.setText(R.string.production_job_cancel);

        dialog_ok.setOnClickListener(v -> {
            dialog_d.dismiss();
            try {
                // Any exception from starting the task is ignored and no message is shown.
                new CancelProductionJob(this).execute();
            } catch (Exception ex) {

            }
        });

        dialog_cancel.setOnClickListener(v -> dialog_d.dismiss());
        dialog_d.show();
    }

    private void hideSoftKeyboard() {
        // Nothing happens when no view has focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Clears the static job so its values do not carry into the next launch. The screen then
     * finishes with -1 (RESULT_OK) when result is true, or 0 (RESULT_CANCELED) otherwise. When
     * hosted inside a parent activity, the result is set on the parent.
     */
    private void GoBack(boolean result) {
        //--- Remove all selected objects
        jobProductionObject = new JsonProductionJobObject();
        //---
        int methodResult = 0;
        if (result) {
            methodResult = -1;
        }
        if (getParent() == null) {
            setResult(methodResult, getIntent());
        } else {
            getParent().setResult(methodResult, getIntent());
        }
        finish();
    }

    /**
     * Called on the worker thread. The field is replaced there, and rendering is posted to the
     * main looper because views may only be touched from the UI thread. The server copy replaces
     * the default userGroupId set in onPostSuccess5.
     */
    private void onPostSuccess(JsonProductionJobObject result) {
        jobProductionObject = result;
        new Handler(Looper.getMainLooper())
                .post(() -> jobProductionManager(result));
    }

    /**
     * A failed job load closes the screen after the toast; a null error object shows "null" as the
     * detail.
     */
    private void onPostFailure(JsonErrorObject errObj) {
        runOnUiThread(() -> {
            String message = errObj != null ? errObj.message : null;
            DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.failed_load_production_job) + ".\n" + message, Toast.LENGTH_LONG);
            GoBack(false);
        });
    }

    /**
     * Same as above for exception messages and the empty-response case.
     */
    private void onPostFailure(String errObj) {
        runOnUiThread(() -> {
            DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.failed_load_production_job) + ".\n" + errObj, Toast.LENGTH_LONG);
            GoBack(false);
        });
    }

    /**
     * The success toast stays visible for one second before the screen finishes with result -1.
     * The no-argument Handler is created inside runOnUiThread, so it binds to the main looper.
     */
    private void onPostSuccess2() {
        runOnUiThread(() -> {
            DialogUtils.toast(context, Utils.Message.SUCCESS, getString(R.string.update_production_job), Toast.LENGTH_LONG);
            new Handler().postDelayed(() -> {
                GoBack(true);
            }, 1000);
        });
    }

    /**
     * An update failure only shows a toast; the screen stays open so the user can save again.
     */
    private void onPostFailure2(JsonErrorObject errObj) {
        String message = errObj != null ? errObj.message : null;
        runOnUiThread(() -> DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.failed_update_production_job) + ".\n" + message, Toast.LENGTH_LONG));
    }

    /**
     * Same delayed finish as a successful update, with the cancel message.
     */
    private void onPostSuccess_cancelProductionJob() {
        runOnUiThread(() -> {
            DialogUtils.toast(context, Utils.Message.SUCCESS, getString(R.string.success_cancel_production_job), Toast.LENGTH_LONG);
            new Handler().postDelayed(() -> {
                GoBack(true);
            }, 1000);
        });
    }

    /**
     * A cancel failure only shows a toast and keeps the screen open.
     */
    private void onPostFailure_cancelProductionJob(JsonErrorObject errObj) {
        String message = errObj != null ? errObj.message : null;
        runOnUiThread(() -> DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.failed_cancel_production_job) + ".\n" + message, Toast.LENGTH_LONG));
    }

    /**
     * Exception path of the cancel request; the message is also logged.
     */
    private void onPostFailure_cancelProductionJob(String errObj) {
        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(errObj));
            DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.failed_cancel_production_job) + ".\n" + errObj, Toast.LENGTH_LONG);
        });
    }

    /**
     * Runs on the UI thread. Labels are built from the list in order, and the first group becomes
     * the default executor. LoadJobObject is started in finally, so the job loads even if
     * selecting position 0 throws. AsyncTask.execute must be called from the UI thread, which
     * runOnUiThread provides.
     */
    private void onPostSuccess5(List<JsonExecutedByObject> result) {
        runOnUiThread(() -> {
            executedByList = new ArrayList<>(result);

            // spinner with arrayAdapter
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, getExecutedByList(executedByList));
            spi_executed_by.setAdapter(arrayAdapter);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
            if (executedByList.size() > 0) {
                jobProductionObject.userGroupId = executedByList.get(0).id; //assign default value to a transfer object
            }
            try {
                if (executedByList.size() > 0) {
                    spi_executed_by.setSelectedIndex(0);
                }
            } catch (Exception ex) {
                Log.d(TAG, String.valueOf(ex.getMessage()));
            } finally {
                new LoadJobObject(this).execute();
            }
        });
    }

    /**
     * An executor-list failure only toasts. LoadJobObject is never started, so the form stays
     * unfilled.
     */
    private void onPostFailure5(JsonErrorObject errObj) {
        runOnUiThread(() -> {
            String message = errObj != null ? errObj.message : null;
            Log.e(TAG, String.valueOf(message));
            DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.failed_load_executed_list) + ".\n" + message, Toast.LENGTH_LONG);
        });
    }

    /**
     * Exception path of the executor request; the message is logged and shown.
     */
    private void onPostFailure5(String errObj) {
        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(errObj));
            DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.failed_load_executed_list) + ".\n" + errObj, Toast.LENGTH_LONG);
        });
    }

    /**
     * Upper-cased group names in list order, keeping positions aligned with executedByList; a null
     * name throws.
     */
    private ArrayList<String> getExecutedByList(List<JsonExecutedByObject> obj) {
        ArrayList<String> location = new ArrayList<>();
        for (int i = 0; i < obj.size(); i++) {
            location.add(obj.get(i).name.toUpperCase());
        }
        return location;
    }

    public void showDeliveryDatePickerDialog() {
        // Prefills the pickers from jobDate by fixed character positions: 0–3 year, 5–6 month
        // (minus one, since DatePicker months start at 0), 8–9 day, 11–12 hour and 14–15 minute. A
        // shorter or non-numeric string throws, and the error is ignored. Any picker not yet
        // updated keeps its default.
        String mFilterDt = (HelperString.IsNullOrEmpty(jobProductionObject.jobDate)) ? "" : jobProductionObject.jobDate;
        View v = View.inflate(ActivityProductionJobUpdate.this, R.layout.dialog_time_date_picker, null);
        AlertDialog alertDialog = new AlertDialog.Builder(ActivityProductionJobUpdate.this).create();
        DatePicker datePicker = v.findViewById(R.id.date_picker);
        TimePicker timePicker = v.findViewById(R.id.time_picker);
        try {
            if (!HelperString.IsNullOrEmpty(mFilterDt)) {
                datePicker.updateDate(Integer.parseInt(mFilterDt.subSequence(0, 4).toString()),
                        Integer.parseInt(mFilterDt.subSequence(5, 7).toString()) - 1,
                        Integer.parseInt(mFilterDt.subSequence(8, 10).toString()));
                timePicker.setCurrentHour(Integer.parseInt(mFilterDt.subSequence(11, 13).toString()));
                timePicker.setCurrentMinute(Integer.parseInt(mFilterDt.subSequence(14, 16).toString()));
            }
        } catch (Exception ex) {

        }
        v.findViewById(R.id.date_time_set).setOnClickListener(view -> {
            calendar = new GregorianCalendar(datePicker.getYear(),
                    datePicker.getMonth(),
                    datePicker.getDayOfMonth(),
                    timePicker.getCurrentHour(),
                    timePicker.getCurrentMinute());

            Log.d(TAG, timePicker.getCurrentHour() + "");
            // convert 24-hour value to 12-hour clock with AM/PM suffix
            hour = timePicker.getCurrentHour();
            // Hour conversion: 0 becomes 12 AM, 12 stays 12 PM, 1 to 11 stay AM, and 13 to 23 lose
            // twelve, so 15 becomes 3 PM.
            if (hour == 0) {
                hour = 12;
                am_pm = "AM";
            } else if (hour == 12) {
                am_pm = "PM";
            } else if (hour <= 12) {
                am_pm = "AM";
            } else {
                hour = hour - 12;
                am_pm = "PM";
            }
            // The display text is day-month-year, then hh:mm with AM or PM appended without a
            // space; hour 15 and minute 7 give "03:07PM". DatePicker's month is zero-based, hence
            // the +1.
            time = dateValueChecking(datePicker.getDayOfMonth()) + "-" + dateValueChecking(datePicker.getMonth() + 1) + "-" + datePicker.getYear() + " " + dateValueChecking(hour)
                    + ":" + dateValueChecking(timePicker.getCurrentMinute()) + am_pm;
            // jobDate is kept here so the next opening of the picker is prefilled; prepareData
            // recomputes it from the field text anyway.
            jobProductionObject.jobDate = HelperDateTime.UIPaternToServerPatern(time);
            etx_execution_date_time.setText(time);

            alertDialog.dismiss();
        });
        alertDialog.setView(v);
        alertDialog.show();
    }

    private String dateValueChecking(int num) {
        // Pads 0 to 9 with a leading zero, so 7 becomes "07"; 10 and above are returned unchanged.
        if (num > 9) {
            return num + "";
        } else {
            return "0" + num;
        }
    }


    /***************************************************************************************************/
    /**************************************** Async Tasks **********************************************/

    private class ExecutedByList extends AsyncTask<String, String, String> {
        /**
         * Fetches the production executor groups. Field initialisers run before the constructor
         * body, so they read context before this task's constructor replaces it.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "usergroups/list/production";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";
        private ProgressDialog dialog;

        /**
         * The activity replaces the shared context field, and the progress dialog is built from
         * the activity because a dialog needs an activity window.
         */
        ExecutedByList(ActivityProductionJobUpdate activity) {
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
        protected void onPostExecute(final String success) {
            // Dismissal is skipped once the activity is destroyed.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Callbacks are called straight from this worker thread. The method always returns
            // null, so onPostExecute only closes the progress dialog.
            HttpClient httpClient = new DefaultHttpClient();
            try {
                //---Initial Component
                HttpGet httpGet = new HttpGet(SERVER_URL);
                //---Add Authorization Token
                httpGet.setHeader("Authorization", "basic " + TOKEN);
                // The token is sent as "basic " followed by the stored TOKEN preference.
                HttpResponse httpResponse = httpClient.execute(httpGet);
                //---Get Response
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();
                InputStream is = httpEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(is);
                Gson gson = new GsonBuilder().create();
                // A 200 reply holds a JSON array of groups, and any other status's body is read as
                // an error object. Network or parse errors reach the catch block, which passes on
                // the exception message.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    JsonExecutedByObject[] itemObject;
                    itemObject = gson.fromJson(inputStreamReader, JsonExecutedByObject[].class);
                    // Arrays.asList gives a fixed-size view, so onPostSuccess5 copies it into its
                    // own ArrayList.
                    List<JsonExecutedByObject> responseArgs = Arrays.asList(itemObject);
                    onPostSuccess5(responseArgs);
                } else {
                    JsonErrorObject errorObject = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure5(errorObject);
                }
                is.close();
            } catch (Exception ex) {
                onPostFailure5(ex.getMessage());
            } finally {
                // The connection manager is shut down whether the request succeeded or not.
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * Sends the edited job as JSON in a PUT to the job's own URL.
     */
    private class UpdateProductionJob extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);
        public String SERVER_URL;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.updating) + "...";
        private ProgressDialog dialog;

        public UpdateProductionJob(ActivityProductionJobUpdate activity) {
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
            // The URL is built at execute time from the current job id.
            SERVER_URL = Utils.PRODUCTION_JOBs + jobProductionObject.id;
        }

        @Override
        protected void onPostExecute(final String success) {
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                //---Initial Component
                HttpPut httpPut = new HttpPut(SERVER_URL);
                //---Add Authorization Token
                httpPut.setHeader("Authorization", "basic " + TOKEN);
                //---Add Contents
                httpPut.setHeader("Content-Type", "application/json");
                // The body is the JSON string passed to execute, encoded as UTF-8.
                httpPut.setEntity(new ByteArrayEntity(params[0].getBytes("UTF8")));
                HttpResponse httpResponse = httpClient.execute(httpPut);
                //---Get Response
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();
                InputStream is = httpEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(is);
                Gson gson = new GsonBuilder().create();

                // The body of a 200 reply is not read; success only triggers the toast and the
                // delayed finish.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    onPostSuccess2();
                } else {
                    JsonErrorObject errorObject = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure2(errorObject);
                }
                is.close();
            } catch (Exception ex) {
                // Exceptions show their toast here directly instead of going through
                // onPostFailure2.
                runOnUiThread(() -> DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.failed_update_production_job) + ".\n" + ex.getMessage(), Toast.LENGTH_LONG));
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * Sends the cancel request for the current job.
     */
    private class CancelProductionJob extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);
        public String SERVER_URL;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.updating) + "...";
        private ProgressDialog dialog;

        public CancelProductionJob(ActivityProductionJobUpdate activity) {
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
            // Cancel uses its own path ending in the job id, and the PUT carries no body.
            SERVER_URL = Utils.PRODUCTION_JOBs + "cancel" + "/" + jobProductionObject.id;
            Log.d(TAG, SERVER_URL);
        }

        @Override
        protected void onPostExecute(final String success) {
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                //---Initial Component
                HttpPut httpPut = new HttpPut(SERVER_URL);
                //---Add Authorization Token
                httpPut.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse httpResponse = httpClient.execute(httpPut);
                //---Get Response
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();
                InputStream is = httpEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(is);
                Gson gson = new GsonBuilder().create();
                // As with the update, the body of a 200 reply is not read.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    onPostSuccess_cancelProductionJob();
                } else {
                    JsonErrorObject errorObject = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure_cancelProductionJob(errorObject);
                }
                is.close();
            } catch (Exception ex) {
                onPostFailure_cancelProductionJob(ex.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * Fetches the full job by id.
     */
    private class LoadJobObject extends AsyncTask<String, String, String> {
        /**
         * The URL is fixed when the task is constructed, so jobProductionObject.id must already be
         * set, as InitData does.
         */
        public final String SERVER_URL = Utils.PRODUCTION_JOBs + jobProductionObject.id;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.loading) + "...";
        private ProgressDialog dialog;

        public LoadJobObject(ActivityProductionJobUpdate activity) {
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
        protected void onPostExecute(final String success) {
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                //---Initial Component
                HttpGet httpGet = new HttpGet(SERVER_URL);

                //---Add Authorization Token
                httpGet.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse httpResponse = httpClient.execute(httpGet);
                //---Get Response
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();
                InputStream is = httpEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(is);

                Gson gson = new GsonBuilder().create();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    JsonProductionJobObject itemObject;
                    itemObject = gson.fromJson(inputStreamReader, JsonProductionJobObject.class);
                    // A 200 reply with an empty body parses to null and is reported as a load
                    // failure, which closes the screen.
                    if (itemObject != null)
                        onPostSuccess(itemObject);
                    else
                        onPostFailure("Empty response");
                } else {
                    JsonErrorObject errorObject = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    // A non-200 status body is read as an error object and passed to the failure
                    // path, which closes the screen.
                    onPostFailure(errorObject);
                }
                is.close();
            } catch (Exception ex) {
                onPostFailure(ex.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }
}
