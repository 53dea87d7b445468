/*
 * Carries a loginId and password as plain strings, with no logic.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonLoginObject {
    public String loginId;
    public String password;
}
