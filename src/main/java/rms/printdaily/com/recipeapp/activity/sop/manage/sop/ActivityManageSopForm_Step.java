/*
 * Shows the steps of one S.O.P. in a reorderable list, loads them from the server and pushes
 * single-step edits back. InitData reads the S.O.P. id from the intent and starts SopStepRequest,
 * whose background GET hands a parsed step array to onPostSuccess or an error to onPostFailure;
 * both post their work to the UI thread. onPostSuccess sorts the steps, rebuilds the adapter and
 * the drag helper, and records the next step index used when a step editor is opened. Edits
 * reported by the adapter through onItemChanged go out as a form-encoded PUT in UpdateStepRequest.
 * A step editor that returns RESULT_OK on REQUEST_CODE triggers a full reload.
 */
package rms.printdaily.com.recipeapp.activity.sop.manage.sop;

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

public class ActivityManageSopForm_Step  extends AppCompatActivity implements OnStepListChangedListener, OnStartDragListener {
    private static final String TAG = "ManageSopForm_Step";
    /**
     * Shared with both request classes: onCreate sets it to the application context, each request
     * constructor swaps in the activity so its ProgressDialog has a window to attach to, and
     * onDestroy swaps the application context back.
     */
    private static Context context;
    private static final int REQUEST_CODE = 1;

    RecyclerView mRecyclerView = null;
    StepRecyclerViewAdapter mAdapter = null;
    ItemTouchHelper mItemTouchHelper = null;
    /**
     * Holds the sorted list of the latest successful load; the adapter of that load works on this
     * same list.
     */
    List<JsonStepObject> mDataset = null;
    TextView lblEmpty;

    /**
     * mSopId comes from the intent extras; mSopNextIndex is the step count of the last successful
     * load, e.g. 3 loaded steps give "3".
     */
    String mSopId, mSopNextIndex;

    OnStartDragListener mStartDragListener = null;
    OnStepListChangedListener mStepListChangedListener = null;



    /**
     * Runs at construction, before onCreate and any resource lookup in this activity.
     */
    public ActivityManageSopForm_Step() {
        HelperLocale.updateConfig(this);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_manage_sop_form_step);

        context = this.getApplicationContext();
        setContentView(R.layout.activity_manage_sop_form_step);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoBack();
            }
        });

        // InitControls must come first: onPostSuccess needs mRecyclerView and lblEmpty already
        // found.
        InitControls();
        InitData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an editor started with REQUEST_CODE that finished with RESULT_OK causes a reload; a
        // cancelled editor leaves the list as shown.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            InitData();
        }
    }

    @Override
    protected void onDestroy() {
        // Points the static context back to the application context so it no longer refers to this
        // finished activity.
        if (context == this) context = getApplicationContext();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        GoBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_manage_recipe_form_step, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_new) {
            // A new step is opened with an empty stepId and the next index taken from the last
            // load.
            Intent intent = new Intent(this, ActivityManageSopForm_Step_Manage.class);
            Bundle b = new Bundle();
            b.putString("sopId", mSopId);
            b.putString("stepId", "");
            b.putString("stepIndex", mSopNextIndex);
            intent.putExtras(b);
            startActivityForResult(intent, REQUEST_CODE);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Uses the helper attached by the latest load; the adapter reaches this through the
        // listener it was given.
        mItemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void onItemChanged(final JsonStepObject item) {
        // The argument order is fixed: UpdateStepRequest reads id, step, name, description,
        // extraDescription, attachmentType and attachmentLocation as params 0 to 6.
        UpdateStepRequest task = new UpdateStepRequest(this);
        task.execute(item.id, item.step, item.name, item.description, item.extraDescription, item.attachmentType, item.attachmentLocation);
    }

    private void InitControls() {
        mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        lblEmpty = (TextView) findViewById(R.id.empty_view);

        // These fields hand this activity to each new adapter as its drag and change listener.
        mStepListChangedListener = this;
        mStartDragListener = this;
    }

    private void InitData() {
        // Read again on every reload; SopStepRequest builds its URL from this field when
        // constructed, so it must be set first.
        mSopId = getIntent().getExtras().getString("sopId");
        // Replaces the title resource set in onCreate with fixed text.
        setTitle("S.O.P's Steps");
        SopStepRequest SopRequest = new SopStepRequest(this);
        SopRequest.execute();
    }

    private void GoBack() {
        finish();
    }

    private void onPostSuccess(final List<JsonStepObject> resObj) {
        // Called from the request's background thread, so every view change is posted to the UI
        // thread.
        this.runOnUiThread(new Runnable() {
            public void run() {
                //sort
                Collections.sort(resObj, new Comparator<JsonStepObject>() {
                    @Override
                    public int compare(JsonStepObject step1, JsonStepObject step2) {
                        // The shorter number sorts first, so "2" comes before "10" whether or not the
                        // step numbers are zero-padded.
                        int byLength = Integer.compare(step1.stepNo.length(), step2.stepNo.length());
                        // Equal lengths fall back to a case-insensitive text compare, so "2a" and
                        // "2B" order as a then B; Collections.sort can reorder the Arrays.asList
                        // result because that list supports set.
                        return byLength != 0 ? byLength : step1.stepNo.compareToIgnoreCase(step2.stepNo);
                    }
                });

                mDataset = resObj;
                // Counted after the sort; an empty load gives "0".
                mSopNextIndex = String.valueOf(mDataset.size());

                // With no steps the list is hidden and the empty label shown, and the reverse
                // otherwise; the adapter is still built below.
                if (resObj.size() <= 0) {
                    mRecyclerView.setVisibility(View.GONE);
                    lblEmpty.setVisibility(View.VISIBLE);
                }
                else {
                    lblEmpty.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                }

                mAdapter = new StepRecyclerViewAdapter(mDataset, context, new StepRecyclerViewAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(final JsonStepObject item, int position) {
                        Intent intent = new Intent(ActivityManageSopForm_Step.this, ActivityManageSopForm_Step_Manage.class);
                        Bundle b = new Bundle();
                        b.putString("sopId", item.sopId);
                        b.putString("stepId", item.id);
                        // Opening an existing step also passes the next index, together with the
                        // step's stored fields.
                        b.putString("stepIndex", mSopNextIndex);
                        b.putString("stepName", item.name);
                        b.putString("stepDesc", item.description);
                        b.putString("stepExtraDesc", item.extraDescription);
                        b.putString("stepMediaType", item.attachmentType);
                        b.putString("stepMediaPath", item.attachmentLocation);
                        b.putString("stepThumbnail", item.thumbnail);
                        intent.putExtras(b);
                        startActivityForResult(intent, REQUEST_CODE);
                    }
                }, mStartDragListener, mStepListChangedListener);
                // The callback wraps the new adapter, so each load needs a new ItemTouchHelper.
                SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(mAdapter);
                // The helper of an earlier load is detached first, so one drag is handled once.
                if (mItemTouchHelper != null) {
                    mItemTouchHelper.attachToRecyclerView(null);
                }
                mItemTouchHelper = new ItemTouchHelper(callback);
                mItemTouchHelper.attachToRecyclerView(mRecyclerView);
                mRecyclerView.setAdapter(mAdapter);
            }
        });
    }

    private void onPostFailure(final JsonErrorObject resObj) {
        // A body that did not parse gives a null object, and the null message is then printed as
        // "null" in the log and the toast.
        final String message = resObj != null ? resObj.message : null;
        this.runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(message));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Used for exceptions, whose message can be null as well.
     */
    private void onPostFailure(final String errorMessage) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    private class SopStepRequest extends AsyncTask<String, String, String> {
        /**
         * Field initializers run before the constructor body, so this URL uses the context as it
         * stood before the swap below, and mSopId as it is at construction.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "sops/steps/new/" + mSopId;
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";
        private ProgressDialog dialog;

        SopStepRequest(Activity activity) {
            // ProgressDialog needs an activity context, not the application context.
            ActivityManageSopForm_Step.context = activity;
            dialog = new ProgressDialog(ActivityManageSopForm_Step.context);
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setIndeterminate(true);
            this.dialog.setMessage(DIALOG_MSG);
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.show();
        }

        @Override
        protected void onPostExecute(final String success) {
            // isDestroyed is the activity's; a dialog of a destroyed activity is not dismissed.
            if (!isDestroyed() && this.dialog.isShowing()) { this.dialog.dismiss(); }
        }

        @Override
        protected String doInBackground(String... params) {
            // A new client per request, shut down in the finally block whether the call succeeded
            // or threw.
            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpGet httpGet = new HttpGet(SERVER_URL);
                httpGet.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse response = httpclient.execute(httpGet);
                HttpEntity entity = response.getEntity();

                StatusLine status = response.getStatusLine();
                InputStream ins = entity.getContent();
                InputStreamReader inr = new InputStreamReader(ins);
                Gson gson = new GsonBuilder().create();
                // Only 200 is read as a step array; any other status is parsed as an error object.
                if (status.getStatusCode() == 200) {
                    // An empty or null body makes Arrays.asList throw, and the catch below reports
                    // it as a failure.
                    List<JsonStepObject> resObj = Arrays.asList(gson.fromJson(inr, JsonStepObject[].class));
                    ActivityManageSopForm_Step.this.onPostSuccess(resObj);
                } else {
                    JsonErrorObject resObj = gson.fromJson(inr, JsonErrorObject.class);
                    ActivityManageSopForm_Step.this.onPostFailure(resObj);
                }
                ins.close();
            } catch (Exception e) {
                // Network, parse and stream errors all end here and show the loading-failed toast.
                ActivityManageSopForm_Step.this.onPostFailure(e.getMessage());
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    private class UpdateStepRequest extends AsyncTask<String, String, String> {
        final HelperPrefs prefs = new HelperPrefs(context);
        /**
         * The step id is appended to this base to form the PUT URL.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "sopsteps/";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");

        public UpdateStepRequest(Activity activity) {
            // No dialog is shown for an update, so the constructor only swaps the shared context.
            ActivityManageSopForm_Step.context = activity;
        }

        @Override
        protected void onPreExecute() { }

        @Override
        protected void onPostExecute(final String success) { }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpPut httpPut = new HttpPut(SERVER_URL + params[0]);
                httpPut.setHeader("Authorization", "basic " + TOKEN);

                List<NameValuePair> nameValuePairs = new ArrayList<>(2);
                // sopId comes from the activity field, not from the item.
                nameValuePairs.add(new BasicNameValuePair("sopId", mSopId));
                nameValuePairs.add(new BasicNameValuePair("id", params[0]));
                nameValuePairs.add(new BasicNameValuePair("step", params[1]));
                nameValuePairs.add(new BasicNameValuePair("name", params[2]));
                nameValuePairs.add(new BasicNameValuePair("description", params[3]));
                nameValuePairs.add(new BasicNameValuePair("extraDescription", params[4]));
                nameValuePairs.add(new BasicNameValuePair("attachmentType", params[5]));
                nameValuePairs.add(new BasicNameValuePair("attachmentLocation", params[6]));
                // The fields are sent form-encoded as UTF-8.
                httpPut.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse response = httpclient.execute(httpPut);
                HttpEntity entity = response.getEntity();

                StatusLine status = response.getStatusLine();
                InputStream ins = entity.getContent();
                InputStreamReader inr = new InputStreamReader(ins);
                Gson gson = new GsonBuilder().create();
                // A successful update does not reload the list; the order shown stays as the
                // adapter left it.
                if (status.getStatusCode() == 200) {
                    ActivityManageSopForm_Step.this.onPostSuccess2();
                } else {
                    // For other statuses the raw response text becomes the toast message.
                    String resObj = HelperIO.GetHttpResponseText(inr);
                    ActivityManageSopForm_Step.this.onPostFailure2(resObj);
                }

                ins.close();
            } catch (Exception e) {
                // Exceptions show their message in a short toast through the same path.
                ActivityManageSopForm_Step.this.onPostFailure2(e.getMessage());
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    private void onPostSuccess2() {
        this.runOnUiThread(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * Uses the activity itself as the toast context and a short duration, unlike the load
     * failures.
     */
    private void onPostFailure2(final String errorMessage) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(ActivityManageSopForm_Step.this, errorMessage, Toast.LENGTH_SHORT).show();
                Log.e(TAG, String.valueOf(errorMessage));
            }
        });
    }
}
