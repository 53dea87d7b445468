/* Stand-in backend (a stub): recipes and SOPs, which share one shape: categories open to branches, records
 * linked to categories, numbered steps with media; recipes also have ingredients. */
package stubs.server;

import static stubs.server.Store.*;

import com.google.gson.*;
import java.util.*;

/**
 * Registers the routes for one kind, "recipe" or "sop", and derives collection names from it;
 * views fill in computed fields such as linked branch and category names, a zero-padded stepNo and
 * a blob video URL. Creates check for a non-blank required field, and some also check the
 * company's package limit. Deleting a category unlinks it from records. Deleting a record drops
 * its steps, plus recipeitems whose idKey field matches. Deleting a step moves later steps of the
 * same record down one number. For "sop", registration ends after the soptypes list. Only recipes
 * get ingredient routes, which list a child recipe's items one level deep.
 */
class RecipeRoutes {
  /** kind "recipe" or "sop": collections <kind>categories, <kind>s, <kind>steps. */
  static void register(Server s, String k) {
    Store db = s.db;
    String cats = k + "categories", recs = k + "s", steps = k + "steps", idKey = k + "Id";
    db.view(cats, (o, r) -> {
      JsonArray a = new JsonArray();
      for (String b : strings(o, "branchIds")) if (db.get("branches", b) != null) a.add(obj("id", b, "name", db.nm("branches", b)));
      set(o, "branches", a, "thumbnail", str(o, "thumbnail", ""), "isComplimentary", bool(o, "isComplimentary"));
    });
    db.view(recs, (o, r) -> {
      JsonArray a = new JsonArray();
      for (String c : strings(o, "categoryIds")) if (db.get(cats, c) != null) a.add(obj("id", c, "name", db.nm(cats, c)));
      set(o, k + "Categories", a, "isPublic", bool(o, "isPublic"), "isApproved", bool(o, "isApproved"), "thumbnail", str(o, "thumbnail", ""));
    });
    db.view(steps, (o, r) -> {   // a video plays from the media store once uploaded; stepNo (only sorted on, as text) is zero-padded
      boolean video = str(o, "attachmentType", "").startsWith("video"), up = s.blobs.containsKey(str(o, "attachmentLocation", ""));
      set(o, "stepNo", String.format("%04d", (int) num(o, "step")), "isVimeoConverted", String.valueOf(video && up), "thumbnail", str(o, "thumbnail", ""),
          "vimeoVideoUrl", video && up ? r.base() + "/blob/" + str(o, "attachmentLocation") : "");
    });

    s.on("GET", cats + "/list", r -> db.outAll(cats, db.mine(cats, r), r));
    s.on("GET", cats + "/list/card", r -> db.all(cats, r, o -> strings(o, "branchIds").contains(r.s.branchId)));
    s.one(cats + "/edit/app/{id}", cats);
    s.one(cats + "/branches/{id}", cats);
    s.on("POST", cats, r -> {
      JsonObject f = need(r.b(), "name").deepCopy();
      JsonArray ids = new JsonArray();
      for (JsonElement b : arr(f, "branches")) ids.add(str(b.getAsJsonObject(), "id"));
      f.remove("branches");
      f.add("branchIds", ids);
      return sas("id", db.create(cats, f, r));
    });
    s.on("PUT", cats + "/app/{id}", r -> sas("id", db.update(cats, r.p("id"), need(r.b(), "name"), r)));
    s.on("DELETE", cats + "/{id}", r -> {
      db.delete(cats, r.p("id"));
      for (JsonObject o : db.col(recs)) arr(o, "categoryIds").remove(new JsonPrimitive(r.p("id")));
      return null;
    });
    s.on("PUT", cats + "/branch/{id}/{branchId}/{on}", r -> toggle(db.need(cats, r.p("id")), "branchIds", db.need("branches", r.p("branchId")), r.p("on")));

    s.on("GET", recs + "/list/{catId}", r -> db.all(recs, r, o -> strings(o, "categoryIds").contains(r.p("catId"))));
    s.on("GET", recs + "/list/card/{catId}", r -> db.all(recs, r, o -> strings(o, "categoryIds").contains(r.p("catId"))));
    s.one(recs + "/basic/{id}", recs);
    s.one(recs + "/categories/{id}", recs);
    s.on("POST", recs, r -> {
      limit(db, r, k + "Limit", db.mine(recs, r).size(), "The package's " + k.toUpperCase() + " limit is reached.");
      return sas(idKey, db.create(recs, set(need(r.b(), "name").deepCopy(), "categoryIds", new JsonArray()), r));
    });
    s.on("PUT", recs + "/general/{id}", r -> sas(idKey, db.update(recs, r.p("id"), need(r.b(), "name"), r)));
    s.on("PUT", recs + "/category/{id}/{catId}/{on}", r -> toggle(db.need(recs, r.p("id")), "categoryIds", db.need(cats, r.p("catId")), r.p("on")));
    s.on("DELETE", recs + "/{id}", r -> {
      db.delete(recs, r.p("id"));
      db.col(steps).removeIf(o -> r.p("id").equals(str(o, idKey)));
      db.col("recipeitems").removeIf(o -> r.p("id").equals(str(o, idKey)));
      return null;
    });

    s.on("GET", recs + "/steps/new/{id}", r -> {
      List<JsonObject> l = db.where(steps, o -> r.p("id").equals(str(o, idKey)));
      l.sort(Comparator.comparingDouble(o -> num(o, "step")));
      return db.outAll(steps, l, r);
    });
    s.one(steps + "/{id}", steps);
    s.on("POST", steps, r -> {
      db.need(recs, str(need(r.b(), idKey), idKey));
      if (k.equals("recipe")) limit(db, r, "recipeStepLimit", db.where(steps, o -> r.s(idKey).equals(str(o, idKey))).size(), "The package's step limit for a recipe is reached.");
      return sas("id", db.create(steps, r.b(), r));
    });
    s.on("PUT", steps + "/{id}", r -> sas("id", db.update(steps, r.p("id"), r.b(), r)));
    s.on("DELETE", steps + "/{id}", r -> {   // the steps after it move up one number
      JsonObject o = db.delete(steps, r.p("id"));
      for (JsonObject x : db.where(steps, x -> str(o, idKey).equals(str(x, idKey)) && num(x, "step") > num(o, "step"))) x.addProperty("step", String.valueOf((int) num(x, "step") - 1));
      return null;
    });

    if (k.equals("sop")) { s.on("GET", "soptypes/list", r -> db.outAll("soptypes", db.col("soptypes"), r)); return; }

    // ingredients: a raw material (itemId), a semi-FG or another recipe (childRecipeId, listed with its own items)
    db.view("recipeitems", (o, r) -> {
      JsonObject it = db.get("items", str(o, "itemId"));
      if (it != null) o.add("item", pick(new JsonObject(), it, "id unitOfMeasurementId description"));
      o.add("unitOfMeasurement", obj("id", str(o, "unitOfMeasurementId"), "name", str(o, "uomName", "")));
      String child = str(o, "childRecipeId");
      if (child == null) return;
      JsonArray a = new JsonArray();   // one level deep
      for (JsonObject x : db.where("recipeitems", x -> child.equals(str(x, "recipeId")))) { x = x.deepCopy(); x.remove("childRecipeId"); a.add(db.out("recipeitems", x, r)); }
      o.add("childRecipeItems", a);
    });
    s.on("GET", "recipeItems/recipe/{id}", r -> db.all("recipeitems", r, o -> r.p("id").equals(str(o, "recipeId"))));
    s.on("POST", "recipeitems", r -> { db.need("recipes", str(need(need(r.b(), "quantity"), "recipeId"), "recipeId")); return db.create("recipeitems", r.b(), r); });
    s.on("PUT", "recipeitems/{id}", r -> db.update("recipeitems", r.p("id"), r.b(), r));
    s.del("recipeitems/{id}", "recipeitems");
    Server.H except = r -> {
      JsonArray a = new JsonArray();
      for (JsonObject o : db.mine("recipes", r))
        if (!str(o, "id").equals(r.p("id")) && CoreRoutes.has(o, r.p("text"), "name")) a.add(pick(new JsonObject(), o, "id name unitOfMeasurementId"));
      return a;
    };
    s.on("GET", "recipes/listByCompany/except/{id}/{text}", except);
    s.on("GET", "recipes/listByCompany/except/{id}", except);
  }

  static JsonObject need(JsonObject b, String key) {
    if (str(b, key, "").trim().isEmpty()) throw new Server.Fail(400, key + " is required.");
    return b;
  }

  /** Refuses a create when the company's package limit (-1 = unlimited) is already used up. */
  static void limit(Store db, Server.Req r, String key, int used, String msg) {
    JsonObject c = db.get("companies", r.s.companyId);
    if (!isNull(c, key) && num(c, key) >= 0 && used >= num(c, key)) throw new Server.Fail(400, msg);
  }

  /** Result of a create/update that may upload media: the id under idKey and an upload token. */
  static JsonObject sas(String idKey, JsonObject rec) { return obj(idKey, str(rec, "id"), "azureSasToken", "sv=stub&sig=" + str(rec, "id")); }

  static JsonObject toggle(JsonObject o, String listKey, JsonObject ref, String on) {
    arr(o, listKey).remove(new JsonPrimitive(str(ref, "id")));
    if (Boolean.parseBoolean(on)) arr(o, listKey).add(str(ref, "id"));
    return Server.msg("Updated");
  }
}
