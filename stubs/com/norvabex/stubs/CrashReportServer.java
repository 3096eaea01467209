// Stand-in for the backend's crash report endpoint (POST /reportCrash), used by
// api.CrashReportForegroundService. A local HTTP server on 127.0.0.1 (ephemeral port) that keeps
// each report (app, device and crash details) and numbers it.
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
        serve("/reportCrash", this::handle);
    }

    /** The reports accepted so far. */
    public synchronized List<JsonObject> reports() {
        return new ArrayList<>(reports);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject report = new Gson().fromJson(body, JsonObject.class);
        int reportId;
        synchronized (this) {
            reports.add(report);
            reportId = reports.size();
        }
        send(exchange, 200, "application/json", "{\"status\":\"success\",\"reportId\":" + reportId + "}");
    }
}
