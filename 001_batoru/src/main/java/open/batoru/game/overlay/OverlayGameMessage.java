/*
 * Shows a message in bold white text inside a padded box on a translucent backdrop, with the text
 * animated by a ThinkingText. Callers start and stop that animation through playAnimation and
 * stopAnimation. The whole overlay lets mouse events pass through to whatever lies beneath.
 */
package open.batoru.game.overlay;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.FontWeight;

import open.batoru.parsers.LanguageParser;
import open.batoru.ui.ThinkingText;
import open.batoru.ui.UIConst;

/**
 * Overlay showing a message with an animated waiting text.
 *
 */
public class OverlayGameMessage extends StackPane {
	
	private final ThinkingText textWaiting;
	
	public OverlayGameMessage(final String message) {
		this.setBackground(UIConst.Style.BACKGROUND_TRANSPARENT_OVERLAY);
		
		// The container sits in a Group, which is not resizable, so the parent StackPane keeps it
		// at its preferred size instead of stretching it.
		Group group = new Group();
		
		StackPane container = new StackPane();
		container.setBackground(UIConst.Style.BACKGROUND_TRANSPARENT_OVERLAY_MESSAGE);
		container.setAlignment(Pos.CENTER_LEFT);
		container.setPadding(new Insets(5));
		
			// Text
			textWaiting = new ThinkingText(message);
		textWaiting.setFill(Color.WHITE);
		textWaiting.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 20));
		textWaiting.setFontSmoothingType(FontSmoothingType.LCD);
		
		container.getChildren().add(textWaiting);
		
		// Pack elements
		group.getChildren().add(container);
		this.getChildren().add(group);
		// This width is read only after the text is set. For example, a text 200 wide gives a
		// minimum box width of 235.
		container.setMinWidth(textWaiting.getBoundsInLocal().getWidth() + 35);
		setMouseTransparent(true);
	}
	
	public void playAnimation() {
		textWaiting.playAnimation();
	}
	
	public void stopAnimation() {
		textWaiting.stopAnimation();
	}
	
}
