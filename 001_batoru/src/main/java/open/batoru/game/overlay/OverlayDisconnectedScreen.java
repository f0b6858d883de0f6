/*
 * Covers the game view while the other player is disconnected. In a normal game it shows a
 * countdown with a one-time extend button. When a fake receiver is present it shows only a close
 * button instead. startCountdownTimer runs a once-per-second task on a single-thread executor,
 * which hands each tick to the JavaFX thread to lower and display the count. At zero the game is
 * ended with the win text, null replay data goes to the win screen, and the game connection is
 * dropped. hasDefaultCountdownTimePassed measures wall-clock time since the start against 120
 * seconds and ignores any extensions.
 */
package open.batoru.game.overlay;

import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.core.Game;
import open.batoru.core.gameplay.actions.ActionGameEnd;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.networking.LogoutProcedure;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;
import open.batoru.ui.UIConst;

public class OverlayDisconnectedScreen extends StackPane {

	/**
	 * In seconds; the first tick fires at once and decrements first, so the display starts at
	 * 01:59.
	 */
	private static final int DEFAULT_COUNTDOWN_TIMER = 120;
	
	private Text textTimer;
	private Button buttonExtendTimer;
	
	private ScheduledExecutorService executorCountdownTimer;
	private int countdown = DEFAULT_COUNTDOWN_TIMER;
	private long timestampStarted;
	
	public OverlayDisconnectedScreen() {
		setBackground(UIConst.Style.BACKGROUND_OVERLAY);		
		
		final VBox content = new VBox();
		content.setAlignment(Pos.CENTER);
		content.setSpacing(10);
		
		final Text text = new Text(LanguageParser.getString("UI_GAME_MESSAGE_DISCONNECT_WAIT"));
		text.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 16));
		text.setFill(Color.WHITE);
		content.getChildren().add(text);
		
		// In the else branch textTimer and buttonExtendTimer stay null; startCountdownTimer
		// returns early in that same case, so they are never touched.
		if(Game.getCurrentGame().getFakeReceiver() == null) {
			textTimer = new Text("00:00");
			textTimer.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 36));
			textTimer.setFill(Color.KHAKI);
			
			buttonExtendTimer = OverlayWindow.createButton(LanguageParser.getString("UI_GAME_MESSAGE_DISCONNECT_BUTTON_EXTEND"));
			buttonExtendTimer.setOnAction((e)->{
				// Usable once per arm: it is re-enabled when 30 seconds remain. For example,
				// pressing at 45 gives 105, and the button returns at 30.
				buttonExtendTimer.setDisable(true);
				countdown += 60;
			});
			
			content.getChildren().addAll(textTimer, buttonExtendTimer);
			
			setMargin(content, new Insets(180, 0, 0, 0));
		} else {
			final Button buttonClose = OverlayWindow.createButton(LanguageParser.getString("UI_GAME_MESSAGE_DISCONNECT_BUTTON_CLOSE"));
			buttonClose.setOnAction((e)->UI.getTabGame().closeGame(false));
			
			content.getChildren().add(buttonClose);
			
			setMargin(content, new Insets(140, 0, 0, 0));
		}
		
		getChildren().add(content);
	}
	
	public void startCountdownTimer() {
		// Guards against starting twice and against running at all when a fake receiver is
		// present.
		if(executorCountdownTimer != null || Game.getCurrentGame().getFakeReceiver() != null) return;
		
		timestampStarted = Instant.now().getEpochSecond();

		executorCountdownTimer = Executors.newScheduledThreadPool(1);
		executorCountdownTimer.scheduleAtFixedRate(()->{
			// The countdown logic itself runs on the UI thread
			
			if(Game.getCurrentGame() == null) {
				// With no current game, the task shuts down its own executor and clears the field,
				// so a later start can create a new one.
				executorCountdownTimer.shutdown();
				executorCountdownTimer = null;
			} else {	
				Platform.runLater(()->{
					countdown--;
					// For example, 75 seconds formats as "01:15".
					textTimer.setText(String.format("%02d:%02d", countdown / 60, countdown % 60));
					
					if(countdown == 30) {
						buttonExtendTimer.setDisable(false);
					} else if(countdown == 0) {
						buttonExtendTimer.setDisable(true);
						// The timer is stopped before the end-of-game steps, so no new ticks are
						// scheduled after zero.
						stopCountdownTimer();
						
						ActionGameEnd.executeGameEnd(LanguageParser.getString("UI_GAME_WINSCREEN_WIN"));
						UI.getTabGame().getFieldSceneOverlay().getWinScreen().receiveReplayData(null);
						LogoutProcedure.disconnectGame();
					}
				});
			}
		}, 0, 1, TimeUnit.SECONDS);
	}
	
	public void stopCountdownTimer() {
		// A no-op when not running; clearing the field lets startCountdownTimer start again.
		if(executorCountdownTimer == null) return;
		
		executorCountdownTimer.shutdown();
		executorCountdownTimer = null;
	}
	
	public boolean hasDefaultCountdownTimePassed() {
		// Before startCountdownTimer has run, timestampStarted is 0, so this returns true.
		return Instant.now().getEpochSecond() - timestampStarted >= DEFAULT_COUNTDOWN_TIMER;
	}
}
