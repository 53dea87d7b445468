/*
 * Lets the user close a service case or turn it into a service work, each only after a yes/no
 * confirmation. onCreate reads the case id and number from the launching Intent. A confirmed
 * choice starts an AsyncTask that sends an authorized HTTP PUT to the API off the UI thread, while
 * a progress dialog that cannot be cancelled blocks the screen. The task passes the outcome to
 * onPostSuccess, onPostSuccess1 or onPostFailure, which post to the UI thread to show a toast. A
 * success finishes the activity with result code 1, and back or up navigation finishes it with
 * RESULT_CANCELED.
 */
package rms.printdaily.com.recipeapp.activity.services.casemanagement;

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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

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

public class ActivityAssetCaseManage extends AppCompatActivity {

    Button _btnCloseCase;
    Button _btnConvertCase;

    Toolbar toolbar;

    /**
     * Set in onCreate to the application context. The request tasks read it in their field
     * initializers to build the URL, and the failure toasts use it, so it must be set before any
     * task is created.
     */
    private static Context context;
    private static final String TAG = "AssetCaseManage";

    /**
     * Both stay "" until InitData copies them from the Intent extras. mCaseId ends each request
     * URL, and mCaseNo becomes the title and appears in the close confirmation.
     */
    String mCaseId = "";
    String mCaseNo = "";

    public ActivityAssetCaseManage() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.manage_case);

        // Static, so the request tasks can reach it.
        context = getApplicationContext();
        setContentView(R.layout.activity_asset_case_manage);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is non-null here because setSupportActionBar was just given the
        // toolbar. The up arrow routes through onBackPressed, so it also finishes with
        // RESULT_CANCELED.
        actionBar.setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        InitControls();
        // Must follow the toolbar lookup above, because InitData sets the toolbar subtitle.
        InitData();
    }

    @Override
    public void onBackPressed() {
        // Back always discards, so the caller gets RESULT_CANCELED.
        GoBack(true);
    }

    private void InitControls() {
        _btnCloseCase = findViewById(R.id.btn_close_case);
        _btnConvertCase = findViewById(R.id.btn_convert_case);
        _btnCloseCase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloseCase();
            }
        });

        _btnConvertCase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConvertCase();
            }
        });
    }

    private void InitData() {
        Bundle extras = getIntent().getExtras();
        // getExtras() returns null when the Intent carries no extras, so the launcher must supply
        // a Bundle holding caseId and caseNo.
        mCaseId = extras.getString("caseId");
        mCaseNo = extras.getString("caseNo");
        // Replaces the generic title set in onCreate with the case number.
        setTitle(mCaseNo);
        toolbar.setSubtitle(getString(R.string.manage_case_status));
    }

    /**
     * true gives RESULT_CANCELED (0) and false gives RESULT_OK (-1). The launching Intent goes
     * back unchanged as result data. When the activity is embedded in a parent, the result is set
     * on the parent instead.
     */
    private void GoBack(Boolean isDiscard) {
        int result = RESULT_OK;
        if (isDiscard)
            result = RESULT_CANCELED; // used to denote that no change was made to list and hence no refresh required

        if(getParent() == null) {
            setResult(result, getIntent());
        }
        else {
            getParent().setResult(result, getIntent());
        }
        finish();
    }

    /**
     * Result code 1 is neither RESULT_OK (-1) nor RESULT_CANCELED (0), so a caller must test for 1
     * to learn that the case changed.
     */
    private void GoBackAll() {     // used to denote that change was made to list and hence refresh required
        if(getParent() == null) {
            setResult(1, getIntent());
        }
        else {
            getParent().setResult(1, getIntent());
        }
        finish();
    }

    private void CloseCase() {
        // Only Yes starts the request. No has a null listener and just dismisses. For case number
        // C-17, the message ends with " [C-17]?".
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_logoff)
                .setTitle(getString(R.string.close_case))
                .setMessage(getString(R.string.confirm_proceed_to_close_case_) + " [" + mCaseNo + "]?")
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A fresh task is built on each confirmation because an AsyncTask instance
                        // can be executed only once.
                        new CloseCaseRequest(ActivityAssetCaseManage.this).execute();
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    private void ConvertCase() {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_logoff)
                .setTitle(getString(R.string.create_service_work))
                .setMessage(getString(R.string.confirm_proceed_to_create_new_service_work))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new ConvertCaseRequest(ActivityAssetCaseManage.this).execute();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * The field initializers run when the task is constructed, after InitData has set mCaseId. For
     * example, caseId "42" gives apiURL + "servicecases/closecase/42". The token is read from
     * preferences at the same moment.
     */
    private class CloseCaseRequest extends AsyncTask<String, String, String> {

        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "servicecases/closecase/" + mCaseId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.closing_case) + "...";
        private ProgressDialog dialog;

        public CloseCaseRequest(Activity activity) {
            // Built on the activity rather than the static application context, because a
            // ProgressDialog needs an activity window to show.
            dialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            // Neither Back nor a touch outside closes it, so the screen stays blocked until
            // onPostExecute dismisses it.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            // Skips the dismiss once the activity is destroyed, since its window is gone. The
            // result string is always null and is not used.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params){
            HttpClient httpClient = new DefaultHttpClient();
            try{
                HttpPut httpPut = new HttpPut(SERVER_URL);

                httpPut.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse response = httpClient.execute(httpPut);
                HttpEntity responseEntity = response.getEntity();

                StatusLine responseStatus = response.getStatusLine();
                InputStream inputStream = responseEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                if (responseStatus.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    ActivityAssetCaseManage.this.onPostSuccess();
                } else {
                    JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    ActivityAssetCaseManage.this.onPostFailure(resObj);
                }
                inputStream.close();
            }
            catch(Exception ex){
                ActivityAssetCaseManage.this.onPostFailure(ex.getMessage());
            }
            finally{
                // Runs on both the success and exception paths, shutting down this client's
                // connection manager.
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }
    /**
     * Called from the worker thread, hence runOnUiThread. It shows the toast, then finishes with
     * result code 1.
     */
    private void onPostSuccess() {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(ActivityAssetCaseManage.this, getString(R.string.case_closed_successfully), Toast.LENGTH_SHORT).show();
                ActivityAssetCaseManage.this.GoBackAll();
            }
        });
    }
    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            public void run() {
                // A null body or a missing message field gives empty text, so the toast shows only
                // the failure label.
                String message = (resObj == null || resObj.message == null) ? "" : resObj.message;
                Log.e(TAG, message);
                Toast.makeText(ActivityAssetCaseManage.context, ActivityAssetCaseManage.this.getString(R.string.operation_failed) + "\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }
    private void onPostFailure(final String errorMessage) {
        runOnUiThread(new Runnable() {
            public void run() {
                // An exception message can be null. String.valueOf gives Log.e the text "null",
                // and the toast shows the same text.
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(ActivityAssetCaseManage.context, ActivityAssetCaseManage.this.getString(R.string.operation_failed) + "\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Follows CloseCaseRequest but PUTs to serviceworks/convertfromcase/<caseId> and reports
     * success through onPostSuccess1. Its error path passes only the message string of the parsed
     * body.
     */
    private class ConvertCaseRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "serviceworks/convertfromcase/" + mCaseId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.creating_service_work) + "...";
        private ProgressDialog dialog;

        public ConvertCaseRequest(Activity activity) {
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
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params){
            HttpClient httpClient = new DefaultHttpClient();
            try{
                HttpPut httpPut = new HttpPut(SERVER_URL);

                httpPut.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse response = httpClient.execute(httpPut);
                HttpEntity responseEntity = response.getEntity();

                StatusLine responseStatus = response.getStatusLine();
                InputStream inputStream = responseEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                if (responseStatus.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    ActivityAssetCaseManage.this.onPostSuccess1();
                } else {
                    JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    ActivityAssetCaseManage.this.onPostFailure(resObj.message);
                }
                inputStream.close();
            }
            catch(Exception ex){
                ActivityAssetCaseManage.this.onPostFailure(ex.getMessage());
            }
            finally{
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }
    /**
     * The conversion counterpart of onPostSuccess, with the same result code 1 and a different
     * toast.
     */
    private void onPostSuccess1() {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(ActivityAssetCaseManage.this, getString(R.string.service_work_created_successfully) , Toast.LENGTH_SHORT).show();
                ActivityAssetCaseManage.this.GoBackAll();
            }
        });
    }
}
