// Stand-in for the app's own category server (its backend, which is not to be had): a small HTTP
// server on 127.0.0.1 that serves the category list from a data file and the sticker images.
package com.mellalio.android.sticker.standin;

import com.mellalio.android.sticker.utils.AppConstants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CategoryServer {

    private static final String STICKERS_PATH = "/stickers/";

    private final File dataFile;
    private final File stickerDir;
    private final String categoriesPath;
    private final int port;
    private HttpServer server;
    private ExecutorService executor;

    // dataFile: {"cat":[{code, last_update, fa_name, en_name, images:[file names]}]};
    // the images are read from the "stickers" folder beside it.
    public CategoryServer(File dataFile) {
        this.dataFile = dataFile;
        this.stickerDir = new File(dataFile.getAbsoluteFile().getParentFile(), "stickers");
        URI uri = URI.create(AppConstants.CATEGORIES_URL);
        this.categoriesPath = uri.getPath();
        this.port = uri.getPort() == -1 ? 80 : uri.getPort();
    }

    // The data file the tests and the start use (the project folder is the working directory).
    public static File defaultDataFile() {
        return new File("stubs/server/categories.json");
    }

    public int getPort() {
        return port;
    }

    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(categoriesPath, this::serveCategories);
        server.createContext(STICKERS_PATH, this::serveSticker);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    // The list is read anew on every request, so rewriting the data file changes what is served.
    private void serveCategories(HttpExchange exchange) throws IOException {
        try {
            if (!isGet(exchange) || !categoriesPath.equals(exchange.getRequestURI().getPath())) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
            JSONObject root = new JSONObject(text);
            JSONArray cats = root.getJSONArray("cat");
            for (int i = 0; i < cats.length(); i++) {
                JSONArray images = cats.getJSONObject(i).getJSONArray("images");
                for (int j = 0; j < images.length(); j++) {
                    String name = images.getString(j);
                    if (!name.startsWith("http://") && !name.startsWith("https://")) {
                        images.put(j, imageUrl(name));
                    }
                }
            }
            send(exchange, 200, "application/json; charset=utf-8",
                    root.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serveSticker(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(STICKERS_PATH.length());
        File file = new File(stickerDir, name);
        if (!isGet(exchange) || name.isEmpty() || name.contains("/") || name.contains("..")
                || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
    }

    // Absolute URL of a sticker image on this server.
    public String imageUrl(String name) {
        return "http://127.0.0.1:" + port + STICKERS_PATH + name;
    }

    private static boolean isGet(HttpExchange exchange) {
        return "GET".equals(exchange.getRequestMethod());
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }
}
