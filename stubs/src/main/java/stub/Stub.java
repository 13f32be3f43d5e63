// Local stand-in for the app's real server: serves localhost, api.service.example, audio-files.example
// and objects.cdn.example over TLS on 127.0.0.1:443 for the app run on this machine. It writes the
// hosts file and trust store the app's JVM uses (target/run/). Sign-in is a stand-in too: the SMS
// code is the last six digits of the phone, printed here. Other files add routes and AI purposes
// through route() and purpose(); main() calls their register().
package stub;

import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class Stub {
    /** Answers requests whose path, or host + path, starts with the prefix it is registered under. */
    public interface Route { MockResponse handle(RecordedRequest r) throws Exception; }
    /** An AI purpose: input JSON (JSONObject or JSONArray) to reply; progress text is shown by tasks. */
    public interface Purpose { Reply run(Object input, Consumer<String> progress) throws Exception; }
    /** The body that POST /v1/ai/{purpose} and GET /v1/tasks/{id}/file send, and the task's "result". */
    public record Reply(byte[] body, String type, Object result) {
        public static Reply json(Object value) {
            return new Reply(value.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8", value);
        }
        public static Reply file(byte[] body, String type) {
            return new Reply(body, type, new JSONObject().put("type", type).put("bytes", body.length));
        }
    }

    static final Path RUN = Path.of(System.getProperty("stub.run", "target/run"));
    static final String[] HOSTS = {"localhost", "api.service.example", "audio-files.example", "objects.cdn.example"};
    static final Map<String, Route> ROUTES = new ConcurrentHashMap<>();
    static final Map<String, Purpose> PURPOSES = new ConcurrentHashMap<>();
    static final SecureRandom RANDOM = new SecureRandom();

    /** Registers a route; signedIn routes answer 401 unless a live Bearer access token is sent. */
    public static void route(String prefix, boolean signedIn, Route route) {
        ROUTES.put(prefix, signedIn ? r -> phone(r) == null ? status(401) : route.handle(r) : route);
    }

    public static void purpose(String name, Purpose purpose) { PURPOSES.put(name, purpose); }

    public static void main(String[] args) throws Exception {
        Files.createDirectories(RUN);
        Path pem = RUN.resolve("stub.pem");
        // The certificate is kept, so a trust store read by a running app stays valid across restarts.
        if (!Files.exists(pem)) {
            HeldCertificate.Builder made = new HeldCertificate.Builder().commonName("local stand-in server")
                    .duration(3650, TimeUnit.DAYS).addSubjectAlternativeName("127.0.0.1");
            for (String host : HOSTS) made.addSubjectAlternativeName(host);
            HeldCertificate held = made.build();
            Files.writeString(pem, held.certificatePem() + held.privateKeyPkcs8Pem());
        }
        HeldCertificate held = HeldCertificate.decode(Files.readString(pem));
        KeyStore trust = KeyStore.getInstance("JKS");
        trust.load(null, null);
        trust.setCertificateEntry("stub", held.certificate());
        try (OutputStream out = Files.newOutputStream(RUN.resolve("truststore.jks"))) { trust.store(out, "changeit".toCharArray()); }
        Files.writeString(RUN.resolve("hosts"), "127.0.0.1 " + String.join(" ", HOSTS) + "\n");
        auth();
        ai();
        Ai.register();
        Speaking.register();
        Updates.register();
        Ocr.register();
        Speech.register();
        Oxford.register();
        MockWebServer server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), false);
        server.setProtocols(List.of(Protocol.HTTP_1_1));
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) { return Stub.dispatch(r); }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 443);
        System.out.println("Local stand-in server on https://127.0.0.1:443 for " + String.join(", ", HOSTS));
        // MockWebServer queues every request it records; taking them keeps memory flat.
        while (true) server.takeRequest();
    }

    static MockResponse dispatch(RecordedRequest r) {
        String path = r.getRequestUrl().encodedPath();
        String hostPath = String.valueOf(r.getHeader("Host")).replaceAll(":\\d+$", "") + path;
        String best = null;
        for (String key : ROUTES.keySet()) {
            if ((path.startsWith(key) || hostPath.startsWith(key)) && (best == null || key.length() > best.length())) best = key;
        }
        try {
            return best == null ? status(404) : ROUTES.get(best).handle(r);
        } catch (IllegalArgumentException | JSONException | ClassCastException e) {
            return json(400, new JSONObject().put("error", String.valueOf(e.getMessage())));
        } catch (Exception e) {
            e.printStackTrace();
            return status(500);
        }
    }

    public static MockResponse status(int code) { return json(code, new JSONObject()); }

    public static MockResponse json(int code, Object body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body.toString());
    }

    public static MockResponse send(Reply reply) {
        return new MockResponse().setHeader("Content-Type", reply.type()).setBody(new Buffer().write(reply.body()));
    }

    /** The request body as JSON: a JSONObject or JSONArray. */
    public static Object input(RecordedRequest r) { return new JSONTokener(r.getBody().clone().readUtf8()).nextValue(); }

    public static JSONObject body(RecordedRequest r) { return (JSONObject) input(r); }

    /** An OpenAI-style chat completion whose message content is the given JSON object. */
    public static Reply chat(JSONObject content) {
        return Reply.json(new JSONObject().put("id", "chatcmpl-" + token()).put("object", "chat.completion")
                .put("model", "local-stand-in").put("choices", new JSONArray().put(new JSONObject().put("index", 0)
                        .put("message", new JSONObject().put("role", "assistant").put("content", content.toString()))
                        .put("finish_reason", "stop"))));
    }

    // --- Sign-in stand-in: challengeId -> phone, access token -> phone, refresh token -> access token.
    static final Map<String, String> CHALLENGES = new ConcurrentHashMap<>(), ACCESS = new ConcurrentHashMap<>(),
            REFRESH = new ConcurrentHashMap<>();

    public static String token() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** The phone signed in with the request's Bearer access token, or null. */
    public static String phone(RecordedRequest r) {
        String header = r.getHeader("Authorization");
        return header != null && header.startsWith("Bearer ") ? ACCESS.get(header.substring(7)) : null;
    }

    static JSONObject who(String phone) {
        return new JSONObject().put("user", UUID.nameUUIDFromBytes(phone.getBytes(StandardCharsets.UTF_8)).toString())
                .put("phone", phone);
    }

    static MockResponse session(String phone) {
        String access = token(), refresh = token();
        ACCESS.put(access, phone);
        REFRESH.put(refresh, access);
        return json(200, who(phone).put("accessToken", access).put("refreshToken", refresh));
    }

    static void auth() {
        route("/v1/auth/sms", false, r -> {
            String phone = body(r).getString("phone");
            if (!phone.matches("1[3-9][0-9]{9}")) return status(400);
            String challenge = token();
            CHALLENGES.put(challenge, phone);
            System.out.println("SMS to " + phone + ": code " + phone.substring(5));
            return json(200, new JSONObject().put("challengeId", challenge).put("retryAfter", 60));
        });
        route("/v1/auth/login", false, r -> {
            JSONObject b = body(r);
            String phone = b.getString("phone"), challenge = b.getString("challengeId");
            if (!phone.equals(CHALLENGES.get(challenge)) || !b.getString("code").equals(phone.substring(5))) return status(400);
            CHALLENGES.remove(challenge);
            return session(phone);
        });
        // A refresh token is used once: the old pair stops working and a new one is issued.
        route("/v1/auth/refresh", false, r -> {
            String old = REFRESH.remove(body(r).getString("refreshToken"));
            String phone = old == null ? null : ACCESS.remove(old);
            return phone == null ? status(401) : session(phone);
        });
        route("/v1/auth/logout", false, r -> {
            String old = REFRESH.remove(body(r).getString("refreshToken"));
            if (old != null) ACCESS.remove(old);
            return status(200);
        });
        route("/v1/auth/me", true, r -> json(200, who(phone(r))));
    }

    // --- AI work: direct calls and background tasks, both by purpose name.
    static final class Task {
        volatile String status = "running", progress = "", error;
        volatile Reply reply;

        JSONObject json(String id) {
            return new JSONObject().put("id", id).put("status", status).put("progress", progress)
                    .put("result", reply == null ? null : reply.result()).put("error", error);
        }
    }

    static final Map<String, Task> TASKS = new ConcurrentHashMap<>();
    static final ExecutorService WORK = Executors.newCachedThreadPool();

    static Purpose purpose(String name) {
        Purpose purpose = PURPOSES.get(name);
        if (purpose == null) throw new IllegalArgumentException("unknown purpose " + name);
        return purpose;
    }

    static void ai() {
        route("/v1/ai/", true, r -> send(purpose(r.getRequestUrl().encodedPath().substring(7)).run(input(r), p -> {})));
        // /v1/tasks/{id}: PUT {"purpose","input"} starts it (again only after a failure), GET reads it,
        // DELETE drops it; /v1/tasks/{id}/file sends the produced bytes.
        route("/v1/tasks/", true, r -> {
            String[] part = r.getRequestUrl().encodedPath().substring(10).split("/");
            Task task = TASKS.get(part[0]);
            if (r.getMethod().equals("PUT") && (task == null || task.status.equals("failed"))) {
                JSONObject b = body(r);
                Purpose purpose = purpose(b.getString("purpose"));
                Object input = b.get("input");
                Task started = task = new Task();
                TASKS.put(part[0], started);
                WORK.execute(() -> {
                    try {
                        started.reply = purpose.run(input, text -> started.progress = text);
                        started.status = "done";
                    } catch (Exception e) {
                        e.printStackTrace();
                        started.error = String.valueOf(e.getMessage());
                        started.status = "failed";
                    }
                });
            }
            if (task == null) return status(404);
            if (r.getMethod().equals("DELETE")) TASKS.remove(part[0]);
            if (part.length > 1) return task.reply == null ? status(404) : send(task.reply);
            return json(200, task.json(part[0]));
        });
    }
}
