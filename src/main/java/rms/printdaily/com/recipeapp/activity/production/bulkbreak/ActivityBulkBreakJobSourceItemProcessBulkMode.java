/*
 * An Android screen for a bulk-break job that links a scanned source-item label to weight readings
 * from a network scale. On start it reads job and scale details from the launching intent, loads
 * the job's source-item list, opens a TCP connection to the scale and asks the user to scan a
 * label. The server checks the scanned serial, and each nonzero scale reading then posts a
 * stock-out for that serial; a successful result reloads the list and totals. Server answers about
 * expiry, FIFO or tolerance let the user resend with the matching ignore flag set. Every UI update
 * made from a background thread is posted through runOnUiThread.
 */
package rms.printdaily.com.recipeapp.activity.production.bulkbreak;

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
import android.widget.Button;
import android.widget.LinearLayout;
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
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.ActivityQRScanner;
import rms.printdaily.com.recipeapp.activity.common.ActivityCwmWeightInput;
import rms.printdaily.com.recipeapp.adapter.BulkBreakJobSourceItemListAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.helper.HelperString;
import rms.printdaily.com.recipeapp.helper.HelperTcpClient;
import rms.printdaily.com.recipeapp.object.JsonBulkBreakJobSourceItemObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonStockOutResult;
import rms.printdaily.com.recipeapp.utility.DialogUtils;
import rms.printdaily.com.recipeapp.utility.Utils;

public class ActivityBulkBreakJobSourceItemProcessBulkMode extends AppCompatActivity {
  private static final String TAG                      = "BBJSourceItemBulk";
  /**
   * Shared by all instances. onCreate sets it to the application context, and each request task's
   * constructor overwrites it with the activity so its ProgressDialog has a window. onDestroy
   * restores the application context only if the field still holds this activity.
   */
  private static       Context context                 = null;
  /**
   * onActivityResult acts only on this code together with RESULT_OK, so a cancelled scan leaves
   * mSerialNo unchanged.
   */
  private static final int     REQUEST_CODE            = 1;

  /**
   * Immersive system UI flags computed in SetFullScreen. The visibility listener reapplies them
   * whenever the system bars come back.
   */
  private int flags;
  private int currentApiVersion;

  RecyclerView                         mRecyclerView     = null;
  BulkBreakJobSourceItemListAdapter    mAdapter          = null;
  /**
   * Null until the first list response arrives. CalculateTotalWeight iterates over it, so it runs
   * only after onPostSuccess has assigned the list.
   */
  List<JsonBulkBreakJobSourceItemObject> mDataset          = null;
  LinearLayout                         lblEmpty;

  TextView lblSerialNo,
    lblMessage,
    lblTotalWeight,
    lblTotalCount;
  Button   btnReconnect;

  /**
   * All fields except mSerialNo come from intent extras in InitData. mSerialNo comes from the QR
   * scanner result and is set back to null when label validation fails.
   */
  String mJobId,
    mJobNo,
    mItemName,
    mYieldMgmtId,
    mHardwareId,
    mSerialNo;

  //*** Weight Scale Tcp Socket ***//
  HelperTcpClient mTcpClient;
  /**
   * Scale address from the extras "hardwareIp" and "hardwarePort". The port goes through
   * Integer.parseInt, so a missing or non-numeric value throws during onCreate.
   */
  String          SERVER_IP;
  int             SERVER_PORT;

  /**
   * Last nonzero scale reading. Each StockOutRequest copies it into its own final field when
   * constructed, so a later reading does not change a request that already exists.
   */
  Double mWeight = 0.0;
  int            mCount          = 0;
  /**
   * mHasActions turns true once a reading triggers a stock-out, and GoBack then returns RESULT_OK
   * instead of RESULT_CANCELED.
   */
  Boolean        mIsConnected    = false,
    mIsConnecting = false,
    mHasActions   = false;
  /**
   * Sent with every stock-out. Each flag becomes true only when the user answers No in its dialog,
   * and mIgnoreFifo also when the label check returns 409. Only mIgnoreFifo is ever set back to
   * false, by answering Yes to the label-check question.
   */
  boolean        mIgnoreExp      = false,
    mIgnoreFifo     = false,
    mIgnoreTolerence= false;

  /**
   * Runs at construction, before onCreate inflates any layout or reads any string.
   */
  public ActivityBulkBreakJobSourceItemProcessBulkMode() {
      HelperLocale.updateConfig(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must be set before InitControls, which passes it to the LinearLayoutManager, and before the
    // first request task reads it in its field initialisers.
    context = getApplicationContext();

    // Order matters. requestWindowFeature must come before setContentView, which SetFullScreen
    // also calls. InitControls needs the inflated views, and InitData needs the toolbar that
    // InitControls installs as the action bar.
    SetFullScreen();
    InitControls();
    InitData();
  }

  @Override
  protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
      // The scanner returns the QR text as the result intent's data. It becomes the current serial
      // and is checked on the server before any weight is posted against it.
      mSerialNo = data.getData().toString();
      new ValidateLabelRequest(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_bulkbreak_sourceitem_bulkmode, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    // The scan item reopens the scanner for a new label. Confirm leaves through GoBack, the same
    // as the back button.
    if (itemId == R.id.action_scan_label) {
      PromptQrScanner();
    } else if (itemId == R.id.action_confirm) {
      GoBack();
    } else {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  protected void onDestroy() {
    // Closes the scale socket so no more readings arrive after the screen is gone.
    if (mTcpClient != null) mTcpClient.stopClient();
    if (context == this) {
      context = getApplicationContext();
    }
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    // Leaving needs no confirmation, because PromptGoBack calls GoBack directly.
    PromptGoBack();
  }

  /////////////////////////////////////////////////// INIT ////////////////////////////////////
  private void SetFullScreen() {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    setContentView(R.layout.activity_bulkbreak_jobmanage_sourceitemprocess_bulkmode);

    currentApiVersion = android.os.Build.VERSION.SDK_INT;
    flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
      | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
      | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_FULLSCREEN
      | View.SYSTEM_UI_FLAG_IMMERSIVE;

    if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
      getWindow().getDecorView().setSystemUiVisibility(flags);
      final View decorView = getWindow().getDecorView();
      decorView.setOnSystemUiVisibilityChangeListener(
        new View.OnSystemUiVisibilityChangeListener() {
          @Override
          public void onSystemUiVisibilityChange(int visibility) {
            // The fullscreen bit is cleared when the user swipes the bars into view, so this puts
            // the immersive state back.
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
              decorView.setSystemUiVisibility(flags);
            }
          }
        }
      );
    }
  }

  private void InitControls() {
    // *** Initialize RecyclerView *** //
    mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);
    mRecyclerView.setHasFixedSize(true);
    mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
    lblEmpty = (LinearLayout) findViewById(R.id.empty_view);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    // The toolbar's up arrow follows the same exit path as the back button.
    toolbar.setNavigationOnClickListener(view -> PromptGoBack());

    btnReconnect = findViewById(R.id.btn_reconnect);
    lblSerialNo = findViewById(R.id.lbl_serial_no);
    lblMessage = findViewById(R.id.lbl_message);
    lblTotalWeight = findViewById(R.id.lbl_total_weight);
    lblTotalCount = findViewById(R.id.lbl_total_count);

    // The reconnect button is hidden while a connection attempt runs and shown again by the
    // SocketTask failure callbacks.
    btnReconnect.setOnClickListener(view -> ConnectDigitalHardware());
  }

  private void InitData() {
    Bundle extras = getIntent().getExtras();
    mJobId = extras.getString("jobId");
    mJobNo = extras.getString("jobNo");
    mItemName = extras.getString("itemName");
    mYieldMgmtId = extras.getString("yieldMgmtId");
    mHardwareId = extras.getString("hardwareId");
    SERVER_IP = extras.getString("hardwareIp");
    SERVER_PORT = Integer.parseInt(extras.getString("hardwarePort"));

    getSupportActionBar().setTitle(mItemName);
    getSupportActionBar().setSubtitle(mJobNo);

    // Loading the list and connecting to the scale both run on the thread pool at the same time.
    // The dialog only opens the scanner when the user taps PROCEED.
    new BulkBreakJobSourceItemListRequest(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    ConnectDigitalHardware();
    new AlertDialog.Builder(this)
      .setTitle("SCAN SOURCE ITEM LABEL")
      .setMessage("Please prepare to scan Source Item Label QR Code.")
      .setPositiveButton("PROCEED", (di, i) -> PromptQrScanner())
      .show();
  }

  ////////////////////////////////////// BUTTON /////////////////////////////////////// onClick
  private void PromptGoBack() {
    GoBack();
  }

  private void GoBack() {
    if (mTcpClient != null) mTcpClient.stopClient();
    // RESULT_OK tells the caller that at least one stock-out was attempted here, so it can refresh
    // its data.
    int _result = RESULT_CANCELED;
    if (mHasActions) _result = RESULT_OK;
    // When this activity is embedded in a parent, the result has to go to the parent instead.
    if (getParent() == null) setResult(_result, getIntent());
    else getParent().setResult(_result, getIntent());
    finish();
  }

  private void PromptQrScanner() {
    startActivityForResult(new Intent(ActivityBulkBreakJobSourceItemProcessBulkMode.this, ActivityQRScanner.class), REQUEST_CODE);
  }

  private void ConnectDigitalHardware() {
    // Each call starts a new SocketTask, which creates a new HelperTcpClient and replaces
    // mTcpClient.
    lblMessage.setText(getString(R.string.connecting) + "...");
    btnReconnect.setVisibility(View.GONE);
    new SocketTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  ////////////////////////////////////// METHOD ///////////////////////////////////////
  private void CalculateTotalWeight() {
    // Sums only kilogram quantities, taking the primary unit first and falling back to the
    // parallel unit. Items (KG, 2.5), (PCS with uomName2 KG and quantity2 1.2) and (PCS with no
    // uomName2) give a weight of 2.5 + 1.2 = 3.7, shown as 3.700, with a count of 3. uomName must
    // be non-null, since equals is called on it.
    Double weight = 0.0;
    for (JsonBulkBreakJobSourceItemObject i : mDataset) {
      if (i.uomName.equals("KG")) weight += i.quantity;
      else if (!HelperString.IsNullOrEmpty(i.uomName2) && i.uomName2.equals("KG")) weight += i.quantity2;
    }
    lblTotalWeight.setText(HelperNumber.Formatter(weight,"#,##0.000"));
    lblTotalCount.setText(HelperNumber.Formatter((double) mDataset.size(),"#,##0"));
  }

  private void LogSuccess(String message) {
    // Green text marks success; LogFail uses the same label in red.
    lblMessage.setText(message);
    lblMessage.setTextColor(Color.rgb(0, 193, 0));
  }

  private void LogFail(String message) {
    lblMessage.setText(message);
    lblMessage.setTextColor(Color.RED);
  }

  // Escapes a value for use inside a single-quoted string of the request body
  private static String EscapeJson(String value) {
    if (value == null) return null;
    // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
    // not doubled again. For example, a'b\c becomes a\'b\\c.
    return value.replace("\\", "\\\\").replace("'", "\\'");
  }

  ////////////////////////////////////// TASK //////////////////////////////////////
  private class ValidateLabelRequest extends AsyncTask<String, String, String> {
    /**
     * Checks the scanned serial against the job. The URL is fixed at construction and carries
     * mIgnoreFifo as a 1 or 0 path segment. A 200 reply goes to onPostSuccess5, a 409 reply to the
     * FIFO question, and any other reply or exception to onPostFailure5. doInBackground always
     * returns null, because the callbacks do the work and onPostExecute only dismisses the dialog.
     */
    final String SERVER_URL = context.getString(R.string.apiURL) + "bulkbreakjobsourceitems/" + mJobId + "/checklabel/" + (mIgnoreFifo ? "1" : "0"),
                 TOKEN      = HelperPrefs.GetPref("TOKEN"),
                 DIALOG_MSG = getString(R.string.processing) + "...";

    private ProgressDialog dialog;

    ValidateLabelRequest(ActivityBulkBreakJobSourceItemProcessBulkMode activity) {
      // The activity replaces the shared context here so the ProgressDialog built next is attached
      // to a window.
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
      // Skips dismissing the dialog once the activity is destroyed.
      if (!isDestroyed() && dialog.isShowing()) dialog.dismiss();
    }

    @Override
    protected String doInBackground(String... params) {
      HttpClient client = new DefaultHttpClient();
      try {
        HttpPost post = new HttpPost(SERVER_URL);
        post.setHeader("Authorization", "basic " + TOKEN);
        post.setHeader("Content-Type", "application/json");

        // The body uses unquoted keys and single-quoted strings, which is why EscapeJson escapes
        // single quotes.
        String json = "{ " +
          "    serialNo: '" + EscapeJson(mSerialNo) + "', " +
          "    docNo: '" + EscapeJson(mJobNo) + "' " +
          "}";

        post.setEntity(new ByteArrayEntity(json.getBytes("UTF8")));
        HttpResponse response = client.execute(post);
        final HttpEntity entity = response.getEntity();
        final StatusLine statusLine = response.getStatusLine();
        final InputStream content = entity.getContent();
        final InputStreamReader reader = new InputStreamReader(content);
        final Gson gson = new GsonBuilder().create();
        int code = statusLine.getStatusCode();
        if (code == 200) {
          onPostSuccess5();
        } else if (code == 409) {
          JsonErrorObject errObj = gson.fromJson(reader, JsonErrorObject.class);
          onPostQuestion5(errObj.message);
        } else {
          JsonErrorObject errObj = gson.fromJson(reader, JsonErrorObject.class);
          onPostFailure5(errObj);
        }
        content.close();
      } catch (Exception e) {
        onPostFailure5(e.getMessage());
      } finally {
        // Each request builds its own client and shuts down its connection manager in finally,
        // whether it succeeded or failed.
        client.getConnectionManager().shutdown();
      }
      return null;
    }
  }

  /**
   * Posts a removal for the id passed as the first execute parameter. It shows no dialog, and on
   * 200 it reports success and reloads the list.
   */
  private class RemoveSourceItemRequest extends AsyncTask<String, String, String> {
    HelperPrefs h = new HelperPrefs(context);

    public final String SERVER_URL = context.getString(R.string.apiURL) + "bulkbreakjobsourceitems/remove/",
        TOKEN = HelperPrefs.GetPref("TOKEN");

    public RemoveSourceItemRequest(ActivityBulkBreakJobSourceItemProcessBulkMode activity) {
      context = activity;
    }

    @Override
    protected void onPreExecute() {}

    @Override
    protected void onPostExecute(final String result) {}

    @Override
    protected String doInBackground(String... params) {
      HttpClient client = new DefaultHttpClient();
      try {
        // Executing without a parameter throws an index exception, which the catch below reports
        // through onPostFailure3.
        HttpPost post = new HttpPost(SERVER_URL + params[0]);
        post.setHeader("Authorization", "basic " + TOKEN);

        HttpResponse response = client.execute(post);
        final HttpEntity entity = response.getEntity();
        final StatusLine statusLine = response.getStatusLine();
        final InputStream content = entity.getContent();
        final InputStreamReader reader = new InputStreamReader(content);
        final Gson gson = new GsonBuilder().create();
        if (statusLine.getStatusCode() == 200) onPostSuccess3();
        else {
          JsonErrorObject errObj = gson.fromJson(reader, JsonErrorObject.class);
          onPostFailure3(errObj);
        }
        content.close();
      } catch (Exception e) {
        onPostFailure3(e.getMessage());
      } finally {
        client.getConnectionManager().shutdown();
      }
      return null;
    }
  }

  /**
   * Posts a stock-out of the current serial under document type BBP. The reading goes in
   * parallel_quantity_2, and the ignore flags are read at the moment the body is built.
   */
  private class StockOutRequest extends AsyncTask<String, String, String> {
    HelperPrefs h = new HelperPrefs(context);
    public final String SERVER_URL = context.getString(R.string.apiURL) + "stockmgmts/stockout",
      TOKEN = HelperPrefs.GetPref("TOKEN"),
      DIALOG_MSG = getString(R.string.processing) + "...";
    /**
     * Snapshot of the reading at construction, so the posted weight is the one that triggered this
     * request.
     */
    final Double weight = mWeight;

    private ProgressDialog dialog;

    public StockOutRequest(Activity activity) {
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
      if (!isDestroyed() && dialog.isShowing()) dialog.dismiss();
    }

    @Override
    protected String doInBackground(String... params) {
      HttpClient client = new DefaultHttpClient();
      try {
        HttpPost post = new HttpPost(SERVER_URL);
        post.setHeader("Authorization", "basic " + TOKEN);
        post.setHeader("Content-Type", "application/json");

        String json = "{" +
          "docType: 'BBP'" +
          ", docNo: '" + EscapeJson(mJobNo) + "'" +
          ", serialNo: '" + EscapeJson(mSerialNo) + "'" +
          ", ignoreExp: " + (mIgnoreExp ? "true" : "false") +
          ", ignoreFifo: " + (mIgnoreFifo ? "true" : "false") +
          ", ignoreTolerance: " + (mIgnoreTolerence ? "true" : "false") +
          ", parallel_quantity_1: 1" +
          ", parallel_quantity_2: " + HelperNumber.Formatter(weight, "###0.###") +
          " }";

        post.setEntity(new ByteArrayEntity(json.getBytes("UTF8")));

        HttpResponse response = client.execute(post);
        final HttpEntity entity = response.getEntity();
        final StatusLine statusLine = response.getStatusLine();
        final InputStream content = entity.getContent();
        final InputStreamReader reader = new InputStreamReader(content);
        final Gson gson = new GsonBuilder().create();
        // A 200 reply with an empty body parses to null and is reported as "Empty response"
        // instead of reaching the status switch.
        if (statusLine.getStatusCode() == 200) {
          JsonStockOutResult stockOutResult = gson.fromJson(reader, JsonStockOutResult.class);
          if (stockOutResult != null)
            _onPostSuccess4(stockOutResult);
          else
            _onPostFailure4("Empty response");
        } else {
          JsonErrorObject errObj = gson.fromJson(reader, JsonErrorObject.class);
          _onPostFailure4(errObj);
        }
        content.close();
      } catch (Exception e) {
        _onPostFailure4(e.getMessage());
      } finally {
        client.getConnectionManager().shutdown();
      }
      return null;
    }
  }

  /**
   * Loads the job's source items. onPostSuccess replaces the whole dataset with the result, and
   * each success path above runs this request again to refresh the list and totals.
   */
  private class BulkBreakJobSourceItemListRequest extends AsyncTask<String, String, String> {
    final String SERVER_URL = context.getString(R.string.apiURL) + "bulkbreakjobsourceitems/" + mJobId + "/list",
        TOKEN = HelperPrefs.GetPref("TOKEN"),
        DIALOG_MSG = getString(R.string.loading) + "...";

    private ProgressDialog dialog;

    BulkBreakJobSourceItemListRequest(ActivityBulkBreakJobSourceItemProcessBulkMode activity) {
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
      if (!isDestroyed() && dialog.isShowing()) dialog.dismiss();
    }

    @Override
    protected String doInBackground(String... params) {
      HttpClient client = new DefaultHttpClient();
      try {
        HttpGet get = new HttpGet(SERVER_URL);
        get.setHeader("Authorization", "basic " + TOKEN);

        HttpResponse response = client.execute(get);
        final HttpEntity entity = response.getEntity();
        final StatusLine statusLine = response.getStatusLine();
        final InputStream content = entity.getContent();
        final InputStreamReader reader = new InputStreamReader(content);
        final Gson gson = new GsonBuilder().create();
        if (statusLine.getStatusCode() == 200) {
          // An empty body makes the array null, and the exception from Arrays.asList is reported
          // through onPostFailure(String). The resulting list is fixed-size.
          JsonBulkBreakJobSourceItemObject[] arr = gson.fromJson(reader, JsonBulkBreakJobSourceItemObject[].class);
          List<JsonBulkBreakJobSourceItemObject> list = Arrays.asList(arr);
          onPostSuccess(list);
        } else {
          JsonErrorObject errObj = gson.fromJson(reader, JsonErrorObject.class);
          onPostFailure(errObj);
        }
        content.close();
      } catch (Exception e) {
        onPostFailure(e.getMessage());
      } finally {
        client.getConnectionManager().shutdown();
      }
      return null;
    }
  }

  //////////////////////////////////////  TCP TASK ////////////////////////////////////////
  private class SocketTask extends AsyncTask<String, String, HelperTcpClient> {
    @Override
    protected HelperTcpClient doInBackground(String... message) {
      // Set on the worker thread, while the connected and failure callbacks reset it on the UI
      // thread.
      mIsConnecting = true;
      mTcpClient = new HelperTcpClient(SERVER_IP, SERVER_PORT
        , () -> runOnUiThread(() -> {
          mIsConnected = true;
          mIsConnecting = false;
          LogSuccess(getString(R.string.digital_scale_connected));
        })
        , () -> runOnUiThread(() -> {
            if(mTcpClient != null) mTcpClient.stopClient();
            mIsConnected = false;
            mIsConnecting = false;
            btnReconnect.setVisibility(View.VISIBLE);
            LogFail(getString(R.string.error_connect_digital_scale));
          })
        , mes -> publishProgress(mes)
        , mes -> runOnUiThread(() -> {
            if(mTcpClient != null) mTcpClient.stopClient();
            mIsConnected = false;
            mIsConnecting = false;
            btnReconnect.setVisibility(Button.VISIBLE);
            LogFail(getString(R.string.error) + ": " + mes);
          })
      );
      // doInBackground returns only after run() returns, and the task result is always null.
      mTcpClient.run();
      return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
      super.onProgressUpdate(values);
      Log.d(TAG, "Reponse: " + values[0]);
      if(values[0] != null) {
        // Trims the text and strips the unit suffix, so "12.500 kg" becomes "12.500" and parses to
        // 12.5.
        final String weight = values[0].trim().replace(" kg", "");
        if (!weight.equals("")) {
          // Zero or unreadable readings are skipped, so only a nonzero weight starts a stock-out.
          // Every nonzero reading that arrives sends its own StockOutRequest for the current mSerialNo;
          // with no label scanned it is ignored.
          double reading = 0;
          try { reading = Double.parseDouble(weight); } catch (NumberFormatException e) { Log.e(TAG, "Bad reading: " + weight); }
          // A nonzero reading with no serial only shows a message and sends nothing.
          if (reading != 0 && HelperString.IsNullOrEmpty(mSerialNo)) {
            LogFail(getString(R.string.scan_source_label_first));
          } else if(reading != 0) {
            runOnUiThread(() -> {
              try {
                // Reparses the same text that already gave a nonzero reading, and stores it so the
                // new StockOutRequest snapshots it.
                mWeight = Double.valueOf(weight);
                mHasActions = true;
                new StockOutRequest(ActivityBulkBreakJobSourceItemProcessBulkMode.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
              } catch (Exception e) {
                e.printStackTrace();
                if (mTcpClient != null) mTcpClient.stopClient();
                mIsConnected = false;
                btnReconnect.setVisibility(View.VISIBLE);
                LogFail(getString(R.string.error_reading_digital_scale));
                Toast.makeText(context, getString(R.string.error) + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
              }
            });
          }
        }
      }
    }
  }

  ////////////////////////////////////// CALLBACK //////////////////////////////////////
  private void onPostSuccess(final List<JsonBulkBreakJobSourceItemObject> resObj) {
    runOnUiThread(() -> {
      // Replaces the dataset and builds a new adapter on each load. The click handler does
      // nothing.
      mDataset = resObj;
      if (mDataset.size() <= 0) {
        mRecyclerView.setVisibility(View.GONE);
        lblEmpty.setVisibility(View.VISIBLE);
      } else {
        lblEmpty.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
      }

      mAdapter = new BulkBreakJobSourceItemListAdapter(mDataset, context,
        (obj, i) -> {

        });
      mRecyclerView.setAdapter(mAdapter);
      // Scrolls to the last row, so the newest item is in view after each reload.
      if (mDataset.size() > 0)
        mRecyclerView.smoothScrollToPosition(mDataset.size() - 1);

      // Totals are recomputed from the new dataset on every load.
      CalculateTotalWeight();
    });
  }

  private void onPostFailure(final JsonErrorObject resObj) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The error body can parse to null, in which case the toast shows the text null.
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

  private void onPostSuccess3() {
    // Refreshes the list after a removal so the totals match the server again.
    runOnUiThread(() -> {
      LogSuccess("Item removed successfully.");
      new BulkBreakJobSourceItemListRequest(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    });
  }

  private void onPostFailure3(final JsonErrorObject resObj) {
    runOnUiThread(() -> {
      String message = resObj != null ? resObj.message : null;
      Log.e(TAG, String.valueOf(message));
      Toast.makeText(context, "Failed to remove item.\n" + message, Toast.LENGTH_LONG).show();
    });
  }

  private void onPostFailure3(final String errorMessage) {
    runOnUiThread(() -> {
      Log.e(TAG, String.valueOf(errorMessage));
      Toast.makeText(context, "Failed to remove item.\n" + errorMessage, Toast.LENGTH_LONG).show();
    });
  }

  private void _onPostSuccess4(final JsonStockOutResult result) {
    runOnUiThread(() -> {
      // Status 100 confirms the stock-out and reloads the list. 102 opens the catch-weight input
      // screen. 110, 111 and 112 ask whether to override expiry, FIFO or tolerance. Any other code
      // is ignored.
      switch (result.statusCode) {
        case "100" : {
          lblSerialNo.setText(getString(R.string.serial_no) + " : " + mSerialNo);
          new BulkBreakJobSourceItemListRequest(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
          break;
        }
        case "102" : {
          Intent intent = new Intent(this, ActivityCwmWeightInput.class);
          Bundle bundle = new Bundle();
          bundle.putString("docNo", mJobNo);
          bundle.putString("serialNo", mSerialNo);

          bundle.putString("message", result.message);
          bundle.putString("itemCode", result.itemCode);
          bundle.putString("itemName", result.itemName);

          // quantity1 and quantity2 are parsed with Double.valueOf before formatting, so a
          // non-numeric value throws here on the UI thread.
          bundle.putString("qty1", HelperNumber.Formatter(Double.valueOf(result.quantity1),"###0.###"));
          bundle.putString("uomId1", result.uomId);
          bundle.putString("uomName1", result.uomName);

          bundle.putString("qty2", HelperNumber.Formatter(Double.valueOf(result.quantity2),"###0.###"));
          bundle.putString("uomId2", result.parallelUomId);
          bundle.putString("uomName2", result.parallelUomName);

          // The flags are passed as "1" or "0" strings so the next screen can resend the same
          // overrides.
          bundle.putString("ignoreExp", mIgnoreExp ? "1" : "0");
          bundle.putString("ignoreFifo", mIgnoreFifo ? "1" : "0");
          bundle.putString("ignoreTolerence", mIgnoreTolerence ? "1" : "0");

          intent.putExtras(bundle);
          startActivity(intent);
          break;
        }
        case "110" : {
          onPostQuestion_EXP(result.message);
          break;
        }
        case "111" : {
          onPostQuestion_FIFO(result.message);
          break;
        }
        case "112" : {
          onPostQuestion_TOLERENCE(result.message);
          break;
        }
        default : {
          break;
        }
      }
    });
  }

  private void onPostQuestion_EXP(final String message) {
    // Yes only closes the dialog. No sets mIgnoreExp and resends with the current mWeight, and the
    // flag stays set for every later stock-out on this screen.
    runOnUiThread(() -> new AlertDialog.Builder(this)
      .setIcon(R.drawable.inventory)
      .setTitle("EXPIRED ITEM")
      .setMessage(message + " " + getString(R.string.do_you_want_to_scan_again))
      .setPositiveButton(getString(R.string.yes), null)
      .setNegativeButton(getString(R.string.no),
        (di, i) -> {
          mIgnoreExp = true;
          new StockOutRequest(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        })
      .show());
  }

  private void onPostQuestion_FIFO(final String message) {
    // Same pattern as the expiry question, but for mIgnoreFifo. The next label check then also
    // sends 1 in its URL.
    runOnUiThread(() -> new AlertDialog.Builder(this)
      .setIcon(R.drawable.inventory)
      .setTitle("F.I.F.O")
      .setMessage(message + " " + getString(R.string.do_you_want_to_scan_again))
      .setPositiveButton(getString(R.string.yes), null)
      .setNegativeButton(getString(R.string.no),
        (di, i) -> {
          mIgnoreFifo = true;
          new StockOutRequest(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        })
      .show());
  }

  private void onPostQuestion_TOLERENCE(final String message) {
    // Same pattern as the expiry question, but for mIgnoreTolerence.
    runOnUiThread(() -> new AlertDialog.Builder(this)
      .setIcon(R.drawable.inventory)
      .setTitle("TOLERENCE EXCEEDED")
      .setMessage(message + " " + getString(R.string.do_you_want_to_scan_again))
      .setPositiveButton(getString(R.string.yes), null)
      .setNegativeButton(getString(R.string.no),
        (di, i) -> {
          mIgnoreTolerence = true;
          new StockOutRequest(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        })
      .show());
  }

  private void _onPostFailure4(final JsonErrorObject errObj) {
    // Shows the failure both in the status label and as a short toast, and keeps the serial, so
    // the next reading retries it.
    runOnUiThread(() -> {
      String message = errObj != null ? errObj.message : null;
      Log.e(TAG, String.valueOf(message));
      LogFail(getString(R.string.processing) + " " + getString(R.string.failed) + ". " + message);
      DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.processing)+" "+getString(R.string.failed)+".\n"+message, Toast.LENGTH_SHORT);
    });
  }

  private void _onPostFailure4(final String errorMessage) {
    runOnUiThread(() -> {
      Log.e(TAG, String.valueOf(errorMessage));
      LogFail(getString(R.string.processing) + " " + getString(R.string.failed) + ". " + errorMessage);
      DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.processing)+" "+getString(R.string.failed)+".\n"+errorMessage, Toast.LENGTH_SHORT);
    });
  }

  private void onPostSuccess5() {
    runOnUiThread(() -> {
      // The label passed the check. It is shown as the current serial, and the list is reloaded.
      lblSerialNo.setText(getString(R.string.serial_no) + " : " + mSerialNo);
      new BulkBreakJobSourceItemListRequest(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    });
  }

  private void onPostQuestion5(final String message) {
    // Answers a 409 from the label check. Yes clears mIgnoreFifo and rescans. No sets mIgnoreFifo
    // and keeps the scanned serial, so scale readings now post stock-outs for it.
    runOnUiThread(() -> new AlertDialog.Builder(this)
      .setIcon(R.drawable.inventory)
      .setTitle("F.I.F.O")
      .setMessage(message + " " + getString(R.string.do_you_want_to_scan_again))
      .setPositiveButton(getString(R.string.yes), (di, i) -> {
        mIgnoreFifo = false;
        PromptQrScanner();
      })
      .setNegativeButton(getString(R.string.no), (di, i) -> {
        mIgnoreFifo = true;
        lblSerialNo.setText(getString(R.string.serial_no) + " : " + mSerialNo);
      })
      .show());
  }

  private void onPostFailure5(final JsonErrorObject resObj) {
    runOnUiThread(() -> {
      String message = resObj != null ? resObj.message : null;
      Log.e(TAG, String.valueOf(message));
      DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.processing)+" "+getString(R.string.failed)+".\n"+message, Toast.LENGTH_SHORT);
      // Clearing the serial makes later readings show the scan-first message until a new label
      // passes, and the scanner opens again at once.
      mSerialNo = null;
      PromptQrScanner();
    });
  }

  private void onPostFailure5(final String errorMessage) {
    runOnUiThread(() -> {
      Log.e(TAG, String.valueOf(errorMessage));
      DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.processing)+" "+getString(R.string.failed)+".\n"+errorMessage, Toast.LENGTH_SHORT);
      // Exceptions follow the same path as error replies: the serial is cleared and the scanner
      // reopens.
      mSerialNo = null;
      PromptQrScanner();
    });
  }
}
