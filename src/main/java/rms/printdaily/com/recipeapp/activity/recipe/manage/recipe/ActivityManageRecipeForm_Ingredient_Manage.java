/*
 * Edits one ingredient row of a recipe. The row is new when the launching intent's ingId is empty
 * and existing otherwise. The ingredient comes from one of four tabs: typed in by hand, a searched
 * raw material, a searched semi-finished product, or another recipe. Each selection writes the
 * shared m-fields and the name box and resets the other two link ids. Search boxes debounce typing
 * and start AsyncTasks whose background threads post results back through runOnUiThread into the
 * lists behind the spinners. Save, Delete and Discard end in a create, update or delete HTTP
 * request or a cancel, and GoBack returns RESULT_OK or RESULT_CANCELED to the caller.
 */
package rms.printdaily.com.recipeapp.activity.recipe.manage.recipe;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.CustomSpinnerAdapter;
import rms.printdaily.com.recipeapp.helper.HelperIO;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonRecipeIngredientItemObject;
import rms.printdaily.com.recipeapp.object.JsonRecipeIngredientUomObject;
import rms.printdaily.com.recipeapp.object.JsonRecipeItemObject;

public class ActivityManageRecipeForm_Ingredient_Manage extends AppCompatActivity {
    /**
     * Passes the activity to HelperLocale.updateConfig while it is still being constructed, which
     * is before onCreate inflates the layout or reads any string resource.
     */
    public ActivityManageRecipeForm_Ingredient_Manage()
    {
        HelperLocale.updateConfig(this);
    }
    private static final String TAG = "ManageIngredientManage";
    /**
     * Static, so it is shared by the whole class and outlives this instance. onCreate sets it to
     * the application context, and every request constructor replaces it with the activity. The
     * toasts, adapters and request field initializers read whichever value is current at that
     * moment.
     */
    private static Context context;
    /**
     * Created in InitControls and used for the two write-permission flags and the saved UOM list.
     * The request classes build their own HelperPrefs from context.
     */
    HelperPrefs prefs;

    /**
     * Working copy of the ingredient that the create and update requests send. InitData fills
     * these fields from the intent extras, and the tab and spinner handlers change the link ids
     * and the UOM id. Save copies name, category and quantity from the text boxes just before a
     * request starts. Each selection handler keeps only its own link id and sets the other two to
     * the same constant id.
     */
    String
            mRecipeId = "",
            mIngId = "",
            mItemId = "",
            mSemiFgId = "",
            mChildRecipeId = "",
            mItemName = "",
            mCategory = "",
            mQuantity = "",
            mUomId = ""
            ;

    /**
     * Per-tab search boxes plus the three editable fields that validate checks and Save reads.
     * _itemName is also overwritten whenever a list selection changes, so a typed name is replaced
     * by the picked item's name.
     */
    EditText
            _search,
            _searchRawMat,
            _searchSemiFg,
            _searchRecipe,

            _itemName,
            _category,
            _quantity
            ;

    /**
     * _uom shows names from _uomList, and the other three spinners show names from _rawMatList,
     * _semiFgList and _recipeList. In every case spinner position i is index i of the backing
     * list, which each selection handler relies on when it calls get(position).
     */
    Spinner
            _uom,

            _ddRawMat,
            _ddSemiFg,
            _ddRecipe
            ;

    /**
     * Labels that mirror the selected ids. The handlers set them in step with the matching
     * m-fields, and Save never reads them back.
     */
    TextView
            _itemId,
            _semiFgId,
            _linkedRecipeId,

            _uomId
            ;

    /**
     * Tab buttons. A click shows that tab's panel, hides the other panels, and paints its own
     * button green and the rest white.
     */
    Button
            _btnManual,
            _btnRawMat,
            _btnSemiFg,
            _btnRecipe
            ;

    LinearLayout
            _pnlManual,
            _pnlRawMat,
            _pnlSemiFg,
            _pnlRecipe
            ;

    /**
     * Backing lists for the three pickers. InitData starts them either empty or holding the single
     * saved item. Each successful search replaces the whole list with the server result instead of
     * merging into it.
     */
    List<JsonRecipeIngredientItemObject> _rawMatList;
    List<JsonRecipeIngredientItemObject> _semiFgList;
    List<JsonRecipeItemObject> _recipeList;

    /**
     * Choices behind the _uom spinner. They come from preferences for manual, semi-finished and
     * recipe ingredients, and from the server for a raw material. The list must be replaced before
     * a new adapter is set, so that the selection listener indexes the right list.
     */
    List<JsonRecipeIngredientUomObject> _uomList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before InitControls and InitData because both build spinner adapters from context.
        context = getApplicationContext();
        setContentView(R.layout.activity_manage_recipe_form_ingredient_manage);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The toolbar's up arrow goes through onBackPressed, so leaving an existing ingredient is
        // confirmed the same way as the system back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // InitControls must run first: it creates prefs and looks up the views that InitData then
        // fills.
        InitControls();
        InitData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The request constructors point the static context at this activity. Resetting it to the
        // application context here stops later users from holding a destroyed activity. It is left
        // alone when another instance has already replaced it.
        if (context == this) context = getApplicationContext();
    }

    @Override
    public void onBackPressed() {
        // An empty ingredient id means a new, unsaved ingredient, which closes at once without
        // setting a result. An existing ingredient asks for confirmation first through Discard.
        if (mIngId.equals(""))
            finish();
        else
            Discard();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_manage_recipe_form_step_manage, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both actions only start their work, whether a dialog or an AsyncTask, and then fall
        // through to the superclass call.
        int id = item.getItemId();

        if (id == R.id.action_save) {
            Save();
        } else if (id == R.id.action_delete) {
            Delete();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps each item to its description in list order, so adapter position i names list element i.
     * An empty list gives an empty adapter.
     */
    private ArrayList<String> getItemList(List<JsonRecipeIngredientItemObject> list) {
        ArrayList<String> output = new ArrayList<>();

        for(int i=0;i<list.size();i++)
            output.add(list.get(i).description);

        return output;
    }

    /**
     * Same mapping for recipes, using each recipe's name.
     */
    private ArrayList<String> getRecipeList(List<JsonRecipeItemObject> list) {
        ArrayList<String> output = new ArrayList<>();

        for(int i=0;i<list.size();i++)
            output.add(list.get(i).name);

        return output;
    }

    /**
     * Same mapping for UOMs, using name. The _uom selection listener depends on this order
     * matching _uomList.
     */
    private ArrayList<String> getUOMList(List<JsonRecipeIngredientUomObject> list) {
        ArrayList<String> output = new ArrayList<>();

        for(int i=0;i<list.size();i++)
            output.add(list.get(i).name);

        return output;
    }

    /**
     * Linear search of _uomList that returns the first matching index, or -1 when no entry
     * matches. Example: with ids [g, kg, ml], id kg gives 1 and id l gives -1. A null id makes
     * equals false for every entry, so it also gives -1.
     */
    private Integer getUOMPosition(String id) {
        Integer pos = -1;

        for(int i=0;i<_uomList.size();i++) {
            if (_uomList.get(i).id.equals(id)) {
                pos = i;
                break;
            }
        }

        return pos;
    }

    private void InitControls() {
        // prefs must exist before the permission checks below and before InitData reads the saved
        // UOMs.
        prefs = new HelperPrefs(this);

        _uom = (Spinner) findViewById(R.id.dd_uom);

        _itemId = (TextView) findViewById(R.id.lbl_item_id);
        _semiFgId = (TextView) findViewById(R.id.lbl_semifg_id);
        _linkedRecipeId = (TextView) findViewById(R.id.lbl_linked_recipe_id);
        _uomId = (TextView) findViewById(R.id.lbl_uom_id);

        _search = (EditText) findViewById(R.id.txt_search);

        _itemName = (EditText) findViewById(R.id.txt_item_name);
        _category = (EditText) findViewById(R.id.txt_category);
        _quantity = (EditText) findViewById(R.id.txt_quantity);

        _btnRawMat = (Button) findViewById(R.id.tab_raw_material);
        _btnSemiFg = (Button) findViewById(R.id.tab_semi_fg);
        _btnRecipe = (Button) findViewById(R.id.tab_linked_recipe);
        _btnManual = (Button) findViewById(R.id.tab_manual);

        _pnlRawMat = (LinearLayout) findViewById(R.id.panel_raw_mat);
        _pnlSemiFg = (LinearLayout) findViewById(R.id.panel_semi_fg);
        _pnlRecipe = (LinearLayout) findViewById(R.id.panel_linked_recipe);
        _pnlManual = (LinearLayout) findViewById(R.id.panel_manual);

        _searchRawMat = (EditText) findViewById(R.id.txt_search_rawmat);
        _searchSemiFg = (EditText) findViewById(R.id.txt_search_semifg);
        _searchRecipe = (EditText) findViewById(R.id.txt_search_recipe);

        _ddRawMat = (Spinner) findViewById(R.id.dd_raw_material);
        _ddSemiFg = (Spinner) findViewById(R.id.dd_semi_fg);
        _ddRecipe = (Spinner) findViewById(R.id.dd_recipe);

        // Without the item write flag, the raw-material tab and its panel are removed. InitData
        // repeats this check after it picks a panel for an existing ingredient.
        if(!prefs.GetPrefBool("ITEMMAINTWRITE")) {
            _btnRawMat.setVisibility(View.GONE);
            _pnlRawMat.setVisibility(View.GONE);
        }

        if(!prefs.GetPrefBool("SEMIFGMAINTWRITE")) {
            _btnSemiFg.setVisibility(View.GONE);
            _pnlSemiFg.setVisibility(View.GONE);
        }

        /* *** Tabs ***  */
        _btnManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Manual entry has no selected item to supply a UOM. The full list from
                // preferences is restored and the spinner stays editable. The links of an earlier
                // selection are dropped.
                _pnlManual.setVisibility(View.VISIBLE);
                _pnlRawMat.setVisibility(View.GONE);
                _pnlSemiFg.setVisibility(View.GONE);
                _pnlRecipe.setVisibility(View.GONE);

                _btnManual.setBackgroundResource(R.drawable.tab_green);
                _btnRawMat.setBackgroundResource(R.drawable.tab_white);
                _btnSemiFg.setBackgroundResource(R.drawable.tab_white);
                _btnRecipe.setBackgroundResource(R.drawable.tab_white);

                _searchRawMat.setText("");
                _searchSemiFg.setText("");
                _searchRecipe.setText("");

                _itemId.setText("");
                _semiFgId.setText("");
                _linkedRecipeId.setText("");
                mItemId = "00000000-0000-0000-0000-000000000000";
                mSemiFgId = "00000000-0000-0000-0000-000000000000";
                mChildRecipeId = "00000000-0000-0000-0000-000000000000";

                _uomList = prefs.GetPrefUOMs();
                CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(context, getUOMList(_uomList));
                _uom.setAdapter(adapter);
                _uom.setEnabled(true);
                _uom.setAlpha(1);
            }
        });

        _btnRawMat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the semi-finished and recipe tabs, this one keeps the current UOM list
                // and leaves the spinner editable. Re-applying the current selection below then
                // fetches the item's own UOMs from the server.
                _pnlRawMat.setVisibility(View.VISIBLE);
                _pnlSemiFg.setVisibility(View.GONE);
                _pnlRecipe.setVisibility(View.GONE);
                _pnlManual.setVisibility(View.GONE);

                _btnManual.setBackgroundResource(R.drawable.tab_white);
                _btnRawMat.setBackgroundResource(R.drawable.tab_green);
                _btnSemiFg.setBackgroundResource(R.drawable.tab_white);
                _btnRecipe.setBackgroundResource(R.drawable.tab_white);

                _uom.setEnabled(true);
                _uom.setAlpha(1);

                // The size check avoids calling get on an empty list before any search has
                // returned. Example: with three results and position 2 selected, the third item
                // becomes the ingredient and its UOMs are requested.
                if(_rawMatList.size() > 0)
                    RawMatSelectionChanged(_ddRawMat.getSelectedItemPosition());
            }
        });

        _btnSemiFg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _pnlRawMat.setVisibility(View.GONE);
                _pnlSemiFg.setVisibility(View.VISIBLE);
                _pnlRecipe.setVisibility(View.GONE);
                _pnlManual.setVisibility(View.GONE);

                _btnRawMat.setBackgroundResource(R.drawable.tab_white);
                _btnSemiFg.setBackgroundResource(R.drawable.tab_green);
                _btnRecipe.setBackgroundResource(R.drawable.tab_white);
                _btnManual.setBackgroundResource(R.drawable.tab_white);

                // The saved UOM list is restored so getUOMPosition can find the product's own UOM.
                // The spinner is then disabled and dimmed to 0.4 alpha, because the UOM comes from
                // the selected product rather than from the user.
                _uomList = prefs.GetPrefUOMs();
                CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(context, getUOMList(_uomList));
                _uom.setAdapter(adapter);
                _uom.setEnabled(false);
                _uom.setAlpha(0.4f);

                // Re-applies the current product so the link ids, name and UOM match this tab
                // after switching from another one.
                if(_semiFgList.size() > 0)
                    SemiFgSelectionChange(_ddSemiFg.getSelectedItemPosition());
            }
        });

        _btnRecipe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _pnlRecipe.setVisibility(View.VISIBLE);
                _pnlRawMat.setVisibility(View.GONE);
                _pnlSemiFg.setVisibility(View.GONE);
                _pnlManual.setVisibility(View.GONE);

                _btnRawMat.setBackgroundResource(R.drawable.tab_white);
                _btnSemiFg.setBackgroundResource(R.drawable.tab_white);
                _btnRecipe.setBackgroundResource(R.drawable.tab_green);
                _btnManual.setBackgroundResource(R.drawable.tab_white);

                // Same UOM handling as the semi-finished tab. Here the linked recipe's
                // unitOfMeasurementId decides the selection.
                _uomList = prefs.GetPrefUOMs();
                CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(context, getUOMList(_uomList));
                _uom.setAdapter(adapter);
                _uom.setEnabled(false);
                _uom.setAlpha(0.4f);

                if(_recipeList.size() > 0)
                    RecipeSelectionChange(_ddRecipe.getSelectedItemPosition());
            }
        });

        /* *** Search *** */
        _searchRawMat.addTextChangedListener(new TextWatcher()
        {
            // Each watcher owns its own Timer. A cancelled Timer cannot schedule again, so a fresh
            // one is made on every keystroke.
            private Timer timer = new Timer();
            private final long DELAY = 500; // in ms

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                final String searchText = s.toString();
                // Cancelling drops the search still pending from the previous keystroke, so only
                // text left unchanged for the full DELAY is searched. Example: typing f, l and o
                // with 200 ms gaps cancels twice and searches flo once, 500 ms after the last key.
                timer.cancel();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The TimerTask runs on the Timer's own thread. The hop to the UI thread
                        // is needed because an AsyncTask must be created and executed there, and
                        // it shows a progress dialog.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Text shorter than two characters starts no request and leaves
                                // the last results in the spinner. Clearing the box, as the manual
                                // tab does, also ends here.
                                if(searchText.length() >= 2)
                                {
                                    SearchRawMaterialRequest search = new SearchRawMaterialRequest(ActivityManageRecipeForm_Ingredient_Manage.this);
                                    search.execute(searchText);
                                }
                            }
                        });
                    }
                }, DELAY);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Same debounce as the raw-material box, but starting a semi-finished product search.
        _searchSemiFg.addTextChangedListener(new TextWatcher()
        {
            private Timer timer = new Timer();
            private final long DELAY = 500; // in ms

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                final String searchText = s.toString();
                timer.cancel();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(searchText.length() >= 2)
                                {
                                    SearchSemiFgRequest search = new SearchSemiFgRequest(ActivityManageRecipeForm_Ingredient_Manage.this);
                                    search.execute(searchText);
                                }
                            }
                        });
                    }
                }, DELAY);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Same debounce again for the linked-recipe search.
        _searchRecipe.addTextChangedListener(new TextWatcher()
        {
            private Timer timer = new Timer();
            private final long DELAY = 500; // in ms

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                final String searchText = s.toString();
                timer.cancel();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(searchText.length() >= 2)
                                {
                                    SearchRecipeRequest search = new SearchRecipeRequest(ActivityManageRecipeForm_Ingredient_Manage.this);
                                    // Passes mRecipeId first and the text second. The request puts
                                    // both into the URL, so the current recipe's id travels with
                                    // every recipe search.
                                    search.execute(mRecipeId, searchText);
                                }
                            }
                        });
                    }
                }, DELAY);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        /* Dropdowns */
        _ddRawMat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Called for user picks and also when a newly set adapter makes its first entry
                // the selection. A fresh result list therefore makes its first item the ingredient
                // and requests that item's UOMs.
                RawMatSelectionChanged(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        _ddSemiFg.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Selecting a product copies its UOM id directly; no request is made.
                SemiFgSelectionChange(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        _ddRecipe.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                RecipeSelectionChange(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        _uom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Indexes _uomList with the spinner position, so the adapter must have been built
                // from the current _uomList. The id goes into both the hidden label and mUomId,
                // which the save requests send.
                JsonRecipeIngredientUomObject uom = _uomList.get(position);
                _uomId.setText(uom.id);
                mUomId = uom.id;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        // Runs after all listeners are attached, so the form opens without the keyboard covering
        // it when a field already has focus.
        hideSoftKeyboard();
    }

    private void InitData() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // All nine values come from the launching intent's extras, and a missing extra yields
        // null. The caller must supply the extras bundle and at least an empty ingId, because
        // mIngId is compared with equals below and in onBackPressed and Save.
        mRecipeId = bundle.getString("recipeId");
        mIngId = bundle.getString("ingId");
        mItemId = bundle.getString("itemId");
        mSemiFgId = bundle.getString("semiFgId");
        mChildRecipeId = bundle.getString("childRecipeId");
        mItemName = bundle.getString("itemName");
        mCategory = bundle.getString("category");
        mQuantity = bundle.getString("quantity");
        mUomId = bundle.getString("uomId");

        // The saved UOM list is the starting set of choices in every mode. The raw-material path
        // later replaces it with the server's list.
        _uomList = prefs.GetPrefUOMs();
        CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(context, getUOMList(_uomList));
        _uom.setAdapter(adapter);

        // Empty lists let the tab handlers' size checks pass over a new ingredient before any
        // search has run.
        _rawMatList = new ArrayList<>();
        _semiFgList = new ArrayList<>();
        _recipeList = new ArrayList<>();

        if(mIngId.equals(""))
        {
            setTitle(getString(R.string.new_ingredient));
        }
        else
        {
            setTitle(getString(R.string.edit_ingredient));

            // The first non-null link id decides the starting tab, checked in the order raw
            // material, semi-finished product, linked recipe. When all three are null, the
            // ingredient is shown as manual.
            if(mItemId != null) // Raw Material
            {
                // A one-entry list holding the saved item lets the spinner show it without a
                // search. Spinner position 0 matches list index 0.
                _rawMatList = new ArrayList<>();
                JsonRecipeIngredientItemObject item = new JsonRecipeIngredientItemObject();
                item.description = mItemName;
                item.id = mItemId;
                _rawMatList.add(item);

                List<String> list = new ArrayList<>();
                list.add(mItemName);
                CustomSpinnerAdapter listAdapter = new CustomSpinnerAdapter(context, list);
                _ddRawMat.setAdapter(listAdapter);

                _pnlRawMat.setVisibility(View.VISIBLE);
                _pnlSemiFg.setVisibility(View.GONE);
                _pnlRecipe.setVisibility(View.GONE);
                _pnlManual.setVisibility(View.GONE);

                _btnRawMat.setBackgroundResource(R.drawable.tab_green);
                _btnSemiFg.setBackgroundResource(R.drawable.tab_white);
                _btnRecipe.setBackgroundResource(R.drawable.tab_white);
                _btnManual.setBackgroundResource(R.drawable.tab_white);
            }
            else if(mSemiFgId != null) // Semi Fg
            {
                // Carries the saved UOM id as the product's unitOfMeasurementId, so
                // SemiFgSelectionChange reselects the same UOM when this entry is selected.
                _semiFgList = new ArrayList<>();
                JsonRecipeIngredientItemObject item = new JsonRecipeIngredientItemObject();
                item.description = mItemName;
                item.id = mSemiFgId;
                item.unitOfMeasurementId = mUomId;
                _semiFgList.add(item);

                List<String> list = new ArrayList<>();
                list.add(mItemName);
                CustomSpinnerAdapter listAdapter = new CustomSpinnerAdapter(context, list);
                _ddSemiFg.setAdapter(listAdapter);

                _pnlRawMat.setVisibility(View.GONE);
                _pnlSemiFg.setVisibility(View.VISIBLE);
                _pnlRecipe.setVisibility(View.GONE);
                _pnlManual.setVisibility(View.GONE);

                _btnRawMat.setBackgroundResource(R.drawable.tab_white);
                _btnSemiFg.setBackgroundResource(R.drawable.tab_green);
                _btnRecipe.setBackgroundResource(R.drawable.tab_white);
                _btnManual.setBackgroundResource(R.drawable.tab_white);

                // The UOM is locked because it comes from the product, just as when the
                // semi-finished tab is clicked.
                _uom.setEnabled(false);
                _uom.setAlpha(0.4f);
            }
            else if(mChildRecipeId != null) // Linked Recipe
            {
                _recipeList = new ArrayList<>();
                JsonRecipeItemObject item = new JsonRecipeItemObject();
                item.name = mItemName;
                item.id = mChildRecipeId;
                // Same reason as the semi-finished branch: the saved UOM id rides along with the
                // recipe entry so RecipeSelectionChange keeps it.
                item.unitOfMeasurementId = mUomId;
                _recipeList.add(item);

                List<String> list = new ArrayList<>();
                list.add(mItemName);
                CustomSpinnerAdapter listAdapter = new CustomSpinnerAdapter(context, list);
                _ddRecipe.setAdapter(listAdapter);

                _pnlManual.setVisibility(View.GONE);
                _pnlRawMat.setVisibility(View.GONE);
                _pnlRecipe.setVisibility(View.VISIBLE);

                _btnManual.setBackgroundResource(R.drawable.tab_white);
                _btnRawMat.setBackgroundResource(R.drawable.tab_white);
                _btnRecipe.setBackgroundResource(R.drawable.tab_green);

                _uom.setEnabled(false);
                _uom.setAlpha(0.4f);
            }
            else // Manual
            {
                _pnlManual.setVisibility(View.VISIBLE);
                _pnlSemiFg.setVisibility(View.GONE);
                _pnlRawMat.setVisibility(View.GONE);
                _pnlRecipe.setVisibility(View.GONE);

                _btnManual.setBackgroundResource(R.drawable.tab_green);
                _btnRawMat.setBackgroundResource(R.drawable.tab_white);
                _btnSemiFg.setBackgroundResource(R.drawable.tab_white);
                _btnRecipe.setBackgroundResource(R.drawable.tab_white);
            }

            // Checked again after the panel choice, so a tab the user may not write stays hidden
            // even when the saved ingredient belongs to it.
            if(!prefs.GetPrefBool("ITEMMAINTWRITE")) {
                _btnRawMat.setVisibility(View.GONE);
                _pnlRawMat.setVisibility(View.GONE);
            }

            if(!prefs.GetPrefBool("SEMIFGMAINTWRITE")) {
                _btnSemiFg.setVisibility(View.GONE);
                _pnlSemiFg.setVisibility(View.GONE);
            }

            // Positions the UOM spinner on the saved id within the preference list loaded above.
            _uom.setSelection(getUOMPosition(mUomId));

            // The text boxes get the saved values last, after the panel setup.
            _itemName.setText(mItemName);
            _category.setText(mCategory);
            _quantity.setText(mQuantity);
        }
    }

    private void GoBack(Boolean isDiscard)
    {
        // Discard returns RESULT_CANCELED, and each successful request returns RESULT_OK. Both
        // hand back the original launch intent as the data.
        int s = isDiscard ? RESULT_CANCELED : RESULT_OK;

        // When the activity is hosted in a parent activity, the result is set on the parent
        // instead of on this one.
        if (getParent() == null) {
            setResult(s, getIntent());
        } else {
            getParent().setResult(s, getIntent());
        }

        finish();
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // With nothing focused there is no window token to pass, so the call is skipped.
        if (getCurrentFocus() != null)
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Checks both required fields on every call so both errors can show at once, and clears an
     * error once its field is filled. Category is optional. A value of only spaces passes, because
     * the text is not trimmed here.
     */
    private boolean validate() {
        boolean valid = true;

        String itemName = _itemName.getText().toString();
        String quantity = _quantity.getText().toString();

        if (itemName.isEmpty() || itemName.equals("")) {
            _itemName.setError(getString(R.string.ingredient_is_required));
            valid = false;
        } else {
            _itemName.setError(null);
        }

        if (quantity.isEmpty() || quantity.equals("")) {
            _quantity.setError(getString(R.string.quantity_volume_is_required));
            valid = false;
        } else {
            _quantity.setError(null);
        }

        return valid;
    }

    private void Save() {
        hideSoftKeyboard();

        if (!validate()) {
            return;
        }

        // Copies the edited text into the fields that the request reads on its background thread.
        // They must be set before execute, because the task reads them there and not from the
        // views.
        mItemName = _itemName.getText().toString();
        mCategory = _category.getText().toString();
        mQuantity = _quantity.getText().toString();

        // An empty ingredient id posts a new row. Otherwise the existing row is updated at its id.
        if(mIngId.equals("")) {
            CreateIngredientRequest request = new CreateIngredientRequest(this);
            request.execute();
        } else {
            UpdateIngredientRequest request = new UpdateIngredientRequest(this);
            request.execute();
        }
    }

    private void Delete() {
        hideSoftKeyboard();

        // Only Yes starts the delete request. No has no listener and just closes the dialog.
        new android.app.AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_back)
                .setTitle(getString(R.string.delete_ingredient))
                .setMessage(getString(R.string.confirm_delete_this_ingredient))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        DeleteIngredientRequest deletIngredient =
                                new DeleteIngredientRequest(ActivityManageRecipeForm_Ingredient_Manage.this);
                        deletIngredient.execute();
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    private void Discard() {
        hideSoftKeyboard();

        // Yes returns RESULT_CANCELED to the caller. No keeps the form open with its edits.
        new android.app.AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_back)
                .setTitle("Back To Ingredient List")
                .setMessage(getString(R.string.are_you_sure_you_want_to_leave) + "\n" + getString(R.string.any_unsaved_changes_will_be_discarded))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        GoBack(true);
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    /**
     * Makes the raw material at position the ingredient: its id and description go to the labels,
     * the m-fields and the name box, the other two links are reset, and its allowed UOMs are
     * fetched. mUomId is left unchanged so onPostSuccess5 can keep it selected if the new list
     * contains it. Callers pass a position inside _rawMatList.
     */
    private void RawMatSelectionChanged(int position) {
        JsonRecipeIngredientItemObject rawMat = _rawMatList.get(position);

        _itemId.setText(rawMat.id);
        _itemName.setText(rawMat.description);

        mItemId = rawMat.id;
        mItemName = rawMat.description;

        _semiFgId.setText("");
        _linkedRecipeId.setText("");

        mSemiFgId = "00000000-0000-0000-0000-000000000000";
        mChildRecipeId = "00000000-0000-0000-0000-000000000000";

        LoadRawMatUOMRequest request = new LoadRawMatUOMRequest(this);
        request.execute(mItemId);

        hideSoftKeyboard();
    }

    /**
     * Same copying as the raw-material path, but with no request. The product's own
     * unitOfMeasurementId replaces mUomId and is looked up in the current _uomList.
     */
    private void SemiFgSelectionChange(int position) {
        JsonRecipeIngredientItemObject rawMat = _semiFgList.get(position);

        _semiFgId.setText(rawMat.id);
        _itemName.setText(rawMat.description);

        mSemiFgId = rawMat.id;
        mItemName = rawMat.description;

        _itemId.setText("");
        _linkedRecipeId.setText("");

        mItemId = "00000000-0000-0000-0000-000000000000";
        mChildRecipeId = "00000000-0000-0000-0000-000000000000";

        mUomId = rawMat.unitOfMeasurementId;
        _uom.setSelection(getUOMPosition(mUomId));

        hideSoftKeyboard();
    }

    /**
     * Recipe counterpart of SemiFgSelectionChange. The recipe's unitOfMeasurementId becomes mUomId
     * and is looked up in the current _uomList.
     */
    private void RecipeSelectionChange(int position) {
        JsonRecipeItemObject recipe = _recipeList.get(position);

        _linkedRecipeId.setText(recipe.id);
        _itemName.setText(recipe.name);

        mChildRecipeId = recipe.id;
        mItemName = recipe.name;

        _itemId.setText("");
        _semiFgId.setText("");

        mItemId = "00000000-0000-0000-0000-000000000000";
        mSemiFgId = "00000000-0000-0000-0000-000000000000";

        mUomId = recipe.unitOfMeasurementId;
        _uom.setSelection(getUOMPosition(mUomId));

        hideSoftKeyboard();
    }

    /**
     * Called from the search task's background thread and posts to the UI thread. The list is
     * swapped before the adapter, so the dropdown listener's get(position) reads the new results.
     * An empty result empties the dropdown.
     */
    private void onPostSuccess3(final List<JsonRecipeIngredientItemObject> resObj)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                _rawMatList = resObj;
                CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(context, getItemList(resObj));
                _ddRawMat.setAdapter(adapter);
            }
        });
    }

    /**
     * Shows a raw-material search failure. errorMessage may be null, and String.valueOf turns that
     * into the text null for the log.
     */
    private void onPostFailure3(final String errorMessage)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, "Failed to search for Ingredient.\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Semi-finished counterpart of onPostSuccess3: the list is swapped first, then the adapter is
     * rebuilt from it.
     */
    private void onPostSuccess6(final List<JsonRecipeIngredientItemObject> resObj)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                _semiFgList = resObj;
                CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(context, getItemList(resObj));
                _ddSemiFg.setAdapter(adapter);
            }
        });
    }

    private void onPostFailure6(final String errorMessage)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, "Failed to search for Ingredient.\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Recipe counterpart: names come from getRecipeList, and _recipeList is swapped before the
     * adapter is set.
     */
    private void onPostSuccess4(final List<JsonRecipeItemObject> resObj)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                _recipeList = resObj;
                CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(context, getRecipeList(resObj));
                _ddRecipe.setAdapter(adapter);
            }
        });
    }

    private void onPostFailure4(final String errorMessage)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, "Failed to search for Recipes.\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * UOMs allowed for the selected raw material replace the list from preferences. _uomList is
     * assigned before the adapter is built from the same list. The current UOM stays selected
     * when the new list has it.
     */
    private void onPostSuccess5(final List<JsonRecipeIngredientUomObject> resObj)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                _uomList = resObj;
                CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(context, getUOMList(resObj));
                _uom.setAdapter(adapter);
                int pos = getUOMPosition(mUomId);
                if (pos >= 0)
                    _uom.setSelection(pos);
            }
        });
    }

    private void onPostFailure5(final String errorMessage)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, "Failed to load UOMs.\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Like the list form of onPostSuccess5, but it sets the adapter without restoring a previous
     * selection.
     */
    private void onPostSuccess7(final List<JsonRecipeIngredientUomObject> resObj)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                _uomList = resObj;
                CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(context, getUOMList(resObj));
                _uom.setAdapter(adapter);
            }
        });
    }

    private void onPostFailure7(final String errorMessage)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, "Failed to load Semi FG UOMs.\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sends a GET to items/list/ followed by the encoded search text. The parsed item list goes to
     * onPostSuccess3, and any error goes to onPostFailure3.
     */
    private class SearchRawMaterialRequest extends AsyncTask<String, String, String> {

        /**
         * Field initializers run before the constructor body, so this HelperPrefs and the URL
         * below read context as it was before the constructor sets it to the activity.
         */
        HelperPrefs prefs = new HelperPrefs(context);

        public final String SERVER_URL = context.getString(R.string.apiURL) + "items/list/";
        /**
         * Read once when the task is created. Each request sends it in the Authorization header
         * after the word basic.
         */
        public final String TOKEN = prefs.GetPref("TOKEN");
        public final String DIALOG_MSG = "Searching...";

        private ProgressDialog dialog;

        public SearchRawMaterialRequest(Activity activity) {
            // Points the shared static context at the activity, which the ProgressDialog needs.
            // onDestroy undoes this.
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage("Searching...");
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            // Skips the dismiss once the activity is destroyed, since its window is already gone.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... args) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                // Encodes the text for use in the URL path, so spaces and symbols survive. args[0]
                // is the search text.
                String searchText = URLEncoder.encode(args[0], "utf-8");

                HttpGet httpGet = new HttpGet(SERVER_URL + searchText);
                httpGet.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity entity = response.getEntity();
                final StatusLine statusLine = response.getStatusLine();
                final InputStream inputStream = entity.getContent();
                final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();
                final int statusCode = statusLine.getStatusCode();

                // Only status 200 counts as success. Any other status reads the body as the error
                // text.
                if(statusCode == 200)
                {
                    // Gson parses the JSON array into an item array, and Arrays.asList wraps it in
                    // a fixed-size list.
                    List<JsonRecipeIngredientItemObject> resObj = Arrays.asList(gson.fromJson(inputStreamReader, JsonRecipeIngredientItemObject[].class));
                    onPostSuccess3(resObj);
                }
                else
                {
                    String errorMessage = HelperIO.GetHttpResponseText(inputStreamReader);
                    onPostFailure3(errorMessage);
                }

                // Closed only on the normal path. An exception skips it, but the finally block
                // still shuts the connection manager down.
                inputStream.close();
            }
            catch (Exception e)
            {
                // Network and parse errors pass their message, which may be null.
                onPostFailure3(e.getMessage());
            }
            finally
            {
                // Each task makes its own DefaultHttpClient, so shutting its connection manager
                // down here releases it whatever the outcome.
                httpClient.getConnectionManager().shutdown();
            }

            // Results reach the activity through the callbacks, so null is returned and
            // onPostExecute only closes the dialog.
            return null;
        }
    }

    /**
     * Same flow as the raw-material search, against semifgs/list/. A non-200 reply goes to
     * onPostFailure6, and an exception goes to onPostFailure3.
     */
    private class SearchSemiFgRequest extends AsyncTask<String, String, String> {

        HelperPrefs prefs = new HelperPrefs(context);

        public final String SERVER_URL = context.getString(R.string.apiURL) + "semifgs/list/";
        public final String TOKEN = prefs.GetPref("TOKEN");
        public final String DIALOG_MSG = "Searching...";

        private ProgressDialog dialog;

        public SearchSemiFgRequest(Activity activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage("Searching...");
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... args) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                String searchText = URLEncoder.encode(args[0], "utf-8");

                HttpGet httpGet = new HttpGet(SERVER_URL + searchText);
                httpGet.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity entity = response.getEntity();
                final StatusLine statusLine = response.getStatusLine();
                final InputStream inputStream = entity.getContent();
                final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();
                final int statusCode = statusLine.getStatusCode();

                if(statusCode == 200)
                {
                    List<JsonRecipeIngredientItemObject> resObj = Arrays.asList(gson.fromJson(inputStreamReader, JsonRecipeIngredientItemObject[].class));
                    onPostSuccess6(resObj);
                }
                else
                {
                    String errorMessage = HelperIO.GetHttpResponseText(inputStreamReader);
                    onPostFailure6(errorMessage);
                }

                inputStream.close();
            }
            catch (Exception e)
            {
                onPostFailure3(e.getMessage());
            }
            finally
            {
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    /**
     * Sends a GET to recipes/listByCompany/except/, then the recipe id, a slash and the encoded
     * text. Only the text is encoded; the id goes into the path as given.
     */
    private class SearchRecipeRequest extends AsyncTask<String, String, String> {

        HelperPrefs prefs = new HelperPrefs(context);

        public final String SERVER_URL = context.getString(R.string.apiURL) + "recipes/listByCompany/except/";
        public final String TOKEN = prefs.GetPref("TOKEN");
        /**
         * Unlike the other search tasks, the dialog text comes from a string resource read through
         * the enclosing activity's getString.
         */
        public final String DIALOG_MSG = getString(R.string.searching) + "...";

        private ProgressDialog dialog;

        public SearchRecipeRequest(Activity activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... args) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                String searchText = URLEncoder.encode(args[1], "utf-8");

                HttpGet httpGet = new HttpGet(SERVER_URL + args[0] + "/" + searchText);
                httpGet.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity entity = response.getEntity();
                final StatusLine statusLine = response.getStatusLine();
                final InputStream inputStream = entity.getContent();
                final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();
                final int statusCode = statusLine.getStatusCode();

                if(statusCode == 200)
                {
                    List<JsonRecipeItemObject> resObj = Arrays.asList(gson.fromJson(inputStreamReader, JsonRecipeItemObject[].class));
                    onPostSuccess4(resObj);
                }
                else
                {
                    String errorMessage = HelperIO.GetHttpResponseText(inputStreamReader);
                    onPostFailure4(errorMessage);
                }

                inputStream.close();
            }
            catch (Exception e)
            {
                onPostFailure4(e.getMessage());
            }
            finally
            {
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    /**
     * Fetches the UOMs for one raw material id from items/uoms/, with the id appended unencoded.
     * The list goes to the list form of onPostSuccess5, and any error goes to onPostFailure5.
     */
    private class LoadRawMatUOMRequest extends AsyncTask<String, String, String> {

        HelperPrefs prefs = new HelperPrefs(context);

        public final String SERVER_URL = context.getString(R.string.apiURL) + "items/uoms/";
        public final String TOKEN = prefs.GetPref("TOKEN");
        public final String DIALOG_MSG = "Loading UOM...";

        private ProgressDialog dialog;

        public LoadRawMatUOMRequest(Activity activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage("Loading UOM...");
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... args) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpGet httpGet = new HttpGet(SERVER_URL + args[0]);
                httpGet.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity entity = response.getEntity();
                final StatusLine statusLine = response.getStatusLine();
                final InputStream inputStream = entity.getContent();
                final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();
                final int statusCode = statusLine.getStatusCode();

                if(statusCode == 200)
                {
                    List<JsonRecipeIngredientUomObject> resObj = Arrays.asList(gson.fromJson(inputStreamReader, JsonRecipeIngredientUomObject[].class));
                    onPostSuccess5(resObj);
                }
                else
                {
                    String errorMessage = HelperIO.GetHttpResponseText(inputStreamReader);
                    onPostFailure5(errorMessage);
                }

                inputStream.close();
            }
            catch (Exception e)
            {
                onPostFailure5(e.getMessage());
            }
            finally
            {
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    /**
     * Same fetch for a semi-finished product id from semifgs/uoms/. It reports through
     * onPostSuccess7 and onPostFailure7, and sends an exception to onPostFailure3.
     */
    private class LoadSemiFgUOMRequest extends AsyncTask<String, String, String> {

        HelperPrefs prefs = new HelperPrefs(context);

        public final String SERVER_URL = context.getString(R.string.apiURL) + "semifgs/uoms/";
        public final String TOKEN = prefs.GetPref("TOKEN");
        public final String DIALOG_MSG = "Loading UOM...";

        private ProgressDialog dialog;

        public LoadSemiFgUOMRequest(Activity activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage("Loading UOM...");
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... args) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpGet httpGet = new HttpGet(SERVER_URL + args[0]);
                httpGet.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity entity = response.getEntity();
                final StatusLine statusLine = response.getStatusLine();
                final InputStream inputStream = entity.getContent();
                final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();
                final int statusCode = statusLine.getStatusCode();

                if(statusCode == 200)
                {
                    List<JsonRecipeIngredientUomObject> resObj = Arrays.asList(gson.fromJson(inputStreamReader, JsonRecipeIngredientUomObject[].class));
                    onPostSuccess7(resObj);
                }
                else
                {
                    String errorMessage = HelperIO.GetHttpResponseText(inputStreamReader);
                    onPostFailure7(errorMessage);
                }

                inputStream.close();
            }
            catch (Exception e)
            {
                onPostFailure3(e.getMessage());
            }
            finally
            {
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    /**
     * Called from CreateIngredientRequest's background thread on status 200. The toast and
     * GoBack(false) run on the UI thread and close the form with RESULT_OK.
     */
    private void onPostSuccess1()
    {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(ActivityManageRecipeForm_Ingredient_Manage.this, "New Ingredient created successfully!", Toast.LENGTH_SHORT).show();
                GoBack(false);
            }
        });

    }

    /**
     * Takes a parsed error object. A null object or null message becomes an empty message, so the
     * toast still shows.
     */
    private void onPostFailure1(final JsonErrorObject resObj)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                String message = (resObj != null && resObj.message != null) ? resObj.message : "";
                Log.e(TAG, message);
                Toast.makeText(context, "Ingredient creation failed.\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure1(final String errorMessage)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, "Ingredient creation failed.\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * POSTs the m-fields as a UTF-8 form to recipeitems/. Name and category are upper-cased and
     * trimmed before sending; the ids, UOM and quantity go as stored.
     */
    private class CreateIngredientRequest extends AsyncTask<String, String, String>
    {
        HelperPrefs prefs = new HelperPrefs(context);

        public final String SERVER_URL = context.getString(R.string.apiURL) + "recipeitems/";
        public final String TOKEN = prefs.GetPref("TOKEN");
        public final String DIALOG_MSG = "Saving...";

        private ProgressDialog dialog;

        public CreateIngredientRequest(Activity activity)
        {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage("Saving...");
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... args)
        {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httpPost = new HttpPost(SERVER_URL);
                httpPost.setHeader("Authorization", "basic " + TOKEN);

                // The capacity of 2 is only a starting size; the list grows to hold all eight
                // fields.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("recipeId", mRecipeId));
                nameValuePairs.add(new BasicNameValuePair("itemId", mItemId));
                // All three link ids are sent every time. After a selection handler runs, one
                // holds the real link and two hold the shared constant id. The manual tab sets all
                // three to that constant.
                nameValuePairs.add(new BasicNameValuePair("childRecipeId", mChildRecipeId));
                nameValuePairs.add(new BasicNameValuePair("semiFinishedProductId", mSemiFgId));
                // toUpperCase runs before trim. Example: a category of "  dairy " becomes "  DAIRY
                // " and is sent as DAIRY.
                nameValuePairs.add(new BasicNameValuePair("category", mCategory.toUpperCase().trim()));
                nameValuePairs.add(new BasicNameValuePair("itemName", mItemName.toUpperCase().trim()));
                nameValuePairs.add(new BasicNameValuePair("unitOfMeasurementId", mUomId));
                nameValuePairs.add(new BasicNameValuePair("quantity", mQuantity));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                final StatusLine statusLine = response.getStatusLine();
                final InputStream inputStream = entity.getContent();
                final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();
                final int statusCode = statusLine.getStatusCode();

                // Only status 200 closes the form. Any other status keeps it open and shows the
                // body text.
                if(statusCode == 200)
                {
                    onPostSuccess1();
                }
                else
                {
                    String errorMessage = HelperIO.GetHttpResponseText(inputStreamReader);
                    onPostFailure1(errorMessage);
                }

                inputStream.close();
            }
            catch (Exception e)
            {
                onPostFailure1(e.getMessage());
            }
            finally
            {
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    /**
     * Update counterpart of onPostSuccess1: a toast, then GoBack(false) with RESULT_OK.
     */
    private void onPostSuccess2()
    {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(ActivityManageRecipeForm_Ingredient_Manage.this, "Ingredient updated successfully!", Toast.LENGTH_SHORT).show();
                GoBack(false);
            }
        });

    }

    private void onPostFailure2(final String errorMessage)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, "Ingredient update failed.\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    private class UpdateIngredientRequest extends AsyncTask<String, String, String> {

        HelperPrefs prefs = new HelperPrefs(context);

        /**
         * Built when the task is created, so it uses mIngId as it is then. Save creates this task
         * only for a non-empty id.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "recipeitems/" + mIngId;
        public final String TOKEN = prefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.updating) + "...";

        private ProgressDialog dialog;

        public UpdateIngredientRequest(Activity activity)
        {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... args) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPut httpPut = new HttpPut(SERVER_URL);
                httpPut.setHeader("Authorization", "basic " + TOKEN);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                // Sends the ingredient id in the body as well as in the URL. Unlike the create
                // request, it does not send recipeId.
                nameValuePairs.add(new BasicNameValuePair("id", mIngId));
                nameValuePairs.add(new BasicNameValuePair("itemId", mItemId));
                nameValuePairs.add(new BasicNameValuePair("childRecipeId", mChildRecipeId));
                nameValuePairs.add(new BasicNameValuePair("semiFinishedProductId", mSemiFgId));
                nameValuePairs.add(new BasicNameValuePair("category", mCategory.toUpperCase().trim()));
                nameValuePairs.add(new BasicNameValuePair("itemName", mItemName.toUpperCase().trim()));
                nameValuePairs.add(new BasicNameValuePair("unitOfMeasurementId", mUomId));
                nameValuePairs.add(new BasicNameValuePair("quantity", mQuantity));
                httpPut.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse response = httpClient.execute(httpPut);
                HttpEntity entity = response.getEntity();
                final StatusLine statusLine = response.getStatusLine();
                final InputStream inputStream = entity.getContent();
                final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();
                final int statusCode = statusLine.getStatusCode();

                if(statusCode == 200)
                {
                    onPostSuccess2();
                }
                else
                {
                    String errorMessage = HelperIO.GetHttpResponseText(inputStreamReader);
                    onPostFailure2(errorMessage);
                }

                inputStream.close();
            }
            catch (Exception e)
            {
                onPostFailure2(e.getMessage());
            }
            finally
            {
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    /**
     * Shares its name with the UOM callback, but this no-argument overload handles a successful
     * delete: a toast, then GoBack(false) with RESULT_OK.
     */
    private void onPostSuccess5()
    {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(ActivityManageRecipeForm_Ingredient_Manage.this, "Ingredient deleted successfully!", Toast.LENGTH_SHORT).show();
                GoBack(false);
            }
        });

    }

    /**
     * Shows a delete failure and keeps the form open so the user can retry or go back.
     */
    private void onPostFailure8(final String errorMessage)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, "Ingredient deletion failed.\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sends a DELETE with no body to recipeitems/ followed by mIngId. Status 200 goes to the
     * no-argument onPostSuccess5, and any other status or an exception goes to onPostFailure8.
     */
    private class DeleteIngredientRequest extends AsyncTask<String, String, String> {

        HelperPrefs prefs = new HelperPrefs(context);

        /**
         * Built when the task is created, after the user confirms in Delete, so it targets the
         * ingredient the form was opened with.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "recipeitems/" + mIngId;
        public final String TOKEN = prefs.GetPref("TOKEN");
        public final String DIALOG_MSG = "Deleting...";

        private ProgressDialog dialog;

        public DeleteIngredientRequest(Activity activity)
        {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... args) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpDelete httpDel = new HttpDelete(SERVER_URL);
                httpDel.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(httpDel);
                HttpEntity entity = response.getEntity();
                final StatusLine statusLine = response.getStatusLine();
                final InputStream inputStream = entity.getContent();
                final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();
                final int statusCode = statusLine.getStatusCode();

                if(statusCode == 200)
                {
                    onPostSuccess5();
                }
                else
                {
                    String errorMessage = HelperIO.GetHttpResponseText(inputStreamReader);
                    onPostFailure8(errorMessage);
                }

                inputStream.close();
            }
            catch (Exception e)
            {
                onPostFailure8(e.getMessage());
            }
            finally
            {
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }
}
