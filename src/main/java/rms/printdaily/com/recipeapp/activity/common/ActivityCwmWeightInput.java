/*
 * Lets the user confirm or enter two weights for one catch-weight item on a stock-out document,
 * then posts them to the server. onCreate reads the item and both quantities from the launching
 * intent; a quantity of zero or less makes that slot editable, typed in or summed from readings
 * returned by ActivityDigitalScaleScreen. The proceed menu item validates the editable slots and
 * runs StockOutRequest, whose callbacks come back on the UI thread. Status "100" closes the screen
 * with RESULT_OK, while "110", "111" and "112" ask whether to scan again, and answering No sets a
 * matching ignore flag and posts again. Any other status, error or failure unlocks the slots for
 * another try.
 */
package rms.printdaily.com.recipeapp.activity.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.ActivityDigitalScaleScreen;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonDigitalScaleItemObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonStockOutResult;
import rms.printdaily.com.recipeapp.utility.DialogUtils;
import rms.printdaily.com.recipeapp.utility.Utils;

public class ActivityCwmWeightInput extends AppCompatActivity {

    private static final String TAG = "CwmWeightInput";

    /**
     * Request codes double as slot numbers: onActivityResult uses them to pick which field and
     * reading list receive a scale result.
     */
    private static final int REQUEST_DIGITAL_SCALE_1 = 1;
    private static final int REQUEST_DIGITAL_SCALE_2 = 2;

    /**
     * Static so StockOutRequest field initialisers can read the API URL resource; set in onCreate,
     * so any task must be created after that.
     */
    private static Context context;

    Button _btnScale1 = null, _btnScale2 = null;
    TextView _lblItemCode = null, _lblItemName = null, _lblMessage = null, _lblInstruction1 = null, _lblInstruction2 = null,
             _lblUom1 = null, _lblUom2 = null;
    EditText _txtQty1 = null, _txtQty2 = null;

    /**
     * Scale readings per slot. They start empty, are replaced by each scale result and are sent
     * back when the scale screen is reopened, so earlier readings carry over.
     */
    List<JsonDigitalScaleItemObject> weightList1, weightList2;

    /**
     * Text and unit values from the launching intent; mQtyText1 and mQtyText2 are overwritten with
     * the field text during validation.
     */
    String mDocNo = "", mSerialNo = "", mMessage = "", mItemCode = "", mItemName = "", mQtyText1 = "", mUomId1 = "", mUomName1 = "", mQtyText2 = "",
            mUomId2 = "", mUomName2 = "";
    /**
     * The numbers actually posted. For a locked slot they stay as parsed from the intent; for an
     * editable slot validate replaces them.
     */
    Double mQty1 = 0.0, mQty2 = 0.0;
    /**
     * Sent as ignoreExp, ignoreFifo and ignoreTolerance. They come from the intent as "1" and are
     * set by No answers, and they are never reset, so later posts keep every earlier override.
     */
    boolean mIgnoreExp = false, mIgnoreFifo = false, mIgnoreTolerence = false;
    /**
     * True marks a slot as user-entered. Once true it stays true, because CheckQuantityFields
     * keeps the slot editable whenever the flag is already set.
     */
    Boolean mInputValid1 = false, mInputValid2 = false;

    private int currentApiVersion;
    private int flags;

    /**
     * Runs at construction, before onCreate, so the locale update is in place before any layout is
     * inflated.
     */
    public ActivityCwmWeightInput() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Holds the application context; every toast here goes through this field.
        ActivityCwmWeightInput.context = getApplicationContext();

        // Order matters: SetFullScreen sets the content view, InitControls then finds the views,
        // and InitData needs those views to show the extras.
        SetFullScreen();
        InitControls();
        InitData();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Starts at zero for each result, so the field shows the sum of the returned list only,
        // not the old value plus the new readings.
        Double totalWeight = 0.0;

        // A cancelled scale screen or missing data leaves both the field and the stored readings
        // unchanged.
        if (requestCode == REQUEST_DIGITAL_SCALE_1){
            if (resultCode == RESULT_OK){
                if (data != null){
                    Gson gson = new Gson();
                    // The returned list replaces the stored one. For example, readings 1.25 and
                    // 0.5 give 1.75, which is written with the pattern ###0.###.
                    weightList1 = Arrays.asList(gson.fromJson(data.getStringExtra("weightJson"), JsonDigitalScaleItemObject[].class));
                    for (JsonDigitalScaleItemObject obj : weightList1){
                        totalWeight = totalWeight + obj.weight;
                    }

                    _txtQty1.setText(HelperNumber.Formatter(totalWeight, "###0.###"));
                }
            }
        }
        else if (requestCode == REQUEST_DIGITAL_SCALE_2){
            if (resultCode == RESULT_OK){
                if (data != null){
                    Gson gson = new Gson();
                    weightList2 = Arrays.asList(gson.fromJson(data.getStringExtra("weightJson"), JsonDigitalScaleItemObject[].class));
                    for (JsonDigitalScaleItemObject obj : weightList2){
                        totalWeight = totalWeight + obj.weight;
                    }

                    _txtQty2.setText(HelperNumber.Formatter(totalWeight, "###0.###"));
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
        View v = getCurrentFocus();
        // Only reacts when an EditText has focus and the finger lifts or moves; web views are
        // excluded.
        if (v != null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) && v instanceof EditText && !v.getClass().getName().startsWith("android.webkit.")){
            int scrcoords[] = new int[2];
            v.getLocationOnScreen(scrcoords);
            // Converts the raw screen touch into the view's parent coordinates. With the view at
            // screen x 100 and left 20, a touch at raw x 90 gives x 10, which is left of 20 and so
            // outside.
            float x = ev.getRawX() + v.getLeft() - scrcoords[0];
            float y = ev.getRawY() + v.getTop() - scrcoords[1];
            // A touch outside the focused field hides the keyboard; the event is still passed on
            // below either way.
            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom())
                ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.getWindow().getDecorView().getApplicationWindowToken(), 0);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed(){
        // Back always discards: the caller gets RESULT_CANCELED.
        GoBack(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_cwm_input, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        // The proceed action is the only path that validates and posts.
        if (id == R.id.action_proceed) {
            Proceed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void SetFullScreen(){
        // The no-title feature has to be requested before setContentView, which is why the layout
        // is set here rather than in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_cwm_weight_input);

        currentApiVersion = Build.VERSION.SDK_INT;

        // Immersive flags hide the status and navigation bars while the layout stays sized as if
        // they were shown.
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {

            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // When the system clears the fullscreen bit, for example after the
                            // user reveals the bars, the same flags are reapplied to go back to
                            // immersive mode.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView.setSystemUiVisibility(flags);

                            }
                        }
                    });
        }


    }

    private void InitControls() {
        //setup action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The toolbar up arrow behaves like back and cancels.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoBack(true);
            }
        });

        setTitle("Catch-Weight Item");

        _lblItemCode = (TextView) findViewById(R.id.lbl_item_code);
        _lblItemName = (TextView) findViewById(R.id.lbl_item_name);
        _lblMessage = (TextView) findViewById(R.id.lbl_message);
        _lblInstruction1 = (TextView) findViewById(R.id.lbl_instruction_1);
        _lblInstruction2 = (TextView) findViewById(R.id.lbl_instruction_2);
        _btnScale1 = (Button) findViewById(R.id.btn_digital_scale_1);
        _btnScale2 = (Button) findViewById(R.id.btn_digital_scale_2);
        _txtQty1 = (EditText) findViewById(R.id.txt_quantity1);
        _lblUom1 = (TextView) findViewById(R.id.lbl_uom1);
        _txtQty2 = (EditText) findViewById(R.id.txt_quantity2);
        _lblUom2 = (TextView) findViewById(R.id.lbl_uom2);

        // Each button passes its own request code, which later routes the scale result to the
        // matching field.
        _btnScale1.setOnClickListener(view -> PromptDigitalScaleScreen(REQUEST_DIGITAL_SCALE_1));
        _btnScale2.setOnClickListener(view -> PromptDigitalScaleScreen(REQUEST_DIGITAL_SCALE_2));

    }

    private void InitData() {
        Bundle bun = getIntent().getExtras();
        // Every value comes from the launching intent's extras; the screen expects extras to be
        // present.
        mDocNo = bun.getString("docNo");
        mSerialNo = bun.getString("serialNo");
        mMessage = bun.getString("message");
        mItemCode = bun.getString("itemCode");
        mItemName = bun.getString("itemName");
        mQtyText1 = bun.getString("qty1");
        mUomId1 = bun.getString("uomId1");
        mUomName1 = bun.getString("uomName1");
        mQtyText2 = bun.getString("qty2");
        mUomId2 = bun.getString("uomId2");
        mUomName2 = bun.getString("uomName2");
        // Ignore flags arrive as strings, and only the exact text "1" turns one on; a missing
        // extra leaves it off.
        mIgnoreExp = "1".equals(bun.getString("ignoreExp"));
        mIgnoreFifo = "1".equals(bun.getString("ignoreFifo"));
        mIgnoreTolerence = "1".equals(bun.getString("ignoreTolerence"));

        _lblItemCode.setText(mItemCode);
        _lblItemName.setText(mItemName);
        _lblMessage.setText(mMessage);
        _lblUom1.setText(mUomName1);
        _lblUom2.setText(mUomName2);

        // Both quantities must be numeric text. A missing or non-numeric extra makes parseDouble
        // throw here, before the screen is set up.
        mQty1 = Double.parseDouble(mQtyText1);
        mQty2 = Double.parseDouble(mQtyText2);

        // Empty lists make the first scale screen launch send "[]" rather than null.
        weightList1 = new ArrayList<JsonDigitalScaleItemObject>();
        weightList2 = new ArrayList<JsonDigitalScaleItemObject>();

        // Runs with both input flags still false, so each slot's state depends only on its intent
        // quantity.
        CheckQuantityFields();

    }

    private void CheckQuantityFields(){
        // Example: qty1 "0" with unit "KG" makes slot 1 editable with the scale button shown,
        // while qty1 "2.5" locks it and displays "2.5".
        if (mQty1 <= 0 || mInputValid1){
            mInputValid1 = true;
            // Editable slots are emptied each time this runs, including after a failed post or a
            // Yes answer, so weights must be entered again; scale readings remain in the reading
            // lists.
            _txtQty1.setText("");
            _txtQty1.setEnabled(true);
            _btnScale1.setEnabled(true);
            _lblInstruction1.setVisibility(View.VISIBLE);
            // The scale button is only made visible for kilogram units; other units rely on
            // typing.
            if (mUomName1.equals("KG"))
                _btnScale1.setVisibility(View.VISIBLE);
        }
        else{
            mInputValid1 = false;
            // A locked slot shows the intent value in black and cannot change, so its intent
            // quantity is posted as is.
            _txtQty1.setEnabled(false);
            _txtQty1.setText(mQtyText1);
            _txtQty1.setTextColor(Color.BLACK);
            _lblInstruction1.setVisibility(View.GONE);
            _btnScale1.setVisibility(View.GONE);
        }

        if (mQty2 <= 0 || mInputValid2){
            mInputValid2 = true;
            _txtQty2.setText("");
            _txtQty2.setEnabled(true);
            _btnScale2.setEnabled(true);
            _lblInstruction2.setVisibility(View.VISIBLE);
            if (mUomName2.equals("KG"))
                _btnScale2.setVisibility(View.VISIBLE);
        }
        else{
            mInputValid2 = false;
            _txtQty2.setEnabled(false);
            _txtQty2.setText(mQtyText2);
            _txtQty2.setTextColor(Color.BLACK);
            _lblInstruction2.setVisibility(View.GONE);
            _btnScale2.setVisibility(View.GONE);
        }

    }

    /**
     * Inputs are locked before validating and posting. They are unlocked again only through
     * CheckQuantityFields, on validation or post failure, an unexpected status or a Yes answer.
     */
    private void Proceed(){
        // The keyboard is closed first so toasts and the progress dialog aren't hidden behind it.
        hideSoftKeyboard();

        _txtQty1.setEnabled(false);
        _txtQty2.setEnabled(false);
        _btnScale1.setEnabled(false);
        _btnScale2.setEnabled(false);

        if (!validate()){
            CheckQuantityFields();
        }
        else {
            // A new task per post, because an AsyncTask can only be executed once.
            final StockOutRequest objData = new StockOutRequest(this);
            objData.execute();
        }

    }

    private void GoBack(boolean isDiscard) {

        int resultCode;

        if (isDiscard)
            resultCode = RESULT_CANCELED;
        else
            resultCode = RESULT_OK;

        // When embedded in a parent activity, the result is set on the parent; either way the
        // launching intent is handed back unchanged.
        if (getParent() == null) {
            setResult(resultCode, getIntent());
        } else {
            getParent().setResult(resultCode, getIntent());
        }

        finish();

    }

    public boolean validate() {
        // Only editable slots are checked, and checking stops at the first failure, so slot 2
        // isn't examined while slot 1 is invalid.
        if (mInputValid1) {
            mQtyText1 = _txtQty1.getText().toString();
            if (mQtyText1.isEmpty() || (mQtyText1 == ""))
            {
                Toast.makeText(context, "Please enter the quantity first.", Toast.LENGTH_SHORT).show();
                _txtQty1.setError("Please enter a weight first.");
                return false;
            }
            else
            {
                try {
                    // Text that doesn't parse becomes 0.0, so "abc" is reported as not greater
                    // than zero rather than as malformed.
                    mQty1 = Double.parseDouble(mQtyText1);
                } catch (NumberFormatException e) {
                    mQty1 = 0.0;
                }

                // Zero and negative values such as "-2" are rejected; on success mQty1 holds the
                // number that will be posted.
                if (mQty1 <= 0)
                {
                    Toast.makeText(context, "Weight must be greater than zero.", Toast.LENGTH_SHORT).show();
                    _txtQty1.setError("Weight must be greater than zero.");
                    return false;
                }
                else
                {
                    // Clears an error left on the field by an earlier failed attempt.
                    _txtQty1.setError(null);
                }
            }
        }

        if (mInputValid2) {
            mQtyText2 = _txtQty2.getText().toString();
            if (mQtyText2.isEmpty() || (mQtyText2 == ""))
            {
                Toast.makeText(context, "Please enter the quantity first.", Toast.LENGTH_SHORT).show();
                _txtQty2.setError("Please enter a weight first.");
                return false;
            }
            else
            {
                try {
                    mQty2 = Double.parseDouble(mQtyText2);
                } catch (NumberFormatException e) {
                    mQty2 = 0.0;
                }

                if (mQty2 <= 0)
                {
                    Toast.makeText(context, "Weight must be greater than zero.", Toast.LENGTH_SHORT).show();
                    _txtQty2.setError("Weight must be greater than zero.");
                    return false;
                }
                else
                {
                    _txtQty2.setError(null);
                }
            }
        }

        return true;
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Without a focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void PromptDigitalScaleScreen(int slotNo) {
        Gson gson = new Gson();
        String weightJson = "";

        // Sends the slot's current readings, so the scale screen starts from what was weighed
        // before.
        if (slotNo == REQUEST_DIGITAL_SCALE_1)
            weightJson = gson.toJson(weightList1);
        else if (slotNo == REQUEST_DIGITAL_SCALE_2)
            weightJson = gson.toJson(weightList2);

        Intent intent = new Intent(this, ActivityDigitalScaleScreen.class);
        Bundle bundle = new Bundle();
        // The scale screen gets the document and serial numbers for its headers, and the readings
        // under weightJson, the key read back in onActivityResult.
        bundle.putString("title", mDocNo);
        bundle.putString("subtitle", mSerialNo);
        bundle.putString("weightJson", weightJson);
        intent.putExtras(bundle);
        startActivityForResult(intent, slotNo);

    }

    /**
     * Called from the background thread, hence runOnUiThread. Only "100" closes the screen with
     * RESULT_OK. "110", "111" and "112" ask a question, and any other code shows an error and
     * unlocks the inputs.
     */
    private void onPostSuccess(final JsonStockOutResult resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The server message is shown before GoBack closes the screen with RESULT_OK.
                if (resObj.statusCode.equals("100")) {
                    DialogUtils.toast(context, Utils.Message.SUCCESS, resObj.message, Toast.LENGTH_LONG);
                    GoBack(false);
                }
                else if (resObj.statusCode.equals("110")){
                    onPostQuestion_EXP(resObj.message);
                }
                else if (resObj.statusCode.equals("111")){
                    onPostQuestion_FIFO(resObj.message);
                }
                else if (resObj.statusCode.equals("112")){
                    onPostQuestion_TOLERENCE(resObj.message);
                }
                else {
                    // Unknown status codes show the server message, and the slots are unlocked for
                    // another attempt.
                    DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.unable_to_proceed) + ".\n" + resObj.message, Toast.LENGTH_LONG);
                    CheckQuantityFields();
                }

            }
        });
    }

    /**
     * "Yes" (scan again) closes the dialog and unlocks the inputs. "No" sets the ignore flag and
     * posts again with a
     * new task.
     */
    private void onPostQuestion_EXP(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Neither button sits behind a cancel handler; the choice decides whether to
                // re-enter weights or re-post.
                AlertDialog.Builder dlg = new AlertDialog.Builder(ActivityCwmWeightInput.this)
                        .setIcon(R.drawable.inventory)
                        .setTitle("EXPIRED ITEM")
                        .setMessage(message + " " + getString(R.string.do_you_want_to_scan_again))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                CheckQuantityFields();
                            }
                        })
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                // The same quantities are posted again with the expiry check
                                // overridden; earlier ignore flags are still sent.
                                mIgnoreExp = true;
                                final StockOutRequest objData = new StockOutRequest(ActivityCwmWeightInput.this);
                                objData.execute();
                            }
                        });
                dlg.show();
            }
        });
    }

    /**
     * Same flow as the expiry question: Yes unlocks the slots, and No sets the FIFO ignore flag
     * and posts again.
     */
    private void onPostQuestion_FIFO(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dlg = new AlertDialog.Builder(ActivityCwmWeightInput.this)
                        .setIcon(R.drawable.inventory)
                        .setTitle("F.I.F.O")
                        .setMessage(message + " " + getString(R.string.do_you_want_to_scan_again))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                CheckQuantityFields();
                            }
                        })
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                mIgnoreFifo = true;
                                final StockOutRequest objData = new StockOutRequest(ActivityCwmWeightInput.this);
                                objData.execute();
                            }
                        });
                dlg.show();
            }
        });
    }

    /**
     * Same flow again: No sets the tolerance ignore flag and re-posts the same quantities.
     */
    private void onPostQuestion_TOLERENCE(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dlg = new AlertDialog.Builder(ActivityCwmWeightInput.this)
                        .setIcon(R.drawable.inventory)
                        .setTitle("TOLERENCE EXCEEDED")
                        .setMessage(message + " " + getString(R.string.do_you_want_to_scan_again))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                CheckQuantityFields();
                            }
                        })
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                mIgnoreTolerence = true;
                                final StockOutRequest objData = new StockOutRequest(ActivityCwmWeightInput.this);
                                objData.execute();
                            }
                        });
                dlg.show();
            }
        });
    }

    private class StockOutRequest extends AsyncTask<String, String, String> {

        // Dialog
        private ProgressDialog dialog;
        /**
         * Field initialisers run when the task is constructed, so the URL and token are read at
         * that moment, on the UI thread.
         */
        public final String SERVER_URL = ActivityCwmWeightInput.context.getString(R.string.apiURL) + "stockmgmts/stockout";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.processing) + "...";

        StockOutRequest(ActivityCwmWeightInput thisView) {
            // ProgressDialog needs an activity context, so it is built from this activity.
            dialog = new ProgressDialog(thisView);

        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            // The dialog can't be cancelled, so the user can't act on the screen until
            // onPostExecute dismisses it.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            // Skips dismissal once the activity is destroyed, since the dialog's window belongs to
            // it.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... args) {

            HttpClient httpclient = new DefaultHttpClient();
            InputStream inStream = null;
            try {
                HttpPost post = new HttpPost(SERVER_URL);
                // Uses the token from preferences as read when the task was created.
                post.setHeader("Authorization", "basic " + TOKEN);
                post.setHeader("Content-Type", "application/json");

                //{ docNo: "1234567890", serialNo: "123456", parallel_quantity_1: 0, parallel_quantity_2: 10, ignoreExp: false, ignoreFifo: false, ignoreTolerance: false }
                String jsonRequest = "{ docNo: '" + mDocNo + "'"
                        + ", serialNo: '" + mSerialNo + "'"
                        + ", parallel_quantity_1: " + mQty1
                        + ", parallel_quantity_2: " + mQty2
                        + ", ignoreExp: " + (mIgnoreExp ? "true" : "false")
                        + ", ignoreFifo: " + (mIgnoreFifo ? "true" : "false")
                        + ", ignoreTolerance: " + (mIgnoreTolerence ? "true" : "false")
                        + "}";

                HttpEntity jsonEntity = new ByteArrayEntity(jsonRequest.getBytes("UTF8"));
                post.setEntity(jsonEntity);

                HttpResponse response = httpclient.execute(post);
                HttpEntity resEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                inStream = resEntity.getContent();

                InputStreamReader reader = new InputStreamReader(inStream);
                Gson gson = new GsonBuilder().create();

                // On status 200 the body is parsed as a stock-out result; an empty body gives null
                // and is reported as "Empty response".
                if (statusLine.getStatusCode() == 200) {
                    JsonStockOutResult result = gson.fromJson(reader, JsonStockOutResult.class);

                    if (result != null) onPostSuccess(result);
                    else onPostFailure("Empty response");
                } else {
                    // Any other status is parsed as an error object; the failure handler accepts a
                    // null object or message.
                    JsonErrorObject errorObj = gson.fromJson(reader, JsonErrorObject.class);

                    onPostFailure(errorObj);
                }

            } catch (Exception ex) {

                // Network and parsing exceptions land here, and the exception message may be null.
                onPostFailure(ex.getMessage());
            } finally {
                try {
                    // Close errors are ignored so the connection manager shutdown below still
                    // runs.
                    if (inStream != null)
                        inStream.close();
                } catch (Exception ignored) {
                }
                // Releases the connection whether or not the post succeeded.
                httpclient.getConnectionManager().shutdown();
            }

            return null;
        }

    }

    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A missing error object or message becomes empty text, so only the generic prefix
                // is shown.
                String message = (resObj != null && resObj.message != null) ? resObj.message : "";
                Log.e(TAG, message);
                DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.unable_to_proceed) + ".\n" + message, Toast.LENGTH_LONG);

                // Every failure path returns to the editable state, undoing the lock from Proceed.
                CheckQuantityFields();
            }
        });
    }

    private void onPostFailure(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // String.valueOf keeps Log.e from receiving null when the exception had no
                // message.
                Log.e(TAG, String.valueOf(errorMessage));
                DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.unable_to_proceed) + ".\n" + errorMessage, Toast.LENGTH_LONG);

                CheckQuantityFields();
            }
        });
    }

}
