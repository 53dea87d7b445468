/*
 * Shows a searchable, single-choice list of semi-finished products for
 * ActivityProductionJobItemSelector. On view creation it binds the views, sets up the
 * scroll-to-top button and a search box debounced at 100 ms, and then loads the list. The list
 * comes from JSON cached in preferences, or, if that cache is empty, from the host's
 * getSemiFGProducts request. prepareAdapter is public, so the list can also be supplied from
 * outside; selecting a row reports the product's id, its description and the tag "Semi FG" through
 * the host's returnItem.
 */
package rms.printdaily.com.recipeapp.activity.production.job.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.production.job.ActivityProductionJobItemSelector;
import rms.printdaily.com.recipeapp.adapter.JobProductSemiFGItemsSelectorRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonJobProductSemiFGObject;

//////////////////////////////////////////////////////////
///////////////SINGLE LEVEL SELECTOR SEMI FG ////////////
//////////////////////////////////////////////////////////

public class SemiFGFragment extends Fragment implements JobProductSemiFGItemsSelectorRecyclerViewAdapter.OnItemClickListener {
    private static final String TAG = "SOProductList";
    /**
     * Bundle key for the counter passed to newInstance.
     */
    private static final String ARG_COUNT = "param1";

    private Context context;

    // Data list
    RecyclerView _recyclerView = null;
    public JobProductSemiFGItemsSelectorRecyclerViewAdapter mAdapter = null;
    List<JsonJobProductSemiFGObject> mDataset = new ArrayList<>();
    List<JsonJobProductSemiFGObject> mDataselected = new ArrayList<>();
    List<JsonJobProductSemiFGObject> mDataSpare = new ArrayList<>();
    /**
     * Handler shared by every keystroke so that each new one can cancel the previously scheduled
     * search.
     */
    Handler makeDelay = new Handler();
    Boolean listSelector = true;

    FloatingActionButton _floating_go_top;

    EditText _textSearch;
    LinearLayout _emptyView;

    /**
     * Keeping the counter in the arguments bundle lets it survive Android recreating the fragment.
     */
    public static SemiFGFragment newInstance(Integer counter) {
        SemiFGFragment fragment = new SemiFGFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_COUNT, counter);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment.
        View layout = inflater.inflate(R.layout.fragment_job_item_selector_semi_fg, container, false);

        // Data List
        _recyclerView = (RecyclerView) layout.findViewById(R.id.detail_list);
        _floating_go_top = (FloatingActionButton) layout.findViewById(R.id.floating_go_top);
        _textSearch = (EditText) layout.findViewById(R.id.text_search);
        _emptyView = (LinearLayout) layout.findViewById(R.id.empty_view);
        _recyclerView.setHasFixedSize(true);
        _recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // Called only after the views above are found, since it installs listeners on them and may
        // build the adapter straight away.
        InitData();
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void InitData() {
        _floating_go_top.setOnClickListener(v -> _recyclerView.smoothScrollToPosition(0));

        _recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A downward scroll posts a hide 3000 ms later and an upward scroll shows the
                // button immediately, so quick scrolling can queue several hides.
                if (dy > 0) {
                    // Hide after 3 seconds
                    new Handler().postDelayed(() -> _floating_go_top.setVisibility(View.GONE), 3000);
                } else if (dy < 0) {
                    _floating_go_top.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Reaching the idle scroll state also queues a hide after 3000 ms.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Hide after 3 seconds
                    new Handler().postDelayed(() -> _floating_go_top.setVisibility(View.GONE), 3000);
                }
            }
        });

        // Initiate logic for listSelector
        listSelector = true;

        // Add a TextChangedListener
        _textSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Removing pending callbacks before posting means only the last text typed within
                // 100 ms is actually used to filter.
                makeDelay.removeCallbacksAndMessages(null);
                makeDelay.postDelayed(() -> searchItem(s.toString()), 100);
            }
        });

        // Show the list
        LoadInitialData();
    }

    /**
     * Does nothing until prepareAdapter has set mAdapter.
     */
    public void searchItem(String s) {
        // Filtering is skipped while no adapter exists, for example while the host is still
        // fetching products.
        if (mAdapter == null) return;
        mAdapter.getFilter().filter(s);
    }

    ///////////////////////////////////////////////////////////////
    /////// BUILD ADAPTER & CLICK EVENT OF LIST ITEMS ///////
    ///////////////////////////////////////////////////////////////

    // PROCESS 3:-
    private void LoadInitialData() {

        // Preference key of the cached semi-finished list, separate from the finished-goods cache
        // key.
        String preferenceName = "SO_SEMI_FG_PRODUCTION_ITEM_LIST";

        String _initialLocalData = HelperPrefs.GetPref(preferenceName);

        List<JsonJobProductSemiFGObject> initialLocalData;

        // Only a non-null, non-empty string is parsed; Gson returns an array that Arrays.asList
        // wraps as a fixed-size list.
        if (_initialLocalData != null && !_initialLocalData.equals("")) {
            initialLocalData = Arrays.asList(new Gson().fromJson(_initialLocalData, JsonJobProductSemiFGObject[].class));
        } else {
            initialLocalData = new ArrayList<>();
        }

        // An empty cache triggers getSemiFGProducts("") on the host. requireNonNull fails if the
        // fragment is not attached, and the cast requires ActivityProductionJobItemSelector as the
        // host.
        if (initialLocalData.size() == 0) {
            // No cached data, ask the activity to load it
            ((ActivityProductionJobItemSelector) Objects.requireNonNull(getActivity())).getSemiFGProducts("");
        } else {
            prepareAdapter(initialLocalData);
        }

    }

    /**
     * Reports the item's description rather than a name, tagged "Semi FG", to the host's
     * returnItem.
     */
    @Override
    public void onItemClick(final JsonJobProductSemiFGObject item, int position) {
        ((ActivityProductionJobItemSelector) Objects.requireNonNull(getActivity())).returnItem(item.id, item.description, "Semi FG");
    }

    /**
     * Null data only shows the empty view and keeps any existing adapter; any non-null list gets a
     * new adapter, which starts unfiltered even if search text is present.
     */
    public void prepareAdapter(List<JsonJobProductSemiFGObject> data) {
        if (data != null) {
            mAdapter = new JobProductSemiFGItemsSelectorRecyclerViewAdapter(getActivity(), data, this);
            _recyclerView.setAdapter(mAdapter);

        } else {
            _emptyView.setVisibility(View.VISIBLE);
        }
    }
}
