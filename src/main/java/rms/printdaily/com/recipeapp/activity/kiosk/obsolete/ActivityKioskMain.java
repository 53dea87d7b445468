/*
 * Full-screen kiosk start screen that waits for a touch on its background or start image, then
 * opens the category menu and finishes itself. SetFullScreen builds the system UI flags and keeps
 * them in a field. On KitKat and later the flags are applied again when the window regains focus
 * and whenever the system bars come back, so the bars stay hidden.
 */
package rms.printdaily.com.recipeapp.activity.kiosk.obsolete;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import rms.printdaily.com.recipeapp.R;

public class ActivityKioskMain extends AppCompatActivity {
    private static final String TAG = "ActivityKioskMain";

    ImageView _btnBackground;
    ImageView _btnStart;

    private int currentApiVersion;
    private int flags;

    private static Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this.getApplicationContext();

        SetFullScreen();
        InitControl();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Focus returns, for example, after the system bars or a dialog were shown, and the flags
        // may have been cleared in the meantime.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT && hasFocus)
        {
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * Left empty so the back key cannot leave the kiosk screen.
     */
    @Override
    public void onBackPressed() {
        // Disable back button.
    }

    private void SetFullScreen(){
        // Must come before setContentView, because a window feature cannot be requested once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_kiosk_main);

        currentApiVersion = android.os.Build.VERSION.SDK_INT;

        // Uses the immersive flag, not the sticky one, so a swipe brings the bars back; the
        // listener below then hides them again.
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;

        if (currentApiVersion >= Build.VERSION_CODES.KITKAT)
        {
            getWindow().getDecorView().setSystemUiVisibility(flags);

            final View decorView = getWindow().getDecorView();

            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
            {

                @Override
                public void onSystemUiVisibilityChange(int visibility)
                {
                    // True when the fullscreen bit has been cleared, meaning the bars are showing
                    // again; applying the flags again hides them.
                    if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                    {
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });
        }
    }

    private void InitControl() {
        _btnBackground = (ImageView)findViewById(R.id.img_background);
        _btnStart = (ImageView)findViewById(R.id.btn_start);

        _btnBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { showMainMenu(); }
        });

        _btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { showMainMenu(); }
        });

        // Scales the start image to exactly 1080 by 236 pixels and crops from the center to fill
        // that box.
        Picasso.get().load(R.drawable.kiosk_main_touch).resize(1080,236).centerCrop().into(_btnStart);
    }

    public void showMainMenu() {
        startActivity(new Intent(this, ActivityKioskMainMenu.class));
        // Finishing takes the start screen off the back stack, so the menu cannot return to it.
        this.finish();
    }
}
