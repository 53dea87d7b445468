/*
 * Stores app settings, permission flags and cached lists in the default SharedPreferences file. It
 * does this through static getters and setters that all share one application context. Plain
 * values go straight to the typed SharedPreferences calls. Lists and the production job are turned
 * into JSON text with Gson, stored under a fixed key, and parsed back into arrays or objects on
 * read. A HelperPrefs instance has to be built before any static method runs, because each of them
 * reads the static context field that only the constructor sets. Readers return a fixed default
 * for a missing key: an empty string, zero, false, "en" for the locale, or null for the
 * JSON-backed lists and object.
 */
package rms.printdaily.com.recipeapp.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

import rms.printdaily.com.recipeapp.object.JsonDebtorObject;
import rms.printdaily.com.recipeapp.object.JsonProductionJobObject;
import rms.printdaily.com.recipeapp.object.JsonRecipeIngredientObject;
import rms.printdaily.com.recipeapp.object.JsonRecipeIngredientUomObject;
import rms.printdaily.com.recipeapp.object.JsonSalesOrderDetailsObject;
import rms.printdaily.com.recipeapp.object.JsonStepObject;
import rms.printdaily.com.recipeapp.object.JsonStockRequestDetails;
import rms.printdaily.com.recipeapp.object.JsonStorageObject;
import rms.printdaily.com.recipeapp.object.JsonTokenBranchObject;
import rms.printdaily.com.recipeapp.object.JsonTokenCompanyObject;

public class HelperPrefs {
    // region Preference Key
    public interface PrefKey {

        /**
         * Each constant is implicitly public static final. The string value, not the constant
         * name, is the key written to the file. Renaming a constant leaves stored data reachable,
         * but changing its value leaves data saved under the old string unreadable by these
         * methods.
         */
        String LANGUAGE = "LANGUAGE";
        String COMPANYID = "COMPANYID";
        String COMPANYNAME = "COMPANYNAME";
        String COMPANYLOGO = "COMPANYLOGO";
        String COMPANIES = "COMPANIES";
        String BRANCHID = "BRANCHID";
        String BRANCHNAME = "BRANCHNAME";
        String BRANCHES = "BRANCHES";

        String UOMS = "UOMS";
        String STORAGES = "STORAGES";

        //Sales Order
        String SALESORDER = "_SALESORDER";
        String SO_SEMI_FG_PRODUCTION_ITEM_LIST = "SO_SEMI_FG_PRODUCTION_ITEM_LIST";
        String SO_FG_PRODUCTION_ITEM_LIST= "SO_FG_PRODUCTION_ITEM_LIST";
        String SO_ITEM_LIST = "SO_ITEM_LIST";
        String SR_ITEM_LIST = "SR_ITEM_LIST";
        String SO_DEBTOR_ID = "SO_DEBTOR_ID";
        /**
         * Written by SetPrefDebtor and read by GetPrefDebtors as a JSON array of debtor objects.
         */
        String SO_DEBTOR_LIST = "SO_DEBTOR_LIST";

        //View Recipe
        //Recipe Ingredient / SOP Step
        String VIEW_INGREDIENTS = "VIEW_INGREDIENTS";
        /**
         * Paired with VIEW_INGREDIENTS: both hold JSON arrays written by SetPrefViewSteps and
         * SetPrefViewIngredients and parsed back by their Get counterparts.
         */
        String VIEW_STEPS = "VIEW_STEPS";

        //Login Page
        String CHK_REM_USERNAME = "CHK_REM_USERNAME";
        String USERNAME = "USERNAME";
        String REM_USERNAME = "REM_USERNAME";
        String TOKEN = "TOKEN";


        String SERVERMODE = "SERVERMODE";
        String ISPASTTRIAL = "ISPASTTRIAL";

        String SOPLIMIT = "SOPLIMIT";
        String ISTRIAL = "ISTRIAL";
        String RECIPELIMIT = "RECIPELIMIT";
        String ASSETLIMIT = "ASSETLIMIT";
        String STORAGELIMIT = "STORAGELIMIT";
        String FCM_INSTANCE_ID = "FCM_INSTANCE_ID";
        String IOTALERTMUTEDATETIME = "IOTALERTMUTEDATETIME";
        String IOTALERTMUTEDURATION = "IOTALERTMUTEDURATION";

        String POSSYSTEM = "POSSYSTEM";

        // Product Modules
        String RECIPEMANAGEREAD = "RECIPEMANAGEREAD";
        String RECIPEMANAGEWRITE = "RECIPEMANAGEWRITE";
        String RECIPEMANAGEAPPROVE = "RECIPEMANAGEAPPROVE";
        String RECIPEMANAGEDELETE = "RECIPEMANAGEDELETE";
        String CATEGORYMANAGEREAD = "CATEGORYMANAGEREAD";
        String CATEGORYMANAGEWRITE = "CATEGORYMANAGEWRITE";
        String CATEGORYMANAGEDELETE = "CATEGORYMANAGEDELETE";
        String RECIPECARDREAD = "RECIPECARDREAD";
        String SOPMANAGEREAD = "SOPMANAGEREAD";
        String SOPMANAGEWRITE = "SOPMANAGEWRITE";
        String SOPMANAGEAPPROVE = "SOPMANAGEAPPROVE";
        String SOPMANAGEDELETE = "SOPMANAGEDELETE";
        String SOPCATEGORYMANAGEREAD = "SOPCATEGORYMANAGEREAD";
        String SOPCATEGORYMANAGEWRITE = "SOPCATEGORYMANAGEWRITE";
        String SOPCATEGORYMANAGEDELETE = "SOPCATEGORYMANAGEDELETE";
        String SOPCARDREAD = "SOPCARDREAD";
        String PRODJOBREAD = "PRODJOBREAD";
        String PRODJOBWRITE = "PRODJOBWRITE";

        String BBWEIGHTRECORD = "BBWEIGHTRECORD";

        // Preference Setting
        String LAST_USE_DIGITALSCALE = "LAST_USE_DIGITALSCALE";
        String LAST_USE_DIGITALSCALE_BULKBREAK = "LAST_USE_DIGITALSCALE_BULKBREAK";

        String EXPIRYDATE = "EXPIRYDATE";

        String RECIPEUSAGE = "RECIPEUSAGE";
        String SOPUSAGE = "SOPUSAGE";
        String ASSETUSAGE = "ASSETUSAGE";
        String STORAGEUSAGE = "STORAGEUSAGE";

        String VIEWOWNRECIPE = "VIEWOWNRECIPE";
        String COMBIWEIGHER_TEMPQUEUE_LIST = "COMBIWEIGHER_TEMPQUEUE_LIST_";

        /**
         * Holds a single JSON object rather than an array; only setPrefProductionJob and
         * getPrefProductionJob use it here.
         */
        String PRODUCTIONJOB = "PRODUCTIONJOB";

        //Asset Management
        String ASSETMGMTREAD = "ASSETMGMTREAD";
        String ASSETMGMTWRITE = "ASSETMGMTWRITE";
        String SERVICEWORKORDER = "SERVICEWORKORDER";
        String SERVICECASEMGMT = "SERVICECASEMGMT";
        String SERVICEWARRANTY = "SERVICEWARRANTY";

        //FG Inventory
        String FGINVENTORYREAD = "FGINVENTORYREAD";
        String FGINVENTORYWRITE = "FGINVENTORYWRITE";
        String STOCKRECEIPTREAD = "STOCKRECEIPTREAD";
        String STOCKRECEIPTWRITE = "STOCKRECEIPTWRITE";
        String STOCKREQUESTREAD = "STOCKREQUESTREAD";
        String STOCKREQUESTWRITE = "STOCKREQUESTWRITE";
        String DELIVERYORDER = "DELIVERYORDER";
        String DELIVERYORDERAPPROVE = "DELIVERYORDERAPPROVE";
        String DELIVERYORDERQM = "DELIVERYORDERQM";
        String FGSTOCKCOUNTREAD = "FGSTOCKCOUNTREAD";
        String BULKBREAKREAD = "BULKBREAKREAD";
        String BULKBREAKWRITE = "BULKBREAKWRITE";
        String DELIVERYORDERTPTR = "DELIVERYORDERTPTR";
        String GRNQUICKMODE = "GRNQUICKMODE";
        String SALESORDERITEMS = "SALESORDERITEMS";

        String IMS = "IMS";
        String IMSEZYMAP = "IMSEZYMAP";
        String IMSEZYSITE = "IMSEZYSITE";
        String RECVREAD = "RECVREAD";
        String RECVWRITE = "RECVWRITE";

        String GPSLATITUDE = "GPSLATITUDE";
        String GPSLONGITUDE = "GPSLONGITUDE";

        //FG Label
        String FGLABELREAD = "FGLABELREAD";
        String FGLABELWRITE = "FGLABELWRITE";

        //SemiFG Label
        String SEMIFGLABELREAD = "SEMIFGLABELREAD";
        String SEMIFGLABELWRITE = "SEMIFGLABELWRITE";

        //RM Management
        String RMINVENTORYREAD = "RMINVENTORYREAD";
        String RMINVENTORYWRITE = "RMINVENTORYWRITE";
        String ITEMMAINTREAD = "ITEMMAINTREAD";
        String ITEMMAINTWRITE = "ITEMMAINTWRITE";

        //RM Label
        String RMLABELREAD = "RMLABELREAD";
        String RMLABELWRITE = "RMLABELWRITE";

        //RM Stock Count / Stock Adjustment
        String RMSTOCKCOUNTREAD = "RMSTOCKCOUNTREAD";

        //SemiFG Management
        String SEMIFGINVENTORYREAD = "SEMIFGINVENTORYREAD";
        String SEMIFGINVENTORYWRITE = "SEMIFGINVENTORYWRITE";
        String SEMIFGMAINTREAD = "SEMIFGMAINTREAD";
        String SEMIFGMAINTWRITE = "SEMIFGMAINTWRITE";
        String SEMIFGSTOCKCOUNTREAD = "SEMIFGSTOCKCOUNTREAD";

        // Conformity List
        String CONFMGMT = "CONFMGMT";

        //Dashboard
        String PRODDASHBOARDREAD = "PRODDASHBOARDREAD";

        String SAPC4CUSERNAME = "SAPC4CUSERNAME";
        String SAPC4CPASSWORD = "SAPC4CPASSWORD";
        String SAPC4CTENANTID = "SAPC4CTENANTID";

        String INTEGRATIONMODE = "INTEGRATIONMODE";

        /**
         * The stored key is "STOCKORDERITEMS", which differs from the constant name. The stock
         * request setter and getter both go through this constant, so they stay matched as long as
         * neither hardcodes the string.
         */
        String STOCKREQUESTITEMS = "STOCKORDERITEMS";
        String STOCKREQUESTITEMSSELECTED = "STOCKREQUESTITEMSSELECTED";
        /**
         * Shared by setPrefSalesOrderSelectedItems, getPrefSalesOrderSelectedItems and
         * GetPrefSalesOrderDetails, so both getters return lists parsed from the same stored JSON.
         */
        String SALESORDERITEMSELECTED = "SALESORDERITEMSELECTED";

        String SETTING_SALESORDER_DIRECTTRIGGERJOBCREATION = "SETTING_SALESORDER_DIRECTTRIGGERJOBCREATION";
        String SETTING_GRN_STOCKINUPONCONFIRMATION = "SETTING_GRN_STOCKINUPONCONFIRMATION";
        String SETTING_DELIVERYORDER_ADVANCEDMODE = "SETTING_DELIVERYORDER_ADVANCEDMODE";


        String PACKAGENAME = "PACKAGENAME";

        String MODBUS = "MODBUS";
        String AFTERSALES = "AFTERSALES";
        String OUTLETOPS = "OUTLETOPS";
        String DURIANOPS = "DURIANOPS";

        String DURIANOPSCOMBIWEIGHING = "DURIANOPSCOMBIWEIGHING";
        String DURIANOPSCOLLECTION = "DURIANOPSCOLLECTION";
        String ROBOTKIOSKORDERMGMT = "ROBOTKIOSKORDERMGMT";
        String ROBOTKIOSKORDERSCREEN = "ROBOTKIOSKORDERSCREEN";

        String GHLTERMINALID = "GHLTERMINALID";
        String GHLMERCHANTID = "GHLMERCHANTID";
        String GHLOPERATORID = "GHLOPERATORID";
        String GHLPRIVATEKEY = "GHLPRIVATEKEY";

        String DURIANOPSCOMBIWEIGHING_QUEUEVIEW = "DURIANOPSCOMBIWEIGHING_QUEUEVIEW";
        String DURIANOPSCOMBIWEIGHING_SORTERVIEW = "DURIANOPSCOMBIWEIGHING_SORTERVIEW";

        String PROFILEIMAGE = "PROFILEIMAGE";
    }
    // endregion

    private static Context context;

    /**
     * Every static method reads the static context, so an instance must be built once with any
     * Context before the first call. Building another instance later replaces the context for all
     * callers.
     */
    public HelperPrefs(Context _context)
    {
        // Only the application context is kept, so a finished activity passed in is not held.
        context = _context.getApplicationContext();
    }

    /**
     * Removes one key whatever its stored type. commit writes to disk synchronously and blocks the
     * caller, unlike apply in the setters, so the removal is on disk when the method returns.
     * Removing a key that is not present changes nothing.
     */
    public static void ClearPref(String prefName) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .remove(prefName)
                .commit();
    }

    /**
     * apply updates the in-memory map at once, so a GetPref right after sees the new value, while
     * the disk write happens in the background. Writing a key that held another type replaces it
     * with a String.
     */
    public static void SetPref(String prefName, String prefValue) {
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefEditor.putString(prefName, prefValue);
        prefEditor.apply();
    }

    /**
     * putInt takes a primitive, so a null Integer is unboxed and throws NullPointerException. The
     * Long and Boolean overloads below have the same precondition.
     */
    public static void SetPref(String prefName, Integer prefValue) {
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefEditor.putInt(prefName, prefValue);
        prefEditor.apply();
    }

    public static void SetPref(String prefName, Long prefValue) {
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefEditor.putLong(prefName, prefValue);
        prefEditor.apply();
    }

    /**
     * Takes a primitive float, so a float argument binds here and null cannot be passed.
     */
    public static void SetPref(String prefName, float prefValue) {
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefEditor.putFloat(prefName, prefValue);
        prefEditor.apply();
    }

    public static void SetPref(String prefName, Boolean prefValue) {
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefEditor.putBoolean(prefName, prefValue);
        prefEditor.apply();
    }

    /**
     * Serialises the list with a fresh Gson into a JSON array string and stores it under COMPANIES
     * via the String overload. An empty list is stored as "[]" and later read back as an empty
     * list, not null. The other list setters below follow this pattern with their own keys.
     */
    public static void SetPrefCompanies(List<JsonTokenCompanyObject> prefValue) {
        String json = new Gson().toJson(prefValue);
        SetPref(PrefKey.COMPANIES, json);
    }

    public static void SetPrefBranches(List<JsonTokenBranchObject> prefValue) {
        String json = new Gson().toJson(prefValue);
        SetPref(PrefKey.BRANCHES, json);
    }

    public static void SetPrefUOMs(List<JsonRecipeIngredientUomObject> prefValue) {
        String json = new Gson().toJson(prefValue);
        SetPref(PrefKey.UOMS, json);
    }

    public static void SetPrefStorages(List<JsonStorageObject> prefValue) {
        String json = new Gson().toJson(prefValue);
        SetPref(PrefKey.STORAGES, json);
    }

    public static void SetPrefDebtor(List<JsonDebtorObject> prefValue) {
        String json = new Gson().toJson(prefValue);
        SetPref(PrefKey.SO_DEBTOR_LIST, json);
    }

    public static void SetPrefViewIngredients(List<JsonRecipeIngredientObject> prefValue) {
        String json = new Gson().toJson(prefValue);
        SetPref(PrefKey.VIEW_INGREDIENTS, json);
    }

    public static void SetPrefViewSteps(List<JsonStepObject> prefValue) {
        String json = new Gson().toJson(prefValue);
        SetPref(PrefKey.VIEW_STEPS, json);
    }

    /**
     * Returns an empty string, not null, for a missing key, which is the case the JSON getters
     * test for. A key stored with a non-String type makes getString throw ClassCastException, so
     * each key must be read with the type it was written with.
     */
    public static String GetPref(String prefName) {
        String result = PreferenceManager.getDefaultSharedPreferences(context).getString(prefName, "");
        return result;
    }

    /**
     * Same lookup as GetPref, but falls back to "en" instead of an empty string when nothing is
     * stored.
     */
    public static String GetPrefLocale(String prefName) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(prefName, "en");
    }

    /**
     * Returns 0 for a missing key, so an absent value and a stored 0 cannot be told apart. The
     * Long, float and Boolean getters below do the same with 0L, 0.0F and false.
     */
    public static Integer GetPrefInt(String prefName) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(prefName, 0);
    }

    public static Long GetPrefLong(String prefName) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(prefName, 0L);
    }

    public static float GetPrefFloat(String prefName) {
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat(prefName, 0.0F);
    }

    /**
     * getBoolean returns a primitive, so the boxed result is never null; the same holds for
     * GetPrefInt and GetPrefLong.
     */
    public static Boolean GetPrefBool(String prefName) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(prefName, false);
    }

    /**
     * Reads the JSON written by SetPrefCompanies, parses it into an array and wraps it with
     * Arrays.asList. The list is fixed-size, so add or remove on it throws
     * UnsupportedOperationException. It is also freshly parsed on every call, so editing its
     * elements does not change what is stored until the list is written back. Returns null when
     * the key was never set or was cleared, so callers must check before iterating.
     */
    public static List<JsonTokenCompanyObject> GetPrefCompanies() {
        String json = GetPref(PrefKey.COMPANIES);
        List<JsonTokenCompanyObject> list = null;
        if (!json.equals("")) {
            list = Arrays.asList(new Gson().fromJson(json, JsonTokenCompanyObject[].class));
        }
        return list;
    }

    /**
     * Same flow as GetPrefCompanies, reading the BRANCHES key written by SetPrefBranches.
     */
    public static List<JsonTokenBranchObject> GetPrefBranches() {
        String json = GetPref(PrefKey.BRANCHES);
        List<JsonTokenBranchObject> list = null;
        if (!json.equals("")) {
            list = Arrays.asList(new Gson().fromJson(json, JsonTokenBranchObject[].class));
        }
        return list;
    }

    public static List<JsonRecipeIngredientUomObject> GetPrefUOMs() {
        String json = GetPref(PrefKey.UOMS);
        List<JsonRecipeIngredientUomObject> list = null;
        if (!json.equals("")) {
            list = Arrays.asList(new Gson().fromJson(json, JsonRecipeIngredientUomObject[].class));
        }
        return list;
    }

    public static List<JsonStorageObject> GetPrefStorages() {
        String json = GetPref(PrefKey.STORAGES);
        List<JsonStorageObject> list = null;
        if (!json.equals("")) {
            list = Arrays.asList(new Gson().fromJson(json, JsonStorageObject[].class));
        }
        return list;
    }

    /**
     * Reads SO_DEBTOR_LIST, the key SetPrefDebtor writes, and returns null if it is unset.
     */
    public static List<JsonDebtorObject> GetPrefDebtors() {
        String json = GetPref(PrefKey.SO_DEBTOR_LIST);
        List<JsonDebtorObject> list = null;
        if (!json.equals("")) {
            list = Arrays.asList(new Gson().fromJson(json, JsonDebtorObject[].class));
        }
        return list;
    }

    public static List<JsonRecipeIngredientObject> GetPrefViewIngredients() {
        String json = GetPref(PrefKey.VIEW_INGREDIENTS);
        List<JsonRecipeIngredientObject> list = null;
        if (!json.equals("")) {
            list = Arrays.asList(new Gson().fromJson(json, JsonRecipeIngredientObject[].class));
        }
        return list;
    }

    public static List<JsonStepObject> GetPrefViewSteps() {
        String json = GetPref(PrefKey.VIEW_STEPS);
        List<JsonStepObject> list = null;
        if (!json.equals("")) {
            list = Arrays.asList(new Gson().fromJson(json, JsonStepObject[].class));
        }
        return list;
    }

    /**
     * Reads the same key as getPrefSalesOrderSelectedItems, so both return equal lists built from
     * what setPrefSalesOrderSelectedItems stored.
     */
    public static List<JsonSalesOrderDetailsObject> GetPrefSalesOrderDetails() {
        String json = GetPref(PrefKey.SALESORDERITEMSELECTED);
        List<JsonSalesOrderDetailsObject> list = null;
        if (!json.equals("")) {
            list = Arrays.asList(new Gson().fromJson(json, JsonSalesOrderDetailsObject[].class));
        }
        return list;
    }

    /**
     * Writes under STOCKREQUESTITEMS; an empty list becomes "[]" and reads back as an empty list.
     */
    public static void setPrefStockRequestSelectedItems(List<JsonStockRequestDetails> prefValue)
    {
        String json = new Gson().toJson(prefValue);
        SetPref(PrefKey.STOCKREQUESTITEMS, json);
    }

    /**
     * Returns null when nothing is stored, and otherwise a new fixed-size list parsed from the
     * stored JSON.
     */
    public static List<JsonStockRequestDetails> getPrefStockRequestSelectedItems()
    {
        String json = GetPref(PrefKey.STOCKREQUESTITEMS);
        List<JsonStockRequestDetails> list = null;

        if (!json.equals(""))
        {
            list = Arrays.asList(new Gson().fromJson(json, JsonStockRequestDetails[].class));
        }
        return list;
    }

    public static void setPrefSalesOrderSelectedItems(List<JsonSalesOrderDetailsObject> prefValue)
    {
        String json = new Gson().toJson(prefValue);
        SetPref(PrefKey.SALESORDERITEMSELECTED, json);
    }

    public static List<JsonSalesOrderDetailsObject> getPrefSalesOrderSelectedItems()
    {
        String json = GetPref(PrefKey.SALESORDERITEMSELECTED);
        List<JsonSalesOrderDetailsObject> list = null;

        if (!json.equals(""))
        {
            list = Arrays.asList(new Gson().fromJson(json, JsonSalesOrderDetailsObject[].class));
        }
        return list;
    }

    /**
     * Stores one job as a JSON object rather than an array. getPrefProductionJob parses it back
     * with the object class, so the two must stay paired.
     */
    public static void setPrefProductionJob(JsonProductionJobObject prefValue)
    {
        String json = new Gson().toJson(prefValue);
        SetPref(PrefKey.PRODUCTIONJOB, json);
    }

    /**
     * Returns null when nothing is stored. Each call builds a new object from the JSON, so changes
     * to it persist only after setPrefProductionJob is called again.
     */
    public static JsonProductionJobObject getPrefProductionJob()
    {
        String json = GetPref(PrefKey.PRODUCTIONJOB);
        JsonProductionJobObject object = null;

        if (!json.equals(""))
        {
            object = new Gson().fromJson(json, JsonProductionJobObject.class);
        }
        return object;
    }
}
