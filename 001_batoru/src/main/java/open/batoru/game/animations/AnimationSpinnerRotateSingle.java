/*
 * Spins each node of the current spinner in place about its own Z axis, one full turn per cycle of
 * speed milliseconds, repeating until stopped.
 */
package open.batoru.game.animations;

import javafx.animation.Interpolator;
import javafx.scene.Node;
import javafx.util.Duration;

import open.batoru.game.FieldZoneSpinner;
import open.batoru.game._3d.Group3D;

/**
 * Spins every node in place about Z, one turn per cycle.
 */
public class AnimationSpinnerRotateSingle extends AnimationSpinnerRotate
{
	private FieldZoneSpinner spinner;
	private final int offsetZ;
	
	public AnimationSpinnerRotateSingle(int speed, int offsetZ)
	{
		setCycleDuration(Duration.millis(speed));
		setCycleCount(-1);
		setInterpolator(Interpolator.LINEAR);
		
		this.offsetZ = offsetZ;
	}
	
	@Override
	public void setSpinner(FieldZoneSpinner spinner)
	{
		this.spinner = spinner;
		// Each spinner handed over is moved to this Z offset, so a replacement spinner gets the
		// same offset.
		spinner.setTranslateZ(offsetZ);
	}
	
	@Override
	protected void interpolate(double frac)
	{
		// setSpinner must have been called before play; the node list is read again every frame,
		// so a changed list is picked up.
		for (Node node : spinner.getListSpinNodes())
			((Group3D) node).setRotateZ(360 * frac);
	}
}
