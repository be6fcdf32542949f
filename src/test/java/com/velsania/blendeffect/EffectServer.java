package com.velsania.blendeffect;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Serves stubs/effect-server on 127.0.0.1:8089, where the app's effect_list_url points, as the
 * README's python server does. While failing is set every request gets a 500. Each Robolectric
 * sandbox loads its own copy of this class, so the flag is a system property that all copies share.
 */
public final class EffectServer {
    private static HttpServer server;

    public static void setFailing(boolean failing) {
        System.setProperty("effectserver.failing", String.valueOf(failing));
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        Path root = Paths.get("stubs/effect-server").toAbsolutePath().normalize();
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        } catch (BindException e) {
            return; // another run serves the same folder
        }
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean failing = Boolean.getBoolean("effectserver.failing");
            if (failing || !file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(failing ? 500 : 404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }
}
