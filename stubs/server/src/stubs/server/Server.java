/* Stand-in backend (a stub, not the app's real service): HTTP server on 127.0.0.1, route table, lenient body
 * parsing, token auth, JSON errors and the media store served at /media/<path> and /blob/<path>; also SAP C4C at
 * /sap/ and Google's road snapping at /roads/ (AssetRoutes).
 * Run alone: java stubs.server.Server [port] (default 18080); tests: new Server().start(18080) ... stop(). */
package stubs.server;

import com.google.gson.*;
import com.google.gson.stream.JsonReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class Server {
  public interface H { Object handle(Req r) throws Exception; }

  /** Answered as a non-200 with {"message": ...}, or with the given body. */
  public static class Fail extends RuntimeException {
    final int code;
    JsonElement body;
    public Fail(int code, String msg) { super(msg); this.code = code; }
    public Fail(int code, JsonElement body) { this(code, "failed"); this.body = body; }
  }

  /** A sign-in: the token from users/authenticateAppV2, the user record, the branch from users/loginbranch. */
  public static class Session { public String token, companyId, branchId; public JsonObject user; }

  record Route(String method, String[] segs, boolean auth, H h) { }

  /** One request: path params, body (form fields become a JsonObject of strings), session. */
  public static class Req {
    public String host;
    public final Map<String, String> p = new HashMap<>();
    public JsonElement body = new JsonObject();
    public Session s;
    public String p(String k) { return p.get(k); }
    public JsonObject b() { return body.isJsonObject() ? body.getAsJsonObject() : new JsonObject(); }
    public String s(String k) { return Store.str(b(), k); }
    public String user() { return s == null ? "system" : Store.str(s.user, "userName"); }
    public String base() { return "http://" + host; }
  }

  public final Store db = new Store(this);
  final List<Route> routes = new ArrayList<>();
  final Map<String, Session> sessions = new ConcurrentHashMap<>();
  public final Map<String, byte[]> blobs = new ConcurrentHashMap<>();
  private HttpServer http;
  private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

  public Server() { this(Paths.get(System.getProperty("stubs.seed", "stubs/server/seed.json"))); }

  public Server(Path seed) {
    db.load(seed);
    CoreRoutes.register(this);
    RecipeRoutes.register(this, "recipe");
    RecipeRoutes.register(this, "sop");
    StockRoutes.register(this);
    OrderRoutes.register(this);
    JobRoutes.register(this);
    AssetRoutes.register(this);
    CombiRoutes.register(this);
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
    new Server().start(port);
    System.out.println("stand-in backend on http://127.0.0.1:" + port + "/api/");
  }

  public Server start(int port) throws IOException {
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
    http.createContext("/", this::serve);
    http.start();
    return this;
  }

  public void stop() { if (http != null) http.stop(0); http = null; }

  /** Registers a route; {name} segments are parameters, the others match ignoring case. */
  public void on(String method, String pattern, H h) { on(method, pattern, true, h); }

  public void on(String method, String pattern, boolean auth, H h) { routes.add(new Route(method, split(pattern), auth, h)); }

  /** GET of one record of col by the {id} in the path. */
  public void one(String path, String col) { on("GET", path, r -> db.one(col, r)); }

  public void del(String path, String col) { on("DELETE", path, r -> { db.delete(col, r.p("id")); return null; }); }

  /** Signs a user in without HTTP (for tests); the same session users/authenticateAppV2 makes. */
  public Session login(JsonObject user) {
    Session s = new Session();
    s.token = UUID.randomUUID().toString().replace("-", "");
    s.user = user;
    sessions.put(s.token, s);
    return s;
  }

  static String[] split(String path) { return Arrays.stream(path.split("/")).filter(x -> !x.isEmpty()).toArray(String[]::new); }

  private void serve(HttpExchange ex) throws IOException {
    int code = 200;
    Object out;
    String raw = ex.getRequestURI().getRawPath(), low = raw.toLowerCase();
    try {
      byte[] in = ex.getRequestBody().readAllBytes();
      String m = ex.getRequestMethod().toUpperCase();
      if (low.startsWith("/media/") || low.startsWith("/blob/")) { media(ex, m, raw.substring(raw.indexOf('/', 1) + 1), in); return; }
      if (low.startsWith("/sap/")) { synchronized (db) { AssetRoutes.sap(this, ex, m, raw, in); } return; }
      if (low.startsWith("/roads/")) out = AssetRoutes.roads(raw, ex.getRequestURI().getRawQuery());
      else if (!low.startsWith("/api")) throw new Fail(404, "Not found: " + raw);
      else synchronized (db) { out = dispatch(ex, m, raw.substring(4), in); }
    } catch (Fail f) {
      code = f.code; out = f.body != null ? f.body : msg(f.getMessage());
    } catch (Exception e) {
      code = 500; out = msg(e.toString());
    }
    byte[] b = (out instanceof String ? (String) out : gson.toJson(out instanceof JsonElement ? out : gson.toJsonTree(out))).getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(code, b.length);
    ex.getResponseBody().write(b);
    ex.close();
  }

  private Object dispatch(HttpExchange ex, String m, String path, byte[] in) throws Exception {
    String[] segs = split(path);
    Route best = null;
    int bestScore = -1;
    for (Route r : routes) {   // the match with most literal segments wins; of equal ones, the last added
      if (!r.method.equals(m) || r.segs.length != segs.length) continue;
      int score = 0;
      for (int i = 0; i < segs.length && score >= 0; i++)
        if (!r.segs[i].startsWith("{")) score = r.segs[i].equalsIgnoreCase(segs[i]) ? score + 1 : -1;
      if (score >= bestScore && score >= 0) { best = r; bestScore = score; }
    }
    if (best == null) throw new Fail(404, "No route for " + m + " " + path);
    Req q = new Req();
    q.host = Optional.ofNullable(ex.getRequestHeaders().getFirst("Host")).orElse("127.0.0.1");
    for (int i = 0; i < segs.length; i++)
      if (best.segs[i].startsWith("{")) q.p.put(best.segs[i].substring(1, best.segs[i].length() - 1), URLDecoder.decode(segs[i], StandardCharsets.UTF_8));
    String auth = ex.getRequestHeaders().getFirst("Authorization");
    if (auth != null && auth.toLowerCase().startsWith("basic ")) q.s = sessions.get(auth.substring(6).trim());
    if (best.auth && q.s == null) throw new Fail(401, "Authorization has been denied for this request.");
    q.body = parseBody(ex.getRequestHeaders().getFirst("Content-Type"), in);
    Object r = best.h.handle(q);
    return r == null ? msg("OK") : r;
  }

  static JsonObject msg(String m) { return Store.obj("message", m); }

  /** JSON (lenient: unquoted keys, single quotes, trailing commas) when it starts with { or [, else a form; in the
   * request's charset or else ISO-8859-1 (the default of Apache's UrlEncodedFormEntity and StringEntity). */
  static JsonElement parseBody(String type, byte[] in) {
    String ct = type == null ? "" : type.toLowerCase();
    int i = ct.indexOf("charset=");
    Charset cs = i >= 0 ? Charset.forName(ct.substring(i + 8).split(";")[0].trim()) : StandardCharsets.ISO_8859_1;
    String text = new String(in, cs).trim();
    if (i < 0 && (text.startsWith("{") || text.startsWith("[")))   // JSON without a charset: UTF-8 when the bytes are valid UTF-8
      try { text = StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(in)).toString().trim(); } catch (CharacterCodingException e) { }
    if (text.startsWith("{") || text.startsWith("[")) {
      JsonReader r = new JsonReader(new StringReader(dropTrailingCommas(text)));
      r.setLenient(true);
      return JsonParser.parseReader(r);
    }
    JsonObject o = new JsonObject();
    for (String kv : text.split("&")) {
      int e = kv.indexOf('=');
      if (!kv.isEmpty()) o.addProperty(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), cs), e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), cs));
    }
    return o;
  }

  /** Drops each comma that only precedes a closing brace or bracket, outside quoted strings. */
  static String dropTrailingCommas(String s) {
    StringBuilder b = new StringBuilder();
    char q = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (q != 0) {
        b.append(c);
        if (c == '\\' && i + 1 < s.length()) b.append(s.charAt(++i));
        else if (c == q) q = 0;
        continue;
      }
      if (c == '"' || c == '\'') q = c;
      if (c == ',' && s.substring(i + 1).trim().matches("(?s)[}\\]].*")) continue;
      b.append(c);
    }
    return b.toString();
  }

  /** PUT/POST stores the raw bytes at the path; GET serves them back. */
  private void media(HttpExchange ex, String m, String rawPath, byte[] in) throws IOException {
    String path = URLDecoder.decode(rawPath, StandardCharsets.UTF_8);
    byte[] out = blobs.get(path);
    int code = out == null ? 404 : 200;
    if (m.equals("PUT") || m.equals("POST")) {
      synchronized (db) { blobs.put(path, in); db.mediaUploaded(path); }
      code = 201;
      out = null;
    }
    String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
    ex.getResponseHeaders().set("Content-Type", ext.equals("png") ? "image/png" : ext.startsWith("jp") ? "image/jpeg" : ext.equals("mp4") ? "video/mp4" : "application/octet-stream");
    ex.sendResponseHeaders(code, out == null || m.equals("HEAD") ? -1 : out.length);
    if (out != null && !m.equals("HEAD")) ex.getResponseBody().write(out);
    ex.close();
  }
}
