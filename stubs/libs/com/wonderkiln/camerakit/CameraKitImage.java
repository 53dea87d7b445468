// Stand-in for camerakit's CameraKitImage: not served by any registry; only the members this app calls.
package com.wonderkiln.camerakit;

public class CameraKitImage {
    private final byte[] mJpeg;

    CameraKitImage(byte[] jpeg) {
        mJpeg = jpeg;
    }

    public byte[] getJpeg() {
        return mJpeg;
    }
}
