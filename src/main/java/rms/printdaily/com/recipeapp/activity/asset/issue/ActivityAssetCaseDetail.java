/*
 * Shows one asset service case loaded from the server and lets the user open its media, its note
 * log or its manage screen. onCreate sets up the toolbar. InitControls then binds the views, and
 * InitData reads the case id from the launching intent, picks the media root URL and starts
 * LoadCaseRequest. That task runs the GET on a worker thread and passes the parsed case or error
 * to onPostSuccess or onPostFailure. Those switch to the UI thread to fill the labels, rebuild the
 * media gallery or show a toast. GoBack reports the outcome to the caller when this screen closes.
 */
package rms.printdaily.com.recipeapp.activity.asset.issue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.AssetIssueMediaAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonAssetCase;
import rms.printdaily.com.recipeapp.object.JsonAssetCaseMedia;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;

public class ActivityAssetCaseDetail extends AppCompatActivity
{
    private static final String TAG = "AssetCaseDetail";

    private Context context;
    /**
     * Request code for the manage screen; onActivityResult only reacts to results that carry it.
     */
    private static final int REQUEST_CODE = 1;

    RecyclerView mRecyclerView = null;
    AssetIssueMediaAdapter mAdapter = null;
    ScrollView _scrollView = null;
    TextView _caseNo = null;
    TextView _caseStatus = null;
    TextView _caseType = null;
    TextView _cso = null;
    TextView _assetCode = null;
    TextView _assetDesc = null;
    TextView _serialNo = null;
    TextView _supplierName = null;
    TextView _remarks = null;
    LinearLayout lblEmpty;
    Toolbar toolbar;

    /**
     * mCaseId comes from the intent and is used in the request URL and passed to child screens;
     * mCaseNo is filled only once the case has loaded.
     */
    String mCaseId = "";
    String mCaseNo = "";
    /**
     * Prefix for media file paths; it stays empty if SERVERMODE matches neither 0 nor 1.
     */
    String rootUrl = "";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // RESULT_OK from the manage screen means the case may have changed, so it is reloaded. A
        // result code of 1 closes this screen instead, reporting RESULT_OK to its own caller
        // through GoBack(false). Any other result is ignored.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK)
        {
            InitData();
        }
        else if (requestCode == REQUEST_CODE && resultCode == 1)
        {
            GoBack(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        setContentView(R.layout.activity_asset_case_detail);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                GoBack(true);
            }
        });

        InitControls();
        InitData();
    }

    public ActivityAssetCaseDetail()
    {
        // Runs at construction, before onCreate and before any view is inflated.
        HelperLocale.updateConfig(this);
    }

    private void InitControls()
    {
        mRecyclerView = findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        _scrollView = findViewById(R.id.scroll_view);

        _caseNo = findViewById(R.id.lbl_lodge_no);
        _caseStatus = findViewById(R.id.lbl_lodge_status);
        _caseType = findViewById(R.id.label_lodge_type);
        _cso = findViewById(R.id.lbl_cso);
        _assetCode = findViewById(R.id.lbl_asset_code);
        _assetDesc = findViewById(R.id.lbl_asset_desc);
        _serialNo = findViewById(R.id.lbl_asset_serialno);
        _supplierName = findViewById(R.id.label_supplier);
        _remarks = findViewById(R.id.label_remarks);

        lblEmpty = findViewById(R.id.empty_view);

        hideSoftKeyboard();
    }

    private void InitData()
    {
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras holding the case id under "logdeId"; if it has no
        // extras, getExtras returns null and this line throws.
        mCaseId = extras.getString("logdeId");

        // The same float preference is read twice: 0 selects the local URL string, 1 selects the
        // blob URL string, and any other value leaves rootUrl as it was.
        if(HelperPrefs.GetPrefFloat("SERVERMODE") == 0)
        {
            rootUrl = context.getString(R.string.localURL);
        }
        else if(HelperPrefs.GetPrefFloat("SERVERMODE") == 1)
        {
            rootUrl = context.getString(R.string.blobURL);
        }

        // mCaseId must be set first, because the task builds its URL from it when it is
        // constructed. Each call starts a fresh request and a fresh progress dialog.
        new LoadCaseRequest(this).execute();
    }

    private void GoBack(Boolean isDiscard)
    {
        // -1 and 0 are the values of Activity.RESULT_OK and RESULT_CANCELED. Back and Up pass true
        // and so report RESULT_CANCELED, while the manage screen's code 1 leads here with false
        // and reports RESULT_OK.
        int result = -1;

        if (isDiscard)
        {
            result = 0;
        }

        // When this screen is hosted inside a parent activity, the result must be set on the
        // parent, or the caller never sees it. The launching intent is sent back as the result
        // data.
        if (getParent() == null)
        {
            setResult(result, getIntent());
        }
        else
        {
            getParent().setResult(result, getIntent());
        }

        finish();
    }

    private void hideSoftKeyboard()
    {
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        // Only acts when some view holds focus, because hiding the keyboard needs that view's
        // window token.
        if (view != null)
        {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Passes the case number as shown on screen, so before the load completes it sends whatever
     * the label holds. The result comes back to onActivityResult under REQUEST_CODE.
     */
    private void LaunchManage()
    {
        Intent showGame = new Intent(this, ActivityAssetCaseManage.class);
        Bundle extras = new Bundle();

        extras.putString("caseId",mCaseId);
        extras.putString("caseNo",_caseNo.getText().toString());
        showGame.putExtras(extras);

        startActivityForResult(showGame, REQUEST_CODE);
    }

    private void LaunchChatRoom()
    {
        // Started without asking for a result, so returning from the note log does not reload the
        // case.
        Intent showGame = new Intent(this, ActivityAssetCaseNoteLog.class);
        Bundle extras = new Bundle();

        extras.putString("caseId",mCaseId);
        extras.putString("caseNo",_caseNo.getText().toString());
        showGame.putExtras(extras);

        startActivity(showGame);
    }

    private void LaunchPreview(JsonAssetCaseMedia file)
    {
        Intent showGame = new Intent(this, ActivityAssetCaseDetailMedia.class);
        Bundle extras = new Bundle();

        extras.putString("caseNo",mCaseNo);
        extras.putString("mediaType",file.mediaType);
        // Only the file path gets the root URL prefix. The video URL is passed as received, and
        // the media screen plays videos from that URL.
        extras.putString("mediaFile",rootUrl + file.mediaFile);
        extras.putString("mediaRemarks",file.remarks);

        extras.putString("isVimeoConverted",file.isVimeoConverted);
        extras.putString("vimeoVideoId",file.vimeoVideoId);
        extras.putString("vimeoVideoUrl",file.vimeoVideoUrl);

        showGame.putExtras(extras);

        startActivity(showGame);
    }

    private void refreshMediaGallery(List<JsonAssetCaseMedia> media)
    {
        // A new adapter replaces the old one on every load, so a reload redraws the whole gallery.
        mAdapter = new AssetIssueMediaAdapter(media, this, new AssetIssueMediaAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final JsonAssetCaseMedia item, int position) {
                // Videos open only when they are ready. An item whose mediaType starts with
                // "video" is ignored if isVimeoConverted reads "false" in any letter case, such as
                // "False", or if vimeoVideoUrl is empty. Other types go straight to the preview.
                if (item.mediaType.startsWith("video")) {
                    if (item.isVimeoConverted.toLowerCase().equals("false")) {
                        return;
                    }
                }

                if (item.mediaType.startsWith("video")) {
                    if (item.vimeoVideoUrl.equals("")) {
                        return;
                    }
                }

                LaunchPreview(item);
            }
        });

        mRecyclerView.setAdapter(mAdapter);

        // The empty-state view shows only when the case has no media; an empty list still installs
        // an adapter.
        if (media.size() > 0)
        {
            lblEmpty.setVisibility(View.GONE);
        }
        else
        {
            lblEmpty.setVisibility(View.VISIBLE);
        }

        hideSoftKeyboard();
    }

    private void onPostSuccess(final JsonAssetCase resObj)
    {
        // Called from doInBackground on the worker thread, so all view changes are posted to the
        // UI thread.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                setTitle(resObj.caseNo);
                toolbar.setSubtitle(getString(R.string.case_details));

                mCaseNo = resObj.caseNo;
                _caseNo.setText(resObj.caseNo);
                _caseStatus.setText(resObj.status);
                // A blank or whitespace-only customer service user is shown as "-"; any other
                // value is shown untrimmed.
                _cso.setText(resObj.customerServiceUser.trim().equals("") ? "-" : resObj.customerServiceUser);
                _caseType.setText(resObj.caseType);
                _assetDesc.setText(resObj.assetDesc);
                _assetCode.setText("CODE: " + resObj.assetCode);
                _serialNo.setText("S/N: " + resObj.assetSerialNo);
                _supplierName.setText(resObj.supplierName);
                _remarks.setText(resObj.remarks);

                // Only a status of "assigned", in any letter case, gets the green colour; nothing
                // here sets the colour for other statuses.
                if (resObj.status.toLowerCase().equals("assigned"))
                {
                    _caseStatus.setTextColor(Color.rgb(0, 181, 4));
                }

                refreshMediaGallery(resObj.asServiceCaseMedias);
            }
        });
    }

    private void onPostFailure(final JsonErrorObject resObj)
    {
        // Shows the server's error message after the failure text; this overload takes the parsed
        // error body.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                Log.e(TAG, String.valueOf(resObj.message));
                Toast.makeText(context, getString(R.string.report_submission_failed) + "\n" + resObj.message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure(final String errorMessage)
    {
        // Used for empty or unparsed responses and for exceptions. Here errorMessage is a fixed
        // text, a status line or an exception message; an exception message can be null, and
        // String.valueOf and string concatenation both render null as "null".
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.report_submission_failed) + "\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shows a blocking progress dialog, runs the GET in doInBackground, and delivers results
     * through the activity's onPost methods rather than through the task's result, which is always
     * null.
     */
    private class LoadCaseRequest extends AsyncTask<String, String, String>
    {
        private ProgressDialog dialog;
        HelperPrefs h = new HelperPrefs(context);
        /**
         * Field initialisers run when the task is constructed, before the constructor body. The
         * URL and token are therefore fixed from mCaseId and the preference at that moment, and
         * they read the context field before the constructor replaces it.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "servicecases/" + mCaseId; // website
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");  // api token
        public final String DIALOG_MSG = getString(R.string.loading_case_details) + " ...";

        public LoadCaseRequest(ActivityAssetCaseDetail activity) {
            // Replaces the context field with the activity itself, and the dialog below is
            // built on it.
            context = activity;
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
            // The dialog is built on the activity, so dismissal is skipped once the activity has
            // been destroyed. The user cannot cancel the dialog, so it closes only here.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient client = null;
            InputStream is = null;
            try {
                HttpGet request = new HttpGet(SERVER_URL);
                request.setHeader("Authorization", "basic " + TOKEN);
                request.setHeader("Content-Type", "application/json");

                client = new DefaultHttpClient();
                HttpResponse response = client.execute(request);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                is = entity.getContent();
                InputStreamReader reader = new InputStreamReader(is);

                Gson gson = new GsonBuilder().create();

                // Only status 200 counts as success; any other status reads the body as an error
                // object instead.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    JsonAssetCase jResponse = gson.fromJson(reader, JsonAssetCase.class);
                    // Gson returns null for an empty body, and that case is reported as a failure.
                    if (jResponse != null) onPostSuccess(jResponse);
                    else onPostFailure("Empty response");
                } else {
                    JsonErrorObject jsonObject = gson.fromJson(reader, JsonErrorObject.class);
                    if (jsonObject != null) {
                        onPostFailure(jsonObject);
                    } else {
                        // With no error body, the raw status line is shown, which holds the
                        // protocol, the status code and the reason phrase.
                        onPostFailure(statusLine.toString());
                    }
                }

                is.close();
            } catch (Exception e) {
                // Network errors, parse errors and exceptions thrown in the callbacks all end up
                // as a toast with the exception message.
                onPostFailure(e.getMessage());
            } finally {
                // Closing again here covers the paths that skip the close above; an IOException
                // from a second close is ignored. Shutting down the connection manager releases
                // the client's connections.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignored) {
                    }
                }
                if (client != null) {
                    client.getConnectionManager().shutdown();
                }
            }

            return null;
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back is treated as a discard and reports RESULT_CANCELED.
        GoBack(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_asset_case_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Both items start other screens. super still runs afterwards for every item, including
        // Home/Up, whose clicks the toolbar's navigation listener already handles.
        switch(id)
        {
            case R.id.action_chat:
                LaunchChatRoom();
                break;
            case R.id.action_update:
                LaunchManage();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
