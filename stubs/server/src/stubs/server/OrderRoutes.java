/* Stand-in backend (a stub): sales orders (credit rule answered in httpStatusCode 200/300/350/400), delivery orders
 * and their statuses, purchase orders and goods receipts (GRN, quick mode) with label printing,
 * outlet stock requests and the item searches those screens use. */
package stubs.server;

import static stubs.server.Store.*;

import com.google.gson.*;
import java.util.*;

class OrderRoutes {
  static final List<String> SO_OPEN = Arrays.asList("NEW", "SUBMITTED", "CONFIRMED", "IN PROCESS"), SR_OPEN = Arrays.asList("NEW", "SUBMITTED", "CONFIRMED");

  static void register(Server s) {
    Store db = s.db;
    // ---- sales orders: NEW (saved) / SUBMITTED (credit approval asked) / CONFIRMED / IN PROCESS (D.O. made) / COMPLETED / CANCELLED
    db.view("salesorders", (o, r) -> {
      pick(o, db.get("debtors", str(o, "debtorId")), "debtorCode=code debtorContactPerson=contactPerson debtorPhone=tel debtorState=state debtorCountry=country");
      JsonArray lines = new JsonArray();
      arr(o, "salesOrderProducts").forEach(e -> lines.add(saleLine(db, e.getAsJsonObject(), r)));
      o.add("salesOrderProducts", lines);
    });
    s.on("GET", "salesorders/list/{done}", r -> db.all("salesorders", r, o -> here(o, r) && SO_OPEN.contains(str(o, "status")) == r.p("done").equals("0")));
    s.one("salesorders/{id}", "salesorders");
    s.on("POST", "salesorders/add", r -> saveSo(db, r, null, false));
    s.on("POST", "salesorders/add/{ok}", r -> saveSo(db, r, null, true));
    s.on("PUT", "salesorders/{id}", r -> saveSo(db, r, r.p("id"), false));
    s.on("PUT", "salesorders/{id}/{ok}", r -> saveSo(db, r, r.p("id"), true));
    s.on("PUT", "salesorders/confirm/{id}", r -> confirmSo(db, r, false));
    s.on("PUT", "salesorders/confirm/{id}/{ok}", r -> confirmSo(db, r, true));
    s.on("PUT", "salesorders/cancel/{id}", r -> status(db.need("salesorders", r.p("id")), "CANCELLED", r, "NEW", "SUBMITTED", "CONFIRMED"));
    s.on("POST", "salesorders/requestcreditlimitapproval/{id}", r -> {   // the order stays NEW until an approver confirms it (confirm/{id}/1)
      JsonObject o = db.need("salesorders", r.p("id"));
      if (!"NEW".equals(str(o, "status"))) throw new Server.Fail(400, "Sales order is " + str(o, "status") + ".");
      o.addProperty("creditApprovalRequested", true);
      return Server.msg("Credit approval requested for " + str(o, "salesOrderNo") + ".");
    });
    s.on("POST", "salesorders/refreshsalesorderproduct", r -> {
      JsonArray out = new JsonArray();
      arr(r.b(), "salesorderitem").forEach(e -> out.add(saleLine(db, e.getAsJsonObject(), r)));
      return out;
    });
    s.on("POST", "searchengine/search/forsaleitems", r -> {
      JsonArray out = new JsonArray();
      db.col("products").forEach(m -> out.add(saleLine(db, obj("itemId", str(m, "id"), "quantity", 1), r)));
      db.col("semifgs").forEach(m -> out.add(saleLine(db, obj("itemId", str(m, "id"), "semiFinishedProductId", str(m, "id"), "quantity", 1), r)));
      return out;
    });
    s.on("GET", "searchengine/search/items", r -> {
      JsonArray out = new JsonArray();
      for (String[] k : StockRoutes.KINDS)
        for (JsonObject m : db.col(k[2]))
          out.add(set(pick(obj("itemType", k[1].equals("item") ? "RM" : k[1].equals("product") ? "FG" : "SFG", "itemName", db.nm(k[2], str(m, "id")), "quantity", 0,
              "uomName", db.nm("uoms", str(m, "unitOfMeasurementId")), "unitPrice", num(m, "posPrice")), m, "itemCode=code unitOfMeasurementId"), k[4], str(m, "id")));
      return out;
    });

    // ---- delivery orders: CONFIRMED -> APPROVED -> PROCESSING/PROCESSED/SHIPPED -> COMPLETED; quick mode W.I.P -> SHIPPED; CANCELLED
    db.view("deliveryorders", (o, r) -> {
      pick(o, db.get("debtors", str(o, "debtorId")), "debtorCode=code debtorAddress1=address1 debtorAddress2=address2 debtorAddress3=address3 debtorPostCode=postCode "
          + "debtorState=state debtorCountry=country debtorTel=tel debtorFax=fax debtorContactPerson=contactPerson");
      set(o, "driverName", str(db.get("users", str(o, "driverUserId")), "userName"), "deliveryOrderDateText", dateText(str(o, "deliveryDate")));
      for (JsonElement e : arr(o, "deliveryOrderProducts")) {
        JsonObject l = e.getAsJsonObject();
        String[] k = StockRoutes.kind(!isNull(l, "semiFinishedProductId") ? "semifg" : !isNull(l, "productId") ? "product" : "item");
        set(l, "productCode", str(db.get(k[2], str(l, k[4])), "code"), "productName", db.nm(k[2], str(l, k[4])), "uomName", db.nm("uoms", str(l, "unitOfMeasurementId")));
        for (String q : new String[]{"quantity", "quantityTransported", "quantityStockedOut"}) l.addProperty(q, num(l, q));
      }
    });
    s.on("GET", "deliveryorders/list/mobile/{f}", r -> {
      String f = r.p("f").toUpperCase();
      return db.all("deliveryorders", r, o -> here(o, r) && (f.equals("TODAY") ? str(o, "deliveryDate", "").startsWith(today())
          : f.equals("ACTIVE") ? !is(str(o, "status"), "COMPLETED|CANCELLED") : f.equals(str(o, "status"))));
    });
    Server.H tpt = r -> db.all("deliveryorders", r, o -> str(r.s.user, "id").equals(str(o, "driverUserId"))
        && is(str(o, "status"), r.p("done") == null ? "APPROVED|PROCESSING|PROCESSED|SHIPPED" : "COMPLETED"));
    s.on("GET", "deliveryorders/list/transporter", tpt);
    s.on("GET", "deliveryorders/list/transporter/{done}", tpt);
    s.one("deliveryorders/{id}", "deliveryorders");
    s.on("POST", "deliveryorders/precheckapprove/{id}", r -> {
      for (JsonElement e : arr(db.need("deliveryorders", r.p("id")), "deliveryOrderProducts"))
        if (num(e.getAsJsonObject(), "quantityStockedOut") < num(e.getAsJsonObject(), "quantity")) throw new Server.Fail(400, "Not every product has been stocked out in full.");
      return null;
    });
    for (String m : new String[]{"POST", "PUT"}) {   // the approval screens use PUT for the same calls
      s.on(m, "deliveryorders/approve/{id}", r -> moveDo(db, r, false, "APPROVED", "CONFIRMED"));
      s.on(m, "deliveryorders/approve/{id}/{ok}", r -> moveDo(db, r, true, "APPROVED", "CONFIRMED"));
      s.on(m, "deliveryorders/quickmode/update/shipped/{id}", r -> moveDo(db, r, false, "SHIPPED", "W.I.P"));
      s.on(m, "deliveryorders/quickmode/update/shipped/{id}/{ok}", r -> moveDo(db, r, true, "SHIPPED", "W.I.P"));
    }
    s.on("POST", "deliveryorders/confirm/{id}", r -> {
      JsonObject o = db.need("deliveryorders", r.p("id"));
      if (!is(str(o, "status"), "NEW|CONFIRMED")) return result(o, "400", "Delivery order is " + str(o, "status") + ".");
      status(o, "CONFIRMED", r);
      return result(o, "200", "Confirmed");
    });
    s.on("POST", "deliveryorders/cancel/{id}", r -> status(db.need("deliveryorders", r.p("id")), "CANCELLED", r, "NEW", "CONFIRMED", "W.I.P"));
    s.on("POST", "deliveryorders/complete/{id}", r -> status(db.need("deliveryorders", r.p("id")), "COMPLETED", r, "APPROVED", "SHIPPED"));
    for (String p : new String[]{"deliveryorders/requestcreditlimitapproval/{id}", "deliveryorders/quickmode/requestcreditlimitapproval/{id}"})
      s.on("POST", p, r -> { db.need("deliveryorders", r.p("id")).addProperty("creditApprovalRequested", true); return Server.msg("Credit approval requested"); });
    s.on("POST", "deliveryorders/quickmode/create", r -> {   // from a sales order or a stock transfer
      boolean so = r.s("salesOrderId") != null;
      JsonObject src = so ? db.need("salesorders", r.s("salesOrderId")) : db.need("stocktransfers", r.s("transferId"));
      JsonArray lines = new JsonArray();
      for (JsonElement e : arr(src, so ? "salesOrderProducts" : "stockTransferDetails")) {
        JsonObject l = e.getAsJsonObject();
        String sfg = str(l, "semiFinishedProductId", str(l, "semiFgId")), type = sfg != null ? "SFG" : str(l, "itemType", "FG");   // a transfer's line names its item by type
        lines.add(set(obj("id", db.newId(), "itemType", type, "quantity", num(l, "quantity"), "unitOfMeasurementId", str(l, so ? "unitOfMeasurementId" : "uomId")),
            type.equals("RM") ? "itemId" : type.equals("SFG") ? "semiFinishedProductId" : "productId", sfg != null ? sfg : str(l, "itemId")));
      }
      JsonObject d = db.create("deliveryorders", obj("deliveryOrderNo", db.docNo("deliveryorders", "deliveryOrderNo", "DO"), "status", "W.I.P", "salesOrderNo", str(src, "salesOrderNo"),
          "stockTransferNo", str(src, "docNo"), "debtorId", str(src, "debtorId"), "deliveryDate", str(src, "deliveryDate", now()), "deliveryOrderProducts", lines), r);
      if (so) status(src, "IN PROCESS", r);
      return db.out("deliveryorders", d, r);
    });
    s.on("POST", "deliveryorders/{id}/verifystock", r -> {   // transporter checks a serial stocked out for this D.O.
      JsonObject d = db.need("deliveryorders", r.p("id")), l = StockRoutes.label(db, r.s("serialNo"), null), ln = StockRoutes.line(arr(d, "deliveryOrderProducts"), str(l, "itemId"));
      if (ln == null || !strings(d, "stockedOutSerials").contains(str(l, "serialNo"))) throw new Server.Fail(400, "Serial " + str(l, "serialNo") + " was not stocked out for this D.O.");
      if (strings(d, "verifiedSerials").contains(str(l, "serialNo"))) throw new Server.Fail(409, "Serial " + str(l, "serialNo") + " has already been verified.");
      arr(d, "verifiedSerials").add(str(l, "serialNo"));
      ln.addProperty("quantityTransported", num(ln, "quantityTransported") + StockRoutes.lastOut(db, l));
      boolean all = true;   // loading moves an approved D.O. to PROCESSING, and to SHIPPED once every line is on board
      for (JsonElement e : arr(d, "deliveryOrderProducts")) all &= num(e.getAsJsonObject(), "quantityTransported") >= num(e.getAsJsonObject(), "quantity");
      if (is(str(d, "status"), "APPROVED|PROCESSING")) status(d, all ? "SHIPPED" : "PROCESSING", r);
      return Server.msg("Serial " + str(l, "serialNo") + " verified.");
    });
    s.on("POST", "deliveryorders/{id}/delivered", r -> {   // proof of delivery: receiverName, receiverIcNo, receiverRemarks, podImage
      JsonObject c = db.get("cworders", r.p("id"));   // a combi job's custom order takes its receiver here too
      if (c != null) return set(merge(c, r.b()), "deliveredDate", now());
      JsonObject d = db.need("deliveryorders", r.p("id")), m = status(d, "COMPLETED", r, "SHIPPED");
      set(merge(d, r.b()), "deliveredDate", now());
      return m;
    });
    s.on("PUT", "deliveryorders/assigndriver/{id}/{userId}", r -> {
      JsonObject d = db.need("deliveryorders", r.p("id"));
      if (is(str(d, "status"), "COMPLETED|CANCELLED")) throw new Server.Fail(400, "Delivery order is " + str(d, "status") + ".");
      set(d, "driverUserId", str(db.need("users", r.p("userId")), "id"), "modifiedBy", r.user(), "modifiedDate", now());
      return Server.msg("Driver assigned to " + str(d, "deliveryOrderNo") + ".");
    });
    s.on("GET", "users/list/drivers", r -> {   // users of the company with the transporter right
      JsonArray a = new JsonArray();
      for (JsonObject u : db.where("users", u -> strings(u, "companyIds").contains(r.s.companyId) && str(u.getAsJsonObject("rights"), "deliveryorders.transporter", "").contains("r"))) {
        String[] n = str(u, "userName", "").split(" ", 2);
        a.add(set(pick(new JsonObject(), u, "id loginId fullname=userName"), "firstName", n[0], "lastName", n.length > 1 ? n[1] : "", "active", true));
      }
      return a;
    });
    // quick-mode sources: confirmed sales orders of the branch, and its confirmed stock transfers that have no D.O. yet
    s.on("GET", "deliveryorders/quickmode/list/salesorders", r -> db.all("salesorders", r, o -> here(o, r) && "CONFIRMED".equals(str(o, "status"))));
    s.on("GET", "deliveryorders/quickmode/list/stocktransfers", r -> db.all("stocktransfers", r, o -> mine(o, r) && Objects.equals(r.s.branchId, str(o, "sourceBranchId"))
        && "CONFIRMED".equals(str(o, "status")) && db.find("deliveryorders", "stockTransferNo", str(o, "docNo")) == null));
    db.view("stocktransfers", (o, r) -> {
      set(o, "sourceBranchName", db.nm("branches", str(o, "sourceBranchId")), "destBranchName", db.nm("branches", str(o, "destBranchId")));
      for (JsonElement e : arr(o, "stockTransferDetails")) {
        JsonObject l = e.getAsJsonObject();
        set(l, "itemName", db.nm("items", str(l, "itemId")), "uomName", db.nm("uoms", str(l, "uomId")));
      }
    });

    // ---- purchase orders and goods receipts --------------------------------------------------
    db.view("purchaseorders", (o, r) -> {
      o.add("userFullName", o.get("createdBy"));
      for (JsonElement e : arr(o, "purchaseOrderItems")) {
        JsonObject l = e.getAsJsonObject(), it = db.get("items", str(l, "itemId"));
        set(pick(l, it, "itemCode=code itemDescription=description"), "poItemId", str(l, "id"), "uomName", db.nm("uoms", str(l, "unitOfMeasurementId")),
            "quantity", num(l, "quantity"), "quantityFulfilled", num(l, "quantityFulfilled"), "isVisible", true);
      }
    });
    Server.H poList = r -> db.all("purchaseorders", r, o -> "APPROVED".equals(str(o, "status")) && here(o, r) && (r.p("today") == null || str(o, "deliveryDate", "").startsWith(today())));
    s.on("GET", "purchaseorders/list/approved", poList);
    s.on("GET", "purchaseorders/list/approved/{today}", poList);
    s.one("purchaseorders/{id}", "purchaseorders");
    s.on("GET", "purchaseorders/{id}/items/unfulfilled", r -> {
      JsonArray a = new JsonArray();
      for (JsonElement e : db.one("purchaseorders", r).getAsJsonArray("purchaseOrderItems")) if (num(e.getAsJsonObject(), "quantityFulfilled") < num(e.getAsJsonObject(), "quantity")) a.add(e);
      return a;
    });
    s.on("POST", "receivings/check/donumber", r -> {
      String no = RecipeRoutes.need(r.b(), "supplierDoNo").get("supplierDoNo").getAsString();
      if (!db.where("receivings", o -> no.equalsIgnoreCase(str(o, "supplierDoNo")) && !"CANCELLED".equals(str(o, "status"))).isEmpty())
        throw new Server.Fail(409, "Supplier D.O. number " + no + " has been received before.");
      return null;
    });
    s.on("POST", "receivings/add", r -> {   // with the stock-in-on-confirmation setting and a storage, received lines go into stock
      JsonObject po = db.get("purchaseorders", r.s("purchaseOrderId"));   // else an outlet receives a delivery order
      JsonObject from = po != null ? po : db.need("deliveryorders", r.s("purchaseOrderId"));
      JsonObject g = grn(db, from, r.s("supplierDoNo"), "CONFIRMED", r), st = db.get("storages", r.s("storageId"));
      if (po == null) set(g, "deliveryOrderNo", str(from, "deliveryOrderNo"));
      if (arr(r.b(), "receivingItems").size() == 0) throw new Server.Fail(400, "You must receive at least ONE item.");
      for (JsonElement e : arr(r.b(), "receivingItems")) {
        JsonObject l = grnLine(db, g, e.getAsJsonObject());
        if (st != null && !bool(l, "isRejected") && bool(db.get("companies", r.s.companyId), "setting_Grn_StockInUponConfirmation")) {
          StockRoutes.put(db, StockRoutes.newLabels(db, "item", str(l, "itemId"), 1, num(l, "quantity"), str(l, "uomId"), labelOf(g, l), r).get(0), st, r, "GRN " + str(g, "receivingNo"));
          l.addProperty("isPrinted", true);
        }
      }
      return db.out("receivings", g, r);
    });
    s.on("GET", "receivings/list/new/{x}", r -> db.all("receivings", r, g -> here(g, r) && !"CANCELLED".equals(str(g, "status"))
        && StockRoutes.line(arr(g, "itemList"), null) != null));
    s.on("POST", "inventory/items/label/loadgrn", r -> db.out("receivings", need(db.find("receivings", "receivingNo", r.s("grnNo")), "GRN " + r.s("grnNo")), r));
    s.on("POST", "inventory/items/label/create", r -> {   // noOfLabel labels per received line, quantity shared
      JsonObject g = need(db.get("receivings", r.s("id")), "GRN");
      List<String> serials = new ArrayList<>();
      for (JsonElement e : arr(r.b(), "itemList")) {
        JsonObject in = e.getAsJsonObject(), l = StockRoutes.line(arr(g, "itemList"), str(in, "id"));
        if (l == null || bool(l, "isPrinted") || bool(l, "isRejected")) continue;
        int n = Math.max(1, (int) num(in, "noOfLabel"));
        if (!isNull(in, "expiryDate")) l.add("expiryDate", in.get("expiryDate"));
        StockRoutes.newLabels(db, str(l, "kind", "item"), str(l, "itemId"), n, num(l, "quantity") / n, str(l, "uomId"), labelOf(g, l), r).forEach(x -> serials.add(str(x, "serialNo")));
        l.addProperty("isPrinted", true);
      }
      if (serials.isEmpty()) throw new Server.Fail(400, "Nothing left to print for " + str(g, "receivingNo") + ".");
      return Server.msg(serials.size() + " label(s) printed: " + String.join(", ", serials));
    });
    s.on("POST", "receivings/quickmode/create", r -> db.out("receivings", grn(db, db.need("purchaseorders", r.s("purchaseOrderId")), r.s("supplierDoNo"), "OPEN", r), r));
    s.on("POST", "receivings/quickmode/newitem/{grnId}", r -> collect(db, open(db.need("receivings", r.p("grnId"))), r, true));
    s.on("POST", "receivings/cancel/{grnId}", r -> {
      JsonObject g = db.need("receivings", r.p("grnId"));
      arr(g, "itemList").forEach(e -> fulfil(db, g, e.getAsJsonObject(), -1));
      return status(g, "CANCELLED", r, "OPEN", "CONFIRMED");
    });

    // ---- outlet stock requests: NEW -> SUBMITTED -> CONFIRMED -> COMPLETED; CANCELLED -------------
    db.view("stockrequests", (o, r) -> {   // deliveryDateText as yyyy-MM-dd: the manage screen shows it in the date field and parses it back
      o.addProperty("deliveryDateText", str(o, "deliveryDate", "").length() < 10 ? "" : str(o, "deliveryDate").substring(0, 10));
      arr(o, "stockRequestDetails").forEach(e -> e.getAsJsonObject().addProperty("uomName", db.nm("uoms", str(e.getAsJsonObject(), "unitOfMeasurementId"))));
    });
    s.on("GET", "stockrequests/list", r -> db.all("stockrequests", r, o -> here(o, r) && SR_OPEN.contains(str(o, "status"))));
    s.on("GET", "stockrequests/list/{done}", r -> db.all("stockrequests", r, o -> here(o, r) && !SR_OPEN.contains(str(o, "status"))));
    s.one("stockrequests/{id}", "stockrequests");
    s.on("POST", "stockrequests", r -> {
      JsonObject f = body(db, r, "stockRequestDetails", "stockRequestNo");
      set(f, "stockRequestNo", db.docNo("stockrequests", "stockRequestNo", "SR"), "status", "SUBMITTED".equals(str(f, "status")) ? "SUBMITTED" : "NEW");
      return db.out("stockrequests", db.create("stockrequests", f, r), r);
    });
    s.on("PUT", "stockrequests/{id}", r -> updateSr(db, r, null));
    s.on("PUT", "stockrequests/submit/{id}", r -> updateSr(db, r, "SUBMITTED"));
    s.on("PUT", "stockrequests/cancel/{id}", r -> status(db.need("stockrequests", r.p("id")), "CANCELLED", r, "NEW", "SUBMITTED"));
  }

  static JsonObject need(JsonObject o, String what) { if (o == null) throw new Server.Fail(404, what + " not found."); return o; }

  /** Sets a status; when states are given, any other current state is refused. */
  static JsonObject status(JsonObject o, String status, Server.Req r, String... from) {
    if (from.length > 0 && !Arrays.asList(from).contains(str(o, "status"))) throw new Server.Fail(400, "Cannot change status from " + str(o, "status") + " to " + status + ".");
    set(o, "status", status, "modifiedBy", r.user(), "modifiedDate", now());
    return Server.msg("Status updated to [" + status + "]");
  }

  static JsonObject result(JsonObject o, String code, String msg) { return obj("id", str(o, "id"), "message", msg, "httpStatusCode", code); }

  /** The request body without the fields the server owns, lines given ids; at least one line. */
  static JsonObject body(Store db, Server.Req r, String lines, String... drop) {
    JsonObject f = r.b().deepCopy();
    for (String k : "createdDate createdDateText createdBy localStatus branchName modifiedDate modifiedBy debtorName".split(" ")) f.remove(k);
    for (String k : drop) f.remove(k);
    if (arr(f, lines).size() == 0) throw new Server.Fail(400, "Please add at least one item.");
    arr(f, lines).forEach(e -> { if (str(e.getAsJsonObject(), "id", ZERO).equals(ZERO)) e.getAsJsonObject().addProperty("id", db.newId()); });
    return f;
  }

  /** Over the limit when the debtor's outstanding plus its other confirmed orders plus this amount exceed its credit limit. */
  static boolean overCredit(Store db, Server.Req r, String debtorId, String exceptId, double amount) {
    JsonObject d = db.get("debtors", debtorId);
    if (isNull(d, "creditLimit") || !bool(db.get("companies", r.s.companyId), "creditCheck")) return false;
    double used = num(d, "outstanding") + db.where("salesorders", o -> debtorId.equals(str(o, "debtorId")) && !str(o, "id").equals(exceptId)
        && is(str(o, "status"), "CONFIRMED|IN PROCESS")).stream().mapToDouble(o -> num(o, "grandTotal")).sum();
    return used + amount > num(d, "creditLimit");
  }

  /** 300 when the user may approve the credit now, 350 when approval must be requested. */
  static String creditCode(Server.Req r, String feature) { return str(r.s.user.getAsJsonObject("rights"), feature, "").contains("p") ? "300" : "350"; }

  static JsonObject saveSo(Store db, Server.Req r, String id, boolean approved) {
    JsonObject old = id == null ? null : db.need("salesorders", id);
    if (old != null && !"NEW".equals(str(old, "status"))) return result(old, "400", "Sales order is " + str(old, "status") + ".");
    if (isNull(r.b(), "debtorId")) return result(old, "400", "Please select a customer.");
    if (arr(r.b(), "salesOrderProducts").size() == 0) return result(old, "400", "Please add at least one item.");
    JsonObject b = body(db, r, "salesOrderProducts", "id");
    double total = 0;
    for (JsonElement e : arr(b, "salesOrderProducts")) {
      JsonObject l = e.getAsJsonObject();
      total += num(set(l, "subtotal", num(l, "quantity") * num(l, "unitPrice")), "subtotal") + num(l, "tax");
    }
    String st = "CONFIRMED".equals(str(b, "status")) ? "CONFIRMED" : "NEW";
    if (st.equals("CONFIRMED") && !approved && overCredit(db, r, str(b, "debtorId"), id, total)) return result(old, creditCode(r, "salesorders.list"), "Customer credit limit exceeded.");
    set(b, "grandTotal", total, "status", st);
    if (old == null)   // a new order shows "<AUTONUMBER>" until the server numbers it
      b.addProperty("salesOrderNo", db.docNo("salesorders", "salesOrderNo", "SO"));
    JsonObject o = old == null ? db.create("salesorders", b, r) : db.update("salesorders", id, b, r);
    if (st.equals("CONFIRMED")) directJobs(db, o, r);
    return result(o, "200", "Sales order " + str(o, "salesOrderNo") + " saved as " + st + ".");
  }

  static JsonObject confirmSo(Store db, Server.Req r, boolean approved) {
    JsonObject o = db.need("salesorders", r.p("id"));
    if (!is(str(o, "status"), "NEW|SUBMITTED")) return result(o, "400", "Sales order is " + str(o, "status") + ".");
    if (!approved && overCredit(db, r, str(o, "debtorId"), str(o, "id"), num(o, "grandTotal"))) return result(o, creditCode(r, "salesorders.list"), "Customer credit limit exceeded.");
    status(o, "CONFIRMED", r);
    directJobs(db, o, r);
    return result(o, "200", "Sales order " + str(o, "salesOrderNo") + " confirmed.");
  }

  /** With the company's direct-job setting and the order's flag, a confirmed order raises a pending job per line. */
  static void directJobs(Store db, JsonObject so, Server.Req r) {
    if (bool(so, "isDirectProduction") && bool(db.get("companies", r.s.companyId), "setting_SalesOrder_DirectTriggerJobCreation"))
      for (JsonElement e : arr(so, "salesOrderProducts")) {
        JsonObject l = e.getAsJsonObject();
        String sfg = str(l, "semiFinishedProductId");
        db.create("jobs", obj("jobNo", db.docNo("jobs", "jobNo", "JOB"), "productId", sfg == null ? str(l, "itemId") : null, "semiFinishedProductId", sfg,
            "quantity", num(l, "quantity"), "estimatedProductionQuantity", num(l, "quantity"), "unitOfMeasurementId", str(l, "unitOfMeasurementId"), "status", 0,
            "jobDate", now(), "salesOrderId", str(so, "id"), "salesOrderNo", str(so, "salesOrderNo")), r);
      }
  }

  /** A sale line with price, names, stock in hand and the quantities on new and confirmed orders. */
  static JsonObject saleLine(Store db, JsonObject in, Server.Req r) {
    String sfg = str(in, "semiFinishedProductId"), id = sfg != null ? sfg : str(in, "itemId"), col = sfg != null ? "semifgs" : "products";
    JsonObject l = in.deepCopy(), m = db.get(col, id);
    if (m == null) return l;
    if (isNull(l, "unitOfMeasurementId")) l.add("unitOfMeasurementId", m.get("unitOfMeasurementId"));
    if (num(l, "unitPrice") == 0) l.addProperty("unitPrice", num(m, "posPrice"));
    double[] q = new double[3];
    db.where("labels", x -> id.equals(str(x, "itemId")) && "IN".equals(str(x, "status"))).forEach(x -> q[0] += num(x, "quantity"));
    for (JsonObject so : db.mine("salesorders", r)) {
      int i = is(str(so, "status"), "NEW") ? 1 : is(str(so, "status"), "CONFIRMED|IN PROCESS") ? 2 : 0;
      for (JsonElement e : arr(so, "salesOrderProducts"))
        if (i > 0 && id.equals(str(e.getAsJsonObject(), sfg != null ? "semiFinishedProductId" : "itemId"))) q[i] += num(e.getAsJsonObject(), "quantity");
    }
    return set(l, "productCode", str(m, "code"), "productName", db.nm(col, id), "itemType", sfg != null ? "SFG" : "FG", "uomName", db.nm("uoms", str(l, "unitOfMeasurementId")),
        "subtotal", num(l, "quantity") * num(l, "unitPrice"), "invBalance", q[0], "invUomId", str(m, "unitOfMeasurementId"), "invUomName", db.nm("uoms", str(m, "unitOfMeasurementId")),
        "totalNewSalesOrderQuantity", q[1], "totalConfirmedSalesOrderQuantity", q[2]);
  }

  /** D.O. approval (CONFIRMED -> APPROVED) or quick-mode shipping (W.I.P -> SHIPPED, needs a driver), with the credit rule. */
  static JsonObject moveDo(Store db, Server.Req r, boolean approved, String to, String from) {
    JsonObject d = db.need("deliveryorders", r.p("id"));
    if (!from.equals(str(d, "status"))) return result(d, "400", "Delivery order is " + str(d, "status") + ".");
    if (to.equals("SHIPPED") && isNull(d, "driverUserId")) return result(d, "400", "Please assign a driver.");
    double value = 0;
    for (JsonElement e : arr(d, "deliveryOrderProducts"))
      value += num(e.getAsJsonObject(), "quantity") * num(db.get(isNull(e.getAsJsonObject(), "productId") ? "semifgs" : "products",
          str(e.getAsJsonObject(), "productId", str(e.getAsJsonObject(), "semiFinishedProductId"))), "posPrice");
    String soId = str(db.find("salesorders", "salesOrderNo", str(d, "salesOrderNo")), "id");   // its own order is not counted twice
    // over the limit, whoever may approve sales orders approves the credit now (300); anyone else asks for it (350)
    if (!approved && !isNull(d, "debtorId") && overCredit(db, r, str(d, "debtorId"), soId, value)) return result(d, creditCode(r, "salesorders.list"), "Customer credit limit exceeded.");
    status(d, to, r);
    if (to.equals("APPROVED")) set(d, "approvedBy", r.user(), "approvedDate", now());
    return result(d, "200", "Delivery order " + str(d, "deliveryOrderNo") + " updated to [" + to + "]");
  }

  static JsonObject open(JsonObject g) {
    if (!"OPEN".equals(str(g, "status"))) throw new Server.Fail(400, "GRN " + str(g, "receivingNo") + " is " + str(g, "status") + ".");
    return g;
  }

  static JsonObject grn(Store db, JsonObject po, String supplierDoNo, String status, Server.Req r) {
    return db.create("receivings", obj("receivingNo", db.docNo("receivings", "receivingNo", "GRN"), "purchaseOrderId", str(po, "id"), "purchaseOrderNo", str(po, "purchaseOrderNo"),
        "supplierId", str(po, "supplierId"), "supplierDoNo", supplierDoNo, "status", status, "itemList", new JsonArray()), r);
  }

  /** Adds a received line to a GRN and to its PO item's fulfilled quantity. */
  static JsonObject grnLine(Store db, JsonObject g, JsonObject in) {
    String kind = db.get("items", str(in, "itemId")) != null ? "item" : db.get("products", str(in, "itemId")) != null ? "product" : "semifg";   // a delivery order's lines are FG or semi-FG
    JsonObject it = db.need(StockRoutes.kind(kind)[2], str(in, "itemId")), l = pick(new JsonObject(), in, "purchaseOrderItemId batchNo temperature remarks photoAttachment");
    String uom = str(in, "unitOfMeasurementId", str(it, "unitOfMeasurementId")), id = db.newId();
    set(pick(l, it, "itemId=id code"), "description", str(it, "name", str(it, "description")), "kind", kind, "id", id, "receivingItemId", id, "quantity", num(in, "quantity"), "uomId", uom, "uomName", db.nm("uoms", uom), "noOfLabel", "1",
        "expiryDate", "1900-01-01".equals(str(in, "expiryDate")) ? null : str(in, "expiryDate"), "labelPrintOption", false, "isRejected", bool(in, "isRejected"),
        "rejectRemark", str(in, "rejectRemark", ""), "isPrinted", false);
    arr(g, "itemList").add(l);
    fulfil(db, g, l, 1);
    return l;
  }

  static void fulfil(Store db, JsonObject g, JsonObject l, int sign) {
    JsonObject po = db.get("purchaseorders", str(g, "purchaseOrderId"));
    if (po == null || bool(l, "isRejected")) return;
    JsonObject pi = StockRoutes.line(arr(po, "purchaseOrderItems"), str(l, "purchaseOrderItemId", ""));
    if (pi == null) pi = StockRoutes.line(arr(po, "purchaseOrderItems"), str(l, "itemId"));
    if (pi != null) pi.addProperty("quantityFulfilled", num(pi, "quantityFulfilled") + sign * num(l, "quantity"));
  }

  static JsonObject labelOf(JsonObject g, JsonObject l) { return obj("grnId", str(g, "id"), "batchNo", str(l, "batchNo"), "expiryDate", str(l, "expiryDate")); }

  /** Quick mode / durian collection: one weighed piece becomes a GRN line with its own label; answers all the lines. */
  static JsonObject collect(Store db, JsonObject g, Server.Req r, boolean accept) {
    JsonObject l = grnLine(db, g, obj("itemId", r.s("itemId"), "quantity", num(r.b(), "quantity"), "unitOfMeasurementId", r.s("unitOfMeasurementId"), "isRejected", !accept));
    JsonObject lab = StockRoutes.newLabels(db, "item", str(l, "itemId"), 1, num(l, "quantity"), str(l, "uomId"), labelOf(g, l), r).get(0);
    if (!str(r.b(), "labelSerialNo", "").isEmpty() && db.find("labels", "serialNo", r.s("labelSerialNo")) == null) lab.addProperty("serialNo", r.s("labelSerialNo"));
    set(l, "serialNo", str(lab, "serialNo"), "isPrinted", true);
    return obj("serialNo", str(lab, "serialNo"), "grnItems", durianItems(db, g));
  }

  static JsonArray durianItems(Store db, JsonObject g) {
    JsonArray a = new JsonArray();
    for (JsonElement e : arr(g, "itemList")) a.add(pick(new JsonObject(), e.getAsJsonObject(), "id itemId isRejected rejectRemark serialNo quantity uomName itemName=description"));
    return a;
  }

  static JsonObject updateSr(Store db, Server.Req r, String st) {
    JsonObject o = db.need("stockrequests", r.p("id"));
    if (!"NEW".equals(str(o, "status"))) throw new Server.Fail(400, "Stock request is " + str(o, "status") + ".");
    JsonObject f = body(db, r, "stockRequestDetails", "stockRequestNo");
    db.update("stockrequests", r.p("id"), set(f, "status", st != null ? st : "SUBMITTED".equals(str(f, "status")) ? "SUBMITTED" : "NEW"), r);
    return Server.msg("Stock request " + str(o, "stockRequestNo") + " saved.");
  }
}
