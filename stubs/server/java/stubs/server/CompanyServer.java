// Stands in for the company's timekeeping server (with the public company directory and app release
// server), which cannot be had on this host. It serves the app's /mobile/v1/ calls over HTTPS for
// web.company.example and web.timeclock.example on port 443; see README, "Company server stand-in".
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The company server stand-in. State lives in memory and starts from stubs/server/companies.json;
 * codes go to an outbox file instead of email, and photos and signed forms are written under the
 * work dir. It has no face recognizer, so no record gets a server-side face match: every photo
 * record is answered "for_review". An approved face's template is a 128-value luminance grid of the
 * approved photo (not a recognizer feature); it lets the app's readiness checks pass, and the app's
 * own face-model integrity check then stops the strict face check on this host.
 */
public final class CompanyServer implements AutoCloseable {
    static final String COMPANY_HOST = "web.company.example", PUBLIC_HOST = "web.timeclock.example";
    static final ZoneId MANILA = ZoneId.of("Asia/Manila");
    private static final Path SEED = Path.of("stubs/server/companies.json");
    private static final String STORE_PASSWORD = "stand-in";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final List<String> ATTENDANCE = List.of("in", "out", "break_out", "break_in");
    /** Endpoints that need a signed-in session, as "METHOD path" after /mobile/v1/. */
    private static final Set<String> BEARER = Set.of("GET employee-policy", "GET sessions",
            "POST sessions/revoke", "GET bootstrap", "GET profile", "POST password", "GET requests",
            "POST requests", "GET history", "POST sync", "POST device", "POST enrollment",
            "POST enrollment/challenge", "POST enrollment/complete", "POST enrollment/remove",
            "POST face/random-challenge");
    private static CompanyServer running;

    /** The listener, null while an admin "stop" holds the server down. */
    private HttpsServer http;
    private final SSLContext tls;
    private final InetAddress address;
    private final ExecutorService pool;
    private final Path dir, outbox;
    private boolean log;
    // State, rebuilt from the seed by reset().
    private JSONObject release;
    private final Map<String, JSONObject> companies = new LinkedHashMap<>();
    private final List<JSONObject> sessions = new ArrayList<>();
    private final Map<String, JSONObject> codes = new HashMap<>(), setups = new HashMap<>(),
            challenges = new HashMap<>(), enrollments = new HashMap<>();
    private long nextId;
    /** A POST path after /mobile/v1/ whose next reply is lost (see "lose-reply"), or "". */
    private String loseReply = "";

    /**
     * Starts the server, or resets the one already running in this JVM to the seed and returns it.
     * The self-signed certificate is made once per work dir and reused, so a JVM that has already
     * loaded the trust store keeps trusting it.
     */
    public static synchronized CompanyServer start(Path workDir) throws Exception {
        Path dir = workDir.toAbsolutePath();
        Files.createDirectories(dir);
        Path keys = dir.resolve("server.p12"), trust = dir.resolve("truststore.p12");
        if (!Files.exists(keys) || !Files.exists(trust)) {
            Files.deleteIfExists(keys);
            Files.deleteIfExists(trust);
            Path cert = dir.resolve("server.crt");
            keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=" + COMPANY_HOST,
                    "-ext", "SAN=dns:" + COMPANY_HOST + ",dns:" + PUBLIC_HOST,
                    "-keystore", keys.toString(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
            keytool("-exportcert", "-alias", "server", "-keystore", keys.toString(),
                    "-storepass", STORE_PASSWORD, "-rfc", "-file", cert.toString());
            keytool("-importcert", "-noprompt", "-alias", "server", "-file", cert.toString(),
                    "-keystore", trust.toString(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
        }
        System.setProperty("javax.net.ssl.trustStore", trust.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        if (running != null) {
            synchronized (running) { running.reset(); if (running.http == null) running.listen(); }
            return running;
        }
        running = new CompanyServer(dir, keys);
        return running;
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IllegalStateException("keytool failed: " + output);
    }

    private CompanyServer(Path dir, Path keys) throws Exception {
        this.dir = dir;
        outbox = dir.resolve("outbox.txt");
        reset();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(keys)) { store.load(input, STORE_PASSWORD.toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(store, STORE_PASSWORD.toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        // The hosts file (-Djdk.net.hosts.file) points both names at this machine; the server
        // listens on the address they resolve to.
        try {
            address = InetAddress.getByName(COMPANY_HOST);
        } catch (Exception e) {
            throw new IllegalStateException("Start the JVM with -Djdk.net.hosts.file=stubs/server/hosts", e);
        }
        pool = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "company-server");
            thread.setDaemon(true);
            return thread;
        });
        listen();
    }

    private void listen() throws IOException {
        http = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The file that codes are written to instead of being emailed. */
    public Path outbox() { return outbox; }

    public void close() {
        if (http != null) http.stop(0);
        pool.shutdownNow();
        synchronized (CompanyServer.class) { if (running == this) running = null; }
    }

    /** Reloads the seed: companies, employees and the release; drops sessions, codes and records. */
    private void reset() throws Exception {
        JSONObject seed = new JSONObject(Files.readString(SEED));
        release = seed.optJSONObject("release");
        companies.clear();
        sessions.clear();
        codes.clear();
        setups.clear();
        challenges.clear();
        enrollments.clear();
        nextId = 1;
        loseReply = "";
        JSONArray list = seed.getJSONArray("companies");
        for (int i = 0; i < list.length(); i++) {
            JSONObject company = list.getJSONObject(i).put("auth_epoch", 1);
            JSONArray staff = company.getJSONArray("employees");
            for (int j = 0; j < staff.length(); j++) {
                JSONObject employee = staff.getJSONObject(j).put("company_code", company.getString("code"))
                        .put("records", new JSONArray()).put("requests", new JSONArray())
                        .put("face", new JSONObject().put("status", "not_enrolled").put("revision", 1))
                        .put("device", new JSONObject().put("status", "not_registered").put("revision", 1));
                if (employee.has("password")) employee.put("password", hash(employee.getString("password")));
            }
            companies.put(company.getString("code"), company);
        }
        Files.writeString(outbox, "");
    }

    // ---------------------------------------------------------------- admin console

    /**
     * Runs one admin command, standing in for the company's HR/admin console, and returns its
     * reply. USER is a username, email or employee number.
     */
    public synchronized String command(String line) {
        String[] word = line.trim().split("\\s+", 4);
        try {
            switch (word[0]) {
                case "suspend": case "resume": {
                    JSONObject company = company(word[1]);
                    company.put("suspended", "suspend".equals(word[0]))
                            .put("auth_epoch", company.getLong("auth_epoch") + 1);
                    return company.getString("code") + (company.getBoolean("suspended") ? " suspended." : " resumed.");
                }
                case "release": {
                    int code = Integer.parseInt(word[1]);
                    release = new JSONObject().put("version_code", code).put("version_name", word[2])
                            .put("download_url", "https://" + PUBLIC_HOST + ":443/downloads/innoutcam-" + word[2] + ".apk")
                            .put("min_android", 26).put("notes", word.length > 3 ? word[3] : "Fixes and improvements.");
                    return "Published version " + word[2] + " (" + code + ").";
                }
                case "approve-face": return approveFace(employee(company(word[1]), word[2]));
                case "approve-device": {
                    JSONObject device = employee(company(word[1]), word[2]).getJSONObject("device");
                    if (!device.has("installation")) return "No device is registered for this employee.";
                    device.put("status", "approved").put("note", "").put("revision", device.getInt("revision") + 1);
                    return "Device \"" + device.optString("label") + "\" approved.";
                }
                case "records": {
                    JSONArray records = employee(company(word[1]), word[2]).getJSONArray("records");
                    StringBuilder list = new StringBuilder(records.length() + " record(s) stored.");
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject receipt = records.getJSONObject(i).getJSONObject("receipt");
                        list.append(' ').append(receipt.getString("type")).append(' ').append(receipt.getString("state"))
                                .append(' ').append(receipt.getString("request_uuid")).append(';');
                    }
                    return list.toString();
                }
                case "stop":
                    if (http != null) http.stop(0);
                    http = null;
                    return "Server stopped: connections are refused until start.";
                case "start":
                    if (http == null) listen();
                    return "Server started.";
                case "sign-in-minutes": {
                    double minutes = Double.parseDouble(word[2]);
                    if (!(minutes > 0)) return "Use more than 0 minutes.";
                    company(word[1]).put("sign_in_minutes", minutes);
                    return "New sign-ins and renewals of " + word[1].toUpperCase() + " last " + minutes + " minutes.";
                }
                case "lose-reply": loseReply = word[1]; return "The next POST /mobile/v1/" + word[1] + " is carried out, but its reply is lost.";
                case "punch": return punch(company(word[1]), employee(company(word[1]), word[2]), word[3].split("\\s+"));
                case "help": case "":
                    return "Commands: suspend CODE | resume CODE | release VERSION_CODE VERSION_NAME [NOTES]"
                            + " | approve-face CODE USER | approve-device CODE USER | records CODE USER"
                            + " | sign-in-minutes CODE MINUTES | punch CODE USER in|out|break_out|break_in YYYY-MM-DDTHH:MM"
                            + " | lose-reply PATH | stop | start | quit";
                default: return "Unknown command. Type help.";
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            return "Missing or wrong arguments. Type help.";
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    private JSONObject company(String code) {
        JSONObject company = companies.get(code.trim().toUpperCase());
        if (company == null) throw new Fail(422, "COMPANY_NOT_FOUND", "Unknown company code.", "company_code");
        return company;
    }

    private static JSONObject employee(JSONObject company, String user) throws Exception {
        JSONArray staff = company.getJSONArray("employees");
        for (int i = 0; i < staff.length(); i++) {
            JSONObject employee = staff.getJSONObject(i);
            for (String key : new String[]{"username", "email", "employee_no"})
                if (user.equalsIgnoreCase(employee.optString(key, "\0"))) return employee;
        }
        throw new Fail(404, "EMPLOYEE_NOT_FOUND", "No such employee.");
    }

    /**
     * HR approval of the submitted face photo. The template is the photo's luminance on an 8 x 16
     * grid, centred and scaled to unit length, and the fingerprint is the photo's SHA-256.
     */
    private String approveFace(JSONObject employee) throws Exception {
        JSONObject face = employee.getJSONObject("face");
        if (!face.has("photo")) return "No face photo is waiting for review.";
        byte[] photo = Files.readAllBytes(Path.of(face.getString("photo")));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(photo));
        if (image == null) return "The face photo could not be read.";
        double[] grid = new double[128];
        double mean = 0, norm = 0;
        for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++) {
            int rgb = image.getRGB(x, y);
            grid[y * 16 / image.getHeight() * 8 + x * 8 / image.getWidth()] +=
                    0.299 * (rgb >> 16 & 255) + 0.587 * (rgb >> 8 & 255) + 0.114 * (rgb & 255);
        }
        for (double value : grid) mean += value / 128;
        for (double value : grid) norm += (value - mean) * (value - mean);
        if (norm < 1e-9) return "The face photo is blank.";
        JSONArray template = new JSONArray();
        for (double value : grid) template.put(Math.round((value - mean) / Math.sqrt(norm) * 1e6) / 1e6);
        double scale = Math.min(1, 240.0 / Math.max(image.getWidth(), image.getHeight()));
        BufferedImage small = new BufferedImage(Math.max(1, (int) (image.getWidth() * scale)),
                Math.max(1, (int) (image.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = small.createGraphics();
        graphics.drawImage(image, 0, 0, small.getWidth(), small.getHeight(), null);
        graphics.dispose();
        ByteArrayOutputStream reference = new ByteArrayOutputStream();
        ImageIO.write(small, "jpg", reference);
        face.put("status", "approved").put("approval_method", "hr").put("pending_update", false).put("note", "")
                .put("revision", face.getInt("revision") + 1).remove("photo");
        face.put("cache", new JSONObject().put("protocol", "sface-minifas-passive-v1")
                .put("model", "sface-2021dec-v1").put("pad_model", "minifas-ensemble-v1")
                .put("fingerprint", sha256(photo)).put("template", template)
                .put("reference_image", "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(reference.toByteArray())));
        return "Face photo of " + employee.getString("name") + " approved.";
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) {
        int status = 200, retryAfter = 0;
        JSONObject reply;
        String path = exchange.getRequestURI().getPath();
        try {
            try {
                String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
                String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
                Map<String, String> query = new HashMap<>();
                String raw = exchange.getRequestURI().getRawQuery();
                if (raw != null) for (String pair : raw.split("&")) {
                    int equals = pair.indexOf('=');
                    if (equals > 0) query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
                JSONObject body = null;
                if ("POST".equals(exchange.getRequestMethod())) {
                    String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    try { body = new JSONObject(text.isBlank() ? "{}" : text); }
                    catch (Exception e) { throw new Fail(400, "INVALID_JSON", "The request was not valid JSON."); }
                }
                synchronized (this) {
                    reply = route(exchange.getRequestMethod(), path, host, query, body,
                            authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : "");
                    // As when a gateway drops the answer: the work is done, the phone gets a 502.
                    if (body != null && path.equals("/mobile/v1/" + loseReply)) {
                        loseReply = "";
                        throw new Fail(502, "BAD_GATEWAY", "The server did not answer in time.");
                    }
                }
            } catch (Fail fail) {
                status = fail.status;
                retryAfter = fail.retryAfter;
                reply = new JSONObject().put("message", fail.getMessage()).put("errors", fail.errors).put("code", fail.code);
            } catch (Exception e) {
                status = 500;
                reply = new JSONObject().put("message", "The company server stand-in failed: " + e);
            }
            // Every reply, success included, carries message, errors and code.
            if (!reply.has("message")) reply.put("message", "Done.");
            if (!reply.has("errors")) reply.put("errors", new JSONObject());
            if (!reply.has("code")) reply.put("code", "OK");
            if (log) System.out.println(exchange.getRequestMethod() + " " + path + " -> " + status);
            byte[] data = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            if (retryAfter > 0) exchange.getResponseHeaders().set("Retry-After", Integer.toString(retryAfter));
            exchange.sendResponseHeaders(status, data.length);
            try (OutputStream output = exchange.getResponseBody()) { output.write(data); }
        } catch (Exception e) {
            exchange.close();
        }
    }

    private JSONObject route(String method, String path, String host, Map<String, String> query,
                             JSONObject body, String token) throws Exception {
        String name = path.startsWith("/mobile/v1/") ? method + " " + path.substring(11) : "";
        boolean publicHost = PUBLIC_HOST.equals(host);
        switch (name) {
            case "GET company-directory": if (!publicHost) break;
                JSONObject listed = companies.get(String.valueOf(query.get("company_code")).trim().toUpperCase());
                if (listed == null) throw new Fail(404, "COMPANY_NOT_FOUND", "No company uses this code. Check the code with HR.");
                return new JSONObject().put("company_code", listed.getString("code")).put("origin", listed.getString("origin"));
            case "GET app-release": if (!publicHost) break;
                return new JSONObject().put("release", release == null ? JSONObject.NULL : release);
            case "GET privacy-notice": {
                JSONObject company = served(String.valueOf(query.get("company_code")), host);
                return new JSONObject(company.getJSONObject("privacy").toString()).put("company_name", company.getString("name"));
            }
            case "POST account/code/request": return requestCode(body, host);
            case "POST account/code/verify": return verifyCode(body, host);
            case "POST account/code/complete": return completeCode(body);
            case "POST login": return login(body, host);
            case "POST logout": {
                for (JSONObject session : sessions) if (token.equals(session.getString("token"))) session.put("revoked", true);
                return new JSONObject().put("message", "Signed out.");
            }
            case "POST session/refresh": return refresh(body, token);
            case "GET access-status": return accessStatus(token);
            default:
        }
        if (!BEARER.contains(name)) throw new Fail(404, "NOT_FOUND", "This server has no such endpoint.");
        JSONObject session = session(token, false);
        JSONObject company = companies.get(session.getString("company")), employee = employee(company, session.getString("username"));
        active(company);
        switch (name) {
            case "GET employee-policy": return new JSONObject(company.getJSONObject("employee_policy").toString());
            case "GET sessions": {
                JSONArray list = new JSONArray();
                for (JSONObject other : sessions)
                    if (!other.optBoolean("revoked") && sameAccount(other, company, session.getString("username")))
                        list.put(new JSONObject().put("id", other.getLong("id")).put("label", other.getString("label"))
                                .put("last_seen_at", iso(other.getLong("last_seen"))));
                return new JSONObject().put("sessions", list).put("current_session_id", session.getLong("id"));
            }
            case "POST sessions/revoke":
                for (JSONObject other : sessions)
                    if (other.getLong("id") == body.optLong("session_id") && sameAccount(other, company, session.getString("username"))) {
                        other.put("revoked", true);
                        return new JSONObject().put("message", "That device was signed out.");
                    }
                throw new Fail(404, "SESSION_NOT_FOUND", "That signed-in device was not found.");
            case "GET bootstrap": return new JSONObject().put("profile", profile(company, employee, session));
            case "GET profile": return personal(company, employee);
            case "POST password": {
                if (!verify(body.optString("current_password"), employee.getString("password")))
                    throw new Fail(422, "INVALID_PASSWORD", "The current password is incorrect.", "current_password");
                employee.put("password", hash(newPassword(body)));
                return new JSONObject().put("message", "Your password was changed.");
            }
            case "GET requests": {
                JSONArray all = employee.getJSONArray("requests"), list = new JSONArray();
                for (int i = all.length() - 1; i >= 0 && list.length() < 100; i--) {
                    JSONObject row = new JSONObject(all.getJSONObject(i).toString());
                    row.remove("reply");
                    list.put(row);
                }
                return new JSONObject().put("requests", list).put("leave", leave(company, employee)).put("leave_monitoring_enabled", true);
            }
            case "POST requests": return submitRequest(company, employee, body);
            case "GET history": return history(company, employee, query);
            case "POST sync": return sync(company, employee, body);
            case "POST device": {
                String label = body.optString("label").trim();
                if (label.isEmpty() || label.length() > 120) throw new Fail(422, "INVALID_LABEL", "Use a device name of 1–120 characters.", "label");
                employee.getJSONObject("device").put("label", label);
                return new JSONObject().put("message", "Device name saved.");
            }
            case "POST enrollment": {
                if (!body.optBoolean("consent")) throw new Fail(422, "CONSENT_REQUIRED", "Consent is required to submit a face photo.", "consent");
                return submitFace(employee, jpeg(body.optString("selfie"), 2 << 20, "selfie"),
                        "Your face photo was sent to HR for review.");
            }
            case "POST enrollment/challenge": {
                JSONObject face = employee.getJSONObject("face");
                if (!"automatic".equals(company.getString("face_enrollment")) || !"not_enrolled".equals(face.getString("status")))
                    throw new Fail(409, "ENROLLMENT_NOT_AVAILABLE", "Live face registration is not available for your account. Refresh your status.");
                String id = UUID.randomUUID().toString();
                enrollments.put(id, new JSONObject().put("nonce", hex(32)).put("username", employee.getString("username"))
                        .put("expires", System.currentTimeMillis() + 120_000));
                return new JSONObject().put("protocol", "enrollment-blink-pad-v1").put("challenge_id", id)
                        .put("nonce", enrollments.get(id).getString("nonce")).put("expires_in", 120).put("frame_min", 6).put("frame_max", 20);
            }
            case "POST enrollment/complete": {
                JSONObject challenge = enrollments.remove(body.optString("challenge_id"));
                if (challenge == null || !challenge.getString("nonce").equals(body.optString("nonce"))
                        || !challenge.getString("username").equals(employee.getString("username"))
                        || System.currentTimeMillis() > challenge.getLong("expires") + 30_000)
                    throw new Fail(422, "CHALLENGE_INVALID", "The enrollment check expired. Start again.");
                JSONArray frames = body.optJSONArray("frames");
                if (!body.optBoolean("consent") || frames == null || frames.length() < 6 || frames.length() > 20)
                    throw new Fail(422, "FRAMES_INVALID", "Send 6 to 20 camera frames with your consent.", "frames");
                for (int i = 0; i < frames.length(); i++) jpeg(frames.getJSONObject(i).optString("image"), 350_000, "frames");
                // No liveness check runs here, so the live capture waits for HR like a photo.
                return submitFace(employee, jpeg(body.optString("selfie"), 350_000, "selfie"),
                        "Your live face capture was received. HR will review it.");
            }
            case "POST enrollment/remove": {
                JSONObject face = employee.getJSONObject("face");
                if (!face.optString("revision").equals(body.optString("revision")))
                    throw new Fail(409, "REVISION_CHANGED", "Your face registration changed. Refresh and try again.");
                employee.put("face", new JSONObject().put("status", "not_enrolled").put("revision", face.getInt("revision") + 1));
                return new JSONObject().put("message", "Your face photo was removed.");
            }
            case "POST face/random-challenge": return faceChallenge(company, employee, body);
            default: throw new Fail(404, "NOT_FOUND", "This server has no such endpoint.");
        }
    }

    /** Refuses every signed-in call, sign-in and renewal of a suspended company. */
    private static void active(JSONObject company) {
        if (company.optBoolean("suspended")) throw new Fail(403, "TENANT_SUSPENDED", "Company access is suspended. Contact HR.");
    }

    /** The company for a code, which must be served on the host that was called. */
    private JSONObject served(String code, String host) throws Exception {
        JSONObject company = company(code);
        if (!company.getString("origin").equals("https://" + host + ":443"))
            throw new Fail(422, "COMPANY_NOT_FOUND", "This company uses another server.", "company_code");
        return company;
    }

    // ---------------------------------------------------------------- accounts and sessions

    private JSONObject requestCode(JSONObject body, String host) throws Exception {
        JSONObject company = served(body.optString("company_code"), host);
        String email = body.optString("email").trim().toLowerCase(), purpose = body.optString("purpose");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(422, "INVALID_EMAIL", "Enter your registered email address.", "email");
        if (!"activate".equals(purpose) && !"reset".equals(purpose)) throw new Fail(422, "INVALID_PURPOSE", "Unknown code purpose.", "purpose");
        if ("activate".equals(purpose)) privacy(company, body);
        String key = company.getString("code") + "|" + email + "|" + purpose;
        JSONObject previous = codes.get(key);
        long now = System.currentTimeMillis();
        if (previous != null && now < previous.getLong("sent") + 60_000) {
            Fail wait = new Fail(429, "RETRY_LATER", "Wait before requesting another code.");
            wait.retryAfter = (int) ((previous.getLong("sent") + 60_000 - now + 999) / 1000);
            throw wait;
        }
        JSONObject employee = null;
        try { employee = employee(company, email); } catch (Fail unknown) { /* answered the same way */ }
        // Only a registered employee gets a code: without an account to activate, with one to reset.
        boolean eligible = employee != null && email.equalsIgnoreCase(employee.getString("email"))
                && employee.has("username") == "reset".equals(purpose);
        String code = eligible ? String.format("%06d", RANDOM.nextInt(1_000_000)) : "";
        codes.put(key, new JSONObject().put("code", code).put("sent", now).put("expires", now + 600_000).put("attempts", 0));
        if (eligible) Files.writeString(outbox, iso(now) + " to=" + email + " company=" + company.getString("code")
                + " purpose=" + purpose + " code=" + code + "\n", StandardOpenOption.APPEND);
        return new JSONObject().put("expires_in", 600).put("resend_after", 60)
                .put("message", "If this account is eligible, check your email for a code.");
    }

    /** Activation needs the acknowledged current privacy notice. */
    private static void privacy(JSONObject company, JSONObject body) throws Exception {
        if (!company.getJSONObject("privacy").getString("version").equals(body.optString("privacy_version"))
                || !"yes".equals(body.optString("privacy_acknowledged")))
            throw new Fail(422, "PRIVACY_REQUIRED", "Read and acknowledge the current Employee Privacy Notice.", "privacy_version");
    }

    private JSONObject verifyCode(JSONObject body, String host) throws Exception {
        JSONObject company = served(body.optString("company_code"), host);
        String email = body.optString("email").trim().toLowerCase(), purpose = body.optString("purpose");
        if ("activate".equals(purpose)) privacy(company, body);
        String key = company.getString("code") + "|" + email + "|" + purpose;
        JSONObject code = codes.get(key);
        if (code == null || code.getString("code").isEmpty() || System.currentTimeMillis() > code.getLong("expires"))
            throw new Fail(422, "CODE_EXPIRED", "This code is wrong or has expired. Request a new code.", "code");
        if (!code.getString("code").equals(body.optString("code"))) {
            if (code.getInt("attempts") >= 4) codes.remove(key); else code.put("attempts", code.getInt("attempts") + 1);
            throw new Fail(422, "CODE_INVALID", "This code is wrong or has expired. Request a new code.", "code");
        }
        codes.remove(key);
        JSONObject employee = employee(company, email);
        String token = hex(32);
        setups.put(token, new JSONObject().put("company", company.getString("code")).put("email", email)
                .put("purpose", purpose).put("expires", System.currentTimeMillis() + 300_000));
        JSONObject reply = new JSONObject().put("setup_token", token).put("company_code", company.getString("code"))
                .put("purpose", purpose).put("expires_in", 300).put("message", "Email verified.");
        if (employee.has("username")) reply.put("username", employee.getString("username"));
        return reply;
    }

    private JSONObject completeCode(JSONObject body) throws Exception {
        JSONObject setup = setups.get(body.optString("setup_token"));
        if (setup == null || System.currentTimeMillis() > setup.getLong("expires"))
            throw new Fail(422, "SETUP_EXPIRED", "Verification expired. Request a new code.");
        JSONObject company = companies.get(setup.getString("company")), employee = employee(company, setup.getString("email"));
        String username = body.optString("username"), purpose = setup.getString("purpose");
        if (!username.matches("[A-Za-z0-9._@-]{3,100}"))
            throw new Fail(422, "INVALID_USERNAME", "Use 3–100 letters, numbers, dots, underscores, @ or hyphens for username.", "username");
        if ("activate".equals(purpose)) {
            privacy(company, body);
            if (employee.has("username")) throw new Fail(422, "ACCOUNT_EXISTS", "This account is already set up. Sign in instead.");
            JSONArray staff = company.getJSONArray("employees");
            for (int i = 0; i < staff.length(); i++)
                if (username.equalsIgnoreCase(staff.getJSONObject(i).optString("username")))
                    throw new Fail(422, "USERNAME_TAKEN", "This username is taken. Choose another.", "username");
        } else if (!username.equals(employee.optString("username"))) {
            throw new Fail(422, "INVALID_USERNAME", "The username does not match this account.", "username");
        }
        String password = hash(newPassword(body));
        setups.remove(body.optString("setup_token"));
        employee.put("username", username).put("password", password);
        // A reset signs out every device of the account.
        if ("reset".equals(purpose)) for (JSONObject session : sessions)
            if (sameAccount(session, company, username)) session.put("revoked", true);
        return new JSONObject().put("company_code", company.getString("code")).put("username", username)
                .put("message", "Account saved.");
    }

    /** A new password: at least 15 code points, at most 72 UTF-8 bytes, confirmed. */
    private static String newPassword(JSONObject body) {
        String password = body.optString("password");
        if (password.codePointCount(0, password.length()) < 15 || password.getBytes(StandardCharsets.UTF_8).length > 72)
            throw new Fail(422, "WEAK_PASSWORD", "Use a passphrase of at least 15 characters, up to 72 UTF-8 bytes.", "password");
        if (!password.equals(body.optString("password_confirmation")))
            throw new Fail(422, "PASSWORD_MISMATCH", "The passwords do not match.", "password_confirmation");
        return password;
    }

    private JSONObject login(JSONObject body, String host) throws Exception {
        JSONObject company = served(body.optString("company_code"), host), employee;
        active(company);
        try {
            employee = employee(company, body.optString("username"));
        } catch (Fail unknown) {
            employee = null;
        }
        if (employee == null || !body.optString("username").equalsIgnoreCase(employee.optString("username"))
                || !verify(body.optString("password"), employee.optString("password")))
            throw new Fail(422, "INVALID_CREDENTIALS", "The username or password is incorrect.");
        for (JSONObject session : sessions)
            if (session.getString("token").equals(body.optString("previous_token"))) session.put("revoked", true);
        // A phone the account has not used before becomes its punch device, approved by HR unless
        // the company approves devices automatically.
        JSONObject device = employee.getJSONObject("device");
        String installation = body.optString("installation_id");
        if (!installation.equals(device.optString("installation"))) {
            boolean automatic = "automatic".equals(company.getString("device_approval"));
            device.put("installation", installation).put("label", body.optString("device_label", "Phone"))
                    .put("status", automatic ? "approved" : "pending").put("revision", device.getInt("revision") + 1)
                    .put("note", automatic ? "" : "Waiting for HR to approve this phone.");
        }
        long now = System.currentTimeMillis();
        JSONObject session = new JSONObject().put("id", nextId++).put("company", company.getString("code"))
                .put("username", employee.getString("username")).put("token", hex(32)).put("refresh", hex(32))
                .put("installation", installation).put("label", body.optString("device_label", "Phone"))
                .put("protected", body.optBoolean("protected_personal_phone")).put("persistent", false)
                .put("expires", now + (long) (company.getDouble("sign_in_minutes") * 60_000))
                .put("refresh_expires", now + 30L * 86_400_000).put("last_seen", now);
        sessions.add(session);
        return new JSONObject().put("token", session.getString("token")).put("refresh_token", session.getString("refresh"))
                .put("refresh_expires_at", iso(session.getLong("refresh_expires"))).put("persistent_personal", false)
                .put("profile", profile(company, employee, session)).put("message", "Signed in.");
    }

    /** True when the session belongs to this username of this company. */
    private static boolean sameAccount(JSONObject session, JSONObject company, String username) throws Exception {
        return session.getString("username").equals(username) && session.getString("company").equals(company.getString("code"));
    }

    /** A live session for a token; an expired sign-in is refused unless allowed. */
    private JSONObject session(String token, boolean expired) throws Exception {
        for (JSONObject session : sessions)
            if (!session.optBoolean("revoked") && session.getString("token").equals(token)) {
                if (!expired && System.currentTimeMillis() > session.getLong("expires"))
                    throw new Fail(401, "SESSION_EXPIRED", "Your sign-in expired. Reconnect to renew it.");
                session.put("last_seen", System.currentTimeMillis());
                return session;
            }
        throw new Fail(401, "UNAUTHENTICATED", "This phone needs to sign in again. Pending records are preserved.");
    }

    private JSONObject accessStatus(String token) throws Exception {
        JSONObject session = session(token, true), company = companies.get(session.getString("company"));
        boolean expired = System.currentTimeMillis() > session.getLong("expires");
        boolean renewable = session.getBoolean("persistent") || System.currentTimeMillis() < session.getLong("refresh_expires");
        String state = company.optBoolean("suspended") ? "suspended" : expired ? "reauth_required" : "active";
        return new JSONObject().put("state", state).put("company_id", company.getLong("id"))
                .put("employee_id", employee(company, session.getString("username")).getLong("id"))
                .put("auth_epoch", company.getLong("auth_epoch"))
                .put("reason", "suspended".equals(state) ? "company_suspended" : expired ? "session_expired" : "")
                .put("refresh_allowed", !"suspended".equals(state) && renewable)
                // A protected phone is offered a persistent session until it has one.
                .put("can_enroll_personal", "active".equals(state) && session.getBoolean("protected") && !session.getBoolean("persistent"));
    }

    /**
     * Rotates both tokens. A retry with the same request_uuid and the credentials it rotated gets
     * the same answer again.
     */
    private JSONObject refresh(JSONObject body, String token) throws Exception {
        String refresh = body.optString("refresh_token"), uuid = body.optString("request_uuid");
        for (JSONObject session : sessions) {
            if (session.optBoolean("revoked")) continue;
            if (!uuid.isEmpty() && uuid.equals(session.optString("renewal")) && token.equals(session.optString("previous_token"))
                    && refresh.equals(session.optString("previous_refresh")))
                return new JSONObject(session.getString("renewal_reply"));
            if (!token.equals(session.getString("token"))) continue;
            JSONObject company = companies.get(session.getString("company"));
            active(company);
            long now = System.currentTimeMillis();
            if (!refresh.equals(session.getString("refresh")) || uuid.isEmpty()
                    || !body.optString("installation_id").equals(session.getString("installation"))
                    || !session.getBoolean("persistent") && now > session.getLong("refresh_expires"))
                throw new Fail(401, "REFRESH_INVALID", "This phone needs to sign in again. Pending records are preserved.");
            // A persistent session is kept only while the phone stays protected.
            boolean persistent = body.optBoolean("protected_personal_phone");
            session.put("previous_token", token).put("previous_refresh", refresh).put("token", hex(32)).put("refresh", hex(32))
                    .put("expires", now + (long) (company.getDouble("sign_in_minutes") * 60_000)).put("persistent", persistent)
                    .put("protected", body.optBoolean("protected_personal_phone")).put("renewal", uuid).put("last_seen", now);
            JSONObject reply = new JSONObject().put("token", session.getString("token"))
                    .put("refresh_token", session.getString("refresh")).put("expires_at", iso(session.getLong("expires")))
                    .put("persistent_personal", persistent).put("access_needs_renewal", false).put("message", "Session renewed.");
            if (!persistent) reply.put("refresh_expires_at", iso(session.getLong("refresh_expires")));
            session.put("renewal_reply", reply.toString());
            return reply;
        }
        throw new Fail(401, "UNAUTHENTICATED", "This phone needs to sign in again. Pending records are preserved.");
    }

    // ---------------------------------------------------------------- profile

    private JSONObject profile(JSONObject company, JSONObject employee, JSONObject session) throws Exception {
        long now = System.currentTimeMillis();
        JSONObject face = new JSONObject(employee.getJSONObject("face").toString()), device = employee.getJSONObject("device");
        face.remove("photo");
        face.put("enrollment_mode", company.getString("face_enrollment"))
                .put("automatic_eligible", "automatic".equals(company.getString("face_enrollment")))
                .put("enrollment_protocol", "enrollment-blink-pad-v1").put("strict_required", true)
                .put("pending_update", face.optBoolean("pending_update"));
        boolean faceReady = "approved".equals(face.getString("status")), deviceReady = "approved".equals(device.optString("status"));
        boolean capture = faceReady && deviceReady;
        // The offline lease lasts the company's offline hours and is renewed when half has passed.
        long hours = company.getJSONObject("security").optLong("offline_hours", 24) * 3_600_000;
        if (!capture) {
            employee.remove("lease");
            employee.remove("lease_expires");
        } else if (employee.optLong("lease_expires") - now < hours / 2)
            employee.put("lease", hex(32)).put("lease_expires", now + hours);
        String leaseUntil = capture ? iso(employee.getLong("lease_expires")) : "";
        JSONObject location = new JSONObject(company.getJSONObject("location_policy").toString())
                .put("protocol", "attendance-location-v1").put("offline_allowed", capture).put("offline_until", leaseUntil);
        return new JSONObject()
                .put("company", new JSONObject().put("id", company.getLong("id")).put("code", company.getString("code"))
                        .put("name", company.getString("name")).put("leave_monitoring_enabled", true))
                .put("employee", new JSONObject().put("id", employee.getLong("id")).put("name", employee.getString("name"))
                        .put("employee_no", employee.getString("employee_no")))
                .put("server_epoch_ms", now).put("server_time", iso(now))
                .put("sign_in_expires_at", iso(session.getLong("expires")))
                .put("security", company.getJSONObject("security"))
                .put("face", face)
                .put("device", new JSONObject().put("label", device.optString("label")).put("status", device.getString("status"))
                        .put("note", device.optString("note")))
                .put("punch_device", new JSONObject().put("can_capture", deviceReady).put("is_owner", true)
                        .put("release_required", false).put("revision", device.getInt("revision"))
                        .put("state", "active").put("managed_by", "hr"))
                .put("attendance_access", new JSONObject().put("can_capture", capture).put("offline_allowed", capture)
                        .put("version", 1).put("offline_message", "Connect before recording attendance.")
                        .put("message", capture ? "" : !faceReady ? "HR must approve your face photo before attendance."
                                : "HR must approve this phone before attendance."))
                .put("location_policy", location)
                .put("offline_lease", employee.optString("lease")).put("offline_expires_at", leaseUntil)
                .put("shift", company.getJSONObject("shift")).put("rules", company.getJSONObject("rules"))
                .put("session", day(company, employee));
    }

    private JSONObject personal(JSONObject company, JSONObject employee) throws Exception {
        JSONObject shift = company.getJSONObject("shift");
        return new JSONObject()
                .put("personal", new JSONObject().put("name", employee.getString("name"))
                        .put("employee_no", employee.getString("employee_no")).put("birth_date", employee.getString("birth_date"))
                        .put("email", employee.getString("email")).put("mobile_number", employee.getString("mobile_number"))
                        .put("address", employee.getString("address")))
                .put("employment", new JSONObject().put("status", "active").put("department", employee.getString("department"))
                        .put("position", employee.getString("position")).put("work_site", employee.getString("work_site"))
                        .put("schedule", new JSONObject().put("start_time", shift.getString("start_time"))
                                .put("end_time", shift.getString("end_time"))))
                .put("emergency_contact", employee.getJSONObject("emergency_contact"))
                .put("leave", leave(company, employee)).put("leave_monitoring_enabled", true);
    }

    /** The leave policy with the shared balance; pending paid leave is reserved. */
    private static JSONObject leave(JSONObject company, JSONObject employee) throws Exception {
        JSONObject balance = employee.getJSONObject("leave");
        double reserved = 0;
        JSONArray requests = employee.getJSONArray("requests");
        for (int i = 0; i < requests.length(); i++) {
            JSONObject request = requests.getJSONObject(i);
            if ("leave".equals(request.getString("kind")) && "pending".equals(request.getString("status")) && request.getBoolean("paid"))
                reserved += request.getDouble("days");
        }
        double available = balance.getDouble("granted") + balance.getDouble("adjustments") - balance.getDouble("used") - reserved;
        return new JSONObject().put("applications_enabled", true).put("supports_half_day", true)
                .put("types", company.getJSONArray("leave_types")).put("granted", balance.getDouble("granted"))
                .put("used", balance.getDouble("used")).put("adjustments", balance.getDouble("adjustments"))
                .put("reserved", reserved).put("available", available).put("eligible_on", balance.getString("eligible_on"))
                .put("as_of", today().toString()).put("needs_opening_review", false);
    }

    // ---------------------------------------------------------------- face

    private JSONObject submitFace(JSONObject employee, byte[] photo, String message) throws Exception {
        JSONObject face = employee.getJSONObject("face");
        Path file = save("faces", employee.getString("employee_no") + "-" + nextId++ + ".jpg", photo);
        boolean replacing = "approved".equals(face.getString("status"));
        face.put("photo", file.toString()).put("submitted_at", iso(System.currentTimeMillis()))
                .put("revision", face.getInt("revision") + 1).put("note", "");
        if (replacing) face.put("pending_update", true); else face.put("status", "pending").put("approval_method", "hr");
        return new JSONObject().put("message", message);
    }

    private JSONObject faceChallenge(JSONObject company, JSONObject employee, JSONObject body) throws Exception {
        String type = body.optString("type");
        if (!ATTENDANCE.contains(type) || !"blink-queue-v1".equals(body.optString("capture_flow")))
            throw new Fail(422, "INVALID_CHALLENGE", "Unknown face check type.", "type");
        JSONObject access = profile(company, employee, new JSONObject().put("expires", 0)).getJSONObject("attendance_access");
        if (!access.getBoolean("can_capture")) throw new Fail(403, "CAPTURE_NOT_ALLOWED", access.getString("message"));
        long now = System.currentTimeMillis();
        boolean offline = body.optBoolean("offline");
        JSONArray tickets = new JSONArray();
        for (int i = 0; i < (offline ? Math.max(1, Math.min(8, body.optInt("count", 8))) : 1); i++) {
            JSONObject ticket = new JSONObject().put("id", UUID.randomUUID().toString()).put("token", hex(32))
                    .put("type", type).put("mode", offline ? "offline" : "online").put("action", "blink")
                    .put("capture_flow", "blink-queue-v1").put("issued_at", iso(now))
                    .put("expires_at", iso(offline ? employee.getLong("lease_expires") : now + 180_000));
            if (!offline) ticket.put("request_uuid", body.optString("request_uuid"));
            challenges.put(ticket.getString("id"), new JSONObject().put("ticket", ticket).put("employee", employee.getLong("id")));
            tickets.put(ticket);
        }
        JSONObject reply = new JSONObject().put("protocol", "sface-minifas-random-v2");
        return offline ? reply.put("challenges", tickets) : reply.put("challenge", tickets.get(0));
    }

    // ---------------------------------------------------------------- attendance

    /**
     * Stores one record and answers its receipt. A repeat gets the same receipt; the same
     * request_uuid with other content is a conflict.
     */
    private JSONObject sync(JSONObject company, JSONObject employee, JSONObject body) throws Exception {
        JSONArray list = body.optJSONArray("records");
        if (list == null || list.length() != 1) throw new Fail(422, "ONE_RECORD", "Send one record per request.", "records");
        JSONObject record = list.getJSONObject(0);
        String uuid = record.optString("request_uuid"), type = record.optString("type"), digest = sha256(canon(record).getBytes(StandardCharsets.UTF_8));
        JSONArray records = employee.getJSONArray("records");
        for (int i = 0; i < records.length(); i++) {
            JSONObject stored = records.getJSONObject(i);
            if (!stored.getJSONObject("receipt").getString("request_uuid").equals(uuid)) continue;
            if (stored.getString("digest").equals(digest)) return new JSONObject().put("results", new JSONArray().put(stored.get("receipt")));
            return new JSONObject().put("results", new JSONArray().put(new JSONObject().put("request_uuid", uuid)
                    .put("state", "conflict").put("type", type).put("message", "Another record already uses this ID. HR will review it.")));
        }
        boolean visit = "visit_in".equals(type) || "visit_out".equals(type);
        long captured = time(record.optString("captured_at"));
        if (uuid.isEmpty() || !visit && !ATTENDANCE.contains(type) || captured <= 0)
            throw new Fail(422, "INVALID_RECORD", "The record is incomplete.", "records");
        String date = record.optString("session_date");
        try { LocalDate.parse(date); } catch (Exception e) { date = Instant.ofEpochMilli(captured).atZone(MANILA).toLocalDate().toString(); }
        String problem = "";
        JSONObject day = day(company, employee, date);
        if (visit) {
            String site = record.optString("site_name").trim();
            if (site.isEmpty() || site.length() > 120) problem = "The client visit needs a site name.";
            else if (day.getBoolean("visit_open") == "visit_in".equals(type))
                problem = "visit_in".equals(type) ? "A client visit is already open." : "No client visit is open.";
        } else {
            JSONObject face = record.optJSONObject("local_face"), proof = face == null ? null : face.optJSONObject("challenge");
            JSONObject issued = proof == null ? null : challenges.get(proof.optString("id"));
            JSONObject cache = employee.getJSONObject("face").optJSONObject("cache");
            if (issued == null || issued.getLong("employee") != employee.getLong("id") || issued.optBoolean("used")
                    || !issued.getJSONObject("ticket").getString("token").equals(proof.optString("token"))
                    || !type.equals(proof.optString("type")) || cache == null
                    || !cache.getString("fingerprint").equals(face.optString("fingerprint")))
                problem = "The face check of this record was not issued for your approved face.";
            else if (!day.getJSONArray("allowed_types").toString().contains("\"" + type + "\""))
                problem = label(type) + " does not follow your recorded attendance for " + date + ".";
            else issued.put("used", true);
        }
        Path photo = save("evidence", nextId + ".jpg", jpeg(record.optString("selfie"), 3 << 20, "selfie"));
        long id = nextId++;
        String state = problem.isEmpty() ? "for_review" : "rejected";
        String message = !problem.isEmpty() ? problem : "Received. HR will review it: this server has no face match."
                + (record.optBoolean("location_review") ? " Outside your assigned office." : "");
        JSONObject receipt = receipt(company, employee, uuid, state, type, message, id, record.getString("captured_at"), date)
                .put("evidence_saved", true).put(visit ? "visit_id" : "attendance_id", problem.isEmpty() ? id : 0)
                .put("face_result", "not_checked").put("retry_capture", false);
        record.remove("selfie");
        if (record.optJSONObject("local_face") != null) record.getJSONObject("local_face").remove("frames");
        records.put(new JSONObject().put("digest", digest).put("record", record).put("receipt", receipt)
                .put("photo", photo.toString()));
        return new JSONObject().put("results", new JSONArray().put(receipt));
    }

    /**
     * HR enters a punch by hand (Manila time), stored and answered in history like a synced record
     * HR has accepted.
     */
    private String punch(JSONObject company, JSONObject employee, String[] word) throws Exception {
        LocalDateTime at = LocalDateTime.parse(word[1]);
        if (!ATTENDANCE.contains(word[0])) return "Use in, out, break_out or break_in.";
        String uuid = UUID.randomUUID().toString(), when = iso(at.atZone(MANILA).toInstant().toEpochMilli());
        long id = nextId++;
        JSONObject receipt = receipt(company, employee, uuid, "accepted", word[0], "Entered by HR.", id, when,
                at.toLocalDate().toString()).put("attendance_id", id);
        employee.getJSONArray("records").put(new JSONObject().put("digest", "").put("receipt", receipt)
                .put("record", new JSONObject().put("request_uuid", uuid).put("type", word[0]).put("captured_at", when)));
        return label(word[0]) + " of " + employee.getString("name") + " recorded at " + when + ".";
    }

    /** The receipt fields every stored record has; its work date is the regular session's. */
    private static JSONObject receipt(JSONObject company, JSONObject employee, String uuid, String state, String type,
                                      String message, long id, String captured, String date) throws Exception {
        return new JSONObject().put("request_uuid", uuid).put("state", state).put("type", type).put("message", message)
                .put("server_record_id", id).put("company_id", company.getLong("id")).put("employee_id", employee.getLong("id"))
                .put("captured_at", captured).put("work_date", date).put("session_date", date)
                .put("work_session_kind", "regular").put("work_session_no", 1);
    }

    /** Kept (not rejected) records of a work date, oldest first, each as {record, receipt}. */
    private static List<JSONObject> kept(JSONObject employee, String date) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray records = employee.getJSONArray("records");
        for (int i = 0; i < records.length(); i++) {
            JSONObject receipt = records.getJSONObject(i).getJSONObject("receipt");
            if (!"rejected".equals(receipt.getString("state")) && date.equals(receipt.getString("session_date")))
                out.add(records.getJSONObject(i));
        }
        out.sort(Comparator.comparingLong(entry -> time(entry.optJSONObject("receipt").optString("captured_at"))));
        return out;
    }

    /**
     * The open workday for Home: today in Manila, or yesterday while a shift begun then is still
     * open. An older open day is reported as previous_unresolved.
     */
    private JSONObject day(JSONObject company, JSONObject employee) throws Exception {
        String today = today().toString(), last = "";
        JSONArray records = employee.getJSONArray("records");
        for (int i = 0; i < records.length(); i++) {
            JSONObject receipt = records.getJSONObject(i).getJSONObject("receipt");
            if (ATTENDANCE.contains(receipt.getString("type")) && !"rejected".equals(receipt.getString("state"))
                    && receipt.getString("session_date").compareTo(last) > 0 && receipt.getString("session_date").compareTo(today) < 0)
                last = receipt.getString("session_date");
        }
        boolean open = !last.isEmpty() && !day(company, employee, last).getBoolean("ended");
        boolean yesterday = open && last.equals(today().minusDays(1).toString());
        return day(company, employee, yesterday ? last : today).put("previous_unresolved", open && !yesterday ? last : "");
    }

    /** Replays a work date's kept punches through the company's lunch rules. */
    private JSONObject day(JSONObject company, JSONObject employee, String date) throws Exception {
        JSONObject rules = company.getJSONObject("rules");
        boolean required = "required".equals(rules.optString("lunch_policy"));
        boolean lunch = required || "follow_shift".equals(rules.optString("lunch_policy"))
                && "actual".equals(company.getJSONObject("shift").optString("break_mode"));
        String state = "new", site = "";
        boolean lunchDone = false, visitOpen = false;
        JSONArray events = new JSONArray();
        for (JSONObject entry : kept(employee, date)) {
            JSONObject record = entry.getJSONObject("record"), receipt = entry.getJSONObject("receipt");
            String type = receipt.getString("type");
            events.put(new JSONObject().put("request_uuid", receipt.getString("request_uuid")).put("type", type)
                    .put("status", receipt.getString("state")).put("at", receipt.getString("captured_at"))
                    .put("end_shift", record.optBoolean("end_shift")).put("work_session_kind", "regular")
                    .put("work_session_no", 1).put("site_name", record.optString("site_name")));
            if ("visit_in".equals(type)) { visitOpen = true; site = record.optString("site_name"); }
            else if ("visit_out".equals(type)) visitOpen = false;
            else if ("break_out".equals(type)) state = "break";
            else if ("break_in".equals(type)) { state = "working"; lunchDone = true; }
            else state = "in".equals(type) ? "working" : "out";
        }
        JSONArray allowed = new JSONArray();
        if ("new".equals(state)) allowed.put("in");
        if ("break".equals(state)) allowed.put("break_in");
        if ("working".equals(state) && lunch && !lunchDone) allowed.put("break_out");
        if ("working".equals(state) && (!required || lunchDone)) allowed.put("out");
        return new JSONObject().put("date", date).put("events", events).put("allowed_types", allowed)
                .put("visit_open", visitOpen).put("site_name", site).put("ended", "out".equals(state))
                .put("corrected_closed", false).put("regular_complete", "out".equals(state))
                .put("session_kind", "regular").put("session_number", 1).put("additional_status", "none");
    }

    /**
     * The DTR of a date range (the current half-month cutoff when none is given), computed from the
     * stored records against the company shift.
     */
    private JSONObject history(JSONObject company, JSONObject employee, Map<String, String> query) throws Exception {
        LocalDate from, to, today = today();
        try {
            from = query.containsKey("date_from") ? LocalDate.parse(query.get("date_from")) : cutoff(today)[0];
            to = query.containsKey("date_to") ? LocalDate.parse(query.get("date_to")) : cutoff(today)[1];
        } catch (Exception e) {
            throw new Fail(422, "INVALID_RANGE", "Use dates as YYYY-MM-DD.", "date_from");
        }
        long span = ChronoUnit.DAYS.between(from, to);
        if (span < 0 || span > 61) throw new Fail(422, "INVALID_RANGE", "Select a DTR range of 1–62 days.", "date_to");
        JSONObject shift = company.getJSONObject("shift");
        JSONArray daily = new JSONArray(), events = new JSONArray(), records = employee.getJSONArray("records");
        int worked = 0, late = 0, undertime = 0, incomplete = 0;
        LocalDate openDate = LocalDate.parse(day(company, employee).getString("date"));
        for (LocalDate date = to; !date.isBefore(from); date = date.minusDays(1)) {
            long in = 0, out = 0, breakOut = 0, breaks = 0;
            boolean review = false;
            for (JSONObject entry : kept(employee, date.toString())) {
                JSONObject receipt = entry.getJSONObject("receipt");
                long at = time(receipt.getString("captured_at"));
                switch (receipt.getString("type")) {
                    case "in": if (in == 0) in = at; break;
                    case "out": out = at; break;
                    case "break_out": breakOut = at; break;
                    case "break_in": if (breakOut > 0) breaks += at - breakOut; breakOut = 0; break;
                    default: continue;
                }
                review |= "for_review".equals(receipt.getString("state"));
            }
            if (in == 0) continue;
            long start = date.atTime(LocalTime.parse(shift.getString("start_time"))).atZone(MANILA).toInstant().toEpochMilli();
            long end = date.atTime(LocalTime.parse(shift.getString("end_time"))).atZone(MANILA).toInstant().toEpochMilli();
            if (end <= start) end += 86_400_000;
            boolean complete = out > 0, open = !complete && date.equals(openDate);
            Integer workedMin = complete ? (int) ((out - in - breaks) / 60_000) : null;
            int lateMin = (int) Math.max(0, (in - start) / 60_000);
            Integer underMin = complete ? (int) Math.max(0, (end - out) / 60_000) : null;
            if (complete) { worked += workedMin; late += lateMin; undertime += underMin; }
            else if (!open) incomplete++;
            JSONObject session = new JSONObject().put("kind", "regular").put("number", 1).put("first_in", iso(in))
                    .put("last_out", complete ? iso(out) : "").put("worked_min", workedMin == null ? JSONObject.NULL : workedMin)
                    .put("complete", complete);
            daily.put(new JSONObject().put("work_date", date.toString())
                    .put("status", review ? "for_review" : complete ? "present" : "incomplete")
                    .put("regular_status", complete ? "present" : "incomplete").put("first_in", iso(in))
                    .put("last_out", complete ? iso(out) : "").put("worked_min", workedMin == null ? JSONObject.NULL : workedMin)
                    .put("late_min", lateMin).put("undertime_min", underMin == null ? JSONObject.NULL : underMin)
                    .put("session_summary", new JSONArray().put(session)).put("correction_applied", false)
                    .put("corrected_closed", false).put("ended", complete).put("complete", complete));
        }
        Set<String> cutoffs = new TreeSet<>(Comparator.reverseOrder());
        for (int i = records.length() - 1; i >= 0; i--) {
            JSONObject receipt = records.getJSONObject(i).getJSONObject("receipt");
            LocalDate date = LocalDate.parse(receipt.getString("session_date"));
            cutoffs.add(cutoff(date)[0] + "|" + cutoff(date)[1]);
            if (!date.isBefore(from) && !date.isAfter(to) && events.length() < 500) events.put(receipt);
        }
        JSONArray cutoffList = new JSONArray();
        for (String cutoff : cutoffs) cutoffList.put(new JSONObject().put("date_from", cutoff.split("\\|")[0]).put("date_to", cutoff.split("\\|")[1]));
        return new JSONObject().put("from", from.toString()).put("to", to.toString()).put("daily", daily).put("events", events)
                .put("summary", new JSONObject().put("worked_min", worked).put("late_min", late)
                        .put("undertime_min", undertime).put("incomplete_days", incomplete))
                .put("cutoffs", cutoffList).put("events_limit", 500);
    }

    /** The half-month cutoff holding the date: the 1st to the 15th, or the 16th to the month's end. */
    private static LocalDate[] cutoff(LocalDate date) {
        return date.getDayOfMonth() <= 15 ? new LocalDate[] {date.withDayOfMonth(1), date.withDayOfMonth(15)}
                : new LocalDate[] {date.withDayOfMonth(16), date.withDayOfMonth(date.lengthOfMonth())};
    }

    // ---------------------------------------------------------------- requests

    /**
     * Stores a leave request as one row, or overtime and attendance forms as one row per schedule,
     * with the signed form written under the work dir. A repeated request_uuid gets the first reply.
     */
    private JSONObject submitRequest(JSONObject company, JSONObject employee, JSONObject body) throws Exception {
        String uuid = body.optString("request_uuid"), kind = body.optString("kind"), reason = body.optString("reason").trim();
        JSONArray requests = employee.getJSONArray("requests");
        for (int i = 0; i < requests.length(); i++)
            if (uuid.equals(requests.getJSONObject(i).getString("request_uuid"))) return new JSONObject(requests.getJSONObject(i).getString("reply"));
        if (!uuid.matches("[0-9a-fA-F-]{36}")) throw new Fail(422, "INVALID_REQUEST", "The request ID is missing.", "request_uuid");
        if (!List.of("leave", "overtime", "attendance_form").contains(kind)) throw new Fail(422, "INVALID_REQUEST", "Unknown request kind.", "kind");
        if (reason.length() < 5 || reason.length() > 1000) throw new Fail(422, "INVALID_REQUEST", "Enter a reason of 5–1000 characters.", "reason");
        JSONObject form = body.optJSONObject("signed_form");
        String formName = form == null ? "" : form.optString("name").trim();
        byte[] content;
        try { content = Base64.getMimeDecoder().decode(form == null ? "" : form.optString("content_base64")); }
        catch (IllegalArgumentException e) { content = new byte[0]; }
        String head = new String(content, 0, Math.min(4, content.length), StandardCharsets.ISO_8859_1);
        if (formName.isEmpty() || formName.length() > 180 || content.length > 5 << 20
                || !head.startsWith("%PDF") && !head.startsWith("\u00ff\u00d8\u00ff") && !head.startsWith("\u0089PNG"))
            throw new Fail(422, "INVALID_FORM", "Attach a PDF, JPG or PNG copy of your signed form (up to 5 MB).", "signed_form");
        long batch = nextId++;
        JSONObject base = new JSONObject().put("request_uuid", uuid).put("kind", kind).put("reason", reason)
                .put("review_note", JSONObject.NULL).put("document_status", "received")
                .put("attachment", new JSONObject().put("available", true).put("name", formName))
                .put("submitted_at", iso(System.currentTimeMillis()));
        List<JSONObject> rows = new ArrayList<>();
        if ("leave".equals(kind)) {
            LocalDate from, to;
            try { from = LocalDate.parse(body.optString("date_from")); to = LocalDate.parse(body.optString("date_to")); }
            catch (Exception e) { throw new Fail(422, "INVALID_DATES", "Choose the leave dates.", "date_from"); }
            String part = body.optString("day_part", "full"), type = body.optString("leave_type"), label = "";
            JSONArray types = company.getJSONArray("leave_types");
            for (int i = 0; i < types.length(); i++) if (types.getJSONObject(i).getString("code").equals(type)) label = types.getJSONObject(i).getString("label");
            if (to.isBefore(from) || ChronoUnit.DAYS.between(from, to) > 61) throw new Fail(422, "INVALID_DATES", "Leave end must be on or after its start, within 62 days.", "date_to");
            if (label.isEmpty()) throw new Fail(422, "INVALID_LEAVE_TYPE", "Choose a leave type from your company policy.", "leave_type");
            if (!List.of("full", "am", "pm").contains(part) || !"full".equals(part) && !from.equals(to))
                throw new Fail(422, "INVALID_DAY_PART", "A half day applies to a single date only.", "day_part");
            boolean paid = body.optBoolean("paid") && !"Unpaid".equals(type) && !"Other".equals(type);
            double days = "full".equals(part) ? ChronoUnit.DAYS.between(from, to) + 1 : 0.5;
            if (paid && days > leave(company, employee).getDouble("available"))
                throw new Fail(422, "INSUFFICIENT_BALANCE", "Your leave balance does not cover these dates.", "date_to");
            rows.add(base.put("status", "pending").put("leave_type", label).put("date_from", from.toString())
                    .put("date_to", to.toString()).put("day_part", part).put("paid", paid).put("days", days));
        } else {
            JSONArray schedules = body.optJSONArray("schedules");
            if (schedules == null || schedules.length() < 1 || schedules.length() > 62)
                throw new Fail(422, "INVALID_SCHEDULES", "Add 1–62 schedules.", "schedules");
            for (int i = 0; i < schedules.length(); i++) {
                JSONObject item = schedules.getJSONObject(i), row = new JSONObject(base.toString()).put("status", "received")
                        .put("batch_id", batch).put("schedule_index", i + 1).put("work_date", item.optString("work_date"));
                try {
                    LocalDate date = LocalDate.parse(item.optString("work_date"));
                    if ("overtime".equals(kind)) {
                        LocalDateTime start = date.atTime(LocalTime.parse(item.optString("start_time")));
                        LocalDateTime end = date.plusDays(item.optBoolean("end_next_day") ? 1 : 0).atTime(LocalTime.parse(item.optString("end_time")));
                        long minutes = ChronoUnit.MINUTES.between(start, end);
                        if (minutes < 1 || minutes > 1440 || !List.of("overtime", "rest_day", "holiday", "holiday_rest_day").contains(item.optString("work_type")))
                            throw new IllegalArgumentException();
                        row.put("work_type", item.getString("work_type")).put("start_at", start.toString().replace('T', ' ') + ":00")
                                .put("end_at", end.toString().replace('T', ' ') + ":00");
                    } else {
                        String type = item.optString("form_type"), purpose = item.optString("purpose", "reported");
                        if (!List.of("ob", "missing_in", "missing_out", "explanation").contains(type)
                                || !List.of("reported", "planned").contains(purpose) || "planned".equals(purpose) && !"ob".equals(type))
                            throw new IllegalArgumentException();
                        row.put("form_type", type).put("purpose", purpose)
                                .put("reported_start_at", item.isNull("reported_start_at") ? JSONObject.NULL : item.getString("reported_start_at"))
                                .put("reported_end_at", item.isNull("reported_end_at") ? JSONObject.NULL : item.getString("reported_end_at"));
                    }
                } catch (Exception e) {
                    throw new Fail(422, "INVALID_SCHEDULES", "Schedule " + (i + 1) + " is incomplete or invalid.", "schedules");
                }
                rows.add(row);
            }
        }
        save("attachments", batch + "-" + formName.replaceAll("[^A-Za-z0-9._-]", "_"), content);
        String reply = new JSONObject().put("message", "leave".equals(kind) ? "Leave request sent for HR review."
                : "Signed form received. HR will review it.").toString();
        for (JSONObject row : rows) requests.put(row.put("id", nextId++).put("reply", reply));
        return new JSONObject(reply);
    }

    // ---------------------------------------------------------------- helpers

    /** Decodes a JPEG data URI of at most max bytes. */
    private static byte[] jpeg(String uri, int max, String field) {
        byte[] data = new byte[0];
        if (uri.startsWith("data:image/jpeg;base64,")) {
            try { data = Base64.getMimeDecoder().decode(uri.substring(23)); } catch (IllegalArgumentException ignored) { }
        }
        if (data.length < 3 || data.length > max || (data[0] & 255) != 0xFF || (data[1] & 255) != 0xD8)
            throw new Fail(422, "INVALID_PHOTO", "The photo must be a JPEG image of at most " + (max >> 10) + " KiB.", field);
        return data;
    }

    private Path save(String folder, String name, byte[] data) throws Exception {
        Path file = dir.resolve(folder).resolve(name);
        Files.createDirectories(file.getParent());
        return Files.write(file, data);
    }

    private static String label(String type) {
        switch (type) {
            case "in": return "Time In";
            case "out": return "Time Out";
            case "break_out": return "Lunch Out";
            default: return "Lunch In";
        }
    }

    /** Keys in sorted order and without the phone's local "_" keys, so equal records compare equal. */
    private static String canon(Object value) throws Exception {
        StringBuilder out = new StringBuilder();
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            TreeSet<String> keys = new TreeSet<>();
            object.keys().forEachRemaining(keys::add);
            out.append('{');
            for (String key : keys) if (!key.startsWith("_")) out.append(JSONObject.quote(key)).append(':').append(canon(object.get(key))).append(',');
            return out.append('}').toString();
        }
        if (value instanceof JSONArray) {
            out.append('[');
            for (int i = 0; i < ((JSONArray) value).length(); i++) out.append(canon(((JSONArray) value).get(i))).append(',');
            return out.append(']').toString();
        }
        return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
    }

    static String iso(long millis) {
        return Instant.ofEpochMilli(millis).atZone(MANILA).truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    /** ISO with an offset, or a local time read as Manila; 0 when unreadable. */
    static long time(String value) {
        try { return OffsetDateTime.parse(value.replace(' ', 'T')).toInstant().toEpochMilli(); }
        catch (Exception e) {
            try { return LocalDateTime.parse(value.replace(' ', 'T')).atZone(MANILA).toInstant().toEpochMilli(); }
            catch (Exception again) { return 0; }
        }
    }

    private static LocalDate today() { return LocalDate.now(MANILA); }

    private static String hex(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        return HexFormat.of().formatHex(data);
    }

    private static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /** PBKDF2 as "salt:hash" in hex. */
    private static String hash(String password) throws Exception { return hash(password, hex(16)); }

    private static String hash(String password, String salt) throws Exception {
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 10_000, 256)).getEncoded();
        return salt + ':' + HexFormat.of().formatHex(key);
    }

    private static boolean verify(String password, String stored) throws Exception {
        int colon = stored.indexOf(':');
        return colon > 0 && MessageDigest.isEqual(hash(password, stored.substring(0, colon)).getBytes(StandardCharsets.UTF_8),
                stored.getBytes(StandardCharsets.UTF_8));
    }

    /** An error reply: the HTTP status, the message, a code and, when a field is named, errors. */
    static final class Fail extends RuntimeException {
        final int status;
        final String code;
        final JSONObject errors = new JSONObject();
        int retryAfter;

        Fail(int status, String code, String message, String... field) {
            super(message);
            this.status = status;
            this.code = code;
            try { for (String name : field) errors.put(name, new JSONArray().put(message)); }
            catch (Exception e) { throw new IllegalStateException(e); }
        }
    }

    /** Starts alone (work dir argument, default target/server) and reads admin commands on stdin. */
    public static void main(String[] args) throws Exception {
        CompanyServer server = start(Path.of(args.length > 0 ? args[0] : "target/server"));
        server.log = true;
        Runtime.getRuntime().addShutdownHook(new Thread(server::close));
        System.out.println("Company server stand-in on https://" + COMPANY_HOST + ":443 and https://" + PUBLIC_HOST + ":443"
                + "\nTrust store: " + System.getProperty("javax.net.ssl.trustStore") + " (password " + STORE_PASSWORD + ")"
                + "\nOutbox: " + server.outbox() + "\n" + server.command("help"));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            if ("quit".equals(line.trim())) { server.close(); return; }
            System.out.println(server.command(line));
        }
        // With stdin closed it serves until the process is stopped.
        Thread.currentThread().join();
    }
}
