// Stand-in for the steps API server at a link's apiBase, which can't be had here: checks each batch's
// signature and keeps each token's total. Run: java stubs/StepsApiServer.java PORT TOKEN=SECRET...
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StepsApiServer {
    private static final Pattern SIGNATURE = Pattern.compile(",\"signature\":\"([0-9a-f]*)\"");

    public static void main(String[] args) throws Exception {
        Map<String, String> secrets = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] tokenSecret = args[i].split("=", 2);
            secrets.put(tokenSecret[0], tokenSecret[1]);
        }
        Map<String, Long> totals = new HashMap<>();
        Set<String> accepted = new HashSet<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/steps/sync", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String token = field(body, "deviceToken"), steps = field(body, "steps");
            String window = field(body, "periodStart") + ".." + field(body, "periodEnd");
            Matcher signature = SIGNATURE.matcher(body);
            int code;
            if (!"POST".equals(exchange.getRequestMethod()) || token == null || steps == null
                    || !steps.matches("\\d+") || window.contains("null") || !signature.find()) {
                code = 400;
            } else if (!secrets.containsKey(token) || !MessageDigest.isEqual(
                    hmac(secrets.get(token), signature.replaceFirst("")), signature.group(1).getBytes())) {
                code = 401;
            } else {
                code = 200;
                if (accepted.add(token + " " + window)) totals.merge(token, Long.parseLong(steps), Long::sum);
            }
            System.out.printf("token=%s steps=%s window=%s -> %d total=%d%n",
                    token, steps, window, code, totals.getOrDefault(token, 0L));
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        System.out.println("steps API stand-in on http://127.0.0.1:" + args[0]);
    }

    // A field of the app's flat JSON body, null when missing.
    private static String field(String body, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\"?([^\",}]*)").matcher(body);
        return m.find() ? m.group(1) : null;
    }

    private static byte[] hmac(String secret, String payload) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(payload.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString().getBytes();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
