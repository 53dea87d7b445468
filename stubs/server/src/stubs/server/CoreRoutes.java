/* Stand-in backend (a stub): sign-in, branch choice (package object), version, profile and the master data
 * lists (UOMs, storages, debtors, branches, suppliers, raw materials, semi-FGs, products, hardware). */
package stubs.server;

import static stubs.server.Store.*;

import com.google.gson.*;
import java.util.*;

class CoreRoutes {
  /** Letters of a seeded right: a=access r=read c=create u=update d=delete p=approve. */
  static final String[][] RIGHTS = {{"canAccess", "a"}, {"canRead", "r"}, {"canCreate", "c"}, {"canUpdate", "u"}, {"canDelete", "d"}, {"canApprove", "p"}};

  static void register(Server s) {
    Store db = s.db;
    s.on("POST", "users/authenticateAppV2", false, r -> {
      JsonObject u = db.find("users", "loginId", r.s("loginId"));
      if (u == null || !Objects.equals(str(u, "password"), r.s("password"))) throw new Server.Fail(400, "The user name or password is incorrect.");
      u.addProperty("registrationToken", r.s("registrationToken"));
      JsonArray companies = new JsonArray(), features = new JsonArray();
      for (String cid : strings(u, "companyIds")) {
        JsonArray br = new JsonArray();
        for (JsonObject b : db.where("branches", b -> cid.equals(str(b, "companyId")) && (!u.has("branchIds") || strings(u, "branchIds").contains(str(b, "id")))))
          br.add(pick(new JsonObject(), b, "id name"));
        companies.add(obj("id", cid, "name", db.nm("companies", cid), "branches", br));
      }
      for (Map.Entry<String, JsonElement> e : (u.has("rights") ? u.getAsJsonObject("rights") : new JsonObject()).entrySet()) {
        JsonObject f = obj("featureId", "f-" + e.getKey(), "featureState", e.getKey());
        for (String[] x : RIGHTS) f.addProperty(x[0], e.getValue().getAsString().contains(x[1]));
        features.add(f);
      }
      JsonObject c = db.get("companies", strings(u, "companyIds").isEmpty() ? null : strings(u, "companyIds").get(0));
      JsonObject t = pick(obj("tokenID", s.login(u).token, "language", str(u, "language", "en"), "imageLocation", str(u, "imageLocation", ""),
          "role", u.has("role") ? u.get("role") : obj("userGroup", "User", "isSuperAdmin", false, "isViewOwnRecipe", false),
          "companies", companies, "features", features, "isTrial", bool(c, "isTrial"), "isPastTrial", pastTrial(c)), u, "userName code");
      for (String k : "recipeLimit userLimit recipeStepLimit".split(" ")) t.addProperty(k, (int) num(c, k));
      for (String k : "ghlMerchantID ghlTerminalID ghlOperatorID ghlPrivateKey".split(" ")) t.addProperty(k, str(c, k, ""));
      return t;
    });
    s.on("PUT", "users/loginbranch/{token}/{branchId}", false, r -> {
      Server.Session ss = s.sessions.get(r.p("token"));
      if (ss == null) throw new Server.Fail(401, "Invalid or expired token.");
      JsonObject b = db.get("branches", r.p("branchId"));
      if (b == null || !strings(ss.user, "companyIds").contains(str(b, "companyId")) || ss.user.has("branchIds") && !strings(ss.user, "branchIds").contains(str(b, "id")))
        throw new Server.Fail(403, "No access to this branch.");
      ss.companyId = str(b, "companyId");
      ss.branchId = str(b, "id");
      return packageOf(s, ss.companyId);
    });
    s.on("GET", "systems/version", false, r -> { JsonObject v = db.col("systems").get(0).deepCopy(); v.add("version", v.get("mobileAppVersion")); return v; });
    s.on("POST", "", false, r -> {   // FCM registration (form op=fcm_reg, token, instanceId) at the api root
      db.create("fcmregistrations", r.b(), r);
      return obj("resultCode", "0", "resultMessage", "Registered", "apiVersion", str(db.col("systems").get(0), "webAppVersion"));
    });
    s.on("PUT", "users/image", r -> { r.s.user.addProperty("imageLocation", r.s("imageLocation")); return null; });
    s.on("PUT", "users/loginlanguage/{token}/{lang}", r -> { r.s.user.addProperty("language", r.p("lang")); return null; });
    s.on("POST", "users/updatepasswordApp", r -> {
      if (!Objects.equals(str(r.s.user, "password"), r.s("oldPassword"))) throw new Server.Fail(400, "Old password is incorrect.");
      if (str(r.b(), "newPassword", "").isEmpty()) throw new Server.Fail(400, "New password is required.");
      r.s.user.addProperty("password", r.s("newPassword"));
      return null;
    });
    s.on("POST", "users/signup", false, r -> {   // a sign-up opens its own trial company with one branch, recipe and SOP cards readable
      for (String k : "firstName email loginId password".split(" ")) if (str(r.b(), k, "").trim().isEmpty()) throw new Server.Fail(400, k + " is required.");
      if (db.find("users", "loginId", r.s("loginId").trim()) != null || db.find("users", "email", r.s("email").trim()) != null) throw new Server.Fail(409, "This login ID or email is already registered.");
      String name = (r.s("firstName").trim() + " " + str(r.b(), "lastName", "").trim()).trim();
      JsonObject c = db.create("companies", obj("name", name, "packageName", "Trial", "isTrial", true, "trialExpiryDate", fmt(java.time.LocalDateTime.now().plusDays(30)),
          "recipeLimit", 5, "userLimit", 1, "recipeStepLimit", 10, "sopLimit", 5, "assetLimit", 2, "azureBlobQuotaMB", 100, "serverMode", 0), r);
      db.create("branches", obj("companyId", str(c, "id"), "code", "MAIN", "name", "Main"), r);
      JsonArray ids = new JsonArray();
      ids.add(str(c, "id"));
      db.create("users", obj("loginId", r.s("loginId").trim(), "password", r.s("password"), "email", r.s("email").trim(), "userName", name, "language", "en",
          "companyIds", ids, "rights", obj("recipes.cards", "ar", "sops.cards", "ar")), r);
      return Server.msg("Signed up");
    });
    s.on("POST", "users/resetpassword", false, r -> {   // sets a new password and mails it (kept in the "mails" collection)
      JsonObject u = db.find("users", "email", str(r.b(), "email", "").trim());
      if (u == null) throw new Server.Fail(404, "No account uses this email.");
      String pwd = UUID.randomUUID().toString().substring(0, 8);
      u.addProperty("password", pwd);
      db.create("mails", obj("to", str(u, "email"), "subject", "Password reset", "body", "Your new password is " + pwd), r);
      return Server.msg("A new password has been sent to " + str(u, "email") + ".");
    });

    s.on("GET", "Uoms/all", r -> db.outAll("uoms", db.col("uoms"), r));
    s.on("GET", "storages/listbytypes/{type}", r -> db.all("storages", r, o -> r.p("type").equals(str(o, "type")) && here(o, r)));
    s.on("GET", "debtors/list", r -> db.outAll("debtors", db.mine("debtors", r), r));
    s.on("GET", "debtors/{id}/branches", r -> db.all("debtorbranches", r, o -> r.p("id").equals(str(o, "debtorId"))));
    s.on("GET", "branches/listByUserAccess", r -> {
      JsonArray a = new JsonArray();
      for (JsonObject b : db.where("branches", b -> str(b, "companyId").equals(r.s.companyId) && (!r.s.user.has("branchIds") || strings(r.s.user, "branchIds").contains(str(b, "id")))))
        a.add(pick(new JsonObject(), b, "id name"));
      return a;
    });
    s.on("GET", "suppliers/list/active", r -> db.all("suppliers", r, o -> !o.has("active") || bool(o, "active")));
    db.view("digitalhardwares", (o, r) -> {   // station n's PLC registers: base + 10 * {0 full, 1 out, 2 out slot no, 3 reset} + n (the app reads a kind for all stations as one block)
      String[] kinds = {"Full", "Out", "Out_SlotNo", "Reset"};
      for (int n = 1; n <= 10 && o.has("plc2_StationBase"); n++)
        for (int i = 0; i < 4; i++) if (!o.has("plc2_Addr_Station" + n + "_" + kinds[i])) o.addProperty("plc2_Addr_Station" + n + "_" + kinds[i], (int) num(o, "plc2_StationBase") + 10 * i + n);
    });
    s.on("GET", "digitalhardwares/list", r -> db.all("digitalhardwares", r, o -> here(o, r)));
    s.one("digitalscales/{id}", "digitalhardwares");
    s.on("GET", "usergroups/list/production", r -> db.outAll("usergroups", db.col("usergroups"), r));
    for (String c : new String[]{"items", "semifgs", "products"}) {   // "list/{text}" searches code and name
      db.view(c, (o, r) -> { if (!o.has("description")) o.add("description", o.get("name")); if (!o.has("name")) o.add("name", o.get("description")); });
      s.on("GET", c + "/list", r -> db.outAll(c, db.col(c), r));
      s.on("GET", c + "/list/{text}", r -> db.all(c, r, o -> has(o, r.p("text"), "code", "name", "description")));
      s.on("GET", c + "/uoms/{id}", r -> uomsOf(db, db.need(c, r.p("id"))));
      s.one(c + "/{id}", c);
      s.on("GET", c + "/recipe/{id}", r -> {
        JsonObject o = db.need(c, r.p("id"));
        return obj("productionQuantity", Math.max(1, num(o, "productionQuantity")), "uomId", str(o, "unitOfMeasurementId"), "uomName", db.nm("uoms", str(o, "unitOfMeasurementId")));
      });
    }
  }

  /** The record's own UOM, then its alternatives (uomIds) and its second (parallel) UOM. */
  static JsonArray uomsOf(Store db, JsonObject o) {
    JsonArray a = new JsonArray();
    LinkedHashSet<String> ids = new LinkedHashSet<>(Collections.singleton(str(o, "unitOfMeasurementId")));
    ids.addAll(strings(o, "uomIds"));
    ids.add(str(o, "parallelUomId"));
    for (String id : ids) if (db.get("uoms", id) != null) a.add(obj("id", id, "name", db.nm("uoms", id), "unitOfMeasurementId", id));
    return a;
  }

  static boolean has(JsonObject o, String text, String... keys) {
    for (String k : keys) if (text == null || str(o, k, "").toLowerCase().contains(text.toLowerCase())) return true;
    return false;
  }

  static boolean pastTrial(JsonObject c) { return bool(c, "isTrial") && str(c, "trialExpiryDate", "9999").compareTo(now()) < 0; }

  /** A company's package: plan, limits, usage counted from the store and the media held, settings flags. */
  static JsonObject packageOf(Server s, String companyId) {
    Store db = s.db;
    JsonObject c = db.need("companies", companyId);
    long bytes = s.blobs.values().stream().mapToLong(b -> b.length).sum();
    JsonObject p = pick(obj("isTrial", bool(c, "isTrial"), "isPastTrial", pastTrial(c), "trialExpiryDate", str(c, "trialExpiryDate", "9999-12-31T00:00:00"),
        "companyLogo", str(c, "companyLogo", ""), "azureBlobUsageMB", bytes / 1048576f, "azureBlobQuotaMB", num(c, "azureBlobQuotaMB"),
        "totalUserCount", db.where("users", u -> strings(u, "companyIds").contains(companyId)).size()), c, "packageName sapC4C_TenantId sapC4C_Username sapC4C_Password");
    for (String k : "recipeLimit userLimit sopLimit assetLimit serverMode integrationMode".split(" ")) p.addProperty(k, (int) num(c, k));
    for (String k : "SalesOrder_DirectTriggerJobCreation DeliveryOrder_AdvancedMode Grn_StockInUponConfirmation".split(" ")) p.addProperty("setting_" + k, bool(c, "setting_" + k));
    for (String[] k : new String[][]{{"totalAssetOwnCount", "assets"}, {"totalRecipeCount", "recipes"}, {"totalSopCount", "sops"}})
      p.addProperty(k[0], db.where(k[1], o -> companyId.equals(str(o, "companyId"))).size());
    return p;
  }
}
