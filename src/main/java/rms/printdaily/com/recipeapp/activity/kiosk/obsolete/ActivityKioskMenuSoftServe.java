/*
 * Presents three soft-serve flavors in a full-screen two-column grid and hands the chosen flavor's
 * program address back to the activity that started it. onCreate sets up the window and layout,
 * looks up the views, builds the three-item list and then attaches it through the adapter, in that
 * order. Picking a flavor returns RESULT_OK with that flavor's programAddr, and the back button
 * returns RESULT_CANCELED with 0. Immersive flags are stored in a field and applied again when
 * focus returns or when the bars reappear.
 */
package rms.printdaily.com.recipeapp.activity.kiosk.obsolete;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.KioskProductRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.object.KioskProductObject;

public class ActivityKioskMenuSoftServe extends AppCompatActivity {

    private static final String TAG = "KioskSoftServe";
    /**
     * Application context kept statically for the layout manager and adapter; being the
     * application context, it does not hold on to this activity.
     */
    private static Context context;

    RecyclerView mRecyclerView = null;
    KioskProductRecyclerViewAdapter mAdapter = null;
    List<KioskProductObject> mDataset = null;

    ImageView _imgHeader;
    TextView _lblTitle;
    Button _btnBack;

    private int currentApiVersion;
    private int flags;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        SetFullScreen();
        InitControl();
        InitData();
        // InitAdapter depends on both earlier steps: it needs mDataset from InitData and
        // mRecyclerView from InitControl.
        InitAdapter();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Applies the stored flags again whenever this window regains focus, on KitKat and above,
        // because they may be cleared while another window has focus.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT && hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * Without a call to super, the back key does nothing here; leaving goes through the on-screen
     * back button or a flavor tap.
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

        // Must follow requestWindowFeature, since features cannot be requested once content is
        // set.
        setContentView(R.layout.activity_kiosk_main_menu);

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
                            // Masking with FULLSCREEN tells whether the status bar has come back:
                            // a result of 0 means it is visible, and the flags are applied again.
                            if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView.setSystemUiVisibility(flags);
                            }
                        }
                    });
        }

    }

    @SuppressLint("SetTextI18n")
    private void InitControl(){
        mRecyclerView = findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        // create a two-column grid
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(context, 2);
        // Three items over two columns give two rows, the second holding a single cell.
        mRecyclerView.setLayoutManager(mLayoutManager);

        _imgHeader = findViewById(R.id.img_header);
        _lblTitle = findViewById(R.id.label_title);
        _btnBack = findViewById(R.id.btn_back);

        _lblTitle.setText("SELECT A FLAVOR");

        // The header is scaled to 1080 by 300 and center-cropped to fill that box.
        Picasso.get()
                .load(R.drawable.kiosk_softserve)
                .resize(1080,300)
                .centerCrop()
                .into(_imgHeader);
        _btnBack.setVisibility(View.VISIBLE);
        _btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back returns a discard, RESULT_CANCELED with programAddr 0.
                PlaceOrder(true, 0);
            }
        });
    }

    private void InitData(){
        mDataset = new ArrayList<>();
        KioskProductObject obj;

        String pricePrefix = "";
        // Used by the second and third flavors; Vanilla sets its own price of 4.
        double priceCold = 3.5;

        // Vanilla
        obj = new KioskProductObject();
        obj.imageResource = R.drawable.kiosk_softserve_vanilla;
        obj.name = "Vanilla";
        obj.pricePrefix = pricePrefix;
        obj.coldPrice = 4;
        obj.programAddr = 2212;
        // Vanilla is the only entry with hasOption true; the other two set it false.
        obj.hasOption = true;
        mDataset.add(obj);

        // Creen Tea
        obj = new KioskProductObject();
        obj.imageResource = R.drawable.kiosk_softserve_greentea;
        obj.name = "Creen Tea";
        obj.pricePrefix = pricePrefix;
        obj.coldPrice = priceCold;
        // Each flavor has its own programAddr, and the values do not follow list order: Vanilla
        // 2212, Twist 2213, Creen Tea 2214.
        obj.programAddr = 2214;
        obj.hasOption = false;
        mDataset.add(obj);

        // Twist
        obj = new KioskProductObject();
        obj.imageResource = R.drawable.kiosk_softserve_mix;
        obj.name = "Twist";
        obj.pricePrefix = pricePrefix;
        obj.coldPrice = priceCold;
        obj.programAddr = 2213;
        obj.hasOption = false;
        mDataset.add(obj);
    }

    private void InitAdapter(){
        mAdapter = new KioskProductRecyclerViewAdapter(mDataset, context, new KioskProductRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final KioskProductObject item, int position) {
                // Sends the tapped flavor's programAddr as a non-discard, so tapping Twist returns
                // RESULT_OK with 2213.
                PlaceOrder(false, item.programAddr);
            }
        });
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Maps isDiscard to RESULT_CANCELED or RESULT_OK, puts programAddr in the result intent and
     * closes the screen so the caller receives both.
     */
    private void PlaceOrder(boolean isDiscard, int programAddr) {
        int resultCode = Activity.RESULT_CANCELED;
        if (!isDiscard) {
            resultCode = Activity.RESULT_OK;
        }
        Intent intent = new Intent();
        intent.putExtra("programAddr", programAddr);

        // An embedded activity must report through its parent; a standalone one sets its own
        // result.
        if (getParent() == null) {
            setResult(resultCode, intent);
        } else {
            getParent().setResult(resultCode, intent);
        }
        finish();
    }
}
