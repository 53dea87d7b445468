// Stand-in for play-services-maps' PolylineOptions (only the members this app calls; see
// com.google.android.gms.maps.SupportMapFragment): the line's points in order, joint type and colour.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    int jointType = JointType.DEFAULT;
    int color = 0xff000000;

    public PolylineOptions add(LatLng... points) {
        this.points.addAll(Arrays.asList(points));
        return this;
    }

    public PolylineOptions jointType(int jointType) {
        this.jointType = jointType;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }
}
