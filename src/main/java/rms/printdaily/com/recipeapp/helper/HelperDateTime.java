package rms.printdaily.com.recipeapp.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Converts between the server's date format (yyyy-MM-dd'T'HH:mm:ss) and the one shown on screen
 * (dd-MM-yyyy hh:mm with AM/PM appended, e.g. "05-03-2024 02:30PM").
 */
public class HelperDateTime {
    private static final String SERVER_PATERN = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String UI_PATERN = "dd-MM-yyyy hh:mma";

    /**
     * Text that does not parse (including "") gives "".
     */
    public static String ServerPaternToUIPatern(String serverDate) {
        return Convert(serverDate, SERVER_PATERN, UI_PATERN);
    }

    public static String UIPaternToServerPatern(String uiDate) {
        return Convert(uiDate, UI_PATERN, SERVER_PATERN);
    }

    private static String Convert(String value, String fromPatern, String toPatern) {
        try {
            Date date = new SimpleDateFormat(fromPatern, Locale.ENGLISH).parse(value);
            return new SimpleDateFormat(toPatern, Locale.ENGLISH).format(date);
        } catch (Exception e) {
            return "";
        }
    }
}
