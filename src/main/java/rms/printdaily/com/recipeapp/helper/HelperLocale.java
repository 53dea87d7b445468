package rms.printdaily.com.recipeapp.helper;

import android.content.res.Configuration;
import android.view.ContextThemeWrapper;

import java.util.Locale;

/**
 * Holds the app's language. Activities call updateConfig from their constructor, before any
 * resource is read, so the override configuration takes effect for the whole screen.
 */
public class HelperLocale {
    private static Locale mLocale;

    public static void setLocale(Locale locale) {
        mLocale = locale;
        if (mLocale != null) {
            Locale.setDefault(mLocale);
        }
    }

    /**
     * Does nothing until a locale has been set. Must run before the wrapper's resources are first
     * used, otherwise applyOverrideConfiguration throws.
     */
    public static void updateConfig(ContextThemeWrapper wrapper) {
        if (mLocale != null) {
            Configuration configuration = new Configuration();
            // 0 leaves the system font scale as it is; only the locale is overridden.
            configuration.fontScale = 0;
            configuration.setLocale(mLocale);
            wrapper.applyOverrideConfiguration(configuration);
        }
    }
}
