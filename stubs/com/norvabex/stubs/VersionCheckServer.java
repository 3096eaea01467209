// Stand-in for the backend's app version check (POST /checkAppVersion), used by
// api.HardstopHandlerUtil. A local HTTP server on 127.0.0.1 (ephemeral port) configured with the
// minimum and latest app versions; it answers each request from the app version sent.
package com.norvabex.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VersionCheckServer extends LocalHttpServer {
    private final int minRequiredVersion;
    private final int latestVersion;
    private final List<Integer> checkedVersions = Collections.synchronizedList(new ArrayList<>());

    public VersionCheckServer(int minRequiredVersion, int latestVersion) throws IOException {
        this.minRequiredVersion = minRequiredVersion;
        this.latestVersion = latestVersion;
        serve("/checkAppVersion", this::handle);
    }

    /** The app versions the server was asked about, in order. */
    public List<Integer> checkedVersions() {
        return new ArrayList<>(checkedVersions);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject request = new Gson().fromJson(body, JsonObject.class);
        int appVersion = request.get("appVersion").getAsInt();
        checkedVersions.add(appVersion);
        JsonObject response = new JsonObject();
        response.addProperty("status", "success");
        response.addProperty("isUpdateRequired", appVersion < minRequiredVersion);
        response.addProperty("latestVersion", latestVersion);
        response.addProperty("minRequiredVersion", minRequiredVersion);
        send(exchange, 200, "application/json", response.toString());
    }
}
