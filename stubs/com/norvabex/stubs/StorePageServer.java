// Stand-in for the app store's details pages that the outdated-apps check reads (OutdatedAppsHandler,
// OutdatedAppsService): a local HTTP server on 127.0.0.1 (ephemeral port). It holds a catalogue of
// package -> publish date; GET /store/apps/details?id=<package> answers that package's page with the
// date in <div itemprop="datePublished">, or 404 for a package it does not list.
package com.norvabex.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class StorePageServer extends LocalHttpServer {
    private final Map<String, String> publishDates;

    /** publishDates: package name -> date as the store shows it, e.g. "March 5, 2020". */
    public StorePageServer(Map<String, String> publishDates) throws IOException {
        this.publishDates = new HashMap<>(publishDates);
        serve("/store/apps/details", this::details);
    }

    private void details(HttpExchange exchange) throws IOException {
        String id = null;
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("id=")) {
                    id = URLDecoder.decode(pair.substring(3), "UTF-8");
                }
            }
        }
        String date = id == null ? null : publishDates.get(id);
        String html = date == null
                ? "<html><body>We're sorry, the requested URL was not found on this server.</body></html>"
                : "<html><head><title>" + id + "</title></head><body><div class=\"details\">"
                + "<span>Updated</span><div itemprop=\"datePublished\">" + date + "</div></div></body></html>";
        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(date == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
