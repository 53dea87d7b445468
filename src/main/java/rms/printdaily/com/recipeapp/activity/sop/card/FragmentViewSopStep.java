/*
 * Lists the steps of the SOP being viewed and opens a step's media when it is tapped. The steps
 * come from HelperPrefs.GetPrefViewSteps rather than from a request, so they must already be
 * stored there before the view is created. An empty list shows the empty view instead. Tapping a
 * step with a usable attachment launches ActivityViewSopStepMedia, passing the step's fields as
 * string extras.
 */
package rms.printdaily.com.recipeapp.activity.sop.card;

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

public class FragmentViewSopStep extends Fragment {
	private View view;

	RecyclerView mRecyclerView = null;
	StepViewRecyclerViewAdapter mAdapter = null;
	List<JsonStepObject> mDataset = null;
	LinearLayout lblEmpty;

	private Context context;

	public static Fragment newInstance() {
		return new FragmentViewSopStep();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Taken in onCreate so that it is set before onCreateView builds the list.
		context = getActivity();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_view_step, container, false);

		InitControls();
		// Runs on every view creation, so the list is rebuilt from preferences whenever the view
		// is recreated.
		InitData();

		return view;
	}

	private void InitControls(){

	}

	private void InitData(){
		mRecyclerView = (RecyclerView) view.findViewById(R.id.detail_list);
		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

		lblEmpty = (LinearLayout) view.findViewById(R.id.empty_view);

		mDataset = HelperPrefs.GetPrefViewSteps();

		if (mDataset.size() <= 0){
			mRecyclerView.setVisibility(View.GONE);
			lblEmpty.setVisibility(View.VISIBLE);
		}
		else {
			lblEmpty.setVisibility(View.GONE);
			mRecyclerView.setVisibility(View.VISIBLE);
		}

		mAdapter = new StepViewRecyclerViewAdapter(mDataset, context, new StepViewRecyclerViewAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(final JsonStepObject item, int position) {
				// Skip steps without an attachment or with a video that is not ready yet
				try{
					if (item.attachmentLocation == null || item.attachmentLocation.equals("")){
						return;
					}
					// The conversion flag is compared ignoring case, so a value of "False" also
					// skips the step.
					if (item.attachmentType.equals("video") && item.isVimeoConverted.toLowerCase().equals("false")) {
						return;
					}
					if (item.attachmentType.equals("video") && item.vimeoVideoUrl.equals("")) {
						return;
					}
				}
				catch (Exception e){
					// A null field reached by these checks, such as a null attachmentType, throws,
					// and the tap is ignored.
					return;
				}

				Intent intent = new Intent(getActivity(), ActivityViewSopStepMedia.class);
				Bundle b = new Bundle();
				b.putString("stepId", item.id);
				// Passes the raw step value; the media activity adds one to it for display.
				b.putString("stepNo", item.step);
				b.putString("attachmentType", item.attachmentType);
				b.putString("attachmentLocation", item.attachmentLocation);
				b.putString("isVimeoConverted", item.isVimeoConverted);
				b.putString("vimeoVideoId", item.vimeoVideoId);
				b.putString("vimeoVideoUrl", item.vimeoVideoUrl);
				b.putString("thumbnail", item.thumbnail);

				intent.putExtras(b);

				startActivity(intent);
			}
		});


		mRecyclerView.setAdapter(mAdapter);
	}
}
