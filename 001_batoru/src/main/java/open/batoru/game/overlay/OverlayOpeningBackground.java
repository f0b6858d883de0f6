/*
 * Draws a white-outlined, unfilled rectangle that grows from nothing to the pane's full size every
 * 500 ms and repeats without end. updateAnimation builds the transition, starts it, and adds width
 * and height listeners. stopAnimation needs updateAnimation to have run first, since aniGrow stays
 * null until then.
 */
package open.batoru.game.overlay;

import javafx.animation.Animation;
import javafx.animation.Transition;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

/**
 * The opening phase background overlay screen.
 */
public class OverlayOpeningBackground extends StackPane {

    /** Outlined rectangle growing over the background. */
    private final Rectangle rectangle = new Rectangle();
    
    /** The animation growing the rectangle. */
    private AnimationGrow aniGrow;

    public OverlayOpeningBackground() {
        rectangle.setStroke(Color.WHITE);
        rectangle.setFill(Color.TRANSPARENT);
        rectangle.setStrokeWidth(2);
        this.getChildren().add(rectangle);
    }

    /**
     * Start the grow animation and restart it whenever the size changes.
     */
    public void updateAnimation() {
        this.aniGrow = new AnimationGrow(rectangle, this);
        this.aniGrow.setCycleCount(Animation.INDEFINITE);
        this.aniGrow.play();
        // A resize restarts the cycle at frac 0. The listeners read the aniGrow field, so they
        // restart whichever animation was built last.
        this.widthProperty().addListener((obs, oldVal, newVal) -> {
            this.aniGrow.playFromStart();
        });
        this.heightProperty().addListener((obs, oldVal, newVal) -> {
            this.aniGrow.playFromStart();
        });
    }
    
    /**
     * Stop the animation.
     */
    public void stopAnimation() {
        this.aniGrow.stop();
    }

    /**
     * Animation for the rectangle background screen.
     */
    private static class AnimationGrow extends Transition {

        private final Rectangle rectangle;
        private final StackPane stackPane;

        public AnimationGrow(final Rectangle rectangle, final StackPane stackPane) {
            this.rectangle = rectangle;
            this.stackPane = stackPane;
            this.setCycleDuration(Duration.millis(500));
        }

        @Override
        protected void interpolate(final double frac) {
            // The size is read on every frame, so it follows resizes. For a pane of 800x600 at
            // frac 0.5, the rectangle is 400x300. StackPane centres it, so it grows outward from
            // the middle.
            rectangle.setWidth(stackPane.getWidth() * frac);
            rectangle.setHeight(stackPane.getHeight() * frac);
        }

    }
    
}
