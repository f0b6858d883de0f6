package stubs.gameserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static stubs.gameserver.Loopback.as;
import static stubs.gameserver.Loopback.ask;
import static stubs.gameserver.Loopback.logIn;

import java.net.DatagramSocket;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import open.batoru.ClientStart;
import open.batoru.core.Deck;
import open.batoru.core.Player;
import open.batoru.core.rooms.Room;
import open.batoru.data.CardConst;
import open.batoru.networking.HTTPPostRequest;
import open.batoru.networking.LogoutProcedure;
import open.batoru.networking.NetConst;
import open.batoru.networking.PacketParser;
import open.batoru.networking.connection.LoginAttempt;
import open.batoru.networking.connection.RoomAbandonAttempt;
import open.batoru.networking.connection.RoomCreateAttempt;
import open.batoru.networking.connection.RoomGameSendDeckAttempt;
import open.batoru.networking.connection.RoomGameStartAttempt;
import open.batoru.networking.connection.RoomGuestGameAcceptAttempt;
import open.batoru.networking.connection.RoomGuestJoinAttempt;
import open.batoru.networking.connection.RoomGuestLeaveAttempt;
import open.batoru.networking.connection.TemporaryPacketRedirect;
import open.batoru.ui.UI;

/** Sign-in and rooms through the client's own classes against the game server stand-in on loopback. */
class SignInAndRoomsTest {

    private static GameServer server;

    @BeforeAll
    static void start() throws Exception {
        server = Loopback.start();
    }

    /** Register, the remembered key as password, a taken name, a wrong password, then the UDP login. */
    @Test
    void registerAndSignIn() throws Exception {
        Properties registered = auth("ann1", "secret1", "&remember&register");
        assertEquals("!1", registered.getProperty("response"));
        assertEquals("!2", auth("ann1", "secret1", "&register").getProperty("response"));
        assertEquals("!5", auth("ann1", "wrong12", "").getProperty("response"));
        Properties remembered = auth("ann1", registered.getProperty("key_remember"), "&remember");
        assertEquals("!1", remembered.getProperty("response"));
        assertEquals(registered.getProperty("key_remember"), remembered.getProperty("key_remember"));

        logIn("ann1", remembered.getProperty("key_hash"));
        assertNotNull(Player.getNetworkFrame().getRoomsReceiver());
        assertTrue(waitFor(() -> isOnline("ann1")));
    }

    /** Signing out sends the logout and the stand-in drops the session. */
    @Test
    void signOut() throws Exception {
        String keyHash = auth("bob1", "secret1", "&register").getProperty("key_hash");
        logIn("bob1", keyHash);
        LogoutProcedure.execute();
        assertTrue(waitFor(() -> !isOnline("bob1")));
        synchronized (server) {
            assertFalse(server.keys.containsKey(keyHash));
        }
    }

    /** Create and abandon, join and leave, the start with the guest's acceptance, both decks, SET to both. */
    @Test
    void rooms() throws Exception {
        String hostKey = auth("host1", "secret1", "&register").getProperty("key_hash");
        String guestKey = auth("gst1", "secret1", "&register").getProperty("key_hash");
        logIn("host1", hostKey);
        LoginAttempt guestLogin = (LoginAttempt) as("gst1", guestKey, LoginAttempt::new);
        assertEquals("!1", ask(guestLogin).getPacketData());
        DatagramSocket guestRooms = guestLogin.getSocket();

        int abandoned = Integer.parseInt(ask(new RoomCreateAttempt("first", 1, CardConst.PlayFormat.ALLSTAR, Room.StartingPlayer.RANDOM)).getDataArgument(0));
        assertEquals("!1", ask(new RoomAbandonAttempt()).getPacketData());
        int roomId = Integer.parseInt(ask(new RoomCreateAttempt("second", 1, CardConst.PlayFormat.ALLSTAR, Room.StartingPlayer.HOST)).getDataArgument(0));
        // the host's rooms query parses the C and A records
        assertTrue(waitFor(() -> ClientStart.onFx(() -> UI.getTabRooms().getRoomListOpen().containsEntry(roomId)
                && !UI.getTabRooms().getRoomListOpen().containsEntry(abandoned))));

        assertEquals("!1", ask(as("gst1", guestKey, () -> new RoomGuestJoinAttempt(roomId))).getPacketData());
        assertEquals("!1", ask(as("gst1", guestKey, () -> new RoomGuestLeaveAttempt(roomId))).getPacketData());
        assertEquals("!3", ask(new RoomGameStartAttempt("gst1")).getPacketData()); // the guest has left
        assertEquals("!1", ask(as("gst1", guestKey, () -> new RoomGuestJoinAttempt(roomId))).getPacketData());

        BlockingQueue<PacketParser> hostPushes = new LinkedBlockingQueue<>();
        for (String token : new String[] {"GRS", "SET"}) {
            Platform.runLater(() -> new TemporaryPacketRedirect(Player.getNetworkFrame().getRoomsReceiver(), token,
                    (pp, status) -> hostPushes.add(status == TemporaryPacketRedirect.RedirectResponseStatus.SUCCESS ? pp : new PacketParser(""))).activate());
        }
        ClientStart.onFx(() -> null);
        assertEquals("!1", ask(new RoomGameStartAttempt("gst1")).getPacketData());
        assertEquals("host1", Loopback.receive(guestRooms, "RS").getPacketData());
        assertEquals("!1", ask(as("gst1", guestKey, () -> new RoomGuestGameAcceptAttempt(roomId))).getPacketData());
        assertEquals("GRS", hostPushes.poll(5, TimeUnit.SECONDS).getPacketDataToken());

        Deck deck = new Deck();
        assertTrue(deck.addCard("TST01-001") >= 0);
        for (RoomGameSendDeckAttempt upload : new RoomGameSendDeckAttempt[] {new RoomGameSendDeckAttempt(deck),
                (RoomGameSendDeckAttempt) as("gst1", guestKey, () -> new RoomGameSendDeckAttempt(deck))}) {
            assertEquals("!1", ask(upload).getPacketData());
            while (upload.prepareNextChunk()) {
                assertEquals("!1", ask(upload).getPacketData());
            }
        }
        PacketParser set = hostPushes.poll(5, TimeUnit.SECONDS);
        assertEquals("SET", set.getPacketDataToken());
        assertEquals(set.getPacketData(), Loopback.receive(guestRooms, "SET").getPacketData());
    }

    private static Properties auth(String username, String password, String flags) throws Exception {
        return new HTTPPostRequest().send(NetConst.SV_URL_AUTH, "username=" + username + "&password=" + password + "&update_hash=&version=1" + flags);
    }

    private static boolean isOnline(String username) {
        synchronized (server) {
            return server.online.containsKey(username);
        }
    }


    private static boolean waitFor(Callable<Boolean> check) throws Exception {
        for (int i = 0; i < 50; i++) {
            if (check.call()) {
                return true;
            }
            Thread.sleep(200);
        }
        return false;
    }
}
