// Stand-in for the backend's crash report endpoint (POST /reportCrash), used by
// api.CrashReportForegroundService. A local HTTP server on 127.0.0.1 (ephemeral port) that checks
// each report has app, device and crash details with non-empty logs, keeps it and numbers it.
package com.norvabex.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class CrashReportServer extends LocalHttpServer {
    private final List<JsonObject> reports = new ArrayList<>();

    public CrashReportServer() throws IOException {
        server.createContext("/reportCrash", this::handle);
        server.start();
    }

    /** The reports accepted so far. */
    public synchronized List<JsonObject> reports() {
        return new ArrayList<>(reports);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "application/json", "{\"status\":\"method not allowed\"}");
            return;
        }
        JsonObject report;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            report = new Gson().fromJson(body, JsonObject.class);
        } catch (RuntimeException e) {
            report = null;
        }
        if (report == null || !report.has("appDetails") || !report.has("deviceDetails")
                || !report.has("crashDetails")
                || !report.getAsJsonObject("crashDetails").has("logs")
                || report.getAsJsonObject("crashDetails").get("logs").getAsString().isEmpty()) {
            send(exchange, 400, "application/json", "{\"status\":\"appDetails, deviceDetails and crashDetails.logs are required\"}");
            return;
        }
        int reportId;
        synchronized (this) {
            reports.add(report);
            reportId = reports.size();
        }
        send(exchange, 200, "application/json", "{\"status\":\"success\",\"reportId\":" + reportId + "}");
    }
}
