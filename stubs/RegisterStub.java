// YER TUTUCU: ana kasanın ve bulut rölesinin gerçek sunucusu değildir; yalnızca bu makinede,
// uygulamanın LAN ve bulut yollarını denemek için. Lisansı yoktur: her cevabı lisansı kilitli bildirir.
// Başlatma: java stubs/RegisterStub.java <port> <deviceToken> <cloudToken> [offline]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterStub {
    public final HttpServer server;
    /** Gelen ziller: "telefon yol" satırları. */
    public final List<String> rings = new CopyOnWriteArrayList<>();

    public RegisterStub(int port, String deviceToken, String cloudToken, boolean offline) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/health", ex -> answer(ex, 200, "{\"ok\": true}"));
        server.createContext("/caller/ring", ex -> {
            String body = read(ex);
            if (!authorized(ex, "Device " + deviceToken)) return;
            ring(field(body, "phone"), "lan");
            answer(ex, 200, "{\"ok\": true}");
        });
        server.createContext("/api/v1/relay/messages", ex -> {
            String body = read(ex);
            if (!authorized(ex, "Bearer " + cloudToken)) return;
            // Hub çevrimdışıyken mesaj kabul edilir ama kasaya iletilmez.
            if (!offline && "call".equals(field(body, "type"))) ring(field(body, "phone"), "cloud");
            answer(ex, 200, "{\"ok\": true, \"hub\": {\"online\": " + !offline + "}}");
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void ring(String phone, String route) {
        rings.add(phone + " " + route);
        System.out.println("Zil: " + phone + " (" + route + ")");
    }

    private static boolean authorized(HttpExchange ex, String expected) throws IOException {
        if (expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) return true;
        answer(ex, 401, "{\"error\": \"Yetkisiz\"}");
        return false;
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static String read(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.getResponseHeaders().set("X-ChefPos-License-Locked", "1");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        RegisterStub stub = new RegisterStub(Integer.parseInt(args[0]), args[1], args[2],
                args.length > 3 && args[3].equals("offline"));
        System.out.println("Ana kasa yer tutucusu: http://127.0.0.1:" + stub.port());
    }
}
