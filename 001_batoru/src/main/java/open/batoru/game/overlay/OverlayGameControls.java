package open.batoru.game.overlay;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.RotateTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.util.Duration;

import open.batoru.core.Game;
import open.batoru.core.gameplay.actions.ActionGameEnd;
import open.batoru.game.animations.AnimationUITextFlash;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.networking.connection.GameSendPlayerSurrenderAttempt;
import open.batoru.networking.connection.RunnableConnection;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;
import open.batoru.ui.UIConst;

/**
 * The battlefield overlay scene displaying on the right possible user inputs.
 */
public class OverlayGameControls {
	
    /**
     * Container containing every nodes for adding to the StackPane node.
     */
	private final StackPane node = new StackPane();
	
	/**
	 * Text for the number of turn that happened since game start.
	 */
	private final Text textTurnCount;
	
	/**
	 * Text for the time that passed since game start.
	 */
	private final Text textGameDuration;

	/**
	 * Button for auto-hiding and showing again every activated overlay windows.
	 */
	private final Button buttonHideWindows;
	
	/**
	 * Current phase label
	 */
	private final Text textCurrentPhase;
	
	/**
	 * Exactly one arrow is visible at a time. The top one shows when the turn player is not the
	 * local player's role.
	 */
	private final Text textTurnPlayerArrowTop;
	private final Text textTurnPlayerArrowBottom;
	
	/**
	 * Button for the player to surrender the game.
	 */
	private final Button buttonSurrender;
	
	/**
	 * Next phase button.
	 */
	private final Button buttonNextPhase;
	
	/**
	 * Button to retire a card from hand.
	 */
	private final Button buttonRetire;
	
	/**
	 * Animation when waiting for server to resolve a request.
	 */
	private final Text textWaitServerRequest;
	
	/**
	 * Gradient used by the animation when a phase button is highlighted.
	 */
	private final StackPane gradient = new StackPane();
	
	/**
	 * Counting the time that passed since the game started.
	 */
	private int gameDuration;
	
	/**
	 * Continuous task to increase the game duration seconds count and to update the label text.
	 */
	private ScheduledExecutorService executorGameDurationTimer;
	
	/**
	 * Animation when the next phase button should be pressed by the player.
	 */
	private AnimationUITextFlash aniPhaseButtonFlash;
	
	/**
	 * Animation when the right overlay gradient should blink.
	 */
	private FadeTransition aniGradientFlash;
	
	/**
	 * Animation when the server is resolving a request sent by the client.
	 */
	private RotateTransition aniWaitServerRequestRotate;
        
    /**
     * Stores the last time since 'Next Phase' button was clicked by the player.
     * <br>Used for sparing flooding the server with too much events at once.
     */
    private long lastNextPhaseClick;
    
    /**
     * Minimum time to be passed until the button 'Next Phase' can be pressed again by the player.
     */
    private static final int NEXT_PHASE_BUTTON_COOLDOWN = 300;
        
    /**
     * Create the scene.
     */
	public OverlayGameControls() {
		// Main Node
		StackPane.setAlignment(node, Pos.CENTER_RIGHT);
		// Both the gradient width and the clickable area depend on this 200 px limit. The gradient
		// copies this value, so change both together.
		node.setMaxWidth(200);
		// Empty space in the overlay lets clicks pass through to the field underneath. Only the
		// actual controls catch the mouse.
		node.setPickOnBounds(false);
		
		// Container Top
		VBox containerTop = new VBox();
		containerTop.setAlignment(Pos.TOP_CENTER);
		containerTop.setSpacing(5);
		containerTop.setPickOnBounds(false);
		
		
			// ---------------------------------- Text Turn Number ----------------------------------
		{
			textTurnCount = new Text();
			textTurnCount.setTextAlignment(TextAlignment.CENTER);
			textTurnCount.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 14));
			textTurnCount.setFill(Color.KHAKI);
			textTurnCount.setFontSmoothingType(FontSmoothingType.LCD);
			
		}
		
			// --------------------------------- Text Game Duration ----------------------------------
		{
			this.textGameDuration = new Text();
			textGameDuration.setTextAlignment(TextAlignment.CENTER);
			textGameDuration.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 10));
			textGameDuration.setFill(Color.KHAKI);
			textGameDuration.setFontSmoothingType(FontSmoothingType.LCD);

		}
		
			// --------------------------------------- Buttons ---------------------------------------
		{
			VBox boxButtons = new VBox();
			boxButtons.setAlignment(Pos.CENTER);
			boxButtons.setSpacing(10);
			boxButtons.setPickOnBounds(false);
			
			{
				// Button Game Log
				Button buttonLogGame = createButton("\uD83D\uDCDC");
				buttonLogGame.setOnAction(event -> UI.getTabGame().getFieldSceneOverlay().getGameLog().toggle());
				
				// Button Game Chats
				Button buttonLogChat = createButton("\uD83D\uDCAC");
                buttonLogChat.setDisable(true);
				
				// Button Surrender
				this.buttonSurrender = createButton("\uD83E\uDD1D");
				buttonSurrender.setOnAction(event -> {
					// Surrendering only works when there is no fake receiver and the game is in
					// progress. In every other case the click does nothing.
					if(Game.getCurrentGame().getFakeReceiver() == null && Game.getCurrentGame().getGameState() == Game.GameState.IN_PROGRESS) {
						// Exit directly if the opponent is not active and the countdown time has run out.
						OverlayDisconnectedScreen disconnectedScreen = UI.getTabGame().getFieldSceneOverlay().getDisconnectedScreen();
						// When the disconnected screen's countdown has already passed, the game
						// closes at once with no dialog and no server request.
						if(disconnectedScreen != null && disconnectedScreen.hasDefaultCountdownTimePassed()) {
							UI.getTabGame().closeGame(true);
							return;
						}
						
						Alert alert = new Alert(Alert.AlertType.CONFIRMATION, LanguageParser.getString("UI_ALERT_SURRENDER"), ButtonType.YES, ButtonType.NO);
						alert.setHeaderText(LanguageParser.getString("UI_ALERT_SURRENDER_HEADER"));
						// This blocks until the dialog closes. Any result other than YES cancels
						// the surrender.
						alert.showAndWait();
						
						if(alert.getResult().getButtonData() != ButtonBar.ButtonData.YES) {
							return;
						}

						// Disabling the button here stops repeated attempts while the request is
						// pending. The button is enabled again only if the server does not report
						// success.
						buttonSurrender.setDisable(true);

						// Send to server
						RunnableConnection connection = new RunnableConnection(
								() -> new GameSendPlayerSurrenderAttempt(Game.getCurrentGame()),
								(socketReceiver, pp, status) -> {
									// Restore button if surrender attempt did not succeed
									if (status != RunnableConnection.ResponseStatus.SUCCESS) {
										buttonSurrender.setDisable(false);
										return;
									}

									// The game end runs before the reply's second data argument is
									// passed to the win screen as replay data.
									ActionGameEnd.executeGameEnd(LanguageParser.getString("UI_GAME_WINSCREEN_LOSE"));
									UI.getTabGame().getFieldSceneOverlay().getWinScreen().receiveReplayData(pp.getDataArgument(1));
								}
						);
						// The request runs on its own thread so the dialog's event handler returns
						// without waiting on the network.
						new Thread(connection).start();
					}
				});
				
				// Button Hide Windows 
				this.buttonHideWindows = createButton("\uD83D\uDC41 \u229E");
				buttonHideWindows.setOnAction(event -> OverlayWindow.toggleWindowsVisibility());
				// The button starts hidden. Other code shows it through getButtonHideWindows().
				buttonHideWindows.setVisible(false);
				
				// Pack Elements
				boxButtons.getChildren().addAll(buttonLogGame, buttonLogChat, buttonSurrender, buttonHideWindows);
			}
			
			// Pack Elements
			containerTop.getChildren().addAll(textTurnCount, textGameDuration, boxButtons);
		}
		
		
		// Container Center
		VBox containerCenter = new VBox();
		containerCenter.setAlignment(Pos.CENTER);
		containerCenter.setSpacing(10);
		containerCenter.setPickOnBounds(false);
		
			// ------------------------------- Current Phase -------------------------------
		{
			// Text player turn arrow top
			this.textTurnPlayerArrowTop = new Text("\u25B2");
			textTurnPlayerArrowTop.setFont(Font.font(LanguageParser.getString("UI_FONT"), 12));
			textTurnPlayerArrowTop.setFill(Color.KHAKI);
			textTurnPlayerArrowTop.setVisible(false);
			
			// TextCurrentPhase
			textCurrentPhase = new Text();
			textCurrentPhase.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 12));
			textCurrentPhase.setFill(Color.KHAKI);
			textCurrentPhase.setFontSmoothingType(FontSmoothingType.LCD);
			
			// Next Phase Button
			{
				buttonNextPhase = createButton("\u276F\u276F");
				
				buttonRetire = createButton("\uD83D\uDDD1");
				// This replaces the 16 pt symbol font set by createButton() with a 24 pt one for
				// this button only.
				buttonRetire.setFont(Font.loadFont("file:fonts/Symbola-12.ttf", 24));
				
			}
			
			// Text player turn arrow bottom
			this.textTurnPlayerArrowBottom = new Text("\u25BC");
			textTurnPlayerArrowBottom.setFont(Font.font(LanguageParser.getString("UI_FONT"), 12));
			textTurnPlayerArrowBottom.setFill(Color.KHAKI);
			textTurnPlayerArrowBottom.setVisible(false);
			
			buttonNextPhase.setOnAction(event -> {
                // While a fake receiver is set, manual phase changes are ignored, just as
                // surrender is.
                if (Game.getCurrentGame().getFakeReceiver() != null) return;

                // Avoid sending too many click events at once.
                if(System.currentTimeMillis() - lastNextPhaseClick < NEXT_PHASE_BUTTON_COOLDOWN) {
                    return;
                }
                // Only accepted clicks update the timestamp, so a burst of rejected clicks does
                // not stretch the cooldown.
                lastNextPhaseClick = System.currentTimeMillis();

                Game.getCurrentGame().getPlayerControl().onManualPhaseNext();
			});

			buttonRetire.setOnAction(event -> {
				if (Game.getCurrentGame().getFakeReceiver() != null) return;
				Game.getCurrentGame().getPlayerControl().onManualRetire();
			});

			// Pack Elements
			containerCenter.getChildren().addAll(this.textTurnPlayerArrowTop, this.textCurrentPhase, buttonNextPhase, buttonRetire, this.textTurnPlayerArrowBottom);
			
		}
		
		
		// Container Bottom
		VBox containerBottom = new VBox();
		containerBottom.setAlignment(Pos.BOTTOM_CENTER);
		containerBottom.setPadding(new Insets(0, 0, 5, 0));
		containerBottom.setSpacing(10);
		containerBottom.setPickOnBounds(false);
		
			// ----------------------------- Server request Animation -----------------------------
		{
			this.textWaitServerRequest = new Text("\u231B");
			textWaitServerRequest.setTextAlignment(TextAlignment.CENTER);
			textWaitServerRequest.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 26));
			textWaitServerRequest.setFill(Color.KHAKI);
			textWaitServerRequest.setFontSmoothingType(FontSmoothingType.LCD);
			textWaitServerRequest.setVisible(false);
			
			// Pack Elements
			containerBottom.getChildren().addAll(textWaitServerRequest);
			
		}
		
		
		// Payload, aligned to the right side
		StackPane controls = new StackPane();
		// The controls take the rightmost 75 px, while the gradient behind them fills the full 200
		// px of the node.
		controls.setMaxWidth(75);
		controls.getChildren().addAll(containerTop, containerCenter, containerBottom);
		StackPane.setAlignment(controls, Pos.CENTER_RIGHT);
		
			// ////////////////////////////////// Right Background Gradient //////////////////////////////////
		{
			gradient.setMouseTransparent(true);
			
			// Setting min and max to the same value fixes the gradient at the node's width. It
			// will not shrink or grow with its content.
			gradient.setMinWidth(node.getMaxWidth());
			gradient.setMaxWidth(node.getMaxWidth());
			gradient.setBackground(UIConst.Style.BACKGROUND_OVERLAY_SIDE_GRADIENT);
			// The gradient starts invisible. Only setPhaseButtonHighlight() fades it in and resets
			// it to 0.
			gradient.setOpacity(0);
			
			// Negative margin to extend the gradient past the node bounds
			StackPane.setMargin(gradient, new Insets(-5));
			
			StackPane.setAlignment(gradient, Pos.CENTER_RIGHT);
		}
		
		
		// Add nodes to main container
		this.node.getChildren().addAll(gradient, controls);
	}
	
	/**
	 * Create a button having the same style across the controls.
	 * @param text to be used as button text
	 * @return The button
	 */
	public static Button createButton(final String text) {
		Button button = new Button(text);
		button.setPadding(Insets.EMPTY);
		// The font path is relative to the working directory the application is started from.
		button.setFont(Font.loadFont("file:fonts/Symbola-12.ttf", 16));
		button.setPrefSize(40, 40);
		button.getStyleClass().addAll("button_game_ui", "button_game_ui_bar");
		return button;
	}
	
	/**
	 * Set the turn count on the text label.
	 * @param turnCount The new turn count number.
	 */
	public void setTurnCountNum(final int turnCount) {
		// For turn 7 this gives the turn label, a line break, then "⌛ 7".
		textTurnCount.setText(LanguageParser.getString("UI_GAME_INFO_TURN") + '\n' + "\u231B" + ' ' + turnCount);
	}
	
	/**
	 * Set the text of current phase's label.
	 * @param text Phase name.
	 */
	public void setCurrentPhaseText(final String text) {
		this.textCurrentPhase.setText(text);
	}
	
	/**
	 * Set the text server request animation visible and playing, or invisible and stop.
	 * @param set True for animation to show and play, false otherwise.
	 */
	public void setWaitingServerRequest(final boolean set) {
		textWaitServerRequest.setVisible(set);
		
		// Update animation to playing state if waiting server request being active or disabled
		if(set && aniWaitServerRequestRotate == null) {
			aniWaitServerRequestRotate = new RotateTransition(Duration.millis(1000), textWaitServerRequest);
			aniWaitServerRequestRotate.setCycleCount(Animation.INDEFINITE);
			// Each one-second cycle turns the hourglass from 180° back to 0°, then jumps back,
			// repeating until stopped.
			aniWaitServerRequestRotate.setFromAngle(180);
			aniWaitServerRequestRotate.setToAngle(0);
			aniWaitServerRequestRotate.play();
		}
		else if(!set && aniWaitServerRequestRotate != null) {
			aniWaitServerRequestRotate.stop();
			aniWaitServerRequestRotate = null;
		}
	}
	
	/**
	 * Set the phase button and label flash animation highlighted or not,
	 * additionally highlight the right overlay gradient.
	 * @param set True if the animation be played, false otherwise.
	 */
	public void setPhaseButtonHighlight(final boolean set) {
		// The button flash and the gradient blink are always created and cleared together, so
		// aniGradientFlash is non-null exactly when aniPhaseButtonFlash is.
		if(set && aniPhaseButtonFlash == null) {
			// Start playing
			aniPhaseButtonFlash = new AnimationUITextFlash(buttonNextPhase, textCurrentPhase);
			aniPhaseButtonFlash.play();
			
			aniGradientFlash = newBlinkAnimation(gradient);
			aniGradientFlash.play();
		}
		else if(!set && aniPhaseButtonFlash != null) {
			// Stop when nullified
			aniPhaseButtonFlash.stop();
			aniPhaseButtonFlash = null;
			
			aniGradientFlash.stop();
			aniGradientFlash = null;
			// Stopping leaves the fade at whatever opacity it had reached, so the gradient is
			// hidden explicitly.
			gradient.setOpacity(0);
		}
	}
	
	/**
	 * This fades from 0 to 0.25 in 1 s and back again, so one full blink takes 2 s and repeats
	 * until stopped.
	 */
	private FadeTransition newBlinkAnimation(final Node node) {
		FadeTransition ani;
		ani = new FadeTransition(Duration.millis(1000), node);
		ani.setAutoReverse(true);
		ani.setCycleCount(Animation.INDEFINITE);
		ani.setFromValue(0);
		ani.setToValue(0.25);
		return ani;
	}
	
	/**
	 * Set the arrow icons on and off for indicating whose player turn it is.
	 * @param rolePlayer The role of the turn player.
	 */
	public void setActiveTurnPlayerArrow(final Game.GamePlayerRole rolePlayer) {
		textTurnPlayerArrowTop.setVisible(rolePlayer != Game.getCurrentGame().getPlayerRole());
		textTurnPlayerArrowBottom.setVisible(!textTurnPlayerArrowTop.isVisible());
	}
	
	/**
	 * Start the game duration clock.
	 */
	public void startGameDurationTimer() {
		// Only one clock runs at a time. Calling this again while one exists does nothing.
		if(executorGameDurationTimer != null) {
			return;
		}
		
		// Create ticking clock
		executorGameDurationTimer = Executors.newScheduledThreadPool(1);
		// The first tick comes 1 s after start, then one every second. Ticks run on the executor
		// thread, not the JavaFX thread.
		executorGameDurationTimer.scheduleAtFixedRate(() -> {
			// The clock stops itself once no game exists or the game has left IN_PROGRESS. After
			// that, a new call can start a fresh clock.
			if(Game.getCurrentGame() == null || Game.getCurrentGame().getGameState() != Game.GameState.IN_PROGRESS) {
				// Stop timer if game is not running
				executorGameDurationTimer.shutdown();
				executorGameDurationTimer = null;
				return;
			}
			
			// Update and rebuild text with new game time.
			gameDuration++;
			
			// Text and layout changes are posted to the JavaFX thread, because scene nodes must
			// only be changed there.
			Platform.runLater(() -> {
				// For example, 3725 s shows as 01:02:05. Hours are not wrapped, so 100 h shows as
				// 100:00:00.
				textGameDuration.setText(String.format("%02d:%02d:%02d", gameDuration / 3600, (gameDuration / 60) % 60, gameDuration % 60));
			
				// Periodically force a re-layout of the field scene.
				if(gameDuration % 3 == 0) {
					UI.getTabGame().getFieldScene().getScene().getRoot().requestLayout();
				}
			});
		}, 1, 1, TimeUnit.SECONDS);
		
	}
	
	/**
	 * Stop the game duration clock.
	 */
	public void stopGameDurationTimer() {
		if(executorGameDurationTimer == null) {
			return;
		}
		
		// Shutdown lets a tick that is already running finish but schedules no further ticks.
		executorGameDurationTimer.shutdown();
		executorGameDurationTimer = null;
	}
	
	/**
	 * Get the surrender button.
	 * @return The button in JavaFX Button data type.
	 */
	public Button getButtonSurrender() {
		return buttonSurrender;
	}
	
	/**
	 * Get the button to hide the windows.
	 * @return The button in JavaFX Button data type.
	 */
	public Button getButtonHideWindows() {
		return buttonHideWindows;
	}

    /**
     * Get the button to retire cards from hand.
     * @return The button in JavaFX Button data type.
     */
	public Button getButtonRetire() {
		return buttonRetire;
	}
	
	/**
	 * Set the interacting buttons enabled or disabled.
	 * @param set True to set disabled, false otherwise.
	 */
	public void setDisable(final boolean set) {
		this.buttonSurrender.setDisable(set);
		this.buttonNextPhase.setDisable(set);
		this.buttonRetire.setDisable(set);
	}
	
	
    /**
     * Get the container StackPane to add lower in the node tree.
     * @return StackPane instance.
     */
	public final StackPane getNode() {
		return node;
	}

}
