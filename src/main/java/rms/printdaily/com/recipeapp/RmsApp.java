package rms.printdaily.com.recipeapp;

import android.app.Application;
import android.content.Context;

import java.util.Locale;

import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;

/**
 * Application class. Sets the static context read by utility/Utils and applies the language saved
 * in pref LANGUAGE, so every activity created after it starts in that language.
 */
public class RmsApp extends Application {
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        new HelperPrefs(context);
        HelperLocale.setLocale(new Locale(HelperPrefs.GetPrefLocale("LANGUAGE")));
    }
}
