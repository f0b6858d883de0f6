/*
 * Receives packets from the rooms server and passes each one to a handler chosen by its data
 * token. Heartbeats update the ping and the online player count. Query responses add, remove and
 * update rooms in the open and live lists, and may arrive in ordered chunks that are buffered and
 * parsed once the final chunk arrives. "RS" starts the guest side of a game through a chain of
 * connections, each on its own thread. All UI changes are queued with Platform.runLater, and
 * lastUpdate is the counter sent back with each query.
 */
package open.batoru.networking;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import open.batoru.Main;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.rooms.Room;
import open.batoru.data.CardConst;
import open.batoru.data.CardDataImageSet;
import open.batoru.networking.connection.GameSendPlayerConnectAttempt;
import open.batoru.networking.connection.RoomGameSendDeckAttempt;
import open.batoru.networking.connection.RoomGuestGameAcceptAttempt;
import open.batoru.networking.connection.RoomQueryAttempt;
import open.batoru.networking.connection.RunnableConnection;
import open.batoru.networking.connection.TemporaryPacketRedirect;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;
import open.batoru.ui.UserAttentionNotifier;
import open.batoru.ui.rooms.LiveGameEntry;
import open.batoru.ui.rooms.OpenRoomEntry;
import open.batoru.ui.rooms.RoomListEntry;

/**
 * NetworkReceiver for processing packets pertaining to the
 * rooms and games counters.
 */
public class RoomsReceiver extends NetworkReceiver {

    /**
     * Functional interface used for modelling room packet processing operations.
     */
    @FunctionalInterface
    public interface RoomPacketProcessor {
        /**
         * Processes the data in the received packet.
         * @return true if data was okay, false otherwise.
         */
        boolean process(PacketParser pp);
    }

    /**
     * Maps a packet data token to its handler. initTokenProcessors fills it from the constructor,
     * and processPacket only reads it.
     */
    private final Map<String, RoomPacketProcessor> tokenProcessors;
    /**
     * The running query. While it is non-null, startQuery returns at once; stopQuery sets it back
     * to null.
     */
    private RoomQueryAttempt query;
    /**
     * Joined text of a chunked query response. It is null when no chunk sequence is open, is
     * recreated by chunk 1, and is set to null after the final chunk is parsed. The pre-send
     * callback also reads it, so the tab is not unlocked while chunks are pending.
     */
    private StringBuilder cacheChunkData;
    /**
     * Id of the last chunk appended in order. It is 0 between sequences, so the next chunk
     * accepted must be 1; a final "F" chunk resets it to 0.
     */
    private int currentChunkId;
    /**
     * Counter sent with each query, both when the query is created and in every pre-send update.
     * updateLastRecordId sets it from record ids and also from chunk ids.
     */
    private long lastUpdate;
    /**
     * Marks the live list as needing a re-sort. It is only read and written inside
     * Platform.runLater tasks, so always on the JavaFX thread; the record-id case sorts and clears
     * it.
     */
    private boolean shouldSortLiveGames;

    /**
     * @param socket for receiving and sending packets.
     */
    public RoomsReceiver(final DatagramSocket socket) {
        // The base receiver gets the shared socket and the rooms-send port constant.
        super(socket, NetConst.SV_PORT_ROOMS_SEND);
        tokenProcessors = new HashMap<>();
        // Must run after the map is created, because it writes into tokenProcessors.
        initTokenProcessors();
    }

    /**
     * Initiates query for live data.
     */
    public void startQuery() {
        // Only one query runs at a time; a second call while one is active does nothing.
        if (query != null) {
            return;
        }

        stopQuery();
        // The rooms tab stays locked until a record id ends a batch, or until the pre-send check
        // below finds there is nothing to wait for.
        UI.getTabRooms().setLock(true);

        try {
            // The query starts with the counter as it stands now; later sends get a fresh value
            // from the pre-send callback.
            query = new RoomQueryAttempt(getSocket(), lastUpdate);
            // Runs before each send. Nothing is updated until the public address and port are
            // known. The update then carries lastUpdate and, if the current game's fake receiver
            // is a SpecFakeGameReceiver (a spectated game), that room's id, otherwise 0.
            query.setOnRequestPreSend(() -> {
                if (getPublicAddress() == null || getPublicPort() == 0) {
                    return;
                }

                // The tab is unlocked when no chunks are buffered, the live list is locked, and
                // both lists are empty. With no rooms on the server this keeps the tab from
                // staying locked forever.
                if (cacheChunkData == null &&
                        UI.getTabRooms().getRoomListLive().isLocked() &&
                        UI.getTabRooms().getRoomListLive().getTotalEntries() == 0 &&
                        UI.getTabRooms().getRoomListOpen().getTotalEntries() == 0) {
                    Platform.runLater(() -> {
                        UI.getTabRooms().setLock(false);
                    });
                }

                // get update counter
                query.updateData(
                        lastUpdate,
                        Game.getCurrentGame() != null &&
                                Game.getCurrentGame().getFakeReceiver() instanceof SpecFakeGameReceiver ?
                                Game.getCurrentGame().getRoom().getRoomId() : 0
                );
            });
            // If creating the attempt throws UnknownHostException, the message is printed and
            // query stays null.
            query.send();
        } catch (final UnknownHostException ex) {
            System.err.println(ex.getMessage());
        }
    }

    /**
     * Ends query for live data.
     */
    public void stopQuery() {
        // The attempt is marked as having received a satisfying packet before the reference is
        // dropped. After that, startQuery may create a new query.
        if (query != null) {
            query.setReceivedPacketAsSatisfying();
            query = null;
        }
    }

    @Override
    public void end() {
        // The query is stopped before the base receiver is ended.
        stopQuery();
        super.end();
    }

    private void updateLastRecordId(final int recordId) {
        // Also called with chunk ids, so the printed value is not always a server record id.
        System.out.println(">>> updated: " + recordId);
        lastUpdate = recordId;
    }

    private void initTokenProcessors() {
        // "QX" carries room list data, "RS" signals a game start from the host, and "0X" is the
        // heartbeat.
        tokenProcessors.put("QX", this::onProcessRoomQueryResponse);
        tokenProcessors.put("RS", this::onProcessRoomGameStart);
        tokenProcessors.put("0X", this::onProcessHeartbeat);
    }

    @Override
    protected void processPacket(final PacketParser pp) {
        // Packets with no data arguments are dropped before lookup.
        if (pp.getDataArgsNum() < 1) {
            return;
        }

        // Tokens with no registered handler are ignored without logging.
        final RoomPacketProcessor processor = tokenProcessors.get(pp.getPacketDataToken());
        if (processor != null) {
            // Tokens starting with "0", such as the heartbeat, are not logged, so the console is
            // not flooded.
            if (!pp.getPacketDataToken().startsWith("0")) {
                System.out.println(">>> RECEIVED: " + pp.getPacketDataToken());
            }

            if (processor.process(pp)) {

            }
        }
    }

    private boolean onProcessHeartbeat(final PacketParser pp) {
        // Argument 0 is read as a millisecond time, and the ping is the current time minus it. For
        // example, 1000500 minus 1000420 gives 80, and the title shows "~80ms". A non-numeric
        // argument throws NumberFormatException out of processPacket.
        final long ping = System.currentTimeMillis() - Long.parseLong(pp.getDataArgument(0));
        final int onlinePlayersCount = Integer.parseInt(pp.getDataArgument(1));

        // The values are computed on the receiving thread; only the UI writes are queued for the
        // JavaFX thread.
        Platform.runLater(() -> {
            Main.updateWindowTitle("~" + ping + "ms");
            UI.getTabRooms().getControls().updateOnlinePlayersCount(onlinePlayersCount);
        });

        return true;
    }

    private boolean onProcessRoomQueryResponse(final PacketParser pp) {
        System.out.println(">>> QUERY: " + pp.getPacketData());

        // The whole packet data, token included, is parsed; the leading token part is used by the
        // record switch below.
        return parseRoomQueryData(pp.getPacketData());
    }

    /**
     * Parse room query data.
     */
    public boolean parseRoomQueryData(final String data) {
        // The limit of -1 keeps trailing empty strings, so each record keeps its field count even
        // when a field such as a description is empty. For example, "a||" splits into "a", "", "".
        final String[] splitData = data.split("\\|", -1);
        // A first element starting with "~" marks a chunk; anything else is a complete list of
        // records.
        if (!splitData[0].startsWith("~")) {
            // The index moves forward inside each case by that record's length, counting its
            // token.
            for (int i = 0; i < splitData.length; ) {
                // knowing what the token is, we know how many data arguments there are so we can
                // add the appropriate number
                switch (splitData[i]) {
                    // Open room record: token, id, host, description, flags, format id, starting
                    // player id, so 7 elements. If the open list lacks the room, it is removed
                    // from the live list, fetched or created through the coordinator, and added as
                    // an open entry; otherwise the existing entry is shown again.
                    case "C" -> {
                        final int roomId = Integer.parseInt(splitData[i + 1]);
                        final String hostUsername = UsernameData.updateAndGet(splitData[i + 2]);
                        final String description = splitData[i + 3];
                        final int roomFlags = Integer.parseInt(splitData[i + 4]);
                        final CardConst.PlayFormat playFormat = CardConst.PlayFormat.getPlayFormatById(Integer.parseInt(splitData[i + 5]));
                        final Room.StartingPlayer startingPlayer = Room.StartingPlayer.getStartingPlayerById(Integer.parseInt(splitData[i + 6]));

                        Platform.runLater(() -> {
                            // All list checks run on the JavaFX thread, so records applied in
                            // order see the effects of earlier records from the same packet.
                            if (!UI.getTabRooms().getRoomListOpen().containsEntry(roomId)) {
                                UI.getTabRooms().getRoomListLive().removeEntry(roomId);

                                final Room room = UI.getTabRooms().getRoomCoordinator().getRoomOrDefault(
                                        roomId,
                                        roomFlags,
                                        playFormat,
                                        startingPlayer,
                                        hostUsername
                                );

                                final OpenRoomEntry entry = new OpenRoomEntry(
                                        room,
                                        description
                                );
                                UI.getTabRooms().getRoomListOpen().addEntry(entry);

                                // The user is notified only for the first open room, and only when
                                // there is no current game or the current game has a fake
                                // receiver.
                                if (UI.getTabRooms().getRoomListOpen().getTotalEntries() == 1 &&
                                        (Game.getCurrentGame() == null || Game.getCurrentGame().getFakeReceiver() != null)) {
                                    UserAttentionNotifier.notifyUser(
                                            true,
                                            hostUsername,
                                            UI.getTabRooms()
                                    );
                                }
                            } else {
                                // An entry hidden earlier by an "H" record is made visible again.
                                UI.getTabRooms().getRoomListOpen().getEntry(roomId).show();
                            }
                        });

                        i += 7;
                    }
                    // Live game record: token, room id, game id, host, guest, flags, format id,
                    // starting player id, so 8 elements. It moves the room from the open list to
                    // the live list unless a live entry already exists.
                    case "S" -> {
                        final int roomId = Integer.parseInt(splitData[i + 1]);
                        final int gameId = Integer.parseInt(splitData[i + 2]);
                        final String usernameHost = UsernameData.updateAndGet(splitData[i + 3]);
                        final String usernameGuest = UsernameData.updateAndGet(splitData[i + 4]);
                        final int roomFlags = Integer.parseInt(splitData[i + 5]);
                        final CardConst.PlayFormat playFormat = CardConst.PlayFormat.getPlayFormatById(Integer.parseInt(splitData[i + 6]));
                        final Room.StartingPlayer startingPlayer = Room.StartingPlayer.getStartingPlayerById(Integer.parseInt(splitData[i + 7]));

                        Platform.runLater(() -> {
                            if (!UI.getTabRooms().getRoomListLive().containsEntry(roomId)) {
                                UI.getTabRooms().getRoomListOpen().removeEntry(roomId);

                                final Room room = UI.getTabRooms().getRoomCoordinator().getRoomOrDefault(
                                        roomId,
                                        roomFlags,
                                        playFormat,
                                        startingPlayer,
                                        usernameHost
                                );

                                room.setGameId(gameId);
                                // The guest name is set only here, after the room is fetched or
                                // created with the host name.
                                room.getPlayerData(Game.GamePlayerRole.GUEST).setPlayerName(usernameGuest);

                                final LiveGameEntry entry = new LiveGameEntry(
                                        room
                                );
                                UI.getTabRooms().getRoomListLive().addEntry(entry);

                                // The new entry is selected when it is the local player's current
                                // room and the local player is its host or guest.
                                if (Player.getCurrentRoom() != null &&
                                        Player.getCurrentRoom().getRoomId() == roomId &&
                                        (Player.getUsername().equals(usernameHost) || Player.getUsername().equals(usernameGuest))) {
                                    entry.select();
                                }

                                // A spectator-allowed game needs a re-sort only if some room in
                                // the coordinator does not allow spectators, so the order may
                                // change.
                                if (room.areSpectatorsAllowed() &&
                                        !shouldSortLiveGames && UI.getTabRooms().getRoomCoordinator().checkIfRoomExists(
                                        otherRoom -> !otherRoom.areSpectatorsAllowed()
                                )) {
                                    shouldSortLiveGames = true;
                                }
                            }
                        });

                        i += 8;
                    }
                    // Closed room record: token and id. The room is removed from both lists and
                    // from the coordinator.
                    case "A" -> {
                        final int roomId = Integer.parseInt(splitData[i + 1]);

                        Platform.runLater(() -> {
                            UI.getTabRooms().getRoomListLive().removeEntry(roomId);
                            UI.getTabRooms().getRoomListOpen().removeEntry(roomId);
                            UI.getTabRooms().getRoomCoordinator().removeRoom(roomId);
                        });

                        i += 2;
                    }
                    // Hidden room record: token and id. The open entry is hidden, not removed, so
                    // a later "C" record can show it again.
                    case "H" -> {
                        final int roomId = Integer.parseInt(splitData[i + 1]);

                        Platform.runLater(() -> {
                            final RoomListEntry entry = UI.getTabRooms().getRoomListOpen().getEntry(roomId);
                            if (entry != null) {
                                entry.hide();
                            }
                        });

                        i += 2;
                    }
                    // Turn record: token, room id, turn count, turn player role id. Unknown room
                    // ids are ignored.
                    case "T" -> {
                        final int roomId = Integer.parseInt(splitData[i + 1]);
                        final int turnCount = Integer.parseInt(splitData[i + 2]);
                        final int roleIdTurnPlayer = Integer.parseInt(splitData[i + 3]);

                        Platform.runLater(() -> {
                            final Room room = UI.getTabRooms().getRoomCoordinator().getRoom(roomId);
                            if (room != null) {
                                room.getTurnCountProperty().set(turnCount);
                                room.getTurnPlayerRoleIdProperty().set(roleIdTurnPlayer);
                            }
                        });

                        i += 4;
                    }
                    // Spectator record: token, room id, count. The re-sort flag is set even when
                    // the room is unknown.
                    case "P" -> {
                        final int roomId = Integer.parseInt(splitData[i + 1]);
                        final int count = Integer.parseInt(splitData[i + 2]);

                        Platform.runLater(() -> {
                            final Room room = UI.getTabRooms().getRoomCoordinator().getRoom(roomId);
                            if (room != null) {
                                room.getSpectatorCountProperty().set(count);
                            }

                            shouldSortLiveGames = true;
                        });

                        i += 3;
                    }
                    // Life cloth record: token, room id, player role id, count.
                    case "E" -> {
                        final int roomId = Integer.parseInt(splitData[i + 1]);
                        final Game.GamePlayerRole rolePlayer = Game.GamePlayerRole.getRoleById(Integer.parseInt(splitData[i + 2]));
                        final int count = Integer.parseInt(splitData[i + 3]);

                        Platform.runLater(() -> {
                            final Room room = UI.getTabRooms().getRoomCoordinator().getRoom(roomId);
                            if (room != null) {
                                room.getPlayerData(rolePlayer).getLifeClothCountProperty().set(count);
                            }
                        });

                        i += 4;
                    }
                    // Image records share one layout: token, room id, role id, compressed image
                    // set. The token is copied into ref so the JavaFX task can choose the left,
                    // center or right property. Decompression runs on the receiving thread.
                    case "RL", "R", "RR" -> {
                        final int roomId = Integer.parseInt(splitData[i + 1]);
                        final Game.GamePlayerRole rolePlayer = Game.GamePlayerRole.getRoleById(Integer.parseInt(splitData[i + 2]));
                        final String imageSet = CardDataImageSet.decompressImageSetData(splitData[i + 3]);
                        final String ref = splitData[i];

                        Platform.runLater(() -> {
                            final Room room = UI.getTabRooms().getRoomCoordinator().getRoom(roomId);
                            if (room != null) {
                                switch (ref) {
                                    case "RL" -> {
                                        room.getPlayerData(rolePlayer).getLRIGAssistLeftImageProperty().set(imageSet);
                                    }
                                    case "R" -> {
                                        room.getPlayerData(rolePlayer).getLRIGCenterImageProperty().set(imageSet);
                                    }
                                    case "RR" -> {
                                        room.getPlayerData(rolePlayer).getLRIGAssistRightImageProperty().set(imageSet);
                                    }
                                }
                            }
                        });

                        i += 4;
                    }
                    // Join record: token, room id, username. The name is added to the open-room
                    // controls only when it is the local player's current room.
                    case "GJ" -> {
                        final int roomId = Integer.parseInt(splitData[i + 1]);
                        final String username = UsernameData.updateAndGet(splitData[i + 2]);

                        Platform.runLater(() -> {
                            if (Player.getCurrentRoom() != null && Player.getCurrentRoom().getRoomId() == roomId) {
                                UI.getTabRooms().getControls().getControlsOpen().addPlayer(username);
                            }
                        });

                        i += 3;
                    }
                    // Leave record: the username is used as received, without going through
                    // UsernameData.
                    case "GL" -> {
                        final int roomId = Integer.parseInt(splitData[i + 1]);
                        final String username = splitData[i + 2];

                        Platform.runLater(() -> {
                            if (Player.getCurrentRoom() != null && Player.getCurrentRoom().getRoomId() == roomId) {
                                UI.getTabRooms().getControls().getControlsOpen().removePlayer(username);
                            }
                        });

                        i += 3;
                    }
                    // Any other element is read as the record id that ends a batch; a non-numeric
                    // one throws NumberFormatException. For example, "A|12|40" removes room 12 at
                    // index 0, moves to index 2, then stores 40 and unlocks the tab.
                    default -> {
                        final int recordId = Integer.parseInt(splitData[i]);
                        if (recordId != lastUpdate) {
                            updateLastRecordId(recordId);
                        }

                        // The sort and unlock are queued after the earlier record tasks, so they
                        // run once those list changes are applied.
                        Platform.runLater(() -> {
                            if (shouldSortLiveGames) {
                                UI.getTabRooms().sortLiveGames();
                                shouldSortLiveGames = false;
                            }

                            UI.getTabRooms().setLock(false);
                        });

                        i++;
                    }
                }
            }
        } else {
            // data received in chunks
            final String chunkToken = splitData[0].substring(1);
            // The chunk body is everything after the first "|". For example, "~2|C|5|..." gives
            // token "2" and body "C|5|...".
            final String chunkData = data.substring(data.indexOf("|") + 1);

            // Any token other than "F" is a numbered chunk, and the tab stays locked while chunks
            // are arriving.
            if (!chunkToken.equals("F")) {
                // this chunk is not the last one
                Platform.runLater(() -> {
                    UI.getTabRooms().setLock(true);
                });

                // A non-numeric chunk token throws NumberFormatException here.
                final int chunkId = Integer.parseInt(chunkToken);

                // check to make sure we are receiving the chunks in the correct order
                if (chunkId == currentChunkId + 1) {
                    // if we go here, we are receiving chunks in the correct order
                    currentChunkId++;

                    // Chunk 1 always starts a new buffer, so a partial sequence left from earlier
                    // is thrown away.
                    if (currentChunkId == 1) {
                        // if this is the first chunk, re-alloc chunk data storage
                        cacheChunkData = new StringBuilder();
                    }

                    // Bodies are joined with no separator added, so any "|" between records must
                    // already be inside the chunk text.
                    cacheChunkData.append(chunkData);

                    // The counter becomes the chunk id, so the next query update carries the
                    // number of the last chunk received in order.
                    updateLastRecordId(currentChunkId);
                }
            } else {
                // data received in chunks, and this chunk is the last one
                currentChunkId = 0;

                // when receiving last chunk, concat last chunk data
                // with previous chunks data, and parse the resulting data
                if (cacheChunkData == null) {
                    cacheChunkData = new StringBuilder();
                }
                cacheChunkData.append(chunkData);
                // A final chunk without a buffer started by chunk 1 starts its own. The joined text is parsed
                // again as a whole, as if it were one packet.
                parseRoomQueryData(cacheChunkData.toString());
                // The buffer is cleared after parsing; the joined text's own record id, handled by
                // the default case, sets the counter again.
                cacheChunkData = null;
            }
        }

        // Returns true even for chunks that were dropped as out of order.
        return true;
    }

    /**
     * Handles "RS", where argument 0 is the host's username. A start is accepted only when the
     * local player is in a room whose open entry lists that host. The returned value is ignored by
     * processPacket.
     */
    private boolean onProcessRoomGameStart(final PacketParser pp) {
        final Room currentRoom = Player.getCurrentRoom();
        if (currentRoom == null) {
            return true;
        }

        final String usernameOP = pp.getDataArgument(0);

        final RoomListEntry entry = UI.getTabRooms().getRoomListOpen().getEntry(currentRoom.getRoomId());
        if (entry != null && entry.getRoom().getPlayerData(Game.GamePlayerRole.HOST).getPlayerName().equals(usernameOP)) {
            // Closing the old game is queued first. startGame is queued from inside that task, so
            // it runs after closeGame returns and after any tasks queued before it.
            Platform.runLater(() -> {
                // close current game (if any)
                UI.getTabGame().closeGame(false);

                // after the game has closed, start game
                Platform.runLater(() -> {
                    startGame(usernameOP, entry);
                });
            });

            return true;
        }

        return false;
    }

    private void startGame(
            final String usernameOP,
            final RoomListEntry entry
    ) {
        // Checked again because the player may have left the room between the "RS" packet and this
        // queued task.
        final Room currentRoom = Player.getCurrentRoom();
        if (currentRoom == null) {
            return;
        }

        // The game tab is prepared with the local player and the host before any connection is
        // made.
        UI.getTabGame().prepareNewGame(Player.getUsername(), usernameOP);
        UI.getTabGame().getFieldSceneOverlay().showGameMessage(LanguageParser.getString("UI_GAME_MESSAGE_CONNECT_WAIT_SERVER"));

        // RS encountered, start game
        // ask server to start game
        final RunnableConnection connectionStartGame = new RunnableConnection(
                () -> new RoomGuestGameAcceptAttempt(currentRoom.getRoomId()),
                (socketReceiver, ppStart, status) -> {
                    // game join request accept response received
                    if (status != RunnableConnection.ResponseStatus.SUCCESS) {
                        // Only a timeout shows an alert; any other failure closes the game without
                        // a message.
                        if (status == RunnableConnection.ResponseStatus.TIMEOUT) {
                            new Alert(
                                    Alert.AlertType.ERROR,
                                    LanguageParser.getString("UI_ALERT_CONNECT_TIMEOUT"),
                                    new ButtonType[]{}
                            ).showAndWait();
                        }

                        // error joining game
                        UI.getTabGame().closeGame();
                        return;
                    }

                    // successfully joined game
                    entry.hide();

                    // now ask server to send deck
                    UI.getTabGame().getFieldSceneOverlay().showGameMessage(LanguageParser.getString("UI_GAME_MESSAGE_CONNECT_DECK"));

                    try {
                        // One attempt object is built from the current deck and reused, so each
                        // later chunk is sent through the same instance.
                        final RoomGameSendDeckAttempt attemptDeck = new RoomGameSendDeckAttempt(Main.getSettings().getCurrentDeck());
                        final RunnableConnection connectionDeck = new RunnableConnection(
                                () -> attemptDeck,
                                (socketReceiverDeck, ppDeck, statusDeck) -> {
                                    // check if there is another deck packet chunk to send
                                    if (statusDeck != RunnableConnection.ResponseStatus.SUCCESS) {
                                        if (statusDeck == RunnableConnection.ResponseStatus.TIMEOUT) {
                                            new Alert(
                                                    Alert.AlertType.ERROR,
                                                    LanguageParser.getString("UI_ALERT_CONNECT_TIMEOUT"),
                                                    new ButtonType[]{}
                                            ).showAndWait();
                                        } else {
                                            new Alert(
                                                    Alert.AlertType.ERROR,
                                                    LanguageParser.getString("UI_ALERT_CONNECT_DECK"),
                                                    new ButtonType[]{}
                                            ).showAndWait();
                                        }

                                        // the server did not get the deck
                                        UI.getTabGame().closeGame();
                                        entry.show();
                                        return;
                                    }

                                    // Each successful reply advances the attempt. While
                                    // prepareNextChunk returns true the next chunk is sent, and
                                    // this callback runs again for its reply.
                                    if (attemptDeck.prepareNextChunk()) {
                                        // there is another packet deck chunk to send
                                        attemptDeck.send();
                                    } else {
                                        // deck sent successfully
                                        // allow deckbuilding
                                        UI.getTabDeck().getDeckBuilder().setDeckBuildingEnabled(true);
                                        // Deck building is turned back on once the whole deck has
                                        // been sent.
                                        UI.getTabGame().getFieldSceneOverlay().showGameMessage(LanguageParser.getString("UI_GAME_MESSAGE_CONNECT_WAIT_OPPONENT"));

                                        // no more packet to send, wait for server to confirm that
                                        // opponent sent the deck
                                        // set temporary redirect to handle that
                                        // note that we are eavesdropping on the rooms socket
                                        final TemporaryPacketRedirect tempRedirectDeckOP = new TemporaryPacketRedirect(
                                                Player.getNetworkFrame().getRoomsReceiver(),
                                                "SET",
                                                (ppDeckOP, statusDeckOP) -> {
                                                    // Runs when a "SET" packet reaches the rooms
                                                    // receiver while the redirect is active, or when it
                                                    // fails or times out. A timeout and other failures
                                                    // show different alerts.
                                                    if (statusDeckOP != TemporaryPacketRedirect.RedirectResponseStatus.SUCCESS) {
                                                        if (statusDeckOP == TemporaryPacketRedirect.RedirectResponseStatus.TIMEOUT) {
                                                            new Alert(
                                                                    Alert.AlertType.ERROR,
                                                                    LanguageParser.getString("UI_ALERT_CONNECT_TIMEOUT_OPPONENT"),
                                                                    new ButtonType[]{}
                                                            ).showAndWait();
                                                        } else {
                                                            new Alert(
                                                                    Alert.AlertType.ERROR,
                                                                    LanguageParser.getString("UI_ALERT_CONNECT_OPPONENT"),
                                                                    new ButtonType[]{}
                                                            ).showAndWait();
                                                        }

                                                        // the server did not set the opponent's deck
                                                        UI.getTabGame().closeGame();
                                                        entry.show();
                                                        return;
                                                    }

                                                    // If a game already exists, a repeated "SET" is
                                                    // ignored, so only one Game is created.
                                                    if (Game.getCurrentGame() != null) {
                                                        return;
                                                    }

                                                    // OP deck sent, start game at provided port offset
                                                    UI.getTabGame().getFieldSceneOverlay().showGameMessage(LanguageParser.getString("UI_GAME_MESSAGE_CONNECT_SETUP"));

                                                    // Argument 0 is the port offset for the game
                                                    // connection, and argument 1 is the game id.
                                                    final int portOffset = Integer.parseInt(ppDeckOP.getDataArgument(0));
                                                    final int gameId = Integer.parseInt(ppDeckOP.getDataArgument(1));

                                                    // The game is created with the GUEST role and uses
                                                    // the room of the list entry.
                                                    final Game game = new Game(portOffset, gameId, Game.GamePlayerRole.GUEST, entry.getRoom());
                                                    Game.setCurrentGame(game);

                                                    // The game id is added to the game tab's title; for
                                                    // example, id 57 adds " [#57]".
                                                    UI.setTabInfo(UI.getTabGame(), UI.getTabInfo(UI.getTabGame()) + " [#" + gameId + "]");

                                                    // A new connection attempt is made at the given port
                                                    // offset. Its socket is later passed to the
                                                    // GameReceiver.
                                                    final RunnableConnection connectionGame = new RunnableConnection(
                                                            () -> new GameSendPlayerConnectAttempt(portOffset),
                                                            (socketReceiverGame, ppGame, statusGame) -> {
                                                                if (statusGame != RunnableConnection.ResponseStatus.SUCCESS) {
                                                                    if (statusGame == RunnableConnection.ResponseStatus.TIMEOUT) {
                                                                        new Alert(
                                                                                Alert.AlertType.ERROR,
                                                                                LanguageParser.getString("UI_ALERT_CONNECT_TIMEOUT"),
                                                                                new ButtonType[]{}
                                                                        ).showAndWait();
                                                                    } else {
                                                                        new Alert(
                                                                                Alert.AlertType.ERROR,
                                                                                LanguageParser.getString("UI_ALERT_CONNECT_START_GAME"),
                                                                                new ButtonType[]{}
                                                                        ).showAndWait();
                                                                    }

                                                                    // the game server could not be opened
                                                                    UI.getTabGame().closeGame();
                                                                    entry.show();
                                                                    return;
                                                                }

                                                                // Setup continues only while the game is still
                                                                // CONNECTING, so a repeated success reply does not
                                                                // run setup twice.
                                                                if (Game.getCurrentGame().getGameState() != Game.GameState.CONNECTING) {
                                                                    return;
                                                                }

                                                                // successfully connected to game
                                                                Game.getCurrentGame().setGameState(Game.GameState.GAME_SETUP);

                                                                // remove room from list
                                                                UI.getTabRooms().getRoomListOpen().removeEntry(currentRoom.getRoomId());

                                                                // create and set a fresh live game entry element
                                                                game.getRoom().getPlayerData(Game.GamePlayerRole.HOST).setPlayerName(usernameOP);
                                                                // The host name comes from the "RS" packet, and the
                                                                // guest name is the local player's username.
                                                                game.getRoom().getPlayerData(Game.GamePlayerRole.GUEST).setPlayerName(Player.getUsername());
                                                                final LiveGameEntry gameEntry = new LiveGameEntry(
                                                                        game.getRoom()
                                                                );
                                                                UI.getTabRooms().getRoomListLive().addEntry(gameEntry);
                                                                // The new live entry is selected because it is the
                                                                // local player's own game.
                                                                gameEntry.select();

                                                                // setup game
                                                                UI.getTabGame().initNewGame();

                                                                // create and start a new game receiver
                                                                Player.getNetworkFrame().startGameReceiver(new GameReceiver(
                                                                        socketReceiverGame,
                                                                        portOffset
                                                                ));

                                                                // setup initial game state on the server and
                                                                // here on the client side
                                                                Game.getCurrentGame().initStartActions();
                                                            }
                                                    );

                                                    // The game connection runs on its own thread.
                                                    new Thread(connectionGame).start();
                                                }
                                        );
                                        // The redirect is only activated after the deck is fully
                                        // sent, so an earlier "SET" is not caught by it.
                                        tempRedirectDeckOP.activate();
                                    }
                                }
                        );

                        // The deck transfer runs on its own thread; the accept connection below
                        // starts the chain.
                        new Thread(connectionDeck).start();
                    } catch (final SocketException | UnknownHostException ex) {
                        // If the deck attempt cannot be created, the error is logged, the game
                        // closes and the hidden entry is shown again.
                        System.err.println(ex.getMessage());
                        UI.getTabGame().closeGame();
                        entry.show();
                    }
                }
        );

        // run the connection on a separate thread
        new Thread(connectionStartGame).start();
    }
}
