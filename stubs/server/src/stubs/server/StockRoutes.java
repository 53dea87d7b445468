/* Stand-in backend (a stub): labels and stock. A label (serial) holds a quantity of one raw material, semi-FG
 * or product; stock in puts it in a storage, stock out takes it out against a document, relocate moves it.
 * Balances are summed from the labels in stock; every change writes a movement row. Also stock counts. */
package stubs.server;

import static stubs.server.Store.*;

import com.google.gson.*;
import java.util.*;

class StockRoutes {
  /** path word, label kind, master collection, storage type, id field in document lines. */
  static final String[][] KINDS = {{"items", "item", "items", "1", "itemId"}, {"semifgs", "semifg", "semifgs", "3", "semiFinishedProductId"},
      {"products", "product", "products", "2", "productId"}};
  /** Documents stock goes out against: type, collection, number field, lines field (JOB and BBP take any item). */
  static final String[][] DOCS = {{"DO", "deliveryorders", "deliveryOrderNo", "deliveryOrderProducts"}, {"ST", "stocktransfers", "docNo", "stockTransferDetails"},
      {"JOB", "jobs", "jobNo", "materials"}, {"BBP", "bulkbreakjobs", "jobNo", "sourceLines"}};
  static final List<String> CLOSED = Arrays.asList("SUBMITTED", "APPROVED", "POSTED", "CANCELLED");

  static String[] kind(String k) {
    for (String[] x : KINDS) if (x[1].equals(k) || x[0].equals(k)) return x;
    throw new Server.Fail(400, "Unknown stock kind " + k);
  }

  static void register(Server s) {
    Store db = s.db;
    db.view("movements", (o, r) -> set(o, "uom", str(o, "uomName", ""), "uom2", str(o, "uomName2", "")));
    for (JsonObject l : db.where("labels", l -> "IN".equals(str(l, "status"))))   // opening balances of the seeded stock
      move(db, l, num(l, "quantity"), 0, num(l, "quantity2"), 0, null, "Opening balance").addProperty("createdDate", str(l, "stockInDate", now()));
    for (String[] k : KINDS) {
      String w = "inventory/" + k[0];
      s.on("POST", w + "/stockin", r -> {
        JsonObject l = label(db, r.s("serialNo"), k[1]), st = storage(db, r.s("storageId"), k);
        if (!"NEW".equals(str(l, "status"))) throw new Server.Fail(409, "Serial " + str(l, "serialNo") + (str(l, "status").equals("IN") ? " is already in stock." : " has been stocked out."));
        put(db, l, st, r, "Stock in");
        return Server.msg("Stocked in " + str(l, "serialNo"));
      });
      s.on("POST", w + "/relocate", r -> {
        JsonObject l = label(db, r.s("serialNo"), k[1]), to = storage(db, r.s("toStorageId"), k);
        if (!"IN".equals(str(l, "status")) || !str(l, "storageId").equals(r.s("fromStorageId"))) throw new Server.Fail(400, "Serial " + str(l, "serialNo") + " is not in the source storage.");
        if (str(to, "id").equals(r.s("fromStorageId"))) throw new Server.Fail(400, "Both storages are the same.");
        move(db, l, 0, num(l, "quantity"), 0, num(l, "quantity2"), r, "Relocate to " + str(to, "description"));
        put(db, l, to, r, "Relocate from " + db.nm("storages", r.s("fromStorageId")));
        return Server.msg("Relocated");
      });
      s.on("POST", w + "/checkstockouttype", r -> { JsonObject[] d = doc(db, r.s("DocNo")); return obj("type", str(d[0], "type"), "docNo", r.s("DocNo"), "storageId", str(d[1], "storageId")); });
      s.on("POST", w + "/list/filter", r -> balances(db, k, r));
      s.on("GET", w + "/stockmovementlist/{itemId}/{storageId}", r -> movements(db, r));
      s.on("GET", w + "/stockmovementlist/{itemId}", r -> movements(db, r));
      s.on("POST", "labels/" + k[1] + "/labelinfo", r -> labelInfo(db, label(db, r.s("serialNo"), k[1])));

      String c = k[1] + "stockcount";   // count documents, their lines (one per master record) and counted labels
      s.on("GET", c + "/list/ready", r -> db.all(c, r, o -> here(o, r) && !CLOSED.contains(str(o, "status"))));
      s.on("GET", c + "/{id}", r -> {
        JsonObject d = db.one(c, r);
        List<JsonObject> l = db.where("countlines", o -> r.p("id").equals(str(o, "docId")));
        if (l.isEmpty()) for (JsonObject m : db.col(k[2]))
          l.add(db.create("countlines", obj("docId", r.p("id"), "itemId", str(m, "id"), "itemCode", str(m, "code"), "itemDescription", db.nm(k[2], str(m, "id")),
              "countQuantity", 0, "countUomName", "", "hasCount", false, "remarks", ""), null));
        d.add("items", db.outAll("countlines", l, r));
        return d;
      });
      s.on("POST", c + "/submit/{id}", r -> OrderRoutes.status(db.need(c, r.p("id")), "SUBMITTED", r, "OPEN", "IN PROGRESS"));
      s.on("GET", c + "/info/list/{detailId}", r -> db.all("countinfos", r, o -> r.p("detailId").equals(str(o, "detailId"))));
      s.on("POST", c + "/mobilecount", r -> {   // replaces the counted labels of each line posted
        JsonArray a = r.body.isJsonArray() ? r.body.getAsJsonArray() : new JsonArray();
        Set<String> ids = new HashSet<>();
        a.forEach(e -> ids.add(str(e.getAsJsonObject(), "detailId")));
        db.col("countinfos").removeIf(o -> ids.contains(str(o, "detailId")));
        a.forEach(e -> db.create("countinfos", e.getAsJsonObject(), r));
        for (String id : ids) {
          JsonObject line = db.need("countlines", id), d = db.get(c, str(line, "docId"));
          List<JsonObject> rows = db.where("countinfos", o -> id.equals(str(o, "detailId")));
          set(line, "countQuantity", rows.stream().mapToDouble(o -> num(o, "quantity")).sum(), "hasCount", !rows.isEmpty(),
              "countUomName", rows.isEmpty() ? "" : db.nm("uoms", str(rows.get(0), "uomId")));
          if (d != null && "OPEN".equals(str(d, "status"))) d.addProperty("status", "IN PROGRESS");
        }
        return Server.msg("Saved");
      });
    }
    db.view("countinfos", (o, r) -> set(o, "quantity", num(o, "quantity"), "quantity2", num(o, "quantity2")));
    s.on("POST", "stockmgmts/quicklabelinfo", r -> {
      JsonObject l = label(db, r.s("serialNo"), null), i = labelInfo(db, l), g = db.get("receivings", str(l, "grnId")), j = db.get("jobs", str(l, "jobId"));
      boolean in = "IN".equals(str(l, "status"));
      return pick(obj("grnNo", str(g, "receivingNo"), "grnDate", dateText(str(g, "createdDate")), "poNo", str(g, "purchaseOrderNo"),
          "poDate", dateText(str(db.get("purchaseorders", str(g, "purchaseOrderId")), "purchaseOrderDate")), "itemDescription", str(i, "itemName"),
          "expiryDate", dateText(str(l, "expiryDate")), "jobNo", str(j, "jobNo"), "jobDate", dateText(str(j, "jobDate")), "balanceQty", qty(in ? num(l, "quantity") : 0),
          "uom1", str(i, "uomName"), "balanceQty2", isNull(l, "uomId2") ? null : qty(in ? num(l, "quantity2") : 0), "uom2", str(i, "uomName2"),
          "createdDate", dateText(str(l, "createdDate")), "batchNo", str(l, "batchNo")), i, "itemCode serialNo");
    });
    s.on("POST", "stockmgmts/stockout", r -> stockOut(db, r));
  }

  static JsonObject storage(Store db, String id, String[] k) {
    JsonObject st = db.get("storages", id);
    if (st == null || !k[3].equals(str(st, "type"))) throw new Server.Fail(400, "Invalid storage.");
    return st;
  }

  static JsonObject label(Store db, String serial, String kind) {
    JsonObject l = db.find("labels", "serialNo", serial == null ? null : serial.trim());
    if (l == null || (kind != null && !kind.equals(str(l, "kind")))) throw new Server.Fail(404, "Invalid serial no: " + serial);
    return l;
  }

  static JsonObject master(Store db, JsonObject l) { return db.get(kind(str(l, "kind"))[2], str(l, "itemId")); }

  static JsonObject labelInfo(Store db, JsonObject l) {
    String k = str(l, "kind"), id = str(l, "itemId");
    JsonObject m = master(db, l);
    return obj("id", str(l, "id"), "itemId", id, "productId", k.equals("product") ? id : null, "semiFinishedProductId", k.equals("semifg") ? id : null,
        "itemName", db.nm(kind(k)[2], id), "itemCode", str(m, "code"), "uomId", str(l, "uomId"), "uomName", db.nm("uoms", str(l, "uomId")),
        "uomId2", str(l, "uomId2"), "uomName2", db.nm("uoms", str(l, "uomId2")), "serialNo", str(l, "serialNo"), "isCWM", bool(m, "isCWM"));
  }

  /** Puts a label into a storage: status IN and a movement "in". */
  static void put(Store db, JsonObject l, JsonObject st, Server.Req r, String remarks) {
    set(l, "status", "IN", "storageId", str(st, "id"), "branchId", str(st, "branchId"), "stockInDate", str(l, "stockInDate", now()));
    move(db, l, num(l, "quantity"), 0, num(l, "quantity2"), 0, r, remarks);
  }

  /** Takes quantity out of a label's storage; the label leaves stock when nothing is left (a catch-weight label at once). */
  static void take(Store db, JsonObject l, double q, double q2, Server.Req r, String remarks) {
    move(db, l, 0, q, 0, q2, r, remarks);
    set(l, "quantity", Math.max(0, num(l, "quantity") - q), "quantity2", Math.max(0, num(l, "quantity2") - q2));
    if (num(l, "quantity") <= 1e-9 || bool(master(db, l), "isCWM")) l.addProperty("status", "OUT");
  }

  static JsonObject move(Store db, JsonObject l, double in, double out, double in2, double out2, Server.Req r, String remarks) {
    return db.create("movements", pick(obj("in", in, "out", out, "in2", in2, "out2", out2, "remarks", remarks + " [" + str(l, "serialNo") + "]"),
        l, "kind itemId storageId serialNo uomId uomId2"), r);
  }

  /** Quantity of the label's latest stock-out. */
  static double lastOut(Store db, JsonObject l) {
    double q = 0;
    for (JsonObject m : db.where("movements", m -> str(l, "serialNo").equals(str(m, "serialNo")) && num(m, "out") > 0)) q = num(m, "out");
    return q;
  }

  static JsonArray movements(Store db, Server.Req r) {
    List<JsonObject> l = db.where("movements", o -> r.p("itemId").equals(str(o, "itemId")) && (r.p("storageId") == null || r.p("storageId").equals(str(o, "storageId"))));
    Collections.reverse(l);
    return db.outAll("movements", l, r);
  }

  /** One row per item x storage x unit with the summed quantity of the labels in stock there, in the caller's company. */
  static JsonArray balances(Store db, String[] k, Server.Req r) {
    Map<String, JsonObject> rows = new LinkedHashMap<>();
    String br = r.s("branchId"), st = r.s("storageId");
    for (JsonObject l : db.where("labels", o -> k[1].equals(str(o, "kind")) && "IN".equals(str(o, "status")))) {
      JsonObject b = db.get("branches", str(l, "branchId")), sto = db.get("storages", str(l, "storageId")), m = master(db, l);
      if (!str(b, "companyId").equals(r.s.companyId) || (br != null && !br.equals(str(b, "id"))) || (st != null && !st.equals(str(sto, "id")))) continue;
      JsonObject row = rows.computeIfAbsent(str(l, "itemId") + str(sto, "id") + str(l, "uomId"), x -> pick(obj("id", str(l, "itemId"), "branchId", str(b, "id"),
          "branchCode", str(b, "code"), "branchName", str(b, "name"), "storageId", str(sto, "id"), "storageCode", str(sto, "code"), "storageName", str(sto, "description"),
          "category", str(m, "category", ""), "subCategory", str(m, "subCategory", ""), "name", db.nm(k[2], str(m, "id")), "description", db.nm(k[2], str(m, "id")),
          "quantity", 0.0, "uom", str(db.get("uoms", str(l, "uomId")), "name", ""), "quantity2", 0.0, "uom2", str(db.get("uoms", str(l, "uomId2")), "name", ""),
          "active", true), m, "code"));
      set(row, "quantity", num(row, "quantity") + num(l, "quantity"), "quantity2", num(row, "quantity2") + num(l, "quantity2"));
    }
    JsonArray a = new JsonArray();
    rows.values().forEach(a::add);
    return a;
  }

  /** {type info, document} found by number; the document's lines are under DOCS[i][3]. */
  static JsonObject[] doc(Store db, String no) {
    for (String[] d : DOCS) {
      JsonObject o = db.find(d[1], d[2], no == null ? null : no.trim());
      if (o != null) { arr(o, d[3]); return new JsonObject[]{obj("type", d[0], "lines", d[3]), o}; }
    }
    throw new Server.Fail(404, "Document " + no + " not found.");
  }

  /** The line whose id or item id is the given one; with null, the first line not yet labelled nor rejected. */
  static JsonObject line(JsonArray lines, String itemId) {
    for (JsonElement e : lines) {
      JsonObject l = e.getAsJsonObject();
      if (itemId == null ? !bool(l, "isPrinted") && !bool(l, "isRejected") : is(itemId, String.join("|", str(l, "id", "-"), str(l, "itemId", "-"),
          str(l, "productId", "-"), str(l, "semiFinishedProductId", "-"), str(l, "semiFgId", "-")))) return l;
    }
    return null;
  }

  /**
   * Stock-out of one label against a document. statusCode 110: expired; 111: an older label of the item is still
   * in stock (FIFO); 102: a catch-weight item needs its weighed quantities (parallel_quantity_1/2); 112: more than
   * the document line still needs; 100: done. 110/111/112 are skipped when their ignore flag is set.
   */
  static JsonObject stockOut(Store db, Server.Req r) {
    JsonObject b = r.b(), l = label(db, str(b, "serialNo"), null), m = master(db, l);
    JsonObject[] d = doc(db, str(b, "docNo"));
    JsonArray lines = d[1].getAsJsonArray(str(d[0], "lines"));
    JsonObject res = obj("itemCode", str(m, "code"), "itemName", db.nm(kind(str(l, "kind"))[2], str(m, "id")), "quantity1", num(l, "quantity"), "quantity2", num(l, "quantity2"),
        "uomName", db.nm("uoms", str(l, "uomId")), "uomId", str(l, "uomId"), "parallelUomName", db.nm("uoms", str(l, "uomId2")), "parallelUomId", str(l, "uomId2"),
        "ignoreFifo", bool(b, "ignoreFifo"), "ignoreExp", bool(b, "ignoreExp"), "ignoreTolerance", bool(b, "ignoreTolerance"));
    if (!"IN".equals(str(l, "status"))) throw new Server.Fail(400, "Serial " + str(l, "serialNo") + " is not in stock.");
    JsonObject ln = line(lines, str(l, "itemId"));
    if (ln == null && !is(str(d[0], "type"), "JOB|BBP")) throw new Server.Fail(400, str(res, "itemName") + " is not in document " + str(b, "docNo") + ".");
    if (!bool(b, "ignoreExp") && str(l, "expiryDate", "9999").compareTo(today()) < 0) return status(res, "110", "Item expired on " + dateText(str(l, "expiryDate")) + ".");
    JsonObject older = bool(b, "ignoreFifo") ? null : older(db, l);
    if (older != null) return status(res, "111", "Older stock " + str(older, "serialNo") + " should be used first.");
    if (bool(m, "isCWM") && !b.has("parallel_quantity_1")) return status(set(res, "quantity1", 0), "102", "Catch-weight item: key in the weighed quantity.");
    double q = b.has("parallel_quantity_1") ? num(b, "parallel_quantity_1") : num(l, "quantity"), q2 = b.has("parallel_quantity_1") ? num(b, "parallel_quantity_2") : num(l, "quantity2");
    if (q <= 0) throw new Server.Fail(400, "Quantity must be more than zero.");
    if (ln == null) lines.add(ln = pick(obj("id", db.newId(), "quantity", 0, "quantity2", q2, "unplanned", true), l, "itemId serialNo uomId uomId2"));
    else if (!bool(b, "ignoreTolerance") && !bool(ln, "unplanned") && q > num(ln, "quantity") - num(ln, "quantityStockedOut") + 1e-9)
      return status(res, "112", "Quantity " + qty(q) + " exceeds the remaining " + qty(num(ln, "quantity") - num(ln, "quantityStockedOut")) + " of the document.");
    set(ln, "quantityStockedOut", num(ln, "quantityStockedOut") + q, "quantity", Math.max(num(ln, "quantity"), num(ln, "quantityStockedOut") + q));
    take(db, l, q, q2, r, "Stock out " + str(b, "docNo"));
    arr(d[1], "stockedOutSerials").add(str(l, "serialNo"));
    return status(set(res, "quantity1", q, "quantity2", q2), "100", "Stocked out " + qty(q) + " " + str(res, "uomName", ""));
  }

  /** An older label (stocked in earlier) of the same item still in stock at the same branch. */
  static JsonObject older(Store db, JsonObject l) {
    for (JsonObject o : db.where("labels", o -> "IN".equals(str(o, "status")) && str(l, "itemId").equals(str(o, "itemId")) && Objects.equals(str(l, "branchId"), str(o, "branchId"))))
      if (str(o, "stockInDate", "").compareTo(str(l, "stockInDate", "")) < 0) return o;
    return null;
  }

  static JsonObject status(JsonObject res, String code, String msg) { return set(res, "statusCode", code, "message", msg); }

  static String qty(double d) { return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(Math.round(d * 1000) / 1000.0); }

  /** Prints n labels of one item (not in stock yet), expiring after the item's shelf life. */
  static List<JsonObject> newLabels(Store db, String kind, String itemId, int n, double q, String uomId, JsonObject extra, Server.Req r) {
    List<JsonObject> out = new ArrayList<>();
    JsonObject m = db.need(kind(kind)[2], itemId);
    for (int i = 0; i < n; i++) {
      JsonObject l = obj("kind", kind, "itemId", itemId, "quantity", q, "uomId", uomId, "status", "NEW", "serialNo", db.docNo("labels", "serialNo", "L" + today().replace("-", "").substring(2)),
          "expiryDate", isNull(m, "shelfLifeDays") ? null : java.time.LocalDate.now().plusDays((long) num(m, "shelfLifeDays")).toString());
      if (bool(m, "isCWM")) set(l, "uomId2", str(m, "parallelUomId"), "quantity2", 1);
      out.add(db.create("labels", merge(l, extra == null ? new JsonObject() : extra), r));
    }
    return out;
  }
}
