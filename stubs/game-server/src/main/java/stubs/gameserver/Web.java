/*
 * Serves HTTP on the host and port of NetConst.SV_HOST_URL (port 80 if the URL names none). start
 * prepares the data folder and registers the handlers. signIn reads or registers the account under
 * the same lock as GameServer's synchronized handlers, then puts a fresh random key hash in
 * server.keys, which the UDP gateway and rooms requests must later match to their username.
 */
package stubs.gameserver;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.module.ModuleDescriptor;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import open.batoru.networking.NetConst;
import open.batoru.networking.UtilHash;
import stubs.updatesite.UpdateSite;

/**
 * A stand-in for the game server's web services (not part of the product), on NetConst.SV_HOST_URL:
 * the sign-in and register form, the home page, and the files of the data folder under /game/
 * (game/service/recent_games, game/downloads/update.jar, game/downloads/temp/[spec/]*.replay) with
 * Accept-Ranges and Range. Accounts are kept in the data folder's accounts.properties as
 * username=md5(password). With -Dgameserver.currentVersion=V a sign-in from an older client
 * version gets !6 and the hash of the updater jar it serves.
 */
final class Web {

    private Web() {}

    static HttpServer start(GameServer server, Path data) throws IOException {
        GameRelay.dataFolder = data;
        Files.createDirectories(data.resolve("game/downloads/temp/spec"));
        Files.createDirectories(data.resolve("game/service"));
        if (Files.notExists(data.resolve("game/service/recent_games"))) {
            Files.createFile(data.resolve("game/service/recent_games"));
        }
        URI url = URI.create(NetConst.SV_HOST_URL);
        HttpServer http = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort() < 0 ? 80 : url.getPort()), 0);
        http.createContext("/game/", new UpdateSite.FileHandler(data));
        http.createContext("/game/auth/", exchange -> signIn(server, data.resolve("accounts.properties"), exchange));
        http.createContext("/blog/", exchange -> reply(exchange, "text/html", "<html><body><h1>Game server stand-in</h1></body></html>"));
        http.start();
        return http;
    }

    /**
     * The form is username, password, update_hash, version and the flags remember and register.
     * The password may also be the key_remember given at an earlier sign-in.
     */
    private static void signIn(GameServer server, Path accountsFile, HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] pair = field.split("=", 2);
            form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        String username = form.getOrDefault("username", "");
        String password = form.getOrDefault("password", "");
        Properties reply = new Properties();
        synchronized (server) {
            Properties accounts = new Properties();
            if (Files.exists(accountsFile)) {
                try (Reader reader = Files.newBufferedReader(accountsFile)) {
                    accounts.load(reader);
                }
            }
            if (form.containsKey("register")) {
                if (username.isEmpty() || accounts.containsKey(username)) {
                    reply(exchange, "text/plain", "response=!2\n"); // register failed
                    return;
                }
                accounts.setProperty(username, UtilHash.generateChecksum(password));
                try (Writer writer = Files.newBufferedWriter(accountsFile)) {
                    accounts.store(writer, "game server stand-in accounts: username=md5(password)");
                }
            }
            String stored = accounts.getProperty(username);
            String keyRemember = UtilHash.generateChecksum("remember|" + username + "|" + stored);
            // A sign-in passes with the md5 of the password or with keyRemember; because
            // keyRemember hashes the stored md5, it stops matching once that stored hash changes.
            if (stored == null || !stored.equals(UtilHash.generateChecksum(password)) && !password.equals(keyRemember)) {
                reply(exchange, "text/plain", "response=" + NetConst.RESPONSE_CODE_INVALID_LOGIN + "\n");
                return;
            }
            String current = System.getProperty("gameserver.currentVersion");
            if (current != null && ModuleDescriptor.Version.parse(form.getOrDefault("version", "0")).compareTo(ModuleDescriptor.Version.parse(current)) < 0) {
                reply(exchange, "text/plain", "response=" + NetConst.RESPONSE_CODE_OUTDATED_VERSION
                        + "\nupdate_hash=" + UtilHash.generateFileHash(accountsFile.resolveSibling("game/downloads/update.jar")) + "\n");
                return;
            }
            String keyHash = UUID.randomUUID().toString().replace("-", "");
            server.keys.put(keyHash, username);
            reply.setProperty("response", NetConst.RESPONSE_CODE_SUCCESS);
            reply.setProperty("key_hash", keyHash);
            if (form.containsKey("remember")) {
                reply.setProperty("key_remember", keyRemember);
            }
        }
        StringBuilder text = new StringBuilder();
        reply.forEach((key, value) -> text.append(key).append('=').append(value).append('\n'));
        reply(exchange, "text/plain", text.toString());
    }

    private static void reply(HttpExchange exchange, String type, String body) throws IOException {
        try (exchange) {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }
}
