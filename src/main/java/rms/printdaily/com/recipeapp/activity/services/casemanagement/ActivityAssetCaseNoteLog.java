/*
 * Shows the notes of one service case as a chat room and lets the user post new notes. onCreate
 * wires the views, then reads caseId and caseNo from the intent and starts a GET task whose parsed
 * notes fill a RecyclerView. Sending trims and clears the input, then starts a POST task; an HTTP
 * 200 reply triggers the same GET again, so the list reloads from the server. Both tasks deliver
 * results from doInBackground through runOnUiThread callbacks; onPostExecute only closes the
 * progress dialog. The static context is shared: each task constructor points it at the activity,
 * and onDestroy resets it.
 */
package rms.printdaily.com.recipeapp.activity.services.casemanagement;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.AssetCaseNoteLogRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonAssetCaseNoteLog;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;

public class ActivityAssetCaseNoteLog extends AppCompatActivity {
    private static final String TAG = "AssetCaseChatLog";
    /**
     * Starts as the application context in onCreate and is replaced by the activity in each task
     * constructor. It is read by the layout manager, adapters, toasts and the tasks' URL
     * initializers.
     */
    private static Context context;
    private static final int REQUEST_CODE = 1;

    Toolbar toolbar;
    RecyclerView mRecyclerView = null;
    AssetCaseNoteLogRecyclerViewAdapter mAdapter = null;
    List<JsonAssetCaseNoteLog> mDataset = null;
    Button _btnSend;
    EditText _msgInput;
    String mCaseId, mCaseNo, mMessage;

    /**
     * Applies the locale configuration when the instance is constructed, before onCreate runs.
     */
    public ActivityAssetCaseNoteLog() {
        HelperLocale.updateConfig(ActivityAssetCaseNoteLog.this);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Placeholder only: InitData replaces the title with the case number and moves this string
        // to the subtitle.
        setTitle(R.string.chat_room);

        // Must be set before InitControls, which hands it to the LinearLayoutManager.
        context = getApplicationContext();

        setContentView(R.layout.activity_asset_case_note_log);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoBack();
            }
        });

        // Order matters: InitData starts the fetch, and its success callback sets an adapter on
        // mRecyclerView, which InitControls must have assigned first.
        InitControls();
        InitData();
    }
    @Override
    public void onBackPressed() {
        GoBack();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets only when the field still holds this instance, so the static field no longer
        // refers to a destroyed activity.
        if (context == this) context = getApplicationContext();
    }
    private void InitControls() {
        mRecyclerView = findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
        mRecyclerView.setLayoutManager(mLayoutManager);

        _msgInput = findViewById(R.id.txt_input);

        _btnSend = findViewById(R.id.btn_send);
        _btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SendMessage();
            }
        });
    }
    private void InitData() {
        // Expects the extras to be present. caseId feeds both the GET path and the POST form body.
        Bundle bundle = getIntent().getExtras();
        mCaseId = bundle.getString("caseId");
        mCaseNo = bundle.getString("caseNo");

        setTitle(mCaseNo);
        toolbar.setSubtitle(getString(R.string.chat_room));

        RefreshChatRoom();
    }
    private void SendMessage() {
        hideSoftKeyboard();
        // Stored in a field because SendMessageRequest reads it on its worker thread. It is
        // assigned before execute so that the task sees this value.
        mMessage = _msgInput.getText().toString().trim();
        _msgInput.setText("");
        new SendMessageRequest(this).execute();
    }
    private void RefreshChatRoom() {
        new NoteLogRequest(this).execute();
    }
    private void GoBack() {
        finish();
    }
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (this.getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }
    }
    /**
     * Called from the worker thread. The list and adapter are replaced as a whole each time, and
     * the view scrolls to the last index, for example position 4 for five notes.
     */
    private void onPostSuccess(final List<JsonAssetCaseNoteLog> resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDataset = resObj;
                mAdapter = new AssetCaseNoteLogRecyclerViewAdapter(context, mDataset);
                mRecyclerView.setAdapter(mAdapter);
                mRecyclerView.scrollToPosition(mDataset.size() -1);
            }
        });
    }
    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A missing error object or message becomes an empty string, so the toast reads
                // the loading-failed text followed by ".\n" and nothing else.
                String message = (resObj == null || resObj.message == null) ? "" : resObj.message;
                Log.e(TAG, message);
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Receives exception messages and the send task's error text. Either may be null;
     * String.valueOf logs it as "null".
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
     * Refreshes from the server after a successful post instead of appending the note locally.
     */
    private void onPostSuccess2() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RefreshChatRoom();
            }
        });
    }

    /**
     * Field initializers run before the constructor body. So SERVER_URL is built with whatever
     * context held before this task was created, and with the mCaseId current at that moment.
     * TOKEN is read once per task.
     */
    private class NoteLogRequest extends AsyncTask<String, String, String> {
        final String SERVER_URL = context.getString(R.string.apiURL) + "servicecasenotes/list/" + mCaseId;
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading_messages) + "...";

        private ProgressDialog dialog;

        /**
         * Points the shared static context at the activity, because a ProgressDialog needs a
         * window-bearing context.
         */
        NoteLogRequest(ActivityAssetCaseNoteLog activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setIndeterminate(true);
            this.dialog.setMessage(DIALOG_MSG);
            // Not cancellable, so the dialog stays until onPostExecute dismisses it.
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            // isDestroyed refers to the outer activity; the dialog is dismissed only while its
            // window still exists.
            if (!isDestroyed() && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpGet httpget = new HttpGet(SERVER_URL);

                // Sends the stored token after a "basic " prefix. The task always returns null;
                // results travel through the outer callbacks instead.
                httpget.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpclient.execute(httpget);

                HttpEntity entity = response.getEntity();
                StatusLine status = response.getStatusLine();
                java.io.InputStream is = entity.getContent();
                InputStreamReader reader = new InputStreamReader(is);
                Gson gson = new GsonBuilder().create();
                // Only status 200 is parsed as a note array. Any other status is parsed as an
                // error object. Parse or network exceptions go to the string failure callback.
                if(status.getStatusCode() == 200){
                    final List<JsonAssetCaseNoteLog> resObj = Arrays.asList(gson.fromJson(reader, JsonAssetCaseNoteLog[].class));

                    onPostSuccess(resObj);
                } else {
                    JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure(resObj);
                }
                // Reached only on the normal path. The finally block shuts down the connection
                // manager in every case.
                is.close();
            } catch (Exception e) {
                onPostFailure(e.getMessage());
            } finally {
                httpclient.getConnectionManager().shutdown();
            }

            return null;
        }
    }
    private class SendMessageRequest extends AsyncTask<String, String, String> {
        // Created before TOKEN is read from the preferences
        HelperPrefs h = new HelperPrefs(context);
        /**
         * Posts to the collection path without the case id; the case is identified by the caseId
         * form field instead.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "servicecasenotes";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.sending_message) + "...";
        private ProgressDialog dialog;

        public SendMessageRequest(Activity activity) {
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
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpPost httppost = new HttpPost(SERVER_URL);

                httppost.setHeader("Authorization", "basic " + TOKEN);

                // Capacity 2 matches the two form fields added below.
                List<NameValuePair> nameValuePairs = new ArrayList<>(2);

                nameValuePairs.add(new BasicNameValuePair("caseId", mCaseId));
                nameValuePairs.add(new BasicNameValuePair("remarks", mMessage));

                // Encodes the form as UTF-8 so that remarks with non-ASCII characters are sent
                // intact.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse response = httpclient.execute(httppost);

                HttpEntity entity = response.getEntity();
                StatusLine status = response.getStatusLine();
                java.io.InputStream is = entity.getContent();
                InputStreamReader reader = new InputStreamReader(is);
                Gson gson = new GsonBuilder().create();
                // On success the body is not read. Otherwise the error object's message is shown;
                // if the body yields no object, the resulting exception is reported through the
                // catch below.
                if(status.getStatusCode() == 200){
                    onPostSuccess2();
                } else {
                    JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure(resObj.message);
                }
                is.close();
            }  catch (Exception e) {
                onPostFailure(e.getMessage());
            } finally {
                httpclient.getConnectionManager().shutdown();
            }

            return null;
        }
    }
}
