package rms.printdaily.com.recipeapp.activity.orders.deliveryorder;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.UserListRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonUserObject;

/**
 * Lists the drivers; tapping one and confirming assigns them to the delivery order given by the
 * doId / doNo extras. A successful assignment closes the screen with RESULT_OK; back gives
 * RESULT_CANCELED.
 */
public class ActivityDeliveryOrderSelectDriver extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private static final String TAG = "DOSelectDriver";

    private static Context context;
    private int currentApiVersion, flags;

    RecyclerView mRecyclerView = null;
    LinearLayout lblEmpty = null;
    UserListRecyclerViewAdapter mAdapter = null;

    String mDoId = "", mDoNo = "", mUserId = "";

    public ActivityDeliveryOrderSelectDriver() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();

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

    @Override
    public void onBackPressed() {
        GoBack(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_deliveryorder_select_driver, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (mAdapter != null)
            mAdapter.getFilter().filter(newText);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (mAdapter != null)
            mAdapter.getFilter().filter(query);
        return false;
    }

    private void SetFullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_deliveryorder_select_driver);

        currentApiVersion = Build.VERSION.SDK_INT;
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(flags);
                }
            });
        }
    }

    private void InitControls() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> GoBack(true));

        mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        lblEmpty = (LinearLayout) findViewById(R.id.empty_view);
    }

    private void InitData() {
        Bundle extras = getIntent().getExtras();
        mDoId = extras.getString("doId");
        mDoNo = extras.getString("doNo");

        getSupportActionBar().setTitle(getString(R.string.select_driver));
        getSupportActionBar().setSubtitle(mDoNo);

        new DriverListRequest(this).execute();
    }

    private void PromptAssignDriver(final JsonUserObject user) {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_information_outline_black_36dp)
                .setTitle(getString(R.string.select_driver))
                .setMessage("Assign " + user.firstName + " " + user.lastName + " to " + mDoNo + "?")
                .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                    mUserId = user.id;
                    new AssignDriverRequest(this).execute();
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    private void GoBack(Boolean isDiscard) {
        int resultCode = isDiscard ? RESULT_CANCELED : RESULT_OK;

        if (getParent() == null) {
            setResult(resultCode, getIntent());
        } else {
            getParent().setResult(resultCode, getIntent());
        }

        finish();
    }

    private void onPostSuccess(final List<JsonUserObject> resObj) {
        runOnUiThread(() -> {
            if (resObj.size() > 0) {
                lblEmpty.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            } else {
                mRecyclerView.setVisibility(View.GONE);
                lblEmpty.setVisibility(View.VISIBLE);
            }

            mAdapter = new UserListRecyclerViewAdapter(resObj, context, (item, position) -> PromptAssignDriver(item));
            mRecyclerView.setAdapter(mAdapter);
        });
    }

    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(resObj.message));
            Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + resObj.message, Toast.LENGTH_LONG).show();
        });
    }

    private void onPostFailure(final String errorMessage) {
        runOnUiThread(() -> {
            Log.e(TAG, "" + errorMessage);
            Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
        });
    }

    private void onPostSuccess2() {
        runOnUiThread(() -> {
            Toast.makeText(ActivityDeliveryOrderSelectDriver.this, getString(R.string.driver_assigned_successfully), Toast.LENGTH_SHORT).show();
            GoBack(false);
        });
    }

    private void onPostFailure2(final JsonErrorObject resObj) {
        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(resObj.message));
            Toast.makeText(context, getString(R.string.failed_to_update) + "\n" + resObj.message, Toast.LENGTH_LONG).show();
        });
    }

    private void onPostFailure2(final String errorMessage) {
        runOnUiThread(() -> {
            Log.e(TAG, "" + errorMessage);
            Toast.makeText(context, getString(R.string.failed_to_update) + "\n" + errorMessage, Toast.LENGTH_LONG).show();
        });
    }

    private class DriverListRequest extends AsyncTask<String, String, String> {

        HelperPrefs prefs = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "users/list/drivers";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.loading) + "...";

        private ProgressDialog dialog;

        public DriverListRequest(ActivityDeliveryOrderSelectDriver activity) {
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
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            InputStream inputStream = null;
            try {
                HttpGet httpGet = new HttpGet(SERVER_URL);
                httpGet.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                inputStream = entity.getContent();
                InputStreamReader reader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == 200) {
                    List<JsonUserObject> resObj = Arrays.asList(gson.fromJson(reader, JsonUserObject[].class));
                    onPostSuccess(resObj);
                } else {
                    JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                    if (resObj == null) resObj = new JsonErrorObject();
                    if (resObj.message == null) resObj.message = statusLine.toString();
                    onPostFailure(resObj);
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

    private class AssignDriverRequest extends AsyncTask<String, String, String> {

        HelperPrefs prefs = new HelperPrefs(context);
        /**
         * Built when the task is constructed, after mUserId has been set by the confirmation.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "deliveryorders/assigndriver/" + mDoId + "/" + mUserId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.processing) + "...";

        private ProgressDialog dialog;

        public AssignDriverRequest(ActivityDeliveryOrderSelectDriver activity) {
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
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            InputStream inputStream = null;
            try {
                HttpPut httpPut = new HttpPut(SERVER_URL);
                httpPut.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(httpPut);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                inputStream = entity.getContent();
                InputStreamReader reader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == 200) {
                    onPostSuccess2();
                } else {
                    JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                    if (resObj == null) resObj = new JsonErrorObject();
                    if (resObj.message == null) resObj.message = statusLine.toString();
                    onPostFailure2(resObj);
                }

            } catch (Exception e) {
                onPostFailure2(e.getMessage() != null ? e.getMessage() : e.toString());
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
