package open.batoru.game.animations;

import java.util.concurrent.ThreadLocalRandom;

import javafx.animation.Interpolator;
import javafx.geometry.Bounds;

import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.Vector3D;
import open.batoru.game.animations.tracker.TrackableAnimation;

/**
 * Flies one shatter fragment out of its card while spinning and shrinking it, or, when assembling,
 * brings it back from such a scattered state. The fragment is in the card's frame, so "toward the
 * camera" is -Z for a face-up card and +Z for a face-down one.
 */
public class AnimationCardShatterFragment extends TrackableAnimation {

	private static final int DURATION = 400;
	private static final int FLY_Z = -300;
	private static final double SPREAD = 1.5;
	private static final double JITTER = 60;

	private final Group3D fragment;
	private final boolean isDisassembling;
	private final Vector3D scatterOrigin;
	private final Vector3D scatterRotation;

	public AnimationCardShatterFragment(Group3D fragment, boolean isDisassembling, boolean isFaceUp) {
		setCycleDuration(DURATION);
		setInterpolator(isDisassembling ? Interpolator.EASE_IN : Interpolator.EASE_OUT);

		this.fragment = fragment;
		this.isDisassembling = isDisassembling;

		// Spin about the fragment's own centre, and fly outward from the card's centre.
		Bounds bounds = fragment.getBoundsInLocal();
		fragment.setPivot(bounds.getCenterX(), bounds.getCenterY(), -2);
		ThreadLocalRandom random = ThreadLocalRandom.current();
		scatterOrigin = new Vector3D(bounds.getCenterX() * SPREAD + random.nextDouble(-JITTER, JITTER),
				bounds.getCenterY() * SPREAD + random.nextDouble(-JITTER, JITTER), FLY_Z * (isFaceUp ? 1 : -1));
		scatterRotation = new Vector3D(random.nextDouble(-360, 360), random.nextDouble(-360, 360), random.nextDouble(-360, 360));

		// Assembling fragments wait out their delay already scattered.
		if (!isDisassembling) {
			interpolate(0);
		}
	}

	@Override
	protected void interpolate(double frac) {
		double t = isDisassembling ? frac : 1 - frac;
		fragment.setTranslate(Vector3D.ZERO, scatterOrigin, t);
		fragment.setRotate(scatterRotation, t);
		fragment.setScale(1 - t);
	}
}
