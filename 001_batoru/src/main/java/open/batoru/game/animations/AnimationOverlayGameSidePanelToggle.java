/*
 * Slides a panel sideways over 250 ms by animating its right margin. The margin moves from
 * whatever value it has when the animation is built to 75 pixels going forward, or to -375 going
 * back.
 */
package open.batoru.game.animations;

import javafx.animation.Interpolator;
import javafx.animation.Transition;
import javafx.geometry.Insets;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

public class AnimationOverlayGameSidePanelToggle extends Transition
{
	private final StackPane node;
	
	private final double start;
	private final double diff;
	
	private static final int DURATION = 250;
	
	public AnimationOverlayGameSidePanelToggle(StackPane node, boolean forward)
	{
		setCycleDuration(Duration.millis(AnimationOverlayGameSidePanelToggle.DURATION));
		setInterpolator(Interpolator.EASE_BOTH);
		
		this.node = node;
		this.start = StackPane.getMargin(node).getRight();
		// For example, a start margin of -375 going forward gives a diff of 450, so the margin
		// reaches 75 at frac 1.
		this.diff = ((forward ? 75 : -375) - start);
	}
	
	@Override
	protected void interpolate(double frac)
	{
		StackPane.setMargin(node, new Insets(0, start + diff * frac, 0, 0));
	}
}
