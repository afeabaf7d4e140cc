/* Stand-in for Google's and Dropbox's servers (tests only): one HTTPS server on port 443 of a loopback address,
   doing in memory exactly the calls the app makes: Drive files list/create (resumable upload too)/delete, Gmail
   messages send, Classroom courses list, and Dropbox's sign-in page, OAuth token, users/get_current_account,
   files get_metadata, create_folder_v2 and upload. The real client libraries reach it through the test JVM's
   settings (pom.xml): a hosts file maps the services' names to that address, and the JVM and Dropbox's client
   trust its certificate (both made by build/cloud-server.sh). Google's token is the one the GoogleAuthUtil
   stand-in hands out: "token-<account>". */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudServer {
    public final String dropboxEmail = "teacher@example.com";
    /** What arrived: "<account> <METHOD> <host><path>", in order. */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    /** Drive files of every account: id, name, mimeType, parents, owner, and content when uploaded. */
    private final List<JsonObject> driveFiles = new CopyOnWriteArrayList<>();
    /** Sent Gmail messages, as MIME text. */
    public final List<String> mail = new CopyOnWriteArrayList<>();
    /** Dropbox: folders and files (file contents) by path, case-insensitively as Dropbox does. */
    public final SortedMap<String, byte[]> dropboxFiles = Collections.synchronizedSortedMap(new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
    public final Set<String> dropboxFolders = Collections.synchronizedSet(new TreeSet<>(String.CASE_INSENSITIVE_ORDER));
    /** Classroom courses by the account that teaches them. */
    private final Map<String, JsonArray> courses = new ConcurrentHashMap<>();

    private static final String DROPBOX_ACCOUNT_ID = "dbid:AAH4f99T0taONIb-OurWxbNQ6ywGRopQngc";
    private final Map<String, String[]> dropboxCodes = new ConcurrentHashMap<>();
    private final Set<String> dropboxAccessTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> dropboxRefreshTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, JsonObject> pendingUploads = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger(100000000);
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private CloudServer() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("cloud.keyStore"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        InetAddress address = InetAddress.getByName("www.googleapis.com");
        if (!address.isLoopbackAddress()) throw new IllegalStateException("The test JVM must map the services' names to loopback (pom.xml)");
        server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static CloudServer start() throws Exception {
        CloudServer cloud = new CloudServer();
        cloud.server.start();
        return cloud;
    }

    /** Lets calls in progress finish (at most 1 s), then stops. */
    public void stop() {
        server.stop(1);
        executor.shutdownNow();
    }

    /** A Dropbox sign-in finished earlier: the stored credential (DbxCredential's JSON) of a fresh token pair. */
    public String dropboxCredential() {
        JsonObject tokens = issueDropboxTokens(null);
        JsonObject credential = new JsonObject();
        credential.add("access_token", tokens.get("access_token"));
        credential.addProperty("expires_at", System.currentTimeMillis() + 14400_000L);
        credential.add("refresh_token", tokens.get("refresh_token"));
        credential.addProperty("app_key", "DROPBOX_APP_KEY");
        return credential.toString();
    }

    /** Stores a Classroom course of that account. */
    public void addCourse(String account, String id, String name) {
        JsonObject course = new JsonObject();
        course.addProperty("id", id);
        course.addProperty("name", name);
        courses.computeIfAbsent(account, a -> new JsonArray()).add(course);
    }

    /** Dropbox ends every access token it gave (as when they are revoked); refresh tokens stay good. */
    public void revokeDropboxAccessTokens() {
        dropboxAccessTokens.clear();
    }

    /** The Drive file of that name (any account), or null. */
    public JsonObject driveFile(String name) {
        for (JsonObject file : driveFiles) {
            if (file.get("name").getAsString().equals(name)) return file;
        }
        return null;
    }

    /** Runs the main looper until done holds (background work answers from real threads), at most 20 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    private void handle(HttpExchange exchange) {
        try {
            exchange.getResponseHeaders().set("Connection", "close");
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            InputStream in = exchange.getRequestBody();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
            byte[] body = in.readAllBytes();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (host.equals("www.dropbox.com") && path.equals("/1/connect")) {
                calls.add("- " + exchange.getRequestMethod() + " " + host + path);
                dropboxSignIn(exchange, query);
            } else if (host.equals("api.dropboxapi.com") && path.equals("/oauth2/token")) {
                calls.add("- " + exchange.getRequestMethod() + " " + host + path);
                dropboxToken(exchange, parse(new String(body, StandardCharsets.UTF_8)));
            } else if (host.endsWith("dropboxapi.com")) {
                if (auth == null || !dropboxAccessTokens.contains(auth.replaceFirst("^Bearer ", ""))) {
                    send(exchange, 401, dropboxError("invalid_access_token/", tag("invalid_access_token")));
                    return;
                }
                calls.add(dropboxEmail + " " + exchange.getRequestMethod() + " " + host + path);
                if (host.startsWith("content.")) {
                    dropboxUpload(exchange, path, JsonParser.parseString(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg")).getAsJsonObject(), body);
                } else {
                    dropboxCall(exchange, path, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)));
                }
            } else {
                // Any bearer token starting with token- passes and names the account itself;
                // Google's servers would verify a real OAuth token.
                if (auth == null || !auth.startsWith("Bearer token-")) {
                    send(exchange, 401, googleError(401, "Request had invalid authentication credentials."));
                    return;
                }
                String account = auth.substring("Bearer token-".length());
                calls.add(account + " " + exchange.getRequestMethod() + " " + host + path);
                google(exchange, host + path, account, query, body);
            }
        } catch (IllegalArgumentException e) {
            send(exchange, 400, googleError(400, e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, googleError(500, String.valueOf(e)));
        }
    }

    // ---- Google: Drive, Gmail, Classroom

    private void google(HttpExchange exchange, String where, String account, Map<String, String> query, byte[] body) {
        String method = exchange.getRequestMethod();
        if (where.equals("www.googleapis.com/drive/v3/files") && method.equals("GET")) {
            JsonArray found = new JsonArray();
            String space = query.getOrDefault("spaces", "drive");
            for (JsonObject file : driveFiles) {
                // spaces is compared as one exact word; Drive also takes a comma-separated list
                // such as drive,appDataFolder.
                if (file.get("owner").getAsString().equals(account) && space(file).equals(space)
                        && matches(file, query.getOrDefault("q", ""))) {
                    // The stored object goes back whole, owner and content included, and the
                    // fields parameter is ignored; Drive sends only the fields asked for.
                    found.add(file);
                }
            }
            // No paging: every match comes in one response without nextPageToken, while Drive
            // pages at pageSize, 100 by default.
            JsonObject list = new JsonObject();
            list.add("files", found);
            send(exchange, 200, list);
        } else if (where.equals("www.googleapis.com/drive/v3/files") && method.equals("POST")) {
            send(exchange, 200, createDriveFile(account, json(body), null));
        } else if (where.equals("www.googleapis.com/upload/drive/v3/files") && method.equals("POST")
                && "resumable".equals(query.get("uploadType"))) {
            String uploadId = "u" + ids.incrementAndGet();
            pendingUploads.put(uploadId, json(body));
            exchange.getResponseHeaders().set("Location", "https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
            send(exchange, 200, new JsonObject());
        } else if (where.equals("www.googleapis.com/upload/drive/v3/files") && method.equals("PUT")
                && pendingUploads.containsKey(query.get("upload_id"))) {
            // The whole content must arrive in this one PUT; Drive also takes it in chunks,
            // answering 308 until the last one.
            send(exchange, 200, createDriveFile(account, pendingUploads.remove(query.get("upload_id")), body));
        } else if (where.startsWith("www.googleapis.com/drive/v3/files/") && method.equals("DELETE")) {
            String id = where.substring(where.lastIndexOf('/') + 1);
            // Deletes only this account's own entry and leaves any files whose parent it was;
            // Drive also removes a deleted folder's descendants.
            boolean removed = driveFiles.removeIf(file -> file.get("id").getAsString().equals(id) && file.get("owner").getAsString().equals(account));
            if (removed) send(exchange, 204, null); else send(exchange, 404, googleError(404, "File not found: " + id + "."));
        } else if (where.matches("gmail\\.googleapis\\.com/gmail/v1/users/[^/]+/messages/send") && method.equals("POST")) {
            String userId = URLDecoder.decode(where.split("/")[4], StandardCharsets.UTF_8);
            // Only me or the caller's own address passes; the raw MIME is stored as sent and never
            // parsed or checked, as Gmail would.
            if (!userId.equals("me") && !userId.equals(account)) {
                send(exchange, 403, googleError(403, "Delegation denied for " + account));
                return;
            }
            mail.add(new String(Base64.getUrlDecoder().decode(json(body).get("raw").getAsString()), StandardCharsets.ISO_8859_1));
            JsonObject sent = new JsonObject();
            sent.addProperty("id", "m" + ids.incrementAndGet());
            sent.addProperty("threadId", "t" + ids.get());
            JsonArray labels = new JsonArray();
            labels.add("SENT");
            sent.add("labelIds", labels);
            send(exchange, 200, sent);
        } else if (where.equals("classroom.googleapis.com/v1/courses") && method.equals("GET")) {
            JsonObject list = new JsonObject();
            // Query parameters such as teacherId, courseStates and pageToken are ignored; every
            // stored course of the account comes back in one page.
            if (courses.containsKey(account)) list.add("courses", courses.get(account));
            send(exchange, 200, list);
        } else {
            send(exchange, 404, googleError(404, "Not found: " + method + " " + where));
        }
    }

    private JsonObject createDriveFile(String account, JsonObject metadata, byte[] content) {
        JsonObject file = metadata.deepCopy();
        file.addProperty("kind", "drive#file");
        file.addProperty("id", "1" + Integer.toString(ids.incrementAndGet(), 36) + "Xq");
        if (!file.has("parents")) {
            JsonArray root = new JsonArray();
            root.add("root");
            file.add("parents", root);
        }
        if (!file.has("mimeType")) file.addProperty("mimeType", content == null ? "application/octet-stream" : "text/plain");
        if (content != null) file.addProperty("content", new String(content, StandardCharsets.UTF_8));
        file.addProperty("trashed", false);
        file.addProperty("owner", account);
        driveFiles.add(file);
        return file;
    }

    /** "appDataFolder" for files under the app data folder, "drive" for the others. */
    private String space(JsonObject file) {
        String parent = file.get("parents").getAsJsonArray().get(0).getAsString();
        if (parent.equals("appDataFolder")) return "appDataFolder";
        for (JsonObject other : driveFiles) {
            if (other.get("id").getAsString().equals(parent)) return space(other);
        }
        return "drive";
    }

    private static final Pattern FIELD = Pattern.compile("(name|mimeType) ?= ?'(.*)'");
    private static final Pattern IN_PARENTS = Pattern.compile("'(.*)' in parents");
    private static final Pattern TRASHED = Pattern.compile("trashed ?= ?(true|false)");

    /** Drive's search terms joined by "and", as the app writes them. */
    private static boolean matches(JsonObject file, String q) {
        if (q.isEmpty()) return true;
        // Only and-joined terms on name, mimeType, parents and trashed are understood, with no
        // unescaping of \' inside quotes; any other term, including or and not, gets a 400 here
        // though Drive accepts it.
        for (String term : q.trim().split(" and ")) {
            Matcher m;
            if ((m = FIELD.matcher(term)).matches()) {
                if (!m.group(2).equals(file.get(m.group(1)).getAsString())) return false;
            } else if ((m = IN_PARENTS.matcher(term)).matches()) {
                if (!file.get("parents").getAsJsonArray().contains(new JsonPrimitive(m.group(1)))) return false;
            } else if ((m = TRASHED.matcher(term)).matches()) {
                if (file.get("trashed").getAsBoolean() != Boolean.parseBoolean(m.group(1))) return false;
            } else {
                throw new IllegalArgumentException("Invalid Value: " + term);
            }
        }
        return true;
    }

    private static JsonObject googleError(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject wrapper = new JsonObject();
        wrapper.add("error", error);
        return wrapper;
    }

    // ---- Dropbox

    /** Dropbox's sign-in page, the user approving at once: back to the app with a code for the PKCE challenge. */
    private void dropboxSignIn(HttpExchange exchange, Map<String, String> query) {
        Map<String, String> extra = parse(query.get("extra_query_params"));
        String code = "c" + ids.incrementAndGet() + "AbCdEf";
        dropboxCodes.put(code, new String[]{extra.get("code_challenge"), query.get("k")});
        exchange.getResponseHeaders().set("Location", "db-" + query.get("k") + "://1/connect?oauth_token=oauth2code:&oauth_token_secret="
                + code + "&uid=4096&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8));
        send(exchange, 302, null);
    }

    private void dropboxToken(HttpExchange exchange, Map<String, String> form) throws Exception {
        if ("authorization_code".equals(form.get("grant_type"))) {
            String[] issued = dropboxCodes.remove(String.valueOf(form.get("code")));
            String challenge = form.get("code_verifier") == null ? null : Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(form.get("code_verifier").getBytes(StandardCharsets.US_ASCII)));
            // The verifier is always hashed with SHA-256, so only the S256 challenge method works;
            // Dropbox also accepts plain.
            if (issued != null && issued[0].equals(challenge) && issued[1].equals(form.get("client_id"))) {
                send(exchange, 200, issueDropboxTokens(null));
                return;
            }
        } else if ("refresh_token".equals(form.get("grant_type")) && dropboxRefreshTokens.contains(form.get("refresh_token"))) {
            send(exchange, 200, issueDropboxTokens(form.get("refresh_token")));
            return;
        }
        JsonObject error = new JsonObject();
        error.addProperty("error", "invalid_grant");
        error.addProperty("error_description", "code doesn't exist or has expired");
        send(exchange, 400, error);
    }

    private JsonObject issueDropboxTokens(String refreshToken) {
        JsonObject tokens = new JsonObject();
        String accessToken = "sl.A" + ids.incrementAndGet() + "xYz";
        // Stays valid until revokeDropboxAccessTokens, whatever expires_in says; Dropbox's stop
        // working after those 4 hours.
        dropboxAccessTokens.add(accessToken);
        tokens.addProperty("access_token", accessToken);
        tokens.addProperty("token_type", "bearer");
        tokens.addProperty("expires_in", 14400);
        if (refreshToken == null) {
            refreshToken = "rT" + ids.incrementAndGet() + "aBc";
            dropboxRefreshTokens.add(refreshToken);
            tokens.addProperty("refresh_token", refreshToken);
            tokens.addProperty("uid", "4096");
            tokens.addProperty("account_id", DROPBOX_ACCOUNT_ID);
        }
        tokens.addProperty("scope", "account_info.read files.content.read files.content.write files.metadata.read");
        return tokens;
    }

    private void dropboxCall(HttpExchange exchange, String route, JsonElement arg) {
        if (route.equals("/2/users/get_current_account")) {
            JsonObject name = new JsonObject();
            name.addProperty("given_name", "Ada");
            name.addProperty("surname", "Teacher");
            name.addProperty("familiar_name", "Ada");
            name.addProperty("display_name", "Ada Teacher");
            name.addProperty("abbreviated_name", "AT");
            JsonObject account = new JsonObject();
            account.addProperty("account_id", DROPBOX_ACCOUNT_ID);
            account.add("name", name);
            account.addProperty("email", dropboxEmail);
            account.addProperty("email_verified", true);
            account.addProperty("disabled", false);
            account.addProperty("locale", "en");
            account.addProperty("referral_link", "https://db.tt/referral");
            account.addProperty("is_paired", false);
            account.add("account_type", tag("basic"));
            JsonObject root = tag("user");
            root.addProperty("root_namespace_id", "3235641");
            root.addProperty("home_namespace_id", "3235641");
            account.add("root_info", root);
            send(exchange, 200, account);
            return;
        }
        // A path given as id: or rev:, which Dropbox accepts, is looked up here as a plain path
        // and so is not found.
        String path = arg.getAsJsonObject().get("path").getAsString();
        if (route.equals("/2/files/get_metadata")) {
            if (dropboxFolders.contains(path)) {
                JsonObject folder = dropboxMetadata(path);
                folder.addProperty(".tag", "folder");
                send(exchange, 200, folder);
            } else if (dropboxFiles.containsKey(path)) {
                JsonObject file = dropboxFileMetadata(path);
                file.addProperty(".tag", "file");
                send(exchange, 200, file);
            } else {
                send(exchange, 409, dropboxError("path/not_found/", lookupError("path", "not_found")));
            }
        } else if (route.equals("/2/files/create_folder_v2")) {
            if (dropboxFolders.contains(path) || dropboxFiles.containsKey(path)) {
                JsonObject conflict = tag("conflict");
                conflict.add("conflict", tag(dropboxFolders.contains(path) ? "folder" : "file"));
                JsonObject error = tag("path");
                error.add("path", conflict);
                send(exchange, 409, dropboxError("path/conflict/folder/", error));
                return;
            }
            dropboxFolders.add(path);
            JsonObject result = new JsonObject();
            result.add("metadata", dropboxMetadata(path));
            send(exchange, 200, result);
        } else {
            send(exchange, 400, dropboxError("Unknown API function: " + route, tag("other")));
        }
    }

    /** The app uploads with mode overwrite only: the file replaces any file at that path. */
    private void dropboxUpload(HttpExchange exchange, String route, JsonObject arg, byte[] content) {
        String path = arg.get("path").getAsString();
        if (!route.equals("/2/files/upload")) {
            send(exchange, 400, dropboxError("Unknown API function: " + route, tag("other")));
            return;
        }
        dropboxFiles.remove(path);
        dropboxFiles.put(path, content);
        send(exchange, 200, dropboxFileMetadata(path));
    }

    private JsonObject dropboxMetadata(String path) {
        JsonObject metadata = new JsonObject();
        metadata.addProperty("name", path.substring(path.lastIndexOf('/') + 1));
        // The id is derived from the lowercase path, so it follows the path, where Dropbox's id
        // stays with the item across renames and moves.
        metadata.addProperty("id", "id:" + Integer.toHexString(path.toLowerCase().hashCode()) + "AAAA");
        metadata.addProperty("path_lower", path.toLowerCase());
        // Echoes the caller's casing, not the stored one; Dropbox usually shows the casing the
        // item was created with.
        metadata.addProperty("path_display", path);
        return metadata;
    }

    private JsonObject dropboxFileMetadata(String path) {
        JsonObject metadata = dropboxMetadata(path);
        // Both times and rev are fresh on every metadata call, even for an unchanged file; Dropbox
        // keeps them until the file is modified.
        String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        metadata.addProperty("client_modified", now);
        metadata.addProperty("server_modified", now);
        metadata.addProperty("rev", String.format("%015x", ids.incrementAndGet()));
        metadata.addProperty("size", dropboxFiles.get(path).length);
        metadata.addProperty("is_downloadable", true);
        return metadata;
    }

    private static JsonObject lookupError(String tag, String reason) {
        JsonObject error = tag(tag);
        error.add(tag, tag(reason));
        return error;
    }

    private static JsonObject dropboxError(String summary, JsonObject error) {
        JsonObject wrapper = new JsonObject();
        wrapper.addProperty("error_summary", summary);
        wrapper.add("error", error);
        return wrapper;
    }

    private static JsonObject tag(String tag) {
        JsonObject union = new JsonObject();
        union.addProperty(".tag", tag);
        return union;
    }

    // ---- HTTP

    private static JsonObject json(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> values = new HashMap<>();
        if (query == null || query.isEmpty()) return values;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, JsonElement body) {
        try {
            byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
            if (body != null) exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }
}
