// Stand-in for play-services-maps' Marker (only the members this app calls; see
// com.google.android.gms.maps.SupportMapFragment): a marker the stand-in map keeps, drawn nowhere.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final String title;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
