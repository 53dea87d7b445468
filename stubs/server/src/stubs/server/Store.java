/* Stand-in backend (a stub): the in-memory store of named collections loaded from seed.json, with id
 * generation, the shared list/get/create/update/delete helpers and the computed views of records. */
package stubs.server;

import com.google.gson.*;
import java.io.Reader;
import java.nio.file.*;
import java.util.*;
import java.util.function.*;

public class Store {
  public static final String ZERO = "00000000-0000-0000-0000-000000000000";
  public final Map<String, List<JsonObject>> cols = new HashMap<>();
  /** Computed fields per collection, added to a copy of the record on the way out. */
  final Map<String, BiConsumer<JsonObject, Server.Req>> views = new HashMap<>();
  final Server srv;

  Store(Server srv) { this.srv = srv; }

  /** Seed: {"collection": [records]}, plus "blobs": {path: base64}. Records get an id, a createdDate and (from their
   * branch) a companyId when the seed leaves them out; a field "TODAY" becomes today's date. */
  void load(Path seed) {
    try (Reader r = Files.newBufferedReader(seed)) {
      for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(r).getAsJsonObject().entrySet()) {
        if (e.getKey().equals("blobs")) {
          e.getValue().getAsJsonObject().entrySet().forEach(b -> srv.blobs.put(b.getKey(), Base64.getDecoder().decode(b.getValue().getAsString())));
          continue;
        }
        for (JsonElement x : e.getValue().getAsJsonArray()) {
          JsonObject o = x.getAsJsonObject();
          if (!o.has("id")) o.addProperty("id", newId());
          if (!o.has("createdDate")) o.addProperty("createdDate", now());
          for (String k : new ArrayList<>(o.keySet())) if ("TODAY".equals(str(o, k))) o.addProperty(k, today() + "T09:00:00");
          col(e.getKey()).add(o);
        }
      }
    } catch (Exception e) {
      throw new RuntimeException("seed " + seed.toAbsolutePath() + ": " + e, e);
    }
    for (List<JsonObject> l : cols.values())
      for (JsonObject o : l) if (!o.has("companyId") && get("branches", str(o, "branchId")) != null) o.addProperty("companyId", str(get("branches", str(o, "branchId")), "companyId"));
  }

  public List<JsonObject> col(String name) { return cols.computeIfAbsent(name.toLowerCase(), k -> new ArrayList<>()); }

  public JsonObject get(String col, String id) { return find(col, "id", id); }

  public JsonObject find(String col, String key, String val) {
    for (JsonObject o : col(col)) if (val != null && val.equalsIgnoreCase(str(o, key))) return o;
    return null;
  }

  public JsonObject need(String col, String id) {
    JsonObject o = get(col, id);
    if (o == null) throw new Server.Fail(404, "Record not found: " + col + " " + id);
    return o;
  }

  public List<JsonObject> where(String col, Predicate<JsonObject> p) {
    List<JsonObject> out = new ArrayList<>();
    for (JsonObject o : col(col)) if (p.test(o)) out.add(o);
    return out;
  }

  /** Records of the caller's company (records without a companyId are shared). */
  public List<JsonObject> mine(String col, Server.Req r) { return where(col, o -> mine(o, r)); }

  static boolean mine(JsonObject o, Server.Req r) { return r.s == null || isNull(o, "companyId") || str(o, "companyId").equals(r.s.companyId); }

  /** Records of the caller's branch (records without a branchId are shared). */
  static boolean here(JsonObject o, Server.Req r) { return r.s == null || isNull(o, "branchId") || str(o, "branchId").equals(r.s.branchId); }

  /** The matching records of a collection, each through its view. */
  public JsonArray all(String col, Server.Req r, Predicate<JsonObject> p) { return outAll(col, where(col, p), r); }

  public JsonObject one(String col, Server.Req r) { return out(col, need(col, r.p("id")), r); }

  public String newId() { return UUID.randomUUID().toString(); }

  /** Next free document number: prefix + 5 digits, unique in the collection's key field. */
  public String docNo(String col, String key, String prefix) {
    for (int n = col(col).size() + 1; ; n++) { String c = prefix + String.format("%05d", n); if (find(col, key, c) == null) return c; }
  }

  /** Adds the fields as a new record with id, company, branch and creation stamp. */
  public JsonObject create(String col, JsonObject fields, Server.Req r) {
    JsonObject o = obj("id", newId());
    if (r != null && r.s != null) set(o, "companyId", r.s.companyId, "branchId", r.s.branchId, "createdBy", r.user());
    o.addProperty("createdDate", now());
    merge(o, fields);
    col(col).add(o);
    return o;
  }

  /** Copies fields over the record; "" or the zero GUID in *Id fields is stored as null; id is kept. */
  public static JsonObject merge(JsonObject o, JsonObject fields) {
    for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
      JsonElement v = e.getValue();
      String k = e.getKey();
      boolean blank = v.isJsonPrimitive() && (v.getAsString().isEmpty() || v.getAsString().equals(ZERO));
      if (k.equals("id") && (blank || !v.isJsonPrimitive())) continue;
      o.add(k, k.endsWith("Id") && blank ? JsonNull.INSTANCE : v);
    }
    return o;
  }

  public JsonObject update(String col, String id, JsonObject fields, Server.Req r) {
    JsonObject o = need(col, id), f = fields.deepCopy();
    f.remove("id");
    return set(merge(o, f), "modifiedDate", now(), "modifiedBy", r == null ? null : r.user());
  }

  public JsonObject delete(String col, String id) {
    JsonObject o = need(col, id);
    col(col).remove(o);
    return o;
  }

  // ---- views -------------------------------------------------------------------------------

  public void view(String col, BiConsumer<JsonObject, Server.Req> v) { views.merge(col.toLowerCase(), v, BiConsumer::andThen); }

  static final String[][] NAMES = {{"branchId", "branches", "name", "branchName"}, {"debtorId", "debtors", "name", "debtorName"},
      {"supplierId", "suppliers", "name", "supplierName"}, {"storageId", "storages", "description", "storageName"},
      {"unitOfMeasurementId", "uoms", "name", "uomName"}, {"uomId", "uoms", "name", "uomName"}, {"uomId2", "uoms", "name", "uomName2"},
      {"productId", "products", "name", "productName"}, {"semiFinishedProductId", "semifgs", "description", "semiFgName"}};

  /** Copy of the record with names looked up from ids, a *DateText beside each *Date, and the collection's view. */
  public JsonObject out(String col, JsonObject rec, Server.Req r) {
    JsonObject o = rec.deepCopy();
    for (String[] n : NAMES) if (isNull(o, n[3]) && get(n[1], str(o, n[0])) != null) o.addProperty(n[3], str(get(n[1], str(o, n[0])), n[2]));
    for (String k : new ArrayList<>(o.keySet())) if (k.endsWith("Date") && !isNull(o, k) && !o.has(k + "Text")) o.addProperty(k + "Text", dateText(str(o, k)));
    BiConsumer<JsonObject, Server.Req> v = views.get(col.toLowerCase());
    if (v != null) v.accept(o, r);
    return o;
  }

  public JsonArray outAll(String col, Collection<JsonObject> recs, Server.Req r) {
    JsonArray a = new JsonArray();
    for (JsonObject o : recs) a.add(out(col, o, r));
    return a;
  }

  /** The name (or description) of a record, e.g. nm("uoms", id). */
  public String nm(String col, String id) { JsonObject o = get(col, id); return str(o, "name", str(o, "description")); }

  /** When an image arrives, records that point at it by imageLocation/attachmentLocation get it as thumbnail. */
  void mediaUploaded(String path) {
    if (path.toLowerCase().matches(".*\\.(jpe?g|png|gif|webp|bmp)"))
      for (List<JsonObject> l : cols.values())
        for (JsonObject o : l) if (path.equals(str(o, "imageLocation")) || path.equals(str(o, "attachmentLocation"))) o.addProperty("thumbnail", path);
  }

  // ---- value helpers -----------------------------------------------------------------------

  public static boolean isNull(JsonObject o, String k) { return o == null || !o.has(k) || o.get(k).isJsonNull(); }

  public static String str(JsonObject o, String k) { return isNull(o, k) ? null : o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : o.get(k).toString(); }

  public static String str(JsonObject o, String k, String def) { String s = str(o, k); return s == null ? def : s; }

  public static double num(JsonObject o, String k) {
    try { return Double.parseDouble(str(o, k, "0").replace(",", "")); } catch (NumberFormatException e) { return 0; }
  }

  public static boolean bool(JsonObject o, String k) { return "true".equalsIgnoreCase(str(o, k)) || "1".equals(str(o, k)); }

  /** v is one of the '|'-separated alternatives, e.g. is(status, "CONFIRMED|IN PROCESS"). */
  public static boolean is(String v, String alts) { return v != null && Arrays.asList(alts.split("\\|")).contains(v); }

  public static JsonObject obj(Object... kv) { return set(new JsonObject(), kv); }

  /** Sets key/value pairs on o (null, JsonElement, Number, Boolean or text). */
  public static JsonObject set(JsonObject o, Object... kv) {
    for (int i = 0; i < kv.length; i += 2) {
      Object v = kv[i + 1];
      o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v : v instanceof Number ? new JsonPrimitive((Number) v)
          : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(v.toString()));
    }
    return o;
  }

  /** Copies fields of src into o by a spec like "assetName=name serialNo": target=source, or the same name. */
  public static JsonObject pick(JsonObject o, JsonObject src, String spec) {
    for (String p : spec.split(" ")) { String[] t = p.split("="); o.add(t[0], isNull(src, t[t.length - 1]) ? JsonNull.INSTANCE : src.get(t[t.length - 1])); }
    return o;
  }

  public static List<String> strings(JsonObject o, String k) {
    List<String> l = new ArrayList<>();
    if (!isNull(o, k) && o.get(k).isJsonArray()) for (JsonElement e : o.getAsJsonArray(k)) l.add(e.getAsString());
    return l;
  }

  public static JsonArray arr(JsonObject o, String k) { if (!o.has(k) || !o.get(k).isJsonArray()) o.add(k, new JsonArray()); return o.getAsJsonArray(k); }

  public static String now() { return fmt(java.time.LocalDateTime.now()); }

  public static String fmt(java.time.LocalDateTime t) { return t.format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")); }

  public static String today() { return now().substring(0, 10); }

  /** "2024-01-31T10:00:00" -> "31/01/2024". */
  public static String dateText(String iso) {
    return iso == null || iso.length() < 10 || iso.charAt(4) != '-' ? iso : iso.substring(8, 10) + "/" + iso.substring(5, 7) + "/" + iso.substring(0, 4);
  }
}
