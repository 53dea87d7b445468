// Stand-in for camerakit's CameraView: not served by any registry; only the members this app calls.
// No camera exists here: a capture hands back a plain white JPEG of a phone-photo size (2160x2400,
// large enough for the app's fixed crop of x 160-2010, y 1050-2210).
package com.wonderkiln.camerakit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;

public class CameraView extends FrameLayout {
    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
    }

    public void stop() {
    }

    public void captureImage(CameraKitEventCallback<CameraKitImage> callback) {
        Bitmap bitmap = Bitmap.createBitmap(2160, 2400, Bitmap.Config.RGB_565);
        bitmap.eraseColor(Color.WHITE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        callback.callback(new CameraKitImage(out.toByteArray()));
    }
}
