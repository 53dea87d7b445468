// Stand-in for play-services-maps' MarkerOptions (only the members this app calls; see
// com.google.android.gms.maps.SupportMapFragment).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    String title;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }
}
