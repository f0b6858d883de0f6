/*
 * Hosts the game field in a tab and drives a game's on-screen lifecycle. prepareNewGame selects
 * the tab and shows the controls overlay with an animated opening background. initNewGame runs
 * once a current game exists: it replaces the opening with the 3D field placed beneath the overlay
 * and fades in from white. It depends on the overlay and opening background that prepareNewGame
 * created. closeGame chooses the tab to return to, stops game work and callback threads, clears
 * static game state, and empties the container. fieldSceneOverlay is the shared marker of an
 * active game: it is set in prepareNewGame and reset to null when the game closes.
 */
package open.batoru.ui.game;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

import open.batoru.Log;
import open.batoru.Main;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.EffectBucket;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.ability.CardAbilities;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.game._3d.FieldScene;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.overlay.FieldSceneOverlay;
import open.batoru.game.overlay.OverlayOpeningBackground;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.networking.LogoutProcedure;
import open.batoru.ui.UIConst.Style;
import open.batoru.ui.UITab;

import static open.batoru.ui.UI.getTabGame;
import static open.batoru.ui.UI.getTabHome;
import static open.batoru.ui.UI.getTabRooms;
import static open.batoru.ui.UI.isTabEnabled;
import static open.batoru.ui.UI.selectTab;
import static open.batoru.ui.UI.setTabEnabled;
import static open.batoru.ui.UI.setTabInfo;

public class UITabGame extends UITab {
    /**
     * closeGame does not clear this field, so getFieldScene can still return the previous game's
     * scene after a game closes.
     */
    private FieldScene fieldScene;
    /**
     * null outside a game; closeGame checks it to decide whether there is anything to tear down.
     */
    private FieldSceneOverlay fieldSceneOverlay;
    private final StackPane fieldContainer;
    /**
     * Created in prepareNewGame and removed from the overlay in initNewGame.
     */
    private OverlayOpeningBackground op;

    public UITabGame() {
        fieldContainer = new StackPane();
        // The field stays black until initNewGame switches to the game background.
        setGameBackground(false);

        addToTab(fieldContainer, UITab.Position.CENTER, null);
    }

    private void setGameBackground(boolean set) {
        fieldContainer.setBackground((set) ? Style.BACKGROUND_GAME_FIELD : Style.BACKGROUND_BLACK);
    }

    public void prepareNewGame(String username, String usernameOP) {
        selectTab(getTabGame());
        setTabInfo(getTabGame(), " (" + username + " vs " + usernameOP + ")");

        // create controls overlay
        fieldSceneOverlay = new FieldSceneOverlay();
        fieldContainer.getChildren().add(fieldSceneOverlay.getRootNode());
        // Binding the maximum size to the container keeps the overlay filling the tab as the
        // window resizes.
        fieldSceneOverlay.getRootNode().maxWidthProperty().bind(fieldContainer.widthProperty());
        fieldSceneOverlay.getRootNode().maxHeightProperty().bind(fieldContainer.heightProperty());

        // create and show game opening background
        op = new OverlayOpeningBackground();
        fieldSceneOverlay.getRootNode().getChildren().add(op);
        op.updateAnimation();
    }

    public void initNewGame() {
        // Without a current game, nothing changes and the opening background keeps animating.
        if (Game.getCurrentGame() == null) return;

        // init background and controls
        op.stopAnimation();
        fieldSceneOverlay.getRootNode().getChildren().remove(op);
        setGameBackground(true);
        fieldSceneOverlay.showGameMessage(null);
        fieldSceneOverlay.initGameNodes();

        // log the game id
        Log.prepare(); Log.printMessage("GAME: #" + Game.getCurrentGame().getGameId());

        // init FieldScene which displays whole field
        fieldScene = new FieldScene();
        // addFirst puts the 3D scene at the bottom of the StackPane, so the overlay is drawn above
        // it.
        fieldContainer.getChildren().addFirst(fieldScene.getScene());
        fieldScene.getScene().widthProperty().bind(fieldContainer.widthProperty());
        fieldScene.getScene().heightProperty().bind(fieldContainer.heightProperty());
        fieldScene.getGameField().initField();
        fieldScene.installCameraTestControls(Main.getStage().getScene());

        // show a fade in animation upon game opening
        Rectangle rec = new Rectangle();
        // Mouse-transparent so the white cover does not block clicks while it fades over 1500 ms.
        rec.setMouseTransparent(true);
        rec.setFill(Color.WHITE);
        rec.widthProperty().bind(fieldSceneOverlay.getRootNode().widthProperty());
        rec.heightProperty().bind(fieldSceneOverlay.getRootNode().heightProperty());
        FadeTransition fade = new FadeTransition(Duration.millis(1500), rec);
        fade.setFromValue(1);
        fade.setToValue(0);
        fieldSceneOverlay.getRootNode().getChildren().add(rec);
        fade.play();
        // The handler is set right after play() and runs only when the fade ends. The null check
        // covers a game closed during the fade, since fieldSceneOverlay is nulled then.
        fade.setOnFinished(event -> {
            if (fieldSceneOverlay != null) fieldSceneOverlay.getRootNode().getChildren().remove(rec);
        });
    }

    public void closeGame() { closeGame(true); }

    public void closeGame(boolean shouldCloseRoom) {
        // Returns at once when no game is on screen, so repeated calls do nothing.
        if (fieldSceneOverlay == null) return;

        AnimationTracker.stopAllRunningAnimations();

        setTabInfo(getTabGame(), "");
        setTabEnabled(getTabGame(), false);
        // Goes back to the rooms tab when it is enabled, and otherwise to the home tab.
        if (isTabEnabled(getTabRooms())) {
            selectTab(getTabRooms());
            // With shouldCloseRoom false, the room entries and room controls are left as they are.
            if (shouldCloseRoom) {
                if (Player.getCurrentRoom() != null) {
                    int roomId = Player.getCurrentRoom().getRoomId();
                    // The room is removed from both the live and the open room lists before the
                    // player's room is cleared.
                    getTabRooms().getRoomListLive().removeEntry(roomId);
                    getTabRooms().getRoomListOpen().removeEntry(roomId);
                    Player.setCurrentRoom(null);
                }
                getTabRooms().getControls().toggleRoomControls(false);
                getTabRooms().getControls().getControlsCreate().setRoomCreationEnabled(true);
                getTabRooms().getControls().getControlsOpen().setListControlsEnabled(true);
            }
        } else {
            selectTab(getTabHome());
        }

        // cleanup game
        if (Game.getCurrentGame() != null) {
            LogoutProcedure.disconnectGame();
            OverlayWindow.clearWindows();
            getTabGame().getFieldSceneOverlay().getGameControls().stopGameDurationTimer();
            getTabGame().getFieldSceneOverlay().hideDisconnectedScreen();
            Game.getCurrentGame().getActionQueue().stop();

            // Interrupts the threads of pending cost and effect callbacks.
            if (AbilityCost.getCallbackAction() != null)
                AbilityCost.getCallbackAction().getCallbackThread().interrupt();

            if (CardAbilities.getEffectCallbackAction() != null)
                CardAbilities.getEffectCallbackAction().getCallbackThread().interrupt();
        }

        // end the game receiver when the rooms tab is disabled
        if (!isTabEnabled(getTabRooms()) && Player.getNetworkFrame().getGameReceiver() != null)
            Player.getNetworkFrame().getGameReceiver().end();

        // Resets static game and effect state, which would otherwise carry into the next game.
        Game.setCurrentGame(null);
        TargetFilter.setDefaultSources(null, null);
        EffectBucket.setLastAbilityAndEvent(null, null);
        EffectBucket.setCurrentResolvingAbilityAndEvent(null, null);
        setGameBackground(false);
        // Removes both the 3D scene and the overlay root from the container.
        fieldContainer.getChildren().clear();
        fieldSceneOverlay.showGameMessage(null);
        fieldSceneOverlay.showBlackScreen(false);
        fieldSceneOverlay = null;
    }

    @Deprecated
    public void closeExistingAndStartNew(Runnable runnableOnClosed) {
        // Tab and UI changes are posted with Platform.runLater, so this method can be called from
        // outside the FX thread.
        Platform.runLater(() -> setTabInfo(getTabGame(), ""));

        if (Game.getCurrentGame() == null) {
            Platform.runLater(runnableOnClosed);
            return;
        }

        // Lets the task now running in the action queue finish, then stops the queue and clears
        // the UI on the FX thread before running the callback.
        Game.getCurrentGame().getActionQueue().setOnNextTaskEnd(() -> {
            Game.getCurrentGame().getActionQueue().stop();
            Platform.runLater(() -> {
                Game.setCurrentGame(null);
                setGameBackground(false);
                fieldContainer.getChildren().clear();
                fieldSceneOverlay.showGameMessage(null);
                fieldSceneOverlay.showBlackScreen(false);
                fieldSceneOverlay = null;

                runnableOnClosed.run();
            });
        });
    }

    public FieldScene getFieldScene() { return fieldScene; }

    public FieldSceneOverlay getFieldSceneOverlay() { return fieldSceneOverlay; }
}
