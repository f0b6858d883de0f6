/*
 * Blinks a text, and a button's text when one is given, toward white and back once per second
 * until stopped. It then restores the colours captured at construction. play and stop also
 * register and unregister the animation with the animation tracker.
 */
package open.batoru.game.animations;

import javafx.animation.Interpolator;
import javafx.animation.Transition;
import javafx.scene.control.Labeled;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Text;
import javafx.util.Duration;

import open.batoru.game.animations.tracker.AnimationTracker;

/**
 * Blinks a text, and optionally a button's text, between its own colour and white until stopped.
 * Stopping restores the original colours.
 */
public class AnimationUITextFlash extends Transition {

	private static final int DURATION = 1000;

	private final Labeled button;
	private final Text text;
	private final Paint fillText, fillButton;

	public AnimationUITextFlash(Labeled button, Text text) {
		setCycleDuration(Duration.millis(DURATION));
		setCycleCount(INDEFINITE);
		setInterpolator(Interpolator.LINEAR);

		this.button = button;
		this.text = text;
		// These colours are read once here, so stop restores the colours from construction time,
		// not from when play was called.
		this.fillText = text.getFill();
		this.fillButton = button != null ? button.getTextFill() : null;
	}

	@Override
	protected void interpolate(double frac) {
		// This is a triangle wave: frac 0 gives 0, frac 0.5 gives full white and frac 1 gives 0
		// again.
		double t = 1 - Math.abs(2 * frac - 1);
		text.setFill(blend(fillText, t));
		if (button != null) {
			button.setTextFill(blend(fillButton, t));
		}
	}

	private static Paint blend(Paint fill, double t) {
		// A paint that is not a plain Color, such as a gradient, is returned unchanged and does
		// not blink.
		return fill instanceof Color color ? color.interpolate(Color.WHITE, t) : fill;
	}

	@Override
	public void play() {
		AnimationTracker.addRunningAnimation(this);
		super.play();
	}

	@Override
	public void stop() {
		AnimationTracker.removeRunningAnimation(this);
		super.stop();
		text.setFill(fillText);
		if (button != null) {
			button.setTextFill(fillButton);
		}
	}
}
