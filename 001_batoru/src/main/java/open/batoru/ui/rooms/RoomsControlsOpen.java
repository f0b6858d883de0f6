/*
 * Drives the panel shown while the player has an open room: an abandon button and a scrolling list
 * of joined players, with an animated waiting placeholder whenever the list holds no player.
 * addPlayer and removePlayer keep the placeholder and its animation in step with the entries.
 * Abandoning sends a RoomAbandonAttempt and, on success, removes the room from the open list and
 * the coordinator and clears Player's current room. Starting a game chains asynchronous steps: a
 * start request, the opponent's GRS packet, sending the deck in chunks, the opponent's SET packet,
 * then connecting to the game port; any failure closes the game tab, re-enables the list controls
 * and shows the room entry again once it was hidden.
 */
package open.batoru.ui.rooms;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;

import open.batoru.Main;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.rooms.Room;
import open.batoru.networking.GameReceiver;
import open.batoru.networking.connection.GameSendPlayerConnectAttempt;
import open.batoru.networking.connection.RoomAbandonAttempt;
import open.batoru.networking.connection.RoomGameSendDeckAttempt;
import open.batoru.networking.connection.RoomGameStartAttempt;
import open.batoru.networking.connection.RunnableConnection;
import open.batoru.networking.connection.TemporaryPacketRedirect;
import open.batoru.networking.service.UpdateProcedureService;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.ThinkingText;
import open.batoru.ui.UI;
import open.batoru.ui.UserAttentionNotifier;
import open.batoru.ui.deck.DeckCompatibilityService;

public class RoomsControlsOpen extends VBox {

    /**
     * Holds either the waiting placeholder alone or one OpenRoomPlayerEntry per joined username.
     */
    private final VBox listPlayers;
    private final Button buttonAbandon;
    /**
     * Placeholder text whose animation runs only while it is shown; startTextAnimation and
     * stopTextAnimation are called from this class and from RoomsControlsCreate after a room is
     * created.
     */
    private final ThinkingText textWaiting;

    public RoomsControlsOpen() {
        setSpacing(10);

        listPlayers = new VBox();

        buttonAbandon = new Button(LanguageParser.getString("UI_ROOM_ABANDON_BUTTON"));
        buttonAbandon.setPrefHeight(25);
        buttonAbandon.prefWidthProperty().bind(widthProperty());
        buttonAbandon.setOnAction(e -> onActionRoomAbandon());

        listPlayers.setPadding(new Insets(5));
        listPlayers.setAlignment(Pos.CENTER_LEFT);
        listPlayers.setSpacing(5);

        ScrollPane scrollPlayers = new ScrollPane(listPlayers);
        scrollPlayers.setFitToWidth(true);
        // The minimum height keeps the player area visible even when the list holds only the
        // placeholder.
        scrollPlayers.setMinHeight(145);
        scrollPlayers.getStyleClass().add("ui_rooms_panel");

        textWaiting = new ThinkingText(LanguageParser.getString("UI_ROOM_WAIT_PLAYERS"));
        textWaiting.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontPosture.ITALIC, 12));
        listPlayers.getChildren().add(textWaiting);

        getChildren().addAll(buttonAbandon, scrollPlayers);
    }

    public void addPlayer(String username) {
        // A username already listed is ignored, so repeated join notices never add duplicate
        // entries or notify the user again.
        if(listPlayers.getChildren().stream().anyMatch(node -> (node instanceof OpenRoomPlayerEntry entry) && entry.getUsername().equals(username))) {
            return;
        }
        // With one child the list holds either the placeholder or a single player entry; in the
        // second case removing textWaiting changes nothing, and the new entry is still appended.
        if(listPlayers.getChildren().size() == 1) {
            // Placeholder text is only present when the room has no guest, and is removed at this point
            stopTextAnimation();
            listPlayers.getChildren().remove(textWaiting);
        }
        listPlayers.getChildren().add(new OpenRoomPlayerEntry(this, username));
        // The user is notified for each newly added player, pointing at the rooms tab.
        UserAttentionNotifier.notifyUser(true, username, UI.getTabRooms());
    }

    public void removePlayer(String username) {
        // removeIf reports whether anything was removed, so an unknown username leaves the list
        // and the animation untouched.
        if(listPlayers.getChildren().removeIf(node -> (node instanceof OpenRoomPlayerEntry entry) && entry.getUsername().equals(username))) {
            // Restoring the placeholder only when the list is empty keeps it from appearing beside
            // remaining player entries.
            if (listPlayers.getChildren().isEmpty()) {
                listPlayers.getChildren().add(textWaiting);
                startTextAnimation();
            }
        }
    }

    /**
     * Unlike removePlayer, this restores the placeholder without restarting its animation; a
     * caller that wants it animated must call startTextAnimation.
     */
    public void clearPlayers() {
        listPlayers.getChildren().clear();
        listPlayers.getChildren().add(textWaiting);
    }

    public void stopTextAnimation() {
        textWaiting.stopAnimation();
    }

    public void startTextAnimation() {
        textWaiting.playAnimation();
    }

    private void onActionRoomAbandon() {
        // Without a current room there is nothing to abandon, so no request is sent and the button
        // stays enabled.
        if(Player.getCurrentRoom() == null) {
            return;
        }
        // Disabling the button first stops repeated abandon requests while one is pending; both
        // the failure and the success path enable it again.
        buttonAbandon.setDisable(true);
        RunnableConnection connection = new RunnableConnection(
                RoomAbandonAttempt::new,
                (socketReceiver, pp, status) -> {
                    if(status != RunnableConnection.ResponseStatus.SUCCESS) {
                        if(status == RunnableConnection.ResponseStatus.TIMEOUT) {
                            new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_CONNECT_TIMEOUT_RETRY")).showAndWait();
                        }
                        buttonAbandon.setDisable(false);
                        return;
                    }
                    // The room is read again when the reply arrives, and its id drives removal
                    // from both the open list and the coordinator before the current room is
                    // cleared.
                    Room currentRoom = Player.getCurrentRoom();
                    UI.getTabRooms().getRoomListOpen().removeEntry(currentRoom.getRoomId());
                    UI.getTabRooms().getRoomCoordinator().removeRoom(currentRoom.getRoomId());
                    Player.setCurrentRoom(null);
                    stopTextAnimation();
                    // Switching the controls off ends the open-room state, after the placeholder
                    // animation has been stopped so it does not keep running while hidden.
                    UI.getTabRooms().getControls().toggleRoomControls(false);
                    buttonAbandon.setDisable(false);
                }
        );
        new Thread(connection).start();
    }

    public void onActionRoomGameStart(String usernameOP) {
        Room room = Player.getCurrentRoom();
        // Without a current room there are no room flags or format to check against, so nothing
        // starts.
        if(room == null) return;

        // Verifies that the deck is compatible with the bound room flags
        DeckCompatibilityService service = new DeckCompatibilityService();
        // Unlike room creation, the check uses the flags and play format stored on the room
        // itself, so the deck must still fit the room as it was created.
        Optional<String> message = service.getCompatibilityMessage(Main.getSettings().getCurrentDeck(),
                room.areUnreleasedCardsAllowed(), room.areRestrictedCardsAllowed(), room.getPlayFormat());
        if(message.isPresent()) {
            new Alert(Alert.AlertType.WARNING, message.get()).showAndWait();
            return;
        }

        // First, stops any active game if there's one, then continue
        Platform.runLater(() -> {
            // Passing false to closeGame selects its variant for clearing a previous game before a
            // new one starts; posting startGame from inside this runnable puts it behind any
            // runnables closeGame itself posts to the FX queue.
            UI.getTabGame().closeGame(false);
            Platform.runLater(() -> startGame(usernameOP));
        });
    }

    // Runs through the steps that lead to starting a game:
    // - Sending a connection attempt to the server
    // - Waiting for the room opponent's GRS packet
    // - Sending player deck and then waiting for the opponent's
    // - Starting the game
    private void startGame(String usernameOP) {
        // Both the abandon button and the player list are disabled for the whole procedure; each
        // failure path below enables them again, while the success path leaves them disabled here.
        setListControlsEnabled(false);
        // Connection attempt to the server
        RunnableConnection connection = new RunnableConnection(
                () -> new RoomGameStartAttempt(usernameOP),
                // Subprocess handling the received response
                (socketReceiver, pp, status) -> {
                    // A timeout gets a retry alert; other failures only re-enable the controls,
                    // apart from the version-mismatch dialog below.
                    if(status != RunnableConnection.ResponseStatus.SUCCESS) {
                        if(status == RunnableConnection.ResponseStatus.TIMEOUT) {
                            new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_CONNECT_TIMEOUT_RETRY")).showAndWait();
                        }
                        setListControlsEnabled(true);
                        // Special case where the server's version mismatches with the client's version
                        if(pp != null && pp.getPacketData().equals("!6")){
                            Alert alert = new Alert(Alert.AlertType.CONFIRMATION, LanguageParser.getString("UI_ALERT_UPDATE"), ButtonType.YES, ButtonType.NO);
                            alert.setHeaderText(LanguageParser.getString("UI_ALERT_UPDATE_HEADER"));
                            alert.showAndWait();
                            if(alert.getResult().getButtonData() == ButtonBar.ButtonData.YES){
                                UpdateProcedureService updateProcedure = new UpdateProcedureService(null);
                                updateProcedure.runAutoUpdater();
                            }
                        }
                        return;
                    }
                    // Starts initializing the game data
                    UI.getTabGame().prepareNewGame(Player.getUsername(), usernameOP);
                    // Sets up the overlayed info
                    UI.getTabGame().getFieldSceneOverlay().showGameMessage(LanguageParser.getString("UI_GAME_MESSAGE_CONNECT_WAIT_OPPONENT"));

                    // Waits for the other player's GRS packet before continuing
                    TemporaryPacketRedirect redirectOP = new TemporaryPacketRedirect(
                            Player.getNetworkFrame().getRoomsReceiver(),
                            "GRS",
                            (ppOP, statusOP) -> {
                                // A timeout and other failures get different alerts but the same
                                // cleanup; the room entry has not been hidden yet, so it needs no
                                // restoring here.
                                if(statusOP != TemporaryPacketRedirect.RedirectResponseStatus.SUCCESS) {
                                    if(statusOP == TemporaryPacketRedirect.RedirectResponseStatus.TIMEOUT) {
                                        new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_CONNECT_TIMEOUT_OPPONENT")).showAndWait();
                                    }else {
                                        new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_CONNECT_OPPONENT")).showAndWait();
                                    }
                                    UI.getTabGame().closeGame();
                                    setListControlsEnabled(true);
                                    return;
                                }
                                UI.getTabGame().getFieldSceneOverlay().showGameMessage(LanguageParser.getString("UI_GAME_MESSAGE_CONNECT_DECK"));
                                // The open-room entry is hidden while the deck exchange runs;
                                // every later failure path calls entry.show so the room reappears
                                // in the list.
                                RoomListEntry entry = UI.getTabRooms().getRoomListOpen().getEntry(Player.getCurrentRoom().getRoomId());
                                entry.hide();

                                try {
                                    // Building the deck attempt can throw SocketException or
                                    // UnknownHostException, which the catch below handles with the
                                    // same cleanup as a failed reply.
                                    RoomGameSendDeckAttempt attemptDeck = new RoomGameSendDeckAttempt(Main.getSettings().getCurrentDeck());
                                    RunnableConnection connectionDeck = new RunnableConnection(
                                            () -> attemptDeck,
                                            (socketReceiverDeck, ppDeck, statusDeck) -> {
                                                // A failed chunk aborts the whole exchange: the game
                                                // tab is closed, controls are re-enabled and the
                                                // room entry is shown again.
                                                if(statusDeck != RunnableConnection.ResponseStatus.SUCCESS) {
                                                    if(statusDeck == RunnableConnection.ResponseStatus.TIMEOUT) {
                                                        new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_CONNECT_TIMEOUT_RETRY")).showAndWait();
                                                    }else {
                                                        new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_CONNECT_DECK")).showAndWait();
                                                    }
                                                    UI.getTabGame().closeGame();
                                                    setListControlsEnabled(true);
                                                    entry.show();
                                                    return;
                                                }
                                                // Keeps sending the deck while chunks remain
                                                if(attemptDeck.prepareNextChunk()) attemptDeck.send();
                                                else {
                                                    // Once the deck is sent, waits for the other player's SET packet
                                                    UI.getTabDeck().getDeckBuilder().setDeckBuildingEnabled(true);
                                                    UI.getTabGame().getFieldSceneOverlay().showGameMessage(LanguageParser.getString("UI_GAME_MESSAGE_CONNECT_WAIT_OPPONENT"));

                                                    // As with GRS, this waits on the rooms receiver for
                                                    // the opponent's SET packet, which carries the data
                                                    // needed to reach the game.
                                                    TemporaryPacketRedirect redirectDeckOP = new TemporaryPacketRedirect(
                                                            Player.getNetworkFrame().getRoomsReceiver(),
                                                            "SET",
                                                            (ppDeckOP, statusDeckOP) -> {
                                                                if(statusDeckOP != TemporaryPacketRedirect.RedirectResponseStatus.SUCCESS) {
                                                                    if(statusDeckOP == TemporaryPacketRedirect.RedirectResponseStatus.TIMEOUT) {
                                                                        new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_CONNECT_TIMEOUT_OPPONENT")).showAndWait();
                                                                    }else {
                                                                        new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_CONNECT_OPPONENT")).showAndWait();
                                                                    }
                                                                    UI.getTabDeck().getDeckBuilder().setDeckBuildingEnabled(false);
                                                                    UI.getTabGame().closeGame();
                                                                    setListControlsEnabled(true);
                                                                    entry.show();
                                                                    return;
                                                                }
                                                                // A game is already set as current; ignore
                                                                if(Game.getCurrentGame() != null) return;
                                                                UI.getTabGame().getFieldSceneOverlay().showGameMessage(LanguageParser.getString("UI_GAME_MESSAGE_CONNECT_SETUP"));

                                                                // Received response has been successful; sets up the client as game host with the given server data
                                                                int portOffset = Integer.parseInt(ppDeckOP.getDataArgument(0));
                                                                int gameId = Integer.parseInt(ppDeckOP.getDataArgument(1));
                                                                // The local player is always HOST on this path, and
                                                                // the game is bound to the coordinator's record of
                                                                // the current room.
                                                                Game game = new Game(portOffset, gameId, Game.GamePlayerRole.HOST,
                                                                        UI.getTabRooms().getRoomCoordinator().getRoom(Player.getCurrentRoom().getRoomId()));
                                                                Game.setCurrentGame(game);
                                                                // Appends the game id to the game tab's existing
                                                                // label, for example " [#12]" for game id 12.
                                                                UI.setTabInfo(UI.getTabGame(), UI.getTabInfo(UI.getTabGame()) + " [#" + gameId + "]");

                                                                // Connects the player to the game with the given port offset
                                                                RunnableConnection connectionGame = new RunnableConnection(
                                                                        () -> new GameSendPlayerConnectAttempt(portOffset),
                                                                        (socketReceiverGame, ppGame, statusGame) -> {
                                                                            if(statusGame != RunnableConnection.ResponseStatus.SUCCESS) {
                                                                                if(statusGame == RunnableConnection.ResponseStatus.TIMEOUT) {
                                                                                    new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_CONNECT_TIMEOUT_RETRY")).showAndWait();
                                                                                }else {
                                                                                    new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_CONNECT_START_GAME")).showAndWait();
                                                                                }
                                                                                UI.getTabDeck().getDeckBuilder().setDeckBuildingEnabled(false);
                                                                                UI.getTabGame().closeGame();
                                                                                setListControlsEnabled(true);
                                                                                entry.show();
                                                                                return;
                                                                            }
                                                                            // Game state has changed in the meantime; ignore
                                                                            if(Game.getCurrentGame().getGameState() != Game.GameState.CONNECTING) return;

                                                                            // The game start procedure has been completed! Updates the state of the game
                                                                            Game.getCurrentGame().setGameState(Game.GameState.GAME_SETUP);
                                                                            // The room leaves the open list because it is now a
                                                                            // live game, added to the live list below.
                                                                            UI.getTabRooms().getRoomListOpen().removeEntry(Player.getCurrentRoom().getRoomId());
                                                                            // Since both players are now 'ready', their usernames are set in the room data.
                                                                            game.getRoom().getPlayerData(Game.GamePlayerRole.HOST).setPlayerName(Player.getUsername());
                                                                            game.getRoom().getPlayerData(Game.GamePlayerRole.GUEST).setPlayerName(usernameOP);
                                                                            LiveGameEntry gameEntry = new LiveGameEntry(game.getRoom());
                                                                            UI.getTabRooms().getRoomListLive().addEntry(gameEntry);
                                                                            gameEntry.select();
                                                                            // The game tab is initialised before the receiver
                                                                            // starts, and the start actions run last, once
                                                                            // packets from the game socket can be received.
                                                                            UI.getTabGame().initNewGame();
                                                                            // The socket receiver from this last connection
                                                                            // becomes the game's receiver, tied to the same port
                                                                            // offset.
                                                                            Player.getNetworkFrame().startGameReceiver(new GameReceiver(socketReceiverGame, portOffset));
                                                                            Game.getCurrentGame().initStartActions();
                                                                        }
                                                                );
                                                                new Thread(connectionGame).start();
                                                            }
                                                    );
                                                    // Activated only after the last deck chunk, so a SET
                                                    // packet arriving earlier is not caught by this
                                                    // redirect.
                                                    redirectDeckOP.activate();
                                                }
                                            }
                                    );
                                    // The deck exchange runs on its own thread, like every other
                                    // request in this procedure.
                                    new Thread(connectionDeck).start();
                                }catch(SocketException | UnknownHostException ex) {
                                    // The exception message is only printed; no alert is shown for
                                    // this failure before the cleanup.
                                    System.err.println(ex.getMessage());
                                    UI.getTabGame().closeGame();
                                    setListControlsEnabled(true);
                                    entry.show();
                                }
                            }
                    );
                    // The GRS redirect is activated only after the start request succeeded and the
                    // game tab was prepared.
                    redirectOP.activate();
                }
        );
        new Thread(connection).start();
    }

    /**
     * Also used by the start procedure to lock the panel, so the abandon button and the player
     * list are always enabled or disabled together.
     */
    public void setListControlsEnabled(boolean isEnabled) {
        buttonAbandon.setDisable(!isEnabled);
        listPlayers.setDisable(!isEnabled);
    }
}
