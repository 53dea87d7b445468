/*
 * Lists the custom orders of one combi weigher job, identified by the jobId and jobNo extras the
 * activity is started with. onCreate sets up the immersive full-screen layout. InitData then reads
 * the extras, titles the toolbar and runs LoadJobOrderListRequest. That task fetches the orders on
 * a background thread and passes the result to its own callbacks, which update the list or show an
 * error toast on the UI thread. ActivityCombiWeigherJobOrderManage creates and edits orders, and
 * any RESULT_OK return reloads the list.
 */
package rms.printdaily.com.recipeapp.activity.durianops.combiweigher;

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
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.CombiWeigherJobOrderListAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherJobOrderItemObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.utility.DialogUtils;
import rms.printdaily.com.recipeapp.utility.Utils;

public class ActivityCombiWeigherJobOrderList extends AppCompatActivity {
    private static final  String TAG = "CWJOrderList";
    private int currentApiVersion;
    private int flags;
    /**
     * One request code serves both new and edit; onActivityResult ignores it and reloads on any
     * RESULT_OK.
     */
    private static final int REQUEST_CODE = 1;
    /**
     * Stays the application context here: the task constructor resets it to that and gives the
     * dialog the activity itself.
     */
    private static Context context;
    LinearLayout lblEmpty;

    /**
     * Taken from the launch extras. mCwjId must be set before a LoadJobOrderListRequest is
     * created, because its URL is built in a field initializer.
     */
    String mCwjId;
    String mCwjNo;

    RecyclerView mRecyclerView = null;
    CombiWeigherJobOrderListAdapter mAdapter = null;
    List<JsonCombiWeigherJobOrderItemObject> mDataset = null;
    List<JsonCombiWeigherJobOrderItemObject> orderList;

    public ActivityCombiWeigherJobOrderList() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context is set first because the task's fields read it. The layout must exist before
        // views are found, and InitData needs the toolbar that InitControls installs.
        context = getApplicationContext();
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads after both new and edited orders, since the request code is not checked.
        if(resultCode == RESULT_OK){
            new LoadJobOrderListRequest(this).execute();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        GoBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_combiweigher_joborder_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        if (menuId == R.id.action_refresh) {
            // Refresh reruns InitData, which reads the extras and sets the titles again before
            // reloading.
            InitData();
        } else if (menuId == R.id.action_new) {
            CreateNewOrder();
        }
        return super.onOptionsItemSelected(item);
    }

    private void SetFullScreen(){
        // requestWindowFeature has to run before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_combiweigher_joborder_list);
        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        if(currentApiVersion >= Build.VERSION_CODES.KITKAT){
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // Reapplies the immersive flags whenever the status bar comes back.
                            if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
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
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                GoBack();
            }
        });
    }

    private void InitData(){
        // The launching intent must carry extras with jobId and jobNo. jobNo is only shown as the
        // subtitle, while jobId selects the orders on the server.
        Bundle bundle = getIntent().getExtras();
        mCwjId = bundle.getString("jobId");
        mCwjNo = bundle.getString("jobNo");

        getSupportActionBar().setTitle("Combi Weight Custom Order List");
        getSupportActionBar().setSubtitle(mCwjNo);
        new LoadJobOrderListRequest(this).execute();
    }

    private void GoBack(){
        finish();
    }

    private void CreateNewOrder() {
        Intent intent = new Intent(this, ActivityCombiWeigherJobOrderManage.class);
        Bundle bundle = new Bundle();
        bundle.putString("mode", "NEW");
        // Passes the parent job along so the manage screen knows which job the new order belongs
        // to.
        bundle.putString("jobId", mCwjId);
        bundle.putString("jobNo", mCwjNo);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_CODE);
    }

    private class LoadJobOrderListRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);
        /**
         * For example, jobId 42 gives apiURL + "aicombiweigherjoborders/list/42"; a null id would
         * appear as "null" in the path.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "aicombiweigherjoborders/list/" + mCwjId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";

        private ProgressDialog dialog;

        public LoadJobOrderListRequest(ActivityCombiWeigherJobOrderList activity) {
            // The dialog needs an Activity context. The static field keeps only the application
            // context.
            context = activity.getApplicationContext();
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
            if(!isDestroyed() && dialog.isShowing()){
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... args){
            String userId, jobNo = "", param2 = "", param3 = "";
            if(args.length > 0){
                userId = args[0];
            }
            if(args.length > 3){
                jobNo  = args[1];
            }
            if(args.length > 3){
                param2 = args[2];
            }
            if(args.length > 3){
                param3 = args[3];
            }

            HttpClient client = new DefaultHttpClient();
            try{
                HttpGet httpGet = new HttpGet(SERVER_URL);
                httpGet.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = client.execute(httpGet);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                InputStream content = entity.getContent();
                // The inner try/finally closes the response stream even when Gson throws; the
                // exception then reaches the outer catch.
                try{
                    InputStreamReader reader = new InputStreamReader(content);
                    Gson objJson = new GsonBuilder().create();

                    // Status 200 is parsed as a JSON array of order items; any other status is
                    // parsed as an error object.
                    if(statusLine.getStatusCode() == 200){
                        List<JsonCombiWeigherJobOrderItemObject> resObj = Arrays.asList(objJson.fromJson(reader, JsonCombiWeigherJobOrderItemObject[].class));
                        onPostSuccess(resObj);
                    } else {
                        JsonErrorObject resObj = objJson.fromJson(reader, JsonErrorObject.class);
                        // Gson returns null for an empty body, so a failed response with no body
                        // falls back to the status line text, such as a 500 with its reason
                        // phrase.
                        if(resObj != null){
                            onPostFailure(resObj);
                        } else {
                            onPostFailure(statusLine.toString());
                        }
                    }
                } finally {
                    content.close();
                }
            }catch(Exception e){
                onPostFailure(e.getMessage());
            }finally{
                // Runs on every path and releases the client's connections.
                client.getConnectionManager().shutdown();
            }

            return null;
        }

        private void onPostSuccess(final List<JsonCombiWeigherJobOrderItemObject> resObj){
            // Posted to the UI thread because doInBackground calls this from the worker thread.
            runOnUiThread(() -> {
                mDataset = resObj;
                // An empty array hides the list and shows the empty view.
                if(resObj.size() <= 0){
                    mRecyclerView.setVisibility(View.GONE);
                    lblEmpty.setVisibility(View.VISIBLE);
                } else {
                    lblEmpty.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                }
                // Uses the activity rather than the static context. Taps open the order in EDIT
                // mode with its own id and parent jobId, and a saved edit reloads through
                // onActivityResult.
                mAdapter = new CombiWeigherJobOrderListAdapter(mDataset, ActivityCombiWeigherJobOrderList.this, (object, position) -> {
                    Intent intent = new Intent(ActivityCombiWeigherJobOrderList.this, ActivityCombiWeigherJobOrderManage.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("mode", "EDIT");
                    bundle.putString("id", object.id);
                    bundle.putString("jobId", object.jobId);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, REQUEST_CODE);
                });
                mRecyclerView.setAdapter(mAdapter);
            });
        }

        /**
         * Only called with a non-null error object, because doInBackground checks for null first.
         */
        private void onPostFailure(final JsonErrorObject resObj){
            runOnUiThread(() -> {
                Log.e(TAG, String.valueOf(resObj.message));
                DialogUtils.toast(context, Utils.Message.ERROR, resObj.message, Toast.LENGTH_LONG);
            });
        }

        /**
         * Receives exception messages and status line text; a null message is logged as "null".
         */
        private void onPostFailure(final String errorMessage){
            runOnUiThread(() -> {
                Log.e(TAG, String.valueOf(errorMessage));
                DialogUtils.toast(context, Utils.Message.ERROR, errorMessage, Toast.LENGTH_LONG);
            });
        }
    }

}
