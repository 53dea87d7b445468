/*
 * Shows the stock movement history of one raw-material item as a searchable list, optionally
 * narrowed to one storage. onCreate makes the window immersive full screen and inflates the
 * layout. It then binds the toolbar, list and labels, and InitData reads the item from the
 * launching intent's extras and starts LoadMovement. LoadMovement fetches a JSON array over HTTP
 * on a worker thread and posts it to the UI thread, where InitAdapter attaches a new adapter; a
 * non-200 status or any exception ends as a toast instead. The static context field is shared with
 * the task: LoadMovement's constructor points it at this activity so the dialog and toasts can use
 * it, and onDestroy points it back to the application context.
 */
package rms.printdaily.com.recipeapp.activity.inventory.rawmat.stockbal;

import android.annotation.SuppressLint;
import android.app.Activity;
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

public class ActivityInventoryRawMatMovement extends AppCompatActivity implements  InventoryMovementRecyclerViewAdapter.OnItemClickListener, SearchView.OnQueryTextListener {
    /**
     * Static, so it outlives each instance; it holds the application context except from
     * LoadMovement's constructor until onDestroy, when it holds this activity.
     */
    private static Context context;
    private static final String TAG = "INVENTORY_MOVEMENT";

    RecyclerView mRecyclerView = null;
    InventoryMovementRecyclerViewAdapter mAdapter = null;
    /**
     * Starts empty and is replaced wholesale by the list each successful load returns.
     */
    List<JsonInventoryMovement> mDataset = new ArrayList<JsonInventoryMovement>();

    /**
     * storageID keeps a leading slash when set, so it can be appended straight after itemID in the
     * request URL.
     */
    String itemID, itemName, itemCode, storageID;

    FloatingActionButton floatingGoTop;

    /**
     * Only the go-top hide actions are posted here, so clearing all its callbacks cancels just
     * those pending hides.
     */
    private final Handler goTopHandler = new Handler();

    TextView labelItemDescription, labelItemCode;

    public ActivityInventoryRawMatMovement() {
        // Runs in the constructor, so it happens before onCreate inflates any layout.
        HelperLocale.updateConfig(this);
    }

    /**
     * Back is routed through GoBack so the soft keyboard is hidden before the activity finishes,
     * instead of the default back handling.
     */
    @Override
    public void onBackPressed() {
        // do something here and don't write super.onBackPressed()
        GoBack();
    }

    @Override
    protected void onDestroy()
    {
        // LoadMovement's constructor stores this activity in the static field; swapping it back
        // here stops the static reference holding a destroyed activity, and the check leaves a
        // newer instance's value alone.
        if (context == this)
        {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        context  = getApplicationContext();

        // Must run before InitControls because it calls setContentView, and every findViewById
        // below depends on that layout.
        SetFullScreen();

        InitControls();

        // Comes last because it needs the views bound by InitControls and it starts the network
        // load.
        InitData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_inventory_movement, menu);

        // Typing or submitting in the search view calls back into onQueryTextChange and
        // onQueryTextSubmit of this activity.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The search item is consumed so it only expands its action view; any other item goes to
        // the default handling.
        if (id == R.id.action_search) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Until the first load finishes there is no adapter, so queries typed before then are
        // dropped and not replayed later.
        if (mAdapter != null) {
            mAdapter.getFilter().filter(newText);
        }
        // Returning false leaves the search view's own default behaviour in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (mAdapter != null) {
            mAdapter.getFilter().filter(query);
        }
        return false;
    }

    @SuppressLint("NewApi")
    private void SetFullScreen() {
        // Window features must be requested before setContentView, which is why the layout is set
        // inside this method rather than in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Set your layout here
        setContentView(R.layout.activity_inventory_movement);

        // Code below is to handle presses of Volume up or Volume down.
        // Without this, after pressing volume buttons, the navigation bar will
        // show up and won't hide
        final int flags = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

        // SYSTEM_UI_FLAG_IMMERSIVE exists from API 19 (KitKat); below that only the fullscreen
        // window flag applies.
        if(Build.VERSION.SDK_INT >= 19) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
                // When the system shows its bars again, for example after a volume key press, the
                // fullscreen bit is cleared and the whole flag set is reapplied.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(flags);
                }
            });

        }
    }

    private void InitControls()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Relies on setSupportActionBar having just installed the toolbar, so getSupportActionBar
        // is non-null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(view -> GoBack());

        // Still the application context at this point; LoadMovement replaces it with the activity
        // later, from InitData.
        context = getApplicationContext();

        mRecyclerView = findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
        mRecyclerView.setLayoutManager(mLayoutManager);

        floatingGoTop = findViewById(R.id.floating_go_top);
        labelItemDescription = findViewById(R.id.label_item_description);
        labelItemCode = findViewById(R.id.label_item_code);
    }

    private void InitData()
    {
        setTitle(getString(R.string.raw_mat_movement));

        String _itemID, _itemName, _itemCode, _storageID;
        Bundle extras = getIntent().getExtras();
        // Each missing extra becomes an empty string rather than null, so the labels and URL never
        // contain the text "null".
        _itemID = extras.getString("itemID") == null ? "" : extras.getString("itemID");
        // Example: storageID "3" becomes "/3", so item "15" requests the URL ending "15/3"; with
        // no storageID the URL ends in "15".
        _storageID = extras.getString("storageID") == null ? "" : "/" + extras.getString("storageID");
        _itemName = extras.getString("itemDescription") == null ? "" : extras.getString("itemDescription");
        _itemCode = extras.getString("itemCode") == null ? "" : extras.getString("itemCode");

        itemID = _itemID;
        itemName = _itemName;
        itemCode = _itemCode;
        storageID = _storageID;

        labelItemDescription.setText(itemName);
        labelItemCode.setText(itemCode);


        Log.d(TAG, "ItemID1 :" + itemID);
        Log.d(TAG, "storageID1 :" + storageID);

        // Tapping the button scrolls smoothly back to the first row.
        floatingGoTop.setOnClickListener(view -> mRecyclerView.smoothScrollToPosition(0));

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Scrolling down schedules a hide 3000 ms later; scrolling up cancels every
                // pending hide and shows the button at once.
                if (dy > 0) {
                    //hide your button here
                    goTopHandler.postDelayed(() -> floatingGoTop.setVisibility(View.GONE), 3000);
                }
                else if (dy < 0) {
                    //show your button here
                    goTopHandler.removeCallbacksAndMessages(null);
                    floatingGoTop.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {

                // Any scroll that comes to rest schedules the hide again, so the button disappears
                // about 3 s after an upward scroll stops.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    goTopHandler.postDelayed(() -> floatingGoTop.setVisibility(View.GONE), 3000);
                }

            }
        });

        // Started only after itemID and storageID are set, because LoadMovement builds its URL
        // from them in its field initialisers.
        loadMovement();
    }


    public void loadMovement(){
        // Only failures in creating or starting the task land here; network and parsing errors are
        // caught inside doInBackground.
        try {
            LoadMovement loadRequest = new LoadMovement(this);
            loadRequest.execute();
        }
        catch(Exception e){
            DialogUtils.toast(context,Utils.Message.ERROR, getString(R.string.check_network) + "", Toast.LENGTH_SHORT);
            e.printStackTrace();
        }
    }

    private void InitAdapter(){
        // Each call builds a new adapter over the current dataset and replaces any earlier one on
        // the list.
        if (this.mDataset != null) {
            mAdapter = new InventoryMovementRecyclerViewAdapter(this, mDataset);
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    /**
     * Runs one GET for the movement list: onPreExecute shows a blocking progress dialog,
     * doInBackground fetches and parses on a worker thread and posts results to the UI thread, and
     * onPostExecute dismisses the dialog.
     */
    private class LoadMovement extends AsyncTask<String, String, String>
    {
        /**
         * Field initialisers run when the task is constructed, so the token, the URL built from
         * itemID and storageID, and the dialog text are fixed at that moment.
         */
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String SERVER_URL = Utils.INVENTORY_RAW_MOVEMENT + itemID + storageID;
        final String DIALOG_MSG = getString(R.string.loading) + "...";
        private ProgressDialog dialog;

        LoadMovement(ActivityInventoryRawMatMovement activity) {
            // A ProgressDialog needs an activity context to attach its window, so the static field
            // is pointed at the activity before the dialog is built.
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            // Neither the back key nor a tap outside closes the dialog, so the screen stays
            // blocked until onPostExecute.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            Log.d(TAG, "ItemID :" + itemID);
            Log.d(TAG, "storageID :" + storageID);
            Log.d(TAG, "SERVER_URL :" + SERVER_URL);

        }

        @Override
        protected void onPostExecute( final String result )
        {
            // Dismissal is skipped once the activity is destroyed, since its window is gone by
            // then.
            if(!isDestroyed() && dialog.isShowing())
                dialog.dismiss();
        }

        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {

                HttpGet request=new HttpGet(SERVER_URL);

                // The stored token is sent after the word "basic" in the Authorization header of
                // every request.
                request.setHeader("Authorization", "basic " + this.TOKEN);
                request.setHeader("Content-Type", "application/json" );

                HttpResponse response = httpClient.execute(request);
                HttpEntity responseEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                InputStream instream = responseEntity.getContent();
                InputStreamReader reader = new InputStreamReader(instream);

                Gson gson = new GsonBuilder().create();
                // Only status 200 is parsed as an array of movements; any other status body is
                // read as an error object whose message is shown.
                if (statusLine.getStatusCode() == 200) {
                    JsonInventoryMovement responseObj[] = gson.fromJson(reader, JsonInventoryMovement[].class);

                    // Arrays.asList wraps the parsed array as a fixed-size list backed by it, and
                    // that list becomes mDataset directly.
                    onPostSuccess(Arrays.asList(responseObj));
                }
                else{
                    JsonErrorObject error = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure(error);
                }
                instream.close();
            }
            catch (Exception e) {
                // Any exception, from the network or from parsing, is reported by its message,
                // which may be null and then shows as "null".
                onPostFailure(e.getMessage());
            } finally {
                // Runs on every path so the client's connections are released after each request.
                httpClient.getConnectionManager().shutdown();
            }

            // The result is unused; data reaches the UI only through onPostSuccess and
            // onPostFailure.
            return null;
        }

        private void onPostSuccess(final List<JsonInventoryMovement> resObj){
            // The dataset and adapter are changed only on the UI thread, as RecyclerView requires.
            runOnUiThread(() -> {
                mDataset = resObj;

                InitAdapter();
            });
        }
        private void onPostFailure(final JsonErrorObject resObj){
            runOnUiThread(() -> {
                // Gson yields null for an empty error body, and that case still produces a toast
                // ending in "null".
                String message = resObj != null ? resObj.message : null;
                Log.e(TAG, String.valueOf(message));
                DialogUtils.toast(context,Utils.Message.ERROR, getString(R.string.connecting_server_failed) + ".\n" + message, Toast.LENGTH_LONG);
            });
        }
        private void onPostFailure(final String errorMessage){
            runOnUiThread(() -> {
                Log.e(TAG, String.valueOf(errorMessage));
                DialogUtils.toast(context,Utils.Message.ERROR, getString(R.string.connecting_server_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG);
            });
        }
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The window token comes from the focused view, so with nothing focused no keyboard
        // request is made.
        if(getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void GoBack(){
        hideSoftKeyboard();
        finish();
    }

    /**
     * Row taps arrive here but trigger no action.
     */
    @Override
    public void onItemClick(JsonInventoryMovement item, int position) {
    }
}
