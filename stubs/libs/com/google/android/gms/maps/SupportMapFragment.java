// Stand-in for play-services-maps' SupportMapFragment (only the members this app calls): the real map needs Google
// Play services, which this app's host lacks. A plain fragment with an empty view that hands its GoogleMap (which
// draws nothing) to each getMapAsync callback once it is shown.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onStart() {
        super.onStart();
        ready();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            requireView().post(this::ready);
        }
    }

    private void ready() {
        while (!waiting.isEmpty()) {
            waiting.remove(0).onMapReady(map);
        }
    }
}
