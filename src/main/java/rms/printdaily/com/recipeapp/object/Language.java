package rms.printdaily.com.recipeapp.object;

/**
 * A selectable app language: id is the locale code (e.g. "en"), name what the user sees.
 */
public class Language {
    public String id;
    public String name;
}
