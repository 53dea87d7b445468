/*
 * Displays a QR bitmap built from the stored COMPANYID preference on a full-screen page with a
 * toolbar back arrow. onCreate must call SetFullScreen before InitControls. SetFullScreen sets the
 * content view, and the toolbar lookup and ButterKnife binding need that view. InitControls runs a
 * QRCodeLoader on a new thread, then passes its Bitmap to the main thread through a Handler. There
 * the image replaces the loading spinner.
 */
package rms.printdaily.com.recipeapp.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;

public class ActivityProfileQR extends AppCompatActivity {
    private static final String TAG = "ActivityProfileQR";
    /**
     * Static and reassigned on every onCreate; it holds the application context, not this
     * activity.
     */
    private static Context context;
    private static HelperPrefs prefs;
    /**
     * flags is kept as a field so the visibility listener can apply the same mask again later.
     */
    private int flags, currentApiVersion;

    @BindView(R.id.img_account_qrcode) ImageView _imgCompanyQrCode;
    @BindView(R.id.img_loading) ProgressBar _imgLoading;
    String mCompanyId;

    /**
     * Runs while the activity object is being constructed, before any lifecycle callback.
     */
    public ActivityProfileQR() {
        HelperLocale.updateConfig(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.account_qr_code);
        context = getApplicationContext();
        prefs = new HelperPrefs(context);
        SetFullScreen();
        InitControls();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void SetFullScreen() {
        // Window features must be requested before setContentView, so this comes ahead of the
        // layout inflation below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_profile_qr);
        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        // The listener hides the bars again when the user swipes them into view. That swipe clears
        // the FULLSCREEN bit, the masked test becomes 0, and the full flag set is applied again.
        // While the bit stays set, nothing happens.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });
        }
    }

    public void InitControls() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() is non-null here only because setSupportActionBar has just
        // installed the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Binding must come after setContentView so the two annotated views can be found. It must
        // also come before the posted callback below uses them.
        ButterKnife.bind(this);

        // Read once per onCreate and handed to the loader before the worker thread starts.
        mCompanyId = HelperPrefs.GetPref("COMPANYID");
        Runnable runnable = new QRCodeLoader(mCompanyId);
        // Created on the main thread, so the worker's posts run on the main looper, where views
        // may be changed.
        final Handler handler = new Handler();
        // The loader's value is read once, after the loader has finished on the background thread.
        // The image is then shown and the spinner hidden on the main thread.
        (new Thread(() -> {
            // run() is called directly on the worker thread, so the loading work stays off the
            // main thread.
            runnable.run();
            handler.post(() -> {
                // The cast recovers the QRCodeLoader type that the Runnable variable hides, which
                // gives access to getValue.
                QRCodeLoader qrCodeLoader = (QRCodeLoader) runnable;
                Bitmap encodedImg = qrCodeLoader.getValue();
                _imgCompanyQrCode.setImageBitmap(encodedImg);
                _imgCompanyQrCode.setVisibility(View.VISIBLE);
                _imgLoading.setVisibility(View.GONE);
            });
        })).start();
    }
}
