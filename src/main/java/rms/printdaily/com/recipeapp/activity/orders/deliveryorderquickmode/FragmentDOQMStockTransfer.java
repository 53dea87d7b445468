/*
 * Lists stock transfers in a searchable view and, after a confirmation dialog, opens
 * ActivityDOQMManage for the chosen one. It follows the same path as the sales-order picker on the
 * shared selector layout. newInstance passes the list both to the constructor and as JSON in the
 * arguments, and onCreate falls back to that JSON only when the field is null. onCreateView looks
 * up the views, hooks the search box to the adapter's filter, then builds the adapter, whose row
 * callback leads to PromptConfirmation.
 */
package rms.printdaily.com.recipeapp.activity.orders.deliveryorderquickmode;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.StockTransferRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.object.JsonStockTransferObject;

public class FragmentDOQMStockTransfer extends Fragment {
    /**
     * Request code used when the manage screen is started for a result after the user confirms a
     * transfer.
     */
    private static final int REQUEST_CODE = 1;
    private Context context;
    private View view;

    RecyclerView mRecyclerView = null;
    StockTransferRecyclerViewAdapter mAdapter = null;
    /**
     * Stock transfers backing the list, supplied directly by the constructor or decoded from the
     * "dataset" argument in onCreate.
     */
    List<JsonStockTransferObject> mDataset = null;
    LinearLayout lblEmpty;
    EditText txtSearch;

    /**
     * Used when the framework recreates the fragment with no list, in which case onCreate takes
     * the data from the arguments.
     */
    public FragmentDOQMStockTransfer() {

    }

    public FragmentDOQMStockTransfer(List<JsonStockTransferObject> salesOrderList) {
        this.mDataset = salesOrderList;
    }

    public static Fragment newInstance(List<JsonStockTransferObject> salesOrderList) {
        FragmentDOQMStockTransfer f = new FragmentDOQMStockTransfer(salesOrderList);
        // The list also goes into the arguments, so a fragment the system recreates shows it again.
        Bundle args = new Bundle();
        args.putString("dataset", new Gson().toJson(salesOrderList));
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
        // The null check keeps a list passed straight to the constructor. The JSON is read back
        // only after recreation, with the TypeToken supplying the List of JsonStockTransferObject
        // type to Gson.
        if (mDataset == null && getArguments() != null) mDataset = new Gson().fromJson(getArguments().getString("dataset"), new TypeToken<List<JsonStockTransferObject>>(){}.getType());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_doqm_sost_selector, container, false);
        // Order matters: InitData reads mRecyclerView and lblEmpty, which InitControls assigns.
        InitControls();
        InitData();
        return view;
    }

    private void InitControls() {
        mRecyclerView = (RecyclerView) view.findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
        mRecyclerView.setLayoutManager(mLayoutManager);

        lblEmpty = (LinearLayout) view.findViewById(R.id.empty_view);

        txtSearch = (EditText) view.findViewById(R.id.txt_search);
        // Only afterTextChanged acts. Each change, including clearing the box to an empty string,
        // refilters the list.
        txtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                searchItem(s.toString() );
            }
        });
    }

    private void InitData() {
        // The empty view or the list is shown according to the size when the view is created. For
        // example, a list of three shows the list and hides the empty view.
        if (mDataset.size() <= 0) {
            mRecyclerView.setVisibility(View.GONE);
            lblEmpty.setVisibility(View.VISIBLE);
        } else {
            lblEmpty.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }

        // The tapped transfer's id and docNo are what the confirmation dialog and the next screen
        // receive.
        mAdapter = new StockTransferRecyclerViewAdapter(mDataset, context, (JsonStockTransferObject mj, int position) -> {
            PromptConfirmation(mj.id, mj.docNo);
        });
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Shows a yes/no dialog titled with the transfer number. Yes sends stId, stNo and isNew "1" to
     * ActivityDOQMManage and starts it for a result, and No just closes the dialog.
     */
    private void PromptConfirmation(final String docId, final String docNo) {
        Dialog dialog = new Dialog(getActivity(), R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        dialog.setContentView(R.layout.dialog_default_confirmation_yesno);

        ImageView icon = (ImageView) dialog.findViewById(R.id.icon_image);
        TextView message = (TextView) dialog.findViewById(R.id.text_dialog);
        TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
        LinearLayout btnYes = (LinearLayout) dialog.findViewById(R.id.lil_btn_ok);
        LinearLayout btnNo = (LinearLayout) dialog.findViewById(R.id.lil_btn_cancel);

        icon.setImageDrawable(getResources().getDrawable(R.drawable.information_outline));
        title.setText(docNo);
        message.setText("Confirm select this Stock Transfer?");

        btnYes.setOnClickListener(view1 -> {
            Intent i = new Intent(getActivity(), ActivityDOQMManage.class);
            Bundle extras = new Bundle();
            extras.putString("stId", docId);
            extras.putString("stNo", docNo);
            extras.putString("isNew", "1");
            i.putExtras(extras);
            // Closing the dialog first keeps it from staying open under the activity being
            // started.
            dialog.dismiss();
            startActivityForResult(i, REQUEST_CODE);
        });

        btnNo.setOnClickListener(view2 -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Filtering goes through the adapter's Filter, which runs asynchronously, so mAdapter must
     * already exist from InitData.
     */
    public void searchItem(String textToSearch) {
        mAdapter.getFilter().filter(textToSearch);
    }
}
