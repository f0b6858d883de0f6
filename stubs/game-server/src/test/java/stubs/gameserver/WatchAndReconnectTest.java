package stubs.gameserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static stubs.gameserver.Loopback.as;
import static stubs.gameserver.Loopback.ask;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TabPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import open.batoru.ClientStart;
import open.batoru.Main;
import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.rooms.Room;
import open.batoru.data.CardConst;
import open.batoru.networking.HTTPPostRequest;
import open.batoru.networking.NetConst;
import open.batoru.networking.PacketParser;
import open.batoru.networking.UtilHash;
import open.batoru.networking.connection.LoginAttempt;
import open.batoru.networking.connection.RoomCreateAttempt;
import open.batoru.networking.connection.RoomGameSendDeckAttempt;
import open.batoru.networking.connection.RoomGameStartAttempt;
import open.batoru.networking.connection.RoomGuestGameAcceptAttempt;
import open.batoru.networking.connection.RoomGuestJoinAttempt;
import open.batoru.parsers.LanguageParser;
import open.batoru.replays.ReplayDataParser;
import open.batoru.replays.ReplayStartProcedure;
import open.batoru.ui.UI;
import open.batoru.ui.rooms.RecentGameEntry;

/**
 * What needs the stand-in: recent games, watching a live game, reconnecting. Two
 * players on plain sockets play through the stand-in; the started client is the one under test.
 */
class WatchAndReconnectTest {

    @BeforeAll
    static void start() throws Exception {
        Loopback.start();
    }

    /** A game two players (host, guest) play on plain sockets through the stand-in's rooms and relay. */
    private record Table(int roomId, int gameId, String hostKey, String guestKey, DatagramSocket host, DatagramSocket guest) {}

    /** A finished game is listed (not one of another version) and its replay is downloaded and played. */
    @Test
    void recentGames() throws Exception {
        Table table = table("rh3", "rg3");
        firstTurn(table);
        game(table.guest, "GG", table.guestKey, "GGX");
        String version = Main.getSettings().getGameVersionClient();
        Files.writeString(Loopback.data.resolve("game/service/recent_games"), "x|0.1|a|b||999|0|1|true|||||||7|7\n", StandardOpenOption.APPEND);
        closeGame();
        ClientStart.onFx(() -> {
            gamesTabs().getSelectionModel().select(1);
            return null;
        });
        assertTrue(waitFor(() -> entries(1, RecentGameEntry.class).size() == Files.readAllLines(Loopback.data.resolve("game/service/recent_games")).stream()
                .filter(line -> line.split("\\|")[1].equals(version)).count()));
        RecentGameEntry entry = ClientStart.onFx(() -> entries(1, RecentGameEntry.class).stream()
                .filter(e -> e.getRoom().getPlayerData(Game.GamePlayerRole.HOST).getPlayerName().equals("rh3")).findFirst().orElseThrow());
        ClientStart.onFx(() -> click(entry));
        // the host's replay: the guest surrendered in the first turn, so it plays to the host's win
        assertTrue(waitFor(() -> Game.getCurrentGame() != null && Game.getCurrentGame().getGameState() == Game.GameState.POST_GAME));
        assertEquals(table.gameId, ClientStart.onFx(() -> Game.getCurrentGame().getGameId()));
    }

    /** After the first turn starts a third client spectates, follows a new move and is counted; the host's drop shows. */
    @Test
    void watchLiveGame() throws Exception {
        Table table = table("rh4", "rg4");
        // the guest stays (heartbeats) while the host drops after its last request
        ScheduledExecutorService heartbeats = Executors.newSingleThreadScheduledExecutor();
        heartbeats.scheduleAtFixedRate(() -> {
            try {
                send(table.guest, NetConst.SV_PORT_GAME_SEND, "0", table.guestKey + "|0");
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }, 0, 1, TimeUnit.SECONDS);
        try {
            watchLiveGame(table);
        } finally {
            heartbeats.shutdownNow();
        }
        closeGame();
    }

    private static void watchLiveGame(Table table) throws Exception {
        firstTurn(table);
        closeGame();
        logIn("spec4");
        assertTrue(waitFor(() -> UI.getTabRooms().getRoomListLive().getEntry(table.roomId) != null
                && UI.getTabRooms().getRoomListLive().getEntry(table.roomId).getRoom().getTurnCountProperty().get() > 0));
        ClientStart.onFx(() -> click(UI.getTabRooms().getRoomListLive().getEntry(table.roomId)));
        assertTrue(waitFor(() -> Game.getCurrentGame() != null && Game.getCurrentGame().getActionQueue().getLastProcessedAction() != null
                && Game.getCurrentGame().getActionQueue().getLastProcessedAction().getOrderId() >= 3));
        Room room = ClientStart.onFx(() -> Game.getCurrentGame().getRoom());
        assertTrue(waitFor(() -> room.getSpectatorCountProperty().get() == 1));

        game(table.host, "RQ", table.hostKey + "|4|ActionDraw", "RQX"); // the first draw
        assertTrue(waitFor(() -> Game.getCurrentGame().getActionQueue().getLastProcessedAction().getOrderId() > 4));
        assertTrue(waitFor(() -> UI.getTabGame().getFieldSceneOverlay().getDisconnectedScreen() != null));
    }

    /** A spectator whose host's ener charge (a pick, then its window) comes after it waits there gets the pick, not the window. */
    @Test
    void spectatorFollowsTheHostsEnerCharge() throws Exception {
        // two-turns: the host's replay, its ener charge at order 29; served as live game 919 up to it
        List<String> lines = new String(ClientStart.class.getResourceAsStream("/replays/two-turns.replay").readAllBytes(), StandardCharsets.UTF_8)
                .lines().toList();
        int charge = lines.indexOf(lines.stream().filter(line -> line.startsWith("29|")).findFirst().orElseThrow());
        String before = lines.getFirst().replace("|0|1|2", "|0|919|2") + "\n" + String.join("\n", lines.subList(1, charge)) + "\n";
        Path served = Files.createDirectories(Loopback.data.resolve("game/downloads/temp/spec")).resolve("919.replay");
        Path local = Files.createDirectories(Path.of("downloads/temp/spec")).resolve("919.replay");
        Files.writeString(served, before);
        Files.writeString(local, before);
        ClientStart.onFx(() -> {
            ReplayDataParser parser = new ReplayDataParser(local);
            parser.parse();
            ReplayStartProcedure.playAsSpectator(parser, new Room(919, 0, parser.getPlayFormat(), Room.StartingPlayer.RANDOM, parser.getUsername()));
            return null;
        });
        assertTrue(waitFor(() -> Game.getCurrentGame().getPlayerControl().getCurrentPicker() != null && ClientStart.lastProcessedOrder() > 26));
        Files.writeString(served, lines.get(charge) + "\n" + lines.get(charge + 1) + "\n", StandardOpenOption.APPEND);
        assertTrue(waitFor(() -> UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getEnerZone().getTotalCards() == 1));
        closeGame();
    }

    /** A card the guest got from the mulligan redraw is known to her, so the host's pick of it on her field answers her with its id alone. */
    @Test
    void redrawnCardIsKnownToItsOwner() throws Exception {
        Table table = table("rh7", "rg7");
        game(table.host, "RQ", table.hostKey + "|1|ActionOpenLRIG", "RQX");
        PacketParser hand = game(table.guest, "RQ", table.guestKey + "|2|ActionOpenHand", "RQX");
        game(table.guest, "SELC", table.guestKey + "|3|" + id(hand.getDataArgument(1)) + "|" + id(hand.getDataArgument(2)), null);
        game(table.host, "SELC", table.hostKey + "|3|", "SELCX");
        // order|role|the host's centre LRIG|the redrawn cards
        String redrawn = id(Loopback.receive(table.guest, "SELCX").getDataArgument(3));
        game(table.guest, "SIGNI", table.guestKey + "|10|" + redrawn + "|0", "SELZX");
        game(table.host, "SELC", table.hostKey + "|20|" + redrawn, "SELCX");
        assertEquals("20|" + redrawn, game(table.guest, "RQ", table.guestKey + "|20|ActionPlayerChoiceCard", "RQX").getPacketData());
    }

    /** The card id of id~imageSet. */
    private static String id(String card) {
        return card.split("~")[0];
    }

    /** The host quit; signing in again brings it back (snapshot, fast-forward, live); so does the desync alert's reconnect. */
    @Test
    void reconnect() throws Exception {
        Table table = table("rh5", "rg5");
        game(table.host, "RQ", table.hostKey + "|1|ActionOpenLRIG", "RQX");
        game(table.host, "RQ", table.hostKey + "|2|ActionOpenHand", "RQX");
        table.host.close();
        closeGame();
        logIn("rh5");
        assertTrue(waitFor(() -> Game.getCurrentGame() != null && Game.getCurrentGame().getGameId() == table.gameId
                && Game.getCurrentGame().getFakeReceiver() == null && Player.getNetworkFrame().getGameReceiver().getSocket() != null));
        // the hand of the snapshot
        assertEquals(5, ClientStart.onFx(() -> UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getHand().getTotalCards()));

        DatagramSocket before = Player.getNetworkFrame().getGameReceiver().getSocket();
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getByName(NetConst.SV_HOST_ADDRESS))) {
            send(server, before.getLocalPort(), "RQX", NetConst.RESPONSE_CODE_UNEXPECTED_TOKEN + "|3|ActionOpenMulligan");
        }
        assertTrue(waitFor(() -> {
            DialogPane alert = Window.getWindows().stream().flatMap(w -> ClientStart.all(w.getScene().getRoot(), DialogPane.class).stream())
                    .filter(d -> LanguageParser.getString("UI_ALERT_DESYNC_HEADER").equals(d.getHeaderText())).findFirst().orElse(null);
            if (alert != null) {
                ((javafx.scene.control.Button) alert.lookupButton(ButtonType.YES)).fire();
            }
            return alert != null;
        }));
        assertTrue(waitFor(() -> Game.getCurrentGame() != null && Game.getCurrentGame().getFakeReceiver() == null
                && Player.getNetworkFrame().getGameReceiver().getSocket() != null && Player.getNetworkFrame().getGameReceiver().getSocket() != before));
        closeGame();
    }

    /** Back in its game, the host wins by the guest's surrender; the win screen saves the replay the stand-in wrote. */
    @Test
    void saveReplayFromTheWinScreen() throws Exception {
        Table table = table("rh6", "rg6");
        firstTurn(table);
        table.host.close();
        closeGame();
        logIn("rh6");
        // fast-forwarded (the game runs, the fake receiver is gone): a surrender before the reconnect would end the game it rejoins
        assertTrue(waitFor(() -> Game.getCurrentGame() != null && Game.getCurrentGame().getGameId() == table.gameId
                && Game.getCurrentGame().getGameState() == Game.GameState.IN_PROGRESS && Game.getCurrentGame().getFakeReceiver() == null));
        Path saved = Path.of("replays/game-" + table.gameId + ".replay");
        Files.deleteIfExists(saved); // from an earlier run
        Main.getSettings().setShouldAutoSaveReplays(true);
        try {
            game(table.guest, "GG", table.guestKey, "GGX");
            // with auto-save on, the win screen's replay button saves by itself once the checksum came
            assertTrue(waitFor(() -> Files.exists(saved)));
        } finally {
            Main.getSettings().setShouldAutoSaveReplays(false);
        }
        String text = Files.readString(saved);
        assertEquals(Files.readString(Loopback.data.resolve("game/downloads/temp/" + UtilHash.generateChecksum(text) + ".replay")), text);
        assertTrue(text.contains("GG$"));
        closeGame();
    }

    /* ---------- the table: two players sign in, one hosts a room with spectators, the other joins, both decks, both connect ---------- */

    private static Table table(String host, String guest) throws Exception {
        String hostKey = auth(host), guestKey = auth(guest);
        LoginAttempt hostLogin = (LoginAttempt) as(host, hostKey, LoginAttempt::new);
        assertEquals(NetConst.RESPONSE_CODE_SUCCESS, ask(hostLogin).getPacketData());
        LoginAttempt guestLogin = (LoginAttempt) as(guest, guestKey, LoginAttempt::new);
        assertEquals(NetConst.RESPONSE_CODE_SUCCESS, ask(guestLogin).getPacketData());
        int roomId = Integer.parseInt(ask(as(host, hostKey, () -> new RoomCreateAttempt("watch", 1, CardConst.PlayFormat.ALLSTAR, Room.StartingPlayer.HOST))).getDataArgument(0));
        ask(as(guest, guestKey, () -> new RoomGuestJoinAttempt(roomId)));
        ask(as(host, hostKey, () -> new RoomGameStartAttempt(guest)));
        ask(as(guest, guestKey, () -> new RoomGuestGameAcceptAttempt(roomId)));
        Deck deck = new Deck();
        for (String imageSet : Files.readAllLines(Path.of("decks/WX24D1_WhiteAltHope.deck"))) {
            deck.addCard(imageSet);
        }
        for (RoomGameSendDeckAttempt upload : new RoomGameSendDeckAttempt[] {(RoomGameSendDeckAttempt) as(host, hostKey, () -> new RoomGameSendDeckAttempt(deck)),
                (RoomGameSendDeckAttempt) as(guest, guestKey, () -> new RoomGameSendDeckAttempt(deck))}) {
            ask(upload);
            while (upload.prepareNextChunk()) {
                ask(upload);
            }
        }
        int gameId = Integer.parseInt(Loopback.receive(hostLogin.getSocket(), "SET").getDataArgument(1));
        DatagramSocket hostGame = new DatagramSocket(), guestGame = new DatagramSocket();
        game(hostGame, "GC", host + "|" + hostKey + "|" + gameId, "GCX");
        game(guestGame, "GC", guest + "|" + guestKey + "|" + gameId, "GCX");
        return new Table(roomId, gameId, hostKey, guestKey, hostGame, guestGame);
    }

    /** The host has the open LRIG and hand data, both skip the mulligan: the first turn starts. */
    private static void firstTurn(Table table) throws Exception {
        game(table.host, "RQ", table.hostKey + "|1|ActionOpenLRIG", "RQX");
        game(table.host, "RQ", table.hostKey + "|2|ActionOpenHand", "RQX");
        game(table.guest, "SELC", table.guestKey + "|3|", null);
        game(table.host, "SELC", table.hostKey + "|3|", "SELCX");
    }

    /** Registers the user, or signs in a known one: the session key. */
    private static String auth(String username) throws Exception {
        String form = "username=" + username + "&password=secret1&update_hash=&version=1";
        String key = new HTTPPostRequest().send(NetConst.SV_URL_AUTH, form + "&register").getProperty("key_hash");
        return key != null ? key : new HTTPPostRequest().send(NetConst.SV_URL_AUTH, form).getProperty("key_hash");
    }

    /** Signs the started client in as the user, registered first if new. */
    private static void logIn(String username) throws Exception {
        Loopback.logIn(username, auth(username));
    }

    /** Sends a game packet to the relay; waits for the reply with the expected token, if one is named, and gives it. */
    private static PacketParser game(DatagramSocket socket, String token, String data, String expected) throws Exception {
        send(socket, NetConst.SV_PORT_GAME_SEND, token, data);
        return expected != null ? Loopback.receive(socket, expected) : null;
    }

    private static void send(DatagramSocket socket, int port, String token, String data) throws Exception {
        byte[] packet = (token + "$" + UtilHash.generateChecksum(data) + "#" + data).getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(NetConst.SV_HOST_ADDRESS), port));
    }

    /* ---------- the client ---------- */

    private static void closeGame() throws Exception {
        ClientStart.onFx(() -> {
            if (Game.getCurrentGame() != null) {
                UI.getTabGame().closeGame(false);
            }
            return null;
        });
    }

    /** The live, recent and saved games tabs of the rooms tab. */
    private static TabPane gamesTabs() {
        return ClientStart.all(UI.getTabRooms().getTabRoot(), TabPane.class).getFirst();
    }

    private static <T> List<T> entries(int tab, Class<T> type) {
        return ClientStart.all(((ScrollPane) gamesTabs().getTabs().get(tab).getContent()).getContent(), type);
    }

    private static Object click(Node node) {
        Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false,
                true, false, false, false, false, true, null));
        return null;
    }

    /** Checks on the FX thread, for at most 40 s. */
    private static boolean waitFor(Callable<Boolean> check) throws Exception {
        return ClientStart.waitFor(check, 40);
    }
}
