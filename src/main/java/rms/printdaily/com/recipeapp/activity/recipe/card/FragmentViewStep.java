/*
 * Shows a recipe's steps as a vertical list loaded from saved preferences, swapping in an
 * empty-state panel when there are none, and opens a media screen when a step with a usable
 * attachment is tapped. onCreate stores the hosting activity in the static context field, then
 * onCreateView inflates the layout and InitData binds the list with that context. A tap copies the
 * step's fields into string extras for ActivityViewStepMedia.
 */
package rms.printdaily.com.recipeapp.activity.recipe.card;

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

import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.StepViewRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonStepObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class FragmentViewStep extends Fragment {
    /**
     * Static, so it outlives this fragment instance; onDestroy swaps it for the application
     * context when it still holds this fragment's activity.
     */
    private static Context context = null;

    private View view;

    RecyclerView mRecyclerView = null;
    StepViewRecyclerViewAdapter mAdapter = null;
    List<JsonStepObject> mDataset = null;
    LinearLayout lblEmpty;

    public FragmentViewStep() {
        // Required empty public constructor
    }

    public static Fragment newInstance() {
        return new FragmentViewStep();
    }

    public void onCreate(Bundle savedState){
        super.onCreate(savedState);
        // Must run before onCreateView, because InitData hands this context to the layout manager
        // and the adapter.
        context = this.getActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only replaced when it still points at this fragment's activity, so a value that another
        // instance has since assigned is left alone.
        if (context == getActivity()) context = context.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState){
        view = inflater.inflate(R.layout.fragment_view_step, container,false);

        InitControls();
        InitData();

        return view;
    }

    private void InitData(){
        mRecyclerView = (RecyclerView) view.findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        lblEmpty = (LinearLayout) view.findViewById(R.id.empty_view);
        // The size check below needs a non-null list from HelperPrefs.GetPrefViewSteps.
        mDataset = HelperPrefs.GetPrefViewSteps();
        if (mDataset.size() <= 0){
            mRecyclerView.setVisibility(View.GONE);
            lblEmpty.setVisibility(View.VISIBLE);
        } else {
            lblEmpty.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }

        // The adapter is attached in both branches, so an empty list still gets an adapter while
        // the list view is hidden.
        mAdapter = new StepViewRecyclerViewAdapter(mDataset, context, new StepViewRecyclerViewAdapter.OnItemClickListener() {
            @Override public void onItemClick(final JsonStepObject item, int position) {
                // Ignores steps with no attachment location, and video steps whose
                // isVimeoConverted reads "false" in any letter case or whose vimeoVideoUrl is
                // empty. For example, type "video" with isVimeoConverted "FALSE" returns here. Any
                // exception, such as a null attachmentType on a step that has a location, also
                // drops the tap.
                try{
                    if ((item.attachmentLocation == null) || (item.attachmentLocation.equals(""))){
                        return;
                    } else if ((item.attachmentType.equals("video")) && (item.isVimeoConverted.toLowerCase().equals("false"))){
                        return;
                    } else if ((item.attachmentType.equals("video")) && (item.vimeoVideoUrl.equals(""))){
                        return;
                    }
                } catch(Exception ex){
                    return;
                }

                Intent intent = new Intent(FragmentViewStep.this.getActivity(), ActivityViewStepMedia.class);
                Bundle bundle = new Bundle();
                bundle.putString("stepId", item.id);
                bundle.putString("stepNo", item.step);
                bundle.putString("attachmentType", item.attachmentType);
                bundle.putString("attachmentLocation", item.attachmentLocation);
                bundle.putString("isVimeoConverted", item.isVimeoConverted);
                bundle.putString("vimeoVideoId", item.vimeoVideoId);
                bundle.putString("vimeoVideoUrl", item.vimeoVideoUrl);
                bundle.putString("thumbnail", item.thumbnail);

                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        mRecyclerView.setAdapter(mAdapter);
    }

    private void InitControls(){
    }
}
