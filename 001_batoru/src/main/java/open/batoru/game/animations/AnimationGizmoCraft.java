package open.batoru.game.animations;

import javafx.animation.Interpolator;

import open.batoru.game._3d.GizmoCraft;
import open.batoru.game.animations.tracker.TrackableAnimation;

/**
 * Turns the craft gizmo's gears and counts its percentage from 0 to 100 over the given time. The
 * time is used as given, since callers derive it from already speed-scaled durations.
 */
public class AnimationGizmoCraft extends TrackableAnimation {

	private static final int GEAR_TURN = 360;

	private final GizmoCraft gizmoCraft;
	private long lastPercent;

	public AnimationGizmoCraft(GizmoCraft gizmoCraft, double duration) {
		setStaticCycleDuration(duration);
		setInterpolator(Interpolator.LINEAR);

		this.gizmoCraft = gizmoCraft;
	}

	@Override
	protected void interpolate(double frac) {
		gizmoCraft.setGearRotate(GEAR_TURN * frac);
		// setPercentValue rebuilds the digits, so only when the shown number changes.
		long percent = Math.round(100 * frac);
		if (percent != lastPercent) {
			lastPercent = percent;
			gizmoCraft.setPercentValue(percent);
		}
	}
}
