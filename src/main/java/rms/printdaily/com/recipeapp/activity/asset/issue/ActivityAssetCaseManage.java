/*
 * Lets the user close one asset case, identified by the "caseId" and "caseNo" extras of the
 * starting intent. onCreate sets up the toolbar, wires the close button and reads the extras.
 * Closing asks for confirmation, then CloseCaseRequest sends a PUT to the server from a background
 * thread while a progress dialog is shown. On success the screen finishes with RESULT_FIRST_USER;
 * on failure it shows a toast and stays open; back and the toolbar arrow finish with
 * RESULT_CANCELED.
 */
package rms.printdaily.com.recipeapp.activity.asset.issue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;

/**
 * Manage the status of an asset case (close it)
 */

public class ActivityAssetCaseManage extends AppCompatActivity {

    private static final String TAG = "AssetCaseManage";
    /**
     * Holds the application context set in onCreate.
     */
    private static Context context;

    Toolbar toolbar;

    Button _btnCloseCase, _btnConvertCase;
    /**
     * Both stay empty until InitData copies them from the intent extras.
     */
    String mCaseId = "", mCaseNo = "";

    public ActivityAssetCaseManage() { HelperLocale.updateConfig(this); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The toasts in onPostFailure and the request's URL and preferences use this application
        // context.
        context = getApplicationContext();

        setContentView(R.layout.activity_asset_issue_manage);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routed through onBackPressed so the arrow and the back key both return
                // RESULT_CANCELED.
                onBackPressed();
            }
        });

        InitControls();

        // Must follow the toolbar setup because it sets the toolbar subtitle.
        InitData();
    } //onCreate

    @Override
    public void onBackPressed() { GoBack(true); } //onBackPressed

    private void InitControls() {
        _btnCloseCase = (Button) findViewById(R.id.btn_close_case);
        _btnConvertCase = (Button) findViewById(R.id.btn_convert_case);

        _btnCloseCase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CloseCase();
            }
        });
    } //InitControls

    private void InitData() {
        // Precondition: the caller must supply extras; getExtras returns null otherwise and the
        // next line throws.
        Bundle _bundle = getIntent().getExtras();
        mCaseId = _bundle.getString("caseId");
        mCaseNo = _bundle.getString("caseNo");
        setTitle(mCaseNo);
        toolbar.setSubtitle(getString(R.string.manage_case_status));
    } //InitData

    /**
     * True gives RESULT_CANCELED and false RESULT_OK; the original intent is returned as the
     * result data.
     */
    private void GoBack(Boolean isDiscard) {
        int result;
        if(isDiscard) {
            result = RESULT_CANCELED;
        } else {
            result = RESULT_OK;
        }
        // When hosted inside a parent activity, the result is handed to the parent instead.
        if (getParent() == null) {
            setResult(result, getIntent());
        } else {
            getParent().setResult(result, getIntent());
        }
        finish();
    } //GoBack

    private void GoBackAll() {
        if (getParent() == null) {
            // RESULT_FIRST_USER is distinct from both RESULT_OK and RESULT_CANCELED, so the caller
            // can tell a successful close apart from a plain return.
            setResult(RESULT_FIRST_USER, getIntent());
        } else {
            getParent().setResult(RESULT_FIRST_USER, getIntent());
        }
        finish();
    } //GoBackAll

    private void CloseCase() {
        // Only the Yes button starts the request; No has no listener and just dismisses the
        // dialog.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_logoff)
                .setTitle(getString(R.string.close_case))
                .setMessage(getString(R.string.confirm_proceed_to_close_case_) + " [" + mCaseNo + "]?")
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A new request is created for each confirmation; its non-cancelable
                        // progress dialog blocks further taps while it runs.
                        new ActivityAssetCaseManage.CloseCaseRequest(ActivityAssetCaseManage.this).execute();
                    }
                })
                .setNegativeButton(getString(R.string.no), null);
        alertDialog.show();
    } //CloseCase

    /**
     * Called on the background thread; the toast and finish are posted to the UI thread.
     */
    private void onPostSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ActivityAssetCaseManage.this, getString(R.string.case_closed_successfully), Toast.LENGTH_SHORT).show();
                GoBackAll();
            }
        });
    } //onPostSuccess

    private void onPostFailure(final JsonErrorObject resObj){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null error object or message is shown as an empty string rather than "null".
                String message = (resObj == null || resObj.message == null) ? "" : resObj.message;
                Log.e(TAG, message);
                Toast.makeText(context, getString(R.string.operation_failed) + "\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }//onPostFailure

    private void onPostFailure(final String errorMessage){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, errorMessage);
                Toast.makeText(context, getString(R.string.operation_failed) + "\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }//onPostFailure

    private class CloseCaseRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);
        /**
         * Built when the request is constructed, so mCaseId must already be set by InitData; e.g.
         * caseId "42" gives apiURL + "servicecases/closecase/42".
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "servicecases/closecase/" + mCaseId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.closing_case) + "...";
        private ProgressDialog dialog;

        /**
         * A ProgressDialog needs an activity context, so the dialog is built on the given activity.
         */
        public CloseCaseRequest(Activity activity) {
            dialog = new ProgressDialog(activity);
        }//CloseCaseRequest

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }//onPreExecute

        @Override
        protected void onPostExecute(final String result) {
            // Dismissing a dialog whose activity has been destroyed would fail, so this is skipped
            // in that case.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }//onPostExecute

        @Override
        protected String doInBackground(String... params) {
            HttpClient client = new DefaultHttpClient();
            InputStream instream = null;
            try
            {

                // The request has no body; only the case id in the path and the token header are
                // sent.
                HttpPut httpPut = new HttpPut(SERVER_URL);
                httpPut.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = client.execute(httpPut);
                HttpEntity resEntity = response.getEntity();
                StatusLine resStatus = response.getStatusLine();
                instream = resEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(instream);

                Gson gsonObj = new GsonBuilder().create();
                // Only status 200 counts as success, and the success body is never read.
                if(resStatus.getStatusCode() == 200) {
                    //notifies UI
                    onPostSuccess();
                }
                else {
                    // An empty error body yields null, which onPostFailure turns into an empty
                    // message.
                    JsonErrorObject resObj = gsonObj.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure(resObj);
                }
                instream.close();

            } catch (Exception e) {
                // Falls back to the exception's class and details when it carries no message.
                onPostFailure(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                if (instream != null) {
                    try {
                        instream.close();
                    } catch (IOException ignored) {
                    }
                }
                // A client is created per request, so its connections are released here on every
                // path.
                client.getConnectionManager().shutdown();
            }
            return null;
        }//doInBackground
    }//CloseCaseRequest
}
