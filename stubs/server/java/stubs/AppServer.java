/*
 * Stand-in for the app's HTTPS server (configuration, push registration and the other endpoints
 * the app calls), which can't be had here. It listens on 127.0.0.1 with a self-signed certificate
 * made by the JDK's keytool for 127.0.0.1 and localhost (the name the HTTP client here checks for
 * that address), which the phone (this JVM) is set to trust, as a company's phones are given their
 * server's certificate; it answers from the users in users.json beside it, keeping what
 * the app sends in memory.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubs.sip.SipNetwork;

public class AppServer {

    private static final char[] STORE_PASSWORD = "stubserver".toCharArray();

    private final HttpsServer server;
    private final Map<String, JsonObject> users = new HashMap<>();
    private JsonObject pilot;
    private JsonArray directory;
    /**
     * The numbers the company lets through ({"number", "source"}), answered by /tangoClientWhiteList;
     * a run may change them.
     */
    public final JsonArray whiteList;
    /** Company-directory sessions (cookie value to login) opened by /corpdir/applogin. */
    private final Map<String, String> directorySessions = new ConcurrentHashMap<>();
    /** Each user's classification of numbers (digits to "business" or "personal"). */
    /** Each user's default identity for outbound calls (personal or business). */
    public final Map<String, String> defaultIdentities = new ConcurrentHashMap<>();
    public final Map<String, Map<String, String>> identities = new ConcurrentHashMap<>();
    /** The business messages held for each user until that user acknowledges them. */
    public final Map<String, Map<String, JsonObject>> heldMessages = new ConcurrentHashMap<>();
    /** Each user's do-not-disturb: "on" (manual), or the time it ends (timed); absent when off. */
    public final Map<String, Long> doNotDisturbUntil = new ConcurrentHashMap<>();
    /** Each user's contact-centre agent mode: "auxiliary" once logged in, "auto-in", "manual-in", "aux" or "logged-out". */
    public final Map<String, String> agentModes = new ConcurrentHashMap<>();
    /** Each user's simulated vehicle: the last responsible-driving event, and the positions reported. */
    public final Map<String, String> vehicleEvents = new ConcurrentHashMap<>();
    public final Map<String, List<String>> positions = new ConcurrentHashMap<>();
    /** Each user's CRM tasks (task id to the note), filled by the calls the CRM system sends the app. */
    public final Map<String, Map<String, String>> crmTasks = new ConcurrentHashMap<>();
    /** The push token each user registered last. */
    /** Each user's business calls in progress: svcCorrId to the last mid-call service done on it. */
    public final Map<String, Map<String, String>> businessCalls = new ConcurrentHashMap<>();
    public final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    /** The SIP address the configuration hands out (the SIP network stand-in). */
    public String sipAddress = "127.0.0.1:5060";

    public AppServer(int port, File usersFile) throws Exception {
        try (InputStream in = new FileInputStream(usersFile)) {
            JsonObject data = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement user : data.getAsJsonArray("users")) {
                users.put(user.getAsJsonObject().get("login").getAsString(), user.getAsJsonObject());
            }
            pilot = data.getAsJsonObject("dataDialPilot");
            directory = data.getAsJsonArray("directory");
            whiteList = data.getAsJsonArray("whiteList");
        }
        Map<String, String> sipUsers = new HashMap<>();
        for (JsonObject user : users.values()) {
            sipUsers.put(user.get("login").getAsString(), user.get("password").getAsString());
        }
        SipNetwork.start(sipAddress, sipUsers);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "127.0.0.1:port", the address a user types in the account wizard. */
    public String getAddress() {
        return "127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static SSLContext sslContext() throws Exception {
        File store = new File(System.getProperty("java.io.tmpdir"), "app-server.p12");
        if (!store.exists()) {
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1,DNS:localhost", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", new String(STORE_PASSWORD)).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make the certificate");
            }
        }
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(STORE_PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** The query parameters of a GET, or the JSON body of a POST, as one object. */
    private static JsonObject params(HttpExchange exchange) throws IOException {
        JsonObject params = new JsonObject();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.addProperty(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!body.isEmpty()) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                params.add(e.getKey(), e.getValue());
            }
        }
        return params;
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    /** The user whose login and password the request carries (loginname/loginpasswd, id/pw or mobnum/pwd), or null. */
    private JsonObject authenticate(JsonObject params) {
        String login = text(params, "loginname") != null ? text(params, "loginname")
                : text(params, "id") != null ? text(params, "id") : text(params, "mobnum");
        String password = text(params, "loginpasswd") != null ? text(params, "loginpasswd")
                : text(params, "pw") != null ? text(params, "pw") : text(params, "pwd");
        JsonObject user = login == null ? null : users.get(login);
        return user != null && user.get("password").getAsString().equals(password) ? user : null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonElement body;
        int status = 200;
        try {
            JsonObject params = params(exchange);
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/mlogin")) {
                JsonObject user = authenticate(params);
                String page = user == null ? "<html><body><h1>Login failed</h1></body></html>"
                        : "<html><body><h1>Mobile policy</h1><p>" + user.get("displayName").getAsString()
                        + ": business calls follow your company's policy.</p></body></html>";
                byte[] html = page.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                exchange.sendResponseHeaders(user == null ? 401 : 200, html.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(html);
                }
                return;
            }
            if (path.equals("/corpdir/appsearchldap")) {
                String cookie = exchange.getRequestHeaders().getFirst("Cookie");
                String session = cookie == null ? null : cookie.replaceAll(".*CORPDIR=([^;]*).*", "$1");
                body = session != null && directorySessions.containsKey(session)
                        ? searchDirectory(text(params, "start")) : status("Not logged in");
                status = body.isJsonArray() ? 200 : 401;
            } else {
                JsonObject user = authenticate(params);
                JsonObject reply = new JsonObject();
                body = reply;
                if (user == null) {
                    status = 401;
                    reply.addProperty("status", "Not Authorized");
                } else if (path.equals("/corpdir/applogin")) {
                    String session = UUID.randomUUID().toString();
                    directorySessions.put(session, user.get("login").getAsString());
                    exchange.getResponseHeaders().add("Set-Cookie", "CORPDIR=" + session + "; Path=/corpdir");
                    reply.addProperty("status", "Success");
                } else if (path.equals("/tangoClientWhiteList")) {
                    body = whiteList;
                } else {
                    status = answer(path, user, params, reply);
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            body = status("Bad request: " + e);
        }
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject status(String text) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", text);
        return reply;
    }

    /** The directory entries whose name starts with the text (or contains it after a space), as "person" lists. */
    private JsonArray searchDirectory(String start) {
        JsonArray found = new JsonArray();
        String text = start == null ? "" : start.toLowerCase(Locale.US);
        for (JsonElement element : directory) {
            JsonObject entry = element.getAsJsonObject();
            String name = entry.get("name").getAsString().toLowerCase(Locale.US);
            if (text.isEmpty() || !(name.startsWith(text) || name.contains(" " + text))) {
                continue;
            }
            JsonArray person = new JsonArray();
            person.add(field("NAME", null, entry.get("name").getAsString()));
            for (String label : new String[]{"Desk", "DID", "Mobile"}) {
                if (entry.has(label.toLowerCase(Locale.US))) {
                    person.add(field("NUMBER", label, entry.get(label.toLowerCase(Locale.US)).getAsString()));
                }
            }
            if (entry.has("email")) {
                person.add(field("EMAIL", null, entry.get("email").getAsString()));
            }
            JsonObject result = new JsonObject();
            result.add("person", person);
            found.add(result);
        }
        return found;
    }

    private static JsonObject field(String type, String label, String value) {
        JsonObject field = new JsonObject();
        field.addProperty("type", type);
        if (label != null) {
            field.addProperty("label", label);
        }
        field.addProperty("value", value);
        return field;
    }

    /** Fills the reply of an authenticated request and gives its HTTP status. */
    private int answer(String path, JsonObject user, JsonObject params, JsonObject reply) {
        String login = user.get("login").getAsString();
        switch (path) {
            case "/tangoClientConfig":
                for (Map.Entry<String, JsonElement> e : user.getAsJsonObject("config").entrySet()) {
                    reply.add(e.getKey(), e.getValue());
                }
                reply.addProperty("statusMsg", "Success");
                reply.addProperty("mobileNumber", login);
                reply.addProperty("displayName", user.get("displayName").getAsString());
                reply.addProperty("enterpriseNumber", user.get("enterpriseNumber").getAsString());
                reply.addProperty("abrazoServerSipAddress", sipAddress);
                reply.addProperty("mobileAssistantServer", getAddress());
                reply.addProperty("corpDirServer", getAddress());
                reply.addProperty("httpsRaPort", String.valueOf(getPort()));
                return 200;
            case "/tangoClientPush":
                if (text(params, "token") == null) {
                    reply.addProperty("status", "No token");
                    return 400;
                }
                pushTokens.put(login, text(params, "token"));
                reply.addProperty("status", "Success");
                return 200;
            case "/client/syncReload":
                JsonObject voicemail = user.getAsJsonObject("voicemail");
                int newMessages = voicemail.get("new").getAsInt();
                reply.addProperty("messageWaiting", newMessages > 0 ? "yes" : "no");
                reply.addProperty("voiceMessage", newMessages + "/" + voicemail.get("old").getAsInt());
                return 200;
            case "/v1/messages/send":
                JsonObject to = findUser(text(params, "to"));
                if (to == null) {
                    reply.addProperty("status", "Unknown recipient");
                    return 404;
                }
                send(login, to.get("login").getAsString(), text(params, "text"));
                JsonObject remote = new JsonObject();
                remote.addProperty("phoneNumber", to.get("login").getAsString());
                remote.addProperty("displayName", to.get("displayName").getAsString());
                reply.add("remoteContact", remote);
                return 200;
            case "/v1/messages/get":
                JsonArray held = new JsonArray();
                heldMessages.getOrDefault(login, new HashMap<>()).values().forEach(held::add);
                reply.add("messages", held);
                return 200;
            case "/v1/messages/update":
                JsonArray acknowledged = new JsonArray();
                Map<String, JsonObject> mine = heldMessages.getOrDefault(login, new HashMap<>());
                for (JsonElement update : params.getAsJsonArray("messages")) {
                    String id = update.getAsJsonObject().get("messageId").getAsString();
                    if (mine.remove(id) != null) {
                        JsonObject done = new JsonObject();
                        done.addProperty("messageId", id);
                        acknowledged.add(done);
                    }
                }
                reply.add("messages", acknowledged);
                return 200;
            case "/client/policy":
                if ("SET".equals(text(params, "function"))) {
                    int minutes = Integer.parseInt(text(params, "duration"));
                    if (!"true".equals(text(params, "enabled"))) {
                        doNotDisturbUntil.remove(login);
                    } else {
                        doNotDisturbUntil.put(login, minutes < 0 ? Long.MAX_VALUE
                                : System.currentTimeMillis() + minutes * 60000L);
                    }
                    reply.addProperty("status", "success");
                    return 200;
                }
                Long until = doNotDisturbUntil.get(login);
                boolean inDnd = until != null && until > System.currentTimeMillis();
                reply.addProperty("inDND", inDnd);
                if (inDnd && until != Long.MAX_VALUE) {
                    reply.addProperty("remainingTime", (until - System.currentTimeMillis()) / 60000);
                }
                return 200;
            case "/service":
                // a contact-centre agent: the password of agent id N is N reversed
                String agent = text(params, "ccId");
                String service = text(params, "service");
                if ("cc_agentLogin".equals(service)) {
                    if (agent == null || !new StringBuilder(agent).reverse().toString().equals(text(params, "ccPwd"))) {
                        reply.addProperty("status", "Agent login refused");
                        return 403;
                    }
                    agentModes.put(login, "auxiliary");
                } else if (!agentModes.containsKey(login)) {
                    reply.addProperty("status", "Agent not logged in");
                    return 409;
                } else {
                    agentModes.put(login, "cc_agentLogout".equals(service) ? "logged-out"
                            : "cc_AutoIn".equals(service) ? "auto-in" : "cc_ManualIn".equals(service) ? "manual-in" : "aux");
                }
                reply.addProperty("status", agentModes.get(login));
                return 200;
            case "/client/avayaCC":
            case "/client/avayaFeatStatus":
                reply.addProperty("status", "success");
                return 200;
            case "/rds":
                vehicleEvents.put(login, text(params, "event")
                        + (params.has("enabled") ? "=" + text(params, "enabled") : ""));
                reply.addProperty("status", "success");
                return 200;
            case "/rds/sensor":
                JsonObject fix = params.getAsJsonObject("data");
                positions.computeIfAbsent(login, k -> new CopyOnWriteArrayList<>())
                        .add(text(fix, "lat") + "," + text(fix, "lng"));
                reply.addProperty("status", "success");
                return 200;
            case "/client/salesforce/task":
            case "/client/dynamics/task":
                Map<String, String> tasks = crmTasks.computeIfAbsent(login, k -> new ConcurrentHashMap<>());
                String task = text(params, "taskId");
                if (task == null || !tasks.containsKey(task)) {
                    reply.addProperty("error", "Unknown task " + task);
                    return 404;
                }
                if ("delete".equals(text(params, "function"))) {
                    tasks.remove(task);
                } else {
                    tasks.put(task, text(params.getAsJsonObject("taskAttributes"), "description"));
                }
                reply.addProperty("status", "success");
                return 200;
            case "/client/midcallService":
                Map<String, String> calls = businessCalls.computeIfAbsent(login, k -> new ConcurrentHashMap<>());
                String call = text(params, "svcCorrId");
                if (call == null || !calls.containsKey(call)) {
                    reply.addProperty("status", "failure: no call " + call);
                    return 200;
                }
                String digits = text(params, "digits");
                calls.put(call, text(params, "service") + (digits == null ? "" : " " + digits));
                reply.addProperty("status", "success");
                return 200;
            case "/client/postContact":
                return classify(user, params, reply);
            case "/client/dataDial":
                // the pilot number that reaches the dialed number through the company's network;
                // premium numbers (900...) are denied by the company's policy
                if (text(params, "number").startsWith("900") || text(params, "number").startsWith("1900")) {
                    reply.addProperty("reason", "Policy Deny");
                    return 403;
                }
                JsonObject data = new JsonObject();
                data.addProperty("cc", pilot.get("cc").getAsString());
                data.addProperty("user", pilot.get("user").getAsString() + "@" + sipAddress.split(":")[0]);
                data.addProperty("policy", "business");
                reply.addProperty("status", "success");
                reply.add("DATA", data);
                return 200;
            default:
                reply.addProperty("status", "Not found");
                return 404;
        }
    }

    /** The user whose login or enterprise number (with or without +) this is, or null. */
    private JsonObject findUser(String number) {
        String digits = number == null ? "" : number.replace("+", "");
        for (JsonObject user : users.values()) {
            if (digits.equals(user.get("login").getAsString())
                    || digits.equals(user.get("enterpriseNumber").getAsString().replace("+", ""))) {
                return user;
            }
        }
        return null;
    }

    /**
     * The NOTIFY push for one of a user's business calls (callType term, orig or disconnect),
     * keeping the call while it lasts.
     */
    public String notifyCall(String login, String callType, String svcCorrId, String number) {
        Map<String, String> calls = businessCalls.computeIfAbsent(login, k -> new ConcurrentHashMap<>());
        if ("disconnect".equals(callType)) {
            calls.remove(svcCorrId);
        } else {
            calls.putIfAbsent(svcCorrId, "");
        }
        JsonObject push = new JsonObject();
        push.addProperty("asReceived", number);
        push.addProperty("pstn", number);
        push.addProperty("screenType", "rve");
        push.addProperty("callType", callType);
        push.addProperty("identity", "business");
        push.addProperty("restrict", "active");
        push.addProperty("completionCode", "normal");
        push.addProperty("sentTimeMilli", System.currentTimeMillis());
        push.addProperty("corrId", "corr-" + svcCorrId);
        push.addProperty("svcCorrId", svcCorrId);
        push.addProperty("recording", true);
        push.addProperty("controlRecording", true);
        return push.toString();
    }

    /** Holds a business message from one user for another until the recipient acknowledges it. */
    public void send(String fromLogin, String toLogin, String text) {
        JsonObject message = new JsonObject();
        String id = UUID.randomUUID().toString();
        message.addProperty("messageId", id);
        message.addProperty("from", fromLogin);
        message.addProperty("fromName", users.get(fromLogin).get("displayName").getAsString());
        message.addProperty("to", toLogin);
        message.addProperty("text", text);
        message.addProperty("state", "sent");
        heldMessages.computeIfAbsent(toLogin, k -> new ConcurrentHashMap<>()).put(id, message);
    }

    /**
     * set: stores the user's classification of a number, except that a colleague's number (another
     * user's login or enterprise number) stays business; override: the user's default identity.
     */
    private int classify(JsonObject user, JsonObject params, JsonObject reply) {
        String function = text(params, "function");
        String identity = text(params, "identity");
        reply.addProperty("function", function);
        if ("override".equals(function)) {
            defaultIdentities.put(user.get("login").getAsString(), identity);
            reply.addProperty("status", "success");
            reply.addProperty("defaultClassification", "personal".equals(identity) ? "PERSONAL" : "BUSINESS");
            return 200;
        }
        String contact = text(params, "contact");
        for (JsonObject colleague : users.values()) {
            String number = colleague.get("enterpriseNumber").getAsString().replace("+", "");
            if ("personal".equals(identity) && (contact.equals(number) || contact.equals(colleague.get("login").getAsString()))) {
                reply.addProperty("status", "A colleague's number is always business");
                return 200;
            }
        }
        Map<String, String> mine = identities.computeIfAbsent(user.get("login").getAsString(), k -> new ConcurrentHashMap<>());
        if ("remove".equals(identity)) {
            mine.remove(contact);
        } else if ("set".equals(function)) {
            mine.put(contact, identity);
        }
        JsonObject digits = new JsonObject();
        digits.addProperty("asReceived", contact);
        digits.addProperty("pstn", contact);
        JsonObject entry = new JsonObject();
        entry.addProperty("identity", mine.getOrDefault(contact, "business"));
        entry.add("digits", digits);
        JsonArray data = new JsonArray();
        data.add(entry);
        reply.addProperty("status", "success");
        reply.add("data", data);
        return 200;
    }

    /** Starts the server on the given port (0: any free one) and prints its address. */
    public static void main(String[] args) throws Exception {
        AppServer server = new AppServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443,
                new File(args.length > 1 ? args[1] : "stubs/server/users.json"));
        System.out.println("App server stand-in on https://" + server.getAddress());
    }
}
