package open.batoru.game.animations;

import javafx.animation.Transition;

import open.batoru.game.FieldZoneSpinner;
import open.batoru.game.animations.tracker.AnimationTracker;

/**
 * Endless rotation of a spinner's nodes. The spinner hands itself over again whenever its nodes
 * change.
 */
public abstract class AnimationSpinnerRotate extends Transition
{
	public abstract void setSpinner(FieldZoneSpinner spinner);
	
	@Override
	public void play()
	{
		AnimationTracker.addRunningAnimation(this);
		super.play();
	}
	
	@Override
	public void stop()
	{
		AnimationTracker.removeRunningAnimation(this);
		super.stop();
	}
}
