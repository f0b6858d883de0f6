package open.batoru.game.animations;

import javafx.animation.Interpolator;
import javafx.scene.paint.Color;

import open.batoru.game._3d.TexturedMesh;
import open.batoru.game.animations.tracker.TrackableAnimation;

/**
 * Tints a mesh from one colour to another, and back again when returnToFrom is set.
 */
public class AnimationTexturedMeshFlash extends TrackableAnimation {

	private static final int DURATION = 500;

	private final TexturedMesh mesh;
	private final Color colorFrom, colorTo;
	private final boolean returnToFrom;

	public AnimationTexturedMeshFlash(TexturedMesh mesh, Color colorFrom, Color colorTo, boolean returnToFrom) {
		setCycleDuration(DURATION);
		setInterpolator(Interpolator.LINEAR);

		this.mesh = mesh;
		this.colorFrom = colorFrom;
		this.colorTo = colorTo;
		this.returnToFrom = returnToFrom;
	}

	@Override
	protected void interpolate(double frac) {
		// Returning flashes peak at half time and end exactly on the start colour.
		double t = returnToFrom ? 1 - Math.abs(2 * frac - 1) : frac;
		mesh.getMaterial().setDiffuseColor(colorFrom.interpolate(colorTo, t));
	}
}
