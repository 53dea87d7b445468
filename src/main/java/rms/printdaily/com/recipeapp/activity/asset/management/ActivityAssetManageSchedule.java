/*
 * Lets the user create, view, edit and delete one maintenance schedule of an asset through a REST
 * API. The launching Intent's "assetId" and "scheduleId" extras choose the mode: an empty
 * scheduleId means create, otherwise InitData loads the schedule and the menu also offers delete.
 * Save copies the form (date text, description, status spinner) into the m* fields, then one of
 * four AsyncTask inner classes sends them with the stored token and reports back through the
 * onPost* callbacks, which move to the UI thread. The date parts sit in static fields so the
 * static date picker fragment can read and write them, and each successful write ends in
 * GoBack(false).
 */
package rms.printdaily.com.recipeapp.activity.asset.management;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.common.eventbus.EventBus;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.CustomSpinnerAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.EventBusObject;
import rms.printdaily.com.recipeapp.object.JsonAssetMaintenanceSchedules;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;

public class ActivityAssetManageSchedule extends AppCompatActivity{

    /**
     * Calls HelperLocale.updateConfig on the new instance at construction time, before onCreate or
     * any other lifecycle callback runs.
     */
    public ActivityAssetManageSchedule() {
        HelperLocale.updateConfig(this);
    }

    private static final String TAG = "AssetManageSchedule";
    private static final int REQUEST_CODE = 1;
    /**
     * Static application context shared with the request tasks, which read it in their field
     * initializers to build HelperPrefs and the server URL; onPostFailure also uses it for its
     * toast.
     */
    private static Context context;

    /**
     * Static so ProductionDatePickerFragment, a static nested class, can seed the picker and store
     * the picked date. mMonth is kept 1-based (1 to 12), unlike Calendar and DatePicker, which
     * count months from 0.
     */
    static int mYear, mMonth, mDay;
    /**
     * The chosen date as yyyy-MM-dd text, static for the same reason; the create and update tasks
     * send it as the scheduleDate field.
     */
    static String mScheduleDate = "";
    /**
     * Both come from the Intent extras. mAssetId builds the create URL; mScheduleId builds the
     * load, update and delete URLs and decides the mode, where empty means create.
     */
    String mAssetId = "";
    String mScheduleId = "";
    /**
     * Snapshots of the form taken in Save (mStatus also follows the spinner), read by the request
     * tasks on their worker thread.
     */
    String mDescription = "";
    String mStatus = "";

    Button _datePicker;
    EditText _scheduleDate, _description;
    Spinner _ddStatus;

    /**
     * Saved by SetFullScreen; the visibility listener applies flags again each time the system
     * bars come back.
     */
    private int currentApiVersion;
    private int flags;

    /**
     * Status labels behind the spinner, one per spinner position; the same strings are sent as the
     * status field and matched against a loaded status.
     */
    List<String> statuses;

    /**
     * Kept so the delete item can be hidden in create mode.
     */
    MenuItem _menuDelete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.title_activity_asset_manage_schedule);
        // Starts as the application context. Each request task sets it to the application context
        // again when the task is constructed.
        context = getApplicationContext();
        // Order matters: SetFullScreen calls requestWindowFeature, which must come before
        // setContentView, and it inflates the layout that InitControls looks up; InitData then
        // needs those controls to exist.
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    public boolean dispatchTouchEvent( MotionEvent event ) {
        // Hides the soft keyboard when a touch lifts or moves outside the focused EditText, then
        // always hands the event to the superclass, so normal touch handling is unchanged.
        View v = getCurrentFocus();

        if ( v != null && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) && v instanceof EditText && !v.getClass().getName().startsWith( "android.webkit." ) ) {
            int scrcoords[] = new int[2];
            v.getLocationOnScreen(scrcoords);
            // Turns raw screen coordinates into the view's parent coordinates so they can be
            // compared with getLeft/getRight. Example: a view whose left edge is at screen x 100
            // and getLeft 20, touched at raw x 90, gives x = 90 + 20 - 100 = 10, which is less
            // than 20, so the touch is outside.
            float x = event.getRawX() + v.getLeft() - scrcoords[0];
            float y = event.getRawY() + v.getTop() - scrcoords[1];

            if (x < v.getLeft() || x > v.getRight() || y < v.getTop()|| y > v.getBottom())
                ((InputMethodManager) ActivityAssetManageSchedule.this.getSystemService( Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow((null == this.getWindow().getDecorView().getApplicationWindowToken() ? null : this.getWindow().getDecorView().getApplicationWindowToken() ), 0 );
        }

        boolean ret = super.dispatchTouchEvent(event);

        return ret;
    }






    /*USER INTERFACE*/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_asset_schedule_manage, menu);

        // Runs after onCreate, so mScheduleId has already been read from the Intent; a schedule
        // that is still being created has nothing to delete.
        _menuDelete = menu.findItem(R.id.action_delete);
        // Hide the delete menu if creating
        if (mScheduleId.equals("")) {
            _menuDelete.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save validates the form and then starts a create or an update. Delete first shows a
        // confirmation dialog, and only its Yes button starts the DELETE request. Every item still
        // passes through to the superclass.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_save) {
            Save();
        } else if (id == R.id.action_delete) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_delete)
                    .setTitle(getString(R.string.delete))
                    .setMessage(getString(R.string.do_you_want_to_delete_this_schedule))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Run Delete Request
                            new DeleteScheduleRequest(ActivityAssetManageSchedule.this).execute();
                        }
                    })
                    .setNegativeButton( getString(R.string.no), null)
                    .show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The back key and the toolbar arrow both leave as a discard, which returns
        // RESULT_CANCELED.
        GoBack(true);
    }

    private void SetFullScreen() {

        // The framework requires requestWindowFeature before setContentView, which is why the
        // layout is set here and not in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_asset_schedule_manage);

        this.currentApiVersion = Build.VERSION.SDK_INT;
        // Immersive full screen: hides the status and navigation bars while laying out content as
        // if they were absent, so the layout keeps its size when the bars reappear.
        this.flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        // These system UI flags need API 19 (KitKat) or later; older devices keep only the
        // window's FLAG_FULLSCREEN.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // When the bars are shown again, the FULLSCREEN bit is cleared in visibility,
                    // so the whole flag set is applied again to hide them.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) { // case for fullscreen
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });
        }
    }

    private void InitControls() {

        // Assign respective values to their controls
        _datePicker = findViewById(R.id.btn_schedule_date);
        _scheduleDate = findViewById(R.id.txt_schedule_date);
        _description = findViewById(R.id.txt_description);
        _ddStatus = findViewById(R.id.dd_status);

        // Set Toolbar as ActionBar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar, so these two
        // calls must stay in this order.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        // Prevent user editing manually
        _scheduleDate.setFocusable(false);
        // The date text field cannot take focus; this button opens the picker, and its onDateSet
        // writes the result back into the field.
        _datePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showScheduleDatePickerDialog(view);
            }
        });

        _ddStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keeps mStatus in step with the spinner; Save still reads the selected position
                // again before sending.
                mStatus = statuses.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        hideSoftKeyboard();
    }

    private void InitData() {

        // The Intent must carry both extras. An empty scheduleId selects create mode.
        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        mAssetId = b.getString("assetId");
        mScheduleId = b.getString("scheduleId");

        // Get Default Date, which is current date
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to keep mMonth 1-based; for example, 0
        // (January) is stored as 1.
        mMonth = c.get(Calendar.MONTH) + 1;
        mDay = c.get(Calendar.DAY_OF_MONTH);

        statuses = new ArrayList<>();

        // Differentiate between Create & Update
        if (!mScheduleId.equals("")) {
            setTitle(getString(R.string.update_schedule));

            statuses.add("Active");
            statuses.add("Overdue");
            statuses.add("Completed");

            // The adapter is built with the static application context set in onCreate.
            CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(context, statuses);
            _ddStatus.setAdapter(adapter);

            // Run Loading Request
            new LoadScheduleRequest(ActivityAssetManageSchedule.this).execute();
        } else {
            setTitle(getString(R.string.new_schedule));

            statuses.add("Active");

            CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(context, statuses);
            _ddStatus.setAdapter(adapter);

            // Set Default Scheduled Date
            mScheduleDate = String.valueOf(mYear) + "-" + String.format("%02d", Integer.parseInt(String.valueOf(mMonth))) + "-" + String.format("%02d", Integer.parseInt(String.valueOf(mDay)));
            _scheduleDate.setText(mScheduleDate);
        }
    }

    /**
     * Acts only when a view has focus, because hiding the keyboard needs that view's window token.
     */
    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) ActivityAssetManageSchedule.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void GoBack(Boolean isDiscard) {

        int resultCode;
        String sendString;

        // A discard returns RESULT_CANCELED with "SCHE_RESULT_0"; a completed create, update or
        // delete returns RESULT_OK with "SCHE_RESULT_1".
        if (isDiscard) {
            resultCode = RESULT_CANCELED;
            sendString = "SCHE_RESULT_0";
        } else {
            resultCode = RESULT_OK;
            sendString = "SCHE_RESULT_1";
        }

        // Posts the result string on an EventBus instance created at this point.
        new EventBus().post(new EventBusObject(sendString));

        // Sends back the Intent that started this activity, extras included, as the result data.
        // When the activity is embedded in a parent, the result is set on the parent.
        Intent returnIntent = getIntent();
        if (getParent() == null) {
            setResult(resultCode, returnIntent);
        } else {
            getParent().setResult(resultCode, returnIntent);
        }

        finish();
    }







    /*SAVING*/

    private void Save(){

        hideSoftKeyboard();

        // Stops before any request starts if either field is empty; Validate has already shown the
        // field errors.
        boolean validate = Validate();
        if (!validate) { return; }

        // Snapshot taken on the UI thread. The task started next reads these fields later, on its
        // worker thread.
        mScheduleDate =  _scheduleDate.getText().toString();
        mDescription = _description.getText().toString().trim();
        mStatus = statuses.get(_ddStatus.getSelectedItemPosition());

        // Mode check as in InitData: an empty mScheduleId POSTs a new schedule, and any other
        // value PUTs over the existing one.
        if (mScheduleId.equals("")) {
            new CreateScheduleRequest(ActivityAssetManageSchedule.this).execute();
        } else {
            new UpdateScheduleRequest(ActivityAssetManageSchedule.this).execute();
        }
    }

    private boolean Validate() {

        // Checks both fields instead of stopping at the first failure, so every empty input shows
        // its error at once; fields that pass have their errors cleared.
        String scheduleDate = _scheduleDate.getText().toString();
        String description = _description.getText().toString();

        boolean valid = true;

        // ScheduleDate is empty
        if (scheduleDate.isEmpty() || scheduleDate == "") {
            _scheduleDate.setError("Schedule Date is required.");
            valid = false;
        } else {
            _scheduleDate.setError(null);
        }

        // Description is empty
        if (description.isEmpty() || description == "") {
            _description.setError(getString(R.string.description_is_required));
            valid = false;
        } else {
            _description.setError(null);
        }

        return valid;
    }







    /*POP OUT*/

    public void showScheduleDatePickerDialog(View v) {
        // Shown through the platform fragment manager, matching the android.app.DialogFragment
        // base class.
        DialogFragment newFragment = new ProductionDatePickerFragment();
        newFragment.show(getFragmentManager(), "scheduleDatePicker");
    }

    /**
     * Static, so the framework can recreate it without an outer instance. For that reason it
     * reaches the form through getActivity() and shares the date through the outer class's static
     * fields.
     */
    @SuppressLint("ValidFragment")
    public static class ProductionDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), android.R.style.Theme_Holo_Light_Dialog, this, mYear, mMonth - 1, mDay);
            dialog.setTitle(getString(R.string.set_schedule_date));
            dialog.getDatePicker().setCalendarViewShown(false);

            return dialog;
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {

            // Finds the field by id in the hosting activity, because a static class cannot reach
            // the outer instance's _scheduleDate.
            EditText _scheduleDate = getActivity().findViewById(R.id.txt_schedule_date);
            mYear = year;
            // mMonth is kept 1-based, the picker reports 0-based months
            mMonth = month + 1;
            mDay = day;
            // Uses the same zero-padded yyyy-MM-dd layout as the default in InitData, so the field
            // always has one format no matter how the date was set.
            mScheduleDate = String.valueOf(year) + "-" + String.format("%02d", Integer.parseInt(String.valueOf(month + 1))) + "-" + String.format("%02d", Integer.parseInt(String.valueOf(day)));
            _scheduleDate.setText(mScheduleDate);
        }
    }








    /*API & REST*/

    // Assign Response Value to Object
    private void onPostSuccess(final JsonAssetMaintenanceSchedules resObj)
    {
        // Called from LoadScheduleRequest's worker thread, so every change to a view is posted to
        // the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {

                _scheduleDate.setText(resObj.scheduleDate);
                _description.setText(resObj.description);
                // Selects the spinner entry whose label equals the loaded status exactly. In
                // update mode statuses holds Active, Overdue and Completed.
                _ddStatus.setSelection(statuses.indexOf(resObj.status));

                mScheduleDate = resObj.scheduleDate;
                mStatus = resObj.status;

                // Format Year-Mon-Date
                if (mScheduleDate != null && !mScheduleDate.trim().equals("")) {
                    mYear = Integer.parseInt(mScheduleDate.substring(0, 4));
                    mMonth = Integer.parseInt(mScheduleDate.substring(5, 7));
                    mDay = Integer.parseInt(mScheduleDate.substring(8, 10));

                    _scheduleDate.setText(mScheduleDate.substring(0,4) + "-" + mScheduleDate.substring(5, 7) + "-" + mScheduleDate.substring(8, 10));
                }
            }
        });
    }

    private void onPostFailure(final String errorMessage)
    {
        // Any task can call this from its worker thread. It logs the message and shows it in a
        // long toast after the aborted text; a null message appears as "null".
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.operation_aborted) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostSuccess1()
    {
        // Runs after a successful create: shows a short toast, then GoBack(false) returns
        // RESULT_OK and closes the screen.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(ActivityAssetManageSchedule.this, getString(R.string.schedule_created_successfully), Toast.LENGTH_SHORT).show();
                GoBack(false);
            }
        });
    }

    private void onPostSuccess2()
    {
        // Runs after a successful update, with the same toast-then-close sequence as a create.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(ActivityAssetManageSchedule.this, getString(R.string.schedule_updated_successfully), Toast.LENGTH_SHORT).show();
                GoBack(false);
            }
        });
    }

    private void onPostSuccess3()
    {
        // Runs after a confirmed delete succeeds, with the same toast-then-close sequence.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(ActivityAssetManageSchedule.this, getString(R.string.schedule_deleted_successfully), Toast.LENGTH_SHORT).show();
                GoBack(false);
            }
        });
    }

    // Rest Request: Load Schedule
    private class LoadScheduleRequest extends AsyncTask<String, String, String> {

        /**
         * Field initializers run before the constructor body, so h and SERVER_URL use the static
         * context and mScheduleId as they are when the task is created.
         */
        HelperPrefs h = new HelperPrefs(context);

        public final String SERVER_URL = context.getString(R.string.apiURL) + "assetmaintenanceschedules/" + mScheduleId;
        /**
         * Read once for each task and sent as the Authorization header value, after the literal
         * prefix "basic ".
         */
        public final String TOKEN = h.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.loading_schedule_details)+ "...";
        private ProgressDialog dialog;

        public LoadScheduleRequest(Activity activity) {
            // ProgressDialog needs an Activity context rather than the application context stored
            // in onCreate. The static context keeps only the application context.
            context = activity.getApplicationContext();
            dialog = new ProgressDialog(activity);
        }

        /**
         * The dialog cannot be cancelled by the back key or an outside touch, so it stays up until
         * onPostExecute.
         */
        protected void onPreExecute() {
            // Initialize Progress Dialog properties
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        /**
         * Runs on the UI thread after doInBackground returns. It skips dismissing the dialog once
         * the activity is destroyed, because the dialog's window is gone by then.
         */
        protected void onPostExecute(final String result) {
            // Close progress dialog
            if (!isDestroyed() && dialog.isShowing()){
                dialog.dismiss();
            }
        }

        /**
         * The args are not used and the return value is always null. The outcome is reported by
         * calling onPostSuccess or onPostFailure from this worker thread.
         */
        protected String doInBackground(final String... args) {
            /* HttpClient - method */
            HttpClient client = new DefaultHttpClient();
            try {
                HttpGet post = new HttpGet(SERVER_URL);
                post.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse response = client.execute(post);

                HttpEntity httpEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream is = httpEntity.getContent();
                try {
                    InputStreamReader isReader = new InputStreamReader(is);

                    Gson gson = new GsonBuilder().create();
                    // Only status 200 counts as success, and then the body is parsed as a
                    // schedule. Any other status parses the body as an error object and reports
                    // its message field.
                    if (statusLine.getStatusCode() == 200){
                        JsonAssetMaintenanceSchedules res = gson.fromJson(isReader, JsonAssetMaintenanceSchedules.class);
                        if (res != null)
                            onPostSuccess(res);
                        else
                            onPostFailure("Empty response");
                    } else {
                        JsonErrorObject errObj = gson.fromJson(isReader, JsonErrorObject.class);
                        onPostFailure(errObj.message);
                    }
                } finally {
                    // The inner finally closes the body stream even when parsing throws, and the
                    // outer finally shuts down the client's connection manager on every path.
                    is.close();
                }
            } catch (Exception ex) {
                // Network, parsing and other exceptions from the block above all end here and are
                // reported by their message.
                onPostFailure(ex.getMessage());
            } finally {
                client.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    // Rest Request: Create Schedule
    private class CreateScheduleRequest extends AsyncTask<String, String, String> {

        HelperPrefs h = new HelperPrefs(context);

        /**
         * POSTs to the asset's path, which ties the new schedule to mAssetId. The task is built
         * after Save has filled the m* fields it sends.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "assetmaintenanceschedules/" + mAssetId;
        public final String TOKEN = h.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.creating_new_asset)+ "...";
        private ProgressDialog dialog;

        public CreateScheduleRequest(Activity activity) {
            context = activity.getApplicationContext();
            dialog = new ProgressDialog(activity);
        }

        protected void onPreExecute() {
            // Initialize Progress Dialog properties
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        protected void onPostExecute(final String result) {
            // Close progress dialog
            if (!isDestroyed() && dialog.isShowing()){
                dialog.dismiss();
            }
        }

        protected String doInBackground(final String... args) {
            /* HttpClient - method */
            HttpClient client = new DefaultHttpClient();
            try {
                HttpPost post = new HttpPost(SERVER_URL);
                post.setHeader("Authorization", "basic " + TOKEN);

                /* HttpPost - entity */
                List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
                nvps.add(new BasicNameValuePair("scheduleDate", mScheduleDate));
                nvps.add(new BasicNameValuePair("description", mDescription));
                nvps.add(new BasicNameValuePair("status", mStatus));

                // Sends date, description and status as a form-encoded body in UTF-8.
                post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

                /* Execute */
                HttpResponse response = client.execute(post);
                HttpEntity httpEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream is = httpEntity.getContent();
                InputStreamReader isReader = new InputStreamReader(is);

                Gson gson = new GsonBuilder().create();
                // On 200 the response body is not read, because success depends only on the status
                // code.
                if (statusLine.getStatusCode() == 200){
                    onPostSuccess1();
                } else {
                    JsonErrorObject errObj = gson.fromJson(isReader, JsonErrorObject.class);
                    onPostFailure(errObj.message);
                }
                is.close();
            } catch (Exception ex) {
                onPostFailure(ex.getMessage());
            } finally {
                client.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    // Rest Request: Update Schedule
    private class UpdateScheduleRequest extends AsyncTask<String, String, String> {

        HelperPrefs h = new HelperPrefs(context);

        /**
         * PUTs to the schedule's own path and also sends its id in the body, next to the edited
         * fields.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "assetmaintenanceschedules/" + mScheduleId;
        public final String TOKEN = h.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.creating_new_asset)+ "...";
        private ProgressDialog dialog;

        public UpdateScheduleRequest(Activity activity) {
            context = activity.getApplicationContext();
            dialog = new ProgressDialog(activity);
        }

        protected void onPreExecute() {
            // Initialize Progress Dialog properties
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        protected void onPostExecute(final String result) {
            // Close progress dialog
            if (!isDestroyed() && dialog.isShowing()){
                dialog.dismiss();
            }
        }

        protected String doInBackground(final String... args) {
            /* HttpClient - method */
            HttpClient client = new DefaultHttpClient();
            try {
                HttpPut post = new HttpPut(SERVER_URL);
                post.setHeader("Authorization", "basic " + TOKEN);

                /* HttpPut - entity */
                List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
                nvps.add(new BasicNameValuePair("id", mScheduleId));
                nvps.add(new BasicNameValuePair("scheduleDate", mScheduleDate));
                nvps.add(new BasicNameValuePair("description", mDescription));
                nvps.add(new BasicNameValuePair("status", mStatus));

                post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

                /* Execute */
                HttpResponse response = client.execute(post);
                HttpEntity httpEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream is = httpEntity.getContent();
                InputStreamReader isReader = new InputStreamReader(is);

                Gson gson = new GsonBuilder().create();
                // Same success test as create: a 200 status ends the screen, and any other status
                // reports the server's error message.
                if (statusLine.getStatusCode() == 200){
                    onPostSuccess2();
                } else {
                    JsonErrorObject errObj = gson.fromJson(isReader, JsonErrorObject.class);
                    onPostFailure(errObj.message);
                }
                is.close();
            } catch (Exception ex) {
                onPostFailure(ex.getMessage());
            } finally {
                client.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    // Rest Request: Delete Schedule
    private class DeleteScheduleRequest extends AsyncTask<String, String, String> {

        HelperPrefs h = new HelperPrefs(context);

        /**
         * Sends a DELETE to the schedule's path with no request body, after the user has confirmed
         * in the menu dialog.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "assetmaintenanceschedules/" + mScheduleId;
        public final String TOKEN = h.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.creating_new_asset)+ "...";
        private ProgressDialog dialog;

        public DeleteScheduleRequest(Activity activity) {
            context = activity.getApplicationContext();
            dialog = new ProgressDialog(activity);
        }

        protected void onPreExecute() {
            // Initialize Progress Dialog properties
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        protected void onPostExecute(final String result) {
            // Close progress dialog
            if (!isDestroyed() && dialog.isShowing()){
                dialog.dismiss();
            }
        }

        protected String doInBackground(final String... args) {
            /* HttpClient - method */
            HttpClient client = new DefaultHttpClient();
            try {
                HttpDelete post = new HttpDelete(SERVER_URL);
                post.setHeader("Authorization", "basic " + TOKEN);

                /* Execute */
                HttpResponse response = client.execute(post);
                HttpEntity httpEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream is = httpEntity.getContent();
                InputStreamReader isReader = new InputStreamReader(is);

                Gson gson = new GsonBuilder().create();
                // A 200 status means the schedule is gone, and the screen closes with RESULT_OK;
                // any other status reports the server's error message.
                if (statusLine.getStatusCode() == 200){
                    onPostSuccess3();
                } else {
                    JsonErrorObject errObj = gson.fromJson(isReader, JsonErrorObject.class);
                    onPostFailure(errObj.message);
                }
                is.close();
            } catch (Exception ex) {
                onPostFailure(ex.getMessage());
            } finally {
                client.getConnectionManager().shutdown();
            }
            return null;
        }
    }
}
