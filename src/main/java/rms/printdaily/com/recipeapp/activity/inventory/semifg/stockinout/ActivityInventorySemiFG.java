/*
 * Serves as a menu screen for semi-finished goods inventory. It shows three buttons, and each one
 * starts a separate activity for stock in, stock out or relocation, passing no data in the intent.
 * onCreate first makes the window full screen and inflates the layout, then wires the toolbar and
 * the buttons. The toolbar's up arrow and the back key both just finish this activity.
 */
package rms.printdaily.com.recipeapp.activity.inventory.semifg.stockinout;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperLocale;

public class ActivityInventorySemiFG extends AppCompatActivity {
    Toolbar toolbar;
    Button _btnStockIn, _btnStockOut, _btnRelocate;

    private static final String TAG = "InventorySemiFg";

    private int currentApiVersion;
    private int flags;
    private static Context context;

    /**
     * Called at construction, so it runs before onCreate loads the title string and the layout.
     */
    public ActivityInventorySemiFG() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_Inventory_semifg);
        context = getApplicationContext();

        // SetFullScreen must come first because it inflates the layout, and the views InitControls
        // looks up exist only afterwards.
        SetFullScreen();
        InitControls();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Window features and flags are set before setContentView, because Android refuses
     * requestWindowFeature once content has been added.
     */
    private void SetFullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_inventory_semifg);

        // Full Screen Mode
        this.currentApiVersion = android.os.Build.VERSION.SDK_INT;

        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // SYSTEM_UI_FLAG_IMMERSIVE exists only from API 19 (KITKAT), so older devices keep just
        // the window-level full-screen flag.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            // Re-apply the full screen flags whenever the system bars become visible again
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // A swipe that reveals the bars clears the FULLSCREEN bit. Testing
                            // only that bit avoids re-setting the flags while the bars are already
                            // hidden.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView.setSystemUiVisibility(flags);

                            }
                        }
                    });
        }
    }

    private void InitControls() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routes the up arrow through onBackPressed, so both exits simply finish this
                // screen.
                onBackPressed();
            }
        });

        _btnStockIn = findViewById(R.id.btn_stock_in);
        _btnStockOut = findViewById(R.id.btn_stock_out);
        _btnRelocate = findViewById(R.id.btn_stock_relocate);

        // listener
        _btnStockIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityInventorySemiFG.this, ActivityInventorySemiFGStockIn.class);
                startActivity(intent);
            }
        });

        _btnStockOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityInventorySemiFG.this, ActivityInventorySemiFGStockOut.class);
                startActivity(intent);
            }
        });

        _btnRelocate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityInventorySemiFG.this, ActivityInventorySemiFGRelocate.class);
                startActivity(intent);
            }
        });
    }
}
