package stubs.updatesite;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the update site (not part of the product): serves a folder over HTTP on this
 * machine, answering HEAD with Accept-Ranges and Content-Length and honouring Range (206), as the
 * updater's downloader needs. Usage: {@code java -jar update-site.jar FOLDER PORT}; point the
 * updater at it with {@code -Dwelterel.updateBase=http://127.0.0.1:PORT/updates/}.
 */
public final class UpdateSite {
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /**
     * Serves the folder on the loopback address; port 0 picks a free port.
     */
    public static HttpServer start(Path folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new FileHandler(folder));
        server.start();
        return server;
    }

    /**
     * Serves the files under a folder (GET and HEAD, single "bytes=N-" ranges); 404 otherwise.
     */
    public static class FileHandler implements HttpHandler {
        private final Path root;

        public FileHandler(Path root) {
            this.root = root.toAbsolutePath().normalize();
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try (exchange) {
                Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
                if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                long size = Files.size(file);
                String range = exchange.getRequestHeaders().getFirst("Range");
                long start = range == null ? 0 : Long.parseLong(range.substring("bytes=".length(), range.indexOf('-')));
                exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
                if (exchange.getRequestMethod().equals("HEAD")) {
                    exchange.getResponseHeaders().set("Content-Length", Long.toString(size));
                    exchange.sendResponseHeaders(200, -1);
                    return;
                }
                if (range != null) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (size - 1) + "/" + size);
                }
                exchange.sendResponseHeaders(range == null ? 200 : 206, size - start == 0 ? -1 : size - start);
                try (InputStream in = Files.newInputStream(file); OutputStream out = exchange.getResponseBody()) {
                    in.skipNBytes(start);
                    in.transferTo(out);
                }
            }
        }
    }
}
