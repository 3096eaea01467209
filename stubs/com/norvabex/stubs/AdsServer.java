// Stand-in for the ads backend used by api.AdUtilityDiag: GET /getAdsData lists the headlines it
// is configured with and the address of its ad image, GET /ads/1.png serves that image (a PNG it
// draws), POST /updateCount counts clicks per ad and type. A local HTTP server on 127.0.0.1
// (ephemeral port).
package com.norvabex.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class AdsServer extends LocalHttpServer {
    private final List<String> headlines;
    private final Map<String, Integer> counts = new HashMap<>();

    public AdsServer(String... headlines) throws IOException {
        this.headlines = Arrays.asList(headlines);
        serve("/getAdsData", this::adsData);
        serve("/ads/1.png", this::image);
        serve("/updateCount", this::updateCount);
    }

    /** How often the given count type was reported for an ad. */
    public synchronized int count(String adId, String type) {
        return counts.getOrDefault(adId + "/" + type, 0);
    }

    private void adsData(HttpExchange exchange) throws IOException {
        JsonArray headlineArray = new JsonArray();
        headlines.forEach(headlineArray::add);
        JsonArray images = new JsonArray();
        images.add(baseUrl() + "/ads/1.png");
        JsonObject data = new JsonObject();
        data.add("headlines", headlineArray);
        data.add("images", images);
        JsonObject response = new JsonObject();
        response.add("dataObject", data);
        send(exchange, 200, "application/json", response.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void updateCount(HttpExchange exchange) throws IOException {
        JsonObject request = new Gson().fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        String key = request.get("adId").getAsString() + "/" + request.get("type").getAsString();
        int count;
        synchronized (this) {
            count = counts.merge(key, 1, Integer::sum);
        }
        JsonObject response = new JsonObject();
        response.addProperty("adId", request.get("adId").getAsString());
        response.addProperty("type", request.get("type").getAsString());
        response.addProperty("count", count);
        send(exchange, 200, "application/json", response.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange exchange) throws IOException {
        send(exchange, 200, "image/png", solidPng(320, 200, 0x2E, 0x7D, 0x32));
    }

    /** A PNG of one colour. */
    private static byte[] solidPng(int width, int height, int red, int green, int blue) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < height; y++) {
                deflater.write(0);
                for (int x = 0; x < width; x++) {
                    deflater.write(red);
                    deflater.write(green);
                    deflater.write(blue);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(png, "IDAT", raw.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
