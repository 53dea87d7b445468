/*
 * Shows the technical documents of an asset from a list the caller passes in, and opens a tapped
 * document's file URL in another app. newInstance stores the list as JSON in the arguments and
 * onCreate parses it back. onCreateView inflates the layout and calls InitData, which finds the
 * views, shows the list or the empty view, and attaches the adapter. The click handler builds the
 * URL from a base chosen by the stored SERVERMODE preference plus the item's filename, and sends
 * it as an ACTION_VIEW intent.
 */
package rms.printdaily.com.recipeapp.activity.asset.management;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import rms.printdaily.com.recipeapp.adapter.AssetTechDocViewRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonAssetTechnicalDocuments;

public class FragmentViewTechDoc extends Fragment {

    private Context context;
    private View view;
    RecyclerView mRecyclerView = null;
    AssetTechDocViewRecyclerViewAdapter mAdapter = null;
    List<JsonAssetTechnicalDocuments> mDataset;
    LinearLayout lblEmpty;

    public FragmentViewTechDoc() {

    }

    public static Fragment newInstance(List<JsonAssetTechnicalDocuments> dataset) {
        FragmentViewTechDoc fragment = new FragmentViewTechDoc();
        // The list is kept in the fragment arguments, so each instance shows its own list and
        // keeps it when the fragment is recreated.
        Bundle args = new Bundle();
        // Gson serializes the list to one String for the Bundle; a null list becomes the JSON text
        // "null".
        args.putString("dataset", new Gson().toJson(dataset));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // The TypeToken keeps JsonAssetTechnicalDocuments as the element type. A stored "null"
        // leaves mDataset null, which shows the empty view.
        if (getArguments() != null) mDataset = new Gson().fromJson(getArguments().getString("dataset"), new TypeToken<List<JsonAssetTechnicalDocuments>>(){}.getType());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_asset_tech_doc, container, false);
        InitControls();
        InitData();
        return view;
    }

    private void InitControls() {

    }

    private void InitData() {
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
            // An empty list shows the empty view, the same as a null one.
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

        // The adapter is built even when mDataset is null, while the list itself is hidden.
        mAdapter = new AssetTechDocViewRecyclerViewAdapter(mDataset, context, new AssetTechDocViewRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final JsonAssetTechnicalDocuments item, int position) {

                // HelperPrefs is constructed with the current context before its static getters
                // are read below.
                new HelperPrefs(context);
                // If SERVERMODE is neither 0 nor 1, url stays empty and the filename alone is
                // parsed as the URI.
                String url = "";

                // Base URL depends on the configured server mode
                if(HelperPrefs.GetPrefFloat("SERVERMODE") == 0f)
                    url = context.getString(R.string.localURL);
                else if(HelperPrefs.GetPrefFloat("SERVERMODE") == 1f)
                    url = context.getString(R.string.blobURL);

                // Plain concatenation with no separator added; with blob mode and filename
                // "manual.pdf" the result is blobURL + "manual.pdf".
                url = url + item.filename;

                // ACTION_VIEW lets the system choose an app for the URI. If no installed app can
                // handle it, startActivity throws ActivityNotFoundException.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));

                startActivity(intent);
            }
        });
        mRecyclerView.setAdapter(mAdapter);
    }

}
