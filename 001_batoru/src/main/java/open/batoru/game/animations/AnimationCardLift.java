package open.batoru.game.animations;

import javafx.animation.Interpolator;

import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.tracker.TrackableAnimation;

/**
 * Lifts a card toward the camera from where it is; after {@link #reverse()} the next play lowers it
 * by the same height.
 */
public class AnimationCardLift extends TrackableAnimation {

	private static final int DURATION = 250;
	private static final int HEIGHT = 120;

	private final Card3D card3D;
	private int direction = -1;
	private double startZ;

	public AnimationCardLift(Card3D card3D) {
		setCycleDuration(DURATION);
		setInterpolator(Interpolator.EASE_BOTH);

		this.card3D = card3D;
	}

	public void reverse() {
		direction = -direction;
	}

	@Override
	public void play() {
		startZ = card3D.getTransZ();
		super.play();
	}

	@Override
	protected void interpolate(double frac) {
		card3D.setTransZ(startZ + direction * HEIGHT * frac);
	}
}
