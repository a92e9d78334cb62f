/*
 * WEB-SERVICE STAND-IN (not part of the app). A small HTTP server on localhost that plays the app's
 * account and drive web service, its SSO page and Mixpanel's track endpoint. It keeps accounts,
 * access/refresh tokens, drives and their policies in memory, loaded from a properties data file
 * (stubs/server/data.properties), computes every answer from that state and records what the app
 * reports (events()). Run: java stubs/server/WebServiceStandIn.java [port=8080] [data file]
 * In-process: WebServiceStandIn.start(port, dataFile) ... stop().
 * It reads HTTP itself on a ServerSocket: the JDK's com.sun.net.httpserver refuses (400) the
 * unencoded '|' the app puts in the CreateDrivePins query.
 */
package server;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebServiceStandIn {
    /** CheckDriveStatus fields in answer order; the first ones always go out (defaults below). */
    static final String[] POLICY = {"AdminUnlockRequired", "AllowUnlock", "DriveResetRequired", "IsDeleteUserData",
            "OfflineMode", "RegenerateDriveRecoveryPIN", "RegenerateDriveSelfDestructPIN", "DriveAdminPassword",
            "DriveUserPassword", "AllowedOfflineUnlocksNumber", "InactivityAutolock", "IsReadOnly", "LockOverrideMode",
            "ProhibitRememberPassword", "ProhibitTouchFaceID", "RmEnforced", "StepAwayAutolock"};
    static final Map<String, String> DEFAULTS = Map.of("AdminUnlockRequired", "false", "AllowUnlock", "true",
            "DriveResetRequired", "false", "IsDeleteUserData", "false", "OfflineMode", "false",
            "RegenerateDriveRecoveryPIN", "false", "RegenerateDriveSelfDestructPIN", "false");
    static final SecureRandom RANDOM = new SecureRandom();

    /** Accounts by lower-case email: email, password, temporary, drives (comma list of drive keys). */
    final Map<String, Map<String, String>> accounts = new ConcurrentHashMap<>();
    /** Drives by key: name, serial, id, uuid and the POLICY fields; CreateDrivePins adds RecoveryPIN, SelfDestructPIN. */
    final Map<String, Map<String, String>> drives = new ConcurrentHashMap<>();
    final Map<String, Grant> byAccess = new ConcurrentHashMap<>(), byRefresh = new ConcurrentHashMap<>();
    final List<String> events = new CopyOnWriteArrayList<>();
    final Properties settings = new Properties();
    final ServerSocket socket;
    volatile boolean log;

    static final class Grant {
        String email, access, refresh;
        volatile long accessUntil, refreshUntil;
    }

    static final class Refusal extends Exception {
        Refusal(String message) { super(message, null, false, false); }
    }

    static final class Req {
        String method, path, host, remote;
        final Map<String, String> query = new HashMap<>(), headers = new HashMap<>();
        String body = "";
        String q(String name) { return query.getOrDefault(name, ""); }
    }

    static final class Reply {
        int code = 200;
        String type = "text/xml; charset=utf-8", body, location;
        Reply(String body) { this.body = body; }
    }

    // ---------------------------------------------------------------- start, stop, state for tests

    public static WebServiceStandIn start(int port, Path dataFile) throws IOException {
        WebServiceStandIn s = new WebServiceStandIn(port, dataFile);
        Thread t = new Thread(s::acceptLoop, "web-service-stand-in");
        t.setDaemon(true);
        t.start();
        return s;
    }

    WebServiceStandIn(int port, Path dataFile) throws IOException {
        try (Reader r = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            settings.load(r);
        }
        Map<String, Map<String, String>> byKey = new HashMap<>();
        for (String k : settings.stringPropertyNames()) {
            String[] p = k.split("\\.", 3);
            if (p.length < 3) continue;
            Map<String, Map<String, String>> m = p[0].equals("account") ? byKey : p[0].equals("drive") ? drives : null;
            if (m != null) m.computeIfAbsent(p[1], x -> new ConcurrentHashMap<>()).put(p[2], settings.getProperty(k).trim());
        }
        for (Map<String, String> a : byKey.values())
            if (a.containsKey("email")) accounts.put(a.get("email").toLowerCase(Locale.ROOT), a);
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    int port() { return socket.getLocalPort(); }

    /** What happened, in order: "domain", "login", "status", "report", "pins", "reset", "password", "refresh", "mixpanel" lines. */
    public List<String> events() { return events; }

    /** The live account record (email, password, temporary, drives), or null. */
    public Map<String, String> account(String email) { return accounts.get(email.toLowerCase(Locale.ROOT)); }

    /** The live drive record under its data-file key, or null. */
    public Map<String, String> drive(String key) { return drives.get(key); }

    /** Issues a fresh token pair for the account: {access, refresh}. */
    public String[] issueTokens(String email) {
        Grant g = new Grant();
        g.email = email.toLowerCase(Locale.ROOT);
        g.access = randomHex();
        g.refresh = randomHex();
        long now = System.currentTimeMillis();
        g.accessUntil = now + 1000L * Long.parseLong(settings.getProperty("accessTokenSeconds", "3600"));
        g.refreshUntil = now + 1000L * Long.parseLong(settings.getProperty("refreshTokenSeconds", "86400"));
        byAccess.put(g.access, g);
        byRefresh.put(g.refresh, g);
        return new String[]{g.access, g.refresh};
    }

    /** Lets the account's access tokens (and refresh tokens too when asked) run out now. */
    public void expireTokens(String email, boolean refreshToo) {
        for (Grant g : byAccess.values())
            if (g.email.equalsIgnoreCase(email)) {
                g.accessUntil = 0;
                if (refreshToo) g.refreshUntil = 0;
            }
    }

    // ---------------------------------------------------------------- endpoints

    Reply handle(Req r) throws Refusal {
        String p = r.path.toLowerCase(Locale.ROOT);
        if (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        if (p.endsWith("/account/login")) return sso(r);
        switch (p.substring(p.lastIndexOf('/') + 1)) {
            case "checkdomain": {
                String email = r.q("email").toLowerCase(Locale.ROOT);
                String domain = email.substring(email.indexOf('@') + 1);
                boolean known = !domain.isEmpty() && accounts.keySet().stream().anyMatch(e -> e.endsWith("@" + domain));
                events.add("domain " + email);
                return xml("CheckDomainAnswer", el("ServerAddress", known ? "http://" + r.host + "/" : ""));
            }
            case "checkuser": {
                Map<String, String> a = account(caller(r, true));
                StringBuilder list = new StringBuilder();
                for (String key : a.getOrDefault("drives", "").split(",")) {
                    Map<String, String> d = drives.get(key.trim());
                    if (d != null) list.append(raw("CheckUserDriveInfo", el("DeviceID", d.getOrDefault("id", "")),
                            el("DeviceName", d.getOrDefault("name", "")), el("DeviceUUID", d.getOrDefault("uuid", "")),
                            el("DriveSerialNumber", d.getOrDefault("serial", ""))));
                }
                return answer("CheckUserAnswer", "Login successful",
                        el("IsTemporaryPassword", a.getOrDefault("temporary", "false")), raw("EnabledDrives", list.toString()));
            }
            case "refreshtoken": {
                Grant g = byRefresh.get(r.q("refreshToken"));
                if (g == null || g.refreshUntil < System.currentTimeMillis())
                    throw new Refusal("Your session has expired, please log in again");
                if (!g.access.equals(r.q("accessToken"))) throw new Refusal("The tokens do not belong together");
                byAccess.remove(g.access);
                byRefresh.remove(g.refresh);
                String[] t = issueTokens(g.email);
                events.add("refresh " + g.email);
                return answer("TokenResult", "Token refreshed", el("AccessToken", t[0]), el("RefreshToken", t[1]));
            }
            case "resetpassword": {
                Map<String, String> a = account(r.q("login"));
                if (a == null) throw new Refusal("No account is registered for " + r.q("login"));
                String temporary = "Tmp" + randomHex().substring(0, 8) + "!";
                a.put("password", temporary);
                a.put("temporary", "true");
                events.add("reset " + a.get("email") + " " + temporary);
                return answer("ResetPasswordAnswer", "A temporary password has been sent to " + a.get("email"));
            }
            case "changepassword": {
                Map<String, String> a = account(caller(r, true));
                String password = r.q("newPasswordHash");
                if (password.isEmpty()) throw new Refusal("The new password is empty");
                a.put("password", password);
                a.put("temporary", "false");
                events.add("password " + a.get("email"));
                return answer("ChangePasswordAnswer", "Password changed successfully");
            }
            case "requestip": {
                Reply rep = new Reply(settings.getProperty("country", "US") + "\n" + r.remote + "\n");
                rep.type = "text/plain; charset=utf-8";
                return rep;
            }
            case "checkdrivestatus": {
                String email = caller(r, true);
                Map<String, String> d = driveOf(email, r.q("driveHash"));
                events.add("status " + email + " | " + d.get("name") + " | " + r.q("lat") + "," + r.q("long")
                        + " | " + r.q("countryCode") + " | " + r.q("ipaddress"));
                StringBuilder fields = new StringBuilder();
                for (String f : POLICY) {
                    String v = d.getOrDefault(f, DEFAULTS.get(f));
                    if (v != null) fields.append(el(f, v));
                }
                return answer("CheckDriveStatusAnswer", "", fields.toString());
            }
            case "requestadminunlock": {
                String email = caller(r, false);
                Map<String, String> d = driveOf(email, r.q("driveHash"));
                events.add("report " + email + " | " + d.get("name") + " | " + r.q("operationName") + " | "
                        + r.q("operationStatus") + " | " + r.q("lat") + "," + r.q("long"));
                return answer("RequestAdminUnlockAnswer", "Recorded");
            }
            case "createdrivepins": {
                String email = caller(r, false);
                String serial = r.q("driveInfo").substring(r.q("driveInfo").indexOf('|') + 1);
                Map<String, String> d = null;
                for (Map<String, String> x : drivesOf(email)) if (serial.equalsIgnoreCase(x.get("serial"))) d = x;
                if (d == null) throw new Refusal("The drive is not enabled for this account");
                String admin = r.query.get("driveAdminPassword"), recovery = r.query.get("driveRecoveryPIN"),
                        selfDestruct = r.query.get("driveSelfDestructPIN");
                if (admin != null) d.put("DriveAdminPassword", admin);
                if (recovery != null) {
                    d.put("RecoveryPIN", recovery);
                    d.put("RegenerateDriveRecoveryPIN", "false");
                }
                if (selfDestruct != null) {
                    d.put("SelfDestructPIN", selfDestruct);
                    d.put("RegenerateDriveSelfDestructPIN", "false");
                }
                events.add("pins " + d.get("name") + " admin=" + admin + " recovery=" + recovery + " selfDestruct=" + selfDestruct);
                return answer("CreateDrivePinsAnswer", "Drive PINs stored");
            }
            case "track": {
                String data = form(r.body).getOrDefault("data", "");
                String json;
                try {
                    json = new String(Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    json = data;
                }
                Matcher m = Pattern.compile("\"event\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
                while (m.find()) events.add("mixpanel " + m.group(1));
                // Answers 1 for any body, even one with no event and no project token, and keeps
                // nothing but the event names; Mixpanel's own track endpoint answers 0 when it
                // rejects the data, such as a missing token.
                Reply rep = new Reply("1");
                rep.type = "text/plain";
                return rep;
            }
            default: {
                Reply rep = new Reply("Not found");
                rep.code = 404;
                rep.type = "text/plain";
                return rep;
            }
        }
    }

    /** SSO page: a known email is signed in and sent back to the app's deep link with fresh tokens. */
    Reply sso(Req r) {
        String email = r.q("email").trim();
        Map<String, String> a = email.isEmpty() ? null : account(email);
        if (a != null) {
            String schema = r.q("schema");
            Matcher host = Pattern.compile("^intent://([^/#]+)").matcher(schema);
            Matcher scheme = Pattern.compile(";scheme=([^;]+)").matcher(schema);
            String[] t = issueTokens(email);
            events.add("login " + a.get("email"));
            Reply rep = new Reply("");
            rep.code = 302;
            rep.type = "text/plain";
            rep.location = (scheme.find() ? scheme.group(1) : "datalockplus") + "://" + (host.find() ? host.group(1) : "login")
                    + "/?dl.access.token=" + t[0] + "&dl.refresh.token=" + t[1] + "&dl.message=Login%20successful";
            return rep;
        }
        Reply rep = new Reply("No account is registered for " + email);
        rep.type = "text/plain; charset=utf-8";
        return rep;
    }

    /** The account the bearer token belongs to; with checkLogin the login parameter must name it too. */
    String caller(Req r, boolean checkLogin) throws Refusal {
        String auth = r.headers.getOrDefault("authorization", "");
        Grant g = byAccess.get(auth.startsWith("Bearer ") ? auth.substring(7).trim() : "");
        if (g == null) throw new Refusal("Invalid access token");
        if (g.accessUntil < System.currentTimeMillis()) throw new Refusal("AccessTokenExpired");
        if (checkLogin && !r.q("login").trim().isEmpty() && !r.q("login").trim().equalsIgnoreCase(g.email))
            throw new Refusal("The access token does not belong to " + r.q("login"));
        return g.email;
    }

    List<Map<String, String>> drivesOf(String email) {
        List<Map<String, String>> list = new ArrayList<>();
        for (String key : account(email).getOrDefault("drives", "").split(",")) {
            Map<String, String> d = drives.get(key.trim());
            if (d != null) list.add(d);
        }
        return list;
    }

    /** The account's drive whose hash is SHA-1("UAC_DI_1_0|" + serial), as the app sends it. */
    Map<String, String> driveOf(String email, String hash) throws Refusal {
        for (Map<String, String> d : drivesOf(email))
            if (sha1("UAC_DI_1_0|" + d.getOrDefault("serial", "")).equalsIgnoreCase(hash)) return d;
        throw new Refusal("The drive is not enabled for this account");
    }

    // ---------------------------------------------------------------- XML and text helpers

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String el(String name, String value) { return raw(name, esc(value)); }

    static String raw(String name, String... content) { return "<" + name + ">" + String.join("", content) + "</" + name + ">"; }

    static Reply xml(String root, String... content) { return new Reply(raw(root, content)); }

    static Reply answer(String root, String message, String... more) {
        return xml(root, el("Ok", "true"), el("Message", message), String.join("", more));
    }

    static String rootOf(String path) {
        String p = path.replaceAll("/+$", "");
        String name = p.substring(p.lastIndexOf('/') + 1);
        return name.equalsIgnoreCase("RefreshToken") ? "TokenResult" : name + "Answer";
    }

    static String randomHex() {
        byte[] b = new byte[20];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static String sha1(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Percent-decoding of raw (ISO-8859-1 read) text. */
    static String decode(String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < b.length; i++) {
            int hi = i + 2 < b.length ? Character.digit(b[i + 1], 16) : -1, lo = hi < 0 ? -1 : Character.digit(b[i + 2], 16);
            if (b[i] == '%' && lo >= 0) {
                out.write(hi * 16 + lo);
                i += 2;
            } else out.write(b[i]);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            pair = pair.replace('+', ' '); // a query's '+' is a space, as servers read it
            int e = pair.indexOf('=');
            m.putIfAbsent(decode(e < 0 ? pair : pair.substring(0, e)), e < 0 ? "" : decode(pair.substring(e + 1)));
        }
        return m;
    }

    // ---------------------------------------------------------------- HTTP/1.1 (one request per connection)

    void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket c = socket.accept();
                Thread t = new Thread(() -> serve(c), "web-service-stand-in-request");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    void serve(Socket c) {
        try (c) {
            c.setSoTimeout(15000);
            InputStream in = new BufferedInputStream(c.getInputStream());
            String line = readLine(in);
            if (line == null || line.indexOf(' ') < 0) return;
            Req r = new Req();
            int a = line.indexOf(' '), b = line.lastIndexOf(' ');
            r.method = line.substring(0, a);
            String target = b > a ? line.substring(a + 1, b) : line.substring(a + 1);
            int qm = target.indexOf('?');
            r.path = decode(qm < 0 ? target : target.substring(0, qm));
            if (qm >= 0) r.query.putAll(form(target.substring(qm + 1)));
            for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
                int colon = h.indexOf(':');
                if (colon > 0) r.headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
            }
            r.body = new String(in.readNBytes(Integer.parseInt(r.headers.getOrDefault("content-length", "0").trim())),
                    StandardCharsets.ISO_8859_1);
            r.host = r.headers.getOrDefault("host", "localhost:" + port());
            r.remote = c.getInetAddress().getHostAddress();
            Reply rep;
            try {
                rep = handle(r);
            } catch (Refusal e) {
                rep = xml(rootOf(r.path), el("Ok", "false"), el("Message", e.getMessage()));
            }
            if (log) System.out.println(r.method + " " + r.path + " -> " + rep.code);
            byte[] bytes = rep.body.getBytes(StandardCharsets.UTF_8);
            String head = "HTTP/1.1 " + rep.code + (rep.code == 200 ? " OK" : rep.code == 302 ? " Found" : " Not Found")
                    + "\r\nContent-Type: " + rep.type + "\r\nContent-Length: " + bytes.length
                    + (rep.location != null ? "\r\nLocation: " + rep.location : "") + "\r\nConnection: close\r\n\r\n";
            OutputStream out = c.getOutputStream();
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(bytes);
            out.flush();
        } catch (IOException | RuntimeException e) {
            if (log) System.out.println("request failed: " + e);
        }
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder s = new StringBuilder();
        for (int ch; (ch = in.read()) != '\n'; ) {
            if (ch < 0) return s.length() == 0 ? null : s.toString();
            if (ch != '\r') s.append((char) ch);
        }
        return s.toString();
    }

    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data.properties");
        WebServiceStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, data);
        s.log = true;
        System.out.println("Web-service stand-in on http://localhost:" + s.port() + "/ with " + data);
        Thread.currentThread().join();
    }
}
