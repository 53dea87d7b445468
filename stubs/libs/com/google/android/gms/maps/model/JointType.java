// Stand-in for play-services-maps' JointType (see com.google.android.gms.maps.SupportMapFragment): how a polyline's
// segments meet.
package com.google.android.gms.maps.model;

public final class JointType {
    public static final int DEFAULT = 0;
    public static final int ROUND = 2;

    private JointType() {
    }
}
