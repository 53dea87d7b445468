/*
 * Opens a full-screen camera barcode view that decodes one code and beeps. It returns the decoded
 * text to the calling activity as the result Intent's data Uri with RESULT_OK, then finishes.
 * onCreate wires the view and the one-shot callback; onResume and onPause start and stop the
 * camera along with the activity. The back button, and any failure inside the callback, finish
 * without setting a result, so the caller sees the default canceled result.
 */
package rms.printdaily.com.recipeapp.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperLocale;

public class ActivityQRScanner extends AppCompatActivity {
    private static final String TAG = "QRScanner";
    private static Context context;
    Button btnBack;
    /**
     * Holds the last decoded text; it starts empty and only the callback sets it.
     */
    String mQrCode = "";

    private BeepManager beepManager;
    private DecoratedBarcodeView barcodeView;
    private int flags, currentApiVersion;

    /**
     * Registered through decodeSingle, so barcodeResult fires for one decoded code and scanning
     * then stops.
     */
    private BarcodeCallback qrCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // If BeepManager creation failed in InitControls, beepManager is null and the first
            // call throws. The catch then finishes without a result.
            try {
                // play beep
                beepManager.playBeepSound();
                // get result string and show it to user
                mQrCode = result.getText();
                barcodeView.setStatusText(result.getText());
                // return scanned code to the caller
                Intent newIntent = new Intent();
                // Uri.parse keeps the raw text, so the caller's getData().toString() gives back
                // exactly the scanned string: a code ABC-123 comes back as ABC-123.
                newIntent.setData(Uri.parse(mQrCode));
                setResult(RESULT_OK, newIntent);
                finish();
            } catch (Exception e) {
                // No setResult here, so the caller receives RESULT_CANCELED and no data.
                finish();
            }
        }

        // Candidate points seen during decoding are ignored; only the final decoded result is
        // used.
        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    };

    public ActivityQRScanner() {
        HelperLocale.updateConfig(this);        // For locale
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This Context
        context = getApplicationContext();

        // Initialize
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // barcodeView is set in InitControls during onCreate, which always runs before onResume.
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the camera while the activity is not in the foreground; onResume starts it again.
        barcodeView.pause();
    }

    private void SetFullScreen() {
        // Window features must be requested before setContentView sets the scanner layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_qr_scanner);
        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // A swipe that reveals the system bars clears the FULLSCREEN bit. The masked
                    // value is then 0, and the full flag set is applied again.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });
        }
    }

    private void InitControls() {
        barcodeView = (DecoratedBarcodeView) findViewById(R.id.barcode_scanner);
        btnBack = (Button) findViewById(R.id.btn_back);

        // The callback is registered before the first onResume starts the camera.
        barcodeView.decodeSingle(qrCallback);
        barcodeView.setStatusText(getString(R.string.align_qr_code_within_the_frame_to_scan) + "\n ");

        try {
            // Created inside a try so a failure leaves beepManager null instead of aborting setup;
            // the callback's catch covers that case.
            beepManager = new BeepManager(this);
        } catch (Exception e) {
        }

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoBack();
            }
        });
        hideSoftKeyboard();
    }

    private void InitData() {
        hideSoftKeyboard();
    }

    private void GoBack() {
        finish();
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // getCurrentFocus() is null when no view has focus; then there is nothing to hide and imm
        // goes unused.
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

}
