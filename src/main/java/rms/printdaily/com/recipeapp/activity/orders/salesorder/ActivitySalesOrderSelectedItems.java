/*
 * Shows a sales order's chosen line items, read from shared preferences, in a searchable list
 * where a swipe offers delete with undo. The adapter holds the working list, and saveChanges
 * writes it back to preferences before the screen is left or the item selector is opened. The
 * selector returns a JSON array of items, which is posted with the debtor id on a background task.
 * The server's reply then replaces the list through populateItems on the UI thread. Back and
 * toolbar-up both save, then finish with RESULT_OK.
 */
package rms.printdaily.com.recipeapp.activity.orders.salesorder;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.SalesOrderSelectedItemRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.helper.HelperString;
import rms.printdaily.com.recipeapp.helper.SwipeHelper;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonRefreshSalesOrderDetailsObject;
import rms.printdaily.com.recipeapp.object.JsonSalesOrderDetailsObject;
import rms.printdaily.com.recipeapp.utility.DialogUtils;
import rms.printdaily.com.recipeapp.utility.Utils;

public class ActivitySalesOrderSelectedItems extends AppCompatActivity implements SearchView.OnQueryTextListener {
    private static final String TAG = "SalesOrderSelectedList";

    CoordinatorLayout container;
    LinearLayout lblEmpty;
    TextView lblSoNo;

    /**
     * Working list: loaded from preferences, replaced by server refreshes, and reassigned from the
     * adapter on every save.
     */
    List<JsonSalesOrderDetailsObject> mDataset = null;
    /**
     * Points at the same list object as mDataset after InitData; it is not a copy.
     */
    List<JsonSalesOrderDetailsObject> mDatasetSpare = null;
    List<JsonSalesOrderDetailsObject> mDatasetupdate = null;
    /**
     * One request object reused for every refresh; its item list and debtor filter are overwritten
     * before each post.
     */
    JsonRefreshSalesOrderDetailsObject mRefreshSaleOrder = new JsonRefreshSalesOrderDetailsObject();

    RecyclerView mRecyclerView = null;
    SalesOrderSelectedItemRecyclerViewAdapter mAdapter = null;
    LinearLayout _bttn_add_items;

    String mSoNo = "";
    String mStatus = "";
    /**
     * Taken from the launching intent's extras and sent both to the item selector and in the
     * refresh filter.
     */
    String mDebtorId=null;

    /**
     * Static and shared with the inner request task: onCreate sets the application context, and
     * the task constructor replaces it with this activity so the progress dialog gets an activity
     * context.
     */
    private static Context context;
    private int currentApiVersion;
    private int flags;
    /**
     * Request code for the item selector; onActivityResult acts only on this code with RESULT_OK.
     */
    private static final int REQUEST_CODE_RM = 1;

    /**
     * Runs at construction, before any lifecycle callback, so it happens ahead of onCreate.
     */
    public ActivitySalesOrderSelectedItems() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getApplicationContext();

        // Order matters: SetFullScreen requests the window feature and calls setContentView, so
        // the views that InitControls looks up exist. InitData needs lblSoNo and the RecyclerView,
        // and swipeDelete attaches to that RecyclerView.
        SetFullScreen();
        InitControls();
        InitData();
        swipeDelete();
    }

    @Override
    protected void onDestroy() {
        // Drops the static reference back to the application context so it does not keep pointing
        // at this destroyed activity.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }


    //region Keyboard
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Hides the keyboard when a touch lifts or moves outside the focused EditText; the event
        // is always passed on afterwards.
        View v = getCurrentFocus();
        if (v != null) {
            if ((ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) && v instanceof EditText && !v.getClass().getName().startsWith("android.webkit.")) {
                int scrcoords[] = new int[2];
                v.getLocationOnScreen(scrcoords);
                // Converts the raw screen point into the field's parent coordinates. For example,
                // a field at screen x 100 with left 20, touched at raw x 50, gives 50 + 20 - 100 =
                // -30, which is left of 20, so the keyboard is hidden.
                float x = ev.getRawX() + v.getLeft() - scrcoords[0];
                float y = ev.getRawY() + v.getTop() - scrcoords[1];
                if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) {
                    ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                            (this.getWindow().getDecorView().getApplicationWindowToken()), 0);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }
    //endregion

    //region Activity Override Methods
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == REQUEST_CODE_RM) && (resultCode == RESULT_OK)) {
            // A cancelled selector, or any other result, leaves the current list untouched.
            updateSalesOrderDetailsInfo(data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Does not call super; goBack finishes the activity itself after the list has been saved.
        saveChanges();

        goBack();
    }
    //endregion

    //region Menu Override Methods
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sales_order_selected_list, menu);
        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Search text is routed to onQueryTextSubmit and onQueryTextChange below.
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_search) {
            // The search item works through its action view, so a tap is simply consumed here.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    //endregion

    /**
     * Set fullscreen view
     */
    private void SetFullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // setContentView must come after requestWindowFeature, which only takes effect before
        // content is set.
        setContentView(R.layout.activity_sales_order_selected_list);

        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);

            // Re-apply the fullscreen flags whenever the system bars become visible again
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Re-applies the immersive flags only when the fullscreen bit has been
                    // cleared, i.e. once the bars have reappeared.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });
        }
    }

    private void InitControls() {
        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolBar.setNavigationOnClickListener(v -> {
            saveChanges();

            goBack();
        });

        //Setup list
        mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        // At this point the static context still holds the application context set in onCreate.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        //Setup misc views
        container = (CoordinatorLayout)findViewById(R.id.parent);
        lblSoNo = (TextView)findViewById(R.id.lbl_so_no);
        lblEmpty = (LinearLayout)findViewById(R.id.empty_view);
        _bttn_add_items = (LinearLayout) findViewById(R.id.add_items);
        _bttn_add_items.setOnClickListener(v ->addItem());
    }

    private void addItem() {
        // Saves first so deletions made in the adapter are part of what the selector receives
        // through preferences.
        saveChanges();

        // Every current item is flagged isSelected before the list is written back to preferences.
        for (JsonSalesOrderDetailsObject item : mDataset) {
            item.isSelected = true;
        }

        HelperPrefs.setPrefSalesOrderSelectedItems(mDataset);

        Intent intent = new Intent(ActivitySalesOrderSelectedItems.this, ActivitySalesOrderItemSelector.class);
        Bundle bundle = new Bundle();
        // The extra is added only for a non-empty debtor id; otherwise an empty bundle is sent.
        if (!HelperString.IsNullOrEmpty(mDebtorId)) {
            bundle.putString("debtorId", mDebtorId);
        }
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_CODE_RM);
    }

    private void InitData() {
        //Retrieve data
        mDebtorId = getIntent().getExtras().getString("debtorId");

        mDataset = HelperPrefs.getPrefSalesOrderSelectedItems();
        mDatasetSpare = mDataset;

        setTitle(getResources().getString(R.string.sales_order_items));

        // mSoNo is initialised to "" and not reassigned here, so the label receives that value.
        if (mSoNo != null && !mSoNo.equals("<AUTONUMBER>")) {
            lblSoNo.setText(mSoNo);
        }

        initAdapter();
    }

    private void swipeDelete() {
        try {
            // The helper attaches itself to the RecyclerView in its constructor, so no reference
            // to it is kept. Any exception is swallowed, leaving the list without swipe actions.
            SwipeHelper swipeHelper = new SwipeHelper(this, mRecyclerView) {
                @Override
                public void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons) {
                    underlayButtons.add(new SwipeHelper.UnderlayButton(
                            "Delete",
                            0,
                            getResources().getColor(R.color.error),
                            pos -> deleteItem(pos)
                    ));
                }
            };
        } catch (Exception e) {
            //Do Nothing
        }
    }

    private void deleteItem(int pos) {
        final Dialog dialog = new Dialog(ActivitySalesOrderSelectedItems.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        dialog.setContentView(R.layout.dialog_default_confirmation_yesno);

        ImageView iconImage = (ImageView) dialog.findViewById(R.id.icon_image);
        TextView dialogText = (TextView) dialog.findViewById(R.id.text_dialog);
        TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        LinearLayout btnYes = (LinearLayout) dialog.findViewById(R.id.lil_btn_ok);
        LinearLayout btnNo = (LinearLayout) dialog.findViewById(R.id.lil_btn_cancel);

        iconImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_delete_request));
        dialogTitle.setText(R.string.delete_item_title);
        dialogText.setText(R.string.delete_item);
        btnYes.setOnClickListener(v -> {
            dialog.dismiss();

            // The item is fetched before removal so undo can reinsert that same object at its old
            // position. Failures, such as a position no longer in the adapter, are silently
            // ignored.
            try {
                // get the deleted item
                JsonSalesOrderDetailsObject deletedItem = mAdapter.getItem(pos);

                // remove the item
                mAdapter.removeItem(pos);

                Snackbar snackbar = Snackbar.make(container, deletedItem.productName + " was deleted.", Snackbar.LENGTH_LONG);
                snackbar.setAction("UNDO", v1 -> {
                    // undo is selected, restore the deleted item
                    mAdapter.restoreItem(deletedItem, pos);
                });
                snackbar.setActionTextColor(Color.WHITE);
                snackbar.show();
            } catch (Exception e) {
                //Do Nothing
            }
        });
        btnNo.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void saveChanges() {
        // With no adapter, which happens when the list was empty at setup, the stored preferences
        // are left as they were.
        if (mAdapter != null) {
            //Store items in shared preference
            mDataset = mAdapter.getItems();
            HelperPrefs.setPrefSalesOrderSelectedItems(mDataset);
        }
    }

    private void goBack() {
        hideSoftKeyboard();

        Intent returnIntent = new Intent();
        // Always reports RESULT_OK, with no extras, to the caller.
        setResult(RESULT_OK, returnIntent);

        finish();
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager =
                (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (this.getCurrentFocus() != null)
            inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
    }

    private void updateSalesOrderDetailsInfo(Intent data) {
        // Expects a JSON array of items under "selectedItems".
        String selectedItemsJson = data.getStringExtra("selectedItems");

        Gson gson = new Gson();

        if(selectedItemsJson !=null){

            // Arrays.asList returns a fixed-size list backed by the parsed array.
            mDatasetupdate = Arrays.asList(gson.fromJson(selectedItemsJson, JsonSalesOrderDetailsObject[].class));
            mRefreshSaleOrder.salesorderitem =mDatasetupdate;
            mRefreshSaleOrder.filter.debtorId=mDebtorId;
            // The request posts the whole refresh object as JSON; the list is replaced only when
            // the server answers with status 200.
            new RefreshSalesOrderProductRequest(this).execute(gson.toJson(mRefreshSaleOrder));

        }else{

            // Without returned items, only mDataset is reloaded from preferences; the adapter is
            // not rebuilt here.
            mDataset = HelperPrefs.getPrefSalesOrderSelectedItems();

        }


    }

    private void populateItems(List<JsonSalesOrderDetailsObject> items) {
        mDataset = items;

        initAdapter();
    }

    private void initAdapter() {
        // A null or empty list shows the empty view and keeps whatever adapter was set before, so
        // mAdapter may still hold older items.
        if (mDataset != null && mDataset.size() > 0) {
            lblEmpty.setVisibility(View.GONE);

            // create an Object for Adapter
            mAdapter = new SalesOrderSelectedItemRecyclerViewAdapter(
                    mDataset,
                    context,
                    !mStatus.equals("NEW"),
                    (suggestedItem, position) -> {
                    });

            // set the adapter object to the Recyclerview
            mRecyclerView.setAdapter(mAdapter);
        } else {
            lblEmpty.setVisibility(View.VISIBLE);
        }
    }

    private void onPostSuccess(List<JsonSalesOrderDetailsObject> updatedItems) {
        // Called from doInBackground on a worker thread, so the list rebuild is posted to the UI
        // thread.
        runOnUiThread(() -> populateItems(updatedItems));
    }

    /**
     * Server-side failure: the message is either from the error body or the HTTP status line.
     */
    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(resObj.message));

            //Show error
            DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.failed_refresh_sales_order_list) + ".\n" + resObj.message,Toast.LENGTH_LONG);
        });
    }

    /**
     * Transport or parsing failure: carries the exception message, or its toString when the
     * message is null.
     */
    private void onPostFailure(final String RESPONSE) {
        runOnUiThread(() -> {
            Log.e(TAG, RESPONSE);

            //Show error
            DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.failed_refresh_sales_order_list) + ".\n" + RESPONSE,Toast.LENGTH_LONG);
        });
    }

    /**
     * Posts the selected items to the server to refresh their sales order details
     */
    private class RefreshSalesOrderProductRequest extends AsyncTask<String, String, String> {
        /**
         * TOKEN is read from preferences once, when the task object is created.
         */
        HelperPrefs helper = new HelperPrefs(context);
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public String SERVER_URL;
        public String DIALOG_MSG;

        private ProgressDialog dialog;

        public RefreshSalesOrderProductRequest(ActivitySalesOrderSelectedItems activity) {
            // Assigns the outer activity's static context field, which onDestroy later resets.
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            // URL and message are set just before the dialog is shown; doInBackground reads
            // SERVER_URL afterwards.
            SERVER_URL = Utils.SALES_ORDER_REFRESH_PRODUCT;
            DIALOG_MSG = "Refreshing Sales Order...";

            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            // The result is always null; only the dialog is closed here, and only if the activity
            // is still alive, since results are delivered earlier through onPostSuccess and
            // onPostFailure.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            InputStream contentStream = null;
            try {
                HttpPost httpRequest = new HttpPost(SERVER_URL);

                httpRequest.setHeader("Authorization", "basic " + TOKEN);
                httpRequest.setHeader("Content-Type", "application/json");

                // Post Data
                httpRequest.setEntity(new ByteArrayEntity(params[0].getBytes("UTF8")));

                // Make call to server
                HttpResponse httpResponse = httpClient.execute(httpRequest);
                HttpEntity entity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();
                contentStream = entity.getContent();
                InputStreamReader readerStream = new InputStreamReader(contentStream);
                Gson gson = new GsonBuilder().create();

                // Only status 200 is treated as success; any other code is parsed as an error
                // object.
                if (statusLine.getStatusCode() == 200) {
                    List<JsonSalesOrderDetailsObject> salesOrderDetailsObjectList = Arrays.asList(gson.fromJson(readerStream, JsonSalesOrderDetailsObject[].class));

                    onPostSuccess(salesOrderDetailsObjectList);
                }
                else {
                    JsonErrorObject jsonErrorObject = gson.fromJson(readerStream, JsonErrorObject.class);
                    // Gson returns null for an empty body, so a blank object is made and the
                    // status line fills in a missing message, e.g. "HTTP/1.1 500 Internal Server
                    // Error".
                    if (jsonErrorObject == null) jsonErrorObject = new JsonErrorObject();
                    if (jsonErrorObject.message == null) jsonErrorObject.message = statusLine.toString();

                    onPostFailure(jsonErrorObject);
                }

            } catch (Exception ex) {
                // Any exception, including a malformed success body, is reported through the
                // string overload.
                onPostFailure(ex.getMessage() != null ? ex.getMessage() : ex.toString());
            } finally {
                try {
                    // Closes the response stream and shuts down the client on every path, success
                    // or failure.
                    if (contentStream != null) contentStream.close();
                } catch (IOException ignored) {
                }
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // No adapter exists while the list is empty
        if (mAdapter != null) {
            // The adapter exists only once a non-empty list has been shown, hence the null check.
            mAdapter.getFilter().filter(query);
        }

        // Returning false leaves the SearchView's default handling in place after filtering.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (mAdapter != null) {
            // Filters on every keystroke, so the list narrows as the user types.
            mAdapter.getFilter().filter(newText);
        }

        return false;
    }
}
