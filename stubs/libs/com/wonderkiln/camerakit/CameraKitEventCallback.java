// Stand-in for camerakit's CameraKitEventCallback: not served by any registry; only the members this app calls.
package com.wonderkiln.camerakit;

public interface CameraKitEventCallback<T> {
    void callback(T event);
}
