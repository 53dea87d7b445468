/*
 * Lists the items of one yield-management record for a bulk-break job and opens the processing
 * screen for a chosen item. InitData reads the job, yield-management and hardware extras from the
 * launching intent. It then starts YieldManagementItemRequest, which GETs that record and passes
 * its yieldManagementDetails to onPostSuccess. Each row forwards those extras plus an object id
 * and type to ActivityBulkBreakJobResultItemProcess. A RESULT_OK from that screen sets
 * mHasActions, and GoBack turns the flag into this activity's own result.
 */
package rms.printdaily.com.recipeapp.activity.production.bulkbreak;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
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
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.YieldManagementItemListAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonYieldManagementItemObject;
import rms.printdaily.com.recipeapp.object.JsonYieldManagementObject;

public class ActivityBulkBreakJobResultItemList extends AppCompatActivity {
    private static final String TAG = "BBJManageItemList";

    /**
     * An instance field: the application context from onCreate until the request constructor
     * replaces it with this activity.
     */
    private Context context;
    private static final int REQUEST_CODE = 1;

    private int currentApiVersion;
    private int flags;

    // UI references.
    LinearLayout lblEmpty;
    RecyclerView mRecyclerView = null;
    YieldManagementItemListAdapter mAdapter = null;
    List<JsonYieldManagementItemObject> mDataset = null;

    /**
     * Copied from the launching intent's extras in InitData and passed on unchanged to the
     * processing screen.
     */
    String mJobId, mJobNo, mYieldMgmtId;
    String mHardwareId, mHardwareIP, mHardwarePort;

    /**
     * Set to false in InitData and unboxed in GoBack, so InitData must run first, as onCreate
     * ensures.
     */
    Boolean mHasActions;

    public ActivityBulkBreakJobResultItemList() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Overwritten by the title set in InitData.
        setTitle(R.string.title_activity_bulk_break_job_list);
        context = getApplicationContext();
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Once true it stays true; a later cancelled processing screen does not clear it.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            mHasActions = true;
        }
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
        GoBack();
    }

    private void SetFullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Reuses the job list layout, so the detail_list, empty_view and toolbar ids are the same.
        setContentView(R.layout.activity_bulkbreak_joblist);

        // Immersive mode is only applied from Android 4.4 (KitKat) on

        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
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
        mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        lblEmpty = (LinearLayout) findViewById(R.id.empty_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(view -> GoBack());
    }

    private void InitData() {
        // The caller must supply extras; a null bundle throws here. Missing keys give null
        // strings, and a null yieldMgmtId makes the request path end in "null".
        Bundle bundle = getIntent().getExtras();
        mJobId = bundle.getString("jobId");
        mJobNo = bundle.getString("jobNo");
        mYieldMgmtId = bundle.getString("yieldMgmtId");
        mHardwareId = bundle.getString("hardwareId");
        mHardwareIP = bundle.getString("hardwareIp");
        mHardwarePort = bundle.getString("hardwarePort");

        mHasActions = false;

        setTitle("Select an item to proceed");
        // Started after the extras are read, because the task's URL field reads mYieldMgmtId when
        // the task is constructed.
        new YieldManagementItemRequest(this).execute();
    }

    private void GoBack() {
        int resultCode = RESULT_CANCELED;
        // RESULT_OK tells the caller that at least one item was processed with a RESULT_OK
        // outcome.
        if (mHasActions) resultCode = RESULT_OK;

        // When this activity is embedded in a parent activity, the result is set on the parent
        // instead.
        if (getParent() == null) {
            // Returns the launching intent, with its extras, as the result data.
            setResult(resultCode, getIntent());
        } else {
            getParent().setResult(resultCode, getIntent());
        }

        finish();
    }

    /**
     * Posted to the UI thread from the worker thread. resObj must not be null; only an empty list
     * is handled here. Each call builds a new adapter.
     */
    private void onPostSuccess(final List<JsonYieldManagementItemObject> resObj) {
        runOnUiThread(() -> {
            mDataset = resObj;

            if (resObj.size() <= 0) {
                mRecyclerView.setVisibility(View.GONE);
                lblEmpty.setVisibility(View.VISIBLE);
            } else {
                lblEmpty.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }

            mAdapter = new YieldManagementItemListAdapter(mDataset, context, (object, position) -> {
                Intent intent = new Intent(ActivityBulkBreakJobResultItemList.this, ActivityBulkBreakJobResultItemProcess.class);
                Bundle bundle = new Bundle();
                bundle.putString("jobId", mJobId);
                bundle.putString("jobNo", mJobNo);
                bundle.putString("itemName", object.itemName);
                bundle.putString("yieldMgmtId", mYieldMgmtId);
                bundle.putString("hardwareId", mHardwareId);
                bundle.putString("hardwareIp", mHardwareIP);
                bundle.putString("hardwarePort", mHardwarePort);

                // Stay empty strings when the item has no itemId, semiFgId or productId.
                String objectId = "";
                String objectType = "";

                // the last non-null id decides the object type
                if (object.itemId != null) {
                    objectId = object.itemId;
                    objectType = "RM";
                }
                if (object.semiFgId != null) {
                    objectId = object.semiFgId;
                    objectType = "SFG";
                }
                // Example: itemId "A", semiFgId null, productId "P" gives objectId "P" and
                // objectType "FG".
                if (object.productId != null) {
                    objectId = object.productId;
                    objectType = "FG";
                }

                bundle.putString("objectId", objectId);
                bundle.putString("objectType", objectType);

                intent.putExtras(bundle);
                // A RESULT_OK from the processing screen sets mHasActions in onActivityResult.
                startActivityForResult(intent, REQUEST_CODE);
            });
            mRecyclerView.setAdapter(mAdapter);
        });
    }

    /**
     * resObj is null for an empty error body, so the toast then ends in "null".
     */
    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            public void run() {
                String message = resObj != null ? resObj.message : null;
                Log.e(TAG, String.valueOf(message));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure(final String errorMessage) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fetches one yield-management record by mYieldMgmtId behind a modal dialog. The call runs in
     * doInBackground and its results go to the callbacks above.
     */
    private class YieldManagementItemRequest extends AsyncTask<String, String, String> {

        /**
         * Built while the task is constructed, before its constructor body runs, so it uses the
         * application context and the yield id already read in InitData.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "yieldmanagements/" + mYieldMgmtId;
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";
        private ProgressDialog dialog;

        /**
         * From here on the context field holds the activity, which the dialog needs; onDestroy
         * resets it.
         */
        YieldManagementItemRequest(ActivityBulkBreakJobResultItemList activity) {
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
            // Dismisses only while the activity is alive and the dialog is still showing.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpGet method = new HttpGet(SERVER_URL);
                method.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse response = httpClient.execute(method);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream content = entity.getContent();

                InputStreamReader reader = new InputStreamReader(content);
                Gson gson = new GsonBuilder().create();
                if (statusLine.getStatusCode() == 200) {
                    // An empty body makes data null, and the next line then throws into the catch
                    // below, which reports it as a failure.
                    JsonYieldManagementObject data = gson.fromJson(reader, JsonYieldManagementObject.class);
                    // Only the detail list is used; yieldManagementDetails becomes the rows shown.
                    onPostSuccess(data.yieldManagementDetails);
                } else {
                    JsonErrorObject data = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure(data);
                }
                content.close();
            } catch (Exception e) {
                onPostFailure(e.getMessage());
            } finally {
                // Runs on every path, so the connection is released even when an exception skipped
                // closing the stream.
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }
}
