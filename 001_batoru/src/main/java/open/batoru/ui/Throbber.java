/*
 * Shows a spinner image at the top centre of a padded pane and turns it with a looping timeline.
 * The spinner stays still until playAnimation starts the timeline.
 */
package open.batoru.ui;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

import open.batoru.Main;

public class Throbber extends StackPane {

	private final Timeline aniRotate;

	public Throbber() {
		setPadding(new Insets(10));
		setAlignment(Pos.TOP_CENTER);
		final ImageView image = new ImageView(Main.getImageCache().getSpinnerImage());
		getChildren().add(image);
		// Each 83 ms cycle adds 30 degrees, so 12 steps make one full turn in about 996 ms. The
		// angle is never reset, so it keeps growing past 360.
		aniRotate = new Timeline(
				new KeyFrame(Duration.millis(83),
						e -> image.setRotate(image.getRotate() + 30))
		);
		aniRotate.setCycleCount(Timeline.INDEFINITE);
	}

	public void playAnimation() {
		aniRotate.play();
	}

	public void stopAnimation() {
		aniRotate.stop();
	}

}
