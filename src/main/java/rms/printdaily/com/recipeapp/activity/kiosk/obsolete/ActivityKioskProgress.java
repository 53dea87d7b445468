/*
 * Shows a full-screen progress screen for one order. It reads the program address passed in the
 * launching intent and shows it in blue, alongside labels for connection, start and done status.
 * The done callbacks post their work to the UI thread. On completion the done label turns green
 * "Yes" and ShowCompletedScreen swaps in the ready text and animation; on failure the label only
 * turns red "No". The back key is ignored, and the immersive flags are kept and applied again as
 * the window regains focus or the bars reappear.
 */
package rms.printdaily.com.recipeapp.activity.kiosk.obsolete;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import pl.droidsonroids.gif.GifImageView;

import rms.printdaily.com.recipeapp.R;

public class ActivityKioskProgress extends AppCompatActivity {

    private static final String TAG = "KioskProgress";
    private static Context context;

    GifImageView _imgLoading;
    TextView _lblStatus;
    TextView _lblModBusStatus;
    TextView _lblProgramAddr;
    TextView _lblStatusStart;
    TextView _lblStatusDone;

    private int currentApiVersion;
    private int flags;

    boolean isConnected = false;
    String ipAddress = "203.0.113.10";
    int port = 9999;
    /**
     * Starts at 0 and is replaced in InitData by the value from the launching intent.
     */
    int programAddr = 0;
    int statusStartStopAddr = 2096;
    int statusDoneAddr = 2097;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        SetFullScreen();
        InitControl();
        // InitData must follow InitControl, because it writes to _lblProgramAddr, which
        // InitControl looks up.
        InitData();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Applies the immersive flags again on regaining focus, on KitKat and above.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT && hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * The back key is swallowed, so this progress screen cannot be dismissed with it.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    private void SetFullScreen() {
        // Remove title and status bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Set only after the window feature request, which must precede any content.
        setContentView(R.layout.activity_kiosk_progress);

        // This work only for android 4.4+
        currentApiVersion = Build.VERSION.SDK_INT;

        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        if(currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            // Re-apply the immersive flags whenever the system bars become visible again
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // Applies the stored flags again once the FULLSCREEN bit is clear,
                            // meaning the status bar has reappeared.
                            if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView.setSystemUiVisibility(flags);
                            }
                        }
                    });
        }

    }

    private void InitControl(){
        _imgLoading = findViewById(R.id.loading);
        _lblStatus = findViewById(R.id.lbl_status);
        _lblModBusStatus = findViewById(R.id.label_modbus_status);
        _lblProgramAddr = findViewById(R.id.label_program_addr);
        _lblStatusStart = findViewById(R.id.label_start_status);
        _lblStatusDone = findViewById(R.id.label_done_status);
    }

    private void InitData() {
        // The launching intent must carry extras, since getExtras() returns null when there are
        // none; getInt returns 0 if the "programAddr" key is absent.
        int _programAddr = getIntent().getExtras().getInt("programAddr");
        programAddr = _programAddr;
        _lblProgramAddr.setText(String.valueOf(_programAddr));
        _lblProgramAddr.setTextColor(Color.BLUE);
    }

    private void onDoneStatusBgWorkerCompleted() {
        // Posted with runOnUiThread so the callback may be invoked from a worker thread, because
        // views can only be changed on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _lblStatusDone.setText("Yes");
                _lblStatusDone.setTextColor(Color.GREEN);
                ShowCompletedScreen();
            }
        });
    }

    private void onDoneStatusBgWorkerFailed() {
        // Failure changes only the done label; the status text and loading image stay as they are.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _lblStatusDone.setText("No");
                _lblStatusDone.setTextColor(Color.RED);
            }
        });
    }

    private void ShowCompletedScreen(){
        // Reached only from the UI-thread runnable in onDoneStatusBgWorkerCompleted, so it can
        // touch the views directly.
        _lblStatus.setText("Ready For Collection!");
        // Picasso loads the ready animation drawable into the GifImageView, replacing the loading
        // image.
        Picasso.get()
                .load(R.drawable.ready_animation)
                .into(_imgLoading);

        _imgLoading.animate();

        ClearStatus();
    }

    private void ClearStatus() {
    }

    private class DoneStatusBgWorker extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            return null;
        }
    }
}
