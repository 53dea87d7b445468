/* Stand-in backend (a stub): assets (media, schedules, warranty, QR quick create), service cases, work orders with
 * processes and time logs, IoT gateways/sensors/GPS (readings computed from seeded base values), robot kiosks and the SAP C4C
 * ticket service (at /sap/, the setting sapServiceURL) and Google's Roads snapToRoads (at /roads/, the setting roadsApiURL). */
package stubs.server;

import static stubs.server.Store.*;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.util.*;

class AssetRoutes {
  static void register(Server s) {
    Store db = s.db;
    String A = "assets", C = "servicecases", W = "serviceworks";
    // ---- assets -------------------------------------------------------------------------------
    db.view(A, (o, r) -> {
      JsonArray sops = new JsonArray();
      strings(o, "sopIds").forEach(id -> { if (db.get("sops", id) != null) sops.add(db.out("sops", db.get("sops", id), r)); });
      set(o, "assetMedias", db.all("assetmedias", r, m -> str(o, "id").equals(str(m, "assetId"))), "maintenanceSchedules", db.all("schedules", r, m -> str(o, "id").equals(str(m, "assetId"))),
          "sops", sops, "technicalDocuments", arr(o, "technicalDocuments"), "warrantyFromText", dateText(str(o, "warrantyFrom")), "warrantyToText", dateText(str(o, "warrantyTo")));
    });
    s.on("GET", "assets/list", r -> db.outAll(A, db.mine(A, r), r));
    s.one("assets/{id}", A);
    s.on("GET", "assets/image/{id}", r -> db.all("assetmedias", r, m -> r.p("id").equals(str(m, "assetId"))));
    s.on("PUT", "assets/image/{id}", r -> db.create("assetmedias", obj("assetId", str(db.need(A, r.p("id")), "id"), "mediaFile", r.s("imageLocation")), r));
    s.del("assets/image/{id}", "assetmedias");
    s.on("GET", "assets/view/{qr}", r -> {   // 409 with the asset when registered, else the warranty record behind the QR
      if (db.find(A, "qrCode", r.p("qr")) != null) throw new Server.Fail(409, db.out(A, db.find(A, "qrCode", r.p("qr")), r));
      return OrderRoutes.need(db.find("assetwarranties", "qrCode", r.p("qr")), "Asset QR " + r.p("qr"));
    });
    s.on("GET", "companies/warranty/{supplierQr}/{assetQr}", r -> pick(OrderRoutes.need(db.find("companywarranties", "qrCode", r.p("supplierQr")), "Supplier QR").deepCopy(),
        OrderRoutes.need(db.find("assetwarranties", "qrCode", r.p("assetQr")), "Asset QR"), "invoiceNo warrantyFrom warrantyTo"));
    s.on("POST", "assets/quickcreate/{assetQr}/{supplierQr}", r -> {
      if (db.find(A, "qrCode", r.p("assetQr")) != null) throw new Server.Fail(409, "Asset has been registered.");
      JsonObject w = OrderRoutes.need(db.find("assetwarranties", "qrCode", r.p("assetQr")), "Asset QR"), c = OrderRoutes.need(db.find("companywarranties", "qrCode", r.p("supplierQr")), "Supplier QR");
      JsonObject a = db.create(A, pick(obj("qrCode", r.p("assetQr"), "code", db.docNo(A, "code", "AST"), "type", "EQUIPMENT", "status", "ACTIVE", "supplierName", str(c, "name")),
          w, "warrantyId=id name description serialNo invoiceNo warrantyFrom warrantyTo").deepCopy(), r);
      a.add("supplierId", c.get("supplierId"));
      db.create("warrantysubs", pick(obj("assetId", str(a, "id"), "isLock", false), w, "warrantyId=id sellerInvoiceNo=invoiceNo sellerWarrantyFrom=warrantyFrom sellerWarrantyTo=warrantyTo"), r);
      return Server.msg("Asset " + str(a, "code") + " created.");
    });
    db.view("schedules", (o, r) -> {   // Active until the date passes, then Overdue by whole days
      JsonObject a = db.get(A, str(o, "assetId"));
      long days = Duration.between(JobRoutes.time(str(o, "scheduleDate")), LocalDateTime.now()).toDays();
      set(pick(o, a, "assetName=name serialNo supplierName"), "branchName", db.nm("branches", str(a, "branchId")), "overDueDay", (int) Math.max(0, days));
      if (!"Completed".equalsIgnoreCase(str(o, "status"))) o.addProperty("status", days > 0 ? "Overdue" : "Active");
    });
    s.on("GET", "assetmaintenanceschedules/list/{assetId}", r -> db.all("schedules", r, m -> r.p("assetId").equals(str(m, "assetId"))));
    s.on("GET", "assetmaintenanceschedules/list/status/{status}", r -> {
      JsonArray a = new JsonArray();
      db.outAll("schedules", db.mine("schedules", r), r).forEach(e -> { if (r.p("status").equalsIgnoreCase(str(e.getAsJsonObject(), "status"))) a.add(e); });
      return a;
    });
    s.one("assetmaintenanceschedules/{id}", "schedules");
    s.on("POST", "assetmaintenanceschedules/{assetId}", r -> db.create("schedules", merge(obj("assetId", str(db.need(A, r.p("assetId")), "id")), r.b()), r));
    s.on("PUT", "assetmaintenanceschedules/{id}", r -> db.update("schedules", r.p("id"), r.b(), r));
    s.del("assetmaintenanceschedules/{id}", "schedules");
    s.on("GET", "services/warrantysubs/assetid/{assetId}", r -> {
      JsonObject w = db.find("warrantysubs", "assetId", r.p("assetId"));
      if (w == null) w = db.create("warrantysubs", obj("assetId", str(db.need(A, r.p("assetId")), "id"), "isLock", false), r);
      JsonObject o = set(db.out("warrantysubs", w, r), "isLock", bool(w, "isLock"));
      for (String k : "buyerWarrantyLengthYear buyerWarrantyLengthMonth sellerWarrantyLengthYear sellerWarrantyLengthMonth".split(" ")) o.addProperty(k, (int) num(w, k));
      return o;
    });
    s.on("PUT", "services/warrantysubs/{id}", r -> {
      if (bool(db.need("warrantysubs", r.p("id")), "isLock")) throw new Server.Fail(400, "Warranty is locked.");
      return db.update("warrantysubs", r.p("id"), r.b(), r);
    });

    // ---- service cases: New -> Assigned -> Closed | Converted (to a work order) ---------------
    db.view(C, (o, r) -> {
      JsonObject a = db.get(A, str(o, "assetId"));
      set(pick(o, a, "assetName=name assetDesc=description assetSerialNo=serialNo assetCode=code invoiceNo"), "branchName", str(o, "branchName", db.nm("branches", str(a, "branchId"))),
          "customerServiceUser", str(db.get("users", str(o, "customerServiceUserId")), "userName", ""), "code", str(o, "caseNo"), "name", str(a, "name", ""),
          "caseDate", dateText(str(o, "createdDate")));
      arr(o, "asServiceCaseMedias").forEach(e -> media(s, e.getAsJsonObject(), r));
    });
    s.on("GET", "servicecases/list/{f}", r -> {   // open / closed / converted, or else the cases of one asset
      String f = r.p("f").toLowerCase();
      return db.all(C, r, o -> f.matches("open|closed|converted") ? mine(o, r) && is(str(o, "status").toLowerCase(), f.equals("open") ? "new|assigned" : f) : f.equals(str(o, "assetId")));
    });
    s.on("GET", "servicecases/casemanagement/{f}", r -> db.all(C, r, o -> mine(o, r) && is(str(o, "status"), Map.of("unassigned", "New", "closed", "Closed").getOrDefault(r.p("f").toLowerCase(), "New|Assigned"))));
    s.one("servicecases/{id}", C);
    s.on("PUT", "servicecases/closecase/{id}", r -> OrderRoutes.status(db.need(C, r.p("id")), "Closed", r, "New", "Assigned"));
    s.on("PUT", "servicecases/casemanagement/{id}/assign/{userId}", r -> OrderRoutes.status(set(db.need(C, r.p("id")), "customerServiceUserId", str(db.need("users", r.p("userId")), "id")), "Assigned", r, "New", "Assigned"));
    s.on("GET", "users/list/customerservices", r -> {   // officers of the caller's company with their open (assigned) cases
      JsonArray a = new JsonArray();
      for (JsonObject u : db.where("users", u -> bool(u, "isCustomerService") && (r.s == null || strings(u, "companyIds").contains(r.s.companyId)))) {
        String[] n = str(u, "userName", "").split(" ", 2);
        a.add(obj("id", str(u, "id"), "loginId", str(u, "loginId"), "email", str(u, "email"), "firstName", n[0], "lastName", n.length > 1 ? n[1] : "", "active", true,
            "caseOnHandCount", db.where(C, c -> str(u, "id").equals(str(c, "customerServiceUserId")) && "Assigned".equals(str(c, "status"))).size()));
      }
      return a;
    });
    s.on("POST", "servicecases", r -> {
      JsonObject b = r.b().deepCopy(), a = db.need(A, str(b, "assetId"));
      arr(b, "asServiceCaseMedias").forEach(e -> e.getAsJsonObject().addProperty("id", db.newId()));
      return db.out(C, db.create(C, set(b, "caseNo", db.docNo(C, "caseNo", "CS"), "status", "New", "supplierId", str(b, "supplierId", str(a, "supplierId"))), r), r);
    });
    db.view("notes", (o, r) -> o.addProperty("isMine", r != null && r.user().equals(str(o, "createdBy"))));
    s.on("GET", "servicecasenotes/list/{id}", r -> db.all("notes", r, n -> r.p("id").equals(str(n, "caseId"))));
    s.on("POST", "servicecasenotes", r -> db.create("notes", pick(obj("caseId", str(db.need(C, r.s("caseId")), "id")), r.b(), "remarks"), r));
    s.on("PUT", "serviceworks/convertfromcase/{id}", r -> {
      JsonObject c = db.need(C, r.p("id")), a = db.get(A, str(c, "assetId"));
      OrderRoutes.status(c, "Converted", r, "New", "Assigned");
      JsonObject w = db.create(W, pick(obj("workNo", db.docNo(W, "workNo", "WO"), "workDate", now(), "status", "OPEN", "caseId", str(c, "id"), "debtorName", str(c, "debtorName", ""),
          "serviceName", str(c, "caseType")), a == null ? new JsonObject() : a, "equipmentName=name eqDescription=description eqBrand=brand eqModel=model warrantyNo=warrantyId warrantySerialNo=serialNo"), r);
      for (String p : new String[]{"Inspection", "Repair", "Testing"}) db.create("processes", obj("workId", str(w, "id"), "processName", p), r);
      c.addProperty("workId", str(w, "id"));
      return Server.msg("Work order " + str(w, "workNo") + " created.");
    });

    // ---- work orders: OPEN -> IN PROGRESS once work starts; a time log per user and process -----
    db.view(W, (o, r) -> set(o, "workDateText", dateText(str(o, "workDate")), "eqModel", str(o, "eqModel", "")));
    s.on("GET", "serviceworks/list/open", r -> db.all(W, r, o -> mine(o, r) && !"COMPLETED".equals(str(o, "status"))));
    s.one("serviceworks/{id}", W);
    db.view("processes", (o, r) -> {
      JsonArray techs = new JsonArray(), open = new JsonArray();
      Set<String> names = new LinkedHashSet<>(strings(o, "technicians"));
      for (JsonObject t : db.where("timelogs", t -> str(o, "id").equals(str(t, "processId")))) {
        names.add(str(t, "username"));
        if (isNull(t, "endTime")) open.add(obj("username", str(t, "username"), "startTimeText", str(t, "startTime").replace('T', ' ')));
      }
      names.forEach(n -> techs.add(obj("username", n)));
      set(o, "technicians", techs, "timeLogs", open);
    });
    s.on("GET", "serviceworkprocesses/list/{workId}", r -> db.all("processes", r, p -> r.p("workId").equals(str(p, "workId"))));
    s.on("GET", "serviceworkprocesses/list/workinprogress/{workId}", r -> db.all("processes", r, p -> r.p("workId").equals(str(p, "workId")) && openLog(db, str(p, "id"), r) != null));
    s.on("GET", "serviceworktimelogs/workinprogress/{workId}", r -> {   // non-200 when the user has no open log
      for (JsonObject p : db.where("processes", p -> r.p("workId").equals(str(p, "workId")))) {
        JsonObject t = openLog(db, str(p, "id"), r);
        if (t != null) return obj("processName", str(p, "processName"), "username", str(t, "username"), "startTimeText", str(t, "startTime").replace('T', ' '),
            "startTimeLapsed", Duration.between(JobRoutes.time(str(t, "startTime")), LocalDateTime.now()).toMillis());
      }
      throw new Server.Fail(404, "No work in progress.");
    });
    s.on("POST", "serviceworktimelogs/startwork/{processId}", r -> {
      JsonObject p = db.need("processes", r.p("processId")), w = db.need(W, str(p, "workId"));
      for (JsonObject x : db.where("processes", x -> str(p, "workId").equals(str(x, "workId"))))
        if (openLog(db, str(x, "id"), r) != null) throw new Server.Fail(400, "You are already working on " + str(x, "processName") + ".");
      if ("OPEN".equals(str(w, "status"))) w.addProperty("status", "IN PROGRESS");
      return db.create("timelogs", obj("processId", str(p, "id"), "workId", str(p, "workId"), "username", r.user(), "startTime", now()), r);
    });
    s.on("POST", "serviceworktimelogs/stopwork/{processId}", r -> {
      JsonObject t = openLog(db, r.p("processId"), r);
      if (t == null) throw new Server.Fail(400, "No work in progress on this process.");
      return set(t, "endTime", now(), "remarks", r.s("remarks"));
    });
    s.on("GET", "serviceworktimelogs/list/summary/{workId}", r -> {
      JsonArray out = new JsonArray();
      for (JsonObject p : db.where("processes", p -> r.p("workId").equals(str(p, "workId")))) {
        JsonArray techs = new JsonArray();
        long total = 0;
        for (JsonObject t : db.where("timelogs", t -> str(p, "id").equals(str(t, "processId")))) {
          long min = Duration.between(JobRoutes.time(str(t, "startTime")), JobRoutes.time(str(t, "endTime", now()))).toMinutes();
          total += min;
          techs.add(obj("username", str(t, "username"), "startTime", str(t, "startTime").replace('T', ' '), "endTime", str(t, "endTime", "").replace('T', ' '), "totalHour", min / 60, "totalMinute", min % 60));
        }
        out.add(obj("processName", str(p, "processName"), "totalHour", total / 60, "totalMinute", total % 60, "technicians", techs));
      }
      return out;
    });
    s.on("GET", "serviceworknotelogs/list/{id}", r -> db.all("notes", r, n -> r.p("id").equals(str(n, "workId"))));
    s.on("POST", "serviceworknotelogs", r -> db.create("notes", pick(obj("workId", str(db.need(W, r.s("workId")), "id")), RecipeRoutes.need(r.b(), "remarks"), "remarks"), r));
    db.view("workmedias", (o, r) -> media(s, o, r));
    s.on("GET", "serviceworkmedias/list/{id}", r -> db.all("workmedias", r, m -> r.p("id").equals(str(m, "workId"))));
    s.on("POST", "serviceworkmedias", r -> { db.need(W, r.s("workId")); return RecipeRoutes.sas("id", db.create("workmedias", r.b(), r)); });

    // ---- IoT: readings every 30 min and GPS every 10 min over the last day, from seeded base values / routes
    db.view("gateways", (o, r) -> o.add("sensors", db.all("sensors", r, x -> str(o, "id").equals(str(x, "gatewayId")))));
    s.on("GET", "iothub/list/gateways", r -> db.all("gateways", r, g -> !bool(g, "isVehicle") && here(g, r)));
    s.on("GET", "iothub/list/vehiclegateways", r -> db.all("gateways", r, g -> bool(g, "isVehicle") && here(g, r)));
    s.on("GET", "iothub/readingbygateway/{gatewayId}/{hours}", r -> {
      JsonArray a = new JsonArray();
      for (JsonObject x : db.where("sensors", x -> r.p("gatewayId").equals(str(x, "gatewayId")))) {
        JsonObject o = db.out("sensors", x, r), t = o.getAsJsonObject("tempThreshold"), h = o.getAsJsonObject("humiThreshold"), v = null;
        JsonArray rd = new JsonArray();
        for (int i = 2 * Integer.parseInt(r.p("hours")); i >= 0; i--) {
          LocalDateTime at = LocalDateTime.now().withSecond(0).minusMinutes(30L * i);
          rd.add(v = obj("timestamp", fmt(at), "temperature", Math.round(10 * (num(x, "baseTemperature") + 1.5 * Math.sin(i / 4.0))) / 10.0, "humidity",
              num(x, "baseHumidity") > 0 ? Math.round(10 * (num(x, "baseHumidity") + 5 * Math.cos(i / 5.0))) / 10.0 : 0, "createdDateText", fmt(at).substring(11, 16),
              "symbol", "C", "symbolText", "Celsius"));
        }
        a.add(set(o, "readings", rd, "toAlertTemp", out(v, "temperature", t), "toAlertHumi", num(v, "humidity") > 0 && out(v, "humidity", h)));
      }
      return a;
    });
    s.on("POST", "iotgpsreadings/list/lastknown", r -> {
      JsonArray a = new JsonArray();
      db.where("gateways", g -> bool(g, "isVehicle") && here(g, r)).forEach(g -> a.add(gps(g, 0)));
      return a;
    });
    s.on("POST", "iotgpsreadings/list/byhour/{gatewayId}/{hours}", r -> {
      JsonArray a = new JsonArray();
      for (int i = 6 * Integer.parseInt(r.p("hours")); i >= 0; i--) a.add(gps(db.need("gateways", r.p("gatewayId")), i));
      return obj("gwReadings", a);
    });

    // ---- robot kiosk: orderStatus 0 new, 1 making, 2 done, 9 cancelled -------------------------
    s.on("GET", "kiosks/list", r -> db.all("kiosks", r, k -> here(k, r)));
    s.on("GET", "kioskorders/list/open/{kioskId}", r -> db.all("kioskorders", r, o -> r.p("kioskId").equals(str(o, "kioskId")) && num(o, "orderStatus") < 2));
    s.on("PUT", "kioskorders/ordercancel/{id}", r -> kiosk(db.need("kioskorders", r.p("id")), 9));
    s.on("PUT", "kioskorders/orderrestart/{id}", r -> kiosk(db.need("kioskorders", r.p("id")), 0));
    s.on("POST", "kioskorders/mobileorder/{drink}", r -> {
      JsonObject m = OrderRoutes.need(db.find("kioskmenu", "code", r.p("drink")), "Drink " + r.p("drink")), k = db.where("kiosks", x -> here(x, r)).stream().findFirst().orElse(null);
      JsonArray p = new JsonArray();
      p.add(obj("id", db.newId(), "prodId", (int) num(m, "prodId"), "prodName", str(m, "name"), "prodSize", 1, "prodIng", 0, "prodQty", 1));
      return db.create("kioskorders", obj("kioskId", str(OrderRoutes.need(k, "Kiosk"), "id"), "receiptNo", db.docNo("kioskorders", "receiptNo", "K"), "location", "MOBILE", "orderStatus", 0,
          "robotStatus", 0, "products", p), r);
    });
  }

  static final Map<String, String> sapTokens = new HashMap<>();   // session cookie -> CSRF token

  /** SAP C4C at /sap/{tenant}/c4c/odata/v1/c4codata/[entity]: the tenant is the company with that sapC4C_TenantId, Basic auth its
   * sapC4C_Username:sapC4C_Password. A GET with X-CSRF-Token: Fetch hands out a token bound to a session cookie; a POST of
   * ServiceRequestCollection with both stores the ticket in saptickets and answers 201 {"d":{"results":{"ID":...}}}. */
  static void sap(Server s, HttpExchange ex, String m, String raw, byte[] in) throws IOException {
    String[] p = raw.split("/");
    Headers h = ex.getRequestHeaders(), out = ex.getResponseHeaders();
    JsonObject c = s.db.find("companies", "sapC4C_TenantId", p[2]), b = null;
    String auth = c == null ? "" : "Basic " + Base64.getEncoder().encodeToString((str(c, "sapC4C_Username") + ":" + str(c, "sapC4C_Password")).getBytes(StandardCharsets.UTF_8));
    String sid = Optional.ofNullable(h.getFirst("Cookie")).orElse("").replaceAll(".*SAP_SESSIONID=([^;]*).*", "$1"), entity = p.length > 7 ? p[7] : "";
    // Any request not matched below stays 403, including a GET of an entity set or a GET without
    // the Fetch header, whereas the real C4C OData service answers an authorised read with the
    // collection's entries.
    int code = 403;
    if (!raw.matches("(?i)/sap/[^/]+/c4c/odata/v1/c4codata/\\w*")) code = 404;
    else if (!auth.equals(h.getFirst("Authorization"))) code = 401;
    else if (m.equals("GET") && entity.isEmpty() && "Fetch".equalsIgnoreCase(h.getFirst("X-CSRF-Token"))) {
      String id = s.db.newId(), tok = s.db.newId();
      sapTokens.put(id, tok);
      out.set("X-CSRF-Token", tok);
      out.add("Set-Cookie", "SAP_SESSIONID=" + id + "; Path=/");
      JsonArray sets = new JsonArray();
      sets.add("ServiceRequestCollection");
      b = obj("d", obj("EntitySets", sets));
      code = 200;
    } else if (m.equals("POST") && entity.equals("ServiceRequestCollection") && h.getFirst("X-CSRF-Token") != null && h.getFirst("X-CSRF-Token").equals(sapTokens.get(sid))) {
      JsonObject t = s.db.create("saptickets", set(Server.parseBody(h.getFirst("Content-Type"), in).getAsJsonObject(), "ID", s.db.docNo("saptickets", "ID", ""), "companyId", str(c, "id")), null);
      b = obj("d", obj("results", obj("ID", str(t, "ID"))));
      code = 201;
    }
    if (code != 200 && code != 201) b = obj("error", obj("code", String.valueOf(code), "message", obj("lang", "en", "value", code == 403 ? "CSRF token validation failed" : code == 401 ? "Unauthorized" : "Not found")));
    byte[] o = b.toString().getBytes(StandardCharsets.UTF_8);
    out.set("Content-Type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(code, o.length);
    ex.getResponseBody().write(o);
    ex.close();
  }

  /** Google's Roads API: GET /roads/v1/snapToRoads?path=lat,lng|lat,lng...; with no road data each given point is its own
   * snapped point, with its originalIndex. */
  static JsonObject roads(String raw, String query) {
    if (!raw.equalsIgnoreCase("/roads/v1/snapToRoads")) throw new Server.Fail(404, "Not found: " + raw);
    JsonArray a = new JsonArray();
    // Only path is read; a key or interpolate parameter is ignored, and there is no cap on the
    // number of points, whereas Google's Roads API requires a key, adds points between those given
    // when interpolate is true, and rejects a path of more than 100 points.
    String[] path = str(Server.parseBody(null, String.valueOf(query).getBytes(StandardCharsets.ISO_8859_1)).getAsJsonObject(), "path", "").split("\\|");
    for (int i = 0; i < path.length; i++) {
      String[] p = path[i].split(",");
      // No placeId is given here, unlike Google's Roads API, which includes one in each snapped
      // point.
      a.add(obj("location", obj("latitude", Double.parseDouble(p[0]), "longitude", Double.parseDouble(p[1])), "originalIndex", i));
    }
    return obj("snappedPoints", a);
  }

  /** Video rows play from the media store once uploaded, with the seeded poster as their picture. */
  static JsonObject media(Server s, JsonObject m, Server.Req r) {
    boolean video = str(m, "mediaType", "").startsWith("video"), up = s.blobs.containsKey(str(m, "mediaFile", ""));
    return set(m, "isVimeoConverted", String.valueOf(!video || up), "vimeoVideoUrl", video && up ? r.base() + "/blob/" + str(m, "mediaFile") : "",
        "vimeoPictureUrl", video && up ? r.base() + "/blob/video-poster.png" : "", "createdBy", str(m, "createdBy", ""));
  }

  static boolean out(JsonObject v, String k, JsonObject range) { return range != null && (num(v, k) < num(range, "valueStart") || num(v, k) > num(range, "valueEnd")); }

  static JsonObject openLog(Store db, String processId, Server.Req r) {
    return db.where("timelogs", t -> processId.equals(str(t, "processId")) && isNull(t, "endTime") && r.user().equals(str(t, "username"))).stream().findFirst().orElse(null);
  }

  /** The vehicle's reading i*10 minutes ago, walking its seeded route. */
  static JsonObject gps(JsonObject g, int i) {
    JsonArray pts = arr(g, "route"), p = pts.get(i % pts.size()).getAsJsonArray();
    return obj("timestamp", fmt(LocalDateTime.now().withSecond(0).minusMinutes(10L * i)), "description", str(g, "description"), "gpsLat", p.get(0).getAsString(),
        "gpsLng", p.get(1).getAsString(), "speedKph", 40 + (i % 5) * 5, "temperature", num(g, "baseTemperature"), "temperatureF", num(g, "baseTemperature") * 9 / 5 + 32, "humidity", -1);
  }

  static JsonObject kiosk(JsonObject o, int st) {
    if (num(o, "orderStatus") >= 2) throw new Server.Fail(400, "Order " + str(o, "receiptNo") + " is already finished.");
    return set(o, "orderStatus", st, "robotStatus", 0);
  }
}
