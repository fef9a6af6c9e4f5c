// Stand-in for the app's server, which can't be had here. A small working replacement on this
// machine's loopback, answering every method of com.cyrozo.app.api2.Api with real state: sessions
// per device, users, SMS codes (printed on the console), levels, FAQ, gifts and applications. Its
// seed data is stubs/server/seed.json. Start: mvn -q compile exec:java -Dexec.mainClass=server.StubServer
package server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;

public class StubServer implements HttpHandler {

    /** Shared with the app, which signs each request the same way. */
    private static final String SIGN_SALT = "cyrozo-sign-salt";
    private static final int SESSION_EXPIRED = 401;
    private static final int REFUSED = 400;

    static class Level {
        int levelNumber;
        String name;
        int installs;
        int bonusPercent;
    }

    static class Account {
        String device;
        String status = "New";
        String name;
        String phone;
        String email;
        String country;
        String facebookUid;
        boolean activated;
        int installs;
        int balanceActionIn;
        int balancePartnerIn;
        int balanceOut;
    }

    static class Seed {
        List<Level> levels;
        List<JsonObject> faq;
        List<JsonObject> gifts;
        List<Account> users;
    }

    private static class Refusal extends Exception {
        final int status;

        Refusal(int status, String text) {
            super(text);
            this.status = status;
        }
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Seed seed;
    private final HttpServer http;
    private final List<Account> users = new ArrayList<>();
    private final Map<String, Account> userByDevice = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    /** Device -> {phone, code} of the last SMS sent for it. */
    private final Map<String, String[]> pendingCodes = new HashMap<>();
    /** Every SMS sent, as printed: "SMS to phone: code". Read from other threads, so synchronized. */
    public final List<String> smsSent = Collections.synchronizedList(new ArrayList<>());
    public final List<String> applications = Collections.synchronizedList(new ArrayList<>());

    public StubServer(int port) throws IOException {
        seed = gson.fromJson(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
                StandardCharsets.UTF_8), Seed.class);
        for (Account account : seed.users) {
            users.add(account);
            userByDevice.put(account.device, account);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this);
        http.start();
        System.out.println("Server stand-in listening on " + http.getAddress());
    }

    public static void main(String[] args) throws IOException {
        new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
    }

    public void stop() {
        http.stop(0);
    }

    /** The code of the last SMS sent to a phone, or null. */
    public synchronized String lastCode(String phone) {
        String code = null;
        for (String sms : smsSent) {
            if (sms.startsWith("SMS to " + phone + ": ")) {
                code = sms.substring(sms.lastIndexOf(' ') + 1);
            }
        }
        return code;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            Map<String, String> params = parseForm(readAll(exchange.getRequestBody()));
            synchronized (this) {
                answer = answer(exchange.getRequestURI().getPath(), params);
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            JsonObject error = new JsonObject();
            error.addProperty("errorTextLocalized", refusal.getMessage());
            answer = error;
        }
        byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object answer(String path, Map<String, String> params) throws Refusal {
        String sign = params.remove("sign");
        if (sign == null || !sign.equals(sign(params))) {
            throw new Refusal(REFUSED, "The request's sign is wrong");
        }
        String device = params.get("udidLight");
        if (device == null || device.isEmpty()) {
            throw new Refusal(REFUSED, "The device id is missing");
        }
        if (path.equals("/session")) {
            String session = UUID.randomUUID().toString();
            sessions.put(device, session);
            return data("session", session);
        }
        if (!sessions.containsKey(device) || !sessions.get(device).equals(params.get("session"))) {
            throw new Refusal(SESSION_EXPIRED, "Session expired");
        }
        Account user = userByDevice.get(device);
        if (user == null) {
            user = new Account();
            users.add(user);
            userByDevice.put(device, user);
        }
        switch (path) {
            case "/profile":
                return data(null, profile(user));
            case "/profile/update":
                updateProfile(device, user, params);
                return new JsonObject();
            case "/merge":
                merge(device, user, params);
                return new JsonObject();
            case "/phone/confirm":
                confirmPhone(device, user, params.get("smsCode"));
                return data("phoneConfirm", true);
            case "/faq":
                return data("faq", seed.faq);
            case "/gifts":
                return data("gifts", gifts(params.get("methodId"), params.get("countryCode")));
            case "/application":
                String text = params.get("text");
                if (text == null || text.trim().isEmpty()) {
                    throw new Refusal(REFUSED, "The application is empty");
                }
                applications.add(users.indexOf(user) + ": " + text);
                return new JsonObject();
            default:
                throw new Refusal(404, "No such method: " + path);
        }
    }

    private JsonObject profile(Account user) {
        JsonObject profile = gson.toJsonTree(user).getAsJsonObject();
        Level current = null;
        Level next = null;
        for (Level level : seed.levels) {
            if (level.installs <= user.installs) {
                current = level;
            } else if (next == null) {
                next = level;
            }
        }
        JsonObject currentLevel = level(current);
        currentLevel.addProperty("installCount", user.installs);
        profile.add("currentLevel", currentLevel);
        if (next != null) {
            JsonObject nextLevel = level(next);
            nextLevel.addProperty("installLeftCount", next.installs - user.installs);
            profile.add("nextLevel", nextLevel);
        }
        profile.addProperty("completedPercent", next == null ? 100
                : (user.installs - current.installs) * 100 / (next.installs - current.installs));
        return profile;
    }

    private JsonObject level(Level level) {
        JsonObject object = new JsonObject();
        object.addProperty("levelNumber", level.levelNumber);
        object.addProperty("name", level.name);
        object.addProperty("bonusPercent", level.bonusPercent);
        return object;
    }

    private void updateProfile(String device, Account user, Map<String, String> params) throws Refusal {
        if (params.containsKey("name")) {
            if (params.get("name").trim().isEmpty()) {
                throw new Refusal(REFUSED, "The name is empty");
            }
            user.name = params.get("name").trim();
        } else if (params.containsKey("email")) {
            String email = params.get("email").trim();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw new Refusal(REFUSED, "This is not an e-mail address");
            }
            Account owner = find(account -> email.equals(account.email));
            if (owner != null && owner != user) {
                throw new Refusal(REFUSED, "This e-mail belongs to another account");
            }
            user.email = email;
        } else if (params.containsKey("phone")) {
            sendCode(device, params.get("phone"));
        } else if (params.containsKey("facebookToken")) {
            String facebookUid = facebookUid(params.get("facebookToken"));
            Account owner = find(account -> facebookUid.equals(account.facebookUid));
            if (owner != null && owner != user) {
                throw new Refusal(REFUSED, "This Facebook account is linked to another account");
            }
            user.facebookUid = facebookUid;
        } else {
            throw new Refusal(REFUSED, "Nothing to update");
        }
    }

    /** A phone gets a code to confirm; a Facebook login moves the device to its user or links it. */
    private void merge(String device, Account user, Map<String, String> params) throws Refusal {
        if (params.containsKey("phone")) {
            sendCode(device, params.get("phone"));
            return;
        }
        String facebookUid = facebookUid(params.get("facebookToken"));
        Account owner = find(account -> facebookUid.equals(account.facebookUid));
        if (owner != null) {
            userByDevice.put(device, owner);
        } else if (user.facebookUid != null && !user.facebookUid.isEmpty()) {
            throw new Refusal(REFUSED, "This account is linked to another Facebook account");
        } else {
            user.facebookUid = facebookUid;
        }
    }

    /** The confirmed phone becomes the user's; when another user has it, the device moves there. */
    private void confirmPhone(String device, Account user, String code) throws Refusal {
        String[] pending = pendingCodes.get(device);
        if (pending == null || code == null || !pending[1].equals(code)) {
            throw new Refusal(REFUSED, "The code is wrong");
        }
        pendingCodes.remove(device);
        Account owner = find(account -> pending[0].equals(account.phone));
        if (owner != null && owner != user) {
            userByDevice.put(device, owner);
        } else {
            user.phone = pending[0];
            user.activated = true;
        }
    }

    private void sendCode(String device, String phone) throws Refusal {
        if (phone == null || !phone.matches("\\+\\d{10,15}")) {
            throw new Refusal(REFUSED, "This is not a phone number");
        }
        String code = String.format("%04d", random.nextInt(10000));
        pendingCodes.put(device, new String[]{phone, code});
        String sms = "SMS to " + phone + ": " + code;
        smsSent.add(sms);
        System.out.println(sms);
    }

    /** The stand-in has no Facebook to ask: a token stands for its Facebook id. */
    private String facebookUid(String token) throws Refusal {
        if (token == null || token.isEmpty()) {
            throw new Refusal(REFUSED, "The Facebook token is missing");
        }
        return token;
    }

    private List<JsonObject> gifts(String methodId, String countryCode) {
        List<JsonObject> gifts = new ArrayList<>();
        for (JsonObject gift : seed.gifts) {
            if (gift.get("methodId").getAsString().equals(methodId)
                    && (countryCode == null || gift.get("country").getAsString().equals(countryCode))) {
                gifts.add(gift);
            }
        }
        return gifts;
    }

    private Account find(Predicate<Account> test) {
        for (Account account : users) {
            if (test.test(account)) {
                return account;
            }
        }
        return null;
    }

    private JsonObject data(String key, Object value) {
        JsonObject answer = new JsonObject();
        if (key == null) {
            answer.add("data", gson.toJsonTree(value));
        } else {
            JsonObject data = new JsonObject();
            data.add(key, gson.toJsonTree(value));
            answer.add("data", data);
        }
        return answer;
    }

    private static String sign(Map<String, String> params) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            text.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((text + SIGN_SALT).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
