/*
 * Holds a login result: user name and token, profile code, image and language, trial state and
 * limits, a role, company and feature lists, and four ghl-prefixed settings.
 */
package rms.printdaily.com.recipeapp.object;

import java.util.List;

public class JsonLoginTokenObject {
    public String userName;
    public String tokenID;

    public String code;
    public String imageLocation;
    public String language;
    public boolean isTrial;

    public boolean isPastTrial;
    public int recipeLimit;
    public int userLimit;
    public int recipeStepLimit;
    public JsonLoginRoleObject role;

    /**
     * Unlike the list fields in the other classes, these two start as null, so readers must check
     * them before iterating.
     */
    public List<JsonTokenCompanyObject> companies;
    public List<JsonLoginFeatureObject> features;

    public String ghlMerchantID;
    public String ghlTerminalID;
    public String ghlOperatorID;
    public String ghlPrivateKey;
}
