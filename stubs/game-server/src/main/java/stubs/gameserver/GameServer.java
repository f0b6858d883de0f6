package stubs.gameserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import open.batoru.networking.NetConst;
import open.batoru.networking.PacketParser;
import open.batoru.networking.UtilHash;

/**
 * A stand-in for the game server (not part of the product). It answers on this machine the part of
 * the client's protocol that signing in and the rooms use: STUN binding requests, the gateway
 * (login, logout) and the rooms port (heartbeats, query, create, abandon, join, leave, start,
 * deck upload, SET), plus the web services in {@link Web}. Its address is the client's own setting
 * (NetConst): {@code -Dbatoru.server.host=127.0.0.1 -Dbatoru.server.url=http://127.0.0.1:8080}.
 * The game port and its relay are started by {@link #startGame}.
 */
public final class GameServer {

    private static final int STUN_PORT = 3478;
    /** A reply longer than the client's buffer is cut and fails its checksum. */
    private static final int MAX_REPLY_DATA = NetConst.PACKET_MAX_BUFFER_SIZE - "QX$#".length() - 32;

    /** Key hash to username, from the web sign-in. */
    final Map<String, String> keys = new HashMap<>();
    /** Username to the rooms socket of the client, from the UDP login. */
    final Map<String, SocketAddress> online = new HashMap<>();
    /** The rooms record log; a query gets the records after its counter. */
    private final List<String> records = new ArrayList<>();
    private final Map<Integer, Room> rooms = new LinkedHashMap<>();
    /** Username to the room id the user spectates (the query's last field), for the spectator counts. */
    private final Map<String, Integer> spectating = new HashMap<>();
    private int lastRoomId, lastGameId;
    private final DatagramSocket stun, gateway, lobby;
    private final Timer timer = new Timer(true);

    /** An open room; after SET it stands for the game until startGame runs it. */
    private static final class Room {
        final int id;
        final String host, description, rules, version;
        String guest;
        boolean isStarting, isGuestAccepted;
        int gameId;
        final Map<String, StringBuilder> decks = new HashMap<>();
        final Map<String, String> deckChunks = new HashMap<>();

        Room(int id, String host, String description, String rules, String version) {
            this.id = id;
            this.host = host;
            this.description = description;
            this.rules = rules;
            this.version = version;
        }
    }

    public GameServer(InetAddress address) throws IOException {
        stun = new DatagramSocket(new InetSocketAddress(address, STUN_PORT));
        gateway = new DatagramSocket(new InetSocketAddress(address, NetConst.SV_PORT_GATEWAY_SEND));
        lobby = new DatagramSocket(new InetSocketAddress(address, NetConst.SV_PORT_ROOMS_SEND));
        for (DatagramSocket socket : List.of(stun, gateway, lobby)) {
            Thread thread = new Thread(() -> serve(socket), "stand-in-" + socket.getLocalPort());
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** Arguments: the data folder (accounts, downloads, recent games), default "data". */
    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer(InetAddress.getByName(NetConst.SV_HOST_ADDRESS));
        Web.start(server, Path.of(args.length > 0 ? args[0] : "data"));
        System.out.println("Game server stand-in on " + NetConst.SV_HOST_ADDRESS + " and " + NetConst.SV_HOST_URL);
        Thread.currentThread().join();
    }

    public void close() {
        stun.close();
        gateway.close();
        lobby.close();
        timer.cancel();
    }

    private void serve(DatagramSocket socket) {
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(new byte[NetConst.PACKET_MAX_BUFFER_SIZE], NetConst.PACKET_MAX_BUFFER_SIZE);
                socket.receive(packet);
                if (socket == stun) {
                    answerStun(packet);
                    continue;
                }
                PacketParser pp = new PacketParser(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                if (!pp.isChecksumCorrect()) {
                    continue;
                }
                String reply = socket == gateway ? onGateway(pp, packet.getSocketAddress()) : onRooms(pp, packet.getSocketAddress());
                if (reply != null) {
                    send(socket, packet.getSocketAddress(), pp.getPacketDataToken() + "X", reply);
                }
            } catch (IOException | RuntimeException ex) {
                if (!socket.isClosed()) {
                    System.err.println(ex);
                }
            }
        }
    }

    /** A binding success answer with the MAPPED-ADDRESS of the sender, the only attribute the client reads. */
    private void answerStun(DatagramPacket request) throws IOException {
        if (request.getLength() < 20 || request.getData()[1] != 1) {
            return;
        }
        ByteBuffer answer = ByteBuffer.allocate(32)
                .putShort((short) 0x0101).putShort((short) 12).put(request.getData(), 4, 16)
                .putShort((short) 0x0001).putShort((short) 8).put((byte) 0).put((byte) 1)
                .putShort((short) request.getPort()).put(request.getAddress().getAddress());
        stun.send(new DatagramPacket(answer.array(), 32, request.getSocketAddress()));
    }

    private void send(DatagramSocket socket, SocketAddress to, String token, String data) {
        byte[] buffer = (token + "$" + UtilHash.generateChecksum(data) + "#" + data).getBytes(StandardCharsets.UTF_8);
        try {
            socket.send(new DatagramPacket(buffer, buffer.length, to));
        } catch (IOException ex) {
            System.err.println(ex);
        }
    }

    private void push(String username, String token, String data) {
        SocketAddress to = online.get(username);
        if (to != null) {
            send(lobby, to, token, data);
        }
    }

    /** A push the client may not be listening for yet: sent 5 times, a second apart. */
    private void pushRepeated(String username, String token, String data) {
        for (int i = 0; i < 5; i++) {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (GameServer.this) {
                        push(username, token, data);
                    }
                }
            }, i * 1000L);
        }
    }

    /** Login (username|keyHash|version|ip|port) and logout (username|keyHash); only login is answered. */
    private synchronized String onGateway(PacketParser pp, SocketAddress from) {
        String username = pp.getDataArgument(0);
        if (!username.equals(keys.get(pp.getDataArgument(1)))) {
            return pp.getPacketDataToken().equals(NetConst.PACKET_TOKEN_LOGIN) ? NetConst.RESPONSE_CODE_INVALID_LOGIN : null;
        }
        if (pp.getPacketDataToken().equals(NetConst.PACKET_TOKEN_LOGIN)) {
            online.put(username, from);
            // still in a game: portOffset|gameId|its S record|counter 0, and the client reconnects
            Room playing = rooms.values().stream().filter(r -> r.gameId != 0 && (r.host.equals(username) || username.equals(r.guest))).findFirst().orElse(null);
            return playing == null ? NetConst.RESPONSE_CODE_SUCCESS : "0|" + playing.gameId + "|" + live(playing) + "|0";
        }
        if (pp.getPacketDataToken().equals(NetConst.PACKET_TOKEN_LOGOUT)) {
            keys.remove(pp.getDataArgument(1));
            online.remove(username);
            spectate(username, 0);
            for (Room room : List.copyOf(rooms.values())) {
                if (room.gameId != 0) {
                    continue; // a game goes on without the player, who may sign in again and reconnect
                } else if (room.host.equals(username)) {
                    abandon(room);
                } else if (username.equals(room.guest)) {
                    leave(room);
                }
            }
        }
        return null;
    }

    /**
     * The heartbeat "0" carries keyHash first, every other request username|keyHash. A stranger
     * gets no heartbeat or query answer (the client would fail to parse a response code there).
     */
    private synchronized String onRooms(PacketParser pp, SocketAddress from) {
        String token = pp.getPacketDataToken();
        boolean isHeartbeat = token.equals("0");
        String username = isHeartbeat ? keys.get(pp.getDataArgument(0)) : pp.getDataArgument(0);
        if (username == null || !online.containsKey(username) || !isHeartbeat && !username.equals(keys.get(pp.getDataArgument(1)))) {
            return isHeartbeat || token.equals("Q") ? null : NetConst.RESPONSE_CODE_INVALID_LOGIN;
        }
        Room room = switch (token) {
            case "GJ", "GL", "GRS" -> rooms.get(parseInt(pp.getDataArgument(token.equals("GJ") ? 3 : 2)));
            default -> rooms.values().stream().filter(r -> r.host.equals(username) || username.equals(r.guest)).findFirst().orElse(null);
        };
        switch (token) {
            case "0" -> {
                return pp.getDataArgument(1) + "|" + online.size();
            }
            case "Q" -> {
                spectate(username, parseInt(pp.getDataArgument(3)));
                return query(parseInt(pp.getDataArgument(2)));
            }
            case "RC" -> {
                if (room == null) {
                    room = new Room(++lastRoomId, username, pp.getDataArgument(3),
                            pp.getDataArgument(4) + "|" + pp.getDataArgument(5) + "|" + pp.getDataArgument(6), pp.getDataArgument(2));
                    rooms.put(room.id, room);
                    records.add("C|" + room.id + "|" + username + "|" + room.description + "|" + room.rules);
                }
                return room.host.equals(username) ? String.valueOf(room.id) : NetConst.RESPONSE_CODE_CORRUPTED_DATA;
            }
            case "RA" -> {
                if (room != null && room.host.equals(username)) {
                    abandon(room);
                }
                return NetConst.RESPONSE_CODE_SUCCESS;
            }
            case "GJ" -> {
                if (room == null || room.gameId != 0 || room.host.equals(username) || room.guest != null && !room.guest.equals(username)) {
                    return NetConst.RESPONSE_CODE_CORRUPTED_DATA;
                }
                if (room.guest == null) {
                    room.guest = username;
                    records.add("GJ|" + room.id + "|" + username);
                }
                return NetConst.RESPONSE_CODE_SUCCESS;
            }
            case "GL" -> {
                if (room != null && username.equals(room.guest)) {
                    leave(room);
                }
                return NetConst.RESPONSE_CODE_SUCCESS;
            }
            case "RS" -> {
                if (room == null || !room.host.equals(username) || !pp.getDataArgument(3).equals(room.guest) || !online.containsKey(room.guest)) {
                    return NetConst.RESPONSE_CODE_CORRUPTED_DATA;
                }
                // a resent RS must not start the guest twice
                if (!room.isStarting) {
                    room.isStarting = true;
                    push(room.guest, "RS", username);
                }
                return NetConst.RESPONSE_CODE_SUCCESS;
            }
            case "GRS" -> {
                if (room == null || !room.isStarting || !username.equals(room.guest)) {
                    return NetConst.RESPONSE_CODE_CORRUPTED_DATA;
                }
                if (!room.isGuestAccepted) {
                    room.isGuestAccepted = true;
                    // the host listens for it only once its own start is answered
                    pushRepeated(room.host, "GRS", NetConst.RESPONSE_CODE_SUCCESS);
                }
                return NetConst.RESPONSE_CODE_SUCCESS;
            }
            case "DK" -> {
                if (room == null || !room.isGuestAccepted) {
                    return NetConst.RESPONSE_CODE_CORRUPTED_DATA;
                }
                receiveDeckChunk(room, username, pp);
                return NetConst.RESPONSE_CODE_SUCCESS;
            }
            default -> {
                return null;
            }
        }
    }

    /** The records after the counter (all of them for 0 or an unknown counter) that fit one packet, then the new counter. */
    private String query(int lastUpdate) {
        int next = lastUpdate <= records.size() ? lastUpdate : 0;
        StringBuilder data = new StringBuilder();
        while (next < records.size() && (data + records.get(next) + "|" + (next + 1)).getBytes(StandardCharsets.UTF_8).length <= MAX_REPLY_DATA) {
            data.append(records.get(next++)).append('|');
        }
        return data.toString() + next;
    }

    /** A spectator count record (P) for the room the user stops and the one the user starts spectating. */
    private void spectate(String username, int roomId) {
        Integer previous = roomId == 0 ? spectating.remove(username) : spectating.put(username, roomId);
        if (previous == null || previous != roomId) {
            for (int id : previous == null ? List.of(roomId) : List.of(previous, roomId)) {
                if (id != 0) {
                    records.add("P|" + id + "|" + spectating.values().stream().filter(r -> r == id).count());
                }
            }
        }
    }

    private static String live(Room room) {
        return "S|" + room.id + "|" + room.gameId + "|" + room.host + "|" + room.guest + "|" + room.rules;
    }

    private void abandon(Room room) {
        rooms.remove(room.id);
        records.add("A|" + room.id);
    }

    private void leave(Room room) {
        records.add("GL|" + room.id + "|" + room.guest);
        room.guest = null;
        room.isStarting = room.isGuestAccepted = false;
    }

    /**
     * The first send is username|keyHash|ip|port, then username|keyHash|~1|chunk ... ~F|chunk; the
     * chunks joined are Deck.exportAsCompressedData(). A resent chunk is kept once.
     */
    private void receiveDeckChunk(Room room, String username, PacketParser pp) {
        String chunkId = pp.getDataArgument(2);
        if (!chunkId.startsWith("~") || chunkId.equals(room.deckChunks.get(username))) {
            return;
        }
        if (chunkId.equals("~1") || !room.decks.containsKey(username)) {
            room.decks.put(username, new StringBuilder());
        }
        room.decks.get(username).append(pp.getPacketData().split("\\|", 4)[3]);
        room.deckChunks.put(username, chunkId);
        if (room.gameId == 0 && "~F".equals(room.deckChunks.get(room.host)) && "~F".equals(room.deckChunks.get(room.guest))) {
            startGame(room);
        }
    }

    /**
     * Both decks are in: the game gets an id and port offset 0, the others see it as a live game,
     * and both players get SET, resent every second for a few seconds (a SET that comes before the
     * client listens for it is dropped there). The game itself runs on the game port
     * (NetConst.SV_PORT_GAME_SEND + offset 0) in {@link GameRelay}, from room.decks; it is listed
     * as live once both players are connected there (a host that sees it live before its SET
     * has no current room any more).
     */
    private void startGame(Room room) {
        room.gameId = ++lastGameId;
        try {
            GameRelay.on(lobby.getLocalAddress()).start(room.gameId, room.host, room.decks.get(room.host).toString(), room.guest, room.decks.get(room.guest).toString(),
                    room.version, parseInt(room.rules.split("\\|")[1]), () -> {
                synchronized (GameServer.this) {
                    records.add(live(room));
                }
            }, record -> timer.schedule(new TimerTask() {
                // the relay's T|turn|turnPlayer, or A at the game's end; in order, and not under the relay's lock
                @Override
                public void run() {
                    synchronized (GameServer.this) {
                        if (record.equals("A")) {
                            abandon(room);
                        } else {
                            records.add(record.replaceFirst("\\|", "|" + room.id + "|"));
                        }
                    }
                }
            }, 0));
        } catch (IOException ex) {
            System.err.println(ex);
        }
        String data = "0|" + room.gameId;
        pushRepeated(room.host, "SET", data);
        pushRepeated(room.guest, "SET", data);
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
