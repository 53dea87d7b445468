package rms.printdaily.com.recipeapp.helper;

public class HelperString {

    public static boolean IsNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Pads with leading zeros up to totalWidth, e.g. ("42", 6) gives "000042". Longer values and
     * null are returned unchanged.
     */
    public static String PadLeft(String value, int totalWidth) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = value.length(); i < totalWidth; i++) {
            sb.append('0');
        }
        return sb.append(value).toString();
    }
}
