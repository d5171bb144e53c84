// Stand-in for the Experience Service (and the account service, the gallery host and the universal-link
// host that the app talks to), which cannot be had here. A small HTTP server on 127.0.0.1 that does
// the real work from a content folder:
//   projects/<name>/...                    experiences; WEB-INF/metadata.json lists them and their keys
//   users/logged-in.json                   the logged-in user ({"sub", "orgs":[{"id","name"}]})
//   orgs/<orgId>/procedures/<name>/...     procedures; experience.json is the experience config
// Endpoints: identity resolution for experiences and for an organisation's procedures, the project
// files with a project ZIP built on request, the user info, and HEAD /command/ping. Every 200 answer
// carries an ETag (and Last-Modified for files), and a conditional GET gets 304.
// It can also serve HTTPS (port 443 for the app's fixed hosts, which a run maps to 127.0.0.1 through
// jdk.net.hosts.file) with the key in the run's trust store (javax.net.ssl.trustStore), so the run
// trusts its certificate.
package com.lorlevik.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ExperienceServiceStandIn {

    static final String NO_KEY = "urn:vuforia:nokey";
    static final String EXPERIENCE_CONFIG_TYPE = "application/vnd.ptc.experience+json";
    static final String PROCEDURE_TYPE = "application/vnd.ptc.procedure+json";

    private static final String PROJECTS_PATH = "/ExperienceService/content/projects/";
    private static final Pattern ORG_RESOLUTIONS = Pattern.compile("/ExperienceService/([^/]+)/id-resolution/resolutions");
    private static final Pattern ORG_PROCEDURES = Pattern.compile("/ExperienceService/([^/]+)/procedures/(.+)");
    private static final Pattern PROJECT_ZIP = Pattern.compile("([^/]+)/project\\.zip");
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    /** How long start waits for a busy HTTPS port (another run's stand-in) to become free. */
    private static final long BUSY_PORT_WAIT_MS = 180_000;

    private final HttpServer server;
    private HttpsServer httpsServer;
    private final ExecutorService executor;
    private final File contentDir;

    private ExperienceServiceStandIn(HttpServer server, ExecutorService executor, File contentDir) {
        this.server = server;
        this.executor = executor;
        this.contentDir = contentDir;
    }

    /** Serves contentDir on 127.0.0.1:port; port 0 takes a free port. */
    public static ExperienceServiceStandIn start(int port, File contentDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "ExperienceServiceStandIn");
            thread.setDaemon(true);
            return thread;
        });
        ExperienceServiceStandIn standIn = new ExperienceServiceStandIn(server, executor, contentDir.getCanonicalFile());
        server.createContext("/", standIn::handle);
        server.setExecutor(executor);
        server.start();
        return standIn;
    }

    /**
     * Serves contentDir over HTTP on 127.0.0.1:port and over HTTPS on 127.0.0.1:httpsPort, with the
     * key and certificate of the key store named by javax.net.ssl.trustStore (and its password). A
     * busy HTTPS port is waited for, since only one run at a time can have port 443.
     */
    public static ExperienceServiceStandIn start(int port, int httpsPort, File contentDir) throws IOException {
        ExperienceServiceStandIn standIn = start(port, contentDir);
        try {
            HttpsServer https = bindHttps(httpsPort);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", standIn::handle);
            https.setExecutor(standIn.executor);
            https.start();
            standIn.httpsServer = https;
            return standIn;
        } catch (IOException | RuntimeException e) {
            standIn.stop();
            throw e;
        }
    }

    private static HttpsServer bindHttps(int httpsPort) throws IOException {
        long end = System.currentTimeMillis() + BUSY_PORT_WAIT_MS;
        while (true) {
            try {
                return HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpsPort), 0);
            } catch (BindException e) {
                // Only a port in use is waited for; a refused port (no right to bind it) is not.
                if (System.currentTimeMillis() > end || !String.valueOf(e.getMessage()).contains("in use")) {
                    throw e;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    private static SSLContext sslContext() throws IOException {
        String file = System.getProperty("javax.net.ssl.trustStore");
        if (file == null) {
            throw new IOException("No key store: javax.net.ssl.trustStore is not set");
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        try (FileInputStream in = new FileInputStream(file)) {
            KeyStore keyStore = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType()));
            keyStore.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot use the key store " + file, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        if (httpsServer != null) {
            httpsServer.stop(0);
        }
        executor.shutdownNow();
    }

    /**
     * Arguments: [port (default 8080)] [content folder (default stubs/server/content)] [HTTPS port
     * (none by default)].
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "stubs/server/content");
        ExperienceServiceStandIn standIn = args.length > 2 ? start(port, Integer.parseInt(args[2]), dir) : start(port, dir);
        System.out.println("Experience Service stand-in serving " + standIn.contentDir + " at " + standIn.url()
                + (standIn.httpsServer != null ? " and on HTTPS port " + standIn.httpsServer.getAddress().getPort() : ""));
    }

    /** One answer: status, content type, body, and the validators of a 200 answer. */
    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final long lastModified;

        Reply(int status, String type, byte[] body, long lastModified) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.lastModified = lastModified;
        }

        static Reply status(int status) {
            return new Reply(status, "text/plain; charset=utf-8", (status + "\n").getBytes(StandardCharsets.UTF_8), 0);
        }

        static Reply json(Object value) {
            return new Reply(200, "application/json; charset=utf-8", toJson(value).getBytes(StandardCharsets.UTF_8), 0);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            Reply reply;
            if (!method.equals("GET") && !method.equals("HEAD")) {
                exchange.getResponseHeaders().set("Allow", "GET, HEAD");
                reply = Reply.status(405);
            } else {
                try {
                    reply = route(exchange);
                } catch (RuntimeException | IOException e) {
                    e.printStackTrace();
                    reply = Reply.status(500);
                }
            }
            send(exchange, reply, method.equals("HEAD"));
        } finally {
            exchange.close();
        }
    }

    private Reply route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String base = (exchange instanceof HttpsExchange ? "https://" : "http://")
                + firstNonNull(exchange.getRequestHeaders().getFirst("Host"), "127.0.0.1:" + port());
        Matcher m;
        if (path.equals("/command/ping")) {
            return new Reply(200, "text/plain; charset=utf-8", new byte[0], 0);
        }
        if (path.equals("/account-service/v2/users/logged-in")) {
            File user = new File(contentDir, "users/logged-in.json");
            return user.isFile() ? fileReply(user) : Reply.status(401);
        }
        if (path.equals("/ExperienceService/id-resolution/resolutions")) {
            return Reply.json(Collections.singletonMap("resolutions", resolveExperiences(query.get("key"), base)));
        }
        if ((m = ORG_RESOLUTIONS.matcher(path)).matches()) {
            Reply denied = checkOrg(m.group(1));
            return denied != null ? denied
                    : Reply.json(Collections.singletonMap("resolutions", resolveProcedures(m.group(1), query.get("key"), base)));
        }
        if ((m = ORG_PROCEDURES.matcher(path)).matches()) {
            Reply denied = checkOrg(m.group(1));
            return denied != null ? denied : fileReply(resolveFile("orgs/" + m.group(1) + "/procedures", m.group(2)));
        }
        if (path.startsWith(PROJECTS_PATH)) {
            String rest = path.substring(PROJECTS_PATH.length());
            if ((m = PROJECT_ZIP.matcher(rest)).matches()) {
                return zipReply(resolveFile("projects", m.group(1)), exchange.getRequestHeaders().getFirst("Accept"));
            }
            return fileReply(resolveFile("projects", rest));
        }
        return Reply.status(404);
    }

    /** The experiences of all projects whose metadata names the key (every one for the no-key URN). */
    private List<Object> resolveExperiences(String key, String base) throws IOException {
        List<Object> resolutions = new ArrayList<>();
        for (File project : listDirs(new File(contentDir, "projects"))) {
            File metadataFile = new File(project, "WEB-INF/metadata.json");
            if (!metadataFile.isFile()) {
                continue;
            }
            URI projectUri = URI.create(base + PROJECTS_PATH + project.getName() + "/");
            Map<?, ?> metadata = (Map<?, ?>) parseJson(readUtf8(metadataFile));
            for (Object item : (List<?>) metadata.get("experiences")) {
                Map<?, ?> experience = (Map<?, ?>) item;
                if (experience.get("entryPoint") == null || !matchesKey(experience.get("keys"), key)) {
                    continue;
                }
                Map<String, Object> resolution = new LinkedHashMap<>();
                resolution.put("value", projectUri.resolve((String) experience.get("entryPoint")).toString());
                resolution.put("title", english(experience.get("title")));
                putIfNotNull(resolution, "description", english(experience.get("description")));
                Object thumbnail = experience.get("thumbnail");
                putIfNotNull(resolution, "thumbnail", thumbnail == null ? null : projectUri.resolve((String) thumbnail).toString());
                resolutions.add(resolution);
            }
        }
        return resolutions;
    }

    /** The organisation's procedures whose experience config names the key (every one for the no-key URN). */
    private List<Object> resolveProcedures(String orgId, String key, String base) throws IOException {
        List<Object> resolutions = new ArrayList<>();
        for (File procedure : listDirs(new File(contentDir, "orgs/" + orgId + "/procedures"))) {
            File config = new File(procedure, "experience.json");
            if (!config.isFile()) {
                continue;
            }
            Map<?, ?> metadata = (Map<?, ?>) ((Map<?, ?>) parseJson(readUtf8(config))).get("metadata");
            if (metadata == null || !matchesKey(metadata.get("keys"), key)) {
                continue;
            }
            URI configUri = URI.create(base + "/ExperienceService/" + orgId + "/procedures/" + procedure.getName() + "/experience.json");
            Map<String, Object> resolution = new LinkedHashMap<>();
            resolution.put("value", configUri.toString());
            resolution.put("title", metadata.get("title"));
            putIfNotNull(resolution, "description", metadata.get("description"));
            Object thumbnail = metadata.get("thumbnail");
            putIfNotNull(resolution, "thumbnail", thumbnail == null ? null : configUri.resolve((String) thumbnail).toString());
            resolutions.add(resolution);
        }
        return resolutions;
    }

    /** 401 without a logged-in user, 403 when the organisation is not one of the user's. */
    private Reply checkOrg(String orgId) throws IOException {
        File user = new File(contentDir, "users/logged-in.json");
        if (!user.isFile()) {
            return Reply.status(401);
        }
        Object orgs = ((Map<?, ?>) parseJson(readUtf8(user))).get("orgs");
        for (Object org : orgs instanceof List ? (List<?>) orgs : Collections.emptyList()) {
            if (orgId.equals(((Map<?, ?>) org).get("id"))) {
                return null;
            }
        }
        return Reply.status(403);
    }

    private static boolean matchesKey(Object keys, String key) {
        return NO_KEY.equals(key) || (key != null && keys instanceof List && ((List<?>) keys).contains(key));
    }

    /** A file or folder below contentDir/area, or null for a path that leaves it or goes into WEB-INF. */
    private File resolveFile(String area, String relative) throws IOException {
        File areaDir = new File(contentDir, area).getCanonicalFile();
        File file = new File(areaDir, relative).getCanonicalFile();
        if (!file.toPath().startsWith(areaDir.toPath()) || file.equals(areaDir)
                || Arrays.asList(relative.split("/")).contains("WEB-INF")) {
            return null;
        }
        return file;
    }

    /** A file, or a folder's index.html. */
    private static Reply fileReply(File file) throws IOException {
        if (file != null && file.isDirectory()) {
            file = new File(file, "index.html");
        }
        if (file == null || !file.isFile()) {
            return Reply.status(404);
        }
        return new Reply(200, contentType(file.getName()), Files.readAllBytes(file.toPath()), file.lastModified());
    }

    /** The project folder zipped (WEB-INF/metadata.json included), entries in name order. */
    private static Reply zipReply(File projectDir, String accept) throws IOException {
        if (projectDir == null || !projectDir.isDirectory()) {
            return Reply.status(404);
        }
        if (accept != null && !accept.contains("application/zip") && !accept.contains("*/*")) {
            return Reply.status(406);
        }
        List<File> files = new ArrayList<>();
        collectFiles(projectDir, files);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        long lastModified = 0;
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : files) {
                ZipEntry entry = new ZipEntry(projectDir.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/'));
                entry.setTime(file.lastModified());
                zip.putNextEntry(entry);
                Files.copy(file.toPath(), zip);
                zip.closeEntry();
                lastModified = Math.max(lastModified, file.lastModified());
            }
        }
        return new Reply(200, "application/zip", bytes.toByteArray(), lastModified);
    }

    private static void collectFiles(File dir, List<File> into) {
        for (File file : listSorted(dir)) {
            if (file.isDirectory()) {
                collectFiles(file, into);
            } else {
                into.add(file);
            }
        }
    }

    private static void send(HttpExchange exchange, Reply r, boolean head) throws IOException {
        if (r.status == 200) {
            String etag = "\"" + sha1(r.body) + "\"";
            exchange.getResponseHeaders().set("ETag", etag);
            if (r.lastModified > 0) {
                exchange.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(r.lastModified)));
            }
            if (notModified(exchange, etag, r.lastModified)) {
                exchange.sendResponseHeaders(304, -1);
                return;
            }
        }
        exchange.getResponseHeaders().set("Content-Type", r.type);
        if (head) {
            // A HEAD answer names the length of the body a GET would get, and sends none.
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(r.body.length));
            exchange.sendResponseHeaders(r.status, -1);
            return;
        }
        exchange.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(r.body);
        }
    }

    /** If-None-Match decides when present; otherwise If-Modified-Since, to the second. */
    private static boolean notModified(HttpExchange exchange, String etag, long lastModified) {
        String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
        if (ifNoneMatch != null) {
            for (String tag : ifNoneMatch.split(",")) {
                String t = tag.trim();
                if (t.equals("*") || t.equals(etag) || t.equals("W/" + etag)) {
                    return true;
                }
            }
            return false;
        }
        String ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (ifModifiedSince == null || lastModified <= 0) {
            return false;
        }
        try {
            long since = ZonedDateTime.parse(ifModifiedSince.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
            return lastModified / 1000 <= since;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.equals("experience.json")) {
            return EXPERIENCE_CONFIG_TYPE;
        }
        if (lower.equals("procedure.json")) {
            return PROCEDURE_TYPE;
        }
        String ext = lower.substring(lower.lastIndexOf('.') + 1);
        switch (ext) {
            case "html": case "htm": return "text/html; charset=utf-8";
            case "js": return "application/javascript; charset=utf-8";
            case "css": return "text/css; charset=utf-8";
            case "json": return "application/json; charset=utf-8";
            case "txt": return "text/plain; charset=utf-8";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "svg": return "image/svg+xml";
            case "mp4": return "video/mp4";
            case "pdf": return "application/pdf";
            case "zip": return "application/zip";
            default: return "application/octet-stream";
        }
    }

    private static List<File> listDirs(File dir) {
        List<File> dirs = new ArrayList<>();
        for (File file : listSorted(dir)) {
            if (file.isDirectory()) {
                dirs.add(file);
            }
        }
        return dirs;
    }

    private static List<File> listSorted(File dir) {
        File[] files = dir.listFiles();
        List<File> list = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
        Collections.sort(list);
        return list;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                query.putIfAbsent(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** A localised text is {"en": "..."}; a plain string is taken as it is. */
    private static Object english(Object text) {
        return text instanceof Map ? ((Map<?, ?>) text).get("en") : text;
    }

    private static void putIfNotNull(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    private static String firstNonNull(String a, String b) {
        return a != null ? a : b;
    }

    private static String readUtf8(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String sha1(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // --- minimal JSON: objects become LinkedHashMap, arrays List, numbers Double/Long ---

    static Object parseJson(String text) {
        int[] pos = {0};
        Object value = parseValue(text, pos);
        skipSpace(text, pos);
        if (pos[0] != text.length()) {
            throw new IllegalArgumentException("Trailing characters in JSON at " + pos[0]);
        }
        return value;
    }

    private static Object parseValue(String s, int[] p) {
        skipSpace(s, p);
        if (p[0] >= s.length()) {
            throw new IllegalArgumentException("Unexpected end of JSON");
        }
        char c = s.charAt(p[0]);
        if (c == '{' || c == '[') {
            boolean object = c == '{';
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> list = new ArrayList<>();
            p[0]++;
            skipSpace(s, p);
            if (p[0] < s.length() && s.charAt(p[0]) == (object ? '}' : ']')) {
                p[0]++;
                return object ? map : list;
            }
            while (true) {
                if (object) {
                    Object name = parseValue(s, p);
                    skipSpace(s, p);
                    expect(s, p, ':');
                    map.put((String) name, parseValue(s, p));
                } else {
                    list.add(parseValue(s, p));
                }
                skipSpace(s, p);
                if (p[0] < s.length() && s.charAt(p[0]) == ',') {
                    p[0]++;
                    continue;
                }
                expect(s, p, object ? '}' : ']');
                return object ? map : list;
            }
        }
        if (c == '"') {
            StringBuilder out = new StringBuilder();
            for (p[0]++; s.charAt(p[0]) != '"'; p[0]++) {
                char ch = s.charAt(p[0]);
                if (ch == '\\') {
                    char e = s.charAt(++p[0]);
                    switch (e) {
                        case 'n': out.append('\n'); break;
                        case 't': out.append('\t'); break;
                        case 'r': out.append('\r'); break;
                        case 'b': out.append('\b'); break;
                        case 'f': out.append('\f'); break;
                        case 'u': out.append((char) Integer.parseInt(s.substring(p[0] + 1, p[0] + 5), 16)); p[0] += 4; break;
                        default: out.append(e);
                    }
                } else {
                    out.append(ch);
                }
            }
            p[0]++;
            return out.toString();
        }
        int start = p[0];
        while (p[0] < s.length() && ",}] \t\r\n".indexOf(s.charAt(p[0])) < 0) {
            p[0]++;
        }
        String word = s.substring(start, p[0]);
        switch (word) {
            case "true": return Boolean.TRUE;
            case "false": return Boolean.FALSE;
            case "null": return null;
            default:
                return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
        }
    }

    private static void skipSpace(String s, int[] p) {
        while (p[0] < s.length() && Character.isWhitespace(s.charAt(p[0]))) {
            p[0]++;
        }
    }

    private static void expect(String s, int[] p, char c) {
        if (p[0] >= s.length() || s.charAt(p[0]) != c) {
            throw new IllegalArgumentException("Expected '" + c + "' in JSON at " + p[0]);
        }
        p[0]++;
    }

    static String toJson(Object value) {
        if (value == null || value instanceof Boolean || value instanceof Number) {
            return String.valueOf(value);
        }
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.append(out.length() > 1 ? "," : "").append(toJson(String.valueOf(e.getKey()))).append(':').append(toJson(e.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                out.append(out.length() > 1 ? "," : "").append(toJson(item));
            }
            return out.append(']').toString();
        }
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toString().toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }
}
