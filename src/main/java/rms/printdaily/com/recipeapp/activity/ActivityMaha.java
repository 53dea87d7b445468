/*
 * Shows a full-screen immersive screen with a launch button. Pressing it hides the button, shows a
 * message image and starts star particles from the button's position. onCreate sets full screen
 * before inflating the layout, then wires the controls. A visibility listener hides the system
 * bars again whenever they reappear.
 */
package rms.printdaily.com.recipeapp.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.plattysoft.leonids.ParticleSystem;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperLocale;

public class ActivityMaha extends AppCompatActivity {

    private static final String TAG = ActivityMaha.class.getSimpleName();

    private static Context context;
    private int currentApiVersion;
    private int flags;

    ImageView _imgMessage;
    Button _btnLaunch;

    public ActivityMaha() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getApplicationContext();

        // This must come before the setContentView below, since requestWindowFeature only works
        // before content is added; activity_maha then replaces the layout set inside
        // SetFullScreen.
        SetFullScreen();
        setContentView(R.layout.activity_maha);

        InitControl();
    }

    private void SetFullScreen(){
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_kiosk_main);

        currentApiVersion = Build.VERSION.SDK_INT;

        // Immersive mode hides the status and navigation bars, and the LAYOUT flags keep the
        // content sized as if the bars were hidden, so it doesn't jump when they show.
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        if(currentApiVersion >= Build.VERSION_CODES.KITKAT)
        {
            getWindow().getDecorView().setSystemUiVisibility(flags);

            // Re-apply the fullscreen flags whenever the system bars become visible again.
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // A clear FULLSCREEN bit means the bars were revealed; other visibility
                    // changes leave the flags as they are.
                    if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });
        }
    }

    private void InitControl(){
        // These lookups need activity_maha to be set already; called earlier they would return
        // null.
        _btnLaunch = findViewById(R.id.btn_launch);
        _imgMessage = findViewById(R.id.img_message);

        _btnLaunch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _btnLaunch.setVisibility(View.GONE);
                _imgMessage.setVisibility(View.VISIBLE);
                ShowEmitter();
            }
        });
    }

    private void ShowEmitter(){
        // At most 50 star particles exist at once, each living 2000 ms.
        ParticleSystem ps = new ParticleSystem(this, 50, R.drawable.star_white, 2000);
        ps.setSpeedRange(0.1f, 0.35f);
        // Particles stream from the button's position at 200 per second, limited by the
        // 50-particle pool.
        ps.emit(_btnLaunch, 200);
    }


}
