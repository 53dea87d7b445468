/*
 * Lets the user choose which branches a SOP category is available to, as a checkbox list of
 * branches. Loading always starts with BranchRequest; its success handler then takes one of two
 * paths based on whether mCategoryId is empty. With an empty id (a new category), the ticked
 * branches are preselected from the comma-separated branchIds extra, tracked only in memory, and
 * handed back to the caller through setResult when leaving. With a non-empty id, the category's
 * assigned branches are fetched next, and every tick or untick is sent to the server at once as a
 * PUT.
 */
package rms.printdaily.com.recipeapp.activity.sop.manage.category;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.SopCategoryRecyclerViewAdapter_Branch;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonBranchObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonSopCategoryObject;

public class ActivityManageSopCategoryForm_Branch extends AppCompatActivity {

    private static final String TAG = "ManageSopCateBranch";
    /**
     * Each request's constructor repoints this at the activity, because a ProgressDialog needs an
     * activity context. onCreate sets it to the application context and onDestroy sets it back.
     * Toasts and the URL prefixes also read it.
     */
    private static Context context;

    /**
     * An empty string means a new category, which tracks the selection locally. GoBack and
     * onPostSuccess both branch on this value.
     */
    String mCategoryId;
    /**
     * Comma-separated branch ids from the caller. It is read only in the new-category path, to
     * preselect rows.
     */
    String mBranchIds;

    RecyclerView mRecyclerView = null;
    SopCategoryRecyclerViewAdapter_Branch mAdapter = null;
    /**
     * Stays null until the branch list arrives, and GoBack uses that null as a sign that nothing
     * has loaded yet. It holds the list from Arrays.asList, which is fixed-size: set works, but
     * add or remove would throw.
     */
    List<JsonBranchObject> mDataset = null;
    /**
     * In the new-category path it holds the same instances as mDataset, so remove can find them.
     * In the existing-category path onPostSuccess1 replaces it with the server's list.
     */
    List<JsonBranchObject> mSelectedDataset = null;

    TextView lblEmpty;

    /**
     * Runs at construction, so it comes before onCreate and every other lifecycle callback.
     */
    public ActivityManageSopCategoryForm_Branch() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_manage_category_form_branch);
        context = getApplicationContext();
        setContentView(R.layout.activity_manage_sopcategory_form_branch);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoBack();
            }
        });

        InitControls();
        InitData();
    }

    @Override
    protected void onDestroy() {
        // The static is reset only if it still points at this activity. That stops it from keeping
        // a destroyed activity reachable once a request has pointed it here.
        if (context == this) context = getApplicationContext();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        GoBack();
    }

    private void InitData() {
        // Expects both extras, categoryId and branchIds, to be present. The title set here
        // replaces the one set in onCreate.
        Bundle bundle = getIntent().getExtras();
        this.mCategoryId = bundle.getString("categoryId");
        this.mBranchIds = bundle.getString("branchIds");
        setTitle(getString(R.string.category_branch_access));

        mSelectedDataset = new ArrayList<>();
        mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        lblEmpty = (TextView) findViewById(R.id.empty_view);

        // Starts the load chain. Every other request is started from the result handlers, never
        // from here.
        new BranchRequest(this).execute();
    }

    private void GoBack() {

        // new record: hand the selected branch ids back to the caller, once the branch list has
        // loaded (before that the caller keeps its own)
        if (mCategoryId.equals("") && mDataset != null) {
            // Selected ids are joined with trailing commas and the last comma is cut off. For
            // example, ids 3 then 7 give "3,7," and then "3,7"; an empty selection returns "". For
            // an existing category nothing is returned, because each change was already saved.
            String branchIds = "";
            for (JsonBranchObject s : mSelectedDataset) {
                branchIds += s.id + ",";
            }
            if (!branchIds.equals("")) {
                branchIds = branchIds.substring(0, branchIds.length() - 1);
            }
            Intent intent = new Intent();
            intent.putExtra("branchIds", branchIds);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    //region Handle Post Response
    private void onPostSuccess(final List<JsonBranchObject> resObj) {
        // doInBackground calls this from a worker thread, so every view and list change is posted
        // to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDataset = resObj;

                // An empty list only swaps the views; the selection step below still runs.
                if (resObj.size() <= 0) {
                    mRecyclerView.setVisibility(View.GONE);
                    lblEmpty.setVisibility(View.VISIBLE);
                } else {
                    lblEmpty.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                }
                if (!mCategoryId.equals("")) {
                    // Existing category: the adapter is built later, in onPostSuccess1, once the
                    // assigned branches are known.
                    new SopCategoryBranchRequest(ActivityManageSopCategoryForm_Branch.this).execute();
                } else {
                    // Ids are matched in the order of the extra. A duplicate id in the extra adds
                    // the same branch twice.
                    String[] arrBranchIds = mBranchIds.split(",");
                    for (String sBranchId : arrBranchIds) {
                        for (JsonBranchObject r : mDataset) {
                            if (r.id.equals(sBranchId)) {
                                mSelectedDataset.add(r);
                            }
                        }
                    }

                    // update selected status in list
                    for (int i = 0; i < mDataset.size(); i++) {
                        JsonBranchObject r = mDataset.get(i);
                        // The flag is cleared before matching, so a branch not listed in
                        // mSelectedDataset ends up unticked.
                        r.setSelected(false);
                        for (int j = 0; j < mSelectedDataset.size(); j++) {
                            if (r.id.equals(mSelectedDataset.get(j).id)) {
                                r.setSelected(true);
                                mDataset.set(i, r);
                            }
                        }
                    }

                    // In this path, toggling a box only edits mSelectedDataset. Nothing is sent to
                    // the server until GoBack returns the joined ids.
                    mAdapter = new SopCategoryRecyclerViewAdapter_Branch(mDataset, new SopCategoryRecyclerViewAdapter_Branch.OnCheckChangeListener() {
                        @Override
                        public void OnCheckedChange(JsonBranchObject item, boolean checked) {
                            if (checked) {
                                mSelectedDataset.add(item);
                            } else {
                                mSelectedDataset.remove(item);
                            }
                        }
                    });
                    mRecyclerView.setAdapter(mAdapter);
                }
            }
        });
    }

    private void onPostFailure(final JsonErrorObject resObj) {
        // A missing error body makes resObj null. The toast then shows the text "null", which
        // String.valueOf also logs.
        final String message = resObj != null ? resObj.message : null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(message));
                Toast.makeText(context,
                        getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    private void onPostFailure(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context,
                        getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    private void onPostSuccess1(final List<JsonBranchObject> resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // These objects come from a separate parse, so they are different instances from
                // mDataset. That is why the loop below matches rows by id instead of by reference.
                mSelectedDataset = resObj;

                // update selected status in list
                for (int i = 0; i < mDataset.size(); i++) {
                    JsonBranchObject r = mDataset.get(i);
                    r.setSelected(false);
                    for (int j = 0; j < mSelectedDataset.size(); j++) {
                        if (r.id.equals(mSelectedDataset.get(j).id)) {
                            r.setSelected(true);
                            mDataset.set(i, r);
                        }
                    }
                }

                mAdapter = new SopCategoryRecyclerViewAdapter_Branch(mDataset, new SopCategoryRecyclerViewAdapter_Branch.OnCheckChangeListener() {
                    public void OnCheckedChange(JsonBranchObject item, boolean checked) {
                        // Each change is saved at once by a PUT carrying the branch id and "true"
                        // or "false". No local selection is kept, so GoBack returns nothing for
                        // this path.
                        new AssociateBranchRequest(ActivityManageSopCategoryForm_Branch.this).execute(item.id, (checked ? "true" : "false"));
                    }
                });
                mRecyclerView.setAdapter(mAdapter);
            }
        });
    }

    private void onPostFailure1(final JsonErrorObject resObj) {
        final String message = resObj != null ? resObj.message : null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(message));
                Toast.makeText(context,
                        getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG)
                        .show();
                // Without the assigned list the checkboxes can't be shown correctly, so the screen
                // closes. For an existing category GoBack simply finishes.
                GoBack();
            }
        });
    }

    /**
     * AssociateBranchRequest also sends its exceptions here, so a failed toggle request closes the
     * screen too.
     */
    private void onPostFailure1(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context,
                        getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG)
                        .show();
                GoBack();
            }
        });
    }

    private void onPostSuccess2() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This message is a fixed literal, not a string resource.
                Toast.makeText(context, "Branch Access Updated.", Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    /**
     * Only the toast reports the failure. The checkbox keeps whatever state the user set.
     */
    private void onPostFailure2(final JsonErrorObject resObj) {
        final String message = resObj != null ? resObj.message : null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(message));
                Toast.makeText(context,
                        "Failed to select Branch.\n" + message, Toast.LENGTH_LONG)
                        .show();
            }
        });
    }
    //endregion

    //region Background Task
    private class BranchRequest extends AsyncTask<String, String, String> {
        /**
         * Field initialisers run when the task is constructed, before the constructor body. So
         * this reads whichever context was set earlier, which is enough for getString.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "branches/listByUserAccess";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";
        private ProgressDialog dialog;

        /**
         * Repoints the shared static at the activity so the dialog created next has an activity
         * context.
         */
        BranchRequest(ActivityManageSopCategoryForm_Branch activity) {
            ActivityManageSopCategoryForm_Branch.context = activity;
            dialog = new ProgressDialog(ActivityManageSopCategoryForm_Branch.context);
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
            // The dialog is dismissed only while the activity is alive, so a closed screen is not
            // touched.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... args) {
            HttpClient client = new DefaultHttpClient();
            try {
                HttpGet req = new HttpGet(SERVER_URL);
                // The stored token goes in the Authorization header behind the scheme word
                // "basic".
                req.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse response = client.execute(req);
                HttpEntity resEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream is = resEntity.getContent();
                Reader in = new InputStreamReader(is);
                Gson gson = new GsonBuilder().create();
                // Only status 200 is parsed as a branch array. Any other status is parsed as an
                // error body.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    JsonBranchObject[] array = gson.fromJson(in, JsonBranchObject[].class);
                    // Arrays.asList keeps the parsed array as backing store, so the list has a
                    // fixed size from here on.
                    List<JsonBranchObject> resObj = Arrays.asList(array);
                    onPostSuccess(resObj);
                } else {
                    JsonErrorObject resObj = gson.fromJson(in, JsonErrorObject.class);
                    onPostFailure(resObj);
                }
                is.close();
            } catch (Exception e) {
                // Network, stream and JSON failures all end up here and report only the exception
                // message.
                onPostFailure(e.getMessage());
            } finally {
                // Connections are released whether the request succeeded or threw. The null return
                // value is never used.
                client.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    private class SopCategoryBranchRequest extends AsyncTask<String, String, String> {
        /**
         * The URL is built from mCategoryId when the task is constructed, so the id must already
         * be set.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "sopcategories/branches/" + mCategoryId;
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";
        private ProgressDialog dialog;

        SopCategoryBranchRequest(ActivityManageSopCategoryForm_Branch activity) {
            ActivityManageSopCategoryForm_Branch.context = activity;
            dialog = new ProgressDialog(ActivityManageSopCategoryForm_Branch.context);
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
        protected String doInBackground(String... args) {
            HttpClient client = new DefaultHttpClient();
            try {
                HttpGet req = new HttpGet(SERVER_URL);
                req.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse response = client.execute(req);
                HttpEntity resEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream is = resEntity.getContent();
                Reader in = new InputStreamReader(is);
                Gson gson = new GsonBuilder().create();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    JsonSopCategoryObject resObj = gson.fromJson(in, JsonSopCategoryObject.class);
                    // Only the branches field of the category response is used. If it is null, the
                    // resulting exception is caught below and closes the screen through
                    // onPostFailure1.
                    onPostSuccess1(resObj.branches);
                } else {
                    JsonErrorObject resObj = gson.fromJson(in, JsonErrorObject.class);
                    onPostFailure1(resObj);
                }
                is.close();
            } catch (Exception e) {
                onPostFailure1(e.getMessage());
            } finally {
                client.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    private class AssociateBranchRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(ActivityManageSopCategoryForm_Branch.context);
        /**
         * The branch id and flag are appended to this base in doInBackground. For example, branch
         * 12 ticked gives a URL ending in "/12/true".
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "sopcategories/branch/" + mCategoryId + "/";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.updating) + "...";
        private ProgressDialog dialog;

        public AssociateBranchRequest(ActivityManageSopCategoryForm_Branch activity) {
            ActivityManageSopCategoryForm_Branch.context = activity;
            dialog = new ProgressDialog(ActivityManageSopCategoryForm_Branch.context);
        }

        /**
         * The dialog is configured here but never shown. So no dialog appears during the PUT, and
         * the isShowing check in onPostExecute finds nothing to dismiss.
         */
        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onPostExecute(final String result) {
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... args) {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                // args[0] is the branch id and args[1] is "true" or "false", as passed by the
                // listener in onPostSuccess1.
                HttpPut req = new HttpPut(SERVER_URL + args[0] + "/" + args[1]);
                req.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse response = httpclient.execute(req);
                HttpEntity resEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream is = resEntity.getContent();
                Reader in = new InputStreamReader(is);
                Gson gson = new GsonBuilder().create();
                // On success the response body is not read; only the status code matters.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    onPostSuccess2();
                } else {
                    JsonErrorObject resObj = gson.fromJson(in, JsonErrorObject.class);
                    onPostFailure2(resObj);
                }
                is.close();
            } catch (Exception e) {
                onPostFailure1(e.getMessage());
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * Called from onCreate just before InitData. It has an empty body, so every view lookup
     * happens in InitData.
     */
    private void InitControls() {
    }
    //endregion Background Task

}
