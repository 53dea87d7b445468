/*
 * Lists one kiosk's open orders and lets the user cancel or restart an order. InitData reads the
 * kioskId and kioskName extras, titles the screen and starts KioskOrderRequest. That task fetches
 * the orders with an authorized GET and hands them to onPostSuccess, where tapping an order opens
 * PromptKioskAction. Its Cancel and Restart buttons each lead to a yes/no confirmation, after
 * which CancelOrderRequest or RestartOrderRequest sends a PUT for that order id; a 200 reply shows
 * a toast and calls InitData again to reload the list. Every callback from the tasks' background
 * threads posts its work with runOnUiThread.
 */
package rms.printdaily.com.recipeapp.activity.kiosk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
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
import rms.printdaily.com.recipeapp.adapter.KioskOrderViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonKioskOrderObject;

public class ActivityKioskOrderList extends AppCompatActivity implements SearchView.OnQueryTextListener {
    private static final String TAG = "KioskOrderList";
    /**
     * Holds the application context from onCreate until KioskOrderRequest's constructor sets it to
     * this activity. CancelOrderRequest and RestartOrderRequest build their dialogs from whatever
     * it holds at that moment. onDestroy resets it only while it is still this instance.
     */
    private static Context context;

    LinearLayout lblEmpty;
    RecyclerView mRecyclerView = null;
    /**
     * Null until the first successful load builds it in onPostSuccess.
     */
    KioskOrderViewAdapter mAdapter = null;
    List<JsonKioskOrderObject> mDataset = null;

    /**
     * Overwritten from the intent in InitData. It must be set before KioskOrderRequest is built,
     * because that task's URL reads it in a field initializer.
     */
    String mKioskId = "";
    String mKioskName = "";


    public ActivityKioskOrderList() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before InitControls and InitData, so the layout manager and KioskOrderRequest's URL
        // initializer get the application context.
        context = getApplicationContext();

        setContentView(R.layout.activity_kioskorder_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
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
    public void onBackPressed() {
        GoBack();
    }

    @Override
    protected void onDestroy() {
        // Same ownership check as the kiosk list: only this instance's own reference is cleared.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        mAdapter.getFilter().filter(newText);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        mAdapter.getFilter().filter(query);
        return false;
    }

    private void InitControls() {
        // Runs once per onCreate. Reloads after a cancel or restart call InitData only, so they
        // reuse these views.
        mRecyclerView = findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        lblEmpty = findViewById(R.id.empty_view);
    }

    private void InitData() {
        // The starting intent must carry extras, or the next line throws. A missing key makes
        // getString return null, which would end the URL in "null".
        Bundle extras = getIntent().getExtras();
        mKioskId = extras.getString("kioskId");
        mKioskName = extras.getString("kioskName");
        // The kiosk name from the extras becomes the title, and it is set again on each reload.
        setTitle(mKioskName);
        // Each call builds a fresh task, because an AsyncTask can execute only once.
        // onPostSuccess1 and onPostSuccess2 also call InitData to reload the list.
        new KioskOrderRequest(this).execute();
    }

    private void PromptKioskAction(final String orderId, final String receiptNo) {
        AlertDialog.Builder dlgAction = new AlertDialog.Builder(this);
        // Cancel, Restart and Back are the positive, neutral and negative buttons. Back has a null
        // listener, so it only dismisses the dialog.
        dlgAction.setIcon(R.drawable.ic_logoff)
                .setTitle("MANAGE ORDER")
                .setMessage("[" + receiptNo + "] Please select an action:")
                .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialognterface, int i) {
                        // Cancel does not act at once; it opens a second, non-cancelable
                        // confirmation first.
                        PromptCancel(orderId, receiptNo);
                    }
                })
                .setNeutralButton("Restart", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialognterface, int i) {
                        PromptRestart(orderId, receiptNo);
                    }
                })
                .setNegativeButton("Back", null)
                .show();
    }

    private void GoBack() {
        finish();
    }

    private void PromptCancel(final String orderId, final String receiptNo) {
        AlertDialog.Builder dlgAction = new AlertDialog.Builder(this);
        dlgAction.setCancelable(false)
                .setMessage("Confirm cancel the order [" + receiptNo + "]?")
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialognterface, int i) {
                        // Runs only after the user confirms. The task is built on the UI thread,
                        // after KioskOrderRequest has pointed the static context at this activity.
                        new CancelOrderRequest().execute(orderId);
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    private void PromptRestart(final String orderId, final String receiptNo) {
        AlertDialog.Builder dlgAction = new AlertDialog.Builder(this);
        dlgAction.setCancelable(false)
                .setMessage("Confirm restart the order [" + receiptNo + "]?")
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialognterface, int i) {
                        // Restart follows the same confirm-then-PUT path as cancel; only the
                        // endpoint and the success callback differ.
                        new RestartOrderRequest().execute(orderId);
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    private void onPostSuccess(final List<JsonKioskOrderObject> resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A reload after a cancel or restart replaces the dataset and builds a new adapter
                // from the full new list.
                mDataset = resObj;
                // An empty array hides the list and shows lblEmpty, e.g. once a kiosk's last open
                // order has been cancelled and the reload returns [].
                if(resObj.size() <= 0) {
                    mRecyclerView.setVisibility(View.GONE);
                    lblEmpty.setVisibility(View.VISIBLE);
                }
                else {
                    lblEmpty.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                }

                mAdapter = new KioskOrderViewAdapter(mDataset, context, new KioskOrderViewAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(final JsonKioskOrderObject item, int position) {
                        // Only the order id and receipt number reach the dialogs: the receipt
                        // number is shown in their text, and the id goes into the PUT URL.
                        PromptKioskAction(item.id, item.receiptNo);
                    }
                });
                mRecyclerView.setAdapter(mAdapter);
            }
        });
    }

    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null resObj still toasts, with "null" after the loading_failed text.
                // String.valueOf keeps a null message from reaching Log.e.
                String message = resObj != null ? resObj.message : null;
                Log.e(TAG, String.valueOf(message));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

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
     * Runs after a 200 reply to the cancel PUT, without reading the body. InitData then re-reads
     * the extras and starts a fresh KioskOrderRequest, so the list shows what the server now
     * reports as open.
     */
    private void onPostSuccess1() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ActivityKioskOrderList.this, "Cancellation success.", Toast.LENGTH_SHORT).show();
                InitData();
            }
        });
    }

    private void onPostFailure1(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This path only writes to the log; no toast is shown.
                Log.e(TAG, "Cancellation failed.\n" + (resObj != null ? resObj.message : null));
            }
        });
    }

    private void onPostFailure1(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                // Shown when the cancel request throws, e.g. when there is no network.
                // e.getMessage() can be null and then shows as "null".
                Toast.makeText(context, "Cancellation failed.\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostSuccess2() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs after a 200 reply to the restart PUT and reloads the list the same way as
                // onPostSuccess1.
                Toast.makeText(ActivityKioskOrderList.this, "Order restarted.", Toast.LENGTH_SHORT).show();
                InitData();
            }
        });
    }

    private void onPostFailure2(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "Cancellation failed.\n" + (resObj != null ? resObj.message : null));
            }
        });
    }

    private void onPostFailure2(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, "Cancellation failed.\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }


    // ---------------------------------------------------------------------------------------------
    // Begin Web Service Method
    // ---------------------------------------------------------------------------------------------
    private class KioskOrderRequest extends AsyncTask<String, String, String> {
        /**
         * Built when the task is constructed, from the current mKioskId. Kiosk id "7" gives
         * "<apiURL>kioskorders/list/open/7".
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "kioskorders" + "/list/open/" + mKioskId;
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = ActivityKioskOrderList.this.getString(R.string.loading) + "...";
        private ProgressDialog dialog;

        KioskOrderRequest(ActivityKioskOrderList activity) {
            // Points the static context at this activity before the dialog is built. The cancel
            // and restart tasks later build their dialogs from it.
            ActivityKioskOrderList.context = activity;
            dialog = new ProgressDialog(ActivityKioskOrderList.context);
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
            // Runs on the UI thread after doInBackground, whose null result is unused. Each task
            // dismisses only its own dialog.
            if (!isDestroyed() && dialog.isShowing()) dialog.dismiss();
        }

        @Override
        protected String doInBackground(String... params) {
            // instantiates httpclient to make request
            HttpClient httpclient = new DefaultHttpClient();
            try {
                // defines the request method and URL
                HttpGet httpget = new HttpGet(SERVER_URL);
                //add header
                httpget.setHeader("Authorization", "basic " + TOKEN);
                // Make HTTP Request
                HttpResponse response = httpclient.execute(httpget);
                // Response
                HttpEntity responseEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream stream = responseEntity.getContent();
                InputStreamReader reader = new InputStreamReader(stream);
                Gson gson = new GsonBuilder().create();

                // Only status 200 parses an order array. Any other status parses a JsonErrorObject
                // for onPostFailure.
                if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    JsonKioskOrderObject[] resList = gson.fromJson(reader, JsonKioskOrderObject[].class);
                    // Arrays.asList gives a fixed-size list backed by the array. A null from Gson
                    // for an empty body makes it throw, and the catch reports it.
                    List<JsonKioskOrderObject> resObj = Arrays.asList(resList);
                    onPostSuccess(resObj);
                }
                else {
                    JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure(resObj);
                }

                // Skipped if parsing throws; the finally shutdown still runs on every path.
                stream.close();
            }
            catch(Exception e) {
                onPostFailure(e.getMessage());
            }
            finally {
                httpclient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    private class CancelOrderRequest extends AsyncTask<String, String, String> {
        /**
         * Ends with a slash because doInBackground appends the order id to it.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "kioskorders" + "/ordercancel/";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.preparing_data) + "...";
        /**
         * A field initializer, so the dialog is created when the task is built, from whatever the
         * static context holds then.
         */
        private ProgressDialog dialog = new ProgressDialog(ActivityKioskOrderList.context);

        public CancelOrderRequest() {}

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
            // Dismisses this task's dialog whatever the PUT returned. A reload started by
            // onPostSuccess1 shows its own dialog.
            if (!isDestroyed() && dialog.isShowing()) dialog.dismiss();
        }

        @Override
        protected String doInBackground(String... params) {
            // params[0] is the order id, e.g. "42" gives "<apiURL>kioskorders/ordercancel/42". If
            // execute is called without an argument, the index fails inside this try and ends in
            // the catch.
            // instantiates httpclient to make request
            HttpClient httpclient = new DefaultHttpClient();
            try {
                // defines the request method and URL
                HttpPut httpput = new HttpPut(SERVER_URL + params[0]);
                //add header
                httpput.setHeader("Authorization", "basic " + TOKEN);
                // Make HTTP Request
                HttpResponse response = httpclient.execute(httpput);
                // Response
                HttpEntity responseEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream stream = responseEntity.getContent();
                InputStreamReader reader = new InputStreamReader(stream);
                Gson gson = new GsonBuilder().create();

                // A 200 status alone counts as success; the body is not parsed, but it is still
                // closed below.
                if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    onPostSuccess1();
                }
                else {
                    // Any other status, e.g. 404 for an unknown id, is parsed as a
                    // JsonErrorObject.
                    JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure1(resObj);
                }

                stream.close();
            }
            catch(Exception e) {
                // Reached on a network failure, on a parse error or when no order id was passed.
                onPostFailure1(e.getMessage());
            }
            finally {
                httpclient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    private class RestartOrderRequest extends AsyncTask<String, String, String> {
        /**
         * Ends with a slash because doInBackground appends the order id to it.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "kioskorders" + "/orderrestart/";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.preparing_data) + "...";
        /**
         * A field initializer, so the dialog is created when the task is built, from whatever the
         * static context holds then.
         */
        private ProgressDialog dialog = new ProgressDialog(ActivityKioskOrderList.context);

        public RestartOrderRequest() {}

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
            // Dismisses only this task's dialog, and only while the activity's window still
            // exists.
            if (!isDestroyed() && dialog.isShowing()) dialog.dismiss();
        }

        @Override
        protected String doInBackground(String... params) {
            // params[0] is the order id, e.g. "42" gives "<apiURL>kioskorders/orderrestart/42".
            // instantiates httpclient to make request
            HttpClient httpclient = new DefaultHttpClient();
            try {
                // defines the request method and URL
                HttpPut httpput = new HttpPut(SERVER_URL + params[0]);
                //add header
                httpput.setHeader("Authorization", "basic " + TOKEN);
                // Make HTTP Request
                HttpResponse response = httpclient.execute(httpput);
                // Response
                HttpEntity responseEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream stream = responseEntity.getContent();
                InputStreamReader reader = new InputStreamReader(stream);
                Gson gson = new GsonBuilder().create();

                // As with cancel, a 200 status alone counts as success, and the body is left
                // unread.
                if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    onPostSuccess2();
                }
                else {
                    JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure1(resObj);
                }

                stream.close();
            }
            catch(Exception e) {
                // Reached on a network failure or a parse error. onPostFailure2 logs the message
                // and shows it in a toast.
                onPostFailure2(e.getMessage());
            }
            finally {
                // Shuts down this task's own client, whether the request succeeded, failed or
                // threw.
                httpclient.getConnectionManager().shutdown();
            }

            return null;
        }
    }
    // ---------------------------------------------------------------------------------------------
    // END Web Service Method
    // ---------------------------------------------------------------------------------------------
}
