// Stand-in for the backend's log upload endpoint (POST /uploadLogFile, multipart field "logFile"),
// used by logging.FileUploader. A local HTTP server on 127.0.0.1 (ephemeral port) that parses the
// multipart body, keeps the uploaded file and answers {"data":{"filePath":<link>}}; the link
// (GET /logs/<n>/<file name>) serves the stored file back.
package com.norvabex.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogUploadServer extends LocalHttpServer {
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final List<String> fileNames = new ArrayList<>();
    private final List<String> contents = new ArrayList<>();

    public LogUploadServer() throws IOException {
        serve("/uploadLogFile", this::upload);
        serve("/logs/", this::download);
    }

    /** The text of every file uploaded so far. */
    public synchronized List<String> uploadedContents() {
        return new ArrayList<>(contents);
    }

    private void upload(HttpExchange exchange) throws IOException {
        Matcher boundary = BOUNDARY.matcher(exchange.getRequestHeaders().getFirst("Content-Type"));
        boundary.find();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd);
            Matcher name = NAME.matcher(headers);
            Matcher fileName = FILE_NAME.matcher(headers);
            if (!name.find() || !"logFile".equals(name.group(1)) || !fileName.find()) continue;
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            int number;
            synchronized (this) {
                fileNames.add(fileName.group(1));
                contents.add(new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                number = contents.size();
            }
            JsonObject data = new JsonObject();
            data.addProperty("filePath", baseUrl() + "/logs/" + number + "/" + fileName.group(1));
            JsonObject response = new JsonObject();
            response.add("data", data);
            send(exchange, 200, "application/json", response.toString());
            return;
        }
    }

    private void download(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String content = null;
        synchronized (this) {
            try {
                int index = Integer.parseInt(path[2]) - 1;
                if (path.length == 4 && fileNames.get(index).equals(path[3])) content = contents.get(index);
            } catch (RuntimeException ignored) {
                // not a stored file
            }
        }
        if (content == null) {
            send(exchange, 404, "text/plain", "not found");
        } else {
            send(exchange, 200, "text/plain", content);
        }
    }
}
