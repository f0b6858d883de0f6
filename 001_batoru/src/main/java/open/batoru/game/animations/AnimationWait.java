package open.batoru.game.animations;

import open.batoru.game.animations.tracker.TrackableAnimation;

/**
 * Does nothing for the given time (scaled by the game speed), to space tracked animations.
 */
public class AnimationWait extends TrackableAnimation {

	public AnimationWait(double millis) {
		setCycleDuration(millis);
	}

	@Override
	protected void interpolate(double frac) {
	}
}
