/*
 * Drives sign-in for the app: a full-screen login form sends the username, password and device
 * messaging token, then turns the returned feature list into boolean preference flags. After
 * sign-in the user picks a company and branch, a step skipped when the account has exactly one
 * company with exactly one branch. A chain of background requests then runs strictly one after
 * another: branch login, units of measure, storages, debtors. Each step stores its result in
 * HelperPrefs and then starts the next. Every request reports through a handler that hops to the
 * UI thread; success moves forward, while failure shows a message and returns to the login or
 * company form. The last step opens ActivityMain and closes this screen, and HelperPrefs is the
 * shared state every step reads and writes.
 */
package rms.printdaily.com.recipeapp.activity;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.kiosk.obsolete.ActivityKioskMain;
import rms.printdaily.com.recipeapp.adapter.CustomSpinnerAdapter;
import rms.printdaily.com.recipeapp.helper.HelperApp;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperMisc;
import rms.printdaily.com.recipeapp.helper.HelperNetwork;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonDebtorObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonLoginFeatureObject;
import rms.printdaily.com.recipeapp.object.JsonLoginTokenObject;
import rms.printdaily.com.recipeapp.object.JsonPackageObject;
import rms.printdaily.com.recipeapp.object.JsonRecipeIngredientUomObject;
import rms.printdaily.com.recipeapp.object.JsonStorageObject;
import rms.printdaily.com.recipeapp.object.JsonTokenBranchObject;
import rms.printdaily.com.recipeapp.object.JsonTokenCompanyObject;
import rms.printdaily.com.recipeapp.service.NotificationActionReceiver;
import rms.printdaily.com.recipeapp.utility.DialogUtils;
import rms.printdaily.com.recipeapp.utility.Utils;

/**
 * Screen state is held in two LinearLayouts that are swapped: the login form and the
 * company/branch form. Hidden TextViews hold the ids and names picked in the spinners, so the
 * Proceed button can read them without indexing the lists again.
 */
public class ActivityLogin extends AppCompatActivity {

    private static final String TAG = "ActivityLogin";
    /**
     * Request codes for single-permission retries issued by showPermissionRequestDialog;
     * onRequestPermissionsResult matches on these to ask again for the same permission.
     */
    private static final int REQUEST_CODE_CAMERA = 101;
    private static final int REQUEST_CODE_LOCATION = 102;
    private static final int REQUEST_CODE_READSTORAGE = 103;
    private static final int REQUEST_CODE_WRITESTORAGE = 104;
    private static final int REQUEST_CODE_WRITESETTINGS = 105;
    /**
     * Used for the combined request in checkPermissions. onRequestPermissionsResult has no case
     * for 199, so those results reach the default branch and show no dialog.
     */
    private static final int REQUEST_CODE_MULTIPLE = 199;
    /**
     * Application context, set in onCreate and again in AuthenticateUserRequest's constructor;
     * static so the inner request classes and the callbacks can build strings and toasts with it.
     */
    private static Context context;
    /**
     * Instance created in onCreate; every read and write in this class goes through HelperPrefs'
     * static methods.
     */
    private static HelperPrefs helperPrefs;
    /**
     * Bound by ButterKnife.bind in onCreate and null until then; that call in turn needs the
     * layout that SetFullScreen inflates.
     */
    @BindView(R.id.txtUsername) EditText _username;
    @BindView(R.id.txtPassword) EditText _password;
    @BindView(R.id.btn_clear_username) ImageView _btnClearUsername;
    @BindView(R.id.btn_clear_password) ImageView _btnClearPassword;
    @BindView(R.id.btn_kiosk) Button _buttonKiosk;
    @BindView(R.id.btn_pn) Button _buttonPN;
    @BindView(R.id.btn_login) Button _buttonLogin;
    @BindView(R.id.btn_exit) Button _buttonExit;
    @BindView(R.id.btn_register) TextView _buttonRegister;
    @BindView(R.id.btn_reset_pwd) TextView _buttonResetPwd;
    @BindView(R.id.chk_remember_username) CheckBox _chkRemUsername;
    @BindView(R.id.login_form) LinearLayout _formLogin;
    @BindView(R.id.company_form) LinearLayout _formCompany;
    @BindView(R.id.btn_back) Button _buttonBack;
    @BindView(R.id.btn_proceed) Button _buttonNext;
    @BindView(R.id.dd_company) Spinner _companies;
    @BindView(R.id.dd_branch) Spinner _branches;
    /**
     * Hidden holders for the current spinner choice, filled by the spinner listeners and read by
     * the Proceed button.
     */
    @BindView(R.id.txt_company_id) TextView _companyId;
    @BindView(R.id.txt_company_name) TextView _companyName;
    @BindView(R.id.txt_branch_id) TextView _branchId;
    @BindView(R.id.txt_branch_name) TextView _branchName;

    /**
     * Both set in SetFullScreen; flags is read again by the visibility listener to reapply
     * immersive mode.
     */
    private int currentApiVersion;
    private int flags;

    /**
     * Runs when the activity object is created, before onCreate, so the locale configuration is
     * updated before any string resource is loaded.
     */
    public ActivityLogin() {
        HelperLocale.updateConfig(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_name);

        // Stored in the static field first so that later helpers, listeners and request classes
        // can use it.
        context = getApplicationContext();

        // Must run before ButterKnife.bind because it calls setContentView, and the
        // requestWindowFeature call inside it has to come before any content is set.
        SetFullScreen();

        helperPrefs = new HelperPrefs(context);

        // Bind resources
        ButterKnife.bind(this);

        // Starts an asynchronous token fetch. login() reads the stored result later, so a login
        // made before the fetch completes sends whatever FCM_INSTANCE_ID already held.
        GetFCMToken();

        // InitData may switch straight to the company form through showChangeBranch, so
        // InitControls must attach the spinner listeners before it runs.
        checkPermissions();
        CheckVersion();
        InitControls();
        InitData();

        showVersion();
    }

    /**
     * Hides the soft keyboard when a touch ends or moves outside the focused EditText. The event
     * is then passed on in every case, so hiding the keyboard never swallows the touch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View v = getCurrentFocus();
        if ( v != null &&
                (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) &&
                v instanceof EditText &&
                !v.getClass().getName().startsWith("android.webkit.") ) {
            int[] scrcoords = new int[2];
            v.getLocationOnScreen(scrcoords);
            // Converts the raw screen touch into the view's parent coordinates. Example: the view
            // at screen x 100 with left 20 and a touch at raw x 50 give x = 50 + 20 - 100 = -30,
            // which is left of 20, so the keyboard is hidden.
            float x = event.getRawX() + v.getLeft() - scrcoords[0];
            float y = event.getRawY() + v.getTop() - scrcoords[1];
            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) {
                ((InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow((this.getWindow().getDecorView().getApplicationWindowToken()), 0);
            }
        }

        return super.dispatchTouchEvent( event );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        // Each case asks again through showPermissionRequestDialog when the single result is
        // missing or denied. An empty grantResults array, which an interrupted request produces,
        // counts as denied. Granted results and unknown codes simply return.
        switch (requestCode) {
            case REQUEST_CODE_CAMERA: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    showPermissionRequestDialog("CAMERA", Manifest.permission.CAMERA, REQUEST_CODE_CAMERA);
                }
                return;
            }
            case REQUEST_CODE_LOCATION: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    showPermissionRequestDialog("LOCATION", Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_CODE_LOCATION);
                }
                return;
            }
            case REQUEST_CODE_READSTORAGE: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    showPermissionRequestDialog("READ EXTERNAL STORAGE", Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_CODE_READSTORAGE);
                }
                return;
            }
            case REQUEST_CODE_WRITESTORAGE: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    showPermissionRequestDialog("WRITE EXTERNAL STORAGE", Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_CODE_WRITESTORAGE);
                }
                return;
            }
            case REQUEST_CODE_WRITESETTINGS: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    showPermissionRequestDialog("WRITE SETTINGS", Manifest.permission.WRITE_SETTINGS, REQUEST_CODE_WRITESETTINGS);
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * Hides the title bar and status bar, inflates the layout, and from KitKat on enters immersive
     * mode, which also hides the navigation bar.
     */
    private void SetFullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login);

        currentApiVersion = Build.VERSION.SDK_INT;
        // The LAYOUT_* flags keep the layout size stable while bars come and go. HIDE_NAVIGATION
        // and FULLSCREEN hide the bars, and IMMERSIVE keeps them hidden during interaction until
        // the user swipes from an edge.
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // The immersive flags exist only from KitKat on; older releases keep just the window-level
        // FLAG_FULLSCREEN set above.
        if(currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            // When the system brings the bars back (the FULLSCREEN bit is cleared, for example
            // after an edge swipe), the same flags are applied again and the screen returns to
            // full screen.
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });
        }
    }

    /**
     * Fetches the Firebase instance token asynchronously and stores it under FCM_INSTANCE_ID. On
     * failure an empty string is stored, so login then sends an empty registrationToken instead of
     * an older value.
     */
    private void GetFCMToken() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            HelperPrefs.SetPref("FCM_INSTANCE_ID", "");
                            Log.w(TAG, "FCM Registration Failed", task.getException());
                            return;
                        }

                        // getResult is read only after the isSuccessful check, since it throws for
                        // a failed task.
                        String token = task.getResult().getToken();
                        HelperPrefs.SetPref("FCM_INSTANCE_ID", token);
                        Log.d(TAG, "FCM Registration Token received");
                    }
                });
    }

    /**
     * Skipped entirely when the show_kiosk resource is "1"; otherwise starts a HelperApp task with
     * this activity and the application context.
     */
    public void CheckVersion() {
        if (context.getString(R.string.show_kiosk).equals("1")) {
            return;
        }

        HelperApp helperApp = new HelperApp(this, context);
        helperApp.execute();
    }

    /**
     * When the activity is launched with a non-empty showChangeBranch extra, it jumps to the
     * company/branch step using the companies stored at the previous login. A missing extras
     * bundle or key makes the lookup throw, and the empty catch absorbs it, so a normal launch
     * falls through to restoring the remembered username.
     */
    public void InitData() {
        Bundle extras = this.getIntent().getExtras();
        try {
            String showChangeBranch = extras.getString("showChangeBranch");
            if (!showChangeBranch.equals("") && showChangeBranch != null) {
                showChangeBranch();
                return;
            }
        }
        catch (Exception ex) { }

        // Set remember username
        if (HelperPrefs.GetPrefBool("CHK_REM_USERNAME")) {
            // Prefills only when remembering is on; login() keeps REM_USERNAME in step with this
            // flag.
            String fields = HelperPrefs.GetPref("REM_USERNAME");
            _username.setText(fields);
            _chkRemUsername.setChecked(true);
        }
    }

    /**
     * Sets the hints, the kiosk button visibility and every listener. The listeners only write
     * preferences or start the flow; no network work happens here.
     */
    public void InitControls() {
        _username.setHint(R.string.username);
        _password.setHint(R.string.password);

        if (context.getString(R.string.show_kiosk).equals("1")) {
            _buttonKiosk.setVisibility(View.VISIBLE);
        }
        else {
            _buttonKiosk.setVisibility(View.GONE);
        }

        // Set listener for remember username
        _chkRemUsername.setOnCheckedChangeListener((buttonView,isChecked) -> HelperPrefs.SetPref("CHK_REM_USERNAME", isChecked));

        // Set listener for buttons
        _buttonKiosk.setOnClickListener((View view) -> showKiosk());

        _buttonPN.setOnClickListener((View view) -> showPN());

        _buttonLogin.setOnClickListener((View view) -> login());

        // Finishes the activity and then ends the process.
        _buttonExit.setOnClickListener((View view) -> {
            finish();
            System.exit(0);
        });

        // The register and reset-password screens open on top of this one, so returning from them
        // lands back here.
        _buttonRegister.setOnClickListener((View view) -> startActivity(new Intent(ActivityLogin.this, ActivitySignUp.class)));

        _buttonResetPwd.setOnClickListener((View view) -> startActivity(new Intent(ActivityLogin.this, ActivityResetPassword.class)));

        // Returns from the company form to an empty login form and re-enables the controls that
        // login() disabled, then restores the remembered username if that option is on.
        _buttonBack.setOnClickListener((View view) -> {
            _username.setText("");
            _password.setText("");

            _username.setEnabled(true);
            _password.setEnabled(true);
            _buttonLogin.setEnabled(true);
            _buttonExit.setEnabled(true);

            // Set remember username
            if (HelperPrefs.GetPrefBool("CHK_REM_USERNAME")) {
                String fields = HelperPrefs.GetPref("REM_USERNAME");
                _username.setText(fields);
                _chkRemUsername.setChecked(true);
            }

            _formLogin.setVisibility(View.VISIBLE);
            _formCompany.setVisibility(View.GONE);
        });

        // Saves the company and branch held in the hidden fields, which the spinner listeners
        // fill. It then hides the company form and starts the branch login with the token stored
        // at sign-in. The form reappears only if a later step fails.
        _buttonNext.setOnClickListener((View view) -> {
            _formCompany.setVisibility(View.GONE);
            HelperPrefs.SetPref("COMPANYID", _companyId.getText().toString());
            HelperPrefs.SetPref("BRANCHID", _branchId.getText().toString());
            HelperPrefs.SetPref("COMPANYNAME", _companyName.getText().toString());
            HelperPrefs.SetPref("BRANCHNAME", _branchName.getText().toString());
            String tokenId = HelperPrefs.GetPref("TOKEN");
            new NotifyBranchTokenRequest().execute(tokenId, _branchId.getText().toString());
        });

        // Enter on a hardware keyboard or the IME Done action submits the form. Returning false
        // leaves the event unconsumed, so default handling still runs.
        _password.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                login();
            }
            return false;
        });

        // Looks up the company by position in the stored company list, which matches the spinner
        // because getCompanyList builds the names in the same order. It stores that company's
        // branches so the branch listener can index them, then refills the branch spinner.
        _companies.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                JsonTokenCompanyObject item = HelperPrefs.GetPrefCompanies().get(pos);
                _companyId.setText(item.id);
                _companyName.setText(item.name);

                HelperPrefs.SetPrefBranches(item.branches);
                CustomSpinnerAdapter customAdapter = new CustomSpinnerAdapter(context, getBranchList(item.branches));
                _branches.setAdapter(customAdapter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        _branches.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Reads the branch by position from the branch list the company listener saved, so
                // a company has to be chosen before a branch can be read.
                JsonTokenBranchObject item = HelperPrefs.GetPrefBranches().get(pos);
                _branchId.setText(item.id);
                _branchName.setText(item.name);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Shows the clear button only while the field holds text; the password field below follows
        // the same pattern.
        _username.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0) {
                    _btnClearUsername.setVisibility(View.VISIBLE);
                }
                else {
                    _btnClearUsername.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) { }
        });

        _password.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0) {
                    _btnClearPassword.setVisibility(View.VISIBLE);
                }
                else {
                    _btnClearPassword.setVisibility(View.GONE);
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) { }
        });

        // Clearing the text also fires the watcher, which hides the clear button again.
        _btnClearUsername.setOnClickListener((View view) -> _username.setText(""));

        _btnClearPassword.setOnClickListener((View view) -> _password.setText(""));
    }

    /**
     * Joins the localized version label and HelperApp.GetAppVersion() with a single space.
     */
    public void showVersion() {
        HelperApp helperApp = new HelperApp(this, context);
        String appVersion = helperApp.GetAppVersion();
        TextView textVersion = (TextView) findViewById(R.id.label_version);
        textVersion.setText(getString(R.string.version) + " " + appVersion);
    }

    /**
     * Opens the kiosk screen and finishes this one, so Back does not return to login.
     */
    public void showKiosk() {
        startActivity(new Intent(this, ActivityKioskMain.class));
        finish();
    }

    /**
     * Posts a local test notification with a mute action. The random id serves as both the
     * notification id and the PendingIntent request code, so each notification gets its own
     * broadcast intent carrying that id to NotificationActionReceiver.
     */
    public void showPN() {

        int notificationId = HelperMisc.GetRandomNumber();
        Bitmap bitmapLargeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_warning);
        Bitmap bitmapIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file_info);
        Uri alarm = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/raw/siren");
        Uri alarm2 = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/raw/modulealert");

        Intent intentMute = new Intent(context, NotificationActionReceiver.class);
        intentMute.putExtra("notificationId", notificationId);
        intentMute.putExtra("action", "MUTE");
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so a
        // reused request code still carries the current id and action.
        PendingIntent pendingMute = PendingIntent.getBroadcast(context, notificationId, intentMute, PendingIntent.FLAG_UPDATE_CURRENT );

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // The builder's sound, vibration, lights and priority take effect below Android O; from O
        // on, the channel created below governs them. The vibration pattern alternates wait and
        // vibrate times in milliseconds, starting with a 1000 ms wait, and the red light blinks
        // 300 ms on and 1000 ms off.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "channel000002")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ic_warning)
                .setLargeIcon(bitmapLargeIcon)
                .setAutoCancel(true)
                .setContentTitle("TEST PUSH NOTIFICATION")
                .setContentText("LOREM IPSUM DOLAR SIT")
                .setGroup("group000002")
                .setSound(alarm)
                .setVibrate(new long[] {1000, 1000, 1000, 1000, 1000})
                .setLights(Color.RED, 300, 1000)
                .addAction(R.drawable.volume_off, "Manage Notification", pendingMute)
                .setStyle(new NotificationCompat.BigTextStyle().bigText("LOREM IPSUM DOLAR SIT"));

        // On O and later, every existing channel of the app is deleted, along with its group if it
        // has one, before channel000002 is created again. This happens on each press of the test
        // button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(mNotificationManager!=null) {
                List<NotificationChannel> list = mNotificationManager.getNotificationChannels();
                // The null check on list sits in the loop condition, so a null list ends the loop
                // before any index is read.
                for(int i=0; list!=null && i<list.size(); i++){
                    mNotificationManager.deleteNotificationChannel(list.get(i).getId());
                    if(list.get(i).getGroup()!=null) mNotificationManager.deleteNotificationChannelGroup(list.get(i).getGroup());
                }
            }

            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            // High importance lets the notification sound and pop up; the sound and vibration of a
            // channel cannot be changed by the app once the channel exists.
            NotificationChannel mChannel = new NotificationChannel("channel000002", "channel000002", NotificationManager.IMPORTANCE_HIGH);
            mChannel.setLightColor(Color.RED);
            mChannel.enableLights(true);
            mChannel.setVibrationPattern(new long[] {1000, 1000, 1000, 1000, 1000});
            mChannel.enableVibration(true);
            mChannel.setSound(alarm, attributes);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        // Posted on channel000002, which the builder named, under the same random id the mute
        // intent carries.
        mNotificationManager.notify(notificationId, mBuilder.build());
    }

    /**
     * Fills the company spinner from the stored companies. When there is exactly one company with
     * exactly one branch, it stores that pair and starts the branch login straight away. Otherwise
     * it hides the login form and shows the company form for a manual choice. Example: one company
     * with two branches shows the form; one company with one branch does not.
     */
    public void showChangeBranch() {
        List<JsonTokenCompanyObject> jsonTokenCompanies = HelperPrefs.GetPrefCompanies();
        // Reuses the session token stored at the last successful login.
        String tokenId = HelperPrefs.GetPref("TOKEN");

        CustomSpinnerAdapter customAdapter = new CustomSpinnerAdapter(context, getCompanyList(jsonTokenCompanies));
        _companies.setAdapter(customAdapter);

        if (jsonTokenCompanies.size() == 1) {
            JsonTokenCompanyObject tokenCompany = jsonTokenCompanies.get(0);
            if (tokenCompany.branches.size() == 1) {
                JsonTokenBranchObject tokenBranch = tokenCompany.branches.get(0);
                HelperPrefs.SetPref("COMPANYID", tokenCompany.id);
                HelperPrefs.SetPref("COMPANYNAME", tokenCompany.name);
                HelperPrefs.SetPref("BRANCHID", tokenBranch.id);
                HelperPrefs.SetPref("BRANCHNAME", tokenBranch.name);
                new NotifyBranchTokenRequest().execute(tokenId, tokenBranch.id);
                return;
            }
        }

        _formLogin.setVisibility(View.GONE);
        _formCompany.setVisibility(View.VISIBLE);
    }

    /**
     * Validates, checks connectivity, hides the keyboard, locks the form, updates the remembered
     * username and starts AuthenticateUserRequest. The form stays locked until onPostSuccess moves
     * on or a failure handler unlocks it.
     */
    public void login() {
        if (!validate()) {
            return;
        }

        HelperNetwork helperNetwork = new HelperNetwork(this);
        if (!helperNetwork.IsConnected()) {
            Toast.makeText(context, "Internet connection is not available.", Toast.LENGTH_LONG).show();
            return;
        }

        // Hide keyboard
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Locked so a second tap cannot start another request while one is running. Both login
        // failure handlers and the no-access path in onPostSuccess unlock these same five
        // controls.
        _username.setEnabled(false);
        _password.setEnabled(false);
        _buttonLogin.setEnabled(false);
        _buttonExit.setEnabled(false);
        _buttonRegister.setEnabled(false);

        String userToken = HelperPrefs.GetPref("FCM_INSTANCE_ID");
        String userId = _username.getText().toString();
        String userPwd = _password.getText().toString();

        // Stores the typed username when remembering is on and clears any saved one otherwise, so
        // InitData and the Back button see the current choice.
        if (HelperPrefs.GetPrefBool("CHK_REM_USERNAME")) {
            HelperPrefs.SetPref("REM_USERNAME", userId);
        }
        else {
            HelperPrefs.ClearPref("REM_USERNAME");
        }

        // The arguments are positional: loginId, password and registrationToken, read as arg0[0],
        // arg0[1] and arg0[2] in doInBackground.
        new AuthenticateUserRequest(this).execute(userId, userPwd, userToken);

    }

    /**
     * Check Permission
     */
    public void checkPermissions() {
        // Runs only when SDK_INT is above 21, that is API 22 and up; older releases get no runtime
        // request here.
        if (Build.VERSION.SDK_INT > 21) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS}, REQUEST_CODE_MULTIPLE);
        }
    }

    /**
     * Builds a dialog that cannot be cancelled. Yes repeats the request for the single permission
     * under the given code, which leads back to onRequestPermissionsResult; No finishes the
     * activity. A user who keeps refusing therefore goes back and forth between the system prompt
     * and this dialog until choosing No.
     */
    public void showPermissionRequestDialog(String permissionName, final String manifestType, final int requestCode) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setIcon(R.drawable.ic_security_black_24dp);
        alertDialog.setCancelable(false);
        alertDialog.setTitle(permissionName);
        alertDialog.setMessage(permissionName + " access permission is required. Try again?");
        alertDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(ActivityLogin.this, new String[]{manifestType}, requestCode);
            }
        });
        alertDialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alertDialog.show();
    }

    /**
     * Checks both fields before returning, so both error markers can show at once, and
     * setError(null) clears a marker left from an earlier attempt. The text is not trimmed, so a
     * username made only of spaces passes.
     */
    public boolean validate() {
        boolean valid = true;

        String username = _username.getText().toString();
        String password = _password.getText().toString();

        if (username.isEmpty() || username == "") {
            _username.setError("Username is required.");
            valid = false;
        }
        else {
            _username.setError(null);
        }

        if (password.isEmpty()) {
            _password.setError("Password is required.");
            valid = false;
        }
        else {
            _password.setError(null);
        }

        return valid;
    }

    /**
     * Returns the names in list order, so spinner positions index straight back into the same
     * company list; that order must stay unchanged.
     */
    private ArrayList<String> getCompanyList(List<JsonTokenCompanyObject> jsonTokenCompanies) {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < jsonTokenCompanies.size(); i++) {
            list.add(jsonTokenCompanies.get(i).name);
        }
        return list;
    }

    /**
     * Returns the branch names in list order, for the same position-based lookup in the branch
     * listener.
     */
    private ArrayList<String> getBranchList(List<JsonTokenBranchObject> jsonTokenBranches) {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < jsonTokenBranches.size(); i++) {
            list.add(jsonTokenBranches.get(i).name);
        }
        return list;
    }

    /**
     * Back is ignored on this screen; the only ways out are the Exit button or moving on after
     * login.
     */
    @Override
    public void onBackPressed() {
        return;
    }

    /**
     * Called from the background thread with the parsed login response, while the body runs on the
     * UI thread. It rebuilds every feature flag from scratch and refuses the login if no feature
     * group was granted. Otherwise it stores the session and moves on to company/branch selection.
     */
    private void onPostSuccess(final JsonLoginTokenObject resObj) {
        runOnUiThread( () -> {
            // Disable all features
            HelperPrefs.SetPref("IMS", false);
            HelperPrefs.SetPref("IMSEZYSITE", false);
            HelperPrefs.SetPref("IMSEZYMAP", false);
            HelperPrefs.SetPref("DURIANOPS", false);
            HelperPrefs.SetPref("DURIANOPSCOLLECTION", false);
            HelperPrefs.SetPref("DURIANOPSCOMBIWEIGHING", false);
            HelperPrefs.SetPref("DURIANOPSCOMBIWEIGHING_QUEUEVIEW", false);
            HelperPrefs.SetPref("DURIANOPSCOMBIWEIGHING_SORTERVIEW", false);
            HelperPrefs.SetPref("ROBOTKIOSKORDERMGMT", false);
            HelperPrefs.SetPref("ROBOTKIOSKORDERSCREEN", false);
            HelperPrefs.SetPref("POSSYSTEM", false);
            HelperPrefs.SetPref("CONFMGMT", false);
            HelperPrefs.SetPref("_SALESORDER", false);
            HelperPrefs.SetPref("DELIVERYORDER", false);
            HelperPrefs.SetPref("DELIVERYORDERTPTR", false);
            HelperPrefs.SetPref("DELIVERYORDERQM", false);
            HelperPrefs.SetPref("DELIVERYORDERAPPROVE", false);
            HelperPrefs.SetPref("RMINVENTORYREAD", false);
            HelperPrefs.SetPref("RMINVENTORYWRITE", false);
            HelperPrefs.SetPref("FGINVENTORYREAD", false);
            HelperPrefs.SetPref("FGINVENTORYWRITE", false);
            HelperPrefs.SetPref("SEMIFGINVENTORYREAD", false);
            HelperPrefs.SetPref("SEMIFGINVENTORYWRITE", false);
            HelperPrefs.SetPref("RMSTOCKCOUNTREAD", false);
            HelperPrefs.SetPref("FGSTOCKCOUNTREAD", false);
            HelperPrefs.SetPref("SEMIFGSTOCKCOUNTREAD", false);
            HelperPrefs.SetPref("PRODJOBREAD", false);
            HelperPrefs.SetPref("PRODJOBWRITE", false);
            HelperPrefs.SetPref("PRODDASHBOARDREAD", false);
            HelperPrefs.SetPref("BULKBREAKREAD", false);
            HelperPrefs.SetPref("BULKBREAKWRITE", false);
            HelperPrefs.SetPref("RECVREAD", false);
            HelperPrefs.SetPref("RECVWRITE", false);
            HelperPrefs.SetPref("RMLABELREAD", false);
            HelperPrefs.SetPref("RMLABELWRITE", false);
            HelperPrefs.SetPref("FGLABELREAD", false);
            HelperPrefs.SetPref("FGLABELWRITE", false);
            HelperPrefs.SetPref("SEMIFGLABELREAD", false);
            HelperPrefs.SetPref("SEMIFGLABELWRITE", false);
            HelperPrefs.SetPref("AFTERSALES", false);
            HelperPrefs.SetPref("SERVICEWORKORDER", false);
            HelperPrefs.SetPref("SERVICEWARRANTY", false);
            HelperPrefs.SetPref("SERVICECASEMGMT", false);
            HelperPrefs.SetPref("ASSETMGMTREAD", false);
            HelperPrefs.SetPref("ASSETMGMTWRITE", false);
            HelperPrefs.SetPref("CATEGORYMANAGEREAD", false);
            HelperPrefs.SetPref("CATEGORYMANAGEWRITE", false);
            HelperPrefs.SetPref("CATEGORYMANAGEDELETE", false);
            HelperPrefs.SetPref("RECIPEMANAGEREAD", false);
            HelperPrefs.SetPref("RECIPEMANAGEWRITE", false);
            HelperPrefs.SetPref("RECIPEMANAGEAPPROVE", false);
            HelperPrefs.SetPref("RECIPEMANAGEDELETE", false);
            HelperPrefs.SetPref("RECIPECARDREAD", false);
            HelperPrefs.SetPref("SOPCATEGORYMANAGEREAD", false);
            HelperPrefs.SetPref("SOPCATEGORYMANAGEWRITE", false);
            HelperPrefs.SetPref("SOPCATEGORYMANAGEDELETE", false);
            HelperPrefs.SetPref("SOPMANAGEREAD", false);
            HelperPrefs.SetPref("SOPMANAGEWRITE", false);
            HelperPrefs.SetPref("SOPMANAGEAPPROVE", false);
            HelperPrefs.SetPref("SOPMANAGEDELETE", false);
            HelperPrefs.SetPref("SOPCARDREAD", false);
            HelperPrefs.SetPref("ITEMMAINTREAD", false);
            HelperPrefs.SetPref("ITEMMAINTWRITE", false);
            HelperPrefs.SetPref("OUTLETOPS", false);
            HelperPrefs.SetPref("STOCKREQUESTREAD", false);
            HelperPrefs.SetPref("STOCKREQUESTWRITE", false);
            HelperPrefs.SetPref("STOCKRECEIPTREAD", false);
            HelperPrefs.SetPref("STOCKRECEIPTWRITE", false);
            HelperPrefs.SetPref("GRNQUICKMODE", false);
            HelperPrefs.SetPref("SEMIFGMAINTREAD", false);
            HelperPrefs.SetPref("SEMIFGMAINTWRITE", false);

            // One flag per feature group. A group counts as granted when any of its features has
            // canAccess, even if canRead is false; outlet ops, below, is the exception.
            boolean jobAccess = false;
            boolean salesAccess = false;
            boolean fgInventoryAccess = false;
            boolean rmInventoryAccess = false;
            boolean semiFgInventoryAccess = false;
            boolean labelAccess = false;
            boolean assetAccess = false;
            boolean durianAccess = false;
            boolean catMgmtAccess = false;
            boolean recipeMgmtAccess = false;
            boolean deliveryAccess = false;
            boolean recipeCardAccess = false;
            boolean sopCatMgmtAccess = false;
            boolean sopMgmtAccess = false;
            boolean sopCardAccess = false;
            boolean serviceAccess = false;
            boolean robotKioskAccess = false;
            boolean imsAccess = false;
            boolean posAccess = false;
            boolean confAccess = false;
            boolean outletOpsAccess = false;

            // Each feature is compared against every featureState below. The per-feature prefs
            // take canRead, canUpdate, canApprove or canDelete only when canAccess is true, and
            // otherwise stay false from the reset.
            for(JsonLoginFeatureObject feature : resObj.features) {
                if ((feature.featureState.equals("iotdashboard.ezysite") && feature.canAccess)
                        || (feature.featureState.equals("iotdashboard.ezymap") && feature.canAccess)) {
                    // IMS is the OR of canRead over both dashboard entries, in either order.
                    // Example: ezysite with canRead false stores false, then ezymap with canRead
                    // true stores true || false = true. The reset above makes the first OR start
                    // from false.
                    HelperPrefs.SetPref("IMS", feature.canRead || HelperPrefs.GetPrefBool("IMS"));
                    imsAccess = true;
                }

                if (feature.featureState.equals("iotdashboard.ezysite") && feature.canAccess) {
                    HelperPrefs.SetPref("IMSEZYSITE", feature.canRead);
                }

                if (feature.featureState.equals("iotdashboard.ezymap") && feature.canAccess) {
                    HelperPrefs.SetPref("IMSEZYMAP", feature.canRead);
                }

                if (feature.featureState.equals("durianops") && feature.canAccess) {
                    HelperPrefs.SetPref("DURIANOPS", feature.canRead);
                    durianAccess = true;
                }

                if (feature.featureState.equals("durianops.collectdurian") && feature.canAccess) {
                    HelperPrefs.SetPref("DURIANOPSCOLLECTION", feature.canRead);
                    durianAccess = true;
                }

                if (feature.featureState.equals("durianops.combiweighing") && feature.canAccess) {
                    HelperPrefs.SetPref("DURIANOPSCOMBIWEIGHING", feature.canRead);
                    durianAccess = true;
                }

                if (feature.featureState.equals("durianops.combiweighingqueueview") && feature.canAccess) {
                    HelperPrefs.SetPref("DURIANOPSCOMBIWEIGHING_QUEUEVIEW", feature.canRead);
                    durianAccess = true;
                }

                if (feature.featureState.equals("durianops.combiweighingsorterview") && feature.canAccess) {
                    HelperPrefs.SetPref("DURIANOPSCOMBIWEIGHING_SORTERVIEW", feature.canRead);
                    durianAccess = true;
                }

                if (feature.featureState.equals("robotkiosk.ordermanagement") && feature.canAccess) {
                    HelperPrefs.SetPref("ROBOTKIOSKORDERMGMT", feature.canRead);
                    robotKioskAccess = true;
                }

                if (feature.featureState.equals("robotkiosk.orderscreen") && feature.canAccess) {
                    HelperPrefs.SetPref("ROBOTKIOSKORDERSCREEN", feature.canRead);
                    robotKioskAccess = true;
                }

                if (feature.featureState.equals("pos.orders") && feature.canAccess) {
                    HelperPrefs.SetPref("POSSYSTEM", feature.canRead);
                    posAccess = true;
                }

                if (feature.featureState.equals("conference") && feature.canAccess) {
                    HelperPrefs.SetPref("CONFMGMT", feature.canRead);
                    confAccess = true;
                }

                if (feature.featureState.equals("salesorders.list") && feature.canAccess) {
                    HelperPrefs.SetPref("_SALESORDER", feature.canRead);
                    salesAccess = true;
                }

                // Receiving entries count toward the sales group rather than a group of their own.
                if (feature.featureState.equals("receivings.grnlist") && feature.canAccess) {
                    HelperPrefs.SetPref("RECVREAD", feature.canRead);
                    HelperPrefs.SetPref("RECVWRITE", feature.canUpdate);
                    salesAccess = true;
                }

                if (feature.featureState.equals("receivings.quickmode") && feature.canAccess) {
                    HelperPrefs.SetPref("GRNQUICKMODE", feature.canRead);
                    salesAccess = true;
                }

                if (feature.featureState.equals("deliveryorders.list") && feature.canAccess) {
                    HelperPrefs.SetPref("DELIVERYORDER", feature.canRead);
                    HelperPrefs.SetPref("DELIVERYORDERAPPROVE", feature.canApprove);
                    deliveryAccess = true;
                }

                if (feature.featureState.equals("deliveryorders.transporter") && feature.canAccess) {
                    HelperPrefs.SetPref("DELIVERYORDERTPTR", feature.canRead);
                    deliveryAccess = true;
                }

                if (feature.featureState.equals("deliveryorders.quickmode") && feature.canAccess) {
                    HelperPrefs.SetPref("DELIVERYORDERQM", feature.canRead);
                    deliveryAccess = true;
                }

                if (feature.featureState.equals("jobs.joblist") && feature.canAccess) {
                    HelperPrefs.SetPref("PRODJOBREAD", feature.canRead);
                    HelperPrefs.SetPref("PRODJOBWRITE", feature.canUpdate);
                    jobAccess = true;
                }

                if (feature.featureState.equals("jobs.jobdashboard") && feature.canAccess) {
                    HelperPrefs.SetPref("PRODDASHBOARDREAD", feature.canRead);
                    jobAccess = true;
                }

                if (feature.featureState.equals("bulkbreakjobs.bblist") && feature.canAccess) {
                    HelperPrefs.SetPref("BULKBREAKREAD", feature.canRead);
                    HelperPrefs.SetPref("BULKBREAKWRITE", feature.canUpdate);
                    jobAccess = true;
                }

                if (feature.featureState.equals("inventory.items") && feature.canAccess) {
                    HelperPrefs.SetPref("RMINVENTORYREAD", feature.canRead);
                    HelperPrefs.SetPref("RMINVENTORYWRITE", feature.canUpdate);
                    rmInventoryAccess = true;
                }

                if (feature.featureState.equals("inventory.products") && feature.canAccess) {
                    HelperPrefs.SetPref("FGINVENTORYREAD", feature.canRead);
                    HelperPrefs.SetPref("FGINVENTORYWRITE", feature.canUpdate);
                    fgInventoryAccess = true;
                }

                if (feature.featureState.equals("inventory.semifgs") && feature.canAccess) {
                    HelperPrefs.SetPref("SEMIFGINVENTORYREAD", feature.canRead);
                    HelperPrefs.SetPref("SEMIFGINVENTORYWRITE", feature.canUpdate);
                    semiFgInventoryAccess = true;
                }

                if (feature.featureState.equals("inventory.itemstockcounts") && feature.canAccess) {
                    HelperPrefs.SetPref("RMSTOCKCOUNTREAD", feature.canRead);
                    rmInventoryAccess = true;
                }

                if (feature.featureState.equals("inventory.productstockcounts") && feature.canAccess) {
                    HelperPrefs.SetPref("FGSTOCKCOUNTREAD", feature.canRead);
                    fgInventoryAccess = true;
                }

                if (feature.featureState.equals("inventory.semifgstockcounts") && feature.canAccess) {
                    HelperPrefs.SetPref("SEMIFGSTOCKCOUNTREAD", feature.canRead);
                    semiFgInventoryAccess = true;
                }

                if (feature.featureState.equals("label.products") && feature.canAccess) {
                    HelperPrefs.SetPref("FGLABELREAD", feature.canRead);
                    HelperPrefs.SetPref("FGLABELWRITE", feature.canUpdate);
                    labelAccess = true;
                }

                if (feature.featureState.equals("label.semifgs") && feature.canAccess) {
                    HelperPrefs.SetPref("SEMIFGLABELREAD", feature.canRead);
                    HelperPrefs.SetPref("SEMIFGLABELWRITE", feature.canUpdate);
                    labelAccess = true;
                }

                if (feature.featureState.equals("label.items") && feature.canAccess) {
                    HelperPrefs.SetPref("RMLABELREAD", feature.canRead);
                    HelperPrefs.SetPref("RMLABELWRITE", feature.canUpdate);
                    labelAccess = true;
                }

                if (feature.featureState.equals("services") && feature.canAccess) {
                    HelperPrefs.SetPref("AFTERSALES", feature.canRead);
                    serviceAccess = true;
                }

                if (feature.featureState.equals("services.workorders") && feature.canAccess) {
                    HelperPrefs.SetPref("SERVICEWORKORDER", feature.canRead);
                    serviceAccess = true;
                }

                if (feature.featureState.equals("services.warranty") && feature.canAccess) {
                    HelperPrefs.SetPref("SERVICEWARRANTY", feature.canRead);
                    serviceAccess = true;
                }

                if (feature.featureState.equals("services.casemanagement") && feature.canAccess) {
                    HelperPrefs.SetPref("SERVICECASEMGMT", feature.canRead);
                    serviceAccess = true;
                }

                if (feature.featureState.equals("assets.assetlist") && feature.canAccess) {
                    HelperPrefs.SetPref("ASSETMGMTREAD", feature.canRead);
                    HelperPrefs.SetPref("ASSETMGMTWRITE", feature.canUpdate);
                    assetAccess = true;
                }

                if (feature.featureState.equals("recipes.categories") && feature.canAccess) {
                    HelperPrefs.SetPref("CATEGORYMANAGEREAD", feature.canRead);
                    HelperPrefs.SetPref("CATEGORYMANAGEWRITE", feature.canUpdate);
                    HelperPrefs.SetPref("CATEGORYMANAGEDELETE", feature.canDelete);
                    catMgmtAccess = true;
                }

                if (feature.featureState.equals("recipes.recipes") && feature.canAccess) {
                    HelperPrefs.SetPref("RECIPEMANAGEREAD", feature.canRead);
                    HelperPrefs.SetPref("RECIPEMANAGEWRITE", feature.canUpdate);
                    HelperPrefs.SetPref("RECIPEMANAGEAPPROVE", feature.canApprove);
                    HelperPrefs.SetPref("RECIPEMANAGEDELETE", feature.canDelete);
                    recipeMgmtAccess = true;
                }

                if (feature.featureState.equals("recipes.cards") && feature.canAccess) {
                    HelperPrefs.SetPref("RECIPECARDREAD", feature.canRead);
                    recipeCardAccess = true;
                }

                if (feature.featureState.equals("sops.categories") && feature.canAccess) {
                    HelperPrefs.SetPref("SOPCATEGORYMANAGEREAD", feature.canRead);
                    HelperPrefs.SetPref("SOPCATEGORYMANAGEWRITE", feature.canUpdate);
                    HelperPrefs.SetPref("SOPCATEGORYMANAGEDELETE", feature.canDelete);
                    sopCatMgmtAccess = true;
                }

                if (feature.featureState.equals("sops.sops") && feature.canAccess) {
                    HelperPrefs.SetPref("SOPMANAGEREAD", feature.canRead);
                    HelperPrefs.SetPref("SOPMANAGEWRITE", feature.canUpdate);
                    HelperPrefs.SetPref("SOPMANAGEAPPROVE", feature.canApprove);
                    HelperPrefs.SetPref("SOPMANAGEDELETE", feature.canDelete);
                    sopMgmtAccess = true;
                }

                if (feature.featureState.equals("sops.cards") && feature.canAccess) {
                    HelperPrefs.SetPref("SOPCARDREAD", feature.canRead);
                    sopCardAccess = true;
                }

                // Maintenance entries set their own flags but mark no group, so an account that
                // holds only these is still refused below.
                if (feature.featureState.equals("maintenance.items") && feature.canAccess) {
                    HelperPrefs.SetPref("ITEMMAINTREAD", feature.canRead);
                    HelperPrefs.SetPref("ITEMMAINTWRITE", feature.canUpdate);
                }

                if (feature.featureState.equals("maintenance.semifgs") && feature.canAccess) {
                    HelperPrefs.SetPref("SEMIFGMAINTREAD", feature.canRead);
                    HelperPrefs.SetPref("SEMIFGMAINTWRITE", feature.canUpdate);
                }

                // Outlet ops becomes true only through canRead on a sub-feature or canAccess on
                // the top-level entry, and once true it stays true. Example: stock requests with
                // canRead true, then stock receipts with canRead false, still leaves OUTLETOPS
                // true.
                if (feature.featureState.equals("outletops.stockrequests") && feature.canAccess) {
                    outletOpsAccess |= feature.canRead;
                    HelperPrefs.SetPref("OUTLETOPS", outletOpsAccess);
                    HelperPrefs.SetPref("STOCKREQUESTREAD", feature.canRead);
                    HelperPrefs.SetPref("STOCKREQUESTWRITE", feature.canUpdate);
                }

                if (feature.featureState.equals("outletops.stockreceipts") && feature.canAccess) {
                    outletOpsAccess |= feature.canRead;
                    HelperPrefs.SetPref("OUTLETOPS", outletOpsAccess);
                    HelperPrefs.SetPref("STOCKRECEIPTREAD", feature.canRead);
                    HelperPrefs.SetPref("STOCKRECEIPTWRITE", feature.canUpdate);
                }

                // The top-level entry is read without the canAccess gate; its canAccess value is
                // ORed in directly.
                if (feature.featureState.equals("outletops")) {
                    outletOpsAccess |= feature.canAccess;
                    HelperPrefs.SetPref("OUTLETOPS", outletOpsAccess);
                }
            }

            // Check features access
            if (!jobAccess
                    && !salesAccess
                    && !fgInventoryAccess
                    && !rmInventoryAccess
                    && !semiFgInventoryAccess
                    && !labelAccess
                    && !assetAccess
                    && !durianAccess
                    && !catMgmtAccess
                    && !recipeMgmtAccess
                    && !deliveryAccess
                    && !recipeCardAccess
                    && !sopCatMgmtAccess
                    && !sopMgmtAccess
                    && !sopCardAccess
                    && !serviceAccess
                    && !robotKioskAccess
                    && !imsAccess
                    && !posAccess
                    && !confAccess
                    && !outletOpsAccess) {
                // Refusal path: the feature flags stay reset, no token or company data is written,
                // and the form is unlocked for another try.
                Toast.makeText(ActivityLogin.this, "You do not have access to this App.", Toast.LENGTH_SHORT).show();
                _username.setEnabled(true);
                _password.setEnabled(true);
                _buttonLogin.setEnabled(true);
                _buttonExit.setEnabled(true);
                _buttonRegister.setEnabled(true);
                return;
            }

            // Session data is stored only after the access check passes. TOKEN is the value the
            // later requests send, in their Authorization header or in the branch-login path.
            HelperPrefs.SetPref("TOKEN", resObj.tokenID);
            HelperPrefs.SetPref("USERNAME", resObj.userName);
            HelperPrefs.SetPref("PROFILEIMAGE", resObj.imageLocation);
            HelperPrefs.SetPref("VIEWOWNRECIPE", resObj.role.isViewOwnRecipe);
            // Stored before the spinner adapter is set below, because the spinner listener looks
            // companies up from this stored list.
            HelperPrefs.SetPrefCompanies(resObj.companies);
            HelperPrefs.SetPref("LANGUAGE", resObj.language);
            HelperPrefs.SetPref("GHLMERCHANTID", resObj.ghlMerchantID);
            HelperPrefs.SetPref("GHLTERMINALID", resObj.ghlTerminalID);
            HelperPrefs.SetPref("GHLOPERATORID", resObj.ghlOperatorID);
            HelperPrefs.SetPref("GHLPRIVATEKEY", resObj.ghlPrivateKey);

            // Clear Stock Request and Receipt local list
            HelperPrefs.SetPref("SR_ITEM_LIST", "");

            // Set locale language
            HelperLocale.setLocale(new Locale(HelperPrefs.GetPrefLocale("LANGUAGE")));

            // The same single-company, single-branch shortcut as showChangeBranch, but using the
            // companies and token from this response instead of stored ones.
            CustomSpinnerAdapter customAdapter = new CustomSpinnerAdapter(context, getCompanyList(resObj.companies));
            _companies.setAdapter(customAdapter);

            if (resObj.companies.size() == 1) {
                JsonTokenCompanyObject tokenCompany = resObj.companies.get(0);
                if (tokenCompany.branches.size() == 1) {
                    JsonTokenBranchObject tokenBranch = tokenCompany.branches.get(0);
                    HelperPrefs.SetPref("COMPANYID", tokenCompany.id);
                    HelperPrefs.SetPref("COMPANYNAME", tokenCompany.name);
                    HelperPrefs.SetPref("BRANCHID", tokenBranch.id);
                    HelperPrefs.SetPref("BRANCHNAME", tokenBranch.name);
                    new NotifyBranchTokenRequest().execute(resObj.tokenID, tokenBranch.id);
                    return;
                }
            }

            // Any other case waits for the user to choose and press Proceed: several companies, no
            // companies, or one company with zero or several branches.
            _formLogin.setVisibility(View.GONE);
            _formCompany.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Handles a login the server rejected. It shows the server's message, or "Login failed." when
     * the body parsed to null (Gson returns null for an empty body), followed by a contact line,
     * then unlocks the five controls that login() disabled.
     */
    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, (resObj != null ? resObj.message : "Login failed.") + "\n\nPlease contact support@vendor.example for more information.", Toast.LENGTH_LONG).show();
                _username.setEnabled(true);
                _password.setEnabled(true);
                _buttonLogin.setEnabled(true);
                _buttonExit.setEnabled(true);
                _buttonRegister.setEnabled(true);
            }
        });
    }

    /**
     * Handles a transport or parsing failure during login. Concatenating with "" makes the log
     * text "null" when the exception had no message, so Log.e always receives a string.
     */
    private void onPostFailure(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "" + errorMessage);
                Toast.makeText(context, "Login failed.\n" + errorMessage + "\n\nPlease contact support@vendor.example for more information.", Toast.LENGTH_LONG).show();
                _username.setEnabled(true);
                _password.setEnabled(true);
                _buttonLogin.setEnabled(true);
                _buttonExit.setEnabled(true);
                _buttonRegister.setEnabled(true);
            }
        });
    }

    /**
     * Branch login succeeded: stores the package, usage, limit and global setting values, then
     * starts the UOM request, the next link in the chain that ends in ActivityMain.
     */
    private void onPostSuccess(final JsonPackageObject resObj) {
        runOnUiThread(() -> {
            HelperPrefs.SetPref("COMPANYLOGO", resObj.companyLogo);
            HelperPrefs.SetPref("SERVERMODE", resObj.serverMode);
            HelperPrefs.SetPref("INTEGRATIONMODE", resObj.integrationMode);
            HelperPrefs.SetPref("SAPC4CTENANTID", resObj.sapC4C_TenantId);
            HelperPrefs.SetPref("SAPC4CUSERNAME", resObj.sapC4C_Username);
            HelperPrefs.SetPref("SAPC4CPASSWORD", resObj.sapC4C_Password);
            HelperPrefs.SetPref("PACKAGENAME", resObj.packageName);
            HelperPrefs.SetPref("ISTRIAL", resObj.isTrial);
            HelperPrefs.SetPref("ISPASTTRIAL", resObj.isPastTrial);
            // Keeps only the part before "T", so a value shaped YYYY-MM-DDThh:mm:ss is stored as
            // YYYY-MM-DD; a value with no T is kept whole.
            HelperPrefs.SetPref("EXPIRYDATE", resObj.trialExpiryDate.split("T")[0]);
            HelperPrefs.SetPref("ASSETUSAGE", resObj.totalAssetOwnCount);
            HelperPrefs.SetPref("ASSETLIMIT", resObj.assetLimit);
            HelperPrefs.SetPref("RECIPEUSAGE", resObj.totalRecipeCount);
            HelperPrefs.SetPref("RECIPELIMIT", resObj.recipeLimit);
            HelperPrefs.SetPref("SOPUSAGE", resObj.totalSopCount);
            HelperPrefs.SetPref("SOPLIMIT", resObj.sopLimit);
            HelperPrefs.SetPref("STORAGEUSAGE", resObj.azureBlobUsageMB);
            HelperPrefs.SetPref("STORAGELIMIT", resObj.azureBlobQuotaMB);

            // Global settings
            HelperPrefs.SetPref("SETTING_DELIVERYORDER_ADVANCEDMODE", resObj.setting_DeliveryOrder_AdvancedMode);
            HelperPrefs.SetPref("SETTING_GRN_STOCKINUPONCONFIRMATION", resObj.setting_Grn_StockInUponConfirmation);
            HelperPrefs.SetPref("SETTING_SALESORDER_DIRECTTRIGGERJOBCREATION", resObj.setting_SalesOrder_DirectTriggerJobCreation);

            // Constructed here, after TOKEN has been stored, because UomRequest reads TOKEN in its
            // field initializer.
            UomRequest uomRequest = new UomRequest();
            uomRequest.execute();
        });
    }

    /**
     * Branch login rejected with a parsed error body: logs it and shows the company form again
     * without a toast, so the user can choose again and press Proceed.
     */
    private void onPostFailure2(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(resObj.message));
                _formCompany.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Branch login failed without a parsed error (an empty 200 body, an error status with an empty
     * body, or an exception): shows the text and returns to the company form.
     */
    private void onPostFailure2(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "" + errorMessage);
                Toast.makeText(context, "Login failed.\n" + errorMessage, Toast.LENGTH_LONG).show();
                _formCompany.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * UOM list received: stores it and starts StorageRequest, the next step.
     */
    private void onPostSuccess3(final List<JsonRecipeIngredientUomObject> resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HelperPrefs.SetPrefUOMs(resObj);

                StorageRequest storageRequest = new StorageRequest();
                storageRequest.execute();
            }
        });
    }

    /**
     * Both UOM failure handlers show a toast and switch to the company form, where Proceed starts
     * the chain again from branch login.
     */
    private void onPostFailure3(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(resObj.message));
                Toast.makeText(context, "Loading UOMs failed.\n" + resObj.message, Toast.LENGTH_LONG).show();
                showCompanyForm();
            }
        });
    }

    private void onPostFailure3(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "" + errorMessage);
                Toast.makeText(context, "Loading UOMs failed.\n" + errorMessage, Toast.LENGTH_LONG).show();
                showCompanyForm();
            }
        });
    }

    /**
     * Storages received: stores them and starts DebtorListRequest, the last step.
     */
    private void onPostSuccess4(final List<JsonStorageObject> resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HelperPrefs.SetPrefStorages(resObj);

                DebtorListRequest debtorListRequest = new DebtorListRequest();
                debtorListRequest.execute();
            }
        });
    }

    /**
     * Storage failures end the chain the same way UOM failures do.
     */
    private void onPostFailure4(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(resObj.message));
                Toast.makeText(context, "Loading Storages failed.\n" + resObj.message, Toast.LENGTH_LONG).show();
                showCompanyForm();
            }
        });
    }

    private void onPostFailure4(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "" + errorMessage);
                Toast.makeText(context, "Loading Storages failed.\n" + errorMessage, Toast.LENGTH_LONG).show();
                showCompanyForm();
            }
        });
    }

    /**
     * Final step: stores the debtor list with a placeholder entry first, then opens ActivityMain
     * and finishes this activity.
     */
    private void onPostSuccess5(final List<JsonDebtorObject> resObj) {
        runOnUiThread(() -> {
            Log.d(TAG, "Debtor list :" + resObj.size());
            // Copied into an ArrayList because a list from Arrays.asList has a fixed size, and
            // add(0, …) on it would throw UnsupportedOperationException.
            List<JsonDebtorObject> newDbList = new ArrayList<>(resObj);

            // Add dummy debtor
            JsonDebtorObject dummyDebtor = new JsonDebtorObject();
            // The placeholder, with a null id and empty code, sits at index 0, so real debtors
            // start at index 1; for 3 debtors the stored list holds 4 entries.
            dummyDebtor.id = null;
            dummyDebtor.code = "";
            dummyDebtor.name = "-- " + getString(R.string.select_a_customer) + " --";
            newDbList.add(0, dummyDebtor);

            HelperPrefs.SetPrefDebtor(newDbList);

            Intent intent = new Intent(this, ActivityMain.class);
            startActivity(intent);
            finish();
        });
    }

    /**
     * Debtor failures use DialogUtils' error toast rather than a plain Toast, then return to the
     * company form.
     */
    private void onPostFailure5(final JsonErrorObject resObj) {
        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(resObj.message));
            DialogUtils.toast(this, Utils.Message.ERROR, getString(R.string.failed_load_customer_list) + ".\n" + resObj.message, Toast.LENGTH_LONG);
            showCompanyForm();
        });
    }

    private void onPostFailure5(final String errorMessage) {
        runOnUiThread(() -> {
            Log.e(TAG, "" + errorMessage);
            DialogUtils.toast(this, Utils.Message.ERROR, getString(R.string.failed_load_customer_list) + ".\n" + errorMessage, Toast.LENGTH_LONG);
            showCompanyForm();
        });
    }

    /**
     * Used by the UOM, storage and debtor failure handlers; hides the login form and shows the
     * company form.
     */
    private void showCompanyForm() {
        _formLogin.setVisibility(View.GONE);
        _formCompany.setVisibility(View.VISIBLE);
    }

    /**
     * Posts the credentials as a URL-encoded form to users/authenticateAppV2 and routes the parsed
     * response to onPostSuccess or onPostFailure. Those callbacks are called from doInBackground
     * and move to the UI thread themselves; onPostExecute only dismisses the progress dialog.
     */
    private class AuthenticateUserRequest extends AsyncTask<String, String, String> {
        /**
         * Field initializers run when the task is constructed on the UI thread, before
         * doInBackground.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "users/authenticateAppV2";
        public final String DIALOG_MSG = getString(R.string.authenticating) + "...";
        private ProgressDialog dialog;

        public AuthenticateUserRequest(ActivityLogin activity) {
            // Points the shared static context at the application context again, the same value
            // onCreate stored.
            context = activity.getApplicationContext();
            // Built on the activity rather than the application context, since a dialog needs an
            // activity window.
            dialog = new ProgressDialog(ActivityLogin.this);
        }

        @Override
        protected void onPreExecute() {
            // Indeterminate and not cancelable, so the user cannot dismiss it while the request is
            // in flight.
            this.dialog.setIndeterminate(true);
            this.dialog.setMessage(DIALOG_MSG);
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            // Skips dismissal once the activity is destroyed, for example after a later step has
            // finished it.
            if (!isDestroyed() && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... arg0) {

            // A new client is made for each request, and its connection manager is shut down in
            // finally whatever the outcome.
            HttpClient httpClient = new DefaultHttpClient();
            InputStream inputStream = null;
            try {
                HttpPost httpPost = new HttpPost(SERVER_URL);

                List<NameValuePair> nameValuePairs = new ArrayList<>(2);
                nameValuePairs.add(new BasicNameValuePair("loginId", arg0[0]));
                nameValuePairs.add(new BasicNameValuePair("password", arg0[1]));
                nameValuePairs.add(new BasicNameValuePair("registrationToken", arg0[2]));
                // Sends the fields loginId, password and registrationToken in UTF-8;
                // registrationToken is empty when the messaging token fetch failed.
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                inputStream = entity.getContent();
                InputStreamReader inputReader = new InputStreamReader(inputStream);

                Gson gson = new GsonBuilder().create();
                // Only status 200 counts as success; any other status is read as an error body. A
                // body Gson cannot parse ends in the catch below instead.
                if (statusLine.getStatusCode() == 200) {
                    JsonLoginTokenObject jsonobj = gson.fromJson(inputReader, JsonLoginTokenObject.class);
                    // Runs on this background thread but only posts work to the UI thread, so
                    // exceptions from that posted work are not caught here.
                    onPostSuccess(jsonobj);
                } else {
                    JsonErrorObject jsonError = gson.fromJson(inputReader, JsonErrorObject.class);
                    onPostFailure(jsonError);
                }

                inputStream.close();
            } catch (Exception e) {
                // Any exception here, from the network, from parsing or from a missing entity,
                // becomes a failure toast with the exception's message.
                onPostFailure(e.getMessage());
            } finally {
                try {
                    if (inputStream != null) inputStream.close();
                } catch (Exception e) { }
                httpClient.getConnectionManager().shutdown();
            }

            // The result is unused; every outcome has already been reported through a callback.
            return null;
        }

    }

    /**
     * Tells the server which branch the session uses. A 200 body becomes the package object for
     * onPostSuccess, and every failure goes to onPostFailure2.
     */
    private class NotifyBranchTokenRequest extends AsyncTask<String, String, String> {
        public final String SERVER_URL = context.getString(R.string.apiURL) + "users/loginbranch/";
        public final String DIALOG_MSG = getString(R.string.preparing_data) + " (Account) ...";
        private ProgressDialog dialog;

        public NotifyBranchTokenRequest() {
            dialog = new ProgressDialog(ActivityLogin.this);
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
            if (!isDestroyed() && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... arg0) {

            HttpClient httpClient = new DefaultHttpClient();
            InputStream inputStream = null;
            try {
                // A PUT with no body to users/loginbranch/<token>/<branchId>; token abc and branch
                // 7 give .../users/loginbranch/abc/7.
                HttpPut httpPut = new HttpPut(SERVER_URL + arg0[0] + "/" + arg0[1]);

                HttpResponse response = httpClient.execute(httpPut);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                inputStream = entity.getContent();
                InputStreamReader inputReader = new InputStreamReader(inputStream);

                Gson gson = new GsonBuilder().create();
                if (statusLine.getStatusCode() == 200) {
                    JsonPackageObject jsonobj = gson.fromJson(inputReader, JsonPackageObject.class);
                    // Gson returns null for an empty body, which is reported as "Empty response"
                    // instead of being passed on.
                    if (jsonobj != null)
                        onPostSuccess(jsonobj);
                    else
                        onPostFailure2("Empty response");
                } else {
                    JsonErrorObject jsonError = gson.fromJson(inputReader, JsonErrorObject.class);
                    // An empty error body falls back to the status line text, such as "HTTP/1.1
                    // 500 Internal Server Error".
                    if (jsonError != null)
                        onPostFailure2(jsonError);
                    else
                        onPostFailure2(statusLine.toString());
                }
            } catch (Exception e) {
                onPostFailure2(e.getMessage());
            } finally {
                try {
                    if (inputStream != null) inputStream.close();
                } catch (Exception e) { }
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }

    }

    /**
     * Fetches every unit of measure with GET Uoms/all, sending the stored token as "basic <token>"
     * in the Authorization header; results go to onPostSuccess3 or onPostFailure3.
     */
    private class UomRequest extends AsyncTask<String, String, String> {
        final String SERVER_URL = context.getString(R.string.apiURL) + "Uoms/all";
        /**
         * Read once at construction, so a token stored after this point is not seen by this task.
         */
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.preparing_data) + " (UOM) ...";
        private ProgressDialog dialog = new ProgressDialog(ActivityLogin.this);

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
            if (!isDestroyed() && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... arg0) {

            HttpClient httpClient = new DefaultHttpClient();
            InputStream inputStream = null;
            try {
                HttpGet httpGet = new HttpGet(SERVER_URL);
                httpGet.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                inputStream = entity.getContent();
                InputStreamReader inputReader = new InputStreamReader(inputStream);

                Gson gson = new GsonBuilder().create();
                if (statusLine.getStatusCode() == 200) {
                    // A 200 body must be a JSON array. An empty body makes fromJson return null
                    // and Arrays.asList throw, and the catch reports that through onPostFailure3.
                    List<JsonRecipeIngredientUomObject> jsonobj = Arrays.asList(gson.fromJson(inputReader, JsonRecipeIngredientUomObject[].class));
                    onPostSuccess3(jsonobj);
                } else {
                    JsonErrorObject jsonError = gson.fromJson(inputReader, JsonErrorObject.class);
                    if (jsonError != null)
                        onPostFailure3(jsonError);
                    else
                        onPostFailure3(statusLine.toString());
                }
            } catch (Exception e) {
                onPostFailure3(e.getMessage());
            } finally {
                try {
                    if (inputStream != null) inputStream.close();
                } catch (Exception e) { }
                httpClient.getConnectionManager().shutdown();
            }

            return null;

        }

    }

    /**
     * Uses the same request pattern as UomRequest against storages/listbytypes/1; results go to
     * onPostSuccess4 or onPostFailure4.
     */
    private class StorageRequest extends AsyncTask<String, String, String> {
        final String SERVER_URL = context.getString(R.string.apiURL) + "storages/listbytypes/1";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.preparing_data) + " (Storages) ...";
        private ProgressDialog dialog = new ProgressDialog(ActivityLogin.this);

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
            if (!isDestroyed() && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... arg0) {

            HttpClient httpClient = new DefaultHttpClient();
            InputStream inputStream = null;
            try {
                HttpGet httpGet = new HttpGet(SERVER_URL);
                httpGet.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                inputStream = entity.getContent();
                InputStreamReader inputReader = new InputStreamReader(inputStream);

                Gson gson = new GsonBuilder().create();
                if (statusLine.getStatusCode() == 200) {
                    // Wrapped as a fixed-size list, which onPostSuccess4 stores unchanged.
                    List<JsonStorageObject> jsonobj = Arrays.asList(gson.fromJson(inputReader, JsonStorageObject[].class));
                    onPostSuccess4(jsonobj);
                } else {
                    JsonErrorObject jsonError = gson.fromJson(inputReader, JsonErrorObject.class);
                    if (jsonError != null)
                        onPostFailure4(jsonError);
                    else
                        onPostFailure4(statusLine.toString());
                }
            } catch (Exception e) {
                onPostFailure4(e.getMessage());
            } finally {
                try {
                    if (inputStream != null) inputStream.close();
                } catch (Exception e) { }
                httpClient.getConnectionManager().shutdown();
            }

            return null;

        }

    }

    /**
     * Last request of the chain: GET debtors/list with the stored token; success leads to
     * ActivityMain through onPostSuccess5.
     */
    private class DebtorListRequest extends AsyncTask<String, String, String> {
        final String SERVER_URL = getString(R.string.apiURL) + "debtors/list";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.preparing_data) + " (Debtors) ...";
        private ProgressDialog dialog = new ProgressDialog(ActivityLogin.this);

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
            if (!isDestroyed() && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... arg0) {

            HttpClient httpClient = new DefaultHttpClient();
            InputStream inputStream = null;
            try {
                HttpGet httpGet = new HttpGet(SERVER_URL);
                httpGet.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                inputStream = entity.getContent();
                InputStreamReader inputReader = new InputStreamReader(inputStream);

                Gson gson = new GsonBuilder().create();
                if (statusLine.getStatusCode() == 200) {
                    // Wrapped as a fixed-size list here, which is why onPostSuccess5 copies it
                    // before inserting the placeholder.
                    List<JsonDebtorObject> jsonobj = Arrays.asList(gson.fromJson(inputReader, JsonDebtorObject[].class));
                    onPostSuccess5(jsonobj);
                } else {
                    JsonErrorObject jsonError = gson.fromJson(inputReader, JsonErrorObject.class);
                    if (jsonError != null)
                        onPostFailure5(jsonError);
                    else
                        onPostFailure5(statusLine.toString());
                }
            } catch (Exception e) {
                onPostFailure5(e.getMessage());
            } finally {
                try {
                    if (inputStream != null) inputStream.close();
                } catch (Exception e) { }
                httpClient.getConnectionManager().shutdown();
            }

            return null;

        }

    }

}
