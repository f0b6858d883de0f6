/*
 * Runs the client's RunnableConnection against a raw peer socket that ignores the first request or
 * answers it with a bad checksum, then answers the resend, and checks the status handed to the
 * callback; null means none arrived within three seconds.
 */
package open.batoru.networking.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import open.batoru.networking.NetConst;
import open.batoru.networking.UtilHash;
import stubs.gameserver.Loopback;

/** The reliability and response-code rules the game server stand-in relies on, against a plain socket. */
class ConnectionAttemptTest {

    @BeforeAll
    static void start() throws Exception {
        Loopback.start();
    }

    /** A lost or corrupted reply makes the client resend; the reply's code gives the status; another token ends silently. */
    @Test
    void resendsAndReadsResponseCodes() throws Exception {
        assertEquals(RunnableConnection.ResponseStatus.INVALID, exchange("TX", "!5", true, false));
        assertEquals(RunnableConnection.ResponseStatus.INVALID, exchange("TX", "!2", false, true));
        assertEquals(RunnableConnection.ResponseStatus.SUCCESS, exchange("TX", "!1|x", false, false));
        assertEquals(RunnableConnection.ResponseStatus.SUCCESS, exchange("TX", "7", false, false));
        assertNull(exchange("ZX", "!1", false, false));
    }

    /** The peer loses the first request, or answers it with a bad checksum, and then answers the resend. */
    private static RunnableConnection.ResponseStatus exchange(String replyToken, String replyData, boolean isFirstLost, boolean isFirstCorrupt) throws Exception {
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName(NetConst.SV_HOST_ADDRESS))) {
            BlockingQueue<RunnableConnection.ResponseStatus> status = new LinkedBlockingQueue<>();
            new Thread(new RunnableConnection(() -> {
                ConnectionAttempt attempt = new ConnectionAttempt(new DatagramSocket(), "T", peer.getLocalPort()) { };
                attempt.setReceive(ConnectionAttempt.ReceiveType.RELIABLE);
                attempt.setReceiveExpectedToken("TX");
                attempt.setData("a|b");
                return attempt;
            }, (socket, pp, result) -> status.add(result))).start();
            for (int send = isFirstLost || isFirstCorrupt ? 0 : 1; send < 2; send++) {
                DatagramPacket request = new DatagramPacket(new byte[256], 256);
                peer.receive(request);
                assertEquals("T$" + UtilHash.generateChecksum("a|b") + "#a|b", new String(request.getData(), 0, request.getLength(), StandardCharsets.UTF_8));
                if (send == 0 && isFirstLost) {
                    continue;
                }
                String checksum = send == 0 ? "0".repeat(32) : UtilHash.generateChecksum(replyData);
                byte[] reply = (replyToken + "$" + checksum + "#" + replyData).getBytes(StandardCharsets.UTF_8);
                peer.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            }
            return status.poll(3, TimeUnit.SECONDS);
        }
    }
}
