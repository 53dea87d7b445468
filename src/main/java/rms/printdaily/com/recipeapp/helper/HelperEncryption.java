package rms.printdaily.com.recipeapp.helper;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class HelperEncryption {

    /**
     * UTF-8 bytes in Base64 on one line (no wrapping), as needed in an HTTP header.
     */
    public static String GetBase64String(String value) {
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
