/*
 * Collects weight readings from a networked digital scale and returns them to the caller. Readings
 * passed in as JSON in the starting intent fill the list first. A background HTTP request then
 * loads the available scales into the spinner and preselects the one stored as last used. Pressing
 * select opens a TCP connection in a background task whose callbacks update the controls, and each
 * nonzero reading received is appended to the list and the total recomputed. Confirm stops the
 * connection and returns the whole list as JSON with RESULT_OK, while back returns
 * RESULT_CANCELED, asking first if readings were taken.
 */
package rms.printdaily.com.recipeapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.CustomSpinnerAdapter;
import rms.printdaily.com.recipeapp.adapter.DigitalScaleItemRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.helper.HelperTcpClient;
import rms.printdaily.com.recipeapp.object.JsonDigitalHardwareObject;
import rms.printdaily.com.recipeapp.object.JsonDigitalScaleItemObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;

public class ActivityDigitalScaleScreen extends AppCompatActivity {
    private static final String TAG = "DigitalScaleScreen";
    /**
     * System UI flags applied at startup and applied again whenever the system bars reappear.
     */
    private int flags;
    private int currentApiVersion;

    /**
     * Shared static context: set to the application context in onCreate, replaced by this activity
     * when SmartScaleRequest is built, and reset in onDestroy if it still points here.
     */
    private static Context context;

    /**
     * Preferences helper created in InitData; the spinner listener and onPostSuccess use it to
     * store and read the last used scale id.
     */
    private static  HelperPrefs h;

    RecyclerView mRecyclerView = null;
    DigitalScaleItemRecyclerViewAdapter mAdapter = null;
    /**
     * Readings shown in the list; the adapter, the total label and the confirm JSON all read this
     * same list.
     */
    List<JsonDigitalScaleItemObject> mDataset = null;

    String mTitle = "", mSubtitle = "";
    String mDeviceId="";

    RelativeLayout container;
    LinearLayout lblEmpty;
    TextView lblMessage, lblTotalWeight;
    Button btnSelect,btnChange;
    Spinner ddScale;

    /**
     * Live scale connection, null before the first select; every exit path stops it when it is
     * set.
     */
    HelperTcpClient mTcpClient;
    Boolean mIsConnected=false;
    /**
     * Set by select and cleared by the connect and fail callbacks; while true, ConfirmWeight
     * refuses to finish.
     */
    Boolean mIsConnecting=false;

    /**
     * Last nonzero reading parsed from the scale, in kg.
     */
    Double mWeight=0.0;

    /**
     * Address and port of the chosen scale, taken from the spinner selection or the last used
     * preselection; they stay unset until the scale list loads.
     */
    String SERVER_IP;
    int SERVER_PORT;
    List<JsonDigitalHardwareObject> mScaleList;

    /**
     * True once a live reading has been added, which makes GoBack ask before discarding; removing
     * a reading does not reset it.
     */
    Boolean mHasActions=false;

    public ActivityDigitalScaleScreen(){
        // Calls the locale helper on construction, before onCreate runs.
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first: InitControls and InitData use this context for the layout manager and
        // the preferences helper.
        context = this.getApplicationContext();

        // Order matters: SetFullScreen sets the content view, so the views InitControls looks up
        // exist only after it, and InitData needs the toolbar that InitControls installs as action
        // bar.
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    public void onBackPressed() {
        GoBack();
    }

    @Override
    protected void onDestroy() {
        // Stops the connection so the socket does not outlive the screen.
        if (mTcpClient != null) {
            mTcpClient.stopClient();
        }
        // SmartScaleRequest stores this activity in the static context, so it is swapped back to
        // keep the static field from referring to this finished activity.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this add items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_digital_scale_screen, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_confirm:
                // The confirm menu action is the only path that returns readings with RESULT_OK.
                ConfirmWeight();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void SetFullScreen(){
        // requestWindowFeature has to run before setContentView, which follows below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_digital_scale_screen);

        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        // Immersive flags need API 19; older devices keep only the fullscreen window flag.
        if(currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // When the bars come back (fullscreen bit cleared) the flags are
                            // applied again to hide them.
                            if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView.setSystemUiVisibility(flags);
                            }
                        }
                    });
        }
    }

    private void InitControls(){
        // Create the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> GoBack());

        mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        container = (RelativeLayout) findViewById(R.id.parent);
        lblEmpty = (LinearLayout) findViewById(R.id.empty_view);

        ddScale = (Spinner) findViewById(R.id.dd_scale);
        btnSelect = (Button) findViewById(R.id.btn_select);
        btnChange = (Button)findViewById(R.id.btn_change);
        lblMessage = (TextView) findViewById(R.id.lbl_message);
        lblTotalWeight = (TextView)findViewById(R.id.lbl_total_weight);

        btnSelect.setOnClickListener(view -> SelectScale());
        btnChange.setOnClickListener(view -> ChangeScale());
        // The spinner has no adapter until the scale list loads, so selections only arrive after
        // mScaleList is set and positions match its indices.
        ddScale.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                JsonDigitalHardwareObject item = mScaleList.get(position);
                mDeviceId = item.id;
                SERVER_IP = item.ipAddress;
                SERVER_PORT = item.port;
                // Remembered so the next visit preselects this scale.
                h.SetPref("LAST_USE_DIGITALSCALE", mDeviceId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void InitData(){
        // Expects the title, subtitle and weightJson extras from the caller.
        Bundle bundle = getIntent().getExtras();

        mTitle = bundle.getString("title");
        mSubtitle = bundle.getString("subtitle");

        String weightJson = bundle.getString("weightJson");
        h = new HelperPrefs(context);
        Gson gson = new Gson();

        //populate list
        mDataset = new ArrayList<JsonDigitalScaleItemObject>(Arrays.asList(gson.fromJson(weightJson, JsonDigitalScaleItemObject[].class)));
        // Passing false keeps readings handed in by the caller from counting as unsaved work.
        BindData(false);//has action = false;
        getSupportActionBar().setTitle(mTitle);
        getSupportActionBar().setSubtitle(mSubtitle);

        //load available smart scale
        new SmartScaleRequest(this).execute();
    }

    private void GoBack(){
        //ask for confirmation if weights were taken in this session
        if(!mHasActions){
            //close activity
            if (mTcpClient != null) {
                mTcpClient.stopClient();
            }
            // When hosted inside a parent activity, the result has to be set on the parent.
            if (getParent() == null) {
                setResult(Activity.RESULT_CANCELED, getIntent());
            } else {
                getParent().setResult(Activity.RESULT_CANCELED, getIntent());
            }
            finish();
        }
        else{
            // Yes repeats the plain close path; No only dismisses the dialog.
            AlertDialog.Builder alert_confirm_export_pdf = new AlertDialog.Builder(this);
            alert_confirm_export_pdf.setIcon(R.drawable.ic_warning)
                    .setTitle(getString(R.string.weighing_in_progress))
                    .setMessage(getString(R.string.lost_unsaved_changes))
                    .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                        if (mTcpClient != null) {
                            mTcpClient.stopClient();
                        }

                        if (getParent() == null) {
                            setResult(Activity.RESULT_CANCELED, getIntent());
                        } else {
                            getParent().setResult(Activity.RESULT_CANCELED, getIntent());
                        }
                        finish();
                    }).setNegativeButton(getString(R.string.no), null).show();
        }
    }

    private void SelectScale(){
        // Locks the spinner and hides select until the connect or fail callback restores them.
        ddScale.setEnabled(false);
        btnSelect.setVisibility(View.GONE);
        lblMessage.setText(getString(R.string.connecting)+"...");
        mIsConnecting=true;
        // Uses SERVER_IP and SERVER_PORT as last set by the spinner or by the preselection.
        new SocketTask().execute();
    }

    private void ChangeScale(){
        // Only resets the controls; a later select builds a fresh client.
        if(mTcpClient!=null)
            mTcpClient.stopClient();

        ddScale.setEnabled(true);
        btnChange.setVisibility(View.GONE);
        btnSelect.setVisibility(View.VISIBLE);
    }

    /**
     * Holds the TCP session: doInBackground builds the client and runs it off the UI thread, and
     * received lines come back through publishProgress.
     */
    private class SocketTask extends AsyncTask<String, String, HelperTcpClient> {
        @Override
        protected HelperTcpClient doInBackground(String... message) {
            mIsConnecting=true;
            mTcpClient=new HelperTcpClient(SERVER_IP, SERVER_PORT
                    ,()->{//connected
                        runOnUiThread(()->{
                            mIsConnected=true;
                            mIsConnecting=false;
                            btnChange.setVisibility(View.VISIBLE);
                            LogSuccess(getString(R.string.digital_scale_connected));
                        });
                    }
                    ,()->{//connection fail
                        runOnUiThread(()->{
                            if(mTcpClient!=null)
                                mTcpClient.stopClient();

                            mIsConnected=false;
                            mIsConnecting=false;
                            ddScale.setEnabled(true);
                            btnSelect.setVisibility(View.VISIBLE);
                            btnChange.setVisibility(View.GONE);
                            LogFail(getString(R.string.error_connect_digital_scale));
                        });
                    }
                    ,(msg)->{//receive message
                        // publishProgress hands the line to onProgressUpdate on the UI thread.
                        publishProgress(msg);
                    }
                    ,(msg)->{//loss connection
                        runOnUiThread(()->{
                            if(mTcpClient!=null)
                                mTcpClient.stopClient();

                            mIsConnected=false;
                            mIsConnecting=false;
                            ddScale.setEnabled(true);
                            btnChange.setVisibility(View.GONE);
                            btnSelect.setVisibility(View.VISIBLE);
                            LogFail(getString(R.string.error)+ ": " + msg);
                        });
                    });
            // run() is called on this background thread; the task result is unused.
            mTcpClient.run();

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            Log.d(TAG, "Reponse: " + values[0]);
            //in response the kg
            final String msg = values[0];
            if(msg!=null){
                runOnUiThread(()->{
                    //parse msg
                    String strWeight = msg.trim().replace(" kg", "");

                    try{
                            if(strWeight.equals("") || Double.parseDouble(strWeight)==0)
                                return;

                            mWeight=Double.parseDouble(strWeight);
                            JsonDigitalScaleItemObject item = new JsonDigitalScaleItemObject();
                            item.weight=mWeight;
                            item.uomName="KG";
                            mDataset.add(item);
                            // true marks the session as having readings, so leaving now asks for
                            // confirmation.
                            BindData(true);
                    }
                    catch (Exception ex){
                            // A line that is still not a number after stripping " kg" ends the
                            // session and brings back the select button.
                            ex.printStackTrace();
                            if(mTcpClient!=null)
                                mTcpClient.stopClient();

                            mIsConnected=false;
                            ddScale.setEnabled(true);
                            btnChange.setVisibility(View.GONE);
                            btnSelect.setVisibility(View.VISIBLE);
                            LogFail(getString(R.string.error_reading_digital_scale));
                            Toast.makeText(context, getString(R.string.error)+": "+ex.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    private void BindData(boolean hasActions){
        mHasActions=hasActions;
        //connect adapter to listview
        mAdapter = new DigitalScaleItemRecyclerViewAdapter(mDataset, context, (item, position) ->
            new AlertDialog.Builder(this).setIcon(R.drawable.ic_warning)
                .setTitle(getString(R.string.remove_weight))
                .setMessage(getString(R.string.confirm_removing_this_weight))
                .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                    // The total is recomputed right after removal so the label matches the list.
                    mAdapter.removeItem(position);
                    CalculateTotalWeight();
                }).setNegativeButton(getString(R.string.no), null).show());

        mRecyclerView.setAdapter(mAdapter);

        //scroll to end
        if(mDataset.size() > 0) {
            // Scrolls to the newest reading, which is always appended at the end.
            mRecyclerView.smoothScrollToPosition(mDataset.size() - 1);
        }

        CalculateTotalWeight();
    }

    private void CalculateTotalWeight(){
        // Sums every reading's weight, e.g. 1.25 + 0.5 gives 1.75, passed to the formatter with
        // the #,##0.000 pattern; an empty list shows zero.
        Double weight=0.0;
        for(JsonDigitalScaleItemObject item:mDataset){
          weight += item.weight;
        }
        lblTotalWeight.setText(HelperNumber.Formatter( weight, "#,##0.000"));
    }

    private void ConfirmWeight(){
        // Refuses while a connection attempt is pending; the connect and fail callbacks clear
        // mIsConnecting.
        if(mIsConnecting){
            Toast.makeText(context, getString(R.string.cant_confirm), Toast.LENGTH_SHORT).show();
            return;
        }

        //stop tcp client
        if(mTcpClient!=null)
            mTcpClient.stopClient();

        Gson gson = new Gson();
        // Returns readings in the same JSON array form InitData reads, under the same weightJson
        // key.
        final String json = gson.toJson(mDataset);
        Intent output = new Intent();
        output.putExtra("weightJson", json);
        setResult(Activity.RESULT_OK, output);
        finish();
    }

    private void LogSuccess(String msg){
        lblMessage.setText(msg);
        lblMessage.setTextColor(Color.rgb(0,193,0));
    }

    private void LogFail(String msg){
        lblMessage.setText(msg);
        lblMessage.setTextColor(Color.RED);
    }

    /**
     * Called from the request's background thread, so the spinner work is posted to the UI thread.
     */
    private void onPostSuccess(final List<JsonDigitalHardwareObject> resObj){
        runOnUiThread(() -> {
            mScaleList = resObj;
            CustomSpinnerAdapter dataAdapter = new CustomSpinnerAdapter(context, getScaleList(mScaleList));
            ddScale.setAdapter(dataAdapter);
            //try to select the last used smart scale
            try {
                // An empty list leaves nothing selected and the server address unset.
                if (mScaleList.size() > 0) {
                    Boolean isLastUseFound = false;
                    // Example: with scales A, B, C and B stored as last used, position 1 is
                    // selected; if the stored id matches none, position 0 is used.
                    if ((h.GetPref("LAST_USE_DIGITALSCALE") != null) && !h.GetPref("LAST_USE_DIGITALSCALE").equals("")) {
                        String lastUse = h.GetPref("LAST_USE_DIGITALSCALE");
                        for (int i = 0; i < mScaleList.size(); i++) {
                            if (mScaleList.get(i).id.equals(lastUse)) {
                                ddScale.setSelection(i);
                                mDeviceId = mScaleList.get(i).id;
                                SERVER_IP = mScaleList.get(i).ipAddress;
                                SERVER_PORT = mScaleList.get(i).port;
                                isLastUseFound = true;
                                break;
                            }
                        }
                    }
                    if (!isLastUseFound) {
                        ddScale.setSelection(0);
                        mDeviceId = mScaleList.get(0).id;
                        SERVER_IP = mScaleList.get(0).ipAddress;
                        SERVER_PORT = mScaleList.get(0).port;
                    }
                }
            }
            catch (Exception ex){

            }
        });
    }

    /**
     * Shows the server's error message below the fixed failure text, posted to the UI thread
     * because doInBackground calls it.
     */
    private void onPostFailure(final JsonErrorObject errObj){
        runOnUiThread(() -> Toast.makeText(context, getString(R.string.failed_to_load_smart_scale_list) +"\n"+ errObj.message, Toast.LENGTH_LONG).show());
    }

    /**
     * Used when no error body was parsed or an exception was thrown; shows the status line or
     * exception message.
     */
    private void onPostFailure(final String errorMessage){
        runOnUiThread(() -> Toast.makeText(context, getString(R.string.failed_to_load_smart_scale_list) +"\n"+ errorMessage, Toast.LENGTH_LONG).show());
    }

    /**
     * Fetches the scale list with an authorized GET behind a blocking progress dialog; results
     * reach the activity through onPostSuccess or onPostFailure from doInBackground, not through
     * the task result.
     */
    private class SmartScaleRequest extends AsyncTask<String,String,String> {

        HelperPrefs h = new HelperPrefs(context);

        /**
         * Field initializers run before the constructor body, so this reads the static context as
         * set in onCreate, before it is replaced below.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) +"digitalhardwares/list";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.loading_digital_scales)+" ...";

        private ProgressDialog dialog;

        public SmartScaleRequest(Activity activ) {
            // Points the shared static context at the activity so the dialog can attach to its
            // window; onDestroy resets it.
            context = activ;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute(){
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result){
            // Skips dismiss once the activity is destroyed, since the dialog's window is gone by
            // then.
            if(!isDestroyed() && dialog.isShowing()){
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... args) {
            HttpClient httpClient = null;
            InputStream inputStream = null;
            try{
                httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(SERVER_URL);
                // The stored TOKEN is sent unchanged after the "basic " prefix.
                httpGet.setHeader("Authorization", "basic "+TOKEN );
                HttpResponse httpResponse = httpClient.execute(httpGet);

                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();
                inputStream = httpEntity.getContent();
                Reader reader = new InputStreamReader(inputStream);

                Gson gson = new GsonBuilder().create();
                // A 200 status carries a JSON array of scales; any other status is read as an
                // error object, falling back to the status line when the body parses to null.
                if(statusLine.getStatusCode()==200){
                    List<JsonDigitalHardwareObject> resObj = Arrays.asList(gson.fromJson(reader,
                            JsonDigitalHardwareObject[].class));
                    onPostSuccess(resObj);
                }else{
                    JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                    if (resObj != null)
                        onPostFailure(resObj);
                    else
                        onPostFailure(statusLine.toString());
                }

                inputStream.close();
            }
            catch(Exception ex){
                onPostFailure(ex.getMessage());
            }
            finally{
                // Closes the stream again and shuts down the connection manager on every path,
                // including after an exception.
                try{
                    if(inputStream!=null)
                        inputStream.close();
                }
                catch(Exception ignored){
                }
                if(httpClient!=null)
                    httpClient.getConnectionManager().shutdown();
            }
            return null;
        }

    }

    /**
     * Descriptions in list order, so spinner position i stands for mScaleList entry i.
     */
    private ArrayList<String> getScaleList(List<JsonDigitalHardwareObject> list) {
        ArrayList<String> out = new ArrayList<String>();
        for (int i=0; i < list.size(); i++) {
            out.add(list.get(i).description);
        }
        return out;
    }
}
