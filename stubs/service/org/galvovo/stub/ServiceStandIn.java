/*
 * Service stand-in: a small working replacement, on this machine, for the outside search service
 * the app talks to (its members, thumbnail and account hosts), which cannot be had here. It keeps
 * its own data set (Catalog) and per-user state (zip queues, safe mode, bytes served) and computes
 * every answer from the request: Basic-auth login, search, user info, downloads with Range, audio
 * samples, zip manager pages and actions, user preferences, usage page and thumbnails.
 *
 * start() serves the members and account hosts over HTTPS (key from target/stub.jks, made at build
 * time) and thumbnails over HTTP, on free local ports, and sets the system properties that point
 * the app at them. main() runs it on its own.
 */
package org.galvovo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each request to the members host is checked against the single stored user's Basic credentials
 * before it is routed by path; a failed check gets 401 with a challenge, and any exception becomes
 * a 500 carrying its text. The route handlers share one Catalog, whose hashes name items for
 * downloads, samples, thumbnails and queue contents, and one ZipQueues built on it. listen() must
 * run before any handler, since base() reads the port of the members server it creates.
 * bytesServed grows with every body bytes() sends, including downloads, samples and zip archives,
 * and the usage page reports it.
 */
public class ServiceStandIn {
    public static final String MEMBERS = "easybrowser.members.host";
    public static final String THUMBNAILS = "easybrowser.thumbnails.host";
    public static final String ACCOUNT = "easybrowser.account.host";

    private static ServiceStandIn running;

    private final Map<String, String> users = new LinkedHashMap<String, String>();
    private final Catalog catalog = new Catalog(System.currentTimeMillis());
    private final ZipQueues zip = new ZipQueues(catalog);
    private boolean safeModeOn = true;
    private long bytesServed = 0;
    private HttpsServer members;
    private HttpServer thumbs;

    public ServiceStandIn(String user, String password) {
        users.put(user, password);
    }

    /**
     * Starts one stand-in for this JVM (user "demo", password "secret") and points the app at it;
     * later calls find it running.
     */
    public static synchronized void start() throws Exception {
        if (System.getProperty(MEMBERS) != null)
            return;
        running = new ServiceStandIn("demo", "secret");
        running.listen(0, 0);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("members and account: https://" + System.getProperty(MEMBERS)
                + "  thumbnails: http://" + System.getProperty(THUMBNAILS) + "  (user demo, password secret)");
        Thread.currentThread().join();
    }

    public void listen(int httpsPort, int httpPort) throws Exception {
        String keystore = System.getProperty("stub.keystore", "target/stub.jks");
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // The JDK's TLS code sets up its curves once per JVM. A host that puts Conscrypt first
        // (Robolectric does) makes that fail, so it is done here with the JDK's own providers.
        java.security.Provider conscrypt = java.security.Security.getProvider("Conscrypt");
        if (conscrypt != null)
            java.security.Security.removeProvider("Conscrypt");
        try {
            ssl.createSSLEngine();
        } finally {
            if (conscrypt != null)
                java.security.Security.insertProviderAt(conscrypt, 1);
        }

        members = HttpsServer.create(new InetSocketAddress("localhost", httpsPort), 0);
        members.setHttpsConfigurator(new HttpsConfigurator(ssl));
        members.createContext("/", this::members);
        members.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        members.start();
        thumbs = HttpServer.create(new InetSocketAddress("localhost", httpPort), 0);
        thumbs.createContext("/", this::thumbnail);
        thumbs.start();
        System.setProperty(MEMBERS, "localhost:" + members.getAddress().getPort());
        System.setProperty(ACCOUNT, "localhost:" + members.getAddress().getPort());
        System.setProperty(THUMBNAILS, "localhost:" + thumbs.getAddress().getPort());
    }

    private String base() {
        return "https://localhost:" + members.getAddress().getPort();
    }

    // ---- request helpers

    static Map<String, List<String>> params(String query) {
        Map<String, List<String>> m = new LinkedHashMap<String, List<String>>();
        if (query == null)
            return m;
        for (String pair : query.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            m.computeIfAbsent(k, x -> new ArrayList<String>()).add(v);
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static Map<String, List<String>> allParams(HttpExchange ex) throws IOException {
        Map<String, List<String>> m = params(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            for (Map.Entry<String, List<String>> e : params(body).entrySet())
                m.computeIfAbsent(e.getKey(), x -> new ArrayList<String>()).addAll(e.getValue());
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private boolean authorized(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.startsWith("Basic "))
            return false;
        String pair = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.ISO_8859_1);
        int colon = pair.indexOf(':');
        return colon > 0 && pair.substring(colon + 1).equals(users.get(pair.substring(0, colon)));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static void text(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the bytes whole, or from a "Range: bytes=N-" start with 206; 416 past the end. */
    private void bytes(HttpExchange ex, String type, byte[] data) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        int start = 0;
        int end = data.length - 1;
        if (range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).split("-", -1);
            start = Integer.parseInt(se[0].trim());
            if (se.length > 1 && !se[1].trim().isEmpty())
                end = Math.min(end, Integer.parseInt(se[1].trim()));
            if (start >= data.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        }
        byte[] part = java.util.Arrays.copyOfRange(data, start, end + 1);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        synchronized (this) {
            bytesServed += part.length;
        }
        send(ex, range != null ? 206 : 200, type, part);
    }

    // ---- members and account hosts

    private void members(HttpExchange ex) throws IOException {
        try {
            if (!authorized(ex)) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"members\"");
                text(ex, 401, "text/plain", "Unauthorized");
                return;
            }
            String path = ex.getRequestURI().getPath();
            Map<String, List<String>> q = allParams(ex);
            if (path.equals("/2.0/") || path.equals("/2.0")) {
                text(ex, 200, "text/html", "<html><body>Welcome</body></html>");
            } else if (path.startsWith("/2.0/search/solr-search") || path.startsWith("/2.0/search/search")) {
                JSONObject reply = catalog.search(q, System.currentTimeMillis(), base() + "/dl/",
                        "http://" + System.getProperty(THUMBNAILS) + "/");
                text(ex, 200, "application/json", reply.toString());
            } else if (path.equals("/2.0/api/user")) {
                text(ex, 200, "application/json", userInfo().toString());
            } else if (path.equals("/old/zipmanager.html")) {
                addToZip(ex, q);
            } else if (path.startsWith("/2.0/tools/zip-manager")) {
                zipManager(ex, q);
            } else if (path.startsWith("/zip/")) {
                zipFile(ex, path.substring(5).split("/")[0]);
            } else if (path.startsWith("/dl/")) {
                String[] parts = path.substring(4).split("/");
                Catalog.Item it = catalog.byHash(parts[0].replaceFirst("\\.[^.]*$", ""));
                if (it == null)
                    text(ex, 404, "text/plain", "No such file");
                else
                    bytes(ex, "application/octet-stream", it.bytes());
            } else if (path.startsWith("/old/preview")) {
                String f = Catalog.first(q, "f");
                Catalog.Item it = f == null ? null : catalog.byHash(f.replaceFirst("\\.mp3$", ""));
                if (it == null)
                    text(ex, 404, "text/plain", "No such sample");
                else
                    bytes(ex, "audio/mpeg", java.util.Arrays.copyOf(it.bytes(), (int) Math.min(it.size, 4096)));
            } else if (path.equals("/2.0/user/prefs")) {
                text(ex, 200, "text/html", "<html><body><form><input type=\"radio\" name=\"zendSafe\" id=\"zendSafe1\" value=\"1\""
                        + (safeModeOn ? "" : " checked=\"checked\"") + "/> Off <input type=\"radio\" name=\"zendSafe\" id=\"zendSafe0\" value=\"0\""
                        + (safeModeOn ? " checked=\"checked\"" : "") + "/> On</form></body></html>");
            } else if (path.equals("/2.0/user-save/saveprefs")) {
                safeModeOn = !"1".equals(Catalog.first(q, "zendSafe"));
                text(ex, 200, "text/html", "<html><body>Saved</body></html>");
            } else if (path.equals("/usageview.php")) {
                usage(ex);
            } else {
                text(ex, 404, "text/plain", "Not found: " + path);
            }
        } catch (Exception e) {
            text(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private JSONArray userInfo() throws Exception {
        JSONObject favs = new JSONObject();
        favs.put("Movies", new JSONArray().put("alt.binaries.movies").put("alt.binaries.hdtv"));
        favs.put("Music", new JSONArray().put("alt.binaries.sounds.mp3"));
        favs.put("Pictures", new JSONArray().put("alt.binaries.pictures"));
        JSONArray saved = new JSONArray();
        saved.put(new JSONObject().put("label", "HD movies").put("url", "?gps=Canyon&fty[]=VIDEO").put("auto_search", true));
        saved.put(new JSONObject().put("label", "Jazz").put("url", base() + "/2.0/search/solr-search/?gps=Jazz&amp;fty[]=AUDIO")
                .put("auto_search", false));
        JSONObject user = new JSONObject().put("favs", favs).put("savedSearches", saved).put("user", users.keySet().iterator().next());
        return new JSONArray().put(new JSONObject().put("status", "ok")).put(user);
    }

    private void addToZip(HttpExchange ex, Map<String, List<String>> q) throws IOException {
        List<String> hashes = new ArrayList<String>();
        for (int i = 0; q.containsKey(String.valueOf(i)); i++)
            hashes.add(Catalog.first(q, String.valueOf(i)));
        if (!zip.add(Catalog.first(q, "zipque0"), Catalog.first(q, "nameZipQ0"), hashes))
            text(ex, 400, "text/plain", "No such queue");
        else
            text(ex, 200, "text/html", "<html><body>Added " + hashes.size() + "</body></html>");
    }

    private static List<String> selected(Map<String, List<String>> q) {
        List<String> hashes = new ArrayList<String>();
        for (Map.Entry<String, List<String>> e : q.entrySet())
            if (e.getKey().startsWith("sel"))
                hashes.addAll(e.getValue());
        return hashes;
    }

    private void zipManager(HttpExchange ex, Map<String, List<String>> q) throws IOException {
        String editzip = Catalog.first(q, "editzip");
        String editque = Catalog.first(q, "editque");
        if (editzip != null) {
            text(ex, 200, "text/html", zip.itemsPage(editzip, base()));
        } else if (editque != null) {
            if (q.containsKey("DEL"))
                zip.remove(editque, selected(q));
            else if (q.containsKey("MOVE"))
                zip.move(editque, Catalog.first(q, "copyque"), selected(q));
            else if (q.containsKey("NAMEZIP"))
                zip.rename(editque, Catalog.first(q, "nameZipQ"));
            text(ex, 200, "text/html", zip.itemsPage(editque, base()));
        } else if (q.containsKey("GenNZB")) {
            text(ex, 200, "application/x-nzb", nzb(Catalog.first(q, "GenNZB")));
        } else if (q.containsKey("GenText")) {
            StringBuilder sb = new StringBuilder("#EXTM3U\n");
            for (String h : zip.files(Catalog.first(q, "GenText"))) {
                Catalog.Item it = catalog.byHash(h);
                sb.append("#EXTINF:").append(it.runtime).append(",").append(it.name).append("\n")
                        .append(base()).append("/dl/").append(h).append(it.ext).append("/").append(it.name).append(it.ext).append("\n");
            }
            text(ex, 200, "audio/x-mpegurl", sb.toString());
        } else {
            if (q.containsKey("autoQueue"))
                zip.autoQueue(Catalog.first(q, "autoQueue"));
            if (q.containsKey("setDefault"))
                zip.setDefault(Catalog.first(q, "setDefault"));
            if (q.containsKey("DEL_MULTI"))
                zip.clear(q.getOrDefault("multiQueues[]", new ArrayList<String>()));
            text(ex, 200, "text/html", zip.listPage(base()));
        }
    }

    private String nzb(String qname) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<nzb xmlns=\"http://www.newzbin.com/DTD/2003/nzb\">\n");
        for (String h : zip.files(qname)) {
            Catalog.Item it = catalog.byHash(h);
            sb.append(" <file poster=\"").append(it.poster.replace("&", "&amp;").replace("<", "&lt;")).append("\" date=\"")
                    .append(it.postedMs / 1000).append("\" subject=\"").append(it.name).append(it.ext).append("\">\n  <groups>");
            for (String g : it.groups)
                sb.append("<group>").append(g).append("</group>");
            sb.append("</groups>\n  <segments><segment bytes=\"").append(it.size).append("\" number=\"1\">")
                    .append(h).append("@stand-in</segment></segments>\n </file>\n");
        }
        return sb.append("</nzb>\n").toString();
    }

    private void zipFile(HttpExchange ex, String qname) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (String h : zip.files(qname)) {
                Catalog.Item it = catalog.byHash(h);
                z.putNextEntry(new ZipEntry(it.name + it.ext));
                z.write(it.bytes());
                z.closeEntry();
            }
        }
        bytes(ex, "application/zip", out.toByteArray());
    }

    private void usage(HttpExchange ex) throws IOException {
        long served;
        synchronized (this) {
            served = bytesServed;
        }
        long gigbank = 25L * 1000000000L;
        String[][] rows = {{"Gigbank", Catalog.sizeText(gigbank)}, {"Total usage", Catalog.sizeText(served)},
                {"Web usage", Catalog.sizeText(served)}, {"NNTP usage", Catalog.sizeText(0)},
                {"Unlimited NNTP usage", Catalog.sizeText(0)}, {"Gigs available", Catalog.sizeText(gigbank - served)},
                {"Loyalty", (1 + served / 1000000) + " points"}};
        StringBuilder sb = new StringBuilder("<html><body><div id=\"interior_full\"><table><tbody><tr><td>Usage</td></tr>")
                .append("<tr><td><table><tbody><tr><td><table><tbody>");
        for (String[] r : rows)
            sb.append("<tr><td>").append(r[0]).append("</td><td>").append(r[1]).append("</td></tr>");
        text(ex, 200, "text/html", sb.append("</tbody></table></td></tr></tbody></table></td></tr></tbody></table></div></body></html>").toString());
    }

    // ---- thumbnail host

    private void thumbnail(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("/thumbnails-([0-9a-f]{3})/(?:pr-[0-9a-f]+\\.jpg/)?th-([0-9a-f]+)\\.jpg").matcher(path);
        if (!m.matches() || !m.group(2).startsWith(m.group(1)) || catalog.byHash(m.group(2)) == null) {
            text(ex, 404, "text/plain", "No thumbnail");
            return;
        }
        send(ex, 200, "image/png", Catalog.png(32, 24, Integer.parseInt(m.group(2).substring(0, 6), 16)));
    }

}
