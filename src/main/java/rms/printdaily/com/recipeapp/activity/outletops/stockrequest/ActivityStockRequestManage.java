/*
 * Lets a user create, edit, submit or cancel one stock request, and shows it read-only once it is
 * submitted or confirmed. onCreate sets up the window and views. InitData then either fills a
 * blank NEW form or fetches the record with LoadStockRequest, and StockRequestManager decides
 * which controls are visible and editable from the local status. Save, submit and cancel collect
 * the form into the shared static stockRequestObject through prepareJsonRequest, check it with
 * validate and send it with one of the nested AsyncTask classes, whose callbacks toast on the UI
 * thread and usually end in GoBack. Items pass to and from the picker screen through HelperPrefs,
 * and the delivery date through static fields that the date picker fragment sets.
 */
package rms.printdaily.com.recipeapp.activity.outletops.stockrequest;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.orders.salesorder.ActivitySalesOrderManage;
import rms.printdaily.com.recipeapp.adapter.StockRequestProductReviewRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.helper.HelperString;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonStockRequest;
import rms.printdaily.com.recipeapp.object.JsonStockRequestDetails;
import rms.printdaily.com.recipeapp.utility.DialogUtils;
import rms.printdaily.com.recipeapp.utility.Utils;

public class ActivityStockRequestManage extends AppCompatActivity {

    /**
     * onCreate sets this to the application context, but every AsyncTask constructor below
     * replaces it with this activity, so toasts after a server call use the activity. onDestroy
     * sets it back.
     */
    private static Context context;
    /**
     * Request code for the item picker that addOrEditeItems launches; onActivityResult reloads the
     * products only for this code together with RESULT_OK.
     */
    private static final int REQUEST_CODE = 100;
    private static final String TAG = "StockRequestManage";

    /**
     * Calls HelperLocale.updateConfig while the activity is being constructed, so it runs before
     * onCreate inflates any layout or reads any string.
     */
    public ActivityStockRequestManage() {
        HelperLocale.updateConfig(this);
    }

    /**
     * Shows the request number; for NEW it holds "<AUTONUMBER>", and prepareJsonRequest copies
     * whatever text it shows into stockRequestNo.
     */
    private TextView _soNo = null;
    private TextView _txtButtonAdd = null;
    private EditText _txtDescription = null;
    private TextView _description_confirm = null;
    private LinearLayout _btn_addProduct = null;
    private LinearLayout _btn_addShadow = null;
    private LinearLayout _panelTop = null;
    private LinearLayout _containerDocumentNumber = null;
    private LinearLayout _btnDeliveryDate = null;
    private TextView _lbl_document_number = null;
    private TextView _ddStatus = null;
    private TextView _lbl_branch_name = null;
    /**
     * Replaced by a new adapter each time InitAdapter shows a non-empty list; it is not reused
     * between calls.
     */
    private StockRequestProductReviewRecyclerViewAdapter mAdapter = null;
    private Animation animLeft, animRight;
    /**
     * Immersive flags computed once in SetFullScreen and kept so the system UI listener can
     * re-apply exactly the same value.
     */
    private int flags;

    private RecyclerView _recyclerView;
    private LinearLayout _lblEmpty;
    private LinearLayout _btn_save_temporary;
    private LinearLayout _btn_save_submit;
    private ImageView _btnCancel;
    private ImageView _btnSave;
    private ImageView _toolbarBack;

    /**
     * Its text is the field validate checks and the source of deliveryDate. The picker fills it as
     * zero-padded year-month-day, and for SUBMITTED or CONFIRMED it may show "-".
     */
    private EditText _txtDeliveryDate;

    /**
     * Last chosen delivery date, with the month zero-based as Calendar and DatePicker use it;
     * InitData seeds it with today, and the picker fragment both opens on it and overwrites it.
     */
    public static int mDelDay, mDelMonth, mDelYear;
    /**
     * Padded text written by onDateSet; for example, month index 2 and day 5 give month "03" and
     * day "05".
     */
    public static String mDeliveryDate  = "";

    /**
     * Shared static state. It is replaced in InitData, onPostSuccess_loadStockRequest and GoBack.
     */
    public static JsonStockRequest stockRequestObject = new JsonStockRequest();

    /**
     * Items shown in the list and sent as stockRequestDetails. It can be null when a loaded record
     * has no details, and InitAdapter then leaves the list views unchanged.
     */
    public static List<JsonStockRequestDetails> stockRequestSelectedItem;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();

        // SetFullScreen must run first because it requests the no-title feature and inflates the
        // layout. InitControls needs that layout for findViewById, and InitData in turn needs the
        // views.
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Hides the soft keyboard when a finger lifts or moves outside the focused EditText, then
        // always passes the event on to normal dispatch, so the touch is never consumed here.
        View v = getCurrentFocus();

        if (v != null
                && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE)
                && v instanceof EditText
                && !v.getClass().getName().startsWith("android.webkit.")) {
            int scrcoords[] = new int[2];
            v.getLocationOnScreen(scrcoords);
            // Converts screen coordinates into the view's parent coordinates so they can be
            // compared with getLeft/getRight. Example: a view at screen x 100 with left 20 and a
            // touch at raw x 90 gives x = 90 + 20 - 100 = 10, which is below 20, so the touch
            // counts as outside.
            float x = event.getRawX() + v.getLeft() - scrcoords[0];
            float y = event.getRawY() + v.getTop() - scrcoords[1];

            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom())
                ((InputMethodManager) ActivityStockRequestManage.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(ActivityStockRequestManage.this.getWindow().getDecorView().getApplicationWindowToken(), 0);
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Calls super before inflating; returning true makes the menu show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_stock_request_manage, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu items lead to the same three actions as the on-screen buttons; any other id goes to
        // the superclass.
        switch (item.getItemId()) {

            case R.id.action_cancel:
                CancelRequest();
                break;

            case R.id.action_save_confirm:
                SubmitRequest();
                break;

            case R.id.action_save_temporary:
                SaveTemporary();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Finishes without going through GoBack, so the static request and item list are not reset
        // at this point and no result is set here.
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Resets the shared context only if it still points at this instance, so another instance
        // that has since taken it over keeps its own.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from the item picker reloads the list; a cancelled picker leaves the
        // current items in place.
        if(requestCode == REQUEST_CODE) {
            if(resultCode == Activity.RESULT_OK) {
                UpdateProducts();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //<editor-fold desc="::::: PRIVATE METHOD">

    private void SetFullScreen() {
        // requestWindowFeature has to come before any content is added to the window, which is why
        // the layout is inflated here rather than in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_stock_request_manage);

        // The immersive and layout flags used below exist from API 19; older devices keep only the
        // no-title, fullscreen window.
        if (Build.VERSION.SDK_INT >= 19) {
            int uiOption = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            flags = uiOption | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            // Re-apply the full screen flags whenever the system bars come back
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // A cleared FULLSCREEN bit means the system bars came back, for
                            // example after a swipe; any other visibility change is ignored.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView.setSystemUiVisibility(flags);
                            }
                        }
                    });
        }
    }

    private void InitControls() {
        animRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        animLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        _soNo = (TextView) findViewById(R.id.label_stock_request_no);
        _txtDescription = (EditText) findViewById(R.id.txt_description);
        _description_confirm = (TextView) findViewById(R.id.txt_description_confirm);
        _ddStatus = (TextView) findViewById(R.id.status);
        _lbl_branch_name = (TextView) findViewById(R.id.lbl_branch_name);
        _btn_addProduct = (LinearLayout) findViewById(R.id.add_product);
        _btn_addShadow = (LinearLayout) findViewById(R.id.add_shadow);
        _recyclerView = (RecyclerView) findViewById(R.id.recyclerview_items);
        _lblEmpty = (LinearLayout) findViewById(R.id.empty_view);
        _txtButtonAdd = (TextView) findViewById(R.id.txt_button_add);
        _panelTop = (LinearLayout) findViewById(R.id.panel_top);
        _btn_save_temporary = (LinearLayout) findViewById(R.id.btn_save_temporary);
        _btn_save_submit = (LinearLayout) findViewById(R.id.btn_save_confirm);
        _btnSave = (ImageView) findViewById(R.id.btn_save);
        _btnCancel = (ImageView) findViewById(R.id.btn_cancel);
        _toolbarBack = (ImageView)findViewById(R.id.toolbar_back);
        _containerDocumentNumber = (LinearLayout) findViewById(R.id.container_document_number);
        _lbl_document_number = (TextView) findViewById(R.id.lbl_document_number);
        _btnDeliveryDate = (LinearLayout)findViewById(R.id.btn_delivery_date);
        _txtDeliveryDate = (EditText)findViewById(R.id.txt_delivery_date);

        // The bottom buttons call the same SaveTemporary, SubmitRequest and CancelRequest as the
        // menu. The toolbar back arrow uses GoBack(false), which clears the shared state and
        // returns RESULT_CANCELED.
        _btn_save_temporary.setOnClickListener(s -> SaveTemporary());
        _btn_save_submit.setOnClickListener(s -> SubmitRequest());
        _btnCancel.setOnClickListener(s -> CancelRequest());
        _toolbarBack.setOnClickListener(s -> GoBack(false));
        _btn_addProduct.setOnClickListener(s -> addOrEditeItems());
        _btnDeliveryDate.setOnClickListener(s -> showDeliveryDatePickerDialog(s));

        // The save icon asks whether to keep the request as a draft or submit it. Each of those
        // choices runs its action and then closes the dialog, and cancel only closes it.
        _btnSave.setOnClickListener(i -> {
            final Dialog attDialog = new Dialog(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
            attDialog.setContentView(R.layout.dialog_default_confirmation_save_sales_order);

            ImageView iconImage = (ImageView) attDialog.findViewById(R.id.icon_image);
            TextView textDialog = (TextView) attDialog.findViewById(R.id.text_dialog);
            TextView dialogTitle = (TextView) attDialog.findViewById(R.id.dialog_title);

            LinearLayout mBtnSave = (LinearLayout) attDialog.findViewById(R.id.lil_btn_save);
            LinearLayout mBtnSaveConfirm = (LinearLayout) attDialog.findViewById(R.id.lil_btn_save_confirm);

            LinearLayout mBtnCancel = (LinearLayout) attDialog.findViewById(R.id.lil_btn_cancel);

            iconImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_complete_job));
            dialogTitle.setText(R.string.stock_request_submit_title);
            textDialog.setText(R.string.stock_request_submit);

            mBtnSave.setOnClickListener(j -> {
                SaveTemporary();
                attDialog.dismiss();
            });

            mBtnSaveConfirm.setOnClickListener(j -> {
                SubmitRequest();
                attDialog.dismiss();
            });

            mBtnCancel.setOnClickListener(j -> {
                attDialog.dismiss();
            });
            attDialog.show();
        });

        // Both listeners return false, so the touch still reaches the views' normal handlers.
        _panelTop.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });

        _txtDescription.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });
    }

    private void InitData() {
        // Seeds the picker date with today, so a picker that was never used opens on the current
        // day.
        Calendar c = Calendar.getInstance();
        mDelYear = c.get(Calendar.YEAR);
        mDelMonth = c.get(Calendar.MONTH);
        mDelDay = c.get(Calendar.DAY_OF_MONTH);

        stockRequestSelectedItem = new ArrayList<>();
        // Starts clean even when the last screen was left with the back key, which skips GoBack.
        stockRequestObject = new JsonStockRequest();
        // The launching intent must carry the extras srId and srlStatus; with no extras, or with
        // no status, these lines throw.
        Bundle bundle = getIntent().getExtras();
        stockRequestObject.id = bundle.getString("srId");
        stockRequestObject.localStatus = bundle.getString("srlStatus");

        // A NEW request is shown at once with no server call. Any other local status starts a
        // load, and StockRequestManager then runs later from onPostSuccess_loadStockRequest.
        if(stockRequestObject.localStatus.equals("NEW")) {
            stockRequestObject.status = "NEW";
            StockRequestManager(stockRequestObject);
        }else{
            new ActivityStockRequestManage.LoadStockRequest(ActivityStockRequestManage.this).execute();
        }
    }

    /**
     * Sets up the form for one request from its localStatus. NEW gives a blank editable form,
     * UPDATED an editable stored request with Cancel shown, and SUBMITTED or CONFIRMED a read-only
     * view with the remarks shown as text and item editing hidden. Any other status only gets the
     * common fields and the list.
     */
    private void StockRequestManager(JsonStockRequest stockRequest) {

        setTitle(getResources().getString(R.string.stock_request));
        _ddStatus.setText(stockRequest.status);
        // Remarks go into both the edit box and the read-only label, and the label shows "-" when
        // they are empty. Which of the two is visible is decided in the switch below.
        _txtDescription.setText(stockRequest.remarks != null && !stockRequest.remarks.equals("") ? stockRequest.remarks : "");
        // The branch name falls back to the saved BRANCHNAME preference when the request has none,
        // as a fresh NEW request does.
        _lbl_branch_name.setText(stockRequest.branchName != null ? stockRequest.branchName : HelperPrefs.GetPref("BRANCHNAME"));
        _description_confirm.setText(stockRequest.remarks != null && !stockRequest.remarks.equals("") ? stockRequest.remarks : "-");

        switch (stockRequest.localStatus) {

            case "NEW":
                _btnSave.setVisibility(View.VISIBLE);
                _btnCancel.setVisibility(View.GONE);

                _txtButtonAdd.setText("Add Items");
                _soNo.setText("<AUTONUMBER>");
                // NEW clears any remarks set above and starts with an empty item list.
                _txtDescription.setText("");

                _ddStatus.setTextColor(getResources().getColor(R.color.black));
                _containerDocumentNumber.setVisibility(View.GONE);
                _description_confirm.setVisibility(View.GONE);

                stockRequestSelectedItem = new ArrayList<>();
                _btnDeliveryDate.setVisibility(View.VISIBLE);
                if(!HelperString.IsNullOrEmpty(stockRequest.deliveryDateText))
                    _txtDeliveryDate.setText(stockRequest.deliveryDateText);

                _txtDeliveryDate.setEnabled(true);
                break;

            case "UPDATED":
                _btnSave.setVisibility(View.VISIBLE);
                _btnCancel.setVisibility(View.VISIBLE);

                // The label depends only on whether details are null, so an empty but non-null
                // list still reads "Add / Edit".
                _txtButtonAdd.setText(stockRequest.stockRequestDetails == null ? "Add Items" : "Add / Edit");

                _soNo.setText(stockRequest.stockRequestNo);
                _ddStatus.setTextColor(getResources().getColor(R.color.black));
                _description_confirm.setVisibility(View.GONE);
                _containerDocumentNumber.setVisibility(View.GONE);

                // The list shown is the request's own details list. A return from the picker
                // replaces this reference in UpdateProducts, and prepareJsonRequest later copies
                // it back into the request.
                stockRequestSelectedItem = stockRequest.stockRequestDetails;
                _btnDeliveryDate.setVisibility(View.VISIBLE);
                if(!HelperString.IsNullOrEmpty(stockRequest.deliveryDateText))
                    _txtDeliveryDate.setText(stockRequest.deliveryDateText);

                _txtDeliveryDate.setEnabled(true);
                break;

            case "SUBMITTED":
            case "CONFIRMED":
                _btnSave.setVisibility(View.GONE);
                _btnCancel.setVisibility(View.GONE);

                _txtButtonAdd.setText(stockRequest.stockRequestDetails == null ? "Add Items" : "Add / Edit");

                _soNo.setText(stockRequest.stockRequestNo);
                _ddStatus.setTextColor(getResources().getColor(R.color.info));
                _description_confirm.setVisibility(View.VISIBLE);
                _btn_addProduct.setVisibility(View.GONE);
                _btn_addShadow.setVisibility(View.GONE);

                _txtDescription.setEnabled(false);
                _txtDescription.setTextColor(Color.BLACK);
                _txtDescription.setVisibility(View.GONE);

                // The document number row keeps its layout visibility when a number exists and is
                // hidden otherwise.
                if(!HelperString.IsNullOrEmpty(stockRequest.documentNo))
                    _lbl_document_number.setText(stockRequest.documentNo);
                else
                    _containerDocumentNumber.setVisibility(View.GONE);

                stockRequestSelectedItem = stockRequest.stockRequestDetails;
                _txtDeliveryDate.setEnabled(false);
                _btnDeliveryDate.setVisibility(View.GONE);
                // A read-only request with no stored date shows "-" rather than an empty box.
                if(stockRequest.deliveryDateText != null && !stockRequest.deliveryDateText.equals(""))
                    _txtDeliveryDate.setText(stockRequest.deliveryDateText);
                else
                    _txtDeliveryDate.setText("-");
                break;

            default:
                break;
        }

        // Runs for every status, including the ones the switch ignores.
        InitAdapter(stockRequestSelectedItem);
    }

    /**
     * Reads the selected items back from the preferences after the picker returns, clears the
     * STOCKORDERITEMS pref and redraws the list from the new reference.
     */
    private void UpdateProducts() {
        stockRequestSelectedItem = HelperPrefs.getPrefStockRequestSelectedItems();
        HelperPrefs.ClearPref("STOCKORDERITEMS");
        InitAdapter(stockRequestSelectedItem);
    }

    /**
     * Chooses between the list and the empty view from the size of ItemList, but builds the
     * adapter from stockRequestSelectedItem, which is what every caller in this class passes. A
     * null list changes neither view. Each non-empty call sets a fresh layout manager and adapter.
     */
    private void InitAdapter(List<JsonStockRequestDetails> ItemList) {
        if(ItemList != null) {
            if(ItemList.size() > 0) {
                _lblEmpty.setVisibility(View.GONE);
                _recyclerView.setVisibility(View.VISIBLE);

                _recyclerView.setLayoutManager(new LinearLayoutManager(this));
                mAdapter = new StockRequestProductReviewRecyclerViewAdapter(this, stockRequestSelectedItem);
                _recyclerView.setAdapter(mAdapter);
            } else {
                _recyclerView.setVisibility(View.GONE);
                _lblEmpty.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Saves the request as a draft with status NEW. An id equal to the all-zero GUID, which
     * prepareJsonRequest also puts in place of a null id, goes to CreateStockRequest as a POST;
     * any other id goes to UpdateStockRequest as a PUT.
     */
    private void SaveTemporary() {
        hideSoftKeyboard();

        // The request is built before validation, so the shared object already holds the form
        // values even when validate then fails and nothing is sent.
        String json = new Gson().toJson(prepareJsonRequest("NEW"));

        if (validate(Utils.RequestStatus.NEW)) {
            if(stockRequestObject.id.equals("00000000-0000-0000-0000-000000000000"))
                new ActivityStockRequestManage.CreateStockRequest(ActivityStockRequestManage.this).execute(json);
            else
                new ActivityStockRequestManage.UpdateStockRequest(ActivityStockRequestManage.this).execute(json);
        }
    }

    private void SubmitRequest() {
        hideSoftKeyboard();
        // prepareJsonRequest has to run before validate here: it copies stockRequestSelectedItem
        // into stockRequestObject.stockRequestDetails, which is the list validate checks for at
        // least one item.
        String json = new Gson().toJson(prepareJsonRequest("SUBMITTED"));

        if (validate(Utils.RequestStatus.SUBMITTED)) {
            // A request with the all-zero id is created already submitted in one POST, and
            // CreateStockRequest then picks its submit message; a stored request goes through
            // SubmitStockRequest. Any exception while starting the task is dropped.
            try {
                if (stockRequestObject.id.equals("00000000-0000-0000-0000-000000000000"))
                    new CreateStockRequest(ActivityStockRequestManage.this).execute(json);
                else
                    new SubmitStockRequest(ActivityStockRequestManage.this).execute(json);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Asks for confirmation first. Only OK starts CancelStockRequest, which sends just the id in
     * its URL and nothing from the form.
     */
    private void CancelRequest() {
        final Dialog attDialog = new Dialog(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        attDialog.setContentView(R.layout.dialog_default_confirmation_yesno);

        ImageView iconImage = (ImageView) attDialog.findViewById(R.id.icon_image);
        TextView textDialog = (TextView) attDialog.findViewById(R.id.text_dialog);
        TextView dialogTitle = (TextView) attDialog.findViewById(R.id.dialog_title);

        LinearLayout mBtnSave = (LinearLayout) attDialog.findViewById(R.id.lil_btn_ok);
        LinearLayout mBtnCancel = (LinearLayout) attDialog.findViewById(R.id.lil_btn_cancel);

        iconImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_delete_request));
        dialogTitle.setText(R.string.stock_request_delete_title);
        textDialog.setText(R.string.stock_request_delete);

        mBtnSave.setOnClickListener(i -> {
            attDialog.dismiss();
            try {
                new CancelStockRequest(ActivityStockRequestManage.this).execute();
            } catch (Exception e) {
            }
        });

        mBtnCancel.setOnClickListener(j -> {
            attDialog.dismiss();
        });
        attDialog.show();
    }

    /**
     * Passes the current list to the picker through HelperPrefs rather than the intent, then waits
     * for REQUEST_CODE in onActivityResult.
     */
    private void addOrEditeItems() {
        HelperPrefs.setPrefStockRequestSelectedItems(stockRequestSelectedItem);
        Intent intent = new Intent(this, ActivityStockRequestSelectedItems.class);
        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Returns true only when every check for the mode passes, and shows a warning toast for each
     * failed check, so SUBMITTED can show two toasts at once. NEW needs a delivery date; SUBMITTED
     * needs a date and at least one item in stockRequestObject.stockRequestDetails; any other mode
     * passes.
     */
    public boolean validate(Utils.RequestStatus mode) {
        boolean valid = false;

        switch (mode) {
            case NEW:
                if(_txtDeliveryDate.getText().length() == 0) {
                    DialogUtils.toast(context, Utils.Message.WARNING, "" + getString(R.string.please_add_delivery), 1);
                } else {
                    valid = true;
                }
                break;

            case SUBMITTED:
                boolean isProductListEmpty = false;

                // isProductListEmpty ends up true only when at least one item is present, and that
                // value becomes the result once the date check also passes.
                if(stockRequestObject.stockRequestDetails == null || stockRequestObject.stockRequestDetails.size() == 0) {
                    DialogUtils.toast(context, Utils.Message.WARNING, "" + getString(R.string.add_one_item), 1);
                    isProductListEmpty = false;
                } else {
                    isProductListEmpty = true;
                }

                if(_txtDeliveryDate.getText().length() == 0) {
                    DialogUtils.toast(context, Utils.Message.WARNING, "" + getString(R.string.please_add_delivery), 1);
                } else {
                    valid = isProductListEmpty;
                }
                break;

            default:
                valid = true;
                break;
        }
        return valid;
    }

    /**
     * Copies the form, the branch preferences and the item list into the shared stockRequestObject
     * and returns that same object, so the JSON reflects every field as it stood at the click.
     * dialogMode becomes the status sent to the server.
     */
    private JsonStockRequest prepareJsonRequest(String dialogMode) {
        if(stockRequestObject.id == null) {
            // A request without an id gets the all-zero GUID, which SaveTemporary and
            // SubmitRequest test to choose the create path.
            stockRequestObject.id = "00000000-0000-0000-0000-000000000000";
        }

        // Built from the picker fields without padding, so month index 2 and day 5 end in "-3-5",
        // unlike the padded text shown in the field.
        String delDate = mDelYear + "-" + (mDelMonth + 1) + "-" + mDelDay;

        stockRequestObject.branchId = HelperPrefs.GetPref("BRANCHID");
        stockRequestObject.branchName = HelperPrefs.GetPref("BRANCHNAME");
        stockRequestObject.stockRequestNo = _soNo.getText() + "";
        stockRequestObject.remarks = _txtDescription.getText() + "";
        stockRequestObject.status = dialogMode;
        // A date left as loaded keeps its stored text.
        if (!_txtDeliveryDate.getText().toString().equals(stockRequestObject.deliveryDateText))
            stockRequestObject.deliveryDateText = delDate;
        // deliveryDate comes from the field text, not from delDate: padded text ending "-03-05"
        // becomes "...-03-05T00:00:00", while an empty field or "-" gives an empty string.
        stockRequestObject.deliveryDate = convertDate(_txtDeliveryDate.getText().toString());
        stockRequestObject.stockRequestDetails = stockRequestSelectedItem;


        return stockRequestObject;
    }

    /**
     * Parses yyyy-MM-dd text and formats it again with a midnight time part. SimpleDateFormat is
     * lenient by default, so out-of-range parts roll over instead of failing; any parse error
     * returns an empty string.
     */
    private String convertDate(final String inputDate) {
        try {
            String outputPattern = "yyyy-MM-dd'T'HH:mm:ss";
            String inputPattern = "yyyy-MM-dd";

            SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
            SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);

            Date date = null;

            date = inputFormat.parse(inputDate);
            String outDate = outputFormat.format(date);

            return outDate;
        }
        catch (Exception e) {
            return "";
        }
    }

    /**
     * Clears the shared request and item list, then finishes with RESULT_OK when the server data
     * changed and RESULT_CANCELED otherwise, passing the launching intent back. When the activity
     * runs inside a parent, the result is set on the parent instead.
     */
    private void GoBack(boolean isNeedToLoadToServer) {
        stockRequestObject = new JsonStockRequest();
        stockRequestSelectedItem = new ArrayList<>();

        int result = !isNeedToLoadToServer ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
        if (getParent() == null) {
            setResult(result, getIntent());
        } else {
            getParent().setResult(result, getIntent());
        }
        finish();
    }

    /**
     * Does nothing when no view has focus, since there is then no window token to hide the
     * keyboard from.
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }
    //</editor-fold>


    //LOAD STOCK REQUEST
    //<editor-fold desc="LOAD STOCK REQUEST ASYNC">
    private class LoadStockRequest extends AsyncTask<String, String, String> {
        /**
         * Every task below follows the same pattern. The constructor points the static context at
         * the activity and creates the ProgressDialog, onPreExecute shows it as non-cancellable,
         * and doInBackground makes one HTTP call and reports through the activity's
         * onPostSuccess/onPostFailure methods, which switch to the UI thread. onPostExecute then
         * dismisses the dialog unless the activity is already destroyed.
         */
        HelperPrefs h = new HelperPrefs(context);
        /**
         * Built when the task is constructed, so it uses the id held at that moment; InitData sets
         * the id before it creates this task.
         */
        public final String SERVER_URL = Utils.STOCK_REQUEST_LOAD_DATA + stockRequestObject.id;
        /**
         * The token is read once per task and sent in the header as "basic " + TOKEN.
         */
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.loading) + "...";
        private ProgressDialog dialog;

        public LoadStockRequest(ActivityStockRequestManage activity) {
            ActivityStockRequestManage.context = activity;
            dialog = new ProgressDialog(ActivityStockRequestManage.context);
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
            // The isDestroyed check skips the dismiss once the activity has finished and its
            // window is gone.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Sends a GET for the request. On 200 the body is parsed as JsonStockRequest, and an
            // empty body, which Gson reads as null, counts as a failure. On any other code the
            // body is read as JsonErrorObject, with the status line text used when that parse
            // gives null. Every outcome calls a callback directly from this background thread, and
            // the task returns null.
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpResponse response;
            InputStream stream = null;

            try {
                HttpGet httpGet = new HttpGet(SERVER_URL);
                httpGet.setHeader("Authorization", "basic " + TOKEN);

                response = httpClient.execute(httpGet);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                stream = entity.getContent();
                InputStreamReader reader = new InputStreamReader(stream);
                Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == 200) {
                    JsonStockRequest lsResponse = gson.fromJson(reader, JsonStockRequest.class);
                    if (lsResponse != null)
                        onPostSuccess_loadStockRequest(lsResponse);
                    else
                        onPostFailure_loadStockRequest("Empty response");
                } else {
                    JsonErrorObject errResponse = gson.fromJson(reader, JsonErrorObject.class);
                    if (errResponse == null) {
                        errResponse = new JsonErrorObject();
                        errResponse.message = statusLine.toString();
                    }
                    onPostFailure_loadStockRequest(errResponse);
                }
            } catch (Exception e) {
                // Network and parse errors go to the String overload with the exception message; a
                // null message is shown as "null".
                onPostFailure_loadStockRequest(e.getMessage());
            } finally {
                // The stream is closed and the connection manager shut down on every path, since
                // each call makes its own client.
                try {
                    if (stream != null) stream.close();
                } catch (Exception ignored) { }
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }
    //</editor-fold>

    private void onPostSuccess_loadStockRequest(final JsonStockRequest resObj) {
        // The field is replaced on the worker thread at once; only the view setup is posted to the
        // main looper, because views may only be touched there.
        stockRequestObject = resObj;
        new Handler(Looper.getMainLooper()).post(() -> {
            // Maps the server status to localStatus. A stored NEW draft becomes UPDATED, so it
            // opens editable with Cancel shown, while SUBMITTED and CONFIRMED keep their names and
            // open read-only. Any other status leaves the form as onCreate left it.
            switch (resObj.status) {
                case "NEW":
                    resObj.localStatus = "UPDATED";
                    StockRequestManager(resObj);
                    break;

                case "SUBMITTED":
                    resObj.localStatus = "SUBMITTED";
                    StockRequestManager(resObj);
                    break;

                case "CONFIRMED":
                    resObj.localStatus = "CONFIRMED";
                    StockRequestManager(resObj);
                    break;

                default:
                    break;
            }
        });
    }

    /**
     * Both load failure paths log, toast and close the screen with RESULT_CANCELED, since there is
     * no record to show.
     */
    private void onPostFailure_loadStockRequest(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(resObj.message));
                DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.failed_load_stock_request) + ".\n" + resObj.message, Toast.LENGTH_LONG);
                GoBack(false);
            }
        });
    }

    private void onPostFailure_loadStockRequest(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "" + errorMessage);
                DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.failed_load_stock_request) + ".\n" + errorMessage, Toast.LENGTH_LONG);
                GoBack(false);
            }
        });
    }


    //CREATE STOCK REQUEST
    //<editor-fold desc="CREATE STOCK REQUEST ASYNC">
    private class CreateStockRequest extends AsyncTask<String, String, String> {
        /**
         * Sends the whole request JSON as a POST to STOCK_REQUEST_ADD; used both for draft saves
         * and for direct submits of a request with the all-zero id.
         */
        HelperPrefs h = new HelperPrefs(context);
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public String SERVER_URL, DIALOG_MSG;
        private ProgressDialog dialog;

        public CreateStockRequest(ActivityStockRequestManage activity) {
            ActivityStockRequestManage.context = activity;
            dialog = new ProgressDialog(ActivityStockRequestManage.context);
        }

        @Override
        protected void onPreExecute() {
            SERVER_URL = Utils.STOCK_REQUEST_ADD;
            DIALOG_MSG = getString(R.string.creating) + "...";

            // Reads the status that prepareJsonRequest just set to pick the success text kept in
            // msg: NEW reads as created, anything else as submitted.
            if(stockRequestObject.status.equals("NEW")) {
                msg = getString(R.string.stock_request_created);
            } else {
                msg = getString(R.string.stock_request_submit_result);
            }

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
        protected String doInBackground(String... params) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpResponse response;
            InputStream stream = null;

            try {
                HttpPost httpPost = new HttpPost(SERVER_URL);
                httpPost.setHeader("Authorization", "basic " + TOKEN);
                httpPost.setHeader(HTTP.CONTENT_TYPE, "application/json");
                // The JSON body is encoded as UTF-8 bytes and sent with a JSON content type.
                httpPost.setEntity(new ByteArrayEntity(params[0].getBytes("UTF8")));

                response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                stream = entity.getContent();
                InputStreamReader reader = new InputStreamReader(stream);
                Gson gson = new GsonBuilder().create();

                // Only status 200 counts as success, and the success body is not read.
                if (statusLine.getStatusCode() == 200) {
                    onPostSuccess_createStockRequest();
                } else {
                    JsonErrorObject errResponse = gson.fromJson(reader, JsonErrorObject.class);
                    if (errResponse == null) {
                        errResponse = new JsonErrorObject();
                        errResponse.message = statusLine.toString();
                    }
                    onPostFailure_createStockRequest(errResponse);
                }
            } catch (Exception e) {
                onPostFailure_createStockRequest(e.getMessage());
            } finally {
                try {
                    if (stream != null) stream.close();
                } catch (Exception ignored) { }
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }
    //</editor-fold>

    private void onPostSuccess_createStockRequest() {
        // Shows the message chosen in onPreExecute, then finishes with RESULT_OK after 1000 ms;
        // new Handler() binds to the main looper here because this runs inside runOnUiThread.
        runOnUiThread(() -> {
            DialogUtils.toast(context, Utils.Message.SUCCESS, msg, Toast.LENGTH_LONG);
            new Handler().postDelayed(() -> GoBack(true), 1000);
        });
    }

    /**
     * A server rejection only toasts and leaves the form open with its data, while the String
     * overload below, used when the call throws, also closes the screen with RESULT_CANCELED.
     */
    private void onPostFailure_createStockRequest(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(resObj.message));
                DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.failed_create_stock_request) + ".\n" + resObj.message, Toast.LENGTH_LONG);
            }
        });
    }

    private void onPostFailure_createStockRequest(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "" + errorMessage);
                DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.failed_create_stock_request) + ".\n" + errorMessage, Toast.LENGTH_LONG);
                GoBack(false);
            }
        });
    }


    //UPDATE STOCK REQUEST
    //<editor-fold desc="UPDATE STOCK REQUEST ASYNC">
    private class UpdateStockRequest extends AsyncTask<String, String, String> {
        /**
         * Sends the request JSON as a PUT to STOCK_REQUEST_UPDATE followed by the id; reached only
         * from SaveTemporary for an id that is not the all-zero GUID.
         */
        HelperPrefs h = new HelperPrefs(context);

        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public String SERVER_URL;
        public final String DIALOG_MSG = getString(R.string.updating) + "...";
        private ProgressDialog dialog;

        public UpdateStockRequest(ActivityStockRequestManage activity) {
            ActivityStockRequestManage.context = activity;
            dialog = new ProgressDialog(ActivityStockRequestManage.context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            // The URL is built in onPreExecute, on the UI thread just before the call, so it uses
            // the id current at execute time.
            SERVER_URL = Utils.STOCK_REQUEST_UPDATE + stockRequestObject.id;
            JsonStockRequest obj = stockRequestObject;
        }

        @Override
        protected void onPostExecute(final String result) {
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpResponse response;
            InputStream stream = null;

            try {
                HttpPut httpPut = new HttpPut(SERVER_URL);

                httpPut.setHeader("Authorization", "basic " + TOKEN);
                httpPut.setHeader(HTTP.CONTENT_TYPE, "application/json");
                httpPut.setEntity(new ByteArrayEntity(params[0].getBytes("UTF8")));

                response = httpClient.execute(httpPut);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                stream = entity.getContent();
                InputStreamReader reader = new InputStreamReader(stream);
                Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == 200) {
                    onPostSuccess_updateStockRequest();
                } else {
                    JsonErrorObject errResponse = gson.fromJson(reader, JsonErrorObject.class);
                    if (errResponse == null) {
                        errResponse = new JsonErrorObject();
                        errResponse.message = statusLine.toString();
                    }
                    onPostFailure_updateStockRequest(errResponse);
                }
            } catch (Exception e) {
                onPostFailure_updateStockRequest(e.getMessage());
            } finally {
                try {
                    if (stream != null) stream.close();
                } catch (Exception ignored) { }
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }
    //</editor-fold>

    private void onPostSuccess_updateStockRequest() {
        // Follows the create success path, but with a fixed "updated" message.
        runOnUiThread(() -> {
            DialogUtils.toast(context, Utils.Message.SUCCESS, "" + getString(R.string.stock_request_updated), Toast.LENGTH_LONG);
            new Handler().postDelayed(() -> GoBack(true), 1000);
        });
    }

    /**
     * As with create, a server rejection keeps the screen open, while a thrown error, handled
     * below, also closes it.
     */
    private void onPostFailure_updateStockRequest(final JsonErrorObject resObj) {
        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(resObj.message));
            DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.failed_update_stock_request) + ".\n" + resObj.message, Toast.LENGTH_LONG);
        });
    }

    private void onPostFailure_updateStockRequest(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "" + errorMessage);
                DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.failed_update_stock_request) + ".\n" + errorMessage, Toast.LENGTH_LONG);
                GoBack(false);
            }
        });
    }


    //SUBMIT STOCK REQUEST
    //<editor-fold desc="SUBMIT STOCK REQUEST ASYNC">
    private class SubmitStockRequest extends AsyncTask<String, String, String> {
        /**
         * Sends the request JSON as a PUT to STOCK_REQUEST_SUBMIT followed by the id; the body
         * already carries status SUBMITTED from prepareJsonRequest.
         */
        HelperPrefs h = new HelperPrefs(context);
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public String SERVER_URL;
        /**
         * The progress text is a literal, not a string resource, so it does not follow the app
         * locale.
         */
        public final String DIALOG_MSG = "Completing...";
        private ProgressDialog dialog;

        public SubmitStockRequest(ActivityStockRequestManage activity) {
            ActivityStockRequestManage.context = activity;
            dialog = new ProgressDialog(ActivityStockRequestManage.context);
        }

        @Override
        protected void onPreExecute() {
            SERVER_URL = Utils.STOCK_REQUEST_SUBMIT + stockRequestObject.id;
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
        protected String doInBackground(String... params) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpResponse response;
            InputStream stream = null;

            try {
                HttpPut httpPut = new HttpPut(SERVER_URL);
                httpPut.setHeader("Authorization", "basic " + TOKEN);
                httpPut.setHeader(HTTP.CONTENT_TYPE, "application/json");
                httpPut.setEntity(new ByteArrayEntity(params[0].getBytes("UTF8")));
                response = httpClient.execute(httpPut);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                stream = entity.getContent();
                InputStreamReader reader = new InputStreamReader(stream);
                Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == 200) {
                    onPostSuccess_submitStockRequest();
                } else {
                    JsonErrorObject errResponse = gson.fromJson(reader, JsonErrorObject.class);
                    if (errResponse == null) {
                        errResponse = new JsonErrorObject();
                        errResponse.message = statusLine.toString();
                    }
                    onPostFailure_submitStockRequest(errResponse);
                }
            } catch (Exception e) {
                onPostFailure_submitStockRequest(e.getMessage());
            } finally {
                try {
                    if (stream != null) stream.close();
                } catch (Exception ignored) { }
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }
    //</editor-fold>

    private void onPostSuccess_submitStockRequest() {
        runOnUiThread(() -> {
            DialogUtils.toast(context, Utils.Message.SUCCESS, "" + getString(R.string.stock_request_submit_result), Toast.LENGTH_LONG);
            // Finishes with RESULT_OK one second after the toast, as create and update do.
            new Handler().postDelayed(() -> GoBack(true), 1000);
        });
    }

    /**
     * Submit failures reuse the update failure text; a server rejection keeps the form open, and a
     * thrown error closes it.
     */
    private void onPostFailure_submitStockRequest(final JsonErrorObject resObj) {
        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(resObj.message));
            DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.failed_update_stock_request) + ".\n" + resObj.message, Toast.LENGTH_LONG);
        });
    }

    private void onPostFailure_submitStockRequest(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "" + errorMessage);
                DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.failed_update_stock_request) + ".\n" + errorMessage, Toast.LENGTH_LONG);
                GoBack(false);
            }
        });
    }


    //CANCEL STOCK REQUEST
    //<editor-fold desc="CANCEL STOCK REQUEST ASYNC">
    private class CancelStockRequest extends AsyncTask<String, String, String> {
        /**
         * Sends a PUT with no body to STOCK_REQUEST_CANCEL followed by the id, so form edits are
         * not sent.
         */
        HelperPrefs h = new HelperPrefs(context);

        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public String SERVER_URL;
        public final String DIALOG_MSG = getString(R.string.cancelling) + "...";
        private ProgressDialog dialog;

        public CancelStockRequest(ActivityStockRequestManage activity) {
            ActivityStockRequestManage.context = activity;
            dialog = new ProgressDialog(ActivityStockRequestManage.context);
        }

        @Override
        protected void onPreExecute() {
            SERVER_URL = Utils.STOCK_REQUEST_CANCEL + stockRequestObject.id;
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
        protected String doInBackground(String... params) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpResponse response;
            InputStream stream = null;

            try {
                HttpPut httpPut = new HttpPut(SERVER_URL);

                httpPut.setHeader("Authorization", "basic " + TOKEN);
                httpPut.setHeader(HTTP.CONTENT_TYPE, "application/json");
                response = httpClient.execute(httpPut);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                stream = entity.getContent();
                InputStreamReader reader = new InputStreamReader(stream);
                Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == 200) {
                    onPostSuccess_cancelStockRequest();
                } else {
                    JsonErrorObject errResponse = gson.fromJson(reader, JsonErrorObject.class);
                    if (errResponse == null) {
                        errResponse = new JsonErrorObject();
                        errResponse.message = statusLine.toString();
                    }
                    onPostFailure_cancelStockRequest(errResponse);
                }
            } catch (Exception e) {
                onPostFailure_cancelStockRequest(e.getMessage());
            } finally {
                try {
                    if (stream != null) stream.close();
                } catch (Exception ignored) { }
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }
    //</editor-fold>

    private void onPostSuccess_cancelStockRequest() {
        runOnUiThread(() -> {
            DialogUtils.toast(context, Utils.Message.SUCCESS, "" + getString(R.string.stock_request_delete_result), Toast.LENGTH_LONG);
            new Handler().postDelayed(() -> GoBack(true), 1000);
        });
    }

    /**
     * Unlike create, update and submit, both cancel failure paths close the screen with
     * RESULT_CANCELED.
     */
    private void onPostFailure_cancelStockRequest(final JsonErrorObject resObj) {
        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(resObj.message));
            DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.failed_cancel_stock_request) + ".\n" + resObj.message, Toast.LENGTH_LONG);
            GoBack(false);
        });
    }

    private void onPostFailure_cancelStockRequest(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "" + errorMessage);
                DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.failed_cancel_stock_request) + ".\n" + errorMessage, Toast.LENGTH_LONG);
                GoBack(false);
            }
        });
    }


    /**
     * Success text chosen in CreateStockRequest.onPreExecute and read by
     * onPostSuccess_createStockRequest; one field per activity, so only the latest create task's
     * choice is kept.
     */
    private String msg;



    //DELIVERY DATE
    //<editor-fold desc="DELIVERY DATE">
    public static class DeliveryDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        /**
         * The fragment is static, as the framework needs to recreate it, so it shares the date
         * with the activity only through the static mDel fields. The dialog opens on the stored
         * date and shows the calendar instead of spinners.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int theme = android.R.style.Theme_DeviceDefault_Light_Dialog;

            final DatePickerDialog datepickerdialog = new DatePickerDialog(getActivity(), theme, this, mDelYear, mDelMonth, mDelDay);
            datepickerdialog.setTitle("Select Delivery Date");
            datepickerdialog.getDatePicker().setSpinnersShown(false);
            datepickerdialog.getDatePicker().setCalendarViewShown(true);

            return datepickerdialog;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Looks up the field in whichever activity hosts the fragment, so that layout must
            // contain txt_delivery_date.
            EditText txtDeliveryDate = (EditText) getActivity().findViewById(R.id.txt_delivery_date);

            mDelDay = day;
            mDelMonth = month;
            mDelYear = year;
            // Pads month and day to two digits and adds one to the month because DatePicker months
            // start at zero, so index 0 becomes "01".
            mDeliveryDate = String.valueOf(year) + "-" + String.format("%02d", Integer.parseInt(String.valueOf(month + 1))) + "-" + String.format("%02d", Integer.parseInt(String.valueOf(day)));
            txtDeliveryDate.setText(mDeliveryDate);
            ActivitySalesOrderManage.salesOrderObject.deliveryDate = mDeliveryDate;
            ActivitySalesOrderManage.salesOrderObject.deliveryDateText = mDeliveryDate;
        }
    }

    /**
     * Called by the delivery date button; getFragmentManager is used because
     * DeliveryDatePickerFragment extends the framework android.app.DialogFragment.
     */
    public void showDeliveryDatePickerDialog(View v) {
        DeliveryDatePickerFragment newFragment = new DeliveryDatePickerFragment();
        newFragment.show(getFragmentManager(), "deliveryDatePicker");
    }
    //</editor-fold>
}
