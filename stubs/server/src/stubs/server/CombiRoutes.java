/* Stand-in backend (a stub): durian collection (weighed pieces become lines of an open GRN, each with its own label),
 * durian combi-weigher jobs (a weighed item joins the queue at the next slot and goes to the sorter whose open box it fits
 * best; collected items are taken from their box; a completed box closes and a new one opens) and conference attendees. */
package stubs.server;

import static stubs.server.Store.*;

import com.google.gson.*;
import java.time.*;
import java.util.*;

/**
 * Registers the collection, combi-weigher and attendee handlers on the stub server, all working on
 * the shared Store and changing stored objects in place, so a later request sees an earlier one's
 * edits without an explicit update. The db.view hooks fill derived fields each time a job, sorter,
 * box or attendee goes out through db.out, which is why box totals are recomputed on every read
 * instead of stored. Weighing, collecting and box completion all reach boxes through openBox,
 * which creates a sorter's box when it has none, so even a read can add a box record. Bad input is
 * refused by throwing Server.Fail with a status and message.
 */
class CombiRoutes {
  /**
   * Path placeholders such as {grnId} are read with r.p and body fields with r.b or r.s; a
   * handler's return value is the answer.
   */
  static void register(Server s) {
    Store db = s.db;
    // ---- durian collection: GRNs without a PO, one line per weighed piece --------------------------
    s.on("POST", "durianops/duriancollections/newtask", r -> pick(new JsonObject(), db.create("receivings", obj("receivingNo", db.docNo("receivings", "receivingNo", "GRN"),
        "supplierId", str(db.need("suppliers", r.s("supplierId")), "id"), "status", "OPEN", "itemList", new JsonArray()), r), "id receivingNo"));
    // The accept flag is true unless the body's accept is exactly the string "false", so a missing
    // flag still accepts the piece.
    s.on("POST", "durianops/duriancollections/collect/{grnId}", r -> OrderRoutes.collect(db, OrderRoutes.open(db.need("receivings", r.p("grnId"))), r, !"false".equals(r.s("accept"))));
    s.on("POST", "durianops/duriancollections/accept/{id}", r -> grnItem(db, r, false));
    s.on("POST", "durianops/duriancollections/reject/{id}", r -> grnItem(db, r, true));

    // ---- combi weigher ----------------------------------------------------------------------------
    String J = "cwjobs", Q = "cwqueue", S = "cwsorters", B = "cwboxes";
    s.on("GET", "aicombiweighersettings/list", r -> db.outAll("cwsettings", db.mine("cwsettings", r), r));
    // Hardware fields are copied only when the job lacks that key and the key does not match the
    // id, code, branch, created, model or description pattern, so the job's own values always win.
    db.view(J, (o, r) -> {   // the job carries its hardware's PLC and printer settings, its queue, sorters and boxes
      JsonObject hw = db.get("digitalhardwares", str(o, "hardwareId"));
      for (Map.Entry<String, JsonElement> e : (hw == null ? new JsonObject() : db.out("digitalhardwares", hw, r)).entrySet())
        if (!o.has(e.getKey()) && !e.getKey().matches("id|code|branch.*|created.*|model|description")) o.add(e.getKey(), e.getValue());
      set(o, "hardwareName", db.nm("digitalhardwares", str(o, "hardwareId")), "limitItemQuantityPerPackage", bool(o, "limitItemQuantityPerPackage"), "queueOrphanItems", new JsonArray(),
          "queueItems", db.all(Q, r, q -> str(o, "id").equals(str(q, "jobId")) && !bool(q, "isOut")), "sorters", db.all(S, r, x -> str(o, "id").equals(str(x, "jobId"))),
          "boxes", db.all(B, r, x -> str(o, "id").equals(str(x, "jobId"))));
    });
    // Because openBox creates a box when the sorter has none, outputting a sorter can add a box;
    // isAllTaken stays false for an empty box, since it needs at least one item.
    db.view(S, (o, r) -> {
      JsonObject box = db.out(B, openBox(db, o), r);
      set(o, "boxId", str(box, "id"), "boxWeight", num(box, "totalNettWeight"), "items", box.get("items"), "isSelected", false, "uomName", str(box, "uomName"),
          "isAllTaken", num(box, "totalItemCount") > 0 && num(box, "totalItemCount") == num(box, "totalItemTakenCount"));
    });
    // Totals are summed from the box's items on each output: t holds nett, gross, count, nett
    // taken and count taken. Two items of nett 2.0 (taken) and 3.0 give totalNettWeight 5,
    // totalNettWeightTaken 2, totalItemCount 2 and totalItemTakenCount 1.
    db.view(B, (o, r) -> {
      double[] t = new double[5];
      for (JsonElement e : arr(o, "items")) {
        JsonObject i = e.getAsJsonObject();
        t[0] += num(i, "nettWeight"); t[1] += num(i, "grossWeight"); t[2]++;
        if (bool(i, "isTaken")) { t[3] += num(i, "nettWeight"); t[4]++; }
      }
      set(o, "totalNettWeight", t[0], "totalGrossWeight", t[1], "totalItemCount", (int) t[2], "totalNettWeightTaken", t[3], "totalItemTakenCount", (int) t[4],
          "isFull", bool(o, "isFull"), "uomName", db.nm("uoms", str(db.get(J, str(o, "jobId")), "uomId")));
    });
    // A which of "completed" in any letter case lists completed jobs; every other value lists the
    // jobs that are not completed.
    s.on("GET", "aicombiweigherjobs/list/{which}", r -> db.all(J, r, o -> here(o, r) && "COMPLETED".equals(str(o, "status")) == r.p("which").equalsIgnoreCase("completed")));
    s.one("aicombiweigherjobs/simple/{id}", J);
    s.one("aicombiweigherjobs/{id}", J);
    // The listed numeric fields are rewritten through num before the checks, and one sorter is
    // created per whole step of sorterCount: 3 gives S1, S2 and S3, while 2.5 gives only S1 and
    // S2.
    s.on("POST", "aicombiweigherjobs", r -> {
      JsonObject f = r.b().deepCopy();
      db.need("digitalhardwares", str(f, "hardwareId"));
      db.need("products", str(f, "productId"));
      for (String k : "checkerCount sorterCount initialOffset productWeightMin productWeightMax wrappingWeightDeduction targetPackageWeight noOfItemPerPackage wastageTolerancePercent".split(" "))
        f.addProperty(k, num(f, k));
      if (num(f, "sorterCount") < 1 || num(f, "sorterCount") > 10 || num(f, "checkerCount") < 1) throw new Server.Fail(400, "Sorter count must be 1 to 10 and checker count at least 1.");
      JsonObject j = db.create(J, set(f, "jobNo", db.docNo(J, "jobNo", "CW"), "status", "NEW"), r);
      for (int i = 1; i <= num(f, "sorterCount"); i++) db.create(S, obj("jobId", str(j, "id"), "sorterNo", "S" + i), r);
      return db.out(J, j, r);
    });
    s.on("POST", "aicombiweigherjobs/start/{id}", r -> OrderRoutes.status(db.need(J, r.p("id")), "IN PROGRESS", r, "NEW", "IN PROGRESS"));
    // Item figures cover every queue item still stored for the job, collected or not, but box
    // figures cover only full boxes. Min and max are forced to 0 when empty because
    // DoubleSummaryStatistics reports infinities there, while its average is already 0.
    s.on("POST", "aicombiweigherjobs/complete/{id}", r -> {   // totals over the items weighed and the boxes completed
      JsonObject j = db.need(J, r.p("id"));
      OrderRoutes.status(j, "COMPLETED", r, "IN PROGRESS");
      DoubleSummaryStatistics it = db.where(Q, q -> r.p("id").equals(str(q, "jobId"))).stream().mapToDouble(q -> num(q, "nettWeight")).summaryStatistics();
      List<JsonObject> boxes = db.where(B, b -> r.p("id").equals(str(b, "jobId")) && bool(b, "isFull"));
      DoubleSummaryStatistics bx = boxes.stream().mapToDouble(b -> num(db.out(B, b, r), "totalNettWeight")).summaryStatistics();
      // Box time is whole seconds between creation and completion divided by 60: created 10:00:00
      // and completed 10:02:30 gives 2.5 minutes.
      double time = boxes.stream().mapToDouble(b -> Duration.between(time(str(b, "createdDate")), time(str(b, "completedDate"))).getSeconds() / 60.0).sum();
      return set(j, "totalItemCount", it.getCount(), "avgItemNettWeight", it.getAverage(), "minItemNettWeight", it.getCount() == 0 ? 0 : it.getMin(),
          "maxItemNettWeight", it.getCount() == 0 ? 0 : it.getMax(), "totalBoxCount", boxes.size(), "avgBoxNettWeight", bx.getAverage(), "minBoxNettWeight",
          boxes.isEmpty() ? 0 : bx.getMin(), "maxBoxNettWeight", boxes.isEmpty() ? 0 : bx.getMax(), "totalBoxTime", time, "averageBoxTime", boxes.isEmpty() ? 0 : time / boxes.size());
    });
    // With target 10 and tolerance 5 the limit is 10.5: a box at 9.8 takes a 0.6 item (10.4) but
    // one at 10.0 does not (10.6). A limit of zero or less means no weight cap. The strict w >
    // bestW keeps the first sorter on a tie.
    s.on("POST", "aicombiweigherjobitems/{jobId}", r -> {   // best fit: the fullest open box still within target (+ tolerance) and item limit
      JsonObject j = db.need(J, r.p("jobId")), best = null;
      double nett = num(r.b(), "nettWeight"), limit = num(j, "targetPackageWeight") * (1 + num(j, "wastageTolerancePercent") / 100), bestW = -1;
      // The limit is computed before this check, but nothing is stored until the status and weight
      // checks pass.
      if (!"IN PROGRESS".equals(str(j, "status"))) throw new Server.Fail(400, "Job " + str(j, "jobNo") + " is " + str(j, "status") + ".");
      if (nett <= 0) throw new Server.Fail(400, "Nett weight must be more than zero.");
      for (JsonObject so : db.where(S, x -> r.p("jobId").equals(str(x, "jobId")))) {
        JsonObject box = db.out(B, openBox(db, so), r);
        double w = num(box, "totalNettWeight");
        if ((limit <= 0 || w + nett <= limit) && (!bool(j, "limitItemQuantityPerPackage") || num(box, "totalItemCount") < num(j, "noOfItemPerPackage")) && w > bestW) { best = so; bestW = w; }
      }
      // n counts all the job's queue items, collected ones included, so serialNo runs on and slots
      // rotate: with 3 checkers the fifth item (n 4) goes to slot 2.
      int n = db.where(Q, q -> r.p("jobId").equals(str(q, "jobId"))).size();
      JsonObject q = db.create(Q, obj("jobId", str(j, "id"), "itemId", db.newId(), "serialNo", String.valueOf(n + 1), "nettWeight", nett, "grossWeight", num(r.b(), "grossWeight"),
          "inDate", now(), "isOut", false, "slotNo", String.valueOf(n % (int) Math.max(1, num(j, "checkerCount")) + 1), "sorterId", str(best, "id"), "sorterNo", str(best, "sorterNo", ""),
          "totalSorterCount", (int) num(j, "sorterCount")), r);
      // When no box fits, best is null and the item is queued without entering any box. The box
      // line's id is the queue item's itemId, which is how markascollected finds it later.
      if (best != null) arr(openBox(db, best), "items").add(pick(obj("id", str(q, "itemId"), "isTaken", false), q, "serialNo itemId nettWeight grossWeight"));
      return db.out(Q, q, r);
    });
    s.on("POST", "aicombiweigherjobqueueitems/markascollected/{id}", r -> {
      JsonObject q = db.need(Q, r.p("id"));
      if (bool(q, "isOut")) throw new Server.Fail(400, "Item " + str(q, "serialNo") + " has already been collected.");
      set(q, "isOut", true, "outDate", now());
      // Every box of the job is searched, full or not, so an item in a box that was already
      // completed is still marked taken.
      for (JsonObject b : db.where(B, x -> str(q, "jobId").equals(str(x, "jobId")))) { JsonObject i = StockRoutes.line(arr(b, "items"), str(q, "itemId")); if (i != null) i.addProperty("isTaken", true); }
      return null;
    });
    // Only the queue record is deleted; a copy already placed in a box stays in that box.
    s.on("POST", "aicombiweigherjobqueueitems/remove/{id}", r -> db.delete(Q, r.p("id")));
    s.on("GET", "aicombiweigherjobqueueitems/first/{jobId}", r -> {
      List<JsonObject> l = db.where(Q, q -> r.p("jobId").equals(str(q, "jobId")) && !bool(q, "isOut"));
      // The first uncollected item in store order is answered, or the text null when there is
      // none.
      return l.isEmpty() ? "null" : db.out(Q, l.get(0), r);
    });
    // If the sorter has no open box, openBox creates an empty one and it is closed at once; the
    // sorter's next openBox then starts a fresh box.
    s.on("POST", "aicombiweigherboxes/markascompleted/{sorterId}", r -> db.out(B, set(openBox(db, db.need(S, r.p("sorterId"))), "isFull", true, "completedDate", now()), r));
    s.on("GET", "aicombiweigherjobsorters/list/{jobId}", r -> db.all(S, r, x -> r.p("jobId").equals(str(x, "jobId"))));
    // A sorter is selected when its id appears in quotes anywhere in the raw body text, whatever
    // the body's shape.
    s.on("POST", "aicombiweigherjobsorters/list/selected/{jobId}", r -> db.all(S, r, x -> r.p("jobId").equals(str(x, "jobId")) && r.body.toString().contains("\"" + str(x, "id") + "\"")));
    s.on("GET", "aicombiweigherjoborders/list/{jobId}", r -> db.all("cworders", r, x -> r.p("jobId").equals(str(x, "jobId"))));
    s.on("POST", "aicombiweigherjoborders", r -> db.create("cworders", r.b(), r));
    s.on("PUT", "aicombiweigherjoborders/{id}", r -> db.update("cworders", r.p("id"), r.b(), r));
    s.del("aicombiweigherjoborders/{id}", "cworders");

    // ---- conference attendees: found by id or SMS short code, or by a third party's code ------------
    db.view("attendees", (o, r) -> set(o, "hasIcImage", !str(o, "icImage", "").isEmpty(), "hasBankStatement", !str(o, "bankStatementImage", "").isEmpty()));
    // attendee tries the code as an attendee id before the short code.
    s.on("GET", "conferenceattendees/{code}", r -> db.out("attendees", attendee(db, "smsShortCode", r.p("code")), r));
    s.on("GET", "conferenceattendees/thirdparty/{code}", r -> db.out("attendees", attendee(db, "thirdPartyCode", r.p("code")), r));
    s.on("PUT", "conferenceattendees/applyasmerchant/{code}", r -> apply(attendee(db, "smsShortCode", r.p("code")), r));
    s.on("PUT", "conferenceattendees/applyasmerchant/thirdparty/{code}", r -> apply(attendee(db, "thirdPartyCode", r.p("code")), r));
    // The third-party code must be unique across all attendees, not only within one conference.
    s.on("POST", "conferenceattendees/register/tradevisitor", r -> {
      if (str(r.b(), "name", "").trim().isEmpty() || str(r.b(), "thirdPartyCode", "").trim().isEmpty()) throw new Server.Fail(400, "Name and code are required.");
      if (db.find("attendees", "thirdPartyCode", r.s("thirdPartyCode")) != null) throw new Server.Fail(400, "Code " + r.s("thirdPartyCode") + " is already registered.");
      return register(db, r, obj("source", "TRADE", "thirdPartyCode", r.s("thirdPartyCode")), "TV");
    });
    // Phone uniqueness is per conference; Objects.equals makes two attendees with no conferenceId
    // clash as well.
    s.on("POST", "conferenceattendees/register", r -> {
      if (str(r.b(), "name", "").trim().isEmpty() || str(r.b(), "phone", "").trim().isEmpty()) throw new Server.Fail(400, "Name and phone are required.");
      if (!db.where("attendees", a -> r.s("phone").equals(str(a, "phone")) && Objects.equals(r.s("conferenceId"), str(a, "conferenceId"))).isEmpty())
        throw new Server.Fail(400, "Phone " + r.s("phone") + " is already registered.");
      return register(db, r, pick(obj("source", r.s("sourceTag")), r.b(), "phone icNumber=nric email address postcode"), str(r.b(), "sourceTagPrefix", "V"));
    });
  }

  /** Accepts (isRejected false) or rejects a durian GRN line; answers all the lines of its GRN. */
  static JsonArray grnItem(Store db, Server.Req r, boolean reject) {
    // GRNs are scanned in store order and the first line whose own id equals the path id is
    // changed; accepting clears any earlier reject remark.
    for (JsonObject g : db.col("receivings")) {
      JsonObject l = StockRoutes.line(arr(g, "itemList"), r.p("id"));
      if (l == null || !r.p("id").equals(str(l, "id"))) continue;
      set(l, "isRejected", reject, "rejectRemark", reject ? str(r.b(), "rejectRemark", "") : "");
      return OrderRoutes.durianItems(db, OrderRoutes.open(g));
    }
    throw new Server.Fail(404, "GRN item not found.");
  }

  /**
   * An id match wins, so a code that equals some attendee's id finds that attendee rather than a
   * code match.
   */
  static JsonObject attendee(Store db, String key, String code) {
    JsonObject a = db.get("attendees", code);
    return OrderRoutes.need(a != null ? a : db.find("attendees", key, code), "Attendee " + code);
  }

  /**
   * Both NRIC sides must be non-empty; the front image becomes icImage, so hasIcImage turns true
   * on the next output.
   */
  static JsonObject apply(JsonObject a, Server.Req r) {
    if (str(r.b(), "nricImageFront", "").isEmpty() || str(r.b(), "nricImageBack", "").isEmpty()) throw new Server.Fail(400, "Both sides of the NRIC are required.");
    set(a, "icImage", r.s("nricImageFront"), "icImageBack", r.s("nricImageBack"), "isMerchantApplicant", true, "appliedDate", now());
    return Server.msg("Merchant application of " + str(a, "fullName") + " received.");
  }

  /**
   * The short code comes from docNo with the given prefix, and the images start empty so
   * hasIcImage and hasBankStatement are false on a new attendee.
   */
  static JsonObject register(Store db, Server.Req r, JsonObject f, String prefix) {
    set(f, "conferenceId", r.s("conferenceId"), "fullName", r.s("name"), "smsShortCode", db.docNo("attendees", "smsShortCode", prefix), "icImage", "", "bankStatementImage", "");
    return db.out("attendees", db.create("attendees", f, r), r);
  }

  /** The sorter's open (not full) box, created when there is none. */
  static JsonObject openBox(Store db, JsonObject so) {
    // The first box of this sorter not yet full is reused, so each sorter fills one box at a time.
    for (JsonObject b : db.col("cwboxes")) if (str(so, "id").equals(str(b, "sorterId")) && !bool(b, "isFull")) return b;
    // substring(1) drops the leading letter of the sorter number ("S3" gives "3"), and boxNo
    // counts all the job's boxes: a job with 3 boxes gets B0004.
    return db.create("cwboxes", obj("jobId", str(so, "jobId"), "sorterId", str(so, "id"), "sorterNo", str(so, "sorterNo").substring(1), "isFull", false, "items", new JsonArray(),
        "boxNo", String.format("B%04d", db.where("cwboxes", b -> str(so, "jobId").equals(str(b, "jobId"))).size() + 1)), null);
  }

  static LocalDateTime time(String iso) {
    // Only the first 19 characters, up to the seconds, are parsed, so fractions and zones are
    // dropped; text that still fails to parse counts as now.
    try { return LocalDateTime.parse(iso.length() > 19 ? iso.substring(0, 19) : iso); } catch (Exception e) { return LocalDateTime.now(); }
  }
}
