/*
 * Shows a short bold alert text on the field overlay. It fades in, holds for holdTime
 * milliseconds, fades out and then removes itself. The two static fields keep the alert on screen,
 * so a new call stops that animation and removes its text before adding its own.
 */
package open.batoru.game.overlay;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.application.Platform;
import javafx.scene.effect.DropShadow;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.util.Duration;

import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

/**
 * Short alert text in the middle of the field overlay: fades in, holds, fades out and removes
 * itself. A new alert replaces the one on screen.
 */
public final class OverlayAlertMessage {
	
	private static final int FADE_TIME = 150;
	
	private static Text textShown;
	private static SequentialTransition aniShown;
	
	public static void show(String message) {
		show(message, Color.KHAKI);
	}
	
	public static void show(String message, Color color) {
		show(message, color, OverlayConst.OVERLAY_ALERT_HOLDTIME_DEFAULT);
	}
	
	public static void show(String message, Color color, int holdTime) {
		// Scene graph changes must happen on the JavaFX thread, so a call from another thread is
		// posted there again with the same arguments.
		if (!Platform.isFxApplicationThread()) {
			Platform.runLater(() -> show(message, color, holdTime));
			return;
		}
		
		FieldSceneOverlay overlay = UI.getTabGame().getFieldSceneOverlay();
		if (aniShown != null) {
			// Stopping a transition does not fire its onFinished handler, so the replaced text is
			// removed here by hand.
			aniShown.stop();
			overlay.getRootNode().getChildren().remove(textShown);
		}
		
		Text text = new Text(message);
		text.setFill(color);
		text.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 24));
		text.setEffect(new DropShadow(4, Color.BLACK));
		text.setMouseTransparent(true);
		// The text starts invisible; fadeIn takes it to full opacity over 150 ms.
		text.setOpacity(0);
		overlay.getRootNode().getChildren().add(text);
		
		FadeTransition fadeIn = new FadeTransition(Duration.millis(FADE_TIME), text);
		fadeIn.setToValue(1);
		FadeTransition fadeOut = new FadeTransition(Duration.millis(FADE_TIME), text);
		fadeOut.setToValue(0);
		SequentialTransition ani = new SequentialTransition(fadeIn, new PauseTransition(Duration.millis(holdTime)), fadeOut);
		ani.setOnFinished(e -> overlay.getRootNode().getChildren().remove(text));
		
		textShown = text;
		aniShown = ani;
		ani.play();
	}
	
	private OverlayAlertMessage() {}
}
