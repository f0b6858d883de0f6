package stubs.gameserver;

import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;

import open.batoru.Main;
import open.batoru.core.Player;
import open.batoru.networking.NetConst;
import open.batoru.networking.PacketParser;
import open.batoru.networking.connection.ConnectionAttempt;

/**
 * For the tests, with a stand-in for the game server: starts the stand-in on loopback and the
 * client (Main, in the test working folder) once per test JVM.
 */
public final class Loopback {

    private static GameServer server;

    private Loopback() {}

    public static synchronized GameServer start() throws Exception {
        if (server == null) {
            server = new GameServer(InetAddress.getByName(NetConst.SV_HOST_ADDRESS));
            Web.start(server, Files.createTempDirectory("game-server"));
            Throwable[] failure = {null};
            CountDownLatch started = new CountDownLatch(1);
            Runnable startClient = () -> {
                try {
                    new Main().start(new Stage());
                } catch (Throwable ex) {
                    failure[0] = ex;
                } finally {
                    started.countDown();
                }
            };
            try {
                Platform.startup(startClient);
            } catch (IllegalStateException ex) {
                Platform.runLater(startClient);
            }
            started.await(60, TimeUnit.SECONDS);
            if (failure[0] != null) {
                throw new IllegalStateException("the client did not start", failure[0]);
            }
        }
        return server;
    }

    /** Runs what the JavaFX thread has queued so far. */
    public static void flush() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Platform.runLater(done::countDown);
        done.await(10, TimeUnit.SECONDS);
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
