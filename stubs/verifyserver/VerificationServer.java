/*
 * Stand-in for the purchase verification server: a small HTTP server on this machine (loopback).
 * POST .../inapppurchase and .../subscription take the form fields "userinfo" and "purchaseinfo" and
 * answer {"result":0,"orderid":...} when userinfo's "signature" is a SHA1withRSA signature of
 * purchaseinfo by the app's key, {"result":1,...} when it is not; orderid is the purchase's orderId,
 * or its purchaseTime when orderId is empty. A missing field gets 400.
 */
package verifyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.utils.IabHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class VerificationServer {

    /** starts the server on port (0: a free one) for the app's base64 public key */
    public static HttpServer start(int port, String base64PublicKey) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> handle(exchange, base64PublicKey));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, String base64PublicKey) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 404;
        String body = "";
        if ("POST".equals(exchange.getRequestMethod())
                && (path.endsWith("/inapppurchase") || path.endsWith("/subscription"))) {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String userinfo = form.get("userinfo");
            String purchaseinfo = form.get("purchaseinfo");
            status = 400;
            if (userinfo != null && purchaseinfo != null) {
                try {
                    JSONObject purchase = new JSONObject(purchaseinfo);
                    String orderId = purchase.optString("orderId");
                    if (orderId.isEmpty()) orderId = String.valueOf(purchase.optLong("purchaseTime"));
                    String signature = new JSONObject(userinfo).optString("signature");
                    boolean valid = IabHelper.verifySignature(base64PublicKey, purchaseinfo, signature);
                    body = new JSONObject().put("result", valid ? 0 : 1).put("orderid", orderId).toString();
                    status = 200;
                } catch (JSONException e) {
                    body = "bad json";
                }
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
