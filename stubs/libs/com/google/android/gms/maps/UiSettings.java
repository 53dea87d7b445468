// Stand-in for play-services-maps' UiSettings (only the setters this app calls; see SupportMapFragment): the
// stand-in map has no controls or gestures, so the settings change nothing.
package com.google.android.gms.maps;

public class UiSettings {
    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setIndoorLevelPickerEnabled(boolean enabled) {
    }
}
