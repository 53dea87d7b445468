/*
 * Lets the user choose which categories an SOP belongs to; the SOP is identified by the "sopId"
 * intent extra. Loading runs in two chained steps. First, CategoryRequest fetches every category
 * into mDataset. Its onPostSuccess then starts SopCategoryRequest, whose onPostSuccess1 marks the
 * SOP's current categories as selected and builds a checkbox list. Each later check change sends
 * its own AssociateSopCategoryRequest PUT for that one category. mSopId must be set before any of
 * the three requests is constructed, because their URLs are built at construction. A failure in
 * the second step closes the screen; a failure in either of the other two only shows a toast.
 */
package rms.printdaily.com.recipeapp.activity.sop.manage.sop;

import android.app.ProgressDialog;
import android.content.Context;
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
import rms.printdaily.com.recipeapp.adapter.SopRecyclerViewAdapter_Category;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonSopCategoryObject;
import rms.printdaily.com.recipeapp.object.JsonSopObject;

public class ActivityManageSopForm_Category extends AppCompatActivity {
    private static final String TAG = "ManageSopForm_Cate";
    /**
     * This uses the same swap as the category screen: it holds the application context after
     * onCreate, then this activity once any request is constructed, until onDestroy.
     */
    private static Context context;

    RecyclerView mRecyclerView = null;
    SopRecyclerViewAdapter_Category mAdapter = null;
    List<JsonSopCategoryObject> mDataset = null;
    List<JsonSopCategoryObject> mSelectedDataset = null;
    String mSopId;
    TextView lblEmpty;

    public ActivityManageSopForm_Category(){
        // HelperLocale.updateConfig is called from the constructor, so it runs before onCreate and
        // before any string here is resolved.
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.title_activity_manage_sop_form_category);

        // This is needed before InitData, because CategoryRequest's field initializers read
        // context before its constructor replaces it with this activity.
        context = getApplicationContext();

        setContentView(R.layout.activity_manage_sop_form_category);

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
        // The identity check restores the application context only if context still points at this
        // instance.
        if (context == this) context = getApplicationContext();
        super.onDestroy();
    }

    @Override
    public void onBackPressed(){
        GoBack();
    }

    private void InitControls(){

    }

    private void InitData() {
        // The launching Intent must carry extras containing "sopId", because getExtras() returns
        // null when there are none. mSopId has to be set here, before the later requests build
        // their URLs.
        mSopId = getIntent().getExtras().getString("sopId");

        // Replaces the resource title set in onCreate with a fixed string.
        setTitle("S.O.P's Categories");

        mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);

        // This single-column layout manager is never replaced in this class.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        lblEmpty = (TextView) findViewById(R.id.empty_view);

        // Only the full category list is requested here. The SOP's own categories are fetched
        // after this succeeds, so mDataset is always filled first.
        new ActivityManageSopForm_Category.CategoryRequest(this).execute();
    }

    private void GoBack(){
        finish();
    }

    private void onPostSuccess(final List<JsonSopCategoryObject> resObj){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // mDataset must be set before the second request starts, because onPostSuccess1
                // walks it to mark selections.
                mDataset = resObj;
                // The empty view depends on the full category list only. The second request is
                // started in both branches.
                if(resObj.size() <= 0) {
                    mRecyclerView.setVisibility(View.GONE);
                    lblEmpty.setVisibility(View.VISIBLE);
                } else {
                    lblEmpty.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                }

                // This runs inside the UI-thread runnable, so the new request's ProgressDialog is
                // created on the main thread.
                new ActivityManageSopForm_Category.SopCategoryRequest(ActivityManageSopForm_Category.this).execute();
            }
        });
    }

    /**
     * A failure in the first step stops the chain. SopCategoryRequest is never started and no
     * adapter is attached, but the screen stays open.
     */
    private void onPostFailure(final JsonErrorObject resObj){
        final String message = resObj != null ? resObj.message : null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(message));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure(final String errorMessage){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    private class CategoryRequest extends AsyncTask<String,String,String> {
        /**
         * This uses the same endpoint as the plain category list. Like the other initializers, it
         * reads the context stored by onCreate.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "sopcategories/list";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";
        private ProgressDialog dialog;

        CategoryRequest(ActivityManageSopForm_Category activity) {
            context = activity;
            dialog = new ProgressDialog(context);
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
        protected void onPostExecute(final String result) {
            if (!isDestroyed() && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... args) {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpGet httpget = new HttpGet(SERVER_URL);
                httpget.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse response = httpclient.execute(httpget);

                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream instream = entity.getContent();
                InputStreamReader is = new InputStreamReader(instream);

                Gson gson = new GsonBuilder().create();
                if(statusLine.getStatusCode() == HttpStatus.SC_OK) { //return OK
                    JsonSopCategoryObject[] resObj = gson.fromJson(is, JsonSopCategoryObject[].class);
                    List<JsonSopCategoryObject> resObjList = Arrays.asList(resObj);
                    onPostSuccess(resObjList);
                } else {
                    JsonErrorObject resObj = gson.fromJson(is, JsonErrorObject.class);
                    onPostFailure(resObj);
                }
                instream.close();
            }catch(Exception ex) {
                onPostFailure(ex.getMessage());
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    private class SopCategoryRequest extends AsyncTask<String,String,String> {
        /**
         * mSopId is read when this request is constructed, so InitData must already have stored
         * the intent's value.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "sops/categories/" + mSopId;
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";
        private ProgressDialog dialog;

        SopCategoryRequest(ActivityManageSopForm_Category activity) {
            context = activity;
            dialog = new ProgressDialog(context);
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
        protected void onPostExecute(final String result) {
            if (!isDestroyed() && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... args) {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpGet httpget = new HttpGet(SERVER_URL);
                httpget.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse response = httpclient.execute(httpget);

                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream instream = entity.getContent();
                InputStreamReader is = new InputStreamReader(instream);

                Gson gson = new GsonBuilder().create();
                if(statusLine.getStatusCode() == HttpStatus.SC_OK) { //return OK
                    // A 200 reply is parsed as one JsonSopObject, and only its sopCategories list
                    // is passed on.
                    JsonSopObject resObj = gson.fromJson(is, JsonSopObject.class);
                    onPostSuccess1(resObj.sopCategories);
                } else {
                    JsonErrorObject resObj = gson.fromJson(is, JsonErrorObject.class);
                    onPostFailure1(resObj);
                }
                instream.close();
            }catch(Exception ex) {
                onPostFailure1(ex.getMessage());
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * This runs after onPostSuccess has stored the full list. resObj holds the categories already
     * linked to this SOP.
     */
    private void onPostSuccess1(final List<JsonSopCategoryObject> resObj){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSelectedDataset = resObj;

                for(int i = 0; i < mDataset.size(); i++){
                    JsonSopCategoryObject item = mDataset.get(i);
                    // Each item is cleared first, so only ids found in the SOP's list end up
                    // selected.
                    item.setSelected(false);

                    // Example: full ids a, b, c with linked ids c, a leave a and c checked and b
                    // unchecked. Every pair is compared, so this makes n times m checks.
                    for (int j = 0; j < mSelectedDataset.size(); j++) {
                        if(item.id.equals(mSelectedDataset.get(j).id)){
                            item.setSelected(true);
                            // This writes back the same object. Lists from Arrays.asList allow set
                            // even though they cannot grow.
                            mDataset.set(i, item);
                        }
                    }
                }

                // The adapter is built only after selections are marked, so the checkboxes start
                // from the server's state.
                mAdapter = new SopRecyclerViewAdapter_Category(mDataset, new SopRecyclerViewAdapter_Category.OnCheckChangeListener(){
                    @Override
                    public void OnCheckedChange(JsonSopCategoryObject item, boolean isChecked) {
                        // Arguments are positional: the category id, then "true" or "false" for
                        // the new checked state, then the name. doInBackground reads them in that
                        // order.
                        new ActivityManageSopForm_Category.AssociateSopCategoryRequest(ActivityManageSopForm_Category.this).execute(item.id, isChecked ? "true" : "false", item.name);
                    }
                });

                mRecyclerView.setAdapter(mAdapter);
            }
        });
    }

    private void onPostFailure1(final JsonErrorObject resObj){
        final String message = resObj != null ? resObj.message : null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(message));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG).show();
                // Unlike the first step, a failure here also finishes the activity. The user never
                // sees checkboxes without the SOP's current links.
                GoBack();
            }
        });
    }

    private void onPostFailure1(final String errorMessage){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
                GoBack();
            }
        });
    }

    private class AssociateSopCategoryRequest extends AsyncTask<String,String,String> {
        HelperPrefs h = new HelperPrefs(context);
        /**
         * mSopId is fixed into the base URL when the request is created. The category id and flag
         * are appended per call in doInBackground.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "sops/category/" + mSopId + "/";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        /**
         * Each check change gets its own dialog showing the updating message rather than the
         * loading one.
         */
        public final String DIALOG_MSG = getString(R.string.updating) + "...";
        private ProgressDialog dialog;

        public AssociateSopCategoryRequest(ActivityManageSopForm_Category activity) {
            context = activity;
            dialog = new ProgressDialog(context);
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
        protected void onPostExecute(final String result) {
            if (!isDestroyed() && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... args) {
            // args must hold at least three values in this order. The single execute call in
            // onPostSuccess1 passes exactly three.
            String categoryId = args[0];
            String associate = args[1];
            String categoryName = args[2];
            HttpClient httpclient = new DefaultHttpClient();
            try {
                // Example: with sopId 7 and category id 3, checking sends a PUT to apiURL plus
                // "sops/category/7/3/true"; unchecking sends "sops/category/7/3/false".
                HttpPut httpput = new HttpPut(SERVER_URL + categoryId + "/" + associate);
                httpput.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse response = httpclient.execute(httpput);

                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream instream = entity.getContent();
                InputStreamReader is = new InputStreamReader(instream);

                Gson gson = new GsonBuilder().create();
                // The body of a 200 reply is not read; only a short toast confirms the change.
                if(statusLine.getStatusCode() == HttpStatus.SC_OK) { //return OK
                    onPostSuccess2();
                } else {
                    JsonErrorObject resObj = gson.fromJson(is, JsonErrorObject.class);
                    // A rejected update shows a toast. Nothing in this class changes the checkbox
                    // state afterwards.
                    onPostFailure2(resObj);
                }
                instream.close();
            } catch(Exception ex) {
                // Like a non-200 reply, a thrown exception only shows a toast.
                onPostFailure2(ex.getMessage());
            } finally {
                // Shutdown runs on every path: after success, after an error reply and after an
                // exception.
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    private void onPostSuccess2(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses context, which is this activity by now because the request constructor
                // assigned it.
                Toast.makeText(context, "S.O.P's Category Updated.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void onPostFailure2(final JsonErrorObject resObj){
        final String message = resObj != null ? resObj.message : null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(message));
                // PUT failures use their own wording, separate from the loading failures, so an
                // update error can be told apart from a load error.
                Toast.makeText(context, "Failed to select Category.\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure2(final String errorMessage){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, "Failed to select Category.\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }
}
