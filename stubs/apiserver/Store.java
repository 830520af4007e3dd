// Replacement of the HelloLive REST API, S3 and Cognito (not available here): the server's state and the API calls on it.
package apiserver;

import com.google.gson.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * In-memory state seeded from seed.json, and the REST operations on it. Callers hold its lock.
 */
final class Store {
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
    static final String REQUIREMENTS = "At least 8 characters, with a digit";
    private static final Pattern LAT_LNG = Pattern.compile("(-?\\d+\\.\\d+),\\s*(-?\\d+\\.\\d+)");
    private static final Pattern CUSTOM_FIELD = Pattern.compile("ticket\\[custom_fields\\]\\[(.+)\\]");
    private static final List<String> COMMANDS = List.of("flashlight_off", "flashlight_on", "snapshoter_take", "gps_allow_request");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Gson GSON = new Gson();

    final JsonObject seed;
    final JsonObject settings;
    final Map<Integer, JsonObject> users = new TreeMap<>();
    final Map<Integer, JsonObject> tickets = new TreeMap<>();
    final List<JsonObject> notes = new ArrayList<>();
    final Map<Integer, JsonObject> shares = new TreeMap<>();
    final Map<Integer, JsonObject> reports = new TreeMap<>();
    final Map<Integer, Blob> files = new TreeMap<>();
    final Map<String, JsonObject> demonstrations = new HashMap<>();
    final Map<Integer, JsonObject> streamVideos = new HashMap<>();
    final Map<Integer, JsonObject> calls = new TreeMap<>();
    final Map<String, Blob> objects = new LinkedHashMap<>();
    final Map<String, String> identities = new HashMap<>();
    /** What the server stored or changed, for the start command to print. */
    final List<String> log = new ArrayList<>();
    final Map<String, Integer> issuedTokens = new HashMap<>();
    final List<JsonObject> errors = new ArrayList<>();
    private final Map<String, long[]> sessions = new HashMap<>();
    private int nextId;
    private int nextTicket;
    private int nextFile = 1;
    /** Server root URL, e.g. "http://127.0.0.1:8080/". */
    String base;

    /** Stored bytes with their content type and time. */
    static final class Blob {
        final byte[] bytes;
        final String type;
        final long time = System.currentTimeMillis();

        Blob(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
        }
    }

    /** An API error: HTTP status and the {"error_key","message",...} body. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final JsonObject body;

        ApiError(int status, String key, String message, Object... more) {
            super(message);
            this.status = status;
            body = merge(obj("error_key", key, "message", message), obj(more));
        }
    }

    Store(InputStream seedJson) {
        seed = JsonParser.parseReader(new InputStreamReader(seedJson, StandardCharsets.UTF_8)).getAsJsonObject();
        settings = seed.getAsJsonObject("settings");
        seed.getAsJsonArray("users").forEach(e -> users.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject().deepCopy()));
        for (JsonElement e : seed.getAsJsonArray("tickets")) {
            JsonObject t = e.getAsJsonObject().deepCopy();
            List.of("photos", "videos", "attachments").forEach(k -> t.add(k, t.has(k) ? t.get(k) : new JsonArray()));
            tickets.put(t.get("id").getAsInt(), t);
            nextTicket = Math.max(nextTicket, t.get("id").getAsInt() + 1);
        }
        seed.getAsJsonArray("notes").forEach(e -> notes.add(e.getAsJsonObject().deepCopy()));
        nextId = Math.max(1, notes.stream().mapToInt(n -> n.get("id").getAsInt() + 1).max().orElse(1));
    }

    // ---- helpers

    /** A JSON object from name/value pairs; null values are left out. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
            }
        }
        return o;
    }

    /** Adds from's members to into; returns into. */
    static JsonObject merge(JsonObject into, JsonObject from) {
        from.entrySet().forEach(e -> into.add(e.getKey(), e.getValue()));
        return into;
    }

    /** The named members of o, those present. */
    private static JsonObject pick(JsonObject o, String... names) {
        JsonObject r = new JsonObject();
        for (String n : names) {
            if (o != null && o.has(n)) {
                r.add(n, o.get(n));
            }
        }
        return r;
    }

    /** The value; 404 "<what> not found." when it is null. */
    static <T> T found(T value, String what) {
        if (value == null) {
            throw notFound(what);
        }
        return value;
    }

    static ApiError notFound(String what) {
        return new ApiError(404, "not_found", what + " not found.");
    }

    static ApiError invalid(String message) {
        return new ApiError(422, "invalid_params", message);
    }

    static String now() {
        return date(System.currentTimeMillis());
    }

    static String date(long millis) {
        return DATE.format(Instant.ofEpochMilli(millis).atOffset(ZoneOffset.UTC));
    }

    private static long millis(JsonElement d) {
        return d == null || d.isJsonNull() ? 0 : OffsetDateTime.parse(d.getAsString(), DATE).toInstant().toEpochMilli();
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return String.format("%0" + 2 * bytes + "x", new BigInteger(1, b));
    }

    private static String str(JsonObject o, String name) {
        return set(o, name) ? o.get(name).getAsString() : null;
    }

    private static boolean set(JsonObject o, String name) {
        return o != null && o.has(name) && !o.get(name).isJsonNull();
    }

    private static boolean flag(JsonObject o, String name) {
        return set(o, name) && o.get(name).getAsBoolean();
    }

    private static int id(JsonObject o) {
        return o.get("id").getAsInt();
    }

    /** The first "lat,lng" pair in an android.location.Location text, or null. */
    static double[] location(String text) {
        Matcher m = text == null ? null : LAT_LNG.matcher(text);
        return m != null && m.find() ? new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))} : null;
    }

    private static Comparator<JsonObject> newestFirst() {
        return Comparator.comparingLong((JsonObject o) -> -millis(o.get("created_at"))).thenComparingInt(o -> -id(o));
    }

    // ---- sessions, users, settings

    /** The user of a live session token, or null. */
    JsonObject userOfToken(String token) {
        sessions.values().removeIf(s -> s[1] <= System.currentTimeMillis());
        long[] s = token == null ? null : sessions.get(token);
        return s == null ? null : users.get((int) s[0]);
    }

    private JsonObject userByEmail(String email) {
        return users.values().stream().filter(x -> email != null && str(x, "email").equalsIgnoreCase(email.trim())).findFirst().orElse(null);
    }

    private JsonObject checkCredentials(ApiServer.Req r) {
        JsonObject u = userByEmail(r.param("email"));
        if (u == null || !str(u, "password").equals(r.param("password"))) {
            throw new ApiError(422, "invalid_credentials", "Invalid email or password.");
        }
        return u;
    }

    private JsonObject newSession(JsonObject u) {
        String token = hex(20);
        // The user's own session lifetime (seconds), else the seed's (minutes).
        long ttl = u.has("session_ttl_seconds") ? u.get("session_ttl_seconds").getAsLong() * 1000
                : (seed.has("session_ttl_minutes") ? seed.get("session_ttl_minutes").getAsLong() : 720) * 60_000;
        sessions.put(token, new long[]{id(u), System.currentTimeMillis() + ttl});
        JsonObject s = pick(u, "id", "first_name", "last_name", "email");
        s.addProperty("token", token);
        return s;
    }

    JsonObject login(ApiServer.Req r) {
        JsonObject u = checkCredentials(r);
        if (flag(u, "password_expired")) {
            throw new ApiError(403, "password_expired", "Your password has expired. Please choose a new one.",
                    "title", "Password expired", "requirements", REQUIREMENTS);
        }
        return newSession(u);
    }

    JsonObject changePassword(ApiServer.Req r) {
        JsonObject u = checkCredentials(r);
        String pw = r.param("new_password");
        if (pw == null || pw.length() < 8 || !pw.matches(".*\\d.*")) {
            throw new ApiError(422, "password_requirements", "The new password does not meet the requirements.",
                    "requirements", REQUIREMENTS);
        }
        u.addProperty("password", pw);
        u.addProperty("password_expired", false);
        note("user " + id(u) + " password changed");
        return newSession(u);
    }

    JsonObject passwordReset(ApiServer.Req r) {
        JsonObject u = found(userByEmail(r.param("email")), "User");
        u.addProperty("password_reset_requested_at", now());
        return obj("message", "Password reset instructions were sent to " + str(u, "email") + ".");
    }

    /** The API versions the server still serves (the seed's api_versions, else v1 and v2). */
    JsonArray versions() {
        return seed.has("api_versions") ? seed.getAsJsonArray("api_versions") : JsonParser.parseString("[\"v1\", \"v2\"]").getAsJsonArray();
    }

    JsonObject apiVersions(ApiServer.Req r) {
        return obj("versions", versions(), "current", versions().get(versions().size() - 1));
    }

    /** Tenant settings, merged with a user's overrides for table=user&id=N. */
    JsonObject settings(ApiServer.Req r) {
        JsonObject s = settings.deepCopy();
        if (r.param("table") == null && r.param("id") == null) {
            return s;
        }
        if (!"user".equals(r.param("table"))) {
            throw invalid("Unknown settings table: " + r.param("table"));
        }
        JsonObject u = found(users.get(r.intParam("id", -1)), "User");
        if (set(u, "settings")) {
            u.getAsJsonObject("settings").entrySet().forEach(e -> s.add(e.getKey(), e.getValue()));
        }
        return s;
    }

    JsonObject endpoint(ApiServer.Req r) {
        String name = r.param("enterprise".equals(r.seg(1)) ? "domain" : "company");
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("endpoints").getAsJsonObject(r.seg(1)).entrySet()) {
            if (name != null && e.getKey().equalsIgnoreCase(name.trim())) {
                return obj("url", e.getValue());
            }
        }
        throw notFound("Endpoint");
    }

    JsonObject error(ApiServer.Req r) {
        errors.add(obj("level", r.param("level"), "message", r.param("message"), "stacktrace", r.param("stacktrace"), "received_at", now()));
        return new JsonObject();
    }

    private JsonObject me(ApiServer.Req r) {
        if (r.id(1) != id(r.user)) {
            throw new ApiError(403, "forbidden", "Not allowed for another user.");
        }
        return r.user;
    }

    JsonObject profile(ApiServer.Req r) {
        JsonObject u = me(r);
        JsonObject p = pick(u, "id", "first_name", "last_name", "email", "image_avatar", "is_mobile_registration_complete");
        String object = settings.get("aws_uploading_bucket").getAsString() + "/" + str(u, "avatar_key");
        if (set(u, "avatar_key") && objects.containsKey(object)) {
            p.addProperty("image_avatar", base + object);
        }
        return p;
    }

    JsonObject avatarUploadSettings(ApiServer.Req r) {
        JsonObject u = me(r);
        String bucket = settings.get("aws_uploading_bucket").getAsString();
        String key = "avatars/" + id(u) + "/" + r.need("file_name").replaceAll("[^A-Za-z0-9._-]", "_");
        u.addProperty("avatar_key", key);
        return obj("bucket", bucket, "key", key, "url", base + bucket + "/" + key);
    }

    JsonObject setAvailability(ApiServer.Req r) {
        double[] at = location(r.param("location"));
        int period = r.intParam("period", 0);
        if (at == null || period <= 0) {
            throw invalid("A location and a positive period are required.");
        }
        JsonObject a = obj("end_period", System.currentTimeMillis() + period * 1000L, "latitude", at[0], "longitude", at[1]);
        r.user.add("availability", a);
        note("user " + id(r.user) + " available for " + period + " s at " + at[0] + "," + at[1]);
        return a.deepCopy();
    }

    JsonObject clearAvailability(ApiServer.Req r) {
        r.user.remove("availability");
        note("user " + id(r.user) + " availability stopped");
        return new JsonObject();
    }

    // ---- tickets

    /** The ticket of path segment 1, in the user's tenant; else 404. */
    private JsonObject ticket(ApiServer.Req r) {
        return ownTicket(r.id(1), r);
    }

    private JsonObject ownTicket(int id, ApiServer.Req r) {
        JsonObject t = tickets.get(id);
        if (t == null || t.get("tenant_id").getAsInt() != r.user.get("tenant_id").getAsInt()) {
            throw notFound("Ticket");
        }
        return t;
    }

    /** A ticket as the client sees it; detailed adds notes, photos, videos, attachments and contact data. */
    private JsonObject ticketJson(JsonObject t, JsonObject user, boolean detailed) {
        JsonObject o = t.deepCopy();
        List.of("assigned_to", "tenant_id").forEach(o::remove);
        if (detailed) {
            JsonArray list = new JsonArray();
            ticketNotes(id(t)).forEach(n -> list.add(noteJson(n)));
            o.add("notes", list);
        } else {
            List.of("photos", "videos", "attachments", "job_notes", "contact", "address").forEach(o::remove);
        }
        o.addProperty("assigned_to_me", set(t, "assigned_to") && t.get("assigned_to").getAsInt() == id(user));
        o.addProperty("assignment_expired", flag(t, "assignment_expired"));
        o.addProperty("status", set(t, "completed_at") ? "completed" : set(t, "inspection_completed_at") ? "inspected"
                : set(t, "arrived_at") ? "arrived" : set(t, "assignment_accepted_at") ? "accepted"
                : set(t, "assigned_to") ? "assigned" : "open");
        return o;
    }

    private JsonArray ticketList(List<JsonObject> list, JsonObject user) {
        JsonArray a = new JsonArray();
        list.forEach(t -> a.add(ticketJson(t, user, false)));
        return a;
    }

    private List<JsonObject> tenantTickets(JsonObject user) {
        List<JsonObject> list = new ArrayList<>(tickets.values());
        list.removeIf(t -> t.get("tenant_id").getAsInt() != user.get("tenant_id").getAsInt());
        list.sort(newestFirst());
        return list;
    }

    /** The per_page/offset slice; offset counts items. */
    private static <T> List<T> page(List<T> list, ApiServer.Req r) {
        int from = Math.min(list.size(), Math.max(0, r.intParam("offset", 0)));
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + Math.max(1, r.intParam("per_page", 20)))));
    }

    JsonArray tickets(ApiServer.Req r) {
        List<JsonObject> list = tenantTickets(r.user);
        if (r.param("priority") != null) {
            int p = r.intParam("priority", 0);
            list.removeIf(t -> !set(t, "priority") || t.get("priority").getAsInt() != p);
        }
        if ("PRIORITY".equalsIgnoreCase(r.param("sort"))) {
            list.sort(Comparator.comparingInt((JsonObject t) -> set(t, "priority") ? t.get("priority").getAsInt() : Integer.MAX_VALUE)
                    .thenComparing(newestFirst()));
        }
        return ticketList(page(list, r), r.user);
    }

    JsonArray search(ApiServer.Req r) {
        String q = r.need("query").toLowerCase(Locale.ROOT);
        List<JsonObject> list = tenantTickets(r.user);
        list.removeIf(t -> {
            JsonObject c = set(t, "customer") ? t.getAsJsonObject("customer") : new JsonObject();
            List<String> texts = new ArrayList<>(Arrays.asList(str(t, "display_name"), str(t, "external_system_record_id"),
                    str(c, "first_name") + " " + str(c, "last_name")));
            if (set(t, "custom_fields")) {
                t.getAsJsonObject("custom_fields").entrySet().forEach(e -> texts.add(e.getValue().isJsonNull() ? null : e.getValue().getAsString()));
            }
            return texts.stream().noneMatch(s -> s != null && s.toLowerCase(Locale.ROOT).contains(q));
        });
        return ticketList(list, r.user);
    }

    JsonObject details(ApiServer.Req r) {
        return ticketJson(ticket(r), r.user, true);
    }

    JsonObject createTicket(ApiServer.Req r) {
        int id = nextTicket++;
        String contact = r.param("contact_name") == null ? "" : r.param("contact_name").trim();
        String field = r.param("field_name") == null ? "" : r.param("field_name").trim();
        String[] names = contact.split("\\s+", 2);
        JsonObject fields = new JsonObject();
        r.params.forEach((k, v) -> {
            Matcher m = CUSTOM_FIELD.matcher(k);
            if (m.matches()) {
                fields.addProperty(m.group(1), v.get(0));
            }
        });
        double[] at = location(r.param("location"));
        JsonObject t = obj("id", id, "tenant_id", r.user.get("tenant_id"),
                "display_name", !field.isEmpty() ? field : !contact.isEmpty() ? contact : settings.get("ticket_label").getAsString() + " " + id,
                "customer", obj("first_name", names[0], "last_name", names.length > 1 ? names[1] : "", "account_uid", "CLM-" + id),
                "custom_fields", fields, "external_system_record_id", r.param("external_system_record_id"), "created_at", now(), "assigned_to", id(r.user), "assigned_at", now(),
                "video_capture", "both", "source_tag", r.param("source_tag"), "job_notes", r.param("job_notes"),
                "contact", obj("name", r.param("contact_name"), "phone", r.param("contact_phone"), "email", r.param("contact_email")),
                "address", obj("address", r.param("address"), "city", r.param("city"), "state", r.param("state"), "zip", r.param("zip")),
                "latitude", at == null ? null : at[0], "longitude", at == null ? null : at[1], "restrictions", new JsonObject(),
                "photos", new JsonArray(), "videos", new JsonArray(), "attachments", new JsonArray());
        tickets.put(id, t);
        return ticketJson(t, r.user, false);
    }

    /** PUT /tickets/{id}, or PUT /tickets with the id in the body. */
    JsonObject updateTicket(ApiServer.Req r) {
        JsonObject body = r.json();
        if (r.seg.size() == 1 && !set(body, "id")) {
            throw invalid("The ticket id is required.");
        }
        JsonObject t = r.seg.size() == 1 ? ownTicket(body.get("id").getAsInt(), r) : ticket(r);
        pick(body, "custom_fields", "external_system_record_id", "display_name", "customer").entrySet().forEach(e -> t.add(e.getKey(), e.getValue()));
        return ticketJson(t, r.user, false);
    }

    /** Sets the field to now when it is unset and the required field is set; else 422. */
    private JsonObject transition(ApiServer.Req r, String field, String requires, String message) {
        JsonObject t = ticket(r);
        if (set(t, field) || (requires != null && !set(t, requires))) {
            throw new ApiError(422, "invalid_transition", message);
        }
        t.addProperty(field, now());
        note("ticket " + id(t) + " " + field + " " + t.get(field).getAsString());
        return t;
    }

    JsonObject acceptAssignment(ApiServer.Req r) {
        JsonObject t = ticket(r);
        boolean mine = set(t, "assigned_to") && t.get("assigned_to").getAsInt() == id(r.user);
        if (!mine || flag(t, "assignment_expired")) {
            throw new ApiError(422, "invalid_transition", mine ? "The assignment has expired." : "The ticket is not assigned to you.");
        }
        return ticketJson(transition(r, "assignment_accepted_at", null, "The assignment is already accepted."), r.user, true);
    }

    JsonObject arrival(ApiServer.Req r) {
        JsonObject t = transition(r, "arrived_at", "assignment_accepted_at", "Arrival needs an accepted assignment, once.");
        double[] at = location(r.param("location"));
        if (at != null) {
            t.addProperty("arrival_latitude", at[0]);
            t.addProperty("arrival_longitude", at[1]);
        }
        return ticketJson(t, r.user, true);
    }

    JsonObject inspectionComplete(ApiServer.Req r) {
        return ticketJson(transition(r, "inspection_completed_at", "arrived_at", "Inspection completion needs an arrival, once."), r.user, true);
    }

    JsonObject completeJob(ApiServer.Req r) {
        return ticketJson(transition(r, "completed_at", "inspection_completed_at", "Job completion needs a completed inspection, once."), r.user, true);
    }

    JsonObject capabilityToken(ApiServer.Req r) {
        JsonObject t = ticket(r);
        String token = hex(16);
        issuedTokens.put(token, id(t));
        return obj("token", token, "scope", r.need("scope"), "ticket_id", id(t));
    }

    JsonObject portalUrl(ApiServer.Req r) {
        JsonObject t = ticket(r);
        String token = hex(16);
        issuedTokens.put(token, id(t));
        return obj("url", seed.get("portal_base_url").getAsString() + "/claims/" + id(t) + "?token=" + token);
    }

    // ---- notes and shares

    private List<JsonObject> ticketNotes(int ticketId) {
        List<JsonObject> list = new ArrayList<>(notes);
        list.removeIf(n -> n.get("ticket_id").getAsInt() != ticketId);
        list.sort(newestFirst());
        return list;
    }

    private JsonObject noteJson(JsonObject n) {
        return obj("id", n.get("id"), "claim_id", n.get("ticket_id"), "content", n.get("content"),
                "author", pick(users.get(n.get("author_id").getAsInt()), "id", "first_name", "last_name", "email", "image_avatar"),
                "created_at", n.get("created_at"), "updated_at", set(n, "updated_at") ? n.get("updated_at") : n.get("created_at"));
    }

    JsonObject notes(ApiServer.Req r) {
        List<JsonObject> all = ticketNotes(id(ticket(r)));
        List<JsonObject> page = page(all, r);
        JsonArray data = new JsonArray();
        page.forEach(n -> data.add(noteJson(n)));
        return obj("data", data, "is_end", Math.max(0, r.intParam("offset", 0)) + page.size() >= all.size());
    }

    JsonObject createNote(ApiServer.Req r) {
        JsonObject t = ticket(r);
        JsonObject n = obj("id", nextId++, "ticket_id", id(t), "author_id", id(r.user), "content", r.need("content"), "created_at", now());
        notes.add(n);
        note("ticket " + id(t) + " note: " + n.get("content").getAsString());
        return noteJson(n);
    }

    JsonArray shares(ApiServer.Req r) {
        int ticketId = id(ticket(r));
        JsonArray a = new JsonArray();
        shares.values().stream().filter(s -> s.get("ticket_id").getAsInt() == ticketId)
                .forEach(s -> a.add(pick(s, "id", "email", "message", "created_at")));
        return a;
    }

    JsonArray createShares(ApiServer.Req r) {
        int ticketId = id(ticket(r));
        List<String> emails = new ArrayList<>(r.all("emails"));
        emails.addAll(r.all("emails[]"));
        if (emails.isEmpty() || emails.stream().anyMatch(e -> !e.trim().matches("[^@\\s]+@[^@\\s]+"))) {
            throw invalid("One or more valid emails are required.");
        }
        JsonArray a = new JsonArray();
        for (String e : emails) {
            JsonObject s = obj("id", nextId++, "email", e.trim(), "message", r.param("message"), "created_at", now(), "ticket_id", ticketId);
            shares.put(id(s), s);
            a.add(pick(s, "id", "email", "message", "created_at"));
        }
        return a;
    }

    JsonObject deleteShare(ApiServer.Req r) {
        JsonObject s = found(shares.get(r.id(1)), "Share");
        ownTicket(s.get("ticket_id").getAsInt(), r);
        shares.remove(r.id(1));
        return new JsonObject();
    }

    // ---- reports

    JsonObject reportSettings(ApiServer.Req r) {
        if (r.seg.size() > 1) {
            ticket(r);
        }
        return seed.getAsJsonObject("report_settings").deepCopy();
    }

    /** Generates the report's one-page PDF at once. */
    JsonObject createReport(ApiServer.Req r) {
        JsonObject t = ticket(r);
        JsonArray photos = r.jsonList("photos");
        JsonArray answers = r.jsonList("answers");
        Map<Integer, String> questions = new HashMap<>();
        seed.getAsJsonObject("report_settings").getAsJsonArray("questions")
                .forEach(q -> questions.put(id(q.getAsJsonObject()), str(q.getAsJsonObject(), "text")));
        String label = settings.get("ticket_label").getAsString();
        JsonObject c = t.getAsJsonObject("customer");
        List<String> lines = new ArrayList<>(List.of(label + " report", "",
                label + ": " + str(t, "display_name") + " (#" + id(t) + ")",
                "Customer: " + str(c, "first_name") + " " + str(c, "last_name") + ", " + str(c, "account_uid"),
                "Inspector: " + str(r.user, "first_name") + " " + str(r.user, "last_name") + ", " + now(),
                "", "Photos (" + photos.size() + "):"));
        for (JsonElement e : photos) {
            JsonObject p = e.getAsJsonObject();
            lines.add("  " + (set(p, "position") ? p.get("position").getAsInt() : 0) + ". " + str(p, "uuid_hash")
                    + (set(p, "photo_id") ? " (photo " + p.get("photo_id").getAsInt() + ")" : ""));
        }
        lines.addAll(List.of("", "Answers (" + answers.size() + "):"));
        for (JsonElement e : answers) {
            JsonObject a = e.getAsJsonObject();
            String q = set(a, "question_id") ? questions.get(a.get("question_id").getAsInt()) : null;
            if (q == null) {
                throw invalid("Unknown question: " + a.get("question_id"));
            }
            lines.add("  " + q + ": " + str(a, "answer"));
        }
        int id = nextId++;
        reports.put(id, obj("result_id", id, "ticket_id", id(t), "user_id", r.contentType.contains("json") ? r.json().get("user_id") : r.param("user_id"),
                "created_at", now(), "file", nextFile));
        files.put(nextFile++, new Blob(Pdf.write(lines), "application/pdf"));
        return obj("result_id", id, "status", "ready");
    }

    private JsonObject report(ApiServer.Req r) {
        JsonObject rep = found(reports.get(r.id(1)), "Report");
        ownTicket(rep.get("ticket_id").getAsInt(), r);
        return rep;
    }

    JsonObject reportStatus(ApiServer.Req r) {
        JsonObject rep = report(r);
        return obj("result_id", rep.get("result_id"), "status", "ready", "url", base + "api/v2/reports/" + r.id(1) + "/pdf");
    }

    Blob reportPdf(ApiServer.Req r) {
        return files.get(report(r).get("file").getAsInt());
    }

    // ---- uploads

    /** POST /tickets/{id}/{photos|videos|attachments}: keeps the file and lists the record on the ticket. */
    JsonObject upload(ApiServer.Req r) {
        JsonObject t = ticket(r);
        String kind = r.seg(2);
        ApiServer.Part file = r.file;
        if (file == null) {
            throw invalid("A \"file\" part is required.");
        }
        String type = r.param("mime_type") != null ? r.param("mime_type") : file.type != null ? file.type : "application/octet-stream";
        String url = base + "api/v2/files/" + nextFile;
        files.put(nextFile++, new Blob(file.data, type));
        String created = r.param("created_at");
        if (created != null && created.matches("\\d+")) {
            long v = Long.parseLong(created);
            created = date(v < 100_000_000_000L ? v * 1000 : v);
        }
        String name = file.filename == null ? "" : file.filename;
        String uuid = r.param("uuid") != null ? r.param("uuid") : UUID.randomUUID().toString();
        JsonObject o = obj("id", nextId++, "title", r.param("title") != null ? r.param("title") : name, "tag", r.param("tag"),
                "created_at", now(), "content_created_at", created);
        merge(o, "photos".equals(kind) ? obj("uuid_hash", uuid, "content", obj("url", url, "view", obj("small", obj("url", url))))
                : "videos".equals(kind) ? obj("uuid_hash", uuid, "content", obj("playback", obj("hls_url", url)))
                : obj("url", url, "mime_type", type, "file_extension", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : ""));
        t.getAsJsonArray(kind).add(o);
        note("ticket " + id(t) + " " + kind + ": " + file.data.length + " bytes " + type + imageSize(file.data));
        return o;
    }

    Blob file(ApiServer.Req r) {
        return found(files.get(r.id(1)), "File");
    }

    // ---- WebRTC

    /** A stream's or a call's session (a call has participants, the phones it dials). */
    JsonObject webrtcSession(ApiServer.Req r) {
        JsonObject body = r.json();
        JsonObject demoIn = set(body, "demonstration") ? body.getAsJsonObject("demonstration") : new JsonObject();
        JsonObject t = ownTicket(set(demoIn, "ticket_id") ? demoIn.get("ticket_id").getAsInt() : -1, r);
        JsonObject session = newSession(t, body);
        JsonObject video = session.getAsJsonObject("video");
        boolean call = set(body, "participants") && body.getAsJsonArray("participants").size() > 0;
        note((call ? "call" : "stream") + " session " + session.getAsJsonObject("tokbox").get("session_id").getAsString() + " for ticket " + id(t)
                + ", video " + id(video) + " quality " + video.get("quality"));
        if (call) {
            call(t, r.user, 2, session);
        }
        return session;
    }

    /** A demonstration, its video (of the body's quality) and the OpenTok session, for the ticket. */
    private JsonObject newSession(JsonObject t, JsonObject body) {
        String uuid = UUID.randomUUID().toString();
        JsonObject demo = obj("id", nextId++, "demonstration_uuid", uuid, "code", String.format("%06d", RANDOM.nextInt(1_000_000)),
                "ticket_id", id(t), "tenant_id", t.get("tenant_id"));
        JsonObject videoIn = set(body, "video") ? body.getAsJsonObject("video") : new JsonObject();
        JsonObject video = obj("id", nextId++, "video_uuid", UUID.randomUUID().toString(), "quality", set(videoIn, "quality") ? videoIn.get("quality") : 0);
        JsonObject counters = new JsonObject();
        COMMANDS.forEach(c -> counters.addProperty(c, 0));
        JsonObject state = demo.deepCopy();
        demonstrations.put(uuid, merge(state, obj("counters", counters, "separate_streams", flag(body, "separate_streams"),
                "participants", set(body, "participants") ? body.get("participants") : new JsonArray())));
        JsonObject v = video.deepCopy();
        v.addProperty("demonstration_uuid", uuid);
        streamVideos.put(id(video), v);
        // The session ID and both tokens are random hex with fixed prefixes, so they only look
        // like OpenTok values; unlike OpenTok, which creates sessions on its own servers and signs
        // tokens with the project secret, nothing here registers the session, and a real OpenTok
        // client would be refused when it connects with them.
        return obj("demonstration", demo, "video", video, "tokbox", obj("session_id", "2_" + hex(24), "api_key", seed.get("tokbox_api_key"),
                "token", "T1==" + hex(32), "video_token", "T1==" + hex(32)));
    }

    // ---- VoIP calls: 1 waiting for the user, 2 answered (or dialled by the app), 3 declined, 4 ended

    private JsonObject call(JsonObject t, JsonObject user, int state, JsonObject session) {
        JsonObject c = merge(obj("id", nextId++, "ticket_id", id(t), "user_id", id(user), "state", state), session);
        calls.put(id(c), c);
        return c;
    }

    /** GET webrtc/voip_calls: the calls waiting for the user. */
    JsonArray voipCalls(ApiServer.Req r) {
        JsonArray waiting = new JsonArray();
        calls.values().stream().filter(c -> c.get("user_id").getAsInt() == id(r.user) && c.get("state").getAsInt() == 1).forEach(waiting::add);
        return waiting;
    }

    /** PUT webrtc/voip_calls/{id}: the user answers (2) or declines (3) a waiting call. */
    JsonObject updateVoipCall(ApiServer.Req r) {
        JsonObject c = calls.get(r.id(2));
        if (c == null || c.get("user_id").getAsInt() != id(r.user)) {
            throw notFound("Call");
        }
        int state = r.intParam("state", 0);
        if (c.get("state").getAsInt() != 1 || (state != 2 && state != 3)) {
            throw new ApiError(422, "invalid_transition", "Only a waiting call can be answered (2) or declined (3).");
        }
        c.addProperty("state", state);
        note("call " + id(c) + " " + (state == 2 ? "answered" : "declined"));
        return c.deepCopy();
    }

    private JsonObject demonstration(String uuid) {
        return found(uuid == null ? null : demonstrations.get(uuid), "Demonstration");
    }

    /** The device's heartbeat: the command counters of the demonstration. */
    JsonObject remoteActivation(ApiServer.Req r) {
        JsonObject d = demonstration(str(r.json(), "demonstration_uuid"));
        d.addProperty("last_heartbeat_at", now());
        return d.getAsJsonObject("counters").deepCopy();
    }

    /** An operator's command: raises its counter. */
    JsonObject remoteCommand(ApiServer.Req r) {
        return command(demonstration(r.seg(2)), r.seg(3));
    }

    private static JsonObject command(JsonObject demonstration, String command) {
        JsonObject c = demonstration.getAsJsonObject("counters");
        if (!COMMANDS.contains(command)) {
            throw invalid("Unknown command: " + command);
        }
        c.addProperty(command, c.get(command).getAsInt() + 1);
        return c.deepCopy();
    }

    /**
     * What the portal does on a ticket: "call" calls its inspector (a waiting call), "hangup" ends
     * its newest call (both give the call's OpenTok session), else a remote command to the newest
     * live stream (no answer).
     */
    JsonObject portal(String action, int ticketId) {
        JsonObject t = found(tickets.get(ticketId), "Ticket");
        if ("call".equals(action)) {
            JsonObject user = users.get(set(t, "assigned_to") ? t.get("assigned_to").getAsInt() : seed.get("api_key_user").getAsInt());
            JsonObject c = call(t, user, 1, newSession(t, new JsonObject()));
            note("portal calls user " + id(user) + " for ticket " + ticketId + ": call " + id(c) + ", session "
                    + c.getAsJsonObject("tokbox").get("session_id").getAsString());
            return c.getAsJsonObject("tokbox").deepCopy();
        }
        if ("hangup".equals(action)) {
            JsonObject c = calls.values().stream().filter(x -> x.get("ticket_id").getAsInt() == ticketId && x.get("state").getAsInt() <= 2)
                    .max(Comparator.comparingInt(Store::id)).orElseThrow(() -> notFound("Call of ticket " + ticketId));
            c.addProperty("state", 4);
            note("portal hangs up call " + id(c) + " for ticket " + ticketId);
            return c.getAsJsonObject("tokbox").deepCopy();
        }
        command(demonstrations.values().stream().filter(d -> d.get("ticket_id").getAsInt() == ticketId)
                .max(Comparator.comparingInt(d -> d.get("id").getAsInt()))
                .orElseThrow(() -> notFound("Live stream of ticket " + ticketId)), action);
        note("portal " + action + " for ticket " + ticketId);
        return null;
    }

    Object stopVideo(ApiServer.Req r) {
        found(streamVideos.get(r.id(2)), "Video").addProperty("stopped_at", now());
        note("video " + r.id(2) + " stopped");
        return null;
    }

    private void note(String line) {
        log.add(line);
    }

    /** ", W x H" of an image the JDK can read, else nothing. */
    private static String imageSize(byte[] data) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            return image == null ? "" : ", " + image.getWidth() + " x " + image.getHeight();
        } catch (IOException e) {
            return "";
        }
    }

    /** The speed test's upload (read whole before this runs): the number of bytes received. */
    JsonObject speedTest(ApiServer.Req r) {
        return obj("bytes", r.body.length);
    }
}
