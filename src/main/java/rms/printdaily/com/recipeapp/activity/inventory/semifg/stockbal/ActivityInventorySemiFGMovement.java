/*
 * Shows the stock movement history of one semi-finished item, optionally narrowed to one storage,
 * in a searchable RecyclerView filled from the server. onCreate sets up an immersive full-screen
 * window and the views. InitData then reads the item from the launching intent's extras and starts
 * LoadSemiFGoodsMovement. That task runs a blocking HTTP GET off the main thread, parses the JSON
 * with Gson and hands the list or the error back through runOnUiThread, where InitAdapter binds
 * the list and the search box filters it. The static context field is shared with the task: it
 * holds the activity while the progress dialog is built and the application context otherwise.
 */
package rms.printdaily.com.recipeapp.activity.inventory.semifg.stockbal;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.InventoryMovementRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonInventoryMovement;
import rms.printdaily.com.recipeapp.utility.DialogUtils;
import rms.printdaily.com.recipeapp.utility.Utils;

public class ActivityInventorySemiFGMovement extends AppCompatActivity implements InventoryMovementRecyclerViewAdapter.OnItemClickListener, SearchView.OnQueryTextListener {
    private static final String TAG = "INVENTORY_MOVEMENT";

    /**
     * Static so the inner task can reach it; it is swapped between the application context and
     * this activity, see onDestroy and the task constructor.
     */
    private static Context context;
    /**
     * System UI visibility bits applied in SetFullScreen and applied again whenever the bars come
     * back.
     */
    private int flags;
    RecyclerView mRecyclerView = null;
    InventoryMovementRecyclerViewAdapter mAdapter = null;

    /**
     * Starts empty and is replaced, not appended to, by each successful load.
     */
    List<JsonInventoryMovement> mDataset = new ArrayList<>();
    TextView _labelItemDescription;
    TextView _labelItemCode;
    FloatingActionButton _floating_go_top;
    /**
     * Main-thread handler used only to schedule the delayed hiding of the go-to-top button, so
     * clearing all its callbacks cancels just those hides.
     */
    private final Handler goTopHandler = new Handler();
    String itemID;
    /**
     * Holds either an empty string or the storage id prefixed with a slash, so it can be appended
     * directly to the request URL.
     */
    String storageID;
    String itemName;
    String itemCode;

    /**
     * Runs HelperLocale.updateConfig at construction, before onCreate inflates any layout or reads
     * any string.
     */
    public ActivityInventorySemiFGMovement() {
        HelperLocale.updateConfig(ActivityInventorySemiFGMovement.this);
    }

    @Override
    public void onBackPressed() {
        GoBack();
    }

    @Override
    protected void onDestroy() {
        // Resets the shared field only while it still points at this instance, so the static stops
        // holding a destroyed activity without overwriting a newer instance's value.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Application context until the load task swaps in the activity for its dialog.
        context = getApplicationContext();

        SetFullScreen();

        InitControls();
        InitData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_inventory_movement, menu);
        SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
        // The search menu item's action view is the SearchView; this activity becomes its query
        // listener so that typing filters the adapter.
        SearchView searchView = (SearchView)menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Consumed here because the SearchView expands itself; this item needs no other handling.
        if (id == R.id.action_search) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Ignored until a successful load has created the adapter; returning false leaves
        // SearchView's default handling in place.
        if (mAdapter != null) {
            mAdapter.getFilter().filter(newText);
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting applies the same filter as typing.
        if (mAdapter != null) {
            mAdapter.getFilter().filter(query);
        }
        return false;
    }

    private void SetFullScreen(){
        // Must run before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );

        setContentView(R.layout.activity_inventory_movement);

        flags =  View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            View decorView = getWindow().getDecorView();
            // With plain IMMERSIVE the bars stay once the user reveals them, so this listener
            // hides them again whenever the fullscreen bit is found cleared.
            decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(flags);
                }
            });
        }
    }

    private void InitControls(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(view -> GoBack());

        ActivityInventorySemiFGMovement.context = getApplicationContext();

        mRecyclerView = findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        _floating_go_top = findViewById(R.id.floating_go_top);

        _labelItemDescription = findViewById(R.id.label_item_description);
        _labelItemCode = findViewById(R.id.label_item_code);
    }


    private void InitData(){
        setTitle(getString(R.string.semi_f_goods_movement));

        Bundle extras = getIntent().getExtras();

        // Missing extras become empty strings, so the labels and URL never show "null"; for
        // example a storageID of "S3" becomes "/S3", while no storageID leaves the URL ending at
        // the item id.
        itemID = extras.getString("itemID") == null ? "" : extras.getString("itemID");
        storageID = extras.getString("storageID") == null ? "" : ("/" + extras.getString("storageID"));
        itemName = extras.getString("itemDescription") == null ? "" : extras.getString("itemDescription");
        itemCode = extras.getString("itemCode") == null ? "" : extras.getString("itemCode");

        _labelItemDescription.setText(itemName);
        _labelItemCode.setText(itemCode);

        Log.d(TAG, "ItemID1 :" + itemID);
        Log.d(TAG, "storageID1 :" + storageID);

        _floating_go_top.setOnClickListener(view -> mRecyclerView.smoothScrollToPosition(0));

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Each downward scroll event queues another hide 3 seconds later; scrolling up
                // cancels every queued hide and shows the button again.
                if (dy > 0) { // Scrolling down.
                    goTopHandler.postDelayed(() -> _floating_go_top.setVisibility(View.GONE), 3000);
                } else if (dy < 0) {
                    goTopHandler.removeCallbacksAndMessages(null);
                    _floating_go_top.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // When scrolling stops, the button disappears after 3 seconds unless an upward
                // scroll cancels the hide first.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    goTopHandler.postDelayed(() -> _floating_go_top.setVisibility(View.GONE), 3000);
                }
            }
        });

        loadMovement();
    }

    public void loadMovement() {
        // Only catches errors raised while creating or starting the task; request failures are
        // reported by the task itself.
        try {
            new LoadSemiFGoodsMovement(this).execute();
        } catch (Exception e) {
            DialogUtils.toast(context, Utils.Message.ERROR, "" + getString(R.string.check_network), 0);
            e.printStackTrace();
        }
    }

    private void InitAdapter(){
        // Builds a fresh adapter over the current dataset each time it is called and attaches it
        // to the list.
        if(mDataset != null) {
            mAdapter = new InventoryMovementRecyclerViewAdapter(this, mDataset);
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    @Override
    public void onItemClick(JsonInventoryMovement item, int position) { }

    private void hideSoftKeyboard(){
        // Called before finish() so the keyboard does not linger; with no focused view there is no
        // window token and nothing to hide.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if(getCurrentFocus()!= null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    private void GoBack(){
        hideSoftKeyboard();
        finish();
    }

    private class LoadSemiFGoodsMovement extends AsyncTask<String, String, String> {

        /**
         * Field initializers run when the task is constructed on the UI thread, so the token, the
         * URL (built from itemID and storageID as InitData set them) and the dialog text are fixed
         * before doInBackground starts.
         */
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String SERVER_URL = Utils.INVENTORY_SEMI_F_GOODS_MOVEMENT + itemID + storageID;
        final String DIALOG_MSG = getString(R.string.loading) + "...";

        private ProgressDialog dialog;

        LoadSemiFGoodsMovement(ActivityInventorySemiFGMovement activity) {
            // The dialog needs an activity context, so the shared field is pointed at the activity
            // here; onDestroy later resets it.
            ActivityInventorySemiFGMovement.context = activity;
            dialog = new ProgressDialog(ActivityInventorySemiFGMovement.context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            Log.d( TAG, "ItemID :" + itemID);
            Log.d( TAG, "storageID :" + storageID);
            Log.d( TAG, "SERVER_URL :" + SERVER_URL);
        }

        @Override
        protected void onPostExecute(final String result) {
            // Skips dismissal once the activity is destroyed, since its window is gone; the data
            // itself is delivered separately through runOnUiThread.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs on a worker thread; results never come back through the AsyncTask result, which
            // is always null, but are posted to the UI thread by the onPost methods.
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpGet httpGet = new HttpGet(SERVER_URL);
                httpGet.setHeader("Authorization", "basic " + TOKEN);
                httpGet.setHeader("Content-Type", "application/json");
                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();

                // The body is read for both outcomes: a JSON array of movements on HTTP 200,
                // otherwise a JSON error object.
                InputStream inputStream = httpEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

                Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    // Arrays.asList wraps the parsed array in a fixed-size list.
                    List<JsonInventoryMovement> resObj = Arrays.asList(gson.fromJson(inputStreamReader, JsonInventoryMovement[].class));
                    onPostSuccess(resObj);
                } else {
                    JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure(resObj);
                }

                inputStream.close();
            } catch (Exception e) {
                onPostFailure(e.getMessage());
            } finally {
                // Runs in every case, so the client's connections are released even after an
                // exception.
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }

        private void onPostSuccess(final List<JsonInventoryMovement> resObj) {
            // The dataset and adapter are only touched on the UI thread.
            runOnUiThread(() -> {
                mDataset = resObj;
                ActivityInventorySemiFGMovement.this.InitAdapter();
            });
        }

        private void onPostFailure(final JsonErrorObject resObj) {
            runOnUiThread(() -> {
                // An error body that parses to nothing leaves the message null, which is shown as
                // the text "null".
                String message = resObj != null ? resObj.message : null;
                Log.e(TAG, String.valueOf(message));
                DialogUtils.toast(ActivityInventorySemiFGMovement.context, Utils.Message.ERROR, getString(R.string.connecting_server_failed) + ".\n" + message, Toast.LENGTH_LONG);
            });
        }

        private void onPostFailure(final String errorMessage) {
            runOnUiThread(() -> {
                // Same toast as the error-object overload, using the exception text instead.
                Log.e(TAG, String.valueOf(errorMessage));
                DialogUtils.toast(ActivityInventorySemiFGMovement.context, Utils.Message.ERROR, getString(R.string.connecting_server_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG);
            });
        }
    }
}
