/*
 * Serves as the menu for raw-material stock handling: three buttons each open their own screen for
 * stock in, stock out or relocation, started on top of this one. onCreate sets the window to
 * immersive full screen and loads the layout before it looks up the toolbar and buttons. The
 * toolbar's up arrow and the back key both finish the activity.
 */
package rms.printdaily.com.recipeapp.activity.inventory.rawmat.stockinout;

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

public class ActivityInventoryRawMat extends AppCompatActivity {

    private static final String TAG = "InventoryRawMat";

    Toolbar toolbar;
    /**
     * Static, and set in onCreate to the application context rather than to the activity.
     */
    private static Context context;
    private int currentApiVersion;
    private int flags;

    Button _btnStockIn;
    Button _btnStockOut;
    Button _btnRelocate;

    public ActivityInventoryRawMat(){
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_Inventory_item);

        context = getApplicationContext();
        // SetFullScreen is where setContentView happens, so it has to run before InitControls
        // calls findViewById, which would otherwise find no views.
        SetFullScreen();
        InitControls();
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    private void SetFullScreen() {
        // Window features must be requested before the setContentView below; Android throws if
        // content is already set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_inventory_rawmat);

        // This work only for android 4.4+
        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        // The bars are hidden while the content is laid out as if they were absent, so the layout
        // does not shift when they reappear.
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // When the fullscreen bit is cleared, for instance when the user swipes the
                    // bars back in, the whole flag set is applied again to hide them.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });
        }
    }

    private void InitControls(){
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow reuses onBackPressed, so both ways out end in finish().
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        _btnStockIn = findViewById(R.id.btn_stock_in);
        _btnStockOut = findViewById(R.id.btn_stock_out);
        _btnRelocate = findViewById(R.id.btn_stock_relocate);

        // BUTTON CLICK LISTENER
        _btnStockIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each button starts its screen with an explicit Intent and no extras, and this
                // menu stays on the back stack underneath.
                Intent i = new Intent(ActivityInventoryRawMat.this, ActivityInventoryRawMatStockIn.class);
                startActivity(i);
            }
        });

        _btnStockOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ActivityInventoryRawMat.this, ActivityInventoryRawMatStockOut.class);
                startActivity(i);
            }
        });

        _btnRelocate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ActivityInventoryRawMat.this, ActivityInventoryRawMatRelocate.class);
                startActivity(i);
            }
        });
    }

}
