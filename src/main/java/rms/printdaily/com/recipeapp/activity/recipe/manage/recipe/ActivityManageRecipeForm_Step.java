/*
 * Lists a recipe's steps, lets the user reorder them by drag and opens a separate form to add or
 * edit one. InitData starts RecipeStepRequest, which parses the server's JSON on a background
 * thread and passes it to onPostSuccess or onPostFailure on the UI thread. onPostSuccess sorts the
 * steps by number, records the next step index, builds the adapter and attaches a fresh
 * ItemTouchHelper. The activity is both listener the adapter receives. onStartDrag begins a drag
 * through mItemTouchHelper, and onItemChanged sends one step's fields to the server with
 * UpdateStepRequest. Both edit paths use REQUEST_CODE, and a RESULT_OK return reloads the list.
 */
package rms.printdaily.com.recipeapp.activity.recipe.manage.recipe;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.StepRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperIO;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.listener.OnStartDragListener;
import rms.printdaily.com.recipeapp.listener.OnStepListChangedListener;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonStepObject;
import rms.printdaily.com.recipeapp.utility.SimpleItemTouchHelperCallback;

/**
 * Implements both listener interfaces so the adapter's drag and change callbacks come back to this
 * activity. The instance initializer calls HelperLocale.updateConfig before onCreate.
 */
public class ActivityManageRecipeForm_Step extends AppCompatActivity  implements OnStepListChangedListener, OnStartDragListener {
    {HelperLocale.updateConfig(this);}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.title_activity_manage_recipe_form_step);
        // Set before InitData, because RecipeStepRequest's field initializers read this static
        // context before switching it to the activity.
        context = getApplicationContext();

        //--- initial layout ---//
        setContentView(R.layout.activity_manage_recipe_form_step);

        //--- initial toolbar ---//
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Non-null only because setSupportActionBar was given the layout's toolbar just above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //--- set toolbar's navigation click event ---//
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoBack();                               //--- return previous activity ---//
                return;
            }
        });

        // InitControls must run first: it binds the views and sets the listener fields that
        // onPostSuccess later hands to the adapter.
        InitControls();
        InitData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference only when it still points at this instance, so the destroyed
        // activity is not kept by the shared field.
        if (context == this) context = getApplicationContext();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from a form started with REQUEST_CODE triggers a reload.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // reload the step list
            InitData();
        }
    }

    @Override
    public void onBackPressed() {
        GoBack();
        return;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_manage_recipe_form_step, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case R.id.action_new:
                Intent intent = new Intent(ActivityManageRecipeForm_Step.this, ActivityManageRecipeForm_Step_Manage.class);
                Bundle b = new Bundle();
                b.putString("recipeId", mRecipeId);
                b.putString("stepId", "");
                // mRecipeNextIndex is set only in onPostSuccess, so it is null until a load has
                // succeeded, and the bundle then carries null.
                b.putString("stepIndex", mRecipeNextIndex);
                intent.putExtras(b);
                startActivityForResult(intent, REQUEST_CODE);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private static final String TAG = "ManageRecipeForm_Step";
    private static final int REQUEST_CODE = 1;
    /**
     * Static and shared with the inner tasks, which each set it to the activity in their
     * constructors.
     */
    private static Context context;

    RecyclerView mRecyclerView = null;
    StepRecyclerViewAdapter mAdapter = null;
    ItemTouchHelper mItemTouchHelper = null;
    List<JsonStepObject> mDataset = null;

    TextView lblEmpty;

    String mRecipeId;
    String mRecipeNextIndex;

    /**
     * Views and the layout manager are bound once per activity here, so reloads reuse them.
     */
    private void InitControls() {

        mRecyclerView = findViewById(R.id.detail_list);     //--- recycler view ---//
        mRecyclerView.setHasFixedSize(true);                // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        lblEmpty = (TextView)findViewById(R.id.empty_view);

        // Both listener fields point at this activity; they are passed to each new adapter in
        // onPostSuccess.
        mStepListChangedListener = this;
        mStartDragListener = this;
    }
    private void InitData(){
        // Needs extras holding "recipeId"; without extras getExtras returns null and this throws.
        mRecipeId = getIntent().getExtras().getString("recipeId");

        // Replaces the resource title set in onCreate on every load.
        setTitle("Recipe's Steps");

        // Field initializers of the task run before its constructor, so SERVER_URL uses the
        // context held before this call and the mRecipeId just read.
        RecipeStepRequest rsReq = new RecipeStepRequest(ActivityManageRecipeForm_Step.this);
        rsReq.execute();
    }
    private void GoBack(){
        finish();
        return;
    }

    /**
     * Runs the sort and all view changes on the UI thread, because doInBackground calls this from
     * its worker thread.
     */
    private void onPostSuccess(final List<JsonStepObject> resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Sort array list
                Collections.sort(resObj, new Comparator<JsonStepObject>() {
                    @Override
                    public int compare(JsonStepObject o1, JsonStepObject o2) {
                        // The shorter number sorts first, so "2" comes before "10" whether or not the
                        // step numbers are zero-padded.
                        int byLength = Integer.compare(o1.stepNo.length(), o2.stepNo.length());
                        return byLength != 0 ? byLength : o1.stepNo.compareToIgnoreCase(o2.stepNo);
                    }
                });
                mDataset = resObj;

                // The next index is the step count as text; for example, three loaded steps give
                // "3", one past the last zero-based position.
                mRecipeNextIndex = String.valueOf(mDataset.size());

                // List and Empty Alert
                if (resObj.size() <= 0)
                {
                    mRecyclerView.setVisibility(View.GONE);
                    lblEmpty.setVisibility(View.VISIBLE);
                }
                else {
                    lblEmpty.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                }

                mAdapter = new StepRecyclerViewAdapter(mDataset, context, new StepRecyclerViewAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(final JsonStepObject item, final int position) {
                        Intent intent = new Intent(ActivityManageRecipeForm_Step.this, ActivityManageRecipeForm_Step_Manage.class);
                        Bundle b = new Bundle();
                        b.putString("recipeId", item.recipeId);
                        b.putString("stepId", item.id);
                        // A row tap passes the list count as stepIndex, not the tapped row's
                        // position.
                        b.putString("stepIndex", mRecipeNextIndex);
                        b.putString("stepName", item.name);
                        b.putString("stepDesc", item.description);
                        b.putString("stepExtraDesc", item.extraDescription);
                        b.putString("stepMediaType", item.attachmentType);
                        b.putString("stepMediaPath",item.attachmentLocation);
                        b.putString("stepThumbnail",item.thumbnail);

                        intent.putExtras(b);
                        startActivityForResult(intent, REQUEST_CODE);
                    }

                }, mStartDragListener, mStepListChangedListener);

                // The callback drives drag and swipe through the adapter, and onStartDrag relies
                // on the mItemTouchHelper set here. The helper of an earlier load is detached
                // first, so one drag is handled once.
                ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(mAdapter);
                if (mItemTouchHelper != null) {
                    mItemTouchHelper.attachToRecyclerView(null);
                }
                mItemTouchHelper = new ItemTouchHelper(callback);
                mItemTouchHelper.attachToRecyclerView(mRecyclerView);

                // The adapter is set after the helper is attached, so the new list already
                // supports drag when it is shown.
                mRecyclerView.setAdapter(mAdapter);
            }
        });
    }
    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Falls back to empty text when the error body or its message is null.
                String message = (resObj != null && resObj.message != null) ? resObj.message : "";
                Log.e(TAG, message);
                Toast.makeText(context,
                        getString(R.string.loading_failed) + ".\n" + message,
                        Toast.LENGTH_LONG).show();

            }
        });
    }
    private void onPostFailure(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // String.valueOf avoids handing Log.e a null message when an exception has none.
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context,
                        getString(R.string.loading_failed) + ".\n" + errorMessage,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * A successful step update changes nothing on screen; the list keeps the order already shown.
     */
    private void onPostSuccess2() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
    /**
     * Shows the server's response text or the exception message as a short toast, using the
     * activity as context.
     */
    private void onPostFailure2(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Toast.makeText(ActivityManageRecipeForm_Step.this,
                        errorMessage,
                        Toast.LENGTH_SHORT).show();

                Log.e(TAG, String.valueOf(errorMessage));
            }
        });
    }
    /**
     * A GET to recipes/steps/new/{recipeId} with the stored token, behind a progress dialog that
     * cannot be cancelled.
     */
    private class RecipeStepRequest extends AsyncTask<String, String, String> {
        final String SERVER_URL = context.getString(R.string.apiURL) + "recipes/steps/new/" + mRecipeId;
        private final ProgressDialog dialog ;
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";

        RecipeStepRequest(Activity activity) {

            context = activity;
            // Created after context points at the activity, since a dialog needs an activity
            // window.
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
            // The result is always null; this only closes the dialog, and it skips that after the
            // activity is destroyed.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... args) {

            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpGet put = new HttpGet(SERVER_URL);

                put.setHeader("Authorization", "basic " + TOKEN);

                final HttpResponse re = httpClient.execute(put);
                final HttpEntity reEntity = re.getEntity();
                final StatusLine reStatus = re.getStatusLine();

                InputStream instream = reEntity.getContent();
                InputStreamReader is = new InputStreamReader(instream);

                Gson gson = new GsonBuilder().create();

                // Only status 200 is parsed as a step array; any other status reads a
                // JsonErrorObject.
                if (reStatus.getStatusCode() == 200) {
                    final List<JsonStepObject> resObj = Arrays.asList(gson.fromJson(is, JsonStepObject[].class));
                    onPostSuccess(resObj);
                } else {
                    final JsonErrorObject resObj = gson.fromJson(is, JsonErrorObject.class);
                    onPostFailure(resObj);
                }
                instream.close();
            } catch (final Exception ex) {

                // Any network, stream or parse error ends here. doInBackground returns normally,
                // so the dialog is still dismissed.
                onPostFailure(ex.getMessage());
            } finally {
                // Shuts down the client's connections whether the request succeeded or threw.
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }
    /**
     * Sends one step's fields as a form-encoded PUT to recipesteps/{id}. No dialog is shown, so a
     * reorder does not block the list.
     */
    private class UpdateStepRequest extends AsyncTask<String, String, String> {

        HelperPrefs h = new HelperPrefs(context);
        /**
         * These initializers run before the constructor body, so they read the context held before
         * this task was created.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "recipesteps/";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");

        public UpdateStepRequest(Activity activity) {
            context = activity;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(final String result) {

        }

        @Override
        protected String doInBackground(String... args) {

            HttpClient httpClient = new DefaultHttpClient();
            try {

                // init data
                int idx = 0;
                // args[0] is the step id, used both in the URL and as the "id" form field.
                HttpPut put = new HttpPut(SERVER_URL + args[idx]);
                put.setHeader("Authorization", "basic " + TOKEN);

                List<NameValuePair> parameters = new ArrayList<>(2);
                parameters.add(new BasicNameValuePair("recipeId", mRecipeId));
                // Arguments must follow the order in onItemChanged: id, step, name, description,
                // extraDescription, attachmentType, attachmentLocation. With fewer than seven, an
                // ArrayIndexOutOfBoundsException is caught below and reported through
                // onPostFailure2.
                parameters.add(new BasicNameValuePair("id", args[idx])); idx++;
                parameters.add(new BasicNameValuePair("step", args[idx])); idx++;
                parameters.add(new BasicNameValuePair("name", args[idx])); idx++;
                parameters.add(new BasicNameValuePair("description", args[idx])); idx++;
                parameters.add(new BasicNameValuePair("extraDescription", args[idx])); idx++;
                parameters.add(new BasicNameValuePair("attachmentType", args[idx])); idx++;
                parameters.add(new BasicNameValuePair("attachmentLocation", args[idx])); idx++;

                // The form body is URL-encoded as UTF-8, so names and descriptions with non-ASCII
                // text are sent intact.
                put.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));

                final HttpResponse re = httpClient.execute(put);
                final HttpEntity reEntity = re.getEntity();
                final StatusLine reStatus = re.getStatusLine();

                // to get data
                InputStream instream = reEntity.getContent();
                InputStreamReader is = new InputStreamReader(instream);

                Gson gson = new GsonBuilder().create();

                if (reStatus.getStatusCode() == 200) {
                    onPostSuccess2();
                } else {
                    // A non-200 body is read as plain text rather than as a JsonErrorObject, and
                    // that text becomes the toast.
                    String errorMessage = HelperIO.GetHttpResponseText(is);
                    onPostFailure2(errorMessage);
                }
                instream.close();
            } catch (final Exception ex) {

                // Any exception's message, which may be null, goes to the same short toast.
                onPostFailure2(ex.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }


    // functional method & event

    @Override
    public void onItemChanged(final JsonStepObject data) {
        // Each call starts its own update task, so several changed steps give several independent
        // PUT requests, with no order kept between them.
        UpdateStepRequest updateStepRequest = new UpdateStepRequest(ActivityManageRecipeForm_Step.this);
        updateStepRequest.execute(data.id, data.step, data.name, data.description, data.extraDescription, data.attachmentType, data.attachmentLocation);
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder holder) {
        // mItemTouchHelper is null until onPostSuccess has run, so this is only valid once a list
        // has loaded; the drag goes to the helper attached to the current list.
        mItemTouchHelper.startDrag(holder);
    }

    /**
     * Both fields are set to this activity in InitControls and stay null before it runs.
     */
    OnStartDragListener mStartDragListener = null;
    OnStepListChangedListener mStepListChangedListener = null;
}
