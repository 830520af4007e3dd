// Replacement of the HelloLive REST API, S3 and Cognito (not available here): serves the app's calls from state seeded from seed.json.
package apiserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * The replacement server on 127.0.0.1: the REST API under /api/v2 (/api/v1 too), a path-style S3 store
 * and the two Cognito Identity calls at the root. State lives in a {@link Store}; calls take its lock.
 */
public final class ApiServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String JSON = "application/json; charset=utf-8";
    private static final String AMZ_JSON = "application/x-amz-json-1.1";

    private final Store store;
    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<Pattern, Function<Req, Object>> routes = new LinkedHashMap<>();
    private final Set<Pattern> open = new HashSet<>();
    private Path regionsFile;

    /** A part of a multipart body. */
    static final class Part {
        String name;
        String filename;
        String type;
        byte[] data;
    }

    /** One API call: path segments after /api/v2, parameters (query, form, text parts), body, file part and user. */
    static final class Req {
        final String method;
        final List<String> seg;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final byte[] body;
        final String contentType;
        JsonObject user;
        Part file;

        Req(String method, List<String> seg, byte[] body, String contentType) {
            this.method = method;
            this.seg = seg;
            this.body = body;
            this.contentType = contentType == null ? "" : contentType;
        }

        String param(String name) {
            List<String> v = params.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        List<String> all(String name) {
            return params.getOrDefault(name, List.of());
        }

        /** The parameter; 422 when missing or blank. */
        String need(String name) {
            if (param(name) == null || param(name).isBlank()) {
                throw Store.invalid("The parameter \"" + name + "\" is required.");
            }
            return param(name);
        }

        int intParam(String name, int def) {
            try {
                return param(name) == null ? def : Integer.parseInt(param(name).trim());
            } catch (NumberFormatException e) {
                throw Store.invalid("The parameter \"" + name + "\" must be a number.");
            }
        }

        String seg(int i) {
            return seg.get(i);
        }

        /** Path segment i as a number; 404 when it is not one. */
        int id(int i) {
            try {
                return Integer.parseInt(seg.get(i));
            } catch (NumberFormatException e) {
                throw Store.notFound("Resource");
            }
        }

        /** The JSON object body; 400 when it is not one. */
        JsonObject json() {
            try {
                return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new Store.ApiError(400, "invalid_json", "The body must be a JSON object.");
            }
        }

        /** A list from the JSON body, or from repeated form fields each holding JSON (as the Retrofit client posts them). */
        JsonArray jsonList(String name) {
            if (contentType.contains("json")) {
                JsonElement e = json().get(name);
                return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
            }
            JsonArray a = new JsonArray();
            try {
                for (String v : all(name)) {
                    JsonElement e = JsonParser.parseString(v);
                    if (e.isJsonArray()) {
                        a.addAll(e.getAsJsonArray());
                    } else {
                        a.add(e.getAsJsonObject());
                    }
                }
            } catch (RuntimeException e) {
                throw new Store.ApiError(400, "invalid_json", "\"" + name + "\" must hold JSON objects.");
            }
            return a;
        }
    }

    private ApiServer(int port) throws IOException {
        // The seed beside this file, or the one the system property "seed" names.
        String seedFile = System.getProperty("seed", "");
        try (InputStream in = seedFile.isEmpty() ? ApiServer.class.getResourceAsStream("/apiserver/seed.json") : Files.newInputStream(Path.of(seedFile))) {
            if (in == null) {
                throw new IOException("class path resource /apiserver/seed.json not found");
            }
            store = new Store(in);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "apiserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        store.base = url();
        routes(store);
    }

    /** Starts a server on the port of 127.0.0.1 (0 = a free one), with fresh state from seed.json. */
    public static ApiServer start(int port) {
        try {
            ApiServer s = new ApiServer(port);
            s.writeRegionsFile();
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("API server did not start: " + e.getMessage(), e);
        }
    }

    /** Root URL, e.g. "http://127.0.0.1:54321/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        regionsFile.toFile().delete();
    }

    /** Path of the AWS regions override file (for the com.amazonaws.regions.RegionUtils.fileOverride property). */
    public String regionsOverrideFile() {
        return regionsFile.toString();
    }

    /** Bytes stored in the S3 store under bucket/key, or null. */
    public byte[] storedObject(String bucket, String key) {
        synchronized (store) {
            Store.Blob b = store.objects.get(bucket + "/" + key);
            return b == null ? null : b.bytes.clone();
        }
    }

    /**
     * What the insurer's portal does on a ticket: a remote command to its live stream (flashlight_on,
     * ...), or a call to its inspector and the hang-up, which give the call's OpenTok session
     * (session_id, token) for the portal's side to join or leave.
     */
    public JsonObject portal(String action, int ticketId) {
        synchronized (store) {
            return store.portal(action, ticketId);
        }
    }

    /** The server's notes since the last call: uploads, S3 objects, notes, ticket steps, stream sessions and stops. */
    public List<String> takeLog() {
        synchronized (store) {
            List<String> lines = new ArrayList<>(store.log);
            store.log.clear();
            return lines;
        }
    }

    public int storedObjectCount() {
        synchronized (store) {
            return store.objects.size();
        }
    }

    public static void main(String[] args) throws InterruptedException {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.url());
        System.out.println("regions override: " + s.regionsOverrideFile());
        Thread.currentThread().join();
    }

    private void routes(Store s) {
        route(true, "POST sessions", s::login);
        route(true, "PUT passwords", s::changePassword);
        route(true, "POST password_resets", s::passwordReset);
        route(true, "GET api_versions", s::apiVersions);
        route(true, "GET settings", s::settings);
        route(true, "GET endpoints/(enterprise|customer)", s::endpoint);
        route(true, "GET files/*", s::file);
        route(true, "POST errors", s::error);
        route(false, "GET users/*/profile", s::profile);
        route(false, "GET users/*/avatar_upload_settings", s::avatarUploadSettings);
        route(false, "POST inspector_availability", s::setAvailability);
        route(false, "DELETE inspector_availability", s::clearAvailability);
        route(false, "GET tickets", s::tickets);
        route(false, "GET tickets/search", s::search);
        route(false, "GET tickets/*", s::details);
        route(false, "POST tickets", s::createTicket);
        route(false, "PUT tickets(/*)?", s::updateTicket);
        route(false, "POST tickets/*/accept_assignment", s::acceptAssignment);
        route(false, "POST tickets/*/arrival", s::arrival);
        route(false, "POST tickets/*/inspection_complete", s::inspectionComplete);
        route(false, "POST tickets/*/complete_job", s::completeJob);
        route(false, "GET tickets/*/capability_token", s::capabilityToken);
        route(false, "GET tickets/*/notes", s::notes);
        route(false, "POST tickets/*/notes", s::createNote);
        route(false, "GET tickets/*/shares", s::shares);
        route(false, "POST tickets/*/shares", s::createShares);
        route(false, "DELETE shares/*", s::deleteShare);
        route(false, "GET tickets/*/portal_url", s::portalUrl);
        route(false, "GET (tickets/*/)?report_settings", s::reportSettings);
        route(false, "POST tickets/*/reports", s::createReport);
        route(false, "GET reports/*", s::reportStatus);
        route(false, "GET reports/*/pdf", s::reportPdf);
        route(false, "POST tickets/*/(photos|videos|attachments)", s::upload);
        route(false, "POST webrtc/sessions", s::webrtcSession);
        route(false, "PUT webrtc/remote_activation", s::remoteActivation);
        route(false, "POST webrtc/remote_activation/*/*", s::remoteCommand);
        route(false, "DELETE webrtc/videos/*", s::stopVideo);
        route(false, "GET webrtc/voip_calls", s::voipCalls);
        route(false, "PUT webrtc/voip_calls/*", s::updateVoipCall);
        route(false, "POST speed_test", s::speedTest);
    }

    /** A route "METHOD path", "*" standing for one segment; open = API key only. */
    private void route(boolean isOpen, String spec, Function<Req, Object> handler) {
        Pattern p = Pattern.compile(spec.replace("*", "[^/]+"));
        routes.put(p, handler);
        if (isOpen) {
            open.add(p);
        }
    }

    private void handle(HttpExchange ex) {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getRawPath();
            synchronized (store) {
                if (path.matches("/api/v[12](/.*)?")) {
                    api(ex, path.substring(5, 7), path.substring(7), body);
                } else if ("POST".equals(ex.getRequestMethod()) && "/".equals(path) && ex.getRequestHeaders().containsKey("X-Amz-Target")) {
                    cognito(ex, body);
                } else {
                    s3(ex, decode(path.substring(1)), body);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, JSON, Store.obj("error_key", "internal_error", "message", String.valueOf(e)));
            } catch (IOException | RuntimeException ignored) {
                // The answer was already under way.
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, Object body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body instanceof byte[] ? (byte[]) body : GSON.toJson((JsonElement) body).getBytes(StandardCharsets.UTF_8);
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
        }
        ex.sendResponseHeaders(status, head || bytes.length == 0 ? -1 : bytes.length);
        if (!head && bytes.length > 0) {
            ex.getResponseBody().write(bytes);
        }
    }

    /** Percent-decoding of a path ("+" stays "+"). */
    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    // ---- REST API

    /** A call under /api/{version}/{path}. */
    private void api(HttpExchange ex, String version, String path, byte[] body) throws IOException {
        List<String> seg = new ArrayList<>();
        Arrays.stream(path.split("/")).filter(x -> !x.isEmpty()).forEach(x -> seg.add(decode(x)));
        Req r = new Req(ex.getRequestMethod(), seg, body, ex.getRequestHeaders().getFirst("Content-Type"));
        try {
            form(ex.getRequestURI().getRawQuery(), r.params);
            String type = r.contentType.toLowerCase(Locale.ROOT);
            if (type.startsWith("application/x-www-form-urlencoded")) {
                form(new String(body, StandardCharsets.UTF_8), r.params);
            } else if (type.startsWith("multipart/form-data")) {
                multipart(r);
            }
            String call = r.method + " " + String.join("/", seg);
            // Stored files are plain URLs (as from a CDN), shown by image views without the key.
            if (!call.startsWith("GET files/") && !store.seed.getAsJsonArray("api_keys").contains(new JsonPrimitive(String.valueOf(ex.getRequestHeaders().getFirst("X-Api-Key"))))) {
                throw new Store.ApiError(403, "invalid_api_key", "Invalid or missing API key.");
            }
            if (!store.versions().contains(new JsonPrimitive(version))) {
                throw new Store.ApiError(426, "upgrade_required", "This version of the app is no longer supported. Please update it.");
            }
            Pattern route = routes.keySet().stream().filter(p -> p.matcher(call).matches()).findFirst()
                    .orElseThrow(() -> Store.notFound("Resource"));
            if (!open.contains(route)) {
                // Without a session the API key acts for its user (apps with login switched off).
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                r.user = auth == null ? store.users.get(store.seed.get("api_key_user").getAsInt())
                        : auth.startsWith("Token ") ? store.userOfToken(auth.substring(6).trim()) : null;
                if (r.user == null) {
                    throw new Store.ApiError(401, "session_expired", "Your session has expired. Please log in again.");
                }
            }
            Object result = routes.get(route).apply(r);
            if (result instanceof Store.Blob) {
                send(ex, 200, ((Store.Blob) result).type, ((Store.Blob) result).bytes);
            } else {
                send(ex, result == null ? 204 : 200, result == null ? null : JSON, result);
            }
        } catch (Store.ApiError e) {
            send(ex, e.status, JSON, e.body);
        }
    }

    private static void form(String text, Map<String, List<String>> into) {
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            into.computeIfAbsent(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8), x -> new ArrayList<>())
                    .add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Splits a multipart body: the "file" part to r.file, text parts to r.params (JSON-typed text unwrapped, as Retrofit sends it). */
    private static void multipart(Req r) {
        String boundary = attribute(r.contentType, "boundary");
        if (boundary == null) {
            throw new Store.ApiError(400, "invalid_multipart", "The multipart boundary is missing.");
        }
        byte[] b = r.body;
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(b, Arrays.copyOfRange(delim, 2, delim.length), 0);
        while (pos >= 0 && pos + delim.length - 1 < b.length && b[pos + delim.length - 2] != '-') {
            int start = pos + delim.length;
            int next = indexOf(b, delim, start);
            int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                throw new Store.ApiError(400, "invalid_multipart", "The multipart body is malformed.");
            }
            Part part = new Part();
            for (String h : new String(b, start, headEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                if (h.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) {
                    part.name = attribute(h, "name");
                    part.filename = attribute(h, "filename");
                } else if (h.toLowerCase(Locale.ROOT).startsWith("content-type:")) {
                    part.type = h.substring(13).trim();
                }
            }
            part.data = Arrays.copyOfRange(b, headEnd + 4, next);
            if ("file".equals(part.name)) {
                r.file = part;
            } else if (part.name != null) {
                JsonElement e = part.type != null && part.type.contains("json") ? JsonParser.parseString(new String(part.data, StandardCharsets.UTF_8)) : null;
                r.params.computeIfAbsent(part.name, x -> new ArrayList<>())
                        .add(e != null && e.isJsonPrimitive() ? e.getAsString() : new String(part.data, StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
    }

    /** The value of name=... (quotes removed) in a header, or null. */
    private static String attribute(String header, String name) {
        for (String p : header.split(";")) {
            if (p.trim().toLowerCase(Locale.ROOT).startsWith(name + "=")) {
                return p.trim().substring(name.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- S3

    /** PUT, GET and HEAD of /bucket/key on the buckets the settings name. */
    private void s3(HttpExchange ex, String path, byte[] body) throws IOException {
        String bucket = path.contains("/") ? path.substring(0, path.indexOf('/')) : path;
        String key = path.substring(bucket.length() + (path.contains("/") ? 1 : 0));
        String method = ex.getRequestMethod();
        if (!settingValues("aws_uploading_bucket", "audit_aws_uploading_bucket").contains(bucket)) {
            s3Error(ex, 404, "NoSuchBucket", "The specified bucket does not exist.", bucket);
        } else if (key.isEmpty() || !Set.of("PUT", "GET", "HEAD").contains(method)) {
            s3Error(ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.", path);
        } else if (!"PUT".equals(method)) {
            Store.Blob b = store.objects.get(path);
            if (b == null) {
                s3Error(ex, 404, "NoSuchKey", "The specified key does not exist.", key);
                return;
            }
            // The whole object is always sent with 200 and any Range header is ignored, unlike S3,
            // which answers a range request with 206 and only the bytes asked for.
            ex.getResponseHeaders().set("ETag", "\"" + md5Hex(b.bytes) + "\"");
            ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(b.time).atOffset(ZoneOffset.UTC)));
            send(ex, 200, b.type, b.bytes);
        } else {
            // No request signature or credential is checked, so any or none is accepted here,
            // unlike S3, which rejects a request whose signature does not verify.
            String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
            String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
            String decodedLength = ex.getRequestHeaders().getFirst("x-amz-decoded-content-length");
            boolean chunked = (sha != null && sha.startsWith("STREAMING-")) || (encoding != null && encoding.contains("aws-chunked"));
            byte[] data = chunked ? awsChunked(body) : body;
            if (data == null || (chunked && decodedLength != null && !decodedLength.trim().equals(String.valueOf(data.length)))) {
                s3Error(ex, 400, "IncompleteBody", "The aws-chunked body is malformed or does not match x-amz-decoded-content-length.", key);
                return;
            }
            String md5 = md5Hex(data);
            String contentMd5 = ex.getRequestHeaders().getFirst("Content-MD5");
            if (contentMd5 != null && !md5.equals(String.format("%032x", new BigInteger(1, Base64.getDecoder().decode(contentMd5.trim()))))) {
                s3Error(ex, 400, "BadDigest", "The Content-MD5 you specified did not match what we received.", key);
                return;
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            // Only the bytes and the Content-Type are kept; x-amz-meta-* and other object headers
            // are dropped and never sent back, whereas S3 stores them and returns them on GET and
            // HEAD.
            store.objects.put(path, new Store.Blob(data, type == null ? "binary/octet-stream" : type));
            store.log.add("s3 " + bucket + " " + key + ": " + data.length + " bytes");
            ex.getResponseHeaders().set("ETag", "\"" + md5 + "\"");
            send(ex, 200, null, null);
        }
    }

    /** Decodes "<hex-size>;chunk-signature=<sig>\r\n<data>\r\n" chunks up to the 0-size one; null when malformed. */
    static byte[] awsChunked(byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Each chunk-signature is split off and discarded unchecked, where S3 verifies every
            // chunk's signature as part of a chain that starts with the request's signature.
            for (int p = 0, eol; (eol = indexOf(b, new byte[]{'\r', '\n'}, p)) >= 0; ) {
                int size = Integer.parseInt(new String(b, p, eol - p, StandardCharsets.ISO_8859_1).split(";")[0].trim(), 16);
                p = eol + 2;
                if (size == 0) {
                    return out.toByteArray();
                }
                if (size < 0 || p + size + 2 > b.length || b[p + size] != '\r' || b[p + size + 1] != '\n') {
                    return null;
                }
                out.write(b, p, size);
                p += size + 2;
            }
        } catch (RuntimeException e) {
            // Not a chunk header.
        }
        return null;
    }

    private static void s3Error(HttpExchange ex, int status, String code, String message, String resource) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message + "</Message><Resource>"
                + resource.replace("&", "&amp;").replace("<", "&lt;") + "</Resource><RequestId>" + Store.hex(8) + "</RequestId></Error>";
        send(ex, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5Hex(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Set<String> settingValues(String... names) {
        Set<String> set = new LinkedHashSet<>();
        Arrays.stream(names).filter(store.settings::has).forEach(n -> set.add(store.settings.get(n).getAsString()));
        return set;
    }

    // ---- Cognito Identity

    /** GetId (a new identity of a known pool) and GetCredentialsForIdentity (random credentials for an hour). */
    private void cognito(HttpExchange ex, byte[] body) throws IOException {
        String target = ex.getRequestHeaders().getFirst("X-Amz-Target");
        JsonObject in;
        try {
            in = body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            in = null;
        }
        String pool = in != null && in.has("IdentityPoolId") ? in.get("IdentityPoolId").getAsString() : null;
        String id = in != null && in.has("IdentityId") ? in.get("IdentityId").getAsString() : null;
        JsonObject out;
        if (in == null) {
            out = Store.obj("__type", "SerializationException", "message", "The body is not a JSON object.");
        } else if ("AWSCognitoIdentityService.GetId".equals(target)) {
            // Only the pool is checked, and each call makes a new IdentityId; Cognito also
            // validates the provider tokens in Logins and returns the identity already linked to a
            // known login.
            if (settingValues("aws_identity_pool_id", "audit_aws_identity_pool_id").contains(pool)) {
                id = pool.substring(0, Math.max(0, pool.indexOf(':'))) + ":" + UUID.randomUUID();
                store.identities.put(id, pool);
                out = Store.obj("IdentityId", id);
            } else {
                out = Store.obj("__type", "ResourceNotFoundException", "message", "IdentityPool '" + pool + "' not found.");
            }
        } else if ("AWSCognitoIdentityService.GetCredentialsForIdentity".equals(target)) {
            // The credentials are random strings that nothing on this server ever checks, where
            // Cognito issues real temporary AWS credentials; Logins sent with the request are
            // ignored.
            out = !store.identities.containsKey(id) ? Store.obj("__type", "ResourceNotFoundException", "message", "Identity '" + id + "' not found.")
                    : Store.obj("IdentityId", id, "Credentials", Store.obj("AccessKeyId", "ASIA" + Store.hex(8).toUpperCase(Locale.ROOT),
                    "SecretKey", Base64.getEncoder().encodeToString(Store.hex(15).getBytes(StandardCharsets.US_ASCII)),
                    "SessionToken", Store.hex(64), "Expiration", System.currentTimeMillis() / 1000 + 3600));
        } else {
            // Only GetId and GetCredentialsForIdentity are known to this stub; every other Cognito
            // Identity operation, which Cognito itself carries out, ends here with
            // UnknownOperationException.
            out = Store.obj("__type", "UnknownOperationException", "message", "Unknown operation " + target);
        }
        send(ex, out.has("__type") ? 400 : 200, AMZ_JSON, out);
    }

    /** Writes the regions override XML: each region the settings name, with cognito-identity and s3 on this server. */
    private void writeRegionsFile() throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<XmlFile>\n  <Regions>\n");
        for (String region : settingValues("aws_region", "audit_aws_region")) {
            xml.append("    <Region>\n      <Name>").append(region).append("</Name>\n      <Domain>amazonaws.com</Domain>\n");
            for (String service : List.of("cognito-identity", "s3")) {
                xml.append("      <Endpoint><ServiceName>").append(service).append("</ServiceName><Http>true</Http><Https>true</Https>")
                        .append("<Hostname>127.0.0.1:").append(server.getAddress().getPort()).append("</Hostname></Endpoint>\n");
            }
            xml.append("    </Region>\n");
        }
        regionsFile = Files.createTempFile("apiserver-regions-", ".xml");
        regionsFile.toFile().deleteOnExit();
        Files.write(regionsFile, xml.append("  </Regions>\n</XmlFile>\n").toString().getBytes(StandardCharsets.UTF_8));
    }
}
