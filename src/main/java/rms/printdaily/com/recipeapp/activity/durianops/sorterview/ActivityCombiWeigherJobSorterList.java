/*
 * Loads the sorters of the job named by the jobId extra and lists them for selection. On the
 * confirm action it opens the sorter view with the job id and the chosen sorter ids. InitData
 * reads the extras and starts a SorterRequest. That task does the GET off the UI thread and
 * reports through onPostSuccess or onPostFailure, which update views or show a Toast on the UI
 * thread. The static context stays the application context, while the progress dialog uses the
 * activity. Both back and up set RESULT_OK with the launch intent before finishing, and the job
 * list reloads when it sees that result.
 */
package rms.printdaily.com.recipeapp.activity.durianops.sorterview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import rms.printdaily.com.recipeapp.adapter.CombiWeigherSorterListAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherJobSorterObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;

public class ActivityCombiWeigherJobSorterList extends AppCompatActivity {

    private static Context context;
    private static final int REQUEST_CODE = 1;
    private static final String TAG = "ACWJobSorterList";
    private int currentApiVersion, flags;

    /**
     * Both values come from the launch extras. mJobId is appended to the request URL.
     */
    String mJobId, mJobNo;
    RecyclerView mRecyclerView = null;
    CombiWeigherSorterListAdapter mAdapter = null;
    List<JsonCombiWeigherJobSorterObject> mDataset = null;
    /**
     * Cleared and refilled from the adapter on each confirm, so it always reflects the current
     * selection.
     */
    List<String> selectedSorters;
    LinearLayout lblEmpty;

    public ActivityCombiWeigherJobSorterList() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No code in this file replaces this with the activity, so Toasts and the layout manager
        // always use the application context.
        context = getApplicationContext();

        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    public void onBackPressed() {
        // If the activity is embedded in a parent, the result is set on the parent, because that
        // is where a child's result is delivered.
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, getIntent());
        }
        else {
            getParent().setResult(Activity.RESULT_OK, getIntent());
        }
        GoBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_combiweigher_sorterlist, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_confirm) {
            GoToSorterView();
        }

        return super.onOptionsItemSelected(item);
    }

    private void SetFullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Reuses the job list layout, so the detail_list, empty_view and toolbar ids resolve the
        // same way.
        setContentView(R.layout.activity_combiweigher_joblist);

        currentApiVersion = android.os.Build.VERSION.SDK_INT;

        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {

            getWindow().getDecorView().setSystemUiVisibility(flags);

            // Hide the system bars again whenever they become visible
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView.setSystemUiVisibility(flags);
                            }
                        }
                    });
        }
    }

    private void InitControls() {
        mRecyclerView = findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        lblEmpty = findViewById(R.id.empty_view);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoBack();
            }
        });
    }

    private void InitData() {
        // The activity must be launched with extras, as the job list does. A missing jobId becomes
        // the text "null" at the end of the URL.
        Bundle extras = getIntent().getExtras();
        mJobId = extras.getString("jobId");
        mJobNo = extras.getString("jobNo");
        selectedSorters = new ArrayList<>();
        // SorterRequest reads mJobId in its field initializers, so mJobId has to be set before the
        // task is constructed.
        new SorterRequest(this).execute();
    }

    private void GoBack() {
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, getIntent());
        }
        else {
            getParent().setResult(Activity.RESULT_OK, getIntent());
        }
        finish();
    }

    private void GoToSorterView() {
        // Before the first successful load there is no adapter, and that case gets the same
        // warning as an empty selection.
        if (mAdapter == null || mAdapter.getSelectSorterIds().size() == 0) {
            Toast.makeText(context, "You must select at least ONE (1) Sorter.", Toast.LENGTH_LONG).show();
        }
        else {
            selectedSorters.clear();
            selectedSorters.addAll(mAdapter.getSelectSorterIds());
            Gson gson = new Gson();
            // Serialized as a JSON array: selected ids "3" and "7" become the string ["3","7"] in
            // the sorterIds extra.
            String sorterIds = gson.toJson(selectedSorters);

            Intent intent = new Intent(ActivityCombiWeigherJobSorterList.this, ActivityCombiWeigherJobSorterView.class);
            Bundle bundle = new Bundle();
            bundle.putString("jobId", mJobId);
            bundle.putString("sorterIds", sorterIds);
            intent.putExtras(bundle);
            // This is started without a result code, so returning from the sorter view does not
            // reload this list.
            startActivity(intent);
        }
    }

    /**
     * Item clicks do nothing here. GoToSorterView reads the selection from the adapter's
     * getSelectSorterIds instead.
     */
    private void onPostSuccess(final List<JsonCombiWeigherJobSorterObject> resObj) {
        runOnUiThread(() -> {
                mDataset = resObj;
                if (resObj.size() <= 0) {
                    mRecyclerView.setVisibility(View.GONE);
                    lblEmpty.setVisibility(View.VISIBLE);
                } else {
                    lblEmpty.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                }
                mAdapter = new CombiWeigherSorterListAdapter(mDataset, context, (sorterObject, position) -> {
                });
                mRecyclerView.setAdapter(mAdapter);
        });


    }

    /**
     * The only caller passes a non-null error object. A null or empty body takes the status-line
     * overload instead.
     */
    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(resObj.message));
                Toast.makeText(
                        context,
                        getString(R.string.loading_failed) + ".\n" + resObj.message,
                        Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    /**
     * Callers never pass null, because a missing exception message is replaced by the exception's
     * toString.
     */
    private void onPostFailure(final String errorMessage) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, errorMessage);
                Toast.makeText(
                        context,
                        getString(R.string.loading_failed) + ".\n" + errorMessage,
                        Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    private class SorterRequest extends AsyncTask<String, String, String> {

        /**
         * For example, jobId "12" requests aicombiweigherjobsorters/list/12 under the configured
         * API URL.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "aicombiweigherjobsorters/list/" + mJobId;
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading_sorter_list) + "...";

        private ProgressDialog dialog;

        SorterRequest(ActivityCombiWeigherJobSorterList activity) {
            // The progress dialog uses the activity; the shared context stays application-wide.
            ActivityCombiWeigherJobSorterList.context = activity.getApplicationContext();
            dialog = new ProgressDialog(activity);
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
            // The isDestroyed check protects the case where the activity has gone by the time the
            // task ends.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... args) {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpGet httpget = new HttpGet(SERVER_URL);
                httpget.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse response = httpclient.execute(httpget);
                HttpEntity resEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream in = resEntity.getContent();
                // The inner try closes the stream even when parsing throws. That exception then
                // reaches the outer catch.
                try {
                    final InputStreamReader reader = new InputStreamReader(in);

                    final Gson gson = new GsonBuilder().create();
                    if (statusLine.getStatusCode() == 200) {
                        final List<JsonCombiWeigherJobSorterObject> resObj = Arrays.asList(gson.fromJson(reader, JsonCombiWeigherJobSorterObject[].class));
                        onPostSuccess(resObj);
                    }
                    else {
                        final JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                        // Gson returns null for an empty body, so the fallback shows the status
                        // line, such as "HTTP/1.1 500 Internal Server Error".
                        if (resObj != null) {
                            onPostFailure(resObj);
                        } else {
                            onPostFailure(String.valueOf(statusLine));
                        }
                    }
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                // Some exceptions carry no message, so toString is used, which gives at least the
                // exception class name.
                onPostFailure(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }

    }

}
