/*
 * Shows a searchable, single-choice list of finished-goods products inside
 * ActivityProductionJobItemSelector. When the view is created it wires a scroll-to-top button, a
 * debounced search box and then the initial load. That load uses a JSON list cached in preferences
 * when one exists, and otherwise asks the host activity to fetch the products. prepareAdapter is
 * public, so a list can also be handed in from outside, and search has no effect until an adapter
 * exists. Tapping a row passes the product's id, its name and the tag "FG" back to the host
 * through returnItem.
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
import rms.printdaily.com.recipeapp.adapter.JobProductFGItemsSelectorRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonJobProductFGObject;

//////////////////////////////////////////////////////////
///////////////SINGLE LEVEL SELECTOR - FG ////////////////
//////////////////////////////////////////////////////////

public class FGFragment extends Fragment implements JobProductFGItemsSelectorRecyclerViewAdapter.OnItemClickListener {
    private static final String TAG = "SOProductList";
    /**
     * Bundle key under which newInstance stores its counter argument.
     */
    private static final String ARG_COUNT = "param1";

    private Context context;

    // Data list
    RecyclerView _recyclerView = null;
    public JobProductFGItemsSelectorRecyclerViewAdapter mAdapter = null;
    List<JsonJobProductFGObject> mDataset = new ArrayList<>();
    List<JsonJobProductFGObject> mDataselected = new ArrayList<>();
    List<JsonJobProductFGObject> mDataSpare = new ArrayList<>();
    /**
     * Single shared handler used to debounce search input; only its pending callbacks are
     * cancelled on each keystroke.
     */
    Handler makeDelay = new Handler();
    Boolean listSelector = true;

    FloatingActionButton _floating_go_top;

    EditText _textSearch;
    LinearLayout _emptyView;

    /**
     * The counter is stored in the fragment arguments, which Android restores when it recreates
     * the fragment.
     */
    public static FGFragment newInstance(Integer counter) {
        FGFragment fragment = new FGFragment();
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
        View layout = inflater.inflate(R.layout.fragment_job_item_selector_fg, container, false);

        // Data List
        _recyclerView = (RecyclerView) layout.findViewById(R.id.detail_list);
        _floating_go_top = (FloatingActionButton) layout.findViewById(R.id.floating_go_top);
        _textSearch = (EditText) layout.findViewById(R.id.text_search);
        _emptyView = (LinearLayout) layout.findViewById(R.id.empty_view);
        _recyclerView.setHasFixedSize(true);
        _recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // InitData runs after the findViewById calls because it attaches listeners to those views.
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
                // Scrolling down (dy > 0) schedules a hide of the button 3000 ms later, while
                // scrolling up shows it at once; each scroll event posts a separate delayed hide.
                if (dy > 0) {
                    // Hide after 3 seconds
                    new Handler().postDelayed(() -> _floating_go_top.setVisibility(View.GONE), 3000);
                } else if (dy < 0) {
                    _floating_go_top.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // When scrolling comes to rest, the button is also scheduled to hide after 3000
                // ms.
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
                // Debounce: any pending search is cancelled and a new one is posted 100 ms later,
                // so typing "abc" quickly runs the filter once, with "abc".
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
        if (mAdapter == null) {
            return;
        }
        mAdapter.getFilter().filter(s);
    }

    ///////////////////////////////////////////////////////////////
    /////// BUILD ADAPTER & CLICK EVENT OF LIST ITEMS ///////
    ///////////////////////////////////////////////////////////////

    // PROCESS 3:-
    private void LoadInitialData() {

        // Preference key holding the cached finished-goods list as a JSON array.
        String preferenceName = "SO_FG_PRODUCTION_ITEM_LIST";

        String _initialLocalData = HelperPrefs.GetPref(preferenceName);

        List<JsonJobProductFGObject> initialLocalData;

        // A null or empty preference gives an empty list; otherwise Gson turns the stored array
        // into a fixed-size list.
        if (_initialLocalData != null && !_initialLocalData.equals("")) {
            initialLocalData = Arrays.asList(new Gson().fromJson(_initialLocalData, JsonJobProductFGObject[].class));
        } else {
            initialLocalData = new ArrayList<>();
        }

        // With nothing cached, the host's getFGProducts("") is called instead. This throws if the
        // fragment is detached, and the cast fails if the host is any other activity.
        if (initialLocalData.size() == 0) {
            // No cached data, ask the activity to load it
            ((ActivityProductionJobItemSelector) Objects.requireNonNull(getActivity())).getFGProducts("");
        } else {
            prepareAdapter(initialLocalData);
        }

    }

    /**
     * Hands the chosen product's id and name, tagged "FG", to the host activity's returnItem.
     */
    @Override
    public void onItemClick(final JsonJobProductFGObject item, int position) {
        ((ActivityProductionJobItemSelector) Objects.requireNonNull(getActivity())).returnItem(item.id, item.name, "FG");
    }

    /**
     * Non-null data, even an empty list, replaces the adapter and drops any earlier filter; null
     * leaves the current adapter in place and shows the empty view.
     */
    public void prepareAdapter(List<JsonJobProductFGObject> data) {
        if (data != null) {
            mAdapter = new JobProductFGItemsSelectorRecyclerViewAdapter(getActivity(), data, this);
            _recyclerView.setAdapter(mAdapter);

        } else {
            _emptyView.setVisibility(View.VISIBLE);
        }
    }
}
