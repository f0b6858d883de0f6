/*
 * Starts either playback of a saved replay or spectating of a running game from a ReplayDataParser
 * that has already been parsed. Both public entry points go through the private play(), which
 * shows an alert and stops on any result other than SUCCESS. Otherwise it builds the Game, makes
 * it the current game, sets up the game tab and attaches a receiver to the shared NetworkFrame.
 * The branch depends only on the room ID: 0 gets replay controls, while any other ID fast-forwards
 * behind a black screen with a cancel button. Game.setCurrentGame must run before the later
 * Game.getCurrentGame() calls, and initStartActions runs last, once the receiver is attached.
 */
package open.batoru.replays;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.layout.StackPane;

import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.rooms.Room;
import open.batoru.game.overlay.OverlayReplayControls;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.networking.FakeGameReceiver;
import open.batoru.networking.NetworkFrame;
import open.batoru.networking.SpecFakeGameReceiver;
import open.batoru.networking.UsernameData;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

/*
 * Creates a Game instance and prepares the game tab
 * Creates a FakeGameReceiver to pass the replay actions to the NetworkFrame
*/
public class ReplayStartProcedure {
    
    public static void play(ReplayDataParser parser) {
        // The room built here is passed into the private play(), which treats a room ID of 0 as a
        // replay. The guest's name is set to the opponent's name.
        Room fakeRoom = new Room(0, 0, parser.getPlayFormat(), Room.StartingPlayer.RANDOM, parser.getUsername());
        fakeRoom.getPlayerData(Game.GamePlayerRole.GUEST).setPlayerName(parser.getUsernameOP());
        
        play(parser, fakeRoom);
    }
    
    public static void playAsSpectator(ReplayDataParser parser, Room room) {
        // The caller supplies the room. A room with a non-zero ID takes the spectating branch in
        // the private play().
        play(parser, room);
    }
    
    private static void play(ReplayDataParser parser, Room room) {
        ReplayDataParser.ParseResult result = parser.getLastParseResult();
        // Only an alert is shown here: no Game, tab change or receiver is created. showAndWait
        // blocks until the user closes it.
        if (result != ReplayDataParser.ParseResult.SUCCESS) {
            switch (result) {
                case FAILED_TO_READ -> {
                    new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_REPLAY") + "\n" + parser.getFileName()).showAndWait();
                }
                case INVALID_FORMAT -> {
                    new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_REPLAY_FORMAT")).showAndWait();
                }
                case VERSION_NOT_SUPPORTED -> {
                    // Shows, for example, "0.8.5-beta < 0.9.0-beta", using the raw header text
                    // next to the minimum version string.
                    new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_REPLAY_VERSION") + "\n" + parser.getReplayVersionAsString() + " < "
                            + ReplayDataParser.MIN_SUPPORTED_REPLAY_VERSION_STRING).showAndWait();
                }
                default -> {
                    new Alert(Alert.AlertType.ERROR, "Unknown error!").showAndWait();
                }
            }
            
            return;
        }
        
        // Create the NetworkFrame if none exists yet
        if (Player.getNetworkFrame() == null) {
            // The NetworkFrame is created only once and is reused by every later replay or
            // spectated game.
            NetworkFrame networkFrame = new NetworkFrame();
            Player.setNetworkFrame(networkFrame);
        }
        UI.getTabGame().prepareNewGame(UsernameData.getClean(parser.getUsername()), UsernameData.getClean(parser.getUsernameOP()));
        Game game = new Game(0, parser.getGameId(), parser.getPlayerRole(), room);
        Game.setCurrentGame(game);
        // Names are set by role: the parser's role gets the user's name and the opposite role gets
        // the opponent's. This replaces the names the caller put on the room.
        game.getRoom().getPlayerData(parser.getPlayerRole()).setPlayerName(UsernameData.getClean(parser.getUsername()));
        game.getRoom().getPlayerData(Game.GamePlayerRole.getOpponentRole(parser.getPlayerRole())).setPlayerName(UsernameData.getClean(parser.getUsernameOP()));
        // Adds the game ID to the tab title; for example, game 42 appends " [#42]".
        UI.setTabInfo(UI.getTabGame(), UI.getTabInfo(UI.getTabGame()) + " [#" + parser.getGameId() + "]");
        // The state is set to GAME_SETUP before initNewGame runs on the tab.
        Game.getCurrentGame().setGameState(Game.GameState.GAME_SETUP);
        
        UI.getTabGame().initNewGame();
        
        FakeGameReceiver fakeReceiverGame;
        if (room.getRoomId() == 0) {
            // The receiver gets the action lines that remain after parse() removed the header and
            // Info lines.
            fakeReceiverGame = new FakeGameReceiver(parser.getCachedData(), null, 0);
            
            // replay controls
            OverlayReplayControls replayControls = new OverlayReplayControls(fakeReceiverGame.getFinalOrder());
            // addFirst puts the controls at the bottom of the StackPane's drawing order. The two
            // margins below move the effects sidebar and pane 25 pixels to the right, clear of the
            // controls.
            UI.getTabGame().getFieldSceneOverlay().getNode().getChildren().addFirst(replayControls.getNode());
            StackPane.setMargin(UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().getNode(), new Insets(0, 0, 0, 25));
            StackPane.setMargin(UI.getTabGame().getFieldSceneOverlay().getEffectsPane(), new Insets(0, 0, 0, 25));
            
            // Each dispatched action updates the controls' current position, which keeps them in
            // step with playback.
            Game.getCurrentGame().getActionQueue().setOnActionDispatched(replayControls::setCurrentOrder);
        } else {
            fakeReceiverGame = new SpecFakeGameReceiver(parser.getCachedData(), parser.getGameId());
            
            // fast-forward to the current state
            game.getGameSpeedController().setMultiplier(0.01);
            
            // The black screen and message hide the fast-forward until the spectated game catches
            // up.
            UI.getTabGame().getFieldSceneOverlay().showGameMessage(LanguageParser.getString("UI_GAME_MESSAGE_RECONNECT_FASTFORWARD"));
            UI.getTabGame().getFieldSceneOverlay().showBlackScreen(true);
            
            // cancel button
            Button buttonCancel = OverlayWindow.createButton(LanguageParser.getString("UI_GAME_WINDOW_BUTTON_CANCEL"));
            buttonCancel.setOnAction((ActionEvent e) -> {
                // The cancel button ends the session by closing the game tab.
                UI.getTabGame().closeGame(false);
            });
            StackPane.setMargin(buttonCancel, new Insets(100, 0, 0, 0));
            UI.getTabGame().getFieldSceneOverlay().getBlackScreenNode().getChildren().add(buttonCancel);
        }
        
        // The receiver starts on the shared NetworkFrame and is also recorded on the current Game.
        Player.getNetworkFrame().startGameReceiver(fakeReceiverGame);
        Game.getCurrentGame().setFakeReceiver(fakeReceiverGame);
        
        // disable surrender button
        UI.getTabGame().getFieldSceneOverlay().getGameControls().getButtonSurrender().setDisable(true);
        
        // This runs only when spectating; for example, 3 spectators gives a count of 4.
        if (room.getRoomId() != 0) {
            // 1 player + number of spectators
            UI.getTabGame().getFieldSceneOverlay().updateSpectatorControls(room.getSpectatorCountProperty().get() + 1);
        }
        
        // This is called last, once the tab, room names and receiver are all set up.
        Game.getCurrentGame().initStartActions();
    }
    
    /**
     * The private constructor blocks instantiation, so only the static entry points are used.
     */
    private ReplayStartProcedure() {}
}
