/*
 * Stand-in for the print service's upload endpoint, which can't be reached from here: an HTTP
 * server on 127.0.0.1 that takes SpaMultipartUpload's POST, checks its ApiKey header, measures the
 * uploaded image with ImageIO, stores it and answers with a location that names the stored file.
 * Every answer has HTTP status 200; the outcome is in Status.Code, as the activity reads it.
 */
package com.example.dlaw.FujifilmSPA;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

public class PrintServiceStub {
    private final String apiKey;
    private final HttpServer server;
    private final File store;
    private int stored;

    /**
     * Starts the server on a free port
     * @param apiKey the only key it accepts
     */
    public PrintServiceStub(String apiKey) throws IOException {
        this.apiKey = apiKey;
        store = Files.createTempDirectory("spa-stub").toFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/spa/v2/Files", this::upload);
        server.start();
    }

    /**
     * @return the upload URL, for the activity's requestURL
     */
    public String url() {
        return base() + "/spa/v2/Files";
    }

    public void stop() {
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void upload(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!apiKey.equals(exchange.getRequestHeaders().getFirst("ApiKey"))) {
            answer(exchange, status(401, "Invalid or missing API key") + "}");
            return;
        }
        // The file part: its headers end at the first blank line after filename=, its content at
        // the next boundary line.
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int nameStart = text.indexOf("filename=\"") + 10;
        int start = text.indexOf("\r\n\r\n", nameStart) + 4;
        int end = text.indexOf("\r\n--" + boundary, start);
        BufferedImage image = nameStart < 10 || end < 0 ? null
                : ImageIO.read(new ByteArrayInputStream(body, start, end - start));
        if (image == null) {
            answer(exchange, status(415, "The file is not a readable image") + "}");
            return;
        }
        File file = new File(store, ++stored + "-" + text.substring(nameStart, text.indexOf('"', nameStart)));
        Files.write(file.toPath(), text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1));
        answer(exchange, status(200, "Uploaded") + ",\"ResourceLocation\":\"" + base() + "/files/" + file.getName()
                + "\",\"ImageWidth\":" + image.getWidth() + ",\"ImageHeight\":" + image.getHeight() + "}");
    }

    private static String status(int code, String description) {
        return "{\"Status\":{\"Code\":" + code + ",\"Description\":\"" + description + "\"}";
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
