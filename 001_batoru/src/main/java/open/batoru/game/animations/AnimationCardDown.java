/*
 * Rotates a card about Z over 500 ms with easing at both ends, by +90 degrees, or -90 when reverse
 * is set. The rotation starts from the angle the card had at construction.
 */
package open.batoru.game.animations;

import javafx.animation.Interpolator;

import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.tracker.TrackableAnimation;

public class AnimationCardDown extends TrackableAnimation {

	private final Card3D card3D;
	private final double startZ;
	private final int diffZ;

	private static final int DURATION = 500;

	public AnimationCardDown(Card3D card3D, boolean reverse) {
		setCycleDuration(DURATION);
		setInterpolator(Interpolator.EASE_BOTH);

		this.card3D = card3D;
		this.startZ = card3D.getRotateZ();
		this.diffZ = 90 * (reverse ? -1 : 1);
	}

	@Override
	protected void interpolate(double frac) {
		card3D.setRotateZ(startZ + diffZ * frac);
	}
}
