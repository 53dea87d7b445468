/*
 * Full-screen category menu that lists three fixed categories in a two-column grid and opens the
 * matching product screen for a result. A product screen returns RESULT_OK with a programAddr
 * extra. onActivityResult passes that value to ExecuteCommand, which starts ActivityKioskProgress
 * with it unless it is zero. onCreate's order matters: SetFullScreen sets the content view before
 * InitControl looks up views, and InitData builds the list before InitAdapter hands it to the
 * RecyclerView.
 */
package rms.printdaily.com.recipeapp.activity.kiosk.obsolete;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.KioskMainMenuRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.object.KioskMainMenuObject;

public class ActivityKioskMainMenu extends AppCompatActivity {
    private static final String TAG = "ActivityKioskMainMenu";
    /**
     * Passed to startActivityForResult in ShowProducts; onActivityResult ignores results that
     * carry any other request code.
     */
    private static final int REQUEST_CODE = 1;

    ImageView _imgHeader;
    TextView _lblTitle;

    RecyclerView mRecyclerView = null;
    KioskMainMenuRecyclerViewAdapter mAdapter = null;
    /**
     * Fixed list built in InitData; each item's id is the key that ShowProducts switches on.
     */
    List<KioskMainMenuObject> mDataset = null;

    private int currentApiVersion;
    private int flags;
    private static Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this.getApplicationContext();

        SetFullScreen();
        InitControl();
        InitData();
        InitAdapter();
    }

    @Override
    public void onBackPressed() {
        // Disable back button.
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancel result, such as a product screen's back button sends, falls through and does
        // nothing.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // A missing extra reads as 0, which ExecuteCommand treats as nothing to run.
            int programAddr = data.getIntExtra("programAddr",0);
            ExecuteCommand(programAddr);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        if (currentApiVersion >= Build.VERSION_CODES.KITKAT && hasFocus)
        {
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    private void SetFullScreen(){
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_kiosk_main_menu);

        currentApiVersion = android.os.Build.VERSION.SDK_INT;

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
                    if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                    {
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });
        }
    }

    private void InitControl() {
        mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        // Two columns, so the three categories lay out as two on the first row and one below.
        mRecyclerView.setLayoutManager(new GridLayoutManager(context, 2));

        _imgHeader = (ImageView)findViewById(R.id.img_header);
        _lblTitle = (TextView)findViewById(R.id.label_title);
        // The title is upper-cased in code, so the string resource can be stored in any case.
        _lblTitle.setText(this.getString(R.string.select_a_category).toUpperCase());

        // Header image scaled to exactly 1080 by 300 pixels and center-cropped.
        Picasso.get().load(R.drawable.kiosk_mainmenu).resize(1080,300).centerCrop().into(_imgHeader);
    }

    private void InitData() {
        mDataset = new ArrayList<>();

        // Ids must match the cases in ShowProducts: 1, 2 and 3 open the hot/cold, signature and
        // soft-serve screens.
        KioskMainMenuObject hotColdCategory = new KioskMainMenuObject();
        hotColdCategory.id = "1";
        hotColdCategory.categoryImageResource = R.drawable.kiosk_mainmenu_hotcolddrink;
        hotColdCategory.categoryName = "Hot & Cold Drinks";
        hotColdCategory.isEnabled = true;
        hotColdCategory.remarks = "";

        mDataset.add(hotColdCategory);

        KioskMainMenuObject signatureCategory = new KioskMainMenuObject();
        signatureCategory.id = "2";
        signatureCategory.categoryImageResource = R.drawable.kiosk_mainmenu_signaturedrinks;
        signatureCategory.categoryName = "Signature Drinks";
        signatureCategory.isEnabled = true;
        signatureCategory.remarks = "";

        mDataset.add(signatureCategory);

        KioskMainMenuObject coldTreatsCategory = new KioskMainMenuObject();
        coldTreatsCategory.id = "3";
        coldTreatsCategory.categoryImageResource = R.drawable.kiosk_mainmenu_coldtreats;
        coldTreatsCategory.categoryName = "Cold Treats";
        coldTreatsCategory.isEnabled = true;
        coldTreatsCategory.remarks = "";

        mDataset.add(coldTreatsCategory);
    }

    private void InitAdapter() {
        mAdapter = new KioskMainMenuRecyclerViewAdapter(mDataset, context, new KioskMainMenuRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final KioskMainMenuObject item, int position) {
                // Only the item's id is used; position is ignored.
                ShowProducts(item.id);
            }
        });

        mRecyclerView.setAdapter(mAdapter);
    }

    private void ShowProducts(String categoryID) {
        Class targetClass = null;

        // Ids 4 and 5 return without opening anything; any other unknown id, such as 7, falls to
        // the default and opens the soft-serve screen.
        switch (categoryID) {
            case "1":
                targetClass = ActivityKioskMenuHotColdDrink.class;
                break;
            case "2":
                targetClass = ActivityKioskMenuSignatureDrink.class;
                break;
            case "3":
                targetClass = ActivityKioskMenuSoftServe.class;
                break;
            case "4":
                return;
            case "5":
                return;
            default:
                targetClass = ActivityKioskMenuSoftServe.class;
                break;
        }

        // Started for a result so that the chosen product's programAddr comes back through
        // onActivityResult with REQUEST_CODE.
        startActivityForResult(new Intent(this, targetClass), REQUEST_CODE);
    }

    private void ExecuteCommand(int programAddr) {
        // Zero is what a cancel sends and what a missing extra reads as, so it never starts the
        // progress screen.
        if (programAddr == 0) { return; }

        LaunchProgress(programAddr);
    }

    private void LaunchProgress(int programAddr) {
        Intent intent = new Intent(this, ActivityKioskProgress.class);

        Bundle params = new Bundle();
        // Passed on under the same programAddr key as the result extra. This menu is not finished,
        // so it stays beneath the progress screen.
        params.putInt("programAddr", programAddr);

        intent.putExtras(params);

        startActivity(intent);
    }
}
