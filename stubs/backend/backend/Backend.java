/*
 * Stand-in for the servers the app talks to, none of which is here: the member and device backend
 * at www.service.example, the download host download.vendor.example, the network probe host and the
 * image hosts of the web page. It listens on 127.0.0.1 and the app reaches it as an HTTP proxy
 * (http.proxyHost / http.proxyPort), so each request arrives with its absolute URL and no address in
 * the app changes. The SMS gateway's stand-in prints each verification code.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class Backend extends Dispatcher {
    public static final String API_HOST = "www.service.example";
    private static final String SESSION_COOKIE = "JSESSIONID";
    private static final int SESSION_SECONDS = 7 * 24 * 3600;

    private static Backend instance;

    private final File folder;
    private final SecureRandom random = new SecureRandom();
    /** mobile -> last code sent */
    public final Map<String, String> codes = new HashMap<>();
    /** mobile -> password */
    public final Map<String, String> users = new HashMap<>();
    /** session id -> mobile */
    public final Map<String, String> sessions = new HashMap<>();
    /** device key -> registered facts, with their deviceId */
    public final Map<String, JSONObject> devices = new HashMap<>();
    private long nextDeviceId = 1;
    /** When set, the API host answers every request with this page, as a site under maintenance does. */
    public volatile String maintenancePage;

    private Backend(File folder) {
        this.folder = folder;
    }

    /** Starts the stand-in once per JVM and points the app's proxy settings at it. */
    public static synchronized Backend start(File folder) throws IOException {
        if (instance == null) {
            folder.mkdirs();
            Backend backend = new Backend(folder);
            Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
            MockWebServer server = new MockWebServer();
            server.setDispatcher(backend);
            server.start(InetAddress.getByName("127.0.0.1"), 0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
            instance = backend;
        }
        return instance;
    }

    public File getFolder() {
        return folder;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            URI uri = URI.create(request.getRequestLine().split(" ")[1]);
            String host = uri.getHost() != null ? uri.getHost() : request.getHeader("Host").split(":")[0];
            String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            if (!API_HOST.equals(host)) {
                return serveFile(path);
            }
            if (maintenancePage != null) {
                return new MockResponse().setHeader("Content-Type", "text/html").setBody(maintenancePage);
            }
            MockResponse response = new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8");
            JSONObject answer;
            synchronized (this) {
                answer = api(request, response, path, query(uri.getRawQuery()));
            }
            return response.setBody(answer.toJSONString());
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
    }

    private JSONObject api(RecordedRequest request, MockResponse response, String path, Map<String, String> query)
            throws IOException {
        JSONObject body = "POST".equals(request.getMethod())
                ? JSON.parseObject(request.getBody().readUtf8())
                : new JSONObject();
        String session = sessionOf(request);
        switch (path) {
            case "/member/sendAuthCode.do": {
                String mobile = query.get("mobile");
                if (mobile == null || mobile.isEmpty()) {
                    return fail("Enter the phone number");
                }
                String code = String.format("%04d", random.nextInt(10000));
                codes.put(mobile, code);
                System.out.println("[SMS to " + mobile + "] verification code " + code);
                return ok(null);
            }
            case "/member/dregister.do": {
                String mobile = body.getString("mobile");
                if (!checkCode(mobile, body.getString("code"))) {
                    return fail("Wrong verification code");
                }
                if (users.containsKey(mobile)) {
                    return fail("This number is already registered");
                }
                users.put(mobile, body.getString("pwd"));
                return login(response, mobile);
            }
            case "/member/mh/dresetPwd.do": {
                String mobile = body.getString("mobile");
                if (!checkCode(mobile, body.getString("code"))) {
                    return fail("Wrong verification code");
                }
                if (!users.containsKey(mobile)) {
                    return fail("This number is not registered");
                }
                users.put(mobile, body.getString("pwd"));
                return login(response, mobile);
            }
            case "/member/dlogin.do": {
                String mobile = body.getString("mobile");
                if (!users.containsKey(mobile)) {
                    return fail("This number is not registered");
                }
                if (!users.get(mobile).equals(body.getString("password"))) {
                    return fail("Wrong password");
                }
                return login(response, mobile);
            }
            case "/member/member/getUserByUserId.do": {
                if (!sessions.containsKey(session)) {
                    return fail("Not logged in");
                }
                JSONObject user = new JSONObject();
                user.put("mobile", sessions.get(session));
                return ok(user);
            }
            case "/member/logout.do": {
                if (sessions.remove(session) == null) {
                    return fail("Not logged in");
                }
                return ok(null);
            }
            case "/dacq/device/maihuo/register": {
                String key = body.getString("mac") + "|" + body.getString("model");
                JSONObject device = devices.get(key);
                if (device == null) {
                    device = body;
                    device.put("deviceId", nextDeviceId++);
                    devices.put(key, device);
                }
                JSONObject entry = new JSONObject();
                entry.put("deviceId", device.getLongValue("deviceId"));
                return ok(entry);
            }
            case "/dacq/toolUpgrade/queryUpgrade":
                return queryUpgrade(query.get("exeName"), query.get("version"));
            default:
                return fail("Unknown request " + path);
        }
    }

    private boolean checkCode(String mobile, String code) {
        return code != null && code.equals(codes.get(mobile));
    }

    private JSONObject login(MockResponse response, String mobile) {
        codes.remove(mobile);
        String session = UUID.randomUUID().toString();
        sessions.put(session, mobile);
        response.addHeader("Set-Cookie",
                SESSION_COOKIE + "=" + session + "; Path=/; Max-Age=" + SESSION_SECONDS + "; HttpOnly");
        return ok(null);
    }

    private static String sessionOf(RecordedRequest request) {
        for (String header : request.getHeaders().values("Cookie")) {
            for (String pair : header.split(";")) {
                String[] parts = pair.trim().split("=", 2);
                if (parts.length == 2 && SESSION_COOKIE.equals(parts[0])) {
                    return parts[1];
                }
            }
        }
        return null;
    }

    /** Looks for <exeName>_<version>.apk files and offers the newest one above the given version. */
    private JSONObject queryUpgrade(String exeName, String version) throws IOException {
        File newest = null;
        String newestVersion = version;
        String[] names = folder.list();
        String prefix = exeName + "_";
        for (String name : names == null ? new String[0] : names) {
            if (name.startsWith(prefix) && name.endsWith(".apk")) {
                String candidate = name.substring(prefix.length(), name.length() - ".apk".length());
                if (compareVersions(candidate, newestVersion) > 0) {
                    newest = new File(folder, name);
                    newestVersion = candidate;
                }
            }
        }
        if (newest == null) {
            return fail("No newer version");
        }
        JSONObject entry = new JSONObject();
        entry.put("exeName", exeName);
        entry.put("version", newestVersion);
        entry.put("md5", md5(newest));
        return ok(entry);
    }

    static int compareVersions(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? Integer.parseInt(left[i]) : 0;
            int r = i < right.length ? Integer.parseInt(right[i]) : 0;
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return 0;
    }

    private static String md5(File file) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** Any other host: the file named by the URL's last segment ("!style..." left off), 200 for "/". */
    private MockResponse serveFile(String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int style = name.indexOf("!style");
        if (style >= 0) {
            name = name.substring(0, style);
        }
        File file = new File(folder, name);
        if (!name.isEmpty() && file.isFile()) {
            return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
        }
        return new MockResponse().setResponseCode("/".equals(path) || path.isEmpty() ? 200 : 404);
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                params.put(URLDecoder.decode(parts[0], "UTF-8"),
                        parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private static JSONObject ok(Object entry) {
        JSONObject answer = new JSONObject();
        answer.put("status", true);
        answer.put("message", "ok");
        answer.put("entry", entry);
        return answer;
    }

    private static JSONObject fail(String message) {
        JSONObject answer = new JSONObject();
        answer.put("status", false);
        answer.put("message", message);
        return answer;
    }
}
