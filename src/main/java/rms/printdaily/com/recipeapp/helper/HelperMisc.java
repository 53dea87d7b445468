/*
 * Static helpers with no shared state: MIME lookup from a URL's extension, DecimalFormat output,
 * random numbers, an HTTP HEAD check, delayed ScrollView scrolling, dp-to-pixel conversion and
 * animated height changes. HelperNotification takes its notification ids from GetRandomNumber.
 */
package rms.printdaily.com.recipeapp.helper;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.MimeTypeMap;
import android.widget.ScrollView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Random;

public class HelperMisc {

    /**
     * Returns the empty string only when the extension is null; otherwise it returns the platform
     * map's answer, which is null for an extension the map doesn't know.
     */
    public static String GetMimeType(String url) {
        String type = "";

        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }

        return type;
    }
    public static String FormatNumber(double val, String pattern) {
        DecimalFormat formatter = new DecimalFormat(pattern);
        return formatter.format(val);
    }

    /**
     * Adds two draws of 0 to 999998, so the result lies in 0 to 1999996, well inside int range.
     */
    public static int GetRandomNumber() {
        Random random = new Random();
        return random.nextInt(999999) + random.nextInt(999999);
    }

    /**
     * Returns min plus a whole number of thousandths, up to max. For example, min 1.5 and max 2.0
     * give range 501, scaled 0 to 500, shifted 1500 to 2000, and a result of 1.5 to 2.0. Equal
     * bounds give min; max below min by 0.001 or more makes range zero or negative, and nextInt
     * throws IllegalArgumentException.
     */
    public static double GetRandomDecimal(double min, double max) {
        Random random = new Random();
        double range = Math.round((max - min) * 1000) + 1;
        double scaled = random.nextInt((int) range);
        double shifted = scaled + min*1000;


        return shifted / 1000;
    }

    public static boolean IsImageExist(String link) {
        try {
            // This static setting stops redirects for every HttpURLConnection in the process, so a
            // 3xx reply yields false.
            HttpURLConnection.setFollowRedirects(false);
            URL url = new URL(link);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("HEAD");
            // Only a 200 reply counts; any exception, such as a malformed link or a network
            // failure, is printed and gives false.
            return (con.getResponseCode() == HttpURLConnection.HTTP_OK);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The scroll runs 500 ms later on the view's queue, so it uses the layout as it is then.
     */
    public static void scrollToTop(final ScrollView sv) {
        sv.postDelayed(() -> sv.fullScroll(ScrollView.FOCUS_UP), 500L);
    }

    public static void scrollToBottom(final ScrollView sv) {
        sv.postDelayed(new Runnable() {
            public void run() {
                sv.fullScroll(View.FOCUS_DOWN);
            }
        }, 500L);
    }

    /**
     * Converts value from dp to pixels and truncates the fraction; at density 2.0, 16 gives 32.
     */
    public static int getValueInDp(Context context, float value){
        int pixels = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                context.getResources().getDisplayMetrics()
        );
        return pixels;
    }

    /**
     * Animates the layout height from the current height to targetHeight; a view not yet laid out
     * starts from 0.
     */
    public static void expandView(final View v, int duration, int targetHeight) {

        int prevHeight  = v.getHeight();

        v.setVisibility(View.VISIBLE);
        ValueAnimator valueAnimator = ValueAnimator.ofInt(prevHeight, targetHeight);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                v.getLayoutParams().height = (int) animation.getAnimatedValue();
                v.requestLayout();
            }
        });
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(duration);
        valueAnimator.start();
    }

    /**
     * Works like expandView but leaves visibility unchanged.
     */
    public static void collapseView(final View v, int duration, int targetHeight) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(v.getHeight(), targetHeight);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                v.getLayoutParams().height = (int) animation.getAnimatedValue();
                v.requestLayout();
            }
        });
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(duration);
        valueAnimator.start();
    }
}
