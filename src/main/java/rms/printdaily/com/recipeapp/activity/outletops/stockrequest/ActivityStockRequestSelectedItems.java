/*
 * Edits the list of items chosen for a stock request. The list is held in shared preferences
 * through HelperPrefs and shown in a swipeable, searchable RecyclerView. InitData reads the stored
 * list and builds the adapter. The add button saves the adapter's items, marks every one as
 * selected, stores them and opens the item selector for a result. A RESULT_OK return rebuilds the
 * list from the "selectedItems" JSON extra, or from preferences when that extra is absent. Swipe
 * deletion asks for confirmation and offers an undo, and both back paths save the adapter's items
 * before finishing with RESULT_OK.
 */
package rms.printdaily.com.recipeapp.activity.outletops.stockrequest;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.StockRequestSelectedItemRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.helper.SwipeHelper;
import rms.printdaily.com.recipeapp.object.JsonStockRequestDetails;

public class ActivityStockRequestSelectedItems extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private static final String TAG = "ActivityStockRequestSelectedItems";

    LinearLayout _bttn_add_items;
    CoordinatorLayout container;
    LinearLayout lblEmpty;

    /**
     * Replaced wholesale by InitData, saveChanges and populateItems, and each time the adapter is
     * rebuilt from it, except in saveChanges.
     */
    List<JsonStockRequestDetails> mDataset = null;
    List<JsonStockRequestDetails> mDatasetSpare = null;
    RecyclerView mRecyclerView = null;
    StockRequestSelectedItemRecyclerViewAdapter mAdapter = null;

    private int currentApiVersion;
    private static Context context;
    /**
     * Both start as empty strings; mSoNo feeds the number label and mStatus feeds the adapter's
     * third argument.
     */
    String mSoNo ="";
    String mStatus ="";

    TextView lblSoNo;
    private int flags;

    private static final int REQUEST_CODE_RM = 1;


    public ActivityStockRequestSelectedItems() {
        HelperLocale.updateConfig(ActivityStockRequestSelectedItems.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before InitControls because the layout manager is built with this context.
        context = getApplicationContext();
        SetFullScreen();
        InitControls();
        InitData();
        swipeDelete();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        View v = getCurrentFocus();
        // Only ACTION_UP and ACTION_MOVE events with a focused EditText outside a web view reach
        // the keyboard check; everything else is dispatched unchanged.
        if (v == null || ev.getAction() != MotionEvent.ACTION_UP && ev.getAction() != MotionEvent.ACTION_MOVE || !(v instanceof EditText) || v.getClass().getName().startsWith("android.webkit.")) {
            return super.dispatchTouchEvent(ev);
        }
        int[] sourceCoordinates = new int[2];
        v.getLocationOnScreen(sourceCoordinates);
        // Converts the raw screen touch into the view's parent coordinates. For example, with the
        // view at screen x 100, getLeft 20 and a touch at raw x 90, x is 90 + 20 - 100 = 10, which
        // is below 20, so the keyboard is hidden.
        float x = ev.getRawX() + v.getLeft() - sourceCoordinates[0];
        float y = ev.getRawY() + v.getTop() - sourceCoordinates[1];
        if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getApplicationWindowToken(), 0);
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The list is repopulated before super is called.
        if (requestCode == REQUEST_CODE_RM && resultCode == RESULT_OK) {
            populateItems(data);
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onBackPressed() {
        // Saving comes before finishing so that deletions made in the adapter are written to
        // preferences.
        saveChanges();
        goBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_stock_request_selected_list, menu);


        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_search:
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        mAdapter.getFilter().filter(newText);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        mAdapter.getFilter().filter(query);
        return false;
    }

    private void SetFullScreen() {

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_stock_request_selected_list);

        // Hide navigation bar
        currentApiVersion = Build.VERSION.SDK_INT;

        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // KITKAT is API 19, the same threshold used for immersive mode elsewhere.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(flags);
                }
            });
        }

    }

    private void InitControls() {
       Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(view -> {
            saveChanges();
            goBack();
        });

        mRecyclerView = findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        container = findViewById(R.id.parent);
        lblSoNo = findViewById(R.id.lbl_so_no);
        lblEmpty = findViewById(R.id.empty_view);

        _bttn_add_items = findViewById(R.id.add_items);

        _bttn_add_items.setOnClickListener(view -> addItem());

    }

    private void addItem(){
        saveChanges();

        // Every item already in the list is stored with isSelected true before the selector opens.
        for (JsonStockRequestDetails obj : mDataset) {
            obj.isSelected = true;
        }

        HelperPrefs.setPrefStockRequestSelectedItems(mDataset);

        final Intent intent = new Intent(ActivityStockRequestSelectedItems.this, ActivityStockRequestItemSelector.class);
        startActivityForResult(intent, REQUEST_CODE_RM);
    }

    private void InitData(){

        mDataset = HelperPrefs.getPrefStockRequestSelectedItems();
        // mDatasetSpare refers to the same list object, not to a copy.
        mDatasetSpare = mDataset;

        this.setTitle(getResources().getString(R.string.stock_request_items));

        // With mSoNo still empty, the label is set to an empty string; only the "<AUTONUMBER>"
        // value is kept off the label.
        if((mSoNo != null) && !mSoNo.equals("<AUTONUMBER>")) {
            lblSoNo.setText(mSoNo);
        }

        initAdapter();
    }

    private void hideSoftKeyboard() {

        InputMethodManager imm =(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(getCurrentFocus()!=null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Each row's swipe exposes one Delete button that passes the row position to deleteItem. Any
     * exception while building the helper is swallowed, and the screen then works without swipe
     * deletion.
     */
    private void swipeDelete(){
        try{
            new SwipeHelper(this, mRecyclerView) {

                @Override
                public void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons) {

                    underlayButtons.add(new UnderlayButton(
                            "Delete",
                            0,
                            getResources().getColor(R.color.error), pos -> deleteItem(pos)));

                }
            };

        }catch (Exception ignored){}

    }

    private void deleteItem(int pos){

        // The confirmation uses a custom yes/no layout; nothing is removed until OK is pressed.
        final Dialog dialog = new Dialog(ActivityStockRequestSelectedItems.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        dialog.setContentView(R.layout.dialog_default_confirmation_yesno);

        ImageView iconImage = dialog.findViewById(R.id.icon_image);
        TextView textDialog = dialog.findViewById(R.id.text_dialog);
        TextView dialogTitle = dialog.findViewById(R.id.dialog_title);
        LinearLayout btnOk = dialog.findViewById(R.id.lil_btn_ok);
        LinearLayout btnCancel = dialog.findViewById(R.id.lil_btn_cancel);

        iconImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_delete_request));
        dialogTitle.setText(R.string.delete_item_title);
        textDialog.setText(R.string.delete_item);

        btnOk.setOnClickListener(view -> {

            dialog.dismiss();

            try{
                // The item is read before removal so the Snackbar's undo can put the same object
                // back at the same position.
                final JsonStockRequestDetails undoObj = mAdapter.getItem(pos);
                mAdapter.removeItem(pos);

                Snackbar snackbar = Snackbar.make(container, undoObj.itemName + " was deleted.", Snackbar.LENGTH_LONG);
                snackbar.setAction("UNDO", view1 -> {
                    mAdapter.restoreItem(undoObj, pos);
                });
                snackbar.setActionTextColor(Color.WHITE);
                snackbar.show();
            }catch (Exception ignored){}

        });

        btnCancel.setOnClickListener(view -> {
            dialog.dismiss();
        });

        dialog.show();

    }

    /**
     * Takes the adapter's current items, so deletions and restores show up here; mAdapter must
     * already exist, which initAdapter in onCreate ensures.
     */
    private void saveChanges(){
        mDataset = mAdapter.getItems();
        HelperPrefs.setPrefStockRequestSelectedItems(mDataset);
    }

    private void goBack(){

        hideSoftKeyboard();

        final Intent intent = new Intent();

        // Always reports RESULT_OK with an empty intent; the items travel through preferences, not
        // through the result.
        setResult(RESULT_OK, intent);
        finish();
    }

    private void populateItems(Intent data){

        String itemJson = data.getStringExtra("selectedItems");

        Gson gson = new Gson();

        if(itemJson != null) {
            // Arrays.asList gives a fixed-size list backed by the parsed array.
            mDataset = Arrays.asList(gson.fromJson(itemJson, JsonStockRequestDetails[].class));
        }
        else {
            mDataset = HelperPrefs.getPrefStockRequestSelectedItems();
        }

        initAdapter();
    }

    private void initAdapter(){

        // Toggles only the empty label; the RecyclerView stays visible either way.
        if(mDataset.size() == 0){
            lblEmpty.setVisibility(View.VISIBLE);
        }
        else {
            lblEmpty.setVisibility(View.GONE);
        }

        // With mStatus at its initial empty value, the third argument is true. The row click
        // handler is empty; a tap on the row lands on its container, which adds one.
        mAdapter = new StockRequestSelectedItemRecyclerViewAdapter(mDataset, context, !mStatus.equals("NEW"), (obj, pos) -> {

        });

        mRecyclerView.setAdapter(mAdapter);
    }


}
