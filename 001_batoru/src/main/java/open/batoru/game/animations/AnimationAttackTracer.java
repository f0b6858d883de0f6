/*
 * Loops a line of tinted tracer icons endlessly from the centre of one SIGNI zone to the centre of
 * another, along an arc in Z. The constructor measures both zones' scene centres and derives the
 * heading, arc apex, tilt and icon count, then adds the icons to the game field. interpolate moves
 * each icon according to its own phase. play and stop register and unregister the animation with
 * AnimationTracker, and stop also removes the icons from the field and empties the list.
 */
package open.batoru.game.animations;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.Interpolator;
import javafx.animation.Transition;
import javafx.geometry.Bounds;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.shape.CullFace;
import javafx.util.Duration;

import open.batoru.game.ZoneSIGNI;
import open.batoru.game._3d.Plane;
import open.batoru.game._3d.Vector3D;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.ui.UI;

public class AnimationAttackTracer extends Transition {

	/**
	 * One full pass of the icon line takes 7.5 seconds. A cycle count of -1 repeats it
	 * indefinitely.
	 */
	private static final int DURATION = 7500;

	private static final double ARC_HEIGHT = 500.0;

	private final Color color;

	private final Vector3D coords1, coords2;
	private final int numIcons;
	private final double midZ;
	private final double angleZ, angleArc;

	private final List<TracerIcon> icons = new ArrayList<>();

	public AnimationAttackTracer(ZoneSIGNI zone1, ZoneSIGNI zone2, Color color) {

		setCycleDuration(Duration.millis(DURATION));
		setInterpolator(Interpolator.LINEAR);
		setCycleCount(-1);

		this.color = color;

		// Scene-space centre of each zone: the max bound minus half the extent on each axis.
		final Bounds b1 = zone1.getNode().localToScene(zone1.getNode().getBoundsInLocal());
		final var x1 = b1.getMaxX() - b1.getWidth() / 2.0;
		final var y1 = b1.getMaxY() - b1.getHeight() / 2.0;
		final var z1 = b1.getMaxZ() - b1.getDepth() / 2.0;
		coords1 = new Vector3D(x1, y1, z1);

		final Bounds b2 = zone2.getNode().localToScene(zone2.getNode().getBoundsInLocal());
		final var x2 = b2.getMaxX() - b2.getWidth() / 2.0;
		final var y2 = b2.getMaxY() - b2.getHeight() / 2.0;
		final var z2 = b2.getMaxZ() - b2.getDepth() / 2.0;
		coords2 = new Vector3D(x2, y2, z2);

		final var deltaX = coords2.getX() - coords1.getX();
		final var deltaY = coords2.getY() - coords1.getY();
		// Heading in the XY plane from zone1 to zone2, used as every icon's Z rotation. For
		// example, deltaX 300 and deltaY 300 gives 45 degrees.
		angleZ = Math.toDegrees(Math.atan2(deltaY, deltaX));

		// The control point sits ARC_HEIGHT below the larger of the two Z values.
		midZ = Math.max(coords1.getZ(), coords2.getZ()) - ARC_HEIGHT;

		final var distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
		// Tilt at the ends of the path, which icons sweep from +angleArc to -angleArc. For
		// example, distance 1000 gives 1 - 500/1000/4 = 0.875; acos of that is about 28.96
		// degrees, doubled to about 57.9.
		angleArc = Math.toDegrees(2 * Math.acos(1.0 - ARC_HEIGHT / distance / 4.0));

		// The cast applies to distance alone, so this is integer division of the truncated
		// distance by 28. For example, 1000 gives 35 icons.
		numIcons = (int) distance / TracerIcon.WIDTH;
		for (int i = 0; i < numIcons; i++){
			final var icon = new TracerIcon(i);
			icons.add(icon);
		}
		UI.getTabGame().getFieldScene().getGameField().getChildren().addAll(icons);
	}

	@Override
	public void interpolate(double frac) {
		for (var icon : icons) {
			icon.move(frac);
		}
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
		UI.getTabGame().getFieldScene().getGameField().getChildren().removeAll(icons);
		icons.clear();
	}

	private class TracerIcon extends Plane {

		private static final int WIDTH = 28;
		private static final int HEIGHT = 60;

		private static final Image TEXTURE = new Image("file:images/textures/gfx/tracer.png");

		private final int id;

		public TracerIcon(int id) {
			super(WIDTH, HEIGHT, TEXTURE);

			getMaterial().setDiffuseColor(AnimationAttackTracer.this.color);
			getRender().setCullFace(CullFace.NONE);
			setMouseTransparent(true);

			this.id = id;
			setRotateZ(AnimationAttackTracer.this.angleZ);
		}

		public void move(double frac) {

			// Each icon is shifted by id/numIcons of a cycle, so the icons are evenly spaced and
			// wrap back to the start after passing the end. With 35 icons, icon 7 at frac 0.9 sits
			// at 1.1 mod 1 = 0.1.
			frac = (frac + (double) (id) / numIcons) % 1.0;

			// Quadratic Bezier with start 0, control midZ and end at the target zone's Z, relative to the start zone's Z.
			final double zOffset = 2 * (1 - frac) * frac * (midZ - coords1.getZ()) + frac * frac * (coords2.getZ() - coords1.getZ());
			// Tilt moves linearly from +angleArc at the start to -angleArc at the end, so icons
			// lean one way while rising and the other way while descending.
			final double angleY = (1 - frac) * AnimationAttackTracer.this.angleArc + frac * -AnimationAttackTracer.this.angleArc;

			// Icons travel along the heading for numIcons * WIDTH, which is the distance rounded
			// down to whole icons. The line can therefore end up to one icon short of zone2's
			// centre.
			final double xOffset = Math.cos(Math.toRadians(AnimationAttackTracer.this.angleZ)) * numIcons * (double) WIDTH * frac;
			final double yOffset = Math.sin(Math.toRadians(AnimationAttackTracer.this.angleZ)) * numIcons * (double) WIDTH * frac;

			setTranslate(new Vector3D(AnimationAttackTracer.this.coords1, xOffset, yOffset, zOffset));
			setRotateY(angleY);
		}
	}
}
