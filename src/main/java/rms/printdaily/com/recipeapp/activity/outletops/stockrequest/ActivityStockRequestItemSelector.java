/*
 * Full-screen picker that lets the user choose items for a stock request and hands the choice back
 * to the screen that started it. The item list comes from a JSON cache in preferences, or from a
 * server search when that cache is empty. Before the adapter is built, the loaded items are merged
 * with the selection saved in preferences. Row taps toggle items in mDataSelected and refresh a
 * counter, and typing in the search box filters the adapter. Save returns the selection as JSON
 * with RESULT_OK, while back simply finishes.
 */
package rms.printdaily.com.recipeapp.activity.outletops.stockrequest;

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
import rms.printdaily.com.recipeapp.adapter.StockRequestItemsSelectorRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.helper.HelperString;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonStockRequestDetails;
import rms.printdaily.com.recipeapp.utility.DialogUtils;
import rms.printdaily.com.recipeapp.utility.Utils;

public class ActivityStockRequestItemSelector extends AppCompatActivity implements StockRequestItemsSelectorRecyclerViewAdapter.OnItemClickListener {
    RecyclerView mRecyclerView = null;
    StockRequestItemsSelectorRecyclerViewAdapter mAdapter = null;
    LinearLayout _btn_add_items;
    ImageView _btn_back;
    LinearLayout _btn_save;
    FloatingActionButton _floating_go_top;
    EditText _textSearch;
    CoordinatorLayout container;
    TextView _counter;
    Animation animation;
    private int flags;

    /**
     * mDataset is every row the adapter shows, and mDataSelected is the live selection. mDataSpare
     * is the selection read from preferences and is consulted only on the first merge in
     * prepareAdapter.
     */
    List<JsonStockRequestDetails> mDataset = new ArrayList<>();
    List<JsonStockRequestDetails> mDataSelected = new ArrayList<>();
    List<JsonStockRequestDetails> mDataSpare = new ArrayList<>();

    Handler makeDelay = new Handler();
    private final Handler goTopHandler = new Handler();
    /**
     * Set to the application context in onCreate. InitControls and the LoadItemsRequest field
     * initializers read it, so it must be assigned before either runs.
     */
    private static Context context;

    private static final String TAG = "SOProductList";
    /**
     * While true, the next prepareAdapter seeds the selection from mDataSpare. The first
     * successful merge sets it to false, and later calls mark rows from mDataSelected instead.
     */
    Boolean listSelector = true;

    @Override
    public void onBackPressed() {
        GoBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_stock_request_item_selector,
                menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // The search action is consumed without doing anything, because filtering is driven by the
        // text field's watcher.
        if (id == R.id.action_search) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Applies the locale configuration at construction, before onCreate inflates any strings or
     * layouts.
     */
    public ActivityStockRequestItemSelector() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters because context, views and listeners each depend on the step before.
        // Data loading in InitData needs both the bound views and the static context.
        context = this.getApplicationContext();
        SetFullScreen();
        InitControls();
        InitData();
    }

    private void SetFullScreen() {
        // requestWindowFeature must come before setContentView, otherwise the framework throws
        // because the content has already been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_stock_request_item_selector);

        if (Build.VERSION.SDK_INT >= 19) {
            View decorView = getWindow().getDecorView();
            flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE;
            getWindow().getDecorView().setSystemUiVisibility(flags);
            // Immersive mode can be left by a user swipe that shows the system bars again.
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // If the fullscreen bit is cleared, the bars have reappeared, so the stored
                    // flags are reapplied to hide them again.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });
        }
    }

    private void InitControls() {
        // Starts with an empty selection so that the merge in prepareAdapter is the only source of
        // pre-selected rows.
        mDataSelected.clear();
        mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        animation = AnimationUtils.loadAnimation(this, R.anim.slide_up);

        container = (CoordinatorLayout) findViewById(R.id.parent);
        _btn_add_items = (LinearLayout) findViewById(R.id.add_items);
        _btn_back = (ImageView) findViewById(R.id.toolbar_back);
        _btn_save = (LinearLayout) findViewById(R.id.toolbar_save);
        _floating_go_top = (FloatingActionButton) findViewById(R.id.floating_go_top);
        _counter = (TextView) findViewById(R.id.itemCounter);
        _textSearch = (EditText) findViewById(R.id.text_search);
    }

    public void searchItem(String textToSearch) {
        if (mAdapter != null) {
            mAdapter.getFilter().filter(textToSearch);
        }
    }

    @Override
    public void onItemClick(JsonStockRequestDetails clickedItem, int position) {
        // Toggles membership, so tapping the same row twice leaves the count unchanged. Rows added
        // by prepareAdapter are the same objects the adapter holds, so contains and remove find
        // them.
        if (!mDataSelected.contains(clickedItem)) {
            mDataSelected.add(clickedItem);
        } else {
            mDataSelected.remove(clickedItem);
        }

        hideSoftKeyboard();
        // The counter always shows the size after the toggle, for example 3 becomes 4 when a new
        // row is tapped.
        _counter.startAnimation(animation);
        _counter.setText(Integer.toString(mDataSelected.size()));
    }

    private void InitData() {
        setTitle(getResources().getString(R.string.stock_request_items));

        _btn_save.setOnClickListener(v -> SaveChanges());
        _btn_back.setOnClickListener(v -> GoBack());

        _floating_go_top.setOnClickListener(v -> mRecyclerView.smoothScrollToPosition(0));
        //To hide or show FAB button
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Each downward scroll step and each idle state posts its own 3-second hide. An
                // upward scroll cancels the hides that are still pending.
                if (dy > 0) {
                    goTopHandler.postDelayed(() -> _floating_go_top.setVisibility(View.GONE), 3000);
                } else if (dy < 0) {
                    goTopHandler.removeCallbacksAndMessages(null);
                    _floating_go_top.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    goTopHandler.postDelayed(() -> _floating_go_top.setVisibility(View.GONE), 3000);
                }
            }
        });


        // Selection saved from an earlier visit, which prepareAdapter uses to restore quantities
        // and selected flags.
        mDataSpare = HelperPrefs.getPrefStockRequestSelectedItems();
        listSelector = true;

        _textSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reset previous pending search
                makeDelay.removeCallbacksAndMessages(null);
                runOnUiThread(()-> searchItem(s.toString()));
            }
        });
        LoadInitialData();
    }

    private void LoadInitialData() {
        // A missing or empty cache yields an empty list, which triggers a server search with an
        // empty keyword. A successful search writes this same key, so later visits load from the
        // cache.
        String json = HelperPrefs.GetPref("SR_ITEM_LIST");
        List<JsonStockRequestDetails> listItem = HelperString.IsNullOrEmpty(json) ? new ArrayList<>() :
                Arrays.asList(new Gson().fromJson(json, JsonStockRequestDetails[].class));
        if (listItem.size() == 0) {
            new LoadItemsRequest(ActivityStockRequestItemSelector.this, "").execute();
        } else {
            mDataset = listItem;
            prepareAdapter();
        }
    }

    private void prepareAdapter() {
        if (listSelector) {
            // If mDataSpare is null this block is skipped, listSelector stays true, and the
            // counter is not updated.
            if (mDataSpare != null && mDataset != null) {
                for (JsonStockRequestDetails item : mDataset) {
                    // For each row, the saved entries are scanned until an item code matches.
                    // Every non-matching entry seen before the match resets the row to quantity
                    // 1.00 and remarks "". For example, with saved entries [B, C], row A is reset
                    // twice and left unselected. Row C is reset once by B, then marked selected
                    // with C's saved quantity, but its remarks stay "". With no saved entries,
                    // rows keep their loaded values.
                    for (JsonStockRequestDetails selectedItem : mDataSpare) {
                        if (item.itemCode.equals(selectedItem.itemCode)) {
                            item.isSelected = true;
                            item.quantity = selectedItem.quantity;
                            mDataSelected.add(item);
                            break;
                        } else {
                            item.quantity = 1.00;
                            item.remarks = "";
                        }
                    }
                }
                // Placed inside the null check, so the switch to selection-based marking happens
                // only after a real merge.
                listSelector = false;
                _counter.setText(Integer.toString(mDataSelected.size()));
            }
        } else {
            // Later rebuilds only re-mark rows whose code is in the current selection; quantities
            // and remarks are left as they are.
            if (mDataset != null && mDataSelected != null) {
                for (JsonStockRequestDetails item : mDataset) {
                    for (JsonStockRequestDetails selectedItem : mDataSelected) {
                        if (item.itemCode.equals(selectedItem.itemCode)) {
                            item.isSelected = true;
                            break;
                        }
                    }
                }
            }
        }
        // A new adapter is built on every call, replacing the previous one and any filter applied
        // to it.
        InitAdapter();
    }

    private void InitAdapter() {
        if (mDataset != null) {
            // The activity, which implements the adapter's click interface, is passed in together
            // with the full dataset.
            mAdapter = new StockRequestItemsSelectorRecyclerViewAdapter(ActivityStockRequestItemSelector.this, mDataset);
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    /**
     * Fetches the item list in the background. onPreExecute builds the URL and shows a
     * non-cancelable progress dialog, and doInBackground performs the GET and parses the reply.
     * Results reach the UI through runOnUiThread from the worker thread, and onPostExecute only
     * dismisses the dialog.
     */
    private class LoadItemsRequest extends AsyncTask<String, String, String> {
        private ProgressDialog dialog;
        String keyword;
        String url;
        /**
         * These initializers run when the task is constructed on the UI thread, so the token and
         * base URL are read at that moment.
         */
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String SERVER_URL = context.getString(R.string.apiURL) + "searchengine/search/items/";
        final String DIALOG_MSG = getString(R.string.loading) + "...";

        LoadItemsRequest(ActivityStockRequestItemSelector activity, String search) {
            dialog = new ProgressDialog(activity);
            keyword = search;
        }

        @Override
        protected void onPreExecute() {
            try {
                // Spaces are encoded only when the keyword is longer than one character; for
                // example, "ab c" becomes "ab%20c". The empty keyword used here produces the bare
                // SERVER_URL.
                if (keyword.length() > 1) {
                    url = keyword.replace(" ", "%20");
                } else {
                    url = keyword;
                }
                url = SERVER_URL + url;
                Log.d(TAG, "URL:" + url);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Cancellation is disabled so the dialog blocks input until the request finishes.
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            // Skips dismissal once the activity is destroyed, because its window is gone by then.
            if (!isDestroyed() && dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected String doInBackground(String... args) {
            HttpClient httpclient = new DefaultHttpClient();
            InputStream stream = null;
            try {

                HttpGet httpget = new HttpGet(url);
                // The stored token is sent with the prefix "basic ".
                httpget.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpclient.execute(httpget);

                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                stream = entity.getContent();
                InputStreamReader reader = new InputStreamReader(stream);

                Gson gson = new GsonBuilder().create();

                // A 200 reply is parsed as an item array. Any other status is parsed as an error
                // object, falling back to the status line when Gson returns null, as it does for
                // an empty body.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    List<JsonStockRequestDetails> response_object = Arrays.asList(gson.fromJson(reader, JsonStockRequestDetails[].class));
                    this.onPostSuccess(response_object);
                } else {
                    JsonErrorObject error_object = gson.fromJson(reader, JsonErrorObject.class);
                    if (error_object != null)
                        this.onPostFailure(error_object);
                    else
                        this.onPostFailure(statusLine.toString());
                }
            } catch (Exception ex) {
                // Any exception, including a JSON parse error, is reported with its message text,
                // which may be null.
                this.onPostFailure(ex.getMessage());
            } finally {
                // Runs on every path: the stream is closed if it was opened, and the client's
                // connections are shut down.
                try {
                    if (stream != null) stream.close();
                } catch (Exception ignored) { }
                httpclient.getConnectionManager().shutdown();
            }

            // The return value is unused, because outcomes are delivered through the onPost
            // methods.
            return null;
        }

        private void onPostSuccess(final List<JsonStockRequestDetails> resObj) {
            // Runs on the UI thread because it replaces mDataset and rebuilds the adapter, after
            // caching the list for the next LoadInitialData.
            runOnUiThread(() -> {
                // save
                //Create json of object
                String jsonData = new Gson().toJson(resObj);

                HelperPrefs.SetPref("SR_ITEM_LIST", jsonData);

                mDataset = resObj;
                prepareAdapter();
            });

        }

        private void onPostFailure(final JsonErrorObject resObj) {
            runOnUiThread(() -> {
                // Error objects are shown with their message field appended to the generic failure
                // text.
                Log.e(TAG, String.valueOf(resObj.message));
                DialogUtils.toast(context, Utils.Message.ERROR,
                        getString(R.string.connecting_server_failed) + ".\n" + resObj.message, Toast.LENGTH_LONG);
            });
        }

        private void onPostFailure(final String errorMessage) {
            runOnUiThread(() -> {
                // Concatenating with "" turns a null message into the text "null" for the log.
                Log.e(TAG, "" + errorMessage);
                DialogUtils.toast(context, Utils.Message.ERROR,
                        getString(R.string.connecting_server_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG);
            });
        }
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // When no view has focus there is no window token to use, so the keyboard is left alone.
        if (getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void SaveChanges() {
        hideSoftKeyboard();

        Gson gson = new Gson();
        Intent returnIntent = new Intent();
        // Serializes the selected items with their current fields, such as quantity and remarks,
        // under the "selectedItems" extra.
        returnIntent.putExtra("selectedItems", gson.toJson(mDataSelected));
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    private void GoBack() {
        hideSoftKeyboard();
        // Finishes without calling setResult, so the caller receives RESULT_CANCELED and no
        // selection.
        finish();
    }
}
