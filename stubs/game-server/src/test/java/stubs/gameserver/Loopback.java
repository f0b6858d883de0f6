package stubs.gameserver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import open.batoru.ClientStart;
import open.batoru.core.Player;
import open.batoru.networking.NetConst;
import open.batoru.networking.PacketParser;
import open.batoru.networking.connection.ConnectionAttempt;
import open.batoru.networking.connection.RunnableConnection;
import open.batoru.networking.service.UserLoginService;
import open.batoru.ui.UI;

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

    /** Signs the started client in from the home tab (UserLoginService, as its form does). */
    public static void logIn(String username, String keyHash) throws Exception {
        ClientStart.onFx(() -> {
            UI.selectTab(UI.getTabHome());
            return null;
        });
        Player.setUsername(username);
        Player.setKeyHash(keyHash);
        BlockingQueue<RunnableConnection.ResponseStatus> status = new LinkedBlockingQueue<>();
        new UserLoginService(status::add).start();
        assertEquals(RunnableConnection.ResponseStatus.SUCCESS, status.poll(25, TimeUnit.SECONDS));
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

    /** The next push with this token on a raw socket, within about 10 s. */
    public static PacketParser receive(DatagramSocket socket, String token) throws Exception {
        socket.setSoTimeout(1000);
        for (int i = 0; i < 10; i++) {
            DatagramPacket packet = new DatagramPacket(new byte[NetConst.PACKET_MAX_BUFFER_SIZE], NetConst.PACKET_MAX_BUFFER_SIZE);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException ex) {
                continue;
            }
            PacketParser pp = new PacketParser(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            if (pp.getPacketDataToken().equals(token)) {
                return pp;
            }
        }
        throw new AssertionError("no " + token);
    }
}
