/*
 * Full-screen product picker for one drink category. It fills a two-column grid with four fixed
 * products and, when one is tapped, returns that product's programAddr to the activity that
 * started it and closes. The on-screen back button returns RESULT_CANCELED with programAddr 0
 * instead. Both paths go through PlaceOrder, which sets the result on the parent activity when
 * this one is embedded and on itself otherwise. onCreate must keep SetFullScreen before
 * InitControl and InitData before InitAdapter.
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
import rms.printdaily.com.recipeapp.object.KioskProductOptionObject;

public class ActivityKioskMenuHotColdDrink extends AppCompatActivity {
    private static final String TAG = "KioskHotCold";

    ImageView _imgHeader;
    Button _btnBack;
    TextView _lblTitle;

    RecyclerView mRecyclerView = null;
    KioskProductRecyclerViewAdapter mAdapter = null;
    /**
     * Products in display order; InitData adds Caffè Latte first, then Mocha, Cappuccino and Long
     * Black.
     */
    List<KioskProductObject> mDataset = null;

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

    /**
     * Empty, so the system back key does nothing; the on-screen back button is the only way out
     * without ordering.
     */
    @Override
    public void onBackPressed() {
        // Disable back button.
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

        // Uses the category menu's layout, so the view ids looked up in InitControl are the ones
        // that layout defines.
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
        // Two columns, so the four products fill two rows of two.
        mRecyclerView.setLayoutManager(new GridLayoutManager(context, 2));

        _imgHeader = (ImageView)findViewById(R.id.img_header);
        _lblTitle = (TextView)findViewById(R.id.label_title);
        _btnBack = (Button) findViewById(R.id.btn_back);

        // A fixed English title, not a string resource as in the category menu.
        _lblTitle.setText("SELECT A FLAVOR");
        Picasso.get().load(R.drawable.kiosk_mainmenu).resize(1080,300).centerCrop().into(_imgHeader);

        // Made visible here because this screen, unlike the category menu, offers a way back.
        _btnBack.setVisibility(View.VISIBLE);
        _btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isDiscard true sends RESULT_CANCELED with programAddr 0, which the category
                // menu's onActivityResult ignores.
                PlaceOrder(true, 0);
            }
        });
    }

    private void InitData() {
        // The order of the adds sets the grid order: the latte first, through
        // AddCaffeLatteProductOption, then mocha, cappuccino and long black.
        mDataset = new ArrayList<>();

        // Caffe Latte
        AddCaffeLatteProductOption();

        // Caffe Mocha
        KioskProductObject caffeMocha = new KioskProductObject();
        caffeMocha.imageResource = R.drawable.kiosk_espresso_mocha;
        caffeMocha.name = "Caff\u00e8 Mocha";
        caffeMocha.pricePrefix = "from ";
        caffeMocha.hotPrice = 6.00;
        caffeMocha.coldPrice = 6.50;
        // This is the value handed back on a tap and then passed on unchanged to the progress
        // screen.
        caffeMocha.programAddr = 0x8A0;
        // No option list here; only the latte sets hasOption.
        caffeMocha.hasOption = false;

        mDataset.add(caffeMocha);

        // Cappuccino
        KioskProductObject cappuccino = new KioskProductObject();
        cappuccino.imageResource = R.drawable.kiosk_espresso_cappuccino;
        cappuccino.name = "Cappuccino";
        cappuccino.pricePrefix = "from ";
        cappuccino.hotPrice = 6.00;
        cappuccino.coldPrice = 6.50;
        cappuccino.programAddr = 0x8A1;
        cappuccino.hasOption = false;

        mDataset.add(cappuccino);

        // Long Black
        KioskProductObject longBlack = new KioskProductObject();
        longBlack.imageResource = R.drawable.kiosk_espresso_longblack;
        longBlack.name = "Long Black";
        longBlack.pricePrefix = "from ";
        longBlack.hotPrice = 6.00;
        longBlack.coldPrice = 6.50;
        longBlack.programAddr = 0x8A2;
        longBlack.hasOption = false;

        mDataset.add(longBlack);
    }

    /**
     * Builds the only product with options: ten entries. Two plain ones, one for each hotOrCold
     * value, cost 0.0 extra. Four flavoured images are each listed once per hotOrCold value at 1.0
     * extra.
     */
    private void AddCaffeLatteProductOption() {
        // optionList is added to without being created here, so KioskProductObject must provide a
        // non-null list.
        KioskProductObject caffeLatte = new KioskProductObject();
        caffeLatte.imageResource = R.drawable.kiosk_espresso_caffelatte;
        caffeLatte.name = "Caff\u00e8 Latte";
        caffeLatte.pricePrefix = "from ";
        caffeLatte.hotPrice = 6.00;
        caffeLatte.coldPrice = 6.50;
        // The product's own programAddr is what InitAdapter's click handler returns; the
        // per-option addresses are only carried in optionList.
        caffeLatte.programAddr = 0x8A0;
        caffeLatte.hasOption = true;

        KioskProductOptionObject option1 = new KioskProductOptionObject();
        // hotOrCold 1 and 2 split the options into two groups; options 1 and 2 differ only in this
        // value and their programAddr.
        option1.hotOrCold = 1;
        option1.imageResource = R.drawable.kiosk_no_addon;
        option1.programAddr = 0x941;
        option1.addOnPrice = 0.0;

        caffeLatte.optionList.add(option1);

        KioskProductOptionObject option2 = new KioskProductOptionObject();
        option2.hotOrCold = 2;
        option2.imageResource = R.drawable.kiosk_no_addon;
        option2.programAddr = 0x942;
        option2.addOnPrice = 0.0;

        caffeLatte.optionList.add(option2);

        KioskProductOptionObject option3 = new KioskProductOptionObject();
        option3.hotOrCold = 1;
        option3.imageResource = R.drawable.kiosk_espresso_caffelatte_caramel;
        option3.programAddr = 0x943;
        // Each flavoured option adds 1.0, while the two plain options add 0.0.
        option3.addOnPrice = 1.0;

        caffeLatte.optionList.add(option3);

        KioskProductOptionObject option4 = new KioskProductOptionObject();
        option4.hotOrCold = 1;
        option4.imageResource = R.drawable.kiosk_espresso_caffelatte_hazelnut;
        option4.programAddr = 0x944;
        option4.addOnPrice = 1.0;

        caffeLatte.optionList.add(option4);

        KioskProductOptionObject option5 = new KioskProductOptionObject();
        option5.hotOrCold = 1;
        option5.imageResource = R.drawable.kiosk_espresso_caffelatte_roseflower;
        option5.programAddr = 0x945;
        option5.addOnPrice = 1.0;

        caffeLatte.optionList.add(option5);

        KioskProductOptionObject option6 = new KioskProductOptionObject();
        option6.hotOrCold = 1;
        option6.imageResource = R.drawable.kiosk_espresso_caffelatte_vanilla;
        option6.programAddr = 0x946;
        option6.addOnPrice = 1.0;

        caffeLatte.optionList.add(option6);

        // The cold group reuses each flavour's programAddr from the hot group, so 0x943 appears
        // with hotOrCold 1 in option3 and with 2 here.
        KioskProductOptionObject option7 = new KioskProductOptionObject();
        option7.hotOrCold = 2;
        option7.imageResource = R.drawable.kiosk_espresso_caffelatte_caramel;
        option7.programAddr = 0x943;
        option7.addOnPrice = 1.0;

        caffeLatte.optionList.add(option7);

        KioskProductOptionObject option8 = new KioskProductOptionObject();
        option8.hotOrCold = 2;
        option8.imageResource = R.drawable.kiosk_espresso_caffelatte_hazelnut;
        option8.programAddr = 0x944;
        option8.addOnPrice = 1.0;

        caffeLatte.optionList.add(option8);

        KioskProductOptionObject option9 = new KioskProductOptionObject();
        option9.hotOrCold = 2;
        option9.imageResource = R.drawable.kiosk_espresso_caffelatte_roseflower;
        option9.programAddr = 0x945;
        option9.addOnPrice = 1.0;

        caffeLatte.optionList.add(option9);

        KioskProductOptionObject option10 = new KioskProductOptionObject();
        option10.hotOrCold = 2;
        option10.imageResource = R.drawable.kiosk_espresso_caffelatte_vanilla;
        option10.programAddr = 0x946;
        option10.addOnPrice = 1.0;

        caffeLatte.optionList.add(option10);

        mDataset.add(caffeLatte);
    }

    private void InitAdapter() {
        mAdapter = new KioskProductRecyclerViewAdapter(mDataset, context, new KioskProductRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final KioskProductObject item, int position) {
                // Returns the product's own programAddr whatever option data it carries; isDiscard
                // false means RESULT_OK.
                PlaceOrder(false, item.programAddr);
            }
        });

        mRecyclerView.setAdapter(mAdapter);
    }

    private void PlaceOrder(boolean isDiscard, int programAddr) {
        int resultCode = Activity.RESULT_OK;

        Intent resultIntent = new Intent();

        // A cancel keeps the address argument, which the back button passes as 0.
        if (isDiscard) { resultCode = Activity.RESULT_CANCELED; }
        resultIntent.putExtra("programAddr", programAddr);

        // getParent() is non-null only when this activity is embedded in another; in that case the
        // parent carries the result back to its caller.
        if (getParent() == null) {
            setResult(resultCode, resultIntent);
        } else {
            getParent().setResult(resultCode, resultIntent);
        }

        // Finishing right after setResult delivers the result to whichever activity started this
        // one for a result, such as the category menu.
        this.finish();
    }
}
