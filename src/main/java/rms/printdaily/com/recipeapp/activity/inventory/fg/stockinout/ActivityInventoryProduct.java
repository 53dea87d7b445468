/*
 * Shows a menu screen for finished-product stock whose three buttons open the stock-in, stock-out
 * and relocate screens. onCreate sets the title, switches the window to immersive full screen and
 * inflates the layout, then wires the toolbar and buttons. The full-screen step has to run first
 * because it also sets the content view, and the control lookups read views from that layout.
 */
package rms.printdaily.com.recipeapp.activity.inventory.fg.stockinout;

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

public class ActivityInventoryProduct extends AppCompatActivity {
    private static final String TAG = "InventoryProduct";
    private static Context context;
    Toolbar toolbar;
    Button _btnStockIn, _btnStockOut, _btnRelocate;
    private int currentApiVersion;
    private int flags;

    /**
     * Calls the locale helper with this activity while it is being constructed, so the call
     * happens before onCreate and before any string resource is read there.
     */
    public ActivityInventoryProduct() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.title_activity_Inventory_product);
        // Stores the application context, not the activity, in the static field.
        context = getApplicationContext();
        SetFullScreen();
        InitControls();
    }

    /**
     * Finishing here returns to whichever screen opened this menu; the toolbar's up arrow calls
     * this method too.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    private void SetFullScreen() {
        // The no-title feature has to be requested before setContentView, which is why the layout
        // is inflated inside this method rather than in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_inventory_product);

        currentApiVersion = Build.VERSION.SDK_INT;

        // Hides both system bars and lays content out beneath them, so the screen uses the whole
        // display.
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // This work only for android 4.4+
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            // Re-apply the flags whenever the system bars become visible again
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // The fullscreen bit is cleared when the user swipes the bars back in;
                    // re-applying the saved flags hides them again.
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
            public void onClick(View v) {
                onBackPressed();
            }
        });

        _btnStockIn     = (Button)findViewById(R.id.btn_stock_in);
        _btnStockOut    = (Button)findViewById(R.id.btn_stock_out);
        _btnRelocate    = (Button)findViewById(R.id.btn_stock_relocate);

        // Each button starts its screen without finishing this one, so back from any of them lands
        // here again.
        _btnStockIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityInventoryProduct.this, ActivityInventoryProductStockIn.class);
                startActivity(intent);
            }
        });

        _btnStockOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityInventoryProduct.this, ActivityInventoryProductStockOut.class);
                startActivity(intent);
            }
        });

        _btnRelocate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityInventoryProduct.this, ActivityInventoryProductRelocate.class);
                startActivity(intent);
            }
        });

    }
}
