package stubs.gameserver;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import open.batoru.ClientStart;
import open.batoru.core.Player;
import open.batoru.networking.NetConst;
import open.batoru.networking.PacketParser;
import open.batoru.networking.connection.ConnectionAttempt;

/**
 * For the tests, with a stand-in for the game server: starts the stand-in on loopback and the
 * client (ClientStart, in the test working folder) once per test JVM.
 */
public final class Loopback {

    private static GameServer server;
    /** The stand-in's data folder. */
    static Path data;

    private Loopback() {}

    public static synchronized GameServer start() throws Exception {
        if (server == null) {
            // the card loader compiles the cards with the JDK it finds in ./jdk (see launch.sh)
            if (Files.notExists(Path.of("jdk"))) {
                Files.createSymbolicLink(Path.of("jdk"), Path.of(System.getProperty("java.home")));
            }
            server = new GameServer(InetAddress.getByName(NetConst.SV_HOST_ADDRESS));
            data = Files.createTempDirectory("game-server");
            Web.start(server, data);
            ClientStart.start();
        }
        return server;
    }

    /** Sends the attempt on this thread, as the given user; the reply, or null if none came. */
    public static PacketParser ask(ConnectionAttempt attempt) {
        PacketParser[] reply = {null};
        attempt.setOnConnectionReceived(pp -> reply[0] = pp);
        attempt.send();
        return reply[0];
    }

    @FunctionalInterface
    public interface AttemptMaker {
        ConnectionAttempt make() throws Exception;
    }

    /** Builds an attempt while Player names the given user (attempts read it when built). */
    public static synchronized ConnectionAttempt as(String username, String keyHash, AttemptMaker maker) throws Exception {
        String previousName = Player.getUsername(), previousKey = Player.getKeyHash();
        Player.setUsername(username);
        Player.setKeyHash(keyHash);
        try {
            return maker.make();
        } finally {
            Player.setUsername(previousName);
            Player.setKeyHash(previousKey);
        }
    }
}
