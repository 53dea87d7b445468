/*
 * Shows one proof-of-delivery image in a zoomable PhotoView, full screen under a toolbar that goes
 * back. The image file name comes from the "podImage" intent extra, and InitData adds it to a base
 * URL chosen by the "SERVERMODE" preference, then has Picasso load the result into the view.
 * onCreate must set up the window before the controls, and the controls before the data, because
 * each step needs the one before it.
 */
package rms.printdaily.com.recipeapp.activity.orders.deliveryorder;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Picasso;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;

public class ActivityDeliveryOrderMedia extends AppCompatActivity {

    private static final String TAG = "DeliveryOrderMedia";
    private int currentApiVersion;
    private int flags;
    private static Context context;

    PhotoView _stepImage = null;
    String mFilename = "";

    public ActivityDeliveryOrderMedia() { HelperLocale.updateConfig(this); }

    // class overrides
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is kept here; InitData reads preferences and URL strings through
        // it.
        context = getApplicationContext();
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    public void onBackPressed() {
        GoBack();
    }

    // private methods
    private void SetFullScreen() {
        // Must come before setContentView, since window features cannot be requested after content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_deliveryorder_media);

        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // This work only for android 4.4+
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);

            // Re-apply the fullscreen flags whenever the system bars become visible again
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // Sets the immersive flags again whenever the user brings the system
                            // bars back.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView.setSystemUiVisibility(flags);
                            }
                        }
                    });
        }
    }

    private void InitControls() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener((View v) -> GoBack());
        // InitData loads the image into this view, so it must be found here first.
        _stepImage = findViewById(R.id.img_view);
    }

    private void InitData() {
        // load param
        mFilename = getIntent().getExtras().getString("podImage");

        setTitle(getString(R.string.proof_of_delivery));
        String url = "";

        new HelperPrefs(context);
        // Exact float match: 0 picks localURL, 1 picks blobURL, and any other value leaves the
        // base empty, so Picasso gets only the file name; for example, mode 1 with "pod.jpg" loads
        // blobURL + "pod.jpg".
        if(HelperPrefs.GetPrefFloat("SERVERMODE") == 0) url = context.getString(R.string.localURL);
        else if(HelperPrefs.GetPrefFloat("SERVERMODE") == 1) url = context.getString(R.string.blobURL);

        // load step image
        Picasso.get()
                .load(url + mFilename)
                .into(_stepImage);


    }

    /**
     * The up arrow and the back key both just finish the activity.
     */
    private void GoBack() { finish(); }
}
