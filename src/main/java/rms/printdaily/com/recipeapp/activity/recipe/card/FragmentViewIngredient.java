/*
 * Shows a recipe's ingredients grouped under headers, with a batch counter that scales the stated
 * production quantity. The ingredients come from HelperPrefs.GetPrefViewIngredients, are grouped
 * by groupDataIntoHashMap and are flattened into header rows, each followed by its ingredient
 * rows. newInstance stores the production quantity and unit in the arguments that InitData reads.
 * The plus and minus buttons update mQuantity from the text field, rewrite the production label
 * and call RefreshData, which rebuilds the grouped list and a fresh adapter carrying the new batch
 * count.
 */
package rms.printdaily.com.recipeapp.activity.recipe.card;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.IngredientViewRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.HeaderItem;
import rms.printdaily.com.recipeapp.object.IngredientItem;
import rms.printdaily.com.recipeapp.object.JsonRecipeIngredientObject;
import rms.printdaily.com.recipeapp.object.ListItem;

public class FragmentViewIngredient extends Fragment {
    private Context context;
    private View view;

    RecyclerView mRecyclerView = null;
    IngredientViewRecyclerViewAdapter mAdapter = null;
    TextView lblEmpty;
    TextView lblProdQty;
    List<ListItem> mDataset = null;
    EditText txtBatchNo;
    Button btnPlus;
    Button btnMinus;
    /**
     * Batch count handed to each new adapter; it starts at 1 and is changed only by the plus and
     * minus handlers.
     */
    Integer mQuantity = 1;
    /**
     * Production quantity for mQuantity batches, that is mProdQty times mQuantity.
     */
    double mResultProdQty = 0.0;
    /**
     * Production quantity of a single batch, read from the fragment arguments.
     */
    double mProdQty = 0.0;
    String mUomName = "";

    /**
     * Callers must create the fragment here so that InitData finds both arguments; a fragment
     * built otherwise has null arguments and InitData throws.
     */
    public static Fragment newInstance(double productionQuantity, String uomName) {
        FragmentViewIngredient myFragment = new FragmentViewIngredient();
        Bundle args = new Bundle();
        args.putDouble("productionQuantity", productionQuantity);
        args.putString("uomName", uomName);
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Swaps to the application context only while the field still holds the activity, so the
        // fragment stops referring to it after destruction.
        if (context == getActivity()) context = context.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_view_ingredient, container, false);
        // InitControls must run first because InitData writes to the views it looks up.
        InitControls();
        InitData();
        return view;
    }

    private void InitControls() {
        //Get screen elements
        mRecyclerView = (RecyclerView) view.findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(context);
        mRecyclerView.setLayoutManager(manager);
        lblEmpty = (TextView)view.findViewById(R.id.empty_view);
        lblProdQty = (TextView)view.findViewById(R.id.lbl_production_qty);
        txtBatchNo = (EditText)view.findViewById(R.id.txt_portion);
        btnPlus = (Button)view.findViewById(R.id.btn_plus);
        btnMinus = (Button)view.findViewById(R.id.btn_minus);

        btnPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftKeyboard();
                // Empty text, "0" or text that is not an int resets the count to 1.
                if(!txtBatchNo.getText().toString().equals("") && !txtBatchNo.getText().toString().equals("0")){
                    try {
                        mQuantity = Integer.parseInt(txtBatchNo.getText().toString());
                    } catch (NumberFormatException e) {
                        // Counting unparsable text as 0 is what makes the increment below produce
                        // 1; text such as "3" becomes 4.
                        mQuantity = 0;
                    }
                    mQuantity = mQuantity+1;
                    txtBatchNo.setText(mQuantity.toString());
                }
                else{
                    txtBatchNo.setText("1");
                    mQuantity = 1;
                }
                // For example, if one batch produces 2.5 and the count is 4, the label reads "4
                // BATCH produces 10.0" followed by the unit.
                mResultProdQty = mProdQty *  mQuantity;
                lblProdQty.setText(mQuantity + " BATCH produces " + mResultProdQty + " " + mUomName);
                RefreshData();
            }
        });

        btnMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftKeyboard();
                // Same parsing as the plus button; here unparsable text becomes -1 after the
                // decrement and is caught by the check below.
                if(!txtBatchNo.getText().toString().equals("") && !txtBatchNo.getText().toString().equals("0")){
                    try {
                        mQuantity = Integer.parseInt(txtBatchNo.getText().toString());
                    } catch (NumberFormatException e) {
                        mQuantity = 0;
                    }
                    mQuantity = mQuantity-1;
                    // Keeps the count from dropping below 1: "3" becomes 2, while "1" decrements
                    // to 0 and is reset to 1.
                    if(mQuantity <= 0){
                        txtBatchNo.setText("1");
                        mQuantity = 1;
                    }
                    else{
                        txtBatchNo.setText(mQuantity.toString());
                    }
                }
                else{
                    txtBatchNo.setText("1");
                    mQuantity = 1;
                }
                mResultProdQty = mProdQty *  mQuantity;
                lblProdQty.setText(mQuantity + " BATCH produces " + mResultProdQty + " " + mUomName);
                // The whole list is regrouped and a new adapter is created so that the rows use
                // the new count.
                RefreshData();
            }
        });
    }

    private void InitData(){
        // Group ingredients by category
        HashMap<String, List<JsonRecipeIngredientObject>> groupedIngredients = groupDataIntoHashMap(HelperPrefs.GetPrefViewIngredients());
        List<ListItem> groupedList = new ArrayList<>();
        // HashMap iteration order is not insertion order, so group headers may appear in any
        // order; each header is followed by all items of its group.
        for (String groupName : groupedIngredients.keySet()) {
            HeaderItem header = new HeaderItem();
            header.setGroupName(groupName);
            groupedList.add(header);

            for (JsonRecipeIngredientObject ingredients : groupedIngredients.get(groupName)){
                IngredientItem item = new IngredientItem();
                item.setIngredient(ingredients);
                groupedList.add(item);
            }
        }
        mDataset = groupedList;
        Bundle extras = getArguments();
        mProdQty =  extras.getDouble("productionQuantity");
        mUomName =  extras.getString("uomName");
        // The label starts at one batch, matching the initial mQuantity.
        lblProdQty.setText("1 BATCH produces " + mProdQty + " " + mUomName);

        // An empty ingredient list produces no headers either, so a size of zero means there is
        // nothing to show.
        if(mDataset.size() <= 0){
            mRecyclerView.setVisibility(View.GONE);
            lblEmpty.setVisibility(View.VISIBLE);
        }
        else{
            lblEmpty.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }

        // Set up the ingredient adapter
        mAdapter = new IngredientViewRecyclerViewAdapter(mDataset, context, mQuantity, new IngredientViewRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final JsonRecipeIngredientObject item, int position) {
            }
        });
        mRecyclerView.setAdapter(mAdapter);
    }

    private void RefreshData(){
        // Group ingredients by category
        HashMap<String, List<JsonRecipeIngredientObject>> groupedIngredients = groupDataIntoHashMap(HelperPrefs.GetPrefViewIngredients());
        List<ListItem> groupedList = new ArrayList<>();
        for (String groupName : groupedIngredients.keySet()) {
            HeaderItem header = new HeaderItem();
            header.setGroupName(groupName);
            groupedList.add(header);

            for (JsonRecipeIngredientObject ingredients : groupedIngredients.get(groupName)){
                IngredientItem item = new IngredientItem();
                item.setIngredient(ingredients);
                groupedList.add(item);
            }
        }
        mDataset = groupedList;

        if(groupedList.size() <= 0){
            lblEmpty.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        }
        else{
            lblEmpty.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }

        // Set up the ingredient adapter
        mAdapter = new IngredientViewRecyclerViewAdapter(mDataset, context, mQuantity, new IngredientViewRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final JsonRecipeIngredientObject item, int position) {
            }
        });
        mRecyclerView.setAdapter(mAdapter);
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without a focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (getActivity().getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Each entry falls into one of three cases. A child-recipe entry adds its childRecipeItems
     * under the entry's own itemName. A semi-finished product goes under its category, with
     * itemName replaced by semiFgName. Any other entry goes under its category. Within each group,
     * entries keep their input order.
     */
    private HashMap<String, List<JsonRecipeIngredientObject>> groupDataIntoHashMap(List<JsonRecipeIngredientObject> resObj) {
        HashMap<String, List<JsonRecipeIngredientObject>> groupedHashMap = new HashMap<>();

        for (JsonRecipeIngredientObject myObj : resObj){
            if(myObj.childRecipeId != null){
                String groupName = myObj.itemName;
                // The child-recipe entry itself is never added, only its children; a null
                // childRecipeItems list throws here.
                List<JsonRecipeIngredientObject> ingList = myObj.childRecipeItems;
                for(JsonRecipeIngredientObject ing : ingList){
                    if (groupedHashMap.containsKey(groupName)) {
                        // The key is already in the HashMap; add the pojo object
                        // against the existing key.
                        groupedHashMap.get(groupName).add(ing);
                    } else {
                        // The key is not there in the HashMap; create a new key-value pair
                        List<JsonRecipeIngredientObject> list = new ArrayList<>();
                        list.add(ing);
                        groupedHashMap.put(groupName, list);
                    }
                }
            }
            else{
                if(myObj.semiFinishedProductId != null){
                    String groupName = myObj.category;
                    // The name is changed on the input object itself, not on a copy.
                    myObj.itemName = myObj.semiFgName;
                    if (groupedHashMap.containsKey(groupName)) {
                        // The key is already in the HashMap; add the pojo object
                        // against the existing key.
                        groupedHashMap.get(groupName).add(myObj);
                    } else {
                        // The key is not there in the HashMap; create a new key-value pair
                        List<JsonRecipeIngredientObject> list = new ArrayList<>();
                        list.add(myObj);
                        groupedHashMap.put(groupName, list);
                    }
                }
                else{
                    // A null category is a valid HashMap key, so all such ingredients share one
                    // group keyed by null.
                    String groupName = myObj.category;
                    if (groupedHashMap.containsKey(groupName)) {
                        // The key is already in the HashMap; add the pojo object
                        // against the existing key.
                        groupedHashMap.get(groupName).add(myObj);
                    } else {
                        // The key is not there in the HashMap; create a new key-value pair
                        List<JsonRecipeIngredientObject> list = new ArrayList<>();
                        list.add(myObj);
                        groupedHashMap.put(groupName, list);
                    }
                }
            }
        }

        return groupedHashMap;
    }
}
