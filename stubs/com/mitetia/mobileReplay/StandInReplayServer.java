package com.mitetia.mobileReplay;

// Stand-in for the replay server, which is not part of this project: an HTTP server on this
// machine that stores the body of each PUT to /<group id>/<file name> at <group id>/<file name>
// under its folder.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StandInReplayServer {
    private final HttpServer server;
    private final File folder;

    public StandInReplayServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String[] path = exchange.getRequestURI().getPath().split("/");
                if (!exchange.getRequestMethod().equals("PUT") || path.length != 3) {
                    exchange.sendResponseHeaders(400, -1);
                } else {
                    File file = new File(new File(StandInReplayServer.this.folder, path[1]), path[2]);
                    file.getParentFile().mkdirs();
                    try (InputStream body = exchange.getRequestBody()) {
                        Files.copy(body, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    exchange.sendResponseHeaders(201, -1);
                }
                exchange.close();
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The file stored for a group, which may not exist yet.
     */
    public File getFile(String groupId, String fileName) {
        return new File(new File(folder, groupId), fileName);
    }

    public void stop() {
        server.stop(0);
    }
}
