package open.batoru.game.overlay;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import open.batoru.core.Game;
import open.batoru.game.overlay.effects.OverlayEffectsSidebar;
import open.batoru.game.overlay.log.OverlayGameLog;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UIConst;

/**
 * Overlay Field Scene
 */
public class FieldSceneOverlay {
    
    private final StackPane root = new StackPane();
    private final OverlayCardPreview cardPreview = new OverlayCardPreview();
    private final StackPane fieldOverlay = new StackPane();
    private final VBox containerWindows = new VBox();
    private final OverlayEffectsSidebar effectsSideBar = new OverlayEffectsSidebar();
    private final Pane effectsPane = new Pane();
    private final OverlayGameLog gameLog = new OverlayGameLog();
    private final OverlayGameControls gameControls = new OverlayGameControls();
    private OverlaySpecControls specControls;
    private final StackPane blackScreen = new StackPane();  // Used for darkening the Field Scene
    private OverlayWinScreen winScreen;
    private OverlayDisconnectedScreen disconnectedScreen;
    private OverlayGameMessage gameMessage;
    
    /**
     * Construct overlay
     */
    public FieldSceneOverlay(){
        // Clicks on empty areas of the overlay fall through to the field scene underneath.
        root.setPickOnBounds(false);
        // Game Field Scene
        fieldOverlay.setPadding(new Insets(5));
        fieldOverlay.setPickOnBounds(false);
        StackPane.setMargin(fieldOverlay, new Insets(0, 0, 0, 265));
        // Game Effects
        effectsPane.setPickOnBounds(false);
        // Main containerWindows
        containerWindows.setPadding(new Insets(5));
        containerWindows.setSpacing(15);
        containerWindows.setMaxWidth(700);
        containerWindows.setPickOnBounds(false);
        // Black Screen
        blackScreen.setBackground(UIConst.Style.BACKGROUND_BLACK_SCREEN);
        // Init stack
        root.getChildren().addAll(cardPreview.getNode(), fieldOverlay);
    }
    
    /**
     * Show game message
     * @param message Message. Can be null to hide
     */
    public void showGameMessage(String message){
        showGameMessage(message, true);
    }
    
    /**
     * Show game message
     * @param message Message. Can be null to hide
     * @param playAnimation Play animation
     */
    public void showGameMessage(String message, boolean playAnimation){
        // The change is posted to the FX thread, so this can be called from any thread. Removing
        // and adding in one task keeps at most one message on screen.
        Platform.runLater(() -> {
            if(gameMessage != null){
                gameMessage.stopAnimation();
                root.getChildren().remove(gameMessage);
            }
            // A null or blank message only hides the current one.
            if(message != null && !message.isBlank()){
                gameMessage = new OverlayGameMessage(message);
                root.getChildren().add(gameMessage);
                if(playAnimation)
                    gameMessage.playAnimation();
            }else{
                gameMessage = null;
            }
        });
    }

    /**
     * Init overlay game nodes
     */
    public void initGameNodes(){
        // effectsPane marks that the game nodes were added. Adding them again would put duplicate
        // children in the pane, which JavaFX rejects.
        if(fieldOverlay.getChildren().contains(effectsPane)) return;  // Prevent double init
        // Order sets stacking: the game controls end up topmost and the effects sidebar lowest.
        fieldOverlay.getChildren().addAll(effectsSideBar.getNode(), effectsPane, containerWindows, gameLog.getNode(), gameControls.getNode());
    }
    
    /**
     * Update spectator controls
     * @param specCount Spectator count
     */
    public void updateSpectatorControls(int specCount){
        // Negative counts change nothing. Zero removes the controls if present.
        if(specCount > 0){
            if(specControls == null){
                specControls = new OverlaySpecControls();
                fieldOverlay.getChildren().add(specControls.getNode());
            }
            specControls.setSpecCount(specCount);
        }else if(specCount == 0 && specControls != null){
            fieldOverlay.getChildren().remove(specControls.getNode());
            specControls = null;
        }
    }
    
    /**
     * Show black screen
     * @param set Set on or off
     */
    public void showBlackScreen(boolean set){
        // The contains checks keep the black screen from being added twice or removed when absent.
        if(set && !root.getChildren().contains(blackScreen)){
            root.getChildren().add(blackScreen);
        }else if(!set && root.getChildren().contains(blackScreen)){
            root.getChildren().remove(blackScreen);
            // Drops whatever callers put into the node via getBlackScreenNode, so the next showing
            // starts empty.
            blackScreen.getChildren().clear();
        }
    }

    /**
     * Get black screen node
     * @return StackPane
     */
    public StackPane getBlackScreenNode(){
        return blackScreen;
    }

    /**
     * Show win screen
     * @param message Message
     */
    public void showWinScreen(String message){
        // Any existing win screen is replaced. A null message only hides it and leaves the
        // controls as they are.
        if(winScreen != null) hideWinScreen();
        if(message == null) return;
        winScreen = new OverlayWinScreen(message);
        // addFirst places it beneath the card preview and field overlay in the stack.
        root.getChildren().addFirst(winScreen);
        gameControls.setDisable(true);
    }
    
    /**
     * Hide win screen
     */
    public void hideWinScreen(){
        root.getChildren().remove(winScreen);
        winScreen = null;
    }

    /**
     * Get win screen
     * @return Win screen
     */
    public OverlayWinScreen getWinScreen(){
        return winScreen;
    }
    
    /**
     * Show disconnect screen
     */
    public void showDisconnectedScreen(){
        if(disconnectedScreen != null) return;
        // No fake receiver means a player view. Otherwise the spectator variant of the message is
        // shown.
        showGameMessage(LanguageParser.getString(Game.getCurrentGame().getFakeReceiver() == null ? "UI_GAME_MESSAGE_DISCONNECT" : "UI_GAME_MESSAGE_DISCONNECT_SPEC"));
        disconnectedScreen = new OverlayDisconnectedScreen();
        root.getChildren().addFirst(disconnectedScreen);
        disconnectedScreen.startCountdownTimer();
        // Everything is disabled first, then surrender alone is re-enabled. Reversing the order
        // would leave surrender disabled.
        gameControls.setDisable(true);
        gameControls.getButtonSurrender().setDisable(false);
    }
    
    /**
     * Hide disconnect screen
     */
    public void hideDisconnectedScreen(){
        if(disconnectedScreen == null) return;
        // Clears whatever game message is showing, not only the disconnect one.
        showGameMessage(null);
        disconnectedScreen.stopCountdownTimer();
        root.getChildren().remove(disconnectedScreen);
        disconnectedScreen = null;
        // Re-enabling all controls would also re-enable retire, so it is disabled again if retire
        // was already used.
        gameControls.setDisable(false);
        if(Game.getCurrentGame().getGameRules().wasRetireUsed()) gameControls.getButtonRetire().setDisable(true);
    }
    
    /**
     * Get disconnect screen
     * @return Disconnect screen
     */
    public OverlayDisconnectedScreen getDisconnectedScreen(){
        return disconnectedScreen;
    }
    
    /**
     * Get effects sidebar
     * @return OverlayEffectsSidebar
     */
    public OverlayEffectsSidebar getEffectsSidebar(){
        return effectsSideBar;
    }
    
    /**
     * Get game log
     * @return OverlayGameLog
     */
    public OverlayGameLog getGameLog(){
        return gameLog;
    }

    /**
     * Get overlay game controls
     * @return OverlayGameControls
     */
    public OverlayGameControls getGameControls(){
        return gameControls;
    }
    
    /**
     * Get root node
     * @return StackPane
     */
    public StackPane getRootNode(){
        return root;
    }
    
    /**
     * Get overlay node
     * @return StackPane
     */
    public StackPane getNode(){
        return fieldOverlay;
    }

    /**
     * Get windows node
     * @return VBox
     */
    public VBox getWindowsNode(){
        return containerWindows;
    }
    
    /**
     * Get effects pane
     * @return Pane
     */
    public Pane getEffectsPane(){
        return effectsPane;
    }
    
    /**
     * Get card preview
     * @return OverlayCardPreview
     */
    public OverlayCardPreview getCardPreview(){
        return cardPreview;
    }
}
