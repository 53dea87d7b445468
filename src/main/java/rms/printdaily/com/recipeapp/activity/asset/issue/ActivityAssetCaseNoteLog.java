/*
 * Shows the notes of one case as a chat-style list and lets the user post a new note to it.
 * onCreate sets up the toolbar and views, reads the case id and number from the intent extras,
 * then starts a GET of that case's notes. Sending trims and clears the input and posts the text
 * with the case id; on HTTP 200 the worker thread asks the UI thread to reload the list. Both
 * requests read the token from preferences and show a non-cancelable progress dialog while they
 * run. They report through onPostSuccess or onPostFailure, which move the work to the UI thread
 * themselves.
 */
package rms.printdaily.com.recipeapp.activity.asset.issue;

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

import java.io.InputStream;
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
     * Shared by the whole class and the inner tasks. onCreate sets the application context, and
     * every request constructor sets it again to the application context; the ProgressDialog is
     * built on the activity itself. Later toasts and string lookups use whichever was assigned last.
     */
    private static Context context;

    Toolbar toolbar;
    EditText _msgInput;
    Button _btnSend;

    /**
     * Case id from the launching intent; it goes into the list URL and into the body of every
     * posted note.
     */
    String mCaseId;
    String mCaseNo;
    /**
     * Last trimmed message text; it is set on the UI thread before SendMessageRequest runs and is
     * read by that task on its worker thread.
     */
    String mMessage;

    RecyclerView mRecyclerView = null;
    AssetCaseNoteLogRecyclerViewAdapter mAdapter = null;
    /**
     * Replaced as a whole by each successful load rather than appended to.
     */
    List<JsonAssetCaseNoteLog> mDataset = null;

    public ActivityAssetCaseNoteLog() {
        // apply locale settings
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before InitControls, which builds the layout manager from this context.
        context = getApplicationContext();
        setContentView(R.layout.activity_asset_case_note_log);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar only returns the toolbar-backed bar after setSupportActionBar above,
        // so these two calls must stay in this order.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toolbar navigation and the back key both go through GoBack, which finishes
                // without setting a result.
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

    private void InitControls() {
        mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        // use a linear layout manager
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        _msgInput = findViewById(R.id.txt_input);
        _btnSend = findViewById(R.id.btn_send);
        _btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SendMessage();
            }
        });
    }

    /**
     * Expects the launching intent to carry "caseId" and "caseNo" extras; the case number becomes
     * the title.
     */
    private void InitData() {
        Bundle bundle = getIntent().getExtras();
        mCaseId = bundle.getString("caseId");
        mCaseNo = bundle.getString("caseNo");
        setTitle(mCaseNo);
        toolbar.setSubtitle(getString(R.string.chat_room));

        // First load of the notes; mCaseId must be set before this call because NoteLogRequest
        // builds its URL from it when constructed.
        RefreshChatRoom();
    }

    private void SendMessage() {
        hideSoftKeyboard();
        // The input is trimmed and the field cleared before the check, so "  hi " is sent as "hi"
        // and whitespace-only input such as "   " becomes empty, shows the toast and sends
        // nothing.
        mMessage = _msgInput.getText().toString().trim();
        _msgInput.setText("");
        if (mMessage.equals(""))
            Toast.makeText(context, getString(R.string.please_enter_some_message_first), Toast.LENGTH_SHORT).show();
        else
            new SendMessageRequest(this).execute();
    }

    private void RefreshChatRoom() {
        // A new task is built on every refresh because an AsyncTask instance can only be executed
        // once.
        new NoteLogRequest(this).execute();
    }

    private void GoBack() {
        finish();
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // When no view has focus there is no window token to pass, so the keyboard is left as it
        // is.
        if (getCurrentFocus() != null)
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Called from the worker thread, so the adapter swap is posted to the UI thread; a new adapter
     * is built each time and the list jumps to the last entry of the returned array.
     */
    private void onPostSuccess(final List<JsonAssetCaseNoteLog> resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDataset = resObj;
                mAdapter = new AssetCaseNoteLogRecyclerViewAdapter(ActivityAssetCaseNoteLog.this, mDataset);
                mRecyclerView.setAdapter(mAdapter);
                mRecyclerView.scrollToPosition(mDataset.size() - 1);
            }
        });
    }

    /**
     * Overload for a parsed server error; if its message is null, the log line and the toast show
     * the text "null".
     */
    private void onPostFailure(final JsonErrorObject resObj) {
        // loading is failure
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(resObj.message));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + resObj.message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Overload for plain text such as an exception string or an HTTP status line.
     */
    private void onPostFailure(final String errorMessage) {
        // loading is failure
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Reached only after a send returns HTTP 200; the refresh is posted to the UI thread because a
     * new AsyncTask has to be started there.
     */
    private void onPostSuccess2() {
        // sending is success, reload the notes
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RefreshChatRoom();
            }
        });
    }

    /**
     * Field initializers run before the constructor body, so SERVER_URL is built from the context
     * as it stood before the constructor reassigns it; the token is read once, when the task is
     * created.
     */
    private class SendMessageRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "servicecasenotes";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.sending_message) + "...";
        private ProgressDialog dialog;

        /**
         * The dialog is built on the activity, not on the application context, because a dialog
         * needs an activity window to show in.
         */
        public SendMessageRequest(Activity activity) {
            context = activity.getApplicationContext();
            dialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setIndeterminate(true);
            this.dialog.setMessage(DIALOG_MSG);
            // The user cannot dismiss the dialog, so it stays up until onPostExecute.
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            // isDestroyed is the outer activity's method; the dialog is dismissed only while that
            // activity is still alive.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        /**
         * Always returns null; results reach the UI only through the onPost callbacks. On 200 the
         * response body is not read; any other status is parsed as a JSON error object.
         */
        @Override
        protected String doInBackground(String... params) {
            HttpClient client = new DefaultHttpClient();
            try {
                HttpPost httpPost = new HttpPost(SERVER_URL);
                httpPost.setHeader("Authorization", "basic " + TOKEN);

                // Form body with two fields, caseId and remarks, sent URL-encoded as UTF-8.
                List<NameValuePair> nameValuePairs = new ArrayList<>(2);
                nameValuePairs.add(new BasicNameValuePair("caseId", mCaseId));
                nameValuePairs.add(new BasicNameValuePair("remarks", mMessage));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse response = client.execute(httpPost);
                HttpEntity entity = response.getEntity();

                StatusLine statusLine = response.getStatusLine();
                InputStream inputStream = entity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == 200) {
                    onPostSuccess2();
                } else {
                    JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure(resObj.message);
                }

                inputStream.close();

            } catch (Exception e) {
                // Any exception thrown in the try block, from the network call to reading the
                // error body, is reported through the string overload as the exception's class and
                // message.
                onPostFailure(e.toString());
            } finally {
                // Each task creates its own client, so its connection manager is shut down on both
                // success and failure.
                client.getConnectionManager().shutdown();
            }
            return null;
        }

    }

    private class NoteLogRequest extends AsyncTask<String, String, String> {
        /**
         * The URL is fixed when the task is constructed, using the case id current at that moment.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "servicecasenotes/list/" + mCaseId;
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading_messages) + "...";
        private ProgressDialog dialog;

        NoteLogRequest(ActivityAssetCaseNoteLog activity) {
            context = activity.getApplicationContext();
            dialog = new ProgressDialog(activity);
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
            HttpClient client = new DefaultHttpClient();
            try {
                HttpGet httpGet = new HttpGet(SERVER_URL);
                httpGet.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = client.execute(httpGet);
                HttpEntity entity = response.getEntity();

                StatusLine statusLine = response.getStatusLine();
                InputStream inputStream = entity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == 200) {
                    // On 200 the whole body is read as a JSON array of notes; Arrays.asList wraps
                    // it as a fixed-size list backed by that array.
                    JsonAssetCaseNoteLog[] resObj = gson.fromJson(inputStreamReader, JsonAssetCaseNoteLog[].class);
                    List<JsonAssetCaseNoteLog> lstDataset = Arrays.asList(resObj);
                    onPostSuccess(lstDataset);
                } else {
                    JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    // When the error body yields no object, the status line text is shown instead,
                    // for example "HTTP/1.1 500 Internal Server Error".
                    if (resObj != null)
                        onPostFailure(resObj);
                    else
                        onPostFailure(statusLine.toString());
                }

                // Reached only when nothing above threw; the finally block still shuts down the
                // connection manager either way.
                inputStream.close();

            } catch (Exception e) {
                onPostFailure(e.toString());
            } finally {
                client.getConnectionManager().shutdown();
            }
            return null;
        }

    }
}
