/*
 * Moves the nodes of a spinner around a circle of fixed radius at constant speed, without end,
 * making one full turn per cycle of the given length. setSpinner must run before playback: it
 * pushes the spinner back by offsetZ and spaces the start angles evenly.
 */
package open.batoru.game.animations;

import javafx.animation.Interpolator;
import javafx.util.Duration;

import open.batoru.game.FieldZoneSpinner;
import open.batoru.game._3d.Group3D;

public class AnimationSpinnerRotateCustom extends AnimationSpinnerRotate
{
	private FieldZoneSpinner spinner;
	private double[] startAngle;
	
	private final int radius;
	private final int offsetZ;
	
	public AnimationSpinnerRotateCustom(int speed, int radius, int offsetZ)
	{
		setCycleDuration(Duration.millis(speed));
		setCycleCount(-1);
		setInterpolator(Interpolator.LINEAR);
		
		this.radius = radius;
		this.offsetZ = offsetZ;
	}
	
	@Override
	public void setSpinner(FieldZoneSpinner spinner)
	{
		this.spinner = spinner;
		spinner.setTranslateZ(offsetZ);
		
		startAngle = new double[spinner.getListSpinNodes().size()];
		
		// The start angles are spread evenly around the circle: with four nodes they are 0, 90,
		// 180 and 270 degrees.
		for (int i = 0; i < spinner.getListSpinNodes().size(); i++)
			startAngle[i] = i * (360.0/spinner.getListSpinNodes().size());
	}
	
	@Override
	protected void interpolate(double frac)
	{	
		for (int i = 0; i < spinner.getListSpinNodes().size(); i++)
		{
			Group3D nodeSpin = (Group3D) spinner.getListSpinNodes().get(i);
			
			double angle = (startAngle[i] + 360 * frac) % 360;
			double sin = Math.sin(Math.toRadians(angle));
			double cos = Math.cos(Math.toRadians(angle));
			
			// An angle of 0 puts a node at (0, radius), and an angle of 90 puts it at (radius, 0).
			nodeSpin.setTransX(sin * radius);
			nodeSpin.setTransY(cos * radius);
		}
	}
}
