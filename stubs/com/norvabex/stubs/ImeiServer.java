// Stand-in for the IMEI backend that libs/imei/VolleyRequestImei calls (ApiEndPoints paths): a local
// HTTP server on 127.0.0.1 (ephemeral port). POST /imeiScript with {"imei": "..."} gets the IMEI
// checked (15 digits, not all zeros, Luhn check digit) and answers {"imei", "status", "message"}.
package com.norvabex.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImeiServer extends LocalHttpServer {
    private static final Pattern IMEI_FIELD = Pattern.compile("\"imei\"\\s*:\\s*\"([^\"]*)\"");

    public ImeiServer() throws IOException {
        serve("/imeiScript", this::check);
    }

    private void check(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher m = IMEI_FIELD.matcher(body);
        String imei = m.find() ? m.group(1) : "";
        boolean valid = isValid(imei);
        String answer = "{\"imei\":\"" + imei + "\",\"status\":\"" + (valid ? "Verified" : "Invalid")
                + "\",\"message\":\"" + (valid ? "IMEI is registered" : "IMEI is not valid") + "\"}";
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static boolean isValid(String imei) {
        if (!imei.matches("\\d{15}") || imei.equals("000000000000000")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 15; i++) {
            int d = imei.charAt(14 - i) - '0';
            if (i % 2 == 1) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }
}
