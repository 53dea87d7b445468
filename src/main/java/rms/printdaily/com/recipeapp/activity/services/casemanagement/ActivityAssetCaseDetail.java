/*
 * Shows one asset service case. onCreate wires the toolbar and views, then InitData reads the case
 * id from the launching intent, picks the media root URL from the SERVERMODE preference and starts
 * LoadCaseRequest. That task fetches the case as JSON on a worker thread. onPostSuccess or one of
 * the onPostFailure overloads then posts the outcome back to the UI thread, where the labels are
 * filled, the options menu is rebuilt and the media list is loaded. Menu actions open the assign,
 * manage and note-log screens with the case id; assign and manage report back through
 * onActivityResult, which either reloads the case or closes this screen.
 */
package rms.printdaily.com.recipeapp.activity.services.casemanagement;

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

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.AssetCaseMediaAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonAssetCase;
import rms.printdaily.com.recipeapp.object.JsonAssetCaseMedia;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;

public class ActivityAssetCaseDetail extends AppCompatActivity {
    private static final String TAG = "AssetCaseDetail";
    private static final int REQUEST_CODE = 1;

    Toolbar toolbar;
    /**
     * Shared with LoadCaseRequest and the failure toasts. It holds the application context except
     * while a load task has swapped in this activity, and onDestroy puts it back.
     */
    private static Context context;

    RecyclerView mRecyclerView = null;
    AssetCaseMediaAdapter mAdapter = null;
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
    MenuItem _menuAssignCso;
    LinearLayout lblEmpty = null;

    String mCaseId = "";
    String mCaseNo = "";
    /**
     * Prefix joined to each media file path in LaunchPreview; it stays empty if SERVERMODE is
     * neither 0 nor 1 on the first load.
     */
    String rootUrl = "";

    public ActivityAssetCaseDetail() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.case_details);
        context = getApplicationContext();
        setContentView(R.layout.activity_asset_case_detail);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoBack(true);
            }
        });
        InitControls();
        InitData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK from the manage or assign screen means the case changed, so it is fetched
        // again. Result code 1 instead closes this screen, and GoBack(false) passes RESULT_OK (-1)
        // on to this screen's caller.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            InitData();
        }
        else if (requestCode == REQUEST_CODE && resultCode == 1) {
            GoBack(false);
        }
    }

    @Override
    public void onBackPressed() {
        GoBack(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the shared static context only if it still points at this activity, so the static
        // field does not keep the destroyed activity after a load task swapped it in.
        if (context == this) context = getApplicationContext();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_service_case_detail, menu);

        _menuAssignCso = menu.findItem(R.id.action_assign);
        // The Assign CSO item shows only while the officer label reads "-", the placeholder
        // onPostSuccess writes for a blank officer; invalidateOptionsMenu there re-runs this check
        // after each load.
        if (!_cso.getText().toString().equals("-"))
            _menuAssignCso.setVisible(false);

        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_assign:
                LaunchAssignCSO();
                break;
            case R.id.action_update:
                LaunchManage();
                break;
            case R.id.action_chat:
                LaunchChatRoom();
                break;
        }

        // Items are handled above, but the call still falls through to the superclass, whose
        // result is returned.
        return super.onOptionsItemSelected(item);
    }

    private void InitControls() {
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
    private void InitData() {
        // Get selected case id
        Bundle extras = getIntent().getExtras();
        // The key read here is "logdeId". The task created below builds its URL from mCaseId when
        // it is constructed, so this assignment must come first.
        mCaseId = extras.getString("logdeId");

        // SERVERMODE 0 picks the local URL and 1 the blob URL; any other value leaves rootUrl as
        // it was.
        if (HelperPrefs.GetPrefFloat("SERVERMODE") == 0) {
            rootUrl = context.getString(R.string.localURL);
        }
        else if (HelperPrefs.GetPrefFloat("SERVERMODE") == 1) {
            rootUrl = context.getString(R.string.blobURL);
        }

        // Load case detail from server
        new LoadCaseRequest(this).execute();
    }
    /**
     * Sets the result for the caller, or for the parent activity when embedded, then finishes.
     * isDiscard true gives 0 (RESULT_CANCELED) and false gives -1 (RESULT_OK).
     */
    private void GoBack(Boolean isDiscard) {
        int nResultCode = 0;
        if (!isDiscard) {
            nResultCode = -1;
        }
        if (getParent() == null) {
            setResult(nResultCode, getIntent());
        }
        else {
            getParent().setResult(nResultCode, getIntent());
        }
        finish();
    }
    /**
     * Does nothing when no view has focus.
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }
    private void LaunchManage() {
        Intent intent = new Intent(ActivityAssetCaseDetail.this,
                ActivityAssetCaseManage.class);
        Bundle bundle = new Bundle();
        bundle.putString("caseId", mCaseId);
        bundle.putString("caseNo", _caseNo.getText().toString());
        intent.putExtras(bundle);
        // Started for a result so onActivityResult can reload or close after the case is managed.
        // LaunchAssignCSO does the same, while LaunchChatRoom uses startActivity and gets no
        // result back.
        startActivityForResult(intent, REQUEST_CODE);
    }
    private void LaunchAssignCSO() {
        Intent intent = new Intent(ActivityAssetCaseDetail.this,
                ActivityAssetCaseAssignCso.class);
        Bundle bundle = new Bundle();
        bundle.putString("caseId", mCaseId);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_CODE);
    }
    private void LaunchChatRoom() {
        Intent intent = new Intent(ActivityAssetCaseDetail.this, ActivityAssetCaseNoteLog.class);
        Bundle bundle = new Bundle();
        bundle.putString("caseId", mCaseId);
        bundle.putString("caseNo", _caseNo.getText().toString());
        intent.putExtras(bundle);
        startActivity(intent);
    }
    private void LaunchPreview(JsonAssetCaseMedia item) {
        Intent intent = new Intent(ActivityAssetCaseDetail.this,
                ActivityAssetCaseDetailMedia.class);
        Bundle bundle = new Bundle();
        bundle.putString("caseNo", mCaseNo);
        bundle.putString("mediaType", item.mediaType);
        // The media path gets the root picked in InitData from SERVERMODE as a prefix; mCaseNo
        // above is only set once onPostSuccess has run.
        bundle.putString("mediaFile", rootUrl +  item.mediaFile);
        bundle.putString("mediaRemarks", item.remarks);
        bundle.putString("isVimeoConverted", item.isVimeoConverted);
        bundle.putString("vimeoVideoId", item.vimeoVideoId);
        bundle.putString("vimeoVideoUrl", item.vimeoVideoUrl);
        intent.putExtras(bundle);
        startActivity(intent);
    }
    private void refreshMediaGallery(List<JsonAssetCaseMedia> _data){
        // Builds a fresh adapter on every load. Taps on video items open the preview only when
        // isVimeoConverted is not "false" (in any letter case) and vimeoVideoUrl is non-empty,
        // since the media screen plays that URL.
        mAdapter = new AssetCaseMediaAdapter(_data, ActivityAssetCaseDetail.this, new AssetCaseMediaAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(JsonAssetCaseMedia item, int position) {
                // Launch Media preview page
                if (item.mediaType.startsWith("video") && item.isVimeoConverted.toLowerCase().equals("false"))
                    return;
                if (item.mediaType.startsWith("video") && item.vimeoVideoUrl.equals(""))
                    return;

                LaunchPreview(item);
            }
        });
        mRecyclerView.setFocusable(false);
        mRecyclerView.setAdapter(mAdapter);
        // The empty-state view shows only when the case has no media items.
        if (_data.size() > 0) {
            lblEmpty.setVisibility(View.GONE);
        }
        else {
            lblEmpty.setVisibility(View.VISIBLE);
        }

        hideSoftKeyboard();
    }

    /**
     * Runs the case request off the UI thread. Its fields are initialised before the constructor
     * body runs, so SERVER_URL and TOKEN are read through whatever context holds at that moment,
     * and the constructor then switches it to the activity for the dialog.
     */
    private class LoadCaseRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(ActivityAssetCaseDetail.this.context);
        /**
         * Fixed at construction from mCaseId, as apiURL followed by "servicecases/" and the id.
         */
        public final String SERVER_URL = ActivityAssetCaseDetail.this.context.getString(R.string.apiURL) +
                "servicecases/" + mCaseId;
        public final String TOKEN = h.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.loading_case_details) + " ...";

        private ProgressDialog dialog;

        public LoadCaseRequest(ActivityAssetCaseDetail activity) {
            // A ProgressDialog needs an activity window, so the shared context is switched to the
            // activity before the dialog is created.
            ActivityAssetCaseDetail.this.context = activity;
            dialog = new ProgressDialog(ActivityAssetCaseDetail.this.context);
        }
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            // Not cancelable, so the screen stays blocked until onPostExecute dismisses the
            // dialog.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
        @Override protected void onPostExecute(final String result) {
            // Guards the dismiss so it is not attempted after the activity has been destroyed.
            if (!isDestroyed() && dialog.isShowing()){
                dialog.dismiss();
            }
        }
        /**
         * Returns null in every path. Results reach the screen only through onPostSuccess and
         * onPostFailure, which post their work to the UI thread.
         */
        @Override protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpGet httpGet = new HttpGet(SERVER_URL);
                httpGet.setHeader("Authorization", "basic " + TOKEN);
                httpGet.setHeader("Content-Type","application/json");

                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine status = httpResponse.getStatusLine();
                InputStream is = httpEntity.getContent();
                InputStreamReader reader = new InputStreamReader(is);
                Gson gson = new GsonBuilder().create();

                // A 200 response is parsed as the case, and a null parse (for example an empty
                // body) is reported as "Empty response". Any other status is parsed as an error
                // object, and onPostFailure tolerates that being null.
                if (status.getStatusCode() == 200) {
                    JsonAssetCase resObj = gson.fromJson(reader, JsonAssetCase.class);
                    // Refresh case details
                    if (resObj != null) onPostSuccess(resObj);
                    else onPostFailure("Empty response");
                }
                else {
                    JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure(resObj);
                }

                is.close();
            } catch (Exception e) {
                // Network and JSON parsing errors land here and show the exception's message.
                onPostFailure(e.getMessage());
            } finally {
                // Shuts down the client's connections whether or not the request succeeded.
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }
    private void onPostSuccess(final JsonAssetCase resObj) {
        // Posted to the UI thread because this is called from doInBackground.
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                ActivityAssetCaseDetail.this.setTitle(resObj.caseNo);
                toolbar.setSubtitle(getString(R.string.case_details));
                // Kept for LaunchPreview, which sends it as the media screen's title.
                mCaseNo = resObj.caseNo;
                _caseNo.setText(resObj.caseNo);
                _caseStatus.setText(resObj.status);
                // A blank or whitespace-only officer shows as "-", which keeps the Assign CSO menu
                // item visible.
                _cso.setText(resObj.customerServiceUser.trim().equals("") ?
                        "-" : resObj.customerServiceUser);
                invalidateOptionsMenu();   // the Assign CSO item follows the loaded officer
                _caseType.setText(resObj.caseType);
                _assetDesc.setText(resObj.assetDesc);
                _assetCode.setText("CODE: " + resObj.assetCode);
                _serialNo.setText("S/N: " + resObj.assetSerialNo);
                _supplierName.setText(resObj.supplierName);
                _remarks.setText(resObj.remarks);

                // Only the status "assigned", in any letter case, turns green; other statuses
                // leave the current color unchanged.
                if (resObj.status.toLowerCase().equals("assigned"))
                    _caseStatus.setTextColor(Color.rgb(0, 181, 4));

                refreshMediaGallery(resObj.asServiceCaseMedias);
            }
        });
    }
    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // A null error object or a null message becomes an empty string, so the log call
                // and the toast still get text.
                String message = (resObj == null || resObj.message == null) ? "" : resObj.message;
                Log.e(TAG, message);
                Toast.makeText(ActivityAssetCaseDetail.context,
                        getString(R.string.report_submission_failed) + "\n" + message,
                        Toast.LENGTH_LONG).show();
            }
        });
    }
    private void onPostFailure(final String errorMessage) {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // String.valueOf turns a null message, such as one from an exception without a
                // message, into "null" for the log.
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(ActivityAssetCaseDetail.context,
                        getString(R.string.report_submission_failed) + "\n" + errorMessage,
                        Toast.LENGTH_LONG).show();
            }
        });
    }
}
