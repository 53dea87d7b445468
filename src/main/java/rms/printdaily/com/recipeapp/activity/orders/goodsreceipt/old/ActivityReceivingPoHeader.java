/*
 * Collects the header of a goods receipt for one purchase order. The screen shows the supplier
 * name fetched from the server, takes the supplier's delivery order (D.O.) number and remarks, and
 * offers a storage location. onCreate sets up a full-screen layout, wires the controls, reads poId
 * and poNo from the intent, and starts a background GET of the order. The proceed action validates
 * the D.O. number, copies the inputs into fields and POSTs the number to a check endpoint. On HTTP
 * 200 it opens the item list screen, and when that returns RESULT_OK this screen also finishes
 * with RESULT_OK.
 */
package rms.printdaily.com.recipeapp.activity.orders.goodsreceipt.old;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.CustomSpinnerAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonPurchaseOrderObject;
import rms.printdaily.com.recipeapp.object.JsonStorageObject;

public class ActivityReceivingPoHeader extends AppCompatActivity {

    /**
     * Shared with the request tasks. onCreate sets it to the application context, and each request
     * constructor then replaces it with this activity so its ProgressDialog can be shown.
     */
    private static Context context;
    private static final String TAG = "ReceivingPoHeader";
    /**
     * Kept as fields because the system UI listener in SetFullScreen reapplies these same flags
     * later.
     */
    private int currentApiVersion;
    private int flags;

    TextView _supplierName = null;
    EditText _supplierDo = null;
    EditText _remarks = null;
    Spinner _storage = null;
    List<JsonStorageObject> storageList;

    /**
     * The m-fields carry the header values passed to the item list screen. mStorageId and
     * mStorageName change only when the spinner reports a selection, so they stay empty until one
     * arrives.
     */
    String mPoId = "";
    String mPoNo = "";
    String mSupplierDo = "";
    String mStorageId = "";
    String mStorageName = "";
    String mRemarks = "";

    /**
     * Matches the item list screen's result in onActivityResult.
     */
    private static final int REQUEST_CODE = 1;

    /**
     * Runs at construction, before onCreate and before any view exists.
     */
    public ActivityReceivingPoHeader() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: SetFullScreen calls setContentView, so InitControls can only find views
        // after it. InitData then needs the spinner and the context set here.
        context = getApplicationContext();
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    protected void onDestroy() {
        // A request task may have stored this activity in the static field. Resetting it stops the
        // field from keeping a destroyed activity.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the item list closes this screen. A cancelled item list leaves
        // the user here to edit the header.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, new Intent());
                finish();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View view = getCurrentFocus();
        // Hides the keyboard when a touch lands outside the focused EditText. The raw screen point
        // is shifted into the view's parent coordinates before comparing. Example: view on screen
        // at x 100 with left 20, touch at raw x 50, gives x = 50 + 20 - 100 = -30, which is below
        // 20 and counts as outside.
        if (view != null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) && view instanceof EditText && !view.getClass().getName().startsWith("android.webkit.")) {
            int scrcoords[] = new int[2];
            view.getLocationOnScreen(scrcoords);
            float x = ev.getRawX() + view.getLeft() - scrcoords[0];
            float y = ev.getRawY() + view.getTop() - scrcoords[1];
            if (x < view.getLeft() || x > view.getRight() || y < view.getTop() || y > view.getBottom())
                ((InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow((this.getWindow().getDecorView().getApplicationWindowToken()), 0);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        GoBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_receiving_po_header, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id)
        {
            // The proceed action runs validation and the D.O. number check rather than finishing
            // directly.
            case R.id.action_proceed : Proceed(); return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void SetFullScreen()
    {
        // requestWindowFeature has to run before setContentView, so the layout is inflated only
        // after the window flags are set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_receiving_po_header);

        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
        // The immersive flag exists only from KitKat on, so older devices keep just
        // FLAG_FULLSCREEN.
        if(currentApiVersion >= Build.VERSION_CODES.KITKAT)
        {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();

            decorView.setOnSystemUiVisibilityChangeListener
                    (
                        new View.OnSystemUiVisibilityChangeListener() {

                            @Override
                            public void onSystemUiVisibilityChange(int visibility)
                            {
                                // When the system shows the bars again, the fullscreen bit is
                                // cleared, and the full flag set is reapplied.
                                if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                                    decorView.setSystemUiVisibility(flags);
                            }
                        }
                    );
        }
    }

    private void InitControls()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Safe to dereference because setSupportActionBar has just installed the toolbar as the
        // action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(view -> GoBack());

        _supplierName = (TextView) findViewById(R.id.lbl_supplier_name);
        _supplierDo = (EditText) findViewById(R.id.txt_supplier_do);
        _remarks = (EditText) findViewById(R.id.txt_remarks);
        _storage = (Spinner) findViewById(R.id.dd_storage);
        _storage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
            {
                // The position indexes storageList directly. This works because the adapter's
                // items are built from the same list in the same order by getStorageList.
                JsonStorageObject obj = storageList.get(position);
                mStorageId = obj.id;
                mStorageName = obj.description;
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });
    }

    private void InitData()
    {
        Bundle bundle = getIntent().getExtras();
        // The caller must pass the extras; getExtras returning null would throw here. Both ids are
        // needed before any request is built.
        mPoId = bundle.getString("poId");
        mPoNo = bundle.getString("poNo");

        String title = "GRN: " + mPoNo;
        setTitle(title);

        //storage
        storageList = HelperPrefs.GetPrefStorages();
        // Built with the application context, because no request task has replaced the static
        // context yet.
        CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(context, getStorageList(storageList));
        _storage.setAdapter(adapter);

        //get purchase order
        new PurchaseOrderRequest(this).execute();
    }

    private void Proceed()
    {
        hideSoftKeyboard();

        // On failure the error is already set on the field, so the method just stops.
        if(validate() == false) return;

        // Copied into fields because the check task reads mSupplierDo on its worker thread, and
        // onPostSuccess1 forwards both values.
        mSupplierDo = _supplierDo.getText().toString();
        mRemarks = _remarks.getText().toString();

        //Check if D.O. Number already exists.
        new CheckDONumberRequest(this).execute();
    }

    private void GoBack()
    {
        // Any exit through back, the toolbar, or a failed order load reports RESULT_CANCELED to
        // the caller.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    public boolean validate()
    {
        boolean valid = true;
        String supplierDo = _supplierDo.getText().toString();
        // Only a truly empty string fails; a value of spaces passes validation.
        if(supplierDo.isEmpty() || supplierDo == "")
        {
            _supplierDo.setError("Supplier D.O. Number is required.");
            valid = false;
        }
        else
        {
            _supplierDo.setError(null);
        }
        return valid;
    }
    private void hideSoftKeyboard()
    {
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (this.getCurrentFocus() != null)
        {
            inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }
    }
    /**
     * Returns descriptions in list order so spinner positions line up with storageList indexes. An
     * empty list yields an empty spinner.
     */
    private ArrayList<String> getStorageList(List<JsonStorageObject> list)
    {
        ArrayList<String> descriptions = new ArrayList<>();
        for (int i = 0; i < list.size(); i++)
        {
            descriptions.add(list.get(i).description);
        }
        return descriptions;
    }

    private class PurchaseOrderRequest extends AsyncTask<String, String, String>
    {
        /**
         * Field initializers run on the UI thread when the task is constructed, before the
         * constructor body. mPoId must already be set from the intent.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "purchaseorders/" + mPoId;
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";
        private ProgressDialog dialog;

        PurchaseOrderRequest(ActivityReceivingPoHeader activity)
        {
            // Makes the static context this activity; the dialog needs an activity context to
            // show.
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute()
        {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result)
        {
            // Dismissing a dialog on a destroyed activity is skipped.
            if (!isDestroyed() && dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected String doInBackground(String... params)
        {
            HttpClient httpClient = new DefaultHttpClient();
            InputStream is = null;
            try
            {
                HttpGet post = new HttpGet(SERVER_URL);

                // The stored token is sent after the literal prefix "basic ".
                post.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(post);
                HttpEntity httpEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                is = httpEntity.getContent();
                InputStreamReader reader = new InputStreamReader(is);
                Gson gson = new GsonBuilder().create();
                // A 200 body is parsed as the order. Any other status is parsed as an error
                // object, whose message falls back to the status line when the server sends none.
                if(statusLine.getStatusCode() == HttpStatus.SC_OK) //200
                {
                    JsonPurchaseOrderObject resObj = gson.fromJson(reader, JsonPurchaseOrderObject.class);
                    if (resObj != null) onPostSuccess(resObj);
                    else onPostFailure("Empty response");
                }
                else
                {
                    JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                    if (resObj == null) resObj = new JsonErrorObject();
                    if (resObj.message == null) resObj.message = statusLine.toString();
                    onPostFailure(resObj);
                }
            }
            catch(Exception ex)
            {
                // Some exceptions carry no message, so toString is used to still give the user
                // some text.
                onPostFailure(ex.getMessage() != null ? ex.getMessage() : ex.toString());
            } finally {
                try {
                    if (is != null) is.close();
                } catch (IOException ignored) {
                }
                // Each task creates its own client, so its connection manager is shut down after
                // the single request.
                httpClient.getConnectionManager().shutdown();
            }
            // Results are delivered through the onPost helpers from this thread, not through
            // onPostExecute, which only closes the dialog.
            return null;
        }
    }

    /**
     * Called from doInBackground, so the view update is posted to the UI thread.
     */
    private void onPostSuccess(final JsonPurchaseOrderObject resObj)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                _supplierName.setText(resObj.supplierName);
            }
        });
    }
    private void onPostFailure(final JsonErrorObject resObj)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Log.e(TAG, String.valueOf(resObj.message));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + resObj.message, Toast.LENGTH_LONG).show();
                // A failed order load leaves the screen, since the header cannot be completed
                // without the order.
                GoBack();
            }
        });
    }
    private void onPostFailure(final String errorMessage)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Log.e(TAG, errorMessage);
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" +  errorMessage, Toast.LENGTH_LONG).show();
                GoBack();
            }
        });
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Check DO number
    /////////////////////////////////////////////////////////////////////////////////////////////////

    private class CheckDONumberRequest extends AsyncTask<String, String, String>
    {
        /**
         * Same request pattern as PurchaseOrderRequest, but it POSTs the D.O. number captured in
         * Proceed.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "receivings/check/donumber";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.validating_suppliers_do_no);
        private ProgressDialog dialog;

        CheckDONumberRequest(ActivityReceivingPoHeader activity)
        {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute()
        {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result)
        {
            if (!isDestroyed() && dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected String doInBackground(String... params)
        {
            HttpClient httpClient = new DefaultHttpClient();
            InputStream is = null;
            try
            {
                HttpPost post = new HttpPost(SERVER_URL);

                post.setHeader("Authorization", "basic " + TOKEN);
                post.setHeader("Content-Type", "application/json");

                //construct json string (escaped by Gson)
                JsonObject body = new JsonObject();
                // Produces a body like {"supplierDoNo":"DO-1"}, with any quotes or backslashes in
                // the input escaped by Gson.
                body.addProperty("supplierDoNo", mSupplierDo);
                String str = body.toString();

                // Sent as UTF-8 bytes so non-ASCII D.O. numbers reach the server intact.
                post.setEntity(new ByteArrayEntity(str.getBytes("UTF8")));
                HttpResponse response = httpClient.execute(post);
                HttpEntity httpEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                is = httpEntity.getContent();
                InputStreamReader reader = new InputStreamReader(is);
                Gson gson = new GsonBuilder().create();

                // Only the status is used on success; the body is not read. Every other status,
                // such as a 409, goes to the failure path with its message.
                if(statusLine.getStatusCode() == HttpStatus.SC_OK) //200
                {
                    //Value not required...

                    onPostSuccess1();
                }
                else
                {
                    JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                    if (resObj == null) resObj = new JsonErrorObject();
                    if (resObj.message == null) resObj.message = statusLine.toString();
                    onPostFailure1(resObj);
                }
            }
            catch(Exception ex)
            {
                onPostFailure1(ex.getMessage() != null ? ex.getMessage() : ex.toString());
            } finally {
                try {
                    if (is != null) is.close();
                } catch (IOException ignored) {
                }
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * Hands all six header values to the item list screen; storage values may be empty if no
     * selection event arrived.
     */
    private void onPostSuccess1()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = new Intent(ActivityReceivingPoHeader.this, ActivityReceivingPoItemList.class);

                Bundle bundle = new Bundle();
                bundle.putString("poId", mPoId);
                bundle.putString("poNo", mPoNo);
                bundle.putString("supplierDo", mSupplierDo);
                bundle.putString("storageId", mStorageId);
                bundle.putString("storageName", mStorageName);
                bundle.putString("remarks", mRemarks);

                intent.putExtras(bundle);
                // The outcome comes back in onActivityResult under REQUEST_CODE.
                startActivityForResult(intent, REQUEST_CODE);
            }
        });
    }
    /**
     * Unlike a failed order load, a failed check only shows a toast, leaving the user on this
     * screen to correct the number.
     */
    private void onPostFailure1(final JsonErrorObject resObj)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Log.e(TAG, String.valueOf(resObj.message));
                Toast.makeText(context, getString(R.string.unable_to_proceed) + "\n" + resObj.message, Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Handles exceptions from the check request the same way, keeping the screen open.
     */
    private void onPostFailure1(final String errorMessage)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Log.e(TAG, errorMessage);
                Toast.makeText(context, getString(R.string.unable_to_proceed) + "\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }
}
