/*
 * Shows a list of SOPs that the caller passes in, with no network call of its own. newInstance
 * serializes the list to JSON in the arguments and onCreate parses it back. onCreateView then
 * inflates the layout and calls InitData, which finds the views, chooses between the list and the
 * empty view, and attaches the adapter. Tapping an entry opens ActivityViewSop with that entry's
 * id and name.
 */
package rms.printdaily.com.recipeapp.activity.asset.management;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.sop.card.ActivityViewSop;
import rms.printdaily.com.recipeapp.adapter.AssetSopViewRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.object.JsonSopObject;

public class FragmentViewSop extends Fragment {

    private Context context;
    private View view;
    RecyclerView mRecyclerView = null;
    AssetSopViewRecyclerViewAdapter mAdapter = null;
    List<JsonSopObject> mDataset;
    LinearLayout lblEmpty;

    public FragmentViewSop() {

    }

    public static Fragment newInstance(List<JsonSopObject> dataset) {
        FragmentViewSop fragment = new FragmentViewSop();
        // The list is kept in the fragment arguments, so each instance shows its own list and
        // keeps it when the fragment is recreated.
        Bundle args = new Bundle();
        // Gson turns the list into a single String for the Bundle; a null list is stored as the
        // JSON text "null".
        args.putString("dataset", new Gson().toJson(dataset));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // The TypeToken keeps the element type, so the entries come back as JsonSopObject. A
        // stored "null" gives a null mDataset, which InitData shows as the empty view.
        if (getArguments() != null) mDataset = new Gson().fromJson(getArguments().getString("dataset"), new TypeToken<List<JsonSopObject>>(){}.getType());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_asset_sop, container, false);
        InitControls();
        InitData();
        return view;
    }

    private void InitControls() {

    }

    private void InitData() {
        // The views are looked up here rather than in InitControls; this works because InitData
        // runs only after the layout is inflated in onCreateView.
        mRecyclerView = (RecyclerView) view.findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        lblEmpty = (LinearLayout)view.findViewById(R.id.empty_view);

        if (mDataset == null)
        {
            mRecyclerView.setVisibility(View.GONE);
            lblEmpty.setVisibility(View.VISIBLE);
        }
        else
        {
            // An empty list is handled like a null one: the empty view shows in place of the list.
            if(mDataset.size() <= 0)
            {
                mRecyclerView.setVisibility(View.GONE);
                lblEmpty.setVisibility(View.VISIBLE);
            }
            else
            {
                lblEmpty.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }
        }

        // The adapter is built even when mDataset is null; in that case the list is already
        // hidden.
        mAdapter = new AssetSopViewRecyclerViewAdapter(mDataset, context, new AssetSopViewRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final JsonSopObject item, int position) {
                Intent intent = new Intent(getActivity(), ActivityViewSop.class);
                Bundle bundle = new Bundle();
                bundle.putString("sopId", item.id);
                bundle.putString("sopName", item.name);
                intent.putExtras(bundle);

                // A plain start with no request code, so nothing comes back to this fragment and
                // the list is not reloaded.
                startActivity(intent);
            }
        });
        mRecyclerView.setAdapter(mAdapter);
    }

}
