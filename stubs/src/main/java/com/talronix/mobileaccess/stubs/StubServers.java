/*
 * Stands in for the servers the app reaches over the network and that can't be had here: the
 * district directory (the three MobileApp.asmx calls), each district's "SMS 2.0" site, the
 * "Qmlativ" STS with its SSO pages and an identity provider, and the SOAP company-URL service.
 * One JDK HttpServer on loopback answers them all from one data file (stubs/districts.json).
 */
package com.talronix.mobileaccess.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * start(port, dataFile) (port 0 = any free port) serves everything at getBaseUrl() and points the
 * app's fixed hosts (system properties mobileaccess.directory, mobileaccess.companyurl and
 * mobileaccess.services) at it. "{base}" in the data file stands for that base URL.
 */
public class StubServers implements HttpHandler {
    private static final String DIRECTORY = "/RmsWebServices/MobileApp.asmx/";
    private static final String COMPANY_URL = "/rmswebservices/Company/CheckCompanyURL.asmx";
    private static final String HTML = "text/html; charset=utf-8";
    /**
     * The page script of the users' home pages: the mfw calls the app makes, the AJAX helper's
     * callbacks (the app's window._androidAjaxHelper) and a download through that helper.
     */
    private static final String SCRIPT = "<script>function say(t) { document.getElementById('msg').textContent = t; }"
            + " var mfw = {loading: function () { return true; }, prompt: function (o) { say(o.heading + ': ' + o.content); },"
            + " refreshPage: function () { location.reload(); }};"
            + " var talronix = {window: {_androidAjaxReady: function (id) { say('Done: ' + id); }, _androidAjaxFail: function (id) { say('Failed: ' + id); }}};"
            + " function ajaxDownload(url, name) { window._androidAjaxHelper.send('dl' + Date.now(), 'GET', new URL(url, location.href).href, null, null, name); }"
            + "</script><p id=\"msg\"></p>";

    /**
     * One environment of a district: url is its current URL (MovedTo when it moved), site the path
     * its pages answer under, sts the path of its STS (Qmlativ only, else null).
     */
    private static class Env {
        JSONObject district, env;
        String url, site, sts;
    }

    /**
     * A signed-in user: an SMS mfwSession, a Qmlativ SessionID or an SSO token.
     */
    private static class Session {
        Env env;
        JSONObject user;
        long expires;
    }

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final String baseUrl;
    private final JSONObject data;
    private final List<Env> envs = new ArrayList<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Session> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> devices = new ConcurrentHashMap<>();

    private StubServers(int port, String dataFile) throws IOException, JSONException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
        String text = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        data = new JSONObject(text.replace("{base}", baseUrl));
        JSONArray districts = data.getJSONArray("Districts");
        for (int i = 0; i < districts.length(); i++) {
            JSONArray list = districts.getJSONObject(i).getJSONArray("Environments");
            for (int k = 0; k < list.length(); k++) {
                Env e = new Env();
                e.district = districts.getJSONObject(i);
                e.env = list.getJSONObject(k);
                e.url = e.env.optString("MovedTo", e.env.getString("Url"));
                String path = URI.create(e.url).getPath();
                e.site = path.substring(0, path.lastIndexOf('/') + 1);
                if (!"SMS 2.0".equalsIgnoreCase(e.env.getString("System"))) {
                    String override = e.env.optString("StsOverrideUrl");
                    e.sts = override.isEmpty() ? e.site + "STS" : URI.create(override).getPath();
                }
                envs.add(e);
            }
        }
        server.createContext("/", this);
        server.setExecutor(pool);
    }

    public static StubServers start(int port, String dataFile) throws IOException, JSONException {
        StubServers stubs = new StubServers(port, dataFile);
        stubs.server.start();
        System.setProperty("mobileaccess.directory", stubs.baseUrl);
        System.setProperty("mobileaccess.companyurl", stubs.baseUrl);
        System.setProperty("mobileaccess.services", stubs.baseUrl);
        return stubs;
    }

    /**
     * Arguments: [port (0 = any free)] [data file, default stubs/districts.json].
     */
    public static void main(String[] args) throws Exception {
        StubServers stubs = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : "stubs/districts.json");
        System.out.println(stubs.getBaseUrl());
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /**
     * The push token last registered for a connection identifier, or null when none is.
     */
    public String getDeviceLink(String connIdentifier) {
        return devices.get(connIdentifier);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.contains("x-www-form-urlencoded")) {
                p.putAll(form(body));
            }
            if (path.startsWith(DIRECTORY)) {
                directory(ex, path.substring(DIRECTORY.length()), p);
                return;
            } else if (path.equalsIgnoreCase(COMPANY_URL)) {
                companyUrl(ex, body);
                return;
            } else if (path.equals("/idp/login")) {
                identityProvider(ex, p);
                return;
            }
            for (Env e : envs) {
                if (e.sts != null && path.startsWith(e.sts + "/")) {
                    sts(ex, e, path.substring(e.sts.length()), p, body);
                    return;
                }
            }
            for (Env e : envs) {
                if (path.startsWith(e.site)) {
                    if (e.sts == null) {
                        sms(ex, e, path.substring(e.site.length()), p);
                    } else {
                        qmlativ(ex, e, path.substring(e.site.length()), p);
                    }
                    return;
                }
            }
            send(ex, 404, HTML, page("Not Found", "<p>Nothing is served at " + esc(path) + ".</p>"));
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /**
     * MobileApp.asmx: GetCompaniesByName (nameSearch in the name, any case), GetCompaniesByLocation
     * (within mileRadius great-circle miles, nearest first) and GetZipCoordinates.
     */
    private void directory(HttpExchange ex, String call, Map<String, String> p) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray districts = data.getJSONArray("Districts");
        if (call.equals("GetZipCoordinates")) {
            JSONObject zip = data.getJSONObject("Zips").optJSONObject(String.valueOf(p.get("zip")).trim());
            if (zip != null) {
                out.put(zip);
            }
        } else if (call.equals("GetCompaniesByName")) {
            String search = String.valueOf(p.get("nameSearch")).trim().toLowerCase();
            for (int i = 0; i < districts.length(); i++) {
                if (districts.getJSONObject(i).getString("Name").toLowerCase().contains(search)) {
                    out.put(company(districts.getJSONObject(i)));
                }
            }
        } else if (call.equals("GetCompaniesByLocation")) {
            final double lat = Double.parseDouble(p.get("latitude")), lon = Double.parseDouble(p.get("longitude"));
            List<JSONObject> found = new ArrayList<>();
            for (int i = 0; i < districts.length(); i++) {
                if (miles(lat, lon, districts.getJSONObject(i)) <= Double.parseDouble(p.get("mileRadius"))) {
                    found.add(districts.getJSONObject(i));
                }
            }
            found.sort((a, b) -> Double.compare(miles(lat, lon, a), miles(lat, lon, b)));
            for (JSONObject d : found) {
                out.put(company(d));
            }
        } else {
            send(ex, 404, "text/plain", "Unknown method " + call);
            return;
        }
        send(ex, 200, "application/json; charset=utf-8", out.toString());
    }

    /**
     * A district as the directory lists it: the wire fields only (a moved environment keeps its
     * old Url here).
     */
    private static JSONObject company(JSONObject d) throws JSONException {
        JSONObject c = copy(d, "CompanyID", "Name", "City", "State");
        JSONArray list = new JSONArray();
        for (int i = 0; i < d.getJSONArray("Environments").length(); i++) {
            list.put(copy(d.getJSONArray("Environments").getJSONObject(i), "EnvironmentID", "Product", "System", "Url", "StsOverrideUrl"));
        }
        return c.put("Environments", list);
    }

    private static JSONObject copy(JSONObject from, String... keys) throws JSONException {
        JSONObject to = new JSONObject();
        for (String key : keys) {
            if (from.has(key)) {
                to.put(key, from.get(key));
            }
        }
        return to;
    }

    private static double miles(double lat, double lon, JSONObject d) {
        double lat2 = Math.toRadians(d.optDouble("Latitude")), lat1 = Math.toRadians(lat);
        double dLon = Math.toRadians(d.optDouble("Longitude") - lon);
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.sqrt(h));
    }

    /**
     * SOAP 1.1 GetURL(connectionID, connectionType, companyType): the current URL of the
     * district's environment of that host type and product, or an empty result.
     */
    private void companyUrl(HttpExchange ex, String body) throws Exception {
        String id = tag(body, "connectionID"), type = tag(body, "connectionType"), product = tag(body, "companyType");
        if (id == null || !body.contains("GetURL")) {
            send(ex, 500, "text/xml; charset=utf-8", soap("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Unknown request</faultstring></soap:Fault>"));
            return;
        }
        String url = "";
        for (Env e : envs) {
            String hostType = e.env.getInt("EnvironmentID") < 0 ? "wsipc" : "company";
            if (e.district.getString("CompanyID").equals(id) && hostType.equalsIgnoreCase(type) && e.env.getString("Product").equalsIgnoreCase(product)) {
                url = e.url;
            }
        }
        send(ex, 200, "text/xml; charset=utf-8", soap("<GetURLResponse xmlns=\"http://tempuri.org/\">"
                + (url.isEmpty() ? "<GetURLResult />" : "<GetURLResult>" + esc(url) + "</GetURLResult>") + "</GetURLResponse>"));
    }

    private static String soap(String content) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>"
                + content + "</soap:Body></soap:Envelope>";
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>([^<]*)</").matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    /**
     * An "SMS 2.0" site, under the folder of the environment's current URL.
     */
    private void sms(HttpExchange ex, Env e, String page, Map<String, String> p) throws Exception {
        JSONObject user = user(e, p.get("login"), p.get("password"));
        Session s = live(sessions, p.get("mfwSession"));
        s = s != null && s.env == e ? s : null;
        switch (page) {
            case "skywardauth.w":
                if (user == null) {
                    xml(ex, "<response result=\"Invalid\"><info>We are unable to validate your login or password. Please try again.</info></response>");
                    return;
                }
                boolean allow = e.env.optBoolean("AllowMobile", true);
                String x = "<AllowMobile>" + (allow ? "True" : "False") + "</AllowMobile>";
                // The older sites answer without a session, and the app then uses mobilelogin.w.
                if (allow && !"mobilelogin".equals(e.env.optString("LoginStyle"))) {
                    x += "<mfwSession>" + newSession(sessions, e, user) + "</mfwSession><UserID>" + user.getInt("UserID") + "</UserID>";
                }
                xml(ex, "<response result=\"Valid\">" + x + "</response>");
                return;
            case "skymobile.w":
                if (s != null && String.valueOf(s.user.getInt("UserID")).equals(p.get("mfwUID"))) {
                    smsHome(ex, e, s.user, p.get("mfwSession"));
                } else {
                    send(ex, 403, HTML, page("Session Ended", "<p>Your session has ended. Please sign in again.</p>"));
                }
                return;
            case "mobilelogin.w":
                if (user != null) {
                    smsHome(ex, e, user, newSession(sessions, e, user));
                } else {
                    send(ex, 200, HTML, page(e.district.getString("Name"), "<p>Invalid login or password.</p><form method=\"post\" action=\""
                            + baseUrl + e.site + "mobilelogin.w\"><input name=\"login\"><input type=\"password\" name=\"password\">"
                            + "<button type=\"submit\">Sign In</button></form>"));
                }
                return;
            case "notificationregister.html":
                if (user != null && p.get("conn-identifier") != null) {
                    devices.put(p.get("conn-identifier"), String.valueOf(p.get("device-link")));
                }
                xml(ex, success(user != null && p.get("conn-identifier") != null, "Invalid login or password"));
                return;
            case "notificationderegister.html":
                String conn = p.get("conn-identifier");
                xml(ex, success(conn != null && devices.remove(conn, String.valueOf(p.get("device-link"))), "This device is not registered for the account"));
                return;
            case "qdirconfig002.p":
                attachment(ex, s, p.get("file"));
                return;
            default:
                send(ex, 404, HTML, page("Not Found", "<p>" + esc(page) + " is not a page of this site.</p>"));
        }
    }

    private static String success(boolean ok, String error) {
        return "<response><success>" + (ok ? "True" : "False") + "</success>"
                + (ok ? "" : "<errors><error id=\"1\">" + esc(error) + "</error></errors>") + "</response>";
    }

    private void smsHome(HttpExchange ex, Env e, JSONObject user, String sid) throws Exception {
        String folder = baseUrl + e.site, who = "mfwSession=" + sid + "&mfwUID=" + user.getInt("UserID");
        String event = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nSUMMARY:Conferences for " + user.getString("Name")
                + "\r\nLOCATION:" + e.district.getString("Name") + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
        send(ex, 200, HTML, page(e.district.getString("Name"), SCRIPT
                + "<h1>" + esc(user.getString("Name")) + "</h1><p>" + esc(e.district.getString("Name") + ", " + e.env.getString("Product")) + "</p>"
                + ajaxLink(folder + "qdirconfig002.p?" + who + "&file=Attendance.txt", "Attendance.txt")
                + links(folder + "skymobile.w?" + who, "Home",
                        folder + "qdirconfig002.p?mfwOpenAttachment=true&" + who + "&file=ReportCard.txt", "Report card",
                        "data:text/calendar;base64," + Base64.getEncoder().encodeToString(event.getBytes(StandardCharsets.UTF_8)), "Add conferences to calendar",
                        "skyapp://registerdevice", "Get notifications",
                        "mailto:" + e.district.getString("Email"), "Email the district",
                        "tel:" + e.district.getString("Phone"), "Call the district",
                        e.district.getString("Website"), "District website",
                        "skyapp://accounts", "Accounts", "skyapp://edit", "Edit account", "skyapp://delete", "Delete account",
                        "skyapp://logout", "Log out", "skyapp://exit", "Exit")
                + "<form><input type=\"file\" name=\"upload\"></form>"));
    }

    /**
     * A "Qmlativ" site's pages under its URL; they need the SessionID cookie of the sign-in.
     */
    private void qmlativ(HttpExchange ex, Env e, String page, Map<String, String> p) throws Exception {
        String sid = cookie(ex, "SessionID");
        Session s = live(sessions, sid);
        s = s != null && s.env == e ? s : null;
        if (page.equals("Session/SignIn")) {
            if (sid != null) {
                sessions.remove(sid);
            }
            send(ex, 200, HTML, page(e.district.getString("Name"), "<p>You have signed out.</p>"));
        } else if (page.equals("Attachment")) {
            attachment(ex, s, p.get("file"));
        } else if (!page.equals("Home")) {
            send(ex, 404, HTML, page("Not Found", "<p>" + esc(page) + " is not a page of this site.</p>"));
        } else if (s == null) {
            send(ex, 401, HTML, page("Session Ended", "<p>Your session has ended. Please sign in again.</p>"));
        } else {
            String site = baseUrl + e.site;
            send(ex, 200, HTML, page(e.district.getString("Name"), SCRIPT + "<h1>" + esc(s.user.getString("Name")) + "</h1><p>"
                    + esc(e.district.getString("Name") + ", " + e.env.getString("Product")) + "</p>"
                    + ajaxLink(site + "Attachment?file=Attendance.txt", "Attendance.txt")
                    + links(site + "Attachment?mfwOpenAttachment=true&file=Schedule.txt", "Schedule",
                            "mailto:" + e.district.getString("Email"), "Email the district",
                            "tel:" + e.district.getString("Phone"), "Call the district",
                            e.district.getString("Website"), "District website",
                            site + "Session/SignIn", "Sign out")
                    + "<form><input type=\"file\" name=\"upload\"></form>"));
        }
    }

    /**
     * A file for a live session: its name, the user and the district, as text.
     */
    private void attachment(HttpExchange ex, Session s, String file) throws Exception {
        if (s == null || file == null) {
            send(ex, 403, HTML, page("Not Allowed", "<p>Please sign in to open this file.</p>"));
            return;
        }
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file + "\"");
        send(ex, 200, "text/plain", file + "\r\nFor: " + s.user.getString("Name") + "\r\nDistrict: " + s.env.district.getString("Name") + "\r\n");
    }

    /**
     * A "Qmlativ" STS: sign-in options, credential and session checks, sign-in, and the SSO pages.
     */
    private void sts(HttpExchange ex, Env e, String call, Map<String, String> p, String body) throws Exception {
        JSONObject j = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
        JSONObject user = user(e, j.optString("UserName"), j.optString("Password"));
        switch (call) {
            case "/MobileApp/GetSSOLoginOptions":
                JSONArray roles = e.env.optJSONArray("Roles");
                send(ex, 200, "application/json; charset=utf-8", roles != null ? roles.toString() : "[]");
                return;
            case "/MobileApp/CheckUserCredentials":
                send(ex, user != null ? 200 : 403, "application/json; charset=utf-8", "");
                return;
            case "/MobileApp/MobileSignIn":
                signIn(ex, e, user);
                return;
            case "/MobileApp/MobileSSOSignIn":
                Session t = live(tokens, j.optString("SSOToken"));
                boolean valid = t != null && t.env == e && String.valueOf(t.user.getInt("UserID")).equals(j.optString("UserID"));
                signIn(ex, e, valid ? t.user : null);
                return;
            case "/MobileApp/CheckSessionActivity":
            case "/MobileApp/CheckSSOSessionActivity":
                Session s = live(sessions, cookie(ex, "STSSessionID"));
                send(ex, s != null && s.env == e ? 200 : 401, "application/json; charset=utf-8", "");
                return;
            case "/SSOAuthentication/CreateMobileSAMLLoginRequest":
                JSONObject m = method(e, p.get("authenticationMethodID"));
                if (m == null) {
                    send(ex, 404, "text/plain", "Unknown authentication method");
                    return;
                }
                send(ex, 200, HTML, autoPost(baseUrl + "/idp/login", m.getString("Name"),
                        "ReturnUrl", baseUrl + e.sts + "/SSOAuthentication/AuthenticateMobileSAMLResponse",
                        "AuthenticationMethodID", String.valueOf(m.getInt("AuthenticationMethodID")), "mobileDevice", String.valueOf(p.get("mobileDevice"))));
                return;
            case "/SSOAuthentication/AuthenticateMobileSAMLResponse":
                samlResponse(ex, e, p.get("SAMLResponse"));
                return;
            default:
                send(ex, 404, "text/plain", "Unknown call " + call);
        }
    }

    /**
     * Answers the link of the user's page and the STS session cookie, or 401 without a user.
     */
    private void signIn(HttpExchange ex, Env e, JSONObject user) throws Exception {
        if (user == null) {
            send(ex, 401, "text/plain", "");
            return;
        }
        ex.getResponseHeaders().add("Set-Cookie", "STSSessionID=" + newSession(sessions, e, user) + "; path=/; HttpOnly");
        send(ex, 200, "text/plain", baseUrl + e.site + "Home");
    }

    /**
     * The assertion consumer: reads the identity provider's answer and shows the token JSON, or
     * the error JSON, in the ResponseJson field.
     */
    private void samlResponse(HttpExchange ex, Env e, String samlResponse) throws Exception {
        Map<String, String> a;
        try {
            // This reads the SAMLResponse field as that base64 form string and does no XML parsing
            // or signature check, which a SAML 2.0 assertion consumer does; input that is not
            // valid base64 gives an empty map and then the error JSON.
            a = form(new String(Base64.getDecoder().decode(String.valueOf(samlResponse)), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException bad) {
            a = new HashMap<>();
        }
        JSONObject user = user(e, a.get("NameID")), m = method(e, a.get("AuthenticationMethodID")), r = new JSONObject();
        if (user == null || m == null) {
            r.put("ErrorMessage", "The sign-in response could not be read. Please try again.");
        } else if (!linked(user, m.getInt("AuthenticationMethodID"))) {
            r.put("ErrorMessage", "Your account is not linked to " + m.getString("Name") + ".");
        } else {
            String token = newSession(tokens, e, user);
            r.put("Token", token).put("TokenExpirationDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(tokens.get(token).expires)))
                    .put("UserID", user.getInt("UserID")).put("AuthenticationMethodID", m.getInt("AuthenticationMethodID"));
        }
        send(ex, 200, HTML, page("Signing In", "<form><input type=\"hidden\" name=\"ResponseJson\" value=\"" + esc(r.toString()) + "\"></form>"));
    }

    /**
     * The district's identity provider: a sign-in form, then a form that posts the SAMLResponse
     * back to the STS page in ReturnUrl.
     */
    private void identityProvider(HttpExchange ex, Map<String, String> p) throws Exception {
        String returnUrl = String.valueOf(p.get("ReturnUrl")), id = p.get("AuthenticationMethodID");
        for (Env e : envs) {
            if (e.sts != null && returnUrl.startsWith(baseUrl + e.sts + "/") && method(e, id) != null) {
                JSONObject user = user(e, p.get("Login"), p.get("Password"));
                String title = e.district.getString("Name") + " - " + method(e, id).getString("Name");
                if (user != null) {
                    // The assertion is only the method ID and login as a URL-encoded form string,
                    // base64-encoded and unsigned, unlike a SAML 2.0 POST-binding response, which
                    // carries a base64-encoded XML Response with a signed assertion.
                    String assertion = "AuthenticationMethodID=" + id + "&NameID=" + URLEncoder.encode(user.getString("Login"), "UTF-8");
                    send(ex, 200, HTML, autoPost(returnUrl, title, "SAMLResponse", Base64.getEncoder().encodeToString(assertion.getBytes(StandardCharsets.UTF_8))));
                } else {
                    send(ex, 200, HTML, page(title, (p.containsKey("Login") ? "<p>Incorrect user name or password.</p>" : "")
                            + "<form method=\"post\" action=\"" + baseUrl + "/idp/login\">" + hidden("ReturnUrl", returnUrl, "AuthenticationMethodID", id)
                            + "<input name=\"Login\"><input type=\"password\" name=\"Password\"><button type=\"submit\">Sign In</button></form>"));
                }
                return;
            }
        }
        send(ex, 400, HTML, page("Sign In", "<p>Unknown service or sign-in method.</p>"));
    }

    /**
     * The user with this login (any case) and password.
     */
    private static JSONObject user(Env e, String login, String password) throws JSONException {
        JSONObject u = user(e, login);
        return u != null && u.getString("Password").equals(password) ? u : null;
    }

    private static JSONObject user(Env e, String login) throws JSONException {
        JSONArray users = e.env.optJSONArray("Users");
        for (int i = 0; users != null && i < users.length(); i++) {
            if (users.getJSONObject(i).getString("Login").equalsIgnoreCase(login)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    private static boolean linked(JSONObject user, int methodID) throws JSONException {
        JSONArray ids = user.optJSONArray("AuthenticationMethods");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (ids.getInt(i) == methodID) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject method(Env e, String id) throws JSONException {
        JSONArray roles = e.env.optJSONArray("Roles");
        for (int i = 0; roles != null && i < roles.length(); i++) {
            JSONArray methods = roles.getJSONObject(i).getJSONArray("AuthenticationMethods");
            for (int k = 0; k < methods.length(); k++) {
                if (String.valueOf(methods.getJSONObject(k).getInt("AuthenticationMethodID")).equals(id)) {
                    return methods.getJSONObject(k);
                }
            }
        }
        return null;
    }

    private String newSession(Map<String, Session> map, Env e, JSONObject user) {
        Session s = new Session();
        s.env = e;
        s.user = user;
        s.expires = System.currentTimeMillis() + (map == tokens ? data.optInt("TokenDays", 30) * 86400000L : data.optInt("SessionMinutes", 20) * 60000L);
        String id = UUID.randomUUID().toString().replace("-", "");
        map.put(id, s);
        return id;
    }

    private static Session live(Map<String, Session> map, String id) {
        Session s = id == null ? null : map.get(id);
        if (s != null && s.expires < System.currentTimeMillis()) {
            map.remove(id);
            return null;
        }
        return s;
    }

    private static String cookie(HttpExchange ex, String name) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
            for (String part : header.split(";")) {
                if (part.trim().startsWith(name + "=")) {
                    return part.trim().substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    private static Map<String, String> form(String s) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return map;
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title)
                + "</title></head><body>" + body + "</body></html>";
    }

    private static String links(String... pairs) {
        StringBuilder sb = new StringBuilder("<ul>");
        for (int i = 0; i < pairs.length; i += 2) {
            sb.append("<li><a href=\"").append(pairs[i]).append("\">").append(esc(pairs[i + 1])).append("</a></li>");
        }
        return sb.append("</ul>").toString();
    }

    private static String ajaxLink(String url, String file) {
        return "<p><a href=\"#\" onclick=\"ajaxDownload('" + url + "', '" + file + "'); return false;\">" + esc(file) + "</a></p>";
    }

    private static String hidden(String... pairs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            sb.append("<input type=\"hidden\" name=\"").append(pairs[i]).append("\" value=\"").append(esc(pairs[i + 1])).append("\">");
        }
        return sb.toString();
    }

    /**
     * A page whose form posts the fields to action as soon as it loads.
     */
    private static String autoPost(String action, String title, String... fields) {
        return page(title, "<form method=\"post\" action=\"" + esc(action) + "\">" + hidden(fields)
                + "<noscript><button type=\"submit\">Continue</button></noscript></form><script>document.forms[0].submit();</script>");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void xml(HttpExchange ex, String content) throws IOException {
        send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + content);
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            ex.getResponseBody().write(bytes);
        }
    }
}
