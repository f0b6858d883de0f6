package open.batoru.ui;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.scene.text.Text;
import javafx.util.Duration;

/**
 * A text whose trailing dots count up while it waits: "", ".", "..", "...", then again.
 */
public class ThinkingText extends Text {

	private final String textBase;
	private final Timeline aniThink;
	private int dots;

	public ThinkingText(String text) {
		super(text);
		textBase = text;
		aniThink = new Timeline(new KeyFrame(Duration.millis(400),
				_ -> setText(textBase + ".".repeat(dots = (dots + 1) % 4))));
		aniThink.setCycleCount(Timeline.INDEFINITE);
	}

	public void playAnimation() {
		aniThink.play();
	}

	/**
	 * Shows the text without dots again.
	 */
	public void stopAnimation() {
		aniThink.stop();
		dots = 0;
		setText(textBase);
	}
}
