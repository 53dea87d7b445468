/* Stand-in backend (a stub): production jobs and their FG/semi-FG labels, and bulk-break jobs. */
package stubs.server;

import static stubs.server.Store.*;

import com.google.gson.*;
import java.time.*;
import java.util.*;

class JobRoutes {
  static final String[] JOB = {"PENDING", "CONFIRMED", "IN PROGRESS", "COMPLETED", "COMPLETED (VARIANCE)", "CANCELLED"};

  static void register(Server s) {
    Store db = s.db;
    // ---- production jobs: int status 0..5 as JOB ---------------------------------------------
    db.view("jobs", (o, r) -> {
      set(o, "productName", name(db, o), "uom", str(o, "uomName"), "status", (int) num(o, "status"), "isLabelPrinted", bool(o, "isLabelPrinted"), "isJobSheetPrinted", bool(o, "isJobSheetPrinted"));
      for (String k : "quantity estimatedProductionQuantity actualProductionQuantity actualDefectQuantity".split(" ")) o.addProperty(k, num(o, k));
    });
    s.on("GET", "jobs/dashboard", r -> {
      JsonArray a = new JsonArray();
      for (JsonObject o : db.where("jobs", o -> here(o, r) && is(str(o, "status"), "1|2"))) {
        JsonObject v = db.out("jobs", o, r), m = master(db, o);
        LocalDateTime t = time(str(o, "jobDate"));
        a.add(pick(obj("jobDay", t.getDayOfWeek().toString().substring(0, 3), "jobDate", fmt(t), "jobTime", fmt(t).substring(11, 16), "isStarted", num(o, "status") == 2,
            "userGroupName", db.nm("usergroups", str(o, "userGroupId")), "isOverdue", t.isBefore(LocalDateTime.now()), "packingQuantity", num(o, "estimatedProductionQuantity"),
            "packingUom", str(v, "uomName"), "recipeId", str(m, "recipeId"), "packagingInstruction", str(m, "packagingInstruction", ""), "jobDateDay",
            String.format("%02d", t.getDayOfMonth()), "jobDateMonth", String.format("%02d", t.getMonthValue()), "jobDateYear", String.valueOf(t.getYear())),
            v, "id jobNo productName quantity startDate salesOrderId salesOrderNo"));
      }
      return a;
    });
    s.on("PUT", "jobs/start/{id}", r -> step(db.need("jobs", r.p("id")), 2, "1", set(new JsonObject(), "startDate", now(), "startBy", r.user())));
    s.one("jobs/{id}", "jobs");
    s.on("PUT", "jobs/{id}", r -> {   // the update and complete screens post the whole job; status 3 completes it
      JsonObject b = r.b().deepCopy();
      for (String k : "createdDate createdBy jobNo startDate startBy productName semiFgName uom uomName".split(" ")) b.remove(k);
      if (isNull(b, "productId") && isNull(b, "semiFinishedProductId")) { b.remove("productId"); b.remove("semiFinishedProductId"); }
      else {   // the app's Gson leaves the cleared id out: one product id sent clears the other; the job takes its product's UOM
        for (String k : new String[]{"productId", "semiFinishedProductId"}) if (!b.has(k)) b.add(k, JsonNull.INSTANCE);
        b.addProperty("unitOfMeasurementId", str(master(db, b), "unitOfMeasurementId"));
      }
      JsonObject o = db.need("jobs", r.p("id"));
      int to = (int) num(b.has("status") ? b : o, "status");
      if (to >= 3) set(b, "completedDate", now(), "completedBy", r.user());
      step(o, to, "0|1|2", b);
      return db.update("jobs", r.p("id"), new JsonObject(), r);
    });
    s.on("PUT", "jobs/cancel/{id}", r -> step(db.need("jobs", r.p("id")), 5, "0|1|2", new JsonObject()));
    s.on("GET", "jobs/list/mobile/{which}", r -> {
      JsonArray a = new JsonArray();
      for (JsonObject o : db.where("jobs", o -> here(o, r) && (num(o, "status") < 3) == r.p("which").equalsIgnoreCase("active"))) {
        JsonObject v = db.out("jobs", o, r);
        a.add(pick(obj("jobDate", str(o, "jobDate", str(o, "createdDate")), "status", JOB[(int) num(o, "status")], "isOpen", num(o, "status") < 3,
            "productType", isNull(o, "semiFinishedProductId") ? "FG" : "Semi FG", "actionBy", str(o, "modifiedBy", str(o, "createdBy"))),
            v, "id jobNo quantity productName neededDate batchNo createdBy salesOrderId salesOrderNo branchId branchName"));
      }
      return a;
    });
    for (String[] k : new String[][]{StockRoutes.KINDS[2], StockRoutes.KINDS[1]}) {
      s.on("POST", "jobs/" + (k[1].equals("product") ? "fg" : "semifg") + "/jobno", r -> {
        JsonObject o = db.find("jobs", "jobNo", str(r.b(), "JobNo", "").trim());
        if (o == null || isNull(o, k[4]) || num(o, "status") == 5) throw new Server.Fail(404, "Job " + r.s("JobNo") + " not found or cancelled.");
        JsonObject m = master(db, o);
        String uom = str(o, "unitOfMeasurementId", str(m, "unitOfMeasurementId")), un = db.nm("uoms", uom);
        double q = num(o, num(o, "actualProductionQuantity") > 0 ? "actualProductionQuantity" : "estimatedProductionQuantity");
        return pick(obj("jobQty", q, "jobUom", un, "servingSize", str(m, "servingSize", "1"), "servingUom", un, "servingUomId", uom, "inventoryQty", StockRoutes.qty(q),
            "inventoryUom", un, "inventoryUomId", uom, "productId", str(o, k[4]), "status", JOB[(int) num(o, "status")]), o, "id jobNo");
      });
      s.on("POST", "inventory/" + k[0] + "/label/create", r -> {   // InventoryQty labels of ServingSize each
        JsonObject o = OrderRoutes.need(db.find("jobs", "jobNo", r.s("JobNo")), "Job " + r.s("JobNo"));
        int n = (int) num(r.b(), "InventoryQty");
        if (n <= 0 || num(r.b(), "ServingSize") <= 0) throw new Server.Fail(400, "Serving size and number of labels must be more than zero.");
        List<JsonObject> ls = StockRoutes.newLabels(db, k[1], r.s("ProductId"), n, num(r.b(), "ServingSize"), r.s("UnitOfMeasurementId"), obj("jobId", str(o, "id"), "batchNo", str(o, "batchNo")), r);
        o.addProperty("isLabelPrinted", true);
        return Server.msg(n + " label(s) printed: " + str(ls.get(0), "serialNo") + (n > 1 ? " .. " + str(ls.get(n - 1), "serialNo") : ""));
      });
    }

    // ---- bulk-break jobs: CONFIRMED -> IN PROGRESS -> COMPLETED; result items weighed per yield line --------
    db.view("bulkbreakjobs", (o, r) -> {
      set(o, "itemName", name(db, o), "ymDesc", db.nm("yieldmanagements", str(o, "yieldMgmtId")), "bulkBreakConfigDescription", db.nm("yieldmanagements", str(o, "yieldMgmtId")), "hardwareName", db.nm("digitalhardwares", str(o, "hardwareId")),
          "actionBy", str(o, "modifiedBy", str(o, "createdBy")));
      JsonArray res = db.all("bbresults", r, x -> str(o, "id").equals(str(x, "jobId")));
      Map<String, JsonObject> sum = new LinkedHashMap<>();
      for (JsonElement e : res) {
        JsonObject x = e.getAsJsonObject(), t = sum.computeIfAbsent(str(x, "itemName") + str(x, "uomName"), y -> pick(obj("quantity", 0.0, "count", 0), x, "jobId itemName itemType uomName"));
        set(t, "quantity", num(t, "quantity") + num(x, "quantity"), "count", (int) num(t, "count") + 1);
      }
      JsonArray a = new JsonArray();
      sum.values().forEach(a::add);
      set(o, "bulkBreakJobResultItems", res, "bulkBreakJobItemSummary", a);
    });
    db.view("bbresults", (o, r) -> o.addProperty("itemName", name(db, o)));
    s.on("GET", "bulkbreakjobs/list/{which}", r -> db.all("bulkbreakjobs", r, o -> here(o, r) && "COMPLETED".equals(str(o, "status")) == r.p("which").equalsIgnoreCase("completed")));
    s.one("bulkbreakjobs/{id}", "bulkbreakjobs");
    s.on("PUT", "bulkbreakjobs/start/{id}", r -> OrderRoutes.status(set(db.need("bulkbreakjobs", r.p("id")), "startDate", now(), "startBy", r.user()), "IN PROGRESS", r, "CONFIRMED", "IN PROGRESS"));
    s.on("PUT", "bulkbreakjobs/complete/{id}", r -> OrderRoutes.status(set(db.need("bulkbreakjobs", r.p("id")), "completedDate", now(), "completedBy", r.user()), "COMPLETED", r, "IN PROGRESS"));
    s.on("PUT", "bulkbreakjobs/printlabel/{id}", r -> {   // a label for each weighed result not yet labelled
      List<JsonObject> l = db.where("bbresults", x -> r.p("id").equals(str(x, "jobId")) && isNull(x, "serialNo"));
      for (JsonObject x : l) {
        String k = !isNull(x, "itemId") ? "item" : !isNull(x, "semiFinishedProductId") ? "semifg" : "product";
        x.addProperty("serialNo", str(StockRoutes.newLabels(db, k, str(x, StockRoutes.kind(k)[4]), 1, num(x, "quantity"), str(x, "uomId"), obj("bulkBreakJobId", r.p("id")), r).get(0), "serialNo"));
      }
      return Server.msg(l.size() + " label(s) sent to the printer.");
    });
    s.one("yieldmanagements/{id}", "yieldmanagements");
    s.on("GET", "bulkbreakjobresultitems/{jobId}/list/{type}/{objectId}", r -> db.all("bbresults", r, x -> r.p("jobId").equals(str(x, "jobId"))
        && r.p("objectId").equals(str(x, StockRoutes.kind(r.p("type").equalsIgnoreCase("rm") ? "item" : r.p("type").equalsIgnoreCase("sfg") ? "semifg" : "product")[4]))));
    s.on("POST", "bulkbreakjobresultitems", r -> {
      JsonObject job = db.need("bulkbreakjobs", r.s("jobId"));
      if (!"IN PROGRESS".equals(str(job, "status"))) throw new Server.Fail(400, "Job " + str(job, "jobNo") + " is " + str(job, "status") + ".");
      return db.create("bbresults", set(r.b().deepCopy(), "quantity", num(r.b(), "quantity"), "itemType", r.s("itemId") != null ? "RM" : r.s("semiFinishedProductId") != null ? "SFG" : "FG"), r);
    });
    s.on("POST", "bulkbreakjobresultitems/remove/{id}", r -> db.delete("bbresults", r.p("id")));
    s.on("GET", "bulkbreakjobsourceitems/{jobId}/list", r -> {   // one row per weighing stocked out against the job (docType BBP)
      JsonArray a = new JsonArray();
      for (JsonObject m : db.where("movements", sourceOut(db.need("bulkbreakjobs", r.p("jobId")))))
        a.add(pick(obj("jobId", r.p("jobId"), "quantity", num(m, "out"), "quantity2", num(m, "out2")), db.out("movements", m, r), "id serialNo uomId uomName uomId2 uomName2"));
      return a;
    });
    s.on("POST", "bulkbreakjobsourceitems/remove/{id}", r -> {   // gives the weighing back to its label
      JsonObject m = db.need("movements", r.p("id")), l = StockRoutes.label(db, str(m, "serialNo"), null), j = null;
      for (JsonObject o : db.col("bulkbreakjobs")) if (sourceOut(o).test(m)) j = o;
      if (j == null || !"IN PROGRESS".equals(str(j, "status"))) throw new Server.Fail(400, "Source item cannot be removed.");
      set(l, "status", "IN", "quantity", num(l, "quantity") + num(m, "out"), "quantity2", num(l, "quantity2") + num(m, "out2"));
      db.col("movements").remove(m);
      return null;
    });
    s.on("POST", "bulkbreakjobsourceitems/{jobId}/checklabel/{ignoreFifo}", r -> {   // 409 = an older label should go first
      db.need("bulkbreakjobs", r.p("jobId"));
      JsonObject l = StockRoutes.label(db, r.s("serialNo"), null), o = "1".equals(r.p("ignoreFifo")) ? null : StockRoutes.older(db, l);
      if (!"IN".equals(str(l, "status"))) throw new Server.Fail(400, "Serial " + str(l, "serialNo") + " is not in stock.");
      if (o != null) throw new Server.Fail(409, "Older stock " + str(o, "serialNo") + " should be used first.");
      return null;
    });
  }

  /** The stock-out movements written by stockmgmts/stockout against a bulk-break job's number. */
  static java.util.function.Predicate<JsonObject> sourceOut(JsonObject job) {
    return m -> num(m, "out") > 0 && str(m, "remarks", "").startsWith("Stock out " + str(job, "jobNo") + " [");
  }

  /** Moves a job to status to, from one of the '|'-separated states, with extra fields. */
  static JsonObject step(JsonObject o, int to, String from, JsonObject extra) {
    if (!is(String.valueOf((int) num(o, "status")), from)) throw new Server.Fail(400, "Job " + str(o, "jobNo") + " is " + JOB[(int) num(o, "status")] + ".");
    merge(o, extra).addProperty("status", to);
    return Server.msg("Job " + str(o, "jobNo") + " is " + JOB[to] + ".");
  }

  static LocalDateTime time(String iso) {
    try { return LocalDateTime.parse(iso.length() > 19 ? iso.substring(0, 19) : iso); } catch (Exception e) { return LocalDateTime.now(); }
  }

  /** The product, semi-FG or raw material a job, result line or bulk-break job is about, and its name. */
  static JsonObject master(Store db, JsonObject o) {
    return !isNull(o, "semiFinishedProductId") ? db.get("semifgs", str(o, "semiFinishedProductId")) : !isNull(o, "productId") ? db.get("products", str(o, "productId")) : db.get("items", str(o, "itemId"));
  }

  static String name(Store db, JsonObject o) { JsonObject m = master(db, o); return str(m, "name", str(m, "description")); }
}
