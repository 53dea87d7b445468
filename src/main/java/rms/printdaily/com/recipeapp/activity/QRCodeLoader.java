package rms.printdaily.com.recipeapp.activity;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

/**
 * Builds the company QR code bitmap on the thread that runs it. ActivityProfileQR starts it with
 * the stored COMPANYID and reads getValue() later; the value stays null until run() has finished
 * or when the id cannot be encoded (null or empty).
 */
public class QRCodeLoader implements Runnable {
    private static final String TAG = "QRCodeLoader";
    private static final int QR_SIZE = 512;

    private final String mCompanyId;
    private volatile Bitmap mValue;

    public QRCodeLoader(String companyId) {
        this.mCompanyId = companyId;
    }

    @Override
    public void run() {
        try {
            mValue = new BarcodeEncoder().encodeBitmap(mCompanyId, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
        } catch (Exception e) {
            Log.e(TAG, "QR code not created: " + e.getMessage());
        }
    }

    public Bitmap getValue() {
        return mValue;
    }
}
