/*
 * Lets the user pick products for a sales order and returns the chosen ones as JSON to the calling
 * activity. onCreate runs SetFullScreen, InitControls and InitData in that order, because the
 * layout is inflated in the first and the views are looked up in the second. InitData reads the
 * "debtorId" extra and loads the previously chosen items from preferences. LoadInitialData then
 * either reuses a product list cached in preferences or fetches one through LoadItemsRequest. Each
 * of these paths ends in prepareAdapter, which marks the chosen rows and builds the list adapter.
 * Tapping rows toggles items in mDataselected, which SaveChanges serialises into the result.
 */
package rms.printdaily.com.recipeapp.activity.orders.salesorder;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.SalesOrderItemsSelectorRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonSalesOrderDetailsObject;
import rms.printdaily.com.recipeapp.utility.DialogUtils;
import rms.printdaily.com.recipeapp.utility.Utils;

public  class ActivitySalesOrderItemSelector  extends AppCompatActivity implements SalesOrderItemsSelectorRecyclerViewAdapter.OnItemClickListener
{

private static final String TAG =  "SOProductList";

    public ActivitySalesOrderItemSelector()
    {
        // Runs at construction time, before onCreate and before any layout is inflated.
        HelperLocale.updateConfig(this);
    }

    /**
     * Static and shared with LoadItemsRequest. onCreate sets it to the application context; the
     * request constructor replaces it with this activity, so the progress dialog and toasts use
     * the activity. onDestroy puts the application context back if the field still points at this
     * activity.
     */
    private static Context context;

    RecyclerView mRecyclerView = null;
    SalesOrderItemsSelectorRecyclerViewAdapter mAdapter = null;

    /**
     * mDataset is the full product list given to the adapter. mDataselected holds the products
     * toggled on and is what SaveChanges returns.
     */
    List<JsonSalesOrderDetailsObject> mDataset = new ArrayList<>();
    List<JsonSalesOrderDetailsObject>  mDataselected = new ArrayList<>();

    /**
     * Items chosen in an earlier session, read from preferences; only the first prepareAdapter
     * pass uses them to restore selection, quantity and remarks.
     */
    List<JsonSalesOrderDetailsObject>  mDataSpare = new ArrayList<>();


    @Override
    public void onBackPressed() {
        GoBack();
    }

    // Hide the keyboard when the touch lands outside the focused text field.
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
            View view = getCurrentFocus();
            if (view != null
                    && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE)
                    && view instanceof EditText
                    && !view.getClass().getName().startsWith("android.webkit."))
            {
                int scrcoords[] = new int[2];
                view.getLocationOnScreen(scrcoords);
                // Converts the raw screen touch into the focused view's parent coordinates so it
                // can be compared with getLeft/getRight. Example: view on screen at x 100 with
                // left 20, touch at raw x 90 gives 90 + 20 - 100 = 10, which is left of 20, so the
                // keyboard is hidden.
                float x = event.getRawX() + view.getLeft() - scrcoords[0];
                float y = event.getRawY() + view.getTop() - scrcoords[1];
                if (x < view.getLeft() || x > view.getRight() || y < view.getTop() || y > view.getBottom())
                {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);
                }
            }
             // The event is always passed on, so hiding the keyboard never swallows the touch.
             return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sales_order_item_selector, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_search) {
            // The search action is consumed with no effect; filtering is driven by the text
            // field's watcher in InitData.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before InitControls, which builds the layout manager from this context.
        context = this.getApplicationContext();

        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    protected void onDestroy() {
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    private  void SetFullScreen()
    {
        //FOR FULL SCREEN MODE
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature has to come before setContentView, which is why the layout is
        // inflated here rather than in onCreate.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_sales_order_item_selector);

        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        // Kept in a field so the visibility listener below can re-apply the same flags later.
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        // The immersive flag exists only from API 19, so older devices keep just the window's
        // fullscreen flag.
        if(currentapiVersion >= 19){
            getWindow().getDecorView().setSystemUiVisibility(flags);

            // Re-apply the flags whenever the system bars become visible again.
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // A cleared fullscreen bit means the system bars were shown (for example by a
                    // swipe), so the flags are applied again to hide them.
                    if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0){
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });

        }
    }

    Animation animation ;
    CoordinatorLayout container ;

    private int flags;
    private void InitControls()
    {
        // Starts each screen with an empty selection; prepareAdapter refills it from the saved
        // items.
        mDataselected.clear();

        mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        // Played on the counter each time a row is toggled.
        animation = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        container = (CoordinatorLayout) findViewById(R.id.parent);

        _bttn_add_items  = (LinearLayout) findViewById(R.id.add_items);
        _bbtn_back = (ImageView) findViewById(R.id.toolbar_back);
        _btn_save = (LinearLayout) findViewById(R.id.toolbar_save);
        _floating_go_top  = (FloatingActionButton) findViewById(R.id.floating_go_top);
        _counter = (TextView) findViewById(R.id.itemCounter);
        _textSearch = (EditText) findViewById(R.id.text_search);
    }

    public void searchItem(String keyword)
    {
        if (mAdapter != null) {
            // Before the product list has loaded there is no adapter, so typing filters nothing.
            mAdapter.getFilter().filter(keyword);
        }
    }

    LinearLayout _bttn_add_items ;

    ImageView _bbtn_back ;
    LinearLayout _btn_save ;
    FloatingActionButton _floating_go_top ;
    TextView _counter;
    EditText _textSearch;

    @Override
    public void onItemClick(JsonSalesOrderDetailsObject jModel, int pos )
    {

        // Toggles membership using List.contains, so matching follows the item class's equals.
        // Example: with two items chosen, tapping one of them removes it and the counter shows 1.
        if(mDataselected.contains(jModel) ==false) {
            mDataselected.add(jModel);
        } else {
            mDataselected.remove(jModel);
        }

        hideSoftKeyboard();

        _counter.startAnimation(animation);
        _counter.setText(Integer.toString(mDataselected.size()));
     }

    String mDebtorId =null;

    private void InitData()
    {
        // mDebtorId can be null; it is then sent as null in the request body and stored as the
        // cached debtor id.
        mDebtorId = this.getIntent().getExtras().getString( "debtorId"  );

        this.setTitle(getResources().getString(R.string.sales_order_items) );

        _btn_save.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {

                SaveChanges();
            }
        });

        _bbtn_back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                GoBack();
            }
        });

        _floating_go_top.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {

                mRecyclerView.smoothScrollToPosition(0);
            }
        });

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled (RecyclerView recyclerView, int dx, int dy)
            {
                // Scrolling down hides the go-to-top button 3000 ms later, while scrolling up
                // shows it at once. Every onScrolled call posts its own delayed hide.
                if (dy > 0)
                {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            _floating_go_top.setVisibility(View.GONE);
                        }
                    }, 3000);

                }
                else if (dy < 0)
                {
                    _floating_go_top.setVisibility(View.VISIBLE);

                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                // When scrolling stops, the button is hidden after the same 3000 ms delay.
                if (newState == RecyclerView.SCROLL_STATE_IDLE)
                {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            _floating_go_top.setVisibility(View.GONE);
                        }
                    }, 3000);
                }
            }
        });


        // Loaded before the product list so the first prepareAdapter pass can restore the earlier
        // selection. listSelector marks that first pass.
        mDataSpare = HelperPrefs.getPrefSalesOrderSelectedItems();
        listSelector = true;

        _textSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                return;
            }
            @Override
            public void afterTextChanged(final Editable s) {
                // afterTextChanged already runs on the UI thread, so each edit filters the adapter
                // right away with the full current text.
                makeDelay.removeCallbacksAndMessages(null);
                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        searchItem(s.toString());
                    }
                } );
            }
        });

        LoadInitialData();
    }

    Handler makeDelay = new Handler();

    /**
     * True until a first prepareAdapter pass runs with a non-null saved list; if that list is null
     * the flag stays true and the counter is not updated.
     */
    Boolean listSelector  = true;
    private void prepareAdapter()
    {
        if(listSelector == true)
        {
            if (mDataSpare != null && mDataset != null)
            {
                // Compares each product with every saved item by productCode. A match copies
                // quantity and remarks, selects the product and stops the scan. Each non-matching
                // saved item seen first resets quantity to 1.00 and remarks to empty. Example:
                // saved [B], list [A, B]: A gets 1.00 and "" and stays unselected, B takes the
                // saved values, and the counter shows 1. With an empty saved list the inner loop
                // never runs, so loaded values stay untouched.
                for (JsonSalesOrderDetailsObject obj : mDataset)
                { // get the original list
                    for(JsonSalesOrderDetailsObject spare : mDataSpare )
                    {// check in spare list

                        if (obj.productCode.equals(spare.productCode))
                        {
                            obj.isSelected = true;
                            obj.quantity = spare.quantity;
                            obj.remarks = spare.remarks;
                            mDataselected.add(obj);
                          break;
                        }
                        else
                        {
                            obj.quantity =  1.00;
                            obj.remarks = "";
                        }
                    }

                }

                listSelector = false;
                _counter.setText(Integer.toString(mDataselected.size()));

            }
        }
        else
        {
            // Later passes only set isSelected on products whose productCode matches something
            // already in mDataselected; quantities and remarks are left as they are.
            if (mDataset != null && mDataselected != null)
            {
                for (JsonSalesOrderDetailsObject obj : mDataset)
                { // get the original list
                    for(JsonSalesOrderDetailsObject spare : mDataselected )
                    { // get the previous in selected
                        if (obj.productCode.equals(spare.productCode))
                        { // if new list selected item matched to previous
                            obj.isSelected = true;
                            break;
                        }
                    }

                }
            }
        }

        // Always builds a new adapter, so a filter typed earlier is not carried over.
        InitAdapter();
    }

    private void InitAdapter()
    {
        if(mDataset != null)
        {
            mAdapter = new SalesOrderItemsSelectorRecyclerViewAdapter(this, mDataset);
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Does nothing when no view has focus, since the keyboard is hidden through the focused
        // view's window token.
        if(getCurrentFocus() != null)
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

    }

    private void SaveChanges() {
        hideSoftKeyboard();

        Gson gson = new Gson();
        Intent returnIntent = new Intent();
        // The caller receives the selection as a Gson JSON array under "selectedItems", including
        // each item's quantity and remarks.
        returnIntent.putExtra("selectedItems", gson.toJson(mDataselected));
        setResult(Activity.RESULT_OK, returnIntent);
        finish();

    }

    private void GoBack() {

        hideSoftKeyboard();

        // Finishes without setResult, so the caller gets RESULT_CANCELED and no items.
        finish();

    }

     private void LoadInitialData()
    {
        // "SO_DEBTOR_ID" records which debtor the cached "SO_ITEM_LIST" was fetched for.
        final String PREV_DEBTOR_ID  = HelperPrefs.GetPref("SO_DEBTOR_ID");
        final String ITEM_LIST  = HelperPrefs.GetPref("SO_ITEM_LIST");
        List<JsonSalesOrderDetailsObject> jsonLst = null;

        if (ITEM_LIST == null || ITEM_LIST.equals(""))
        {
            jsonLst  = new ArrayList<JsonSalesOrderDetailsObject>();
        } else {
            Gson gson = new Gson();
            JsonSalesOrderDetailsObject[] glist = gson.fromJson(ITEM_LIST, JsonSalesOrderDetailsObject[].class);
            // Arrays.asList gives a fixed-size list backed by the parsed array.
            jsonLst = Arrays.asList(glist);
        }

        // An empty or missing cache always triggers a fetch, after first storing the current
        // debtor id as the cache owner.
        if(jsonLst.size() == 0)
        {
            HelperPrefs.SetPref("SO_DEBTOR_ID", mDebtorId );
            // The empty keyword makes the request URL the bare search endpoint.
            new LoadItemsRequest(this, "").execute();

        }
        else
        {
            // The cache is reused only if its stored debtor id equals the current one. Example:
            // stored "D1" and current "D2" stores "D2" and refetches; stored "D1" and current "D1"
            // reuses the list. When no id is stored (or it is empty) and the current one is null,
            // the cache is reused as is.
            if ( (PREV_DEBTOR_ID != null && PREV_DEBTOR_ID.equals("") ==false ) || mDebtorId != null)
            { // check whether the cached list belongs to the current debtor
                if(PREV_DEBTOR_ID != null && PREV_DEBTOR_ID.equals(mDebtorId)) {
                    mDataset = jsonLst;
                    prepareAdapter();
                }
                else {
                    HelperPrefs.SetPref("SO_DEBTOR_ID", mDebtorId );
                    new LoadItemsRequest(this, "").execute();
                }
            }
            else
            {
                mDataset = jsonLst;
                prepareAdapter();
            }
        }
    }

    /* LoadItemsRequest*/
    private class LoadItemsRequest extends AsyncTask<String, String, String>
    {
        final  String TOKEN ;
        final  String SERVER_URL ;

        final  String DIALOG_MSG;
        String url;
        String keyword ;
        private ProgressDialog dialog = null;

        LoadItemsRequest(ActivitySalesOrderItemSelector activity, String item_ref)
        {
            // Points the outer static context at the activity so the dialog below is built on an
            // activity window.
            context = activity;
            this.TOKEN = HelperPrefs.GetPref("TOKEN");
            SERVER_URL = context.getString(R.string.apiURL)  +  "searchengine/search/forsaleitems/";
            DIALOG_MSG = "Initial " + getString(R.string.loading) + "...";
            this.dialog = new ProgressDialog(context);
            this.keyword = item_ref;
        }

        @Override
        protected void onPreExecute()
        {
            try
            {
                // Spaces become %20 only when the keyword is longer than one character. Example:
                // "red wine" becomes "red%20wine".
                if(keyword.length()>1)
                    this.url = keyword.replace(" ", "%20");
                else
                    this.url = keyword;

                url = SERVER_URL + url;
                Log.d(TAG, "URL:" + url);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }


            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String res)
        {

            // The dialog is only dismissed while the activity is alive. The result itself is
            // handled by runnables posted from doInBackground, not here.
            if (!isDestroyed() && this.dialog.isShowing())
                this.dialog.dismiss();
        }

        @Override
        protected String doInBackground(String... params)
        {
            InputStream is = null;
            // A new client per request; its connection manager is shut down in the finally block
            // whether the call succeeds or throws.
            HttpClient httpclient = new DefaultHttpClient();
            try
            {
                // 1. create HttpClient
                // 2. make POST request to the given URL
                HttpPost httpost = new HttpPost(url);
                httpost.setHeader("Authorization", "basic " + this.TOKEN);
                httpost.setHeader("Content-Type", "application/json");
                // Builds the body by string concatenation. Example: mDebtorId "D1" gives {
                // debtorId: 'D1' }, and null gives { debtorId: null }.
                String str = "{ debtorId: " + (mDebtorId ==null ? "null":"'" + mDebtorId + "'")   + " }";
                ByteArrayEntity json = new ByteArrayEntity(str.getBytes("UTF8"));

                httpost.setEntity(json);

                HttpResponse response = httpclient.execute(httpost);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                is = entity.getContent();

                InputStreamReader reader = new InputStreamReader(is);
                GsonBuilder builder = new GsonBuilder();

                Gson gson = builder.create();
                // Only HTTP 200 is parsed as a product array. Any other status is read as an error
                // object, with the status line as the message when the body has none.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK)
                {
                    JsonSalesOrderDetailsObject[] glist = gson.fromJson(reader, JsonSalesOrderDetailsObject[].class);
                    List<JsonSalesOrderDetailsObject> jsonLst = Arrays.asList(glist);
                    onPostSuccess(jsonLst);
                }
                else
                {
                    JsonErrorObject errRes = gson.fromJson(reader, JsonErrorObject.class);
                    if (errRes == null) errRes = new JsonErrorObject();
                    if (errRes.message == null) errRes.message = statusLine.toString();
                    onPostFailure(errRes);
                }

            } catch (Exception e) {
                // Some exceptions carry no message, so toString supplies the text shown to the
                // user.
                String msg = e.getMessage() != null ? e.getMessage() : e.toString();
                onPostFailure(msg);
            } finally {
                try {
                    if (is != null) is.close();
                } catch (IOException ignored) {
                }
                httpclient.getConnectionManager().shutdown();
            }

            return null;
        }


        /**
         * Called on the background thread and moved to the UI thread. It caches the list under
         * "SO_ITEM_LIST" so reopening for the same debtor skips the network, then replaces
         * mDataset and rebuilds the adapter.
         */
        private void onPostSuccess(final List<JsonSalesOrderDetailsObject> resObj)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Gson gson = new Gson();
                    HelperPrefs.SetPref("SO_ITEM_LIST", gson.toJson(resObj));
                    mDataset = resObj;
                    prepareAdapter();

                }
            });
        }


        /**
         * On failure the product list stays as it was and no adapter is built, so search does
         * nothing until a later load succeeds.
         */
        private void onPostFailure(final JsonErrorObject resObj)
        {

            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    Log.e(TAG, String.valueOf(resObj.message) );
                    // Shows a long toast with the generic connection message followed by the
                    // server's message.
                    DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.connecting_server_failed) + ".\n" + resObj.message, Toast.LENGTH_LONG);
                }
            });
        }

        private void onPostFailure(final String errorMessage)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, errorMessage );
                    // Same as the overload above, but shows the exception text instead of a server
                    // message.
                    DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.connecting_server_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG);
                }
            });
        }
    }

}
