/*
 * Lets the user pick which branches a recipe category is available at, shown as a checkable list.
 * onCreate calls InitData, which reads the category id and a comma-separated branch id list from
 * the intent extras and starts BranchRequest to load every branch the user may access. Its success
 * handler then either marks the branches named in the extras (empty category id) or starts
 * RecipeCategoryBranchRequest to fetch the category's current branches from the server. Each
 * request does its HTTP call on a background thread and hands the result to
 * onPostSuccess/onPostFailure methods, which switch back with runOnUiThread. The static context
 * field is shared: onCreate sets it to the application context, each request constructor swaps in
 * the activity, and onDestroy restores the application context.
 */
package rms.printdaily.com.recipeapp.activity.recipe.manage.category;

import android.app.Activity;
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
import rms.printdaily.com.recipeapp.adapter.RecipeCategoryRecyclerViewAdapter_Branch;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonBranchObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonRecipeCategoryObject;

public class ActivityManageCategoryForm_Branch extends AppCompatActivity {
    private static final String TAG = "ManageCategoryBranch";
    /**
     * Used for toasts, resources and progress dialogs; a dialog needs the activity rather than the
     * application context, which is why the request constructors replace it.
     */
    private static Context context;

    TextView lblEmpty;

    /**
     * mCategoryId picks the mode (empty means local selection); mBranchIds is the caller's
     * comma-separated preselection, read only in local mode.
     */
    String mCategoryId, mBranchIds;

    RecyclerView mRecyclerView = null;
    RecipeCategoryRecyclerViewAdapter_Branch mAdapter = null;
    /**
     * mDataset stays null until BranchRequest succeeds, which GoBack checks; mSelectedDataset
     * holds the checked branches, filled locally or replaced by the server's list.
     */
    List<JsonBranchObject> mDataset = null, mSelectedDataset = null;

    /**
     * Called from the constructor, so it runs before onCreate and before setTitle or any layout
     * reads string resources.
     */
    public ActivityManageCategoryForm_Branch() {
        HelperLocale.updateConfig(ActivityManageCategoryForm_Branch.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_manage_category_form_branch);

        ActivityManageCategoryForm_Branch.context = getApplicationContext();
        setContentView(R.layout.activity_manage_category_form_branch);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoBack();
            }
        });

        // InitData must come after setContentView because it looks up the RecyclerView and empty
        // label by id.
        InitControls();
        InitData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only resets when a request left this activity in the static field, so it no longer
        // points at a destroyed activity.
        if (context == this) context = getApplicationContext();
    }

    @Override
    public void onBackPressed() {
        GoBack();
    }

    /**
     * Reads the extras, prepares the list views, then starts the first request; everything after
     * that is driven by the request callbacks.
     */
    private void InitData() {
        // get extras information that was sent to the activity
        Bundle extras = getIntent().getExtras();
        mCategoryId = extras.getString("recipeCategoryId");
        mBranchIds = extras.getString("branchIds");

        // then initialize all UI
        setTitle(getString(R.string.category_branch_access));

        // Starts empty so local-mode toggles and GoBack have a list to use even before the
        // branches arrive.
        mSelectedDataset = new ArrayList<>();

        // set up the RecyclerView
        mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        // A vertical list; setHasFixedSize above tells RecyclerView the adapter's changes do not
        // resize it.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        lblEmpty = (TextView) findViewById(R.id.empty_view);

        // finally retrieve the list from the server
        new BranchRequest(this).execute();
    }

    /**
     * Two modes. With an empty category id the selection is kept locally and returned to the
     * caller, once the branch list has loaded (before that the caller keeps its own). Otherwise
     * every toggle is already sent to the server, so no result is set.
     */
    private void GoBack() {
        // Before the list loads, mDataset is null, so backing out sets no result and the caller's
        // own selection stays in place.
        if (mCategoryId.equals("") && mDataset != null) {
            String branchIds = "";
            for (JsonBranchObject obj : mSelectedDataset) {
                branchIds += obj.id + ",";
            }

            // Each id gets a trailing comma, so the last one is cut: selected ids 3 and 7 build
            // "3,7," and return "3,7". With nothing selected the result is an empty string.
            if (!branchIds.equals(""))
                branchIds = branchIds.substring(0, branchIds.length() - 1);

            Intent returnIntent = new Intent();
            returnIntent.putExtra("branchIds", branchIds);
            setResult(Activity.RESULT_OK, returnIntent);
        }

        finish();
    }

    /**
     * Receives the full branch list from BranchRequest on a background thread and applies it on
     * the UI thread.
     */
    private void onPostSuccess(final List<JsonBranchObject> resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // update the core dataset
                mDataset = resObj;

                // update the UI based on the return of the dataset
                if (resObj.size() <= 0) {
                    // An empty list hides the RecyclerView and shows the empty label instead;
                    // otherwise the reverse.
                    mRecyclerView.setVisibility(View.GONE);
                    lblEmpty.setVisibility(View.VISIBLE);
                } else {
                    lblEmpty.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                }

                // In server mode the adapter is built in onPostSuccess1 once the category's
                // branches arrive; in local mode it is built right here.
                if (!mCategoryId.equals("")) {
                    new RecipeCategoryBranchRequest(ActivityManageCategoryForm_Branch.this).execute();
                } else {
                    // separate the selected Branch of this Category from the full dataset
                    for (String branchId : mBranchIds.split(",")) {
                        // Nested scan: for "2,5" each of the two ids is compared with every loaded
                        // branch, and each match is added; an id listed twice is added twice.
                        for (JsonBranchObject obj : mDataset) {
                            if (obj.id.equals(branchId))
                                mSelectedDataset.add(obj);
                        }
                    }

                    // attach checked flag to selected branches for user info
                    for (int i = 0; i < mDataset.size(); i++) {
                        // Every item is first cleared, then set if any selected entry has the same
                        // id, so stale flags from earlier loads do not survive.
                        JsonBranchObject currItem = mDataset.get(i);
                        currItem.setSelected(false);

                        for (int j = 0; j < mSelectedDataset.size(); j++) {
                            if (currItem.id.equals(mSelectedDataset.get(j).id)) {
                                currItem.setSelected(true);
                                mDataset.set(i, currItem);
                            }
                        }
                    }

                    // Local mode only edits mSelectedDataset; nothing is sent until GoBack returns
                    // the ids. Unchecking uses List.remove, which drops the first equal element.
                    mAdapter = new RecipeCategoryRecyclerViewAdapter_Branch(mDataset, (item, isChecked) -> {
                        if (isChecked)
                            mSelectedDataset.add(item);
                        else
                            mSelectedDataset.remove(item);
                    });
                    mRecyclerView.setAdapter(mAdapter);
                }
            }
        });
    }

    /**
     * Failure of the branch list load: logs and shows the server's message, or an empty one when
     * the body had none; the screen stays open.
     */
    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = (resObj != null && resObj.message != null) ? resObj.message : "";
                Log.e(TAG, message);
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Used when BranchRequest throws, for example on a network error or a body Gson cannot parse.
     */
    private void onPostFailure(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Server mode: the category's branches from RecipeCategoryBranchRequest become the selection,
     * then the same id matching as in local mode sets the check flags.
     */
    private void onPostSuccess1(final List<JsonBranchObject> resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // update the selected dataset
                mSelectedDataset = resObj;

                // attach checked flag to selected branches for user info
                for (int i = 0; i < mDataset.size(); i++) {
                    JsonBranchObject currItem = mDataset.get(i);
                    currItem.setSelected(false);

                    for (int j = 0; j < mSelectedDataset.size(); j++) {
                        if (currItem.id.equals(mSelectedDataset.get(j).id)) {
                            currItem.setSelected(true);
                            mDataset.set(i, currItem);
                        }
                    }
                }

                // Each toggle immediately sends a PUT with the branch id and "true" or "false";
                // mSelectedDataset is not updated here.
                mAdapter = new RecipeCategoryRecyclerViewAdapter_Branch(mDataset, new RecipeCategoryRecyclerViewAdapter_Branch.OnCheckChangeListener() {
                    @Override
                    public void OnCheckedChange(JsonBranchObject item, boolean isChecked) {
                        new AssociateBranchRequest(ActivityManageCategoryForm_Branch.this).execute(item.id, isChecked ? "true" : "false");
                    }
                });
                mRecyclerView.setAdapter(mAdapter);
            }
        });
    }

    /**
     * Unlike onPostFailure, this variant also calls GoBack, so a failed load of the category's
     * branches closes the screen; in server mode no result is set.
     */
    private void onPostFailure1(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = (resObj != null && resObj.message != null) ? resObj.message : "";
                Log.e(TAG, message);
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG).show();
                GoBack();
            }
        });
    }

    /**
     * String variant for exceptions; it also closes the screen through GoBack.
     */
    private void onPostFailure1(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
                GoBack();
            }
        });
    }

    /**
     * Called from AssociateBranchRequest on HTTP 200; the response body is not read.
     */
    private void onPostSuccess2() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "Branch Access Updated.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A rejected toggle only shows a toast; the checkbox keeps the state the user gave it.
     */
    private void onPostFailure2(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = (resObj != null && resObj.message != null) ? resObj.message : "";
                Log.e(TAG, message);
                Toast.makeText(context, "Failed to select Branch.\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fetches the category's record by id with a GET and passes its branches list to
     * onPostSuccess1.
     */
    private class RecipeCategoryBranchRequest extends AsyncTask<String, String, String> {
        /**
         * Field initializers run before the constructor body, so this reads context as it was
         * before the reassignment below; mCategoryId is already set when onPostSuccess starts this
         * request.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "recipeCategories/branches/" + mCategoryId;
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";

        private ProgressDialog dialog;

        RecipeCategoryBranchRequest(ActivityManageCategoryForm_Branch activity) {
            // The activity goes into the shared static field so the ProgressDialog and later
            // toasts use an activity context.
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
            // Skips dismissal once the activity is destroyed, since the dialog's window is gone by
            // then.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs on a background thread; the UI is updated only through the runOnUiThread
            // callbacks.
            final String SERVER_URL = this.SERVER_URL;

            HttpClient httpClient = new DefaultHttpClient();
            try {
                //Server connection:
                HttpGet httpGet = new HttpGet(SERVER_URL);
                // The token is read from preferences when the request object is built and sent on
                // every call.
                httpGet.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity resEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                InputStream instream = resEntity.getContent();
                InputStreamReader is = new InputStreamReader(instream);

                Gson gson = new GsonBuilder().create();

                //Converting JSON to Java and displaying the return:
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    // A 200 response is parsed as a category object; only its branches field is
                    // used.
                    JsonRecipeCategoryObject resObj = gson.fromJson(is, JsonRecipeCategoryObject.class);
                    onPostSuccess1(resObj.branches);
                } else {
                    // Any other status is parsed as an error object; if the body is not JSON, Gson
                    // throws and the catch reports the exception message instead.
                    JsonErrorObject resObj = gson.fromJson(is, JsonErrorObject.class);
                    onPostFailure1(resObj);
                }

                //Closing the input stream will trigger connection release
                instream.close();
            } catch (Exception e) {
                // Network, parsing or null-pointer failures all end here, which also closes the
                // screen through onPostFailure1.
                onPostFailure1(e.getMessage());
            } finally {
                // Runs on success and failure alike, releasing the client's connections.
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    /**
     * Loads every branch the current user may access; this is the first request and its result
     * decides which mode continues.
     */
    private class BranchRequest extends AsyncTask<String, String, String> {
        /**
         * The URL has no category id, so this list is the same for both modes.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "branches/" + "listByUserAccess";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";

        private ProgressDialog dialog;

        BranchRequest(ActivityManageCategoryForm_Branch activity) {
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
            final String SERVER_URL = this.SERVER_URL;

            HttpClient httpClient = new DefaultHttpClient();
            try {
                //Server connection:
                HttpGet httpGet = new HttpGet(SERVER_URL);
                httpGet.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity resEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                InputStream instream = resEntity.getContent();
                InputStreamReader is = new InputStreamReader(instream);

                Gson gson = new GsonBuilder().create();

                //Converting JSON to Java and displaying the return:
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    // The body is a JSON array; Arrays.asList wraps it as a fixed-size list, which
                    // still allows the set calls used when flagging items.
                    JsonBranchObject[] resObj = gson.fromJson(is, JsonBranchObject[].class);
                    onPostSuccess(Arrays.asList(resObj));
                } else {
                    JsonErrorObject resObj = gson.fromJson(is, JsonErrorObject.class);
                    onPostFailure(resObj);
                }

                //Closing the input stream will trigger connection release
                instream.close();
            } catch (Exception e) {
                onPostFailure(e.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    /**
     * Sends one checkbox change for the current category as a PUT; params[0] is the branch id and
     * params[1] is "true" or "false".
     */
    private class AssociateBranchRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);

        /**
         * Ends with a slash so the branch id and flag can be appended directly in doInBackground.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "recipecategories/branch/" + mCategoryId + "/";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.updating) + "...";

        private ProgressDialog dialog;

        /**
         * Built once per toggle, so each change gets its own dialog and request.
         */
        public AssociateBranchRequest(ActivityManageCategoryForm_Branch activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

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
        protected String doInBackground(String... params) {
            final String SERVER_URL = this.SERVER_URL;

            HttpClient httpClient = new DefaultHttpClient();
            try {
                //Server connection:
                // The URL is base + category id + "/" + branch id + "/" + "true" or "false". For
                // category 5 and branch 12 checked, it ends in ".../branch/5/12/true".
                HttpPut httpPut = new HttpPut(SERVER_URL + params[0] + "/" + params[1]);
                // Uses the same basic token header as the two GET requests.
                httpPut.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(httpPut);
                HttpEntity resEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                InputStream instream = resEntity.getContent();
                InputStreamReader is = new InputStreamReader(instream);

                Gson gson = new GsonBuilder().create();

                //Converting JSON to Java and displaying the return:
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    // Only the status code decides success; nothing in the body is parsed.
                    onPostSuccess2();
                } else {
                    JsonErrorObject resObj = gson.fromJson(is, JsonErrorObject.class);
                    onPostFailure2(resObj);
                }

                //Closing the input stream will trigger connection release
                instream.close();
            } catch (Exception e) {
                // Exceptions here go through onPostFailure1 rather than onPostFailure2, so a
                // failed toggle of this kind also closes the screen.
                onPostFailure1(e.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    /**
     * Called from onCreate before InitData; it sets nothing up, since the views are looked up in
     * InitData.
     */
    private void InitControls() {
    }
}
