/*
 * Formats Integer, float and Double values with a DecimalFormat pattern, building a new formatter
 * on each call; in an English locale, 1234.5 with #,##0.00 gives 1,234.50.
 */
package rms.printdaily.com.recipeapp.helper;

import java.text.DecimalFormat;

public class HelperNumber {

    public static String Formatter(Integer val, String pattern){
        DecimalFormat formatter = new DecimalFormat(pattern);
        return formatter.format(val);
    }

    public static String Formatter(float val, String pattern){
        DecimalFormat formatter = new DecimalFormat(pattern);
        return formatter.format(val);
    }

    public static String Formatter(Double val, String pattern){
        DecimalFormat formatter = new DecimalFormat(pattern);
        return formatter.format(val);
    }
}
