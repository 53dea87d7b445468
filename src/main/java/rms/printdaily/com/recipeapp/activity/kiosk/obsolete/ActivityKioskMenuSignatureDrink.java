/*
 * Shows a full-screen two-column grid of eight drinks and returns the chosen drink to whichever
 * activity started this screen. onCreate builds the screen in a fixed order: SetFullScreen sets up
 * the window and layout, InitControl finds the views, InitData fills mDataset, and InitAdapter
 * binds that list to the grid. A tap on a product or on the back button ends in PlaceOrder, which
 * sets an activity result carrying a "programAddr" extra and then finishes. The immersive
 * system-UI flags built in SetFullScreen are kept in a field and applied again on focus gain and
 * whenever the bars reappear.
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

public class ActivityKioskMenuSignatureDrink extends AppCompatActivity {

    private static final String TAG = "KioskSignature";
    /**
     * Holds the application context rather than the activity, so this static field does not keep
     * the screen alive; the grid layout manager and the adapter both read it.
     */
    private static Context context;

    RecyclerView mRecyclerView = null;
    KioskProductRecyclerViewAdapter mAdapter = null;
    List<KioskProductObject> mDataset = null;

    ImageView _imgHeader;
    TextView _lblTitle;
    Button _btnBack;

    private int currentApiVersion;
    /**
     * Built once in SetFullScreen and reused by the focus handler and the visibility listener, so
     * all three apply the same flag set.
     */
    private int flags;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        SetFullScreen();
        InitControl();
        // InitAdapter has to come last: it passes mDataset, filled by InitData, to the adapter and
        // sets that adapter on mRecyclerView, which InitControl looks up.
        InitData();
        InitAdapter();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flags set at creation can be lost while another window holds focus, so they are
        // applied again each time this window regains focus; below KitKat the call is skipped.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT && hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * Overriding without calling super swallows the back key, so the screen is left only through
     * the on-screen back button or a product tap.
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

        // setContentView comes after requestWindowFeature because window features must be
        // requested before any content is added.
        setContentView(R.layout.activity_kiosk_main_menu);

        // This work only for android 4.4+
        currentApiVersion = Build.VERSION.SDK_INT;

        // The three LAYOUT flags let content sit behind the bars so it does not shift when they
        // hide or show, HIDE_NAVIGATION and FULLSCREEN hide the bars, and IMMERSIVE_STICKY lets a
        // swipe show them briefly before they hide again.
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
                            // A clear FULLSCREEN bit means the status bar is showing. For example,
                            // a visibility of 0 masks to 0 and the stored flags are applied again,
                            // while any value with that bit set is left alone.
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
        // The list is filled once before the adapter is set, so the RecyclerView's size can be
        // treated as fixed, which lets it skip a full relayout on item changes.
        mRecyclerView.setHasFixedSize(true);
        // create a two-column grid
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(context, 2);
        // With two columns the eight drinks fill four rows.
        mRecyclerView.setLayoutManager(mLayoutManager);

        _imgHeader = findViewById(R.id.img_header);
        _lblTitle = findViewById(R.id.label_title);
        _btnBack = findViewById(R.id.btn_back);

        _lblTitle.setText("SELECT A FLAVOR");

        // Picasso scales the header drawable to 1080 by 300 pixels; centerCrop fills that box and
        // crops whatever overflows, and it needs the resize target to work.
        Picasso.get()
                .load(R.drawable.kiosk_mainmenu)
                .resize(1080,300)
                .centerCrop()
                .into(_imgHeader);
        _btnBack.setVisibility(View.VISIBLE);
        _btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back button reports a discard: PlaceOrder(true, 0) gives RESULT_CANCELED
                // with programAddr 0.
                PlaceOrder(true, 0);
            }
        });
    }

    private void InitData(){
        mDataset = new ArrayList<>();
        KioskProductObject obj;

        String pricePrefix = "";
        // The first four drinks share this cold price, and the last four set 9.90 directly, so the
        // grid shows two price tiers.
        double priceCold = 8.90;

        // Sangria
        obj = new KioskProductObject();
        obj.imageResource = R.drawable.kiosk_mocktails_sangria;
        obj.name = "Sangria";
        obj.pricePrefix = pricePrefix;
        // hotPrice is 0 for every drink in this list.
        obj.hotPrice = 0;
        obj.coldPrice = priceCold;
        // Every entry carries the same programAddr, 2688, so the caller receives that value
        // whichever drink is picked.
        obj.programAddr = 2688;
        mDataset.add(obj);

        // Tropical Black Tea
        obj = new KioskProductObject();
        obj.imageResource = R.drawable.kiosk_mocktails_tropical_black_tea;
        obj.name = "Tropical Black Tea";
        obj.pricePrefix = pricePrefix;
        obj.hotPrice = 0;
        obj.coldPrice = priceCold;
        obj.programAddr = 2688;
        mDataset.add(obj);

        // Blue Tropica Ade
        obj = new KioskProductObject();
        obj.imageResource = R.drawable.kiosk_mocktails_blue_tropical_ade;
        obj.name = "Blue Tropica Ade";
        obj.pricePrefix = pricePrefix;
        obj.hotPrice = 0;
        obj.coldPrice = priceCold;
        obj.programAddr = 2688;
        mDataset.add(obj);

        // Elderflower Mojito
        obj = new KioskProductObject();
        obj.imageResource = R.drawable.kiosk_mocktails_elderflower;
        obj.name = "Elderflower Mojito";
        obj.pricePrefix = pricePrefix;
        obj.hotPrice = 0;
        obj.coldPrice = priceCold;
        obj.programAddr = 2688;
        mDataset.add(obj);

        // Hibiscus Sunrise
        obj = new KioskProductObject();
        obj.imageResource = R.drawable.kiosk_mocktails_hibiscus_sunrise;
        obj.name = "Hibiscus Sunrise";
        obj.pricePrefix = pricePrefix;
        obj.hotPrice = 0;
        obj.coldPrice = 9.90;
        obj.programAddr = 2688;
        mDataset.add(obj);

        // Purple Mojito
        obj = new KioskProductObject();
        obj.imageResource = R.drawable.kiosk_mocktails_purple_mojito;
        obj.name = "Purple Mojito";
        obj.pricePrefix = pricePrefix;
        obj.hotPrice = 0;
        obj.coldPrice = 9.90;
        obj.programAddr = 2688;
        mDataset.add(obj);

        // Passion Grenadine Black Tea
        obj = new KioskProductObject();
        obj.imageResource = R.drawable.kiosk_mocktails_passion_grenadine_black_tea;
        obj.name = "Passion Grenadine Black Tea";
        obj.pricePrefix = pricePrefix;
        obj.hotPrice = 0;
        obj.coldPrice = 9.90;
        obj.programAddr = 2688;
        mDataset.add(obj);

        // Ice Berry Black Tea
        obj = new KioskProductObject();
        obj.imageResource = R.drawable.kiosk_mocktails_ice_berry_black_tea;
        obj.name = "Ice Berry Black Tea";
        obj.pricePrefix = pricePrefix;
        obj.hotPrice = 0;
        obj.coldPrice = 9.90;
        obj.programAddr = 2688;
        mDataset.add(obj);

    }

    private void InitAdapter(){
        mAdapter = new KioskProductRecyclerViewAdapter(mDataset, context, new KioskProductRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final KioskProductObject item, int position) {
                // Position is ignored. Only the tapped item's programAddr goes back, with a
                // non-discard flag, so the result is RESULT_OK.
                PlaceOrder(false, item.programAddr);
            }
        });
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Turns isDiscard into the result code (true gives RESULT_CANCELED, false gives RESULT_OK) and
     * attaches programAddr as an int extra. For example, tapping Sangria yields RESULT_OK with
     * programAddr 2688.
     */
    private void PlaceOrder(boolean isDiscard, int programAddr) {
        int resultCode = Activity.RESULT_CANCELED;
        if (!isDiscard) {
            resultCode = Activity.RESULT_OK;
        }
        Intent intent = new Intent();
        intent.putExtra("programAddr", programAddr);

        // When this activity is embedded in a parent activity, the result is set on the parent,
        // which is the one its starter hears back from; otherwise it is set here.
        if (getParent() == null) {
            setResult(resultCode, intent);
        } else {
            getParent().setResult(resultCode, intent);
        }
        // finish runs after setResult so the stored result is delivered to the caller as this
        // screen closes.
        finish();
    }
}
