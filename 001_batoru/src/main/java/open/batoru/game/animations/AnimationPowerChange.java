package open.batoru.game.animations;

import javafx.animation.Interpolator;

import open.batoru.game.FieldZoneNumbers;
import open.batoru.game.animations.tracker.TrackableAnimation;

/**
 * Counts a zone's number from the old value to the new one, coloured against the base value.
 */
public class AnimationPowerChange extends TrackableAnimation {

	private static final int DURATION = 500;

	private final FieldZoneNumbers numbers;
	private final double baseValue, oldValue, newValue;
	private long lastShown;

	public AnimationPowerChange(FieldZoneNumbers numbers, double baseValue, double oldValue, double newValue) {
		setCycleDuration(DURATION);
		setInterpolator(Interpolator.EASE_OUT);

		this.numbers = numbers;
		this.baseValue = baseValue;
		this.oldValue = oldValue;
		this.newValue = newValue;
		this.lastShown = Math.round(oldValue) - 1;
	}

	@Override
	protected void interpolate(double frac) {
		double value = oldValue + (newValue - oldValue) * frac;
		// setValue rebuilds the digit planes, so only when the shown number changes.
		if (Math.round(value) != lastShown || frac == 1) {
			lastShown = Math.round(value);
			numbers.setValue(frac == 1 ? newValue : lastShown);
			numbers.setColorByValue(baseValue, frac == 1 ? newValue : lastShown);
		}
	}
}
