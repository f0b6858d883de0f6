package open.batoru.game.animations;

import javafx.animation.Interpolator;

import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Group3D;
import open.batoru.game.animations.tracker.TrackableAnimation;

/**
 * Raises a hand card along the hand's tilted plane, or lowers it back to its rest height. It starts
 * from wherever the card is, so it can replace a hover animation stopped midway.
 */
public class AnimationHandHover extends TrackableAnimation {

	private static final int DURATION = 120;
	private static final int HEIGHT = 60;

	private final Group3D handNode;
	private final Card3D card3D;
	private final boolean forward;
	private double startY, startZ, diffY, diffZ;

	public AnimationHandHover(Group3D handNode, Card3D card3D, boolean forward) {
		setStaticCycleDuration(DURATION);
		setInterpolator(Interpolator.EASE_OUT);

		this.handNode = handNode;
		this.card3D = card3D;
		this.forward = forward;
	}

	@Override
	public void play() {
		// "Up" in the hand's plane, which is tilted about X like the hand node.
		double angle = Math.toRadians(handNode.getRotateX());
		double lift = forward ? HEIGHT : 0;
		startY = card3D.getTransY();
		startZ = card3D.getTransZ();
		diffY = handNode.getTransY() - lift * Math.cos(angle) - startY;
		diffZ = handNode.getTransZ() - lift * Math.sin(angle) - startZ;
		super.play();
	}

	@Override
	protected void interpolate(double frac) {
		card3D.setTransY(startY + diffY * frac);
		card3D.setTransZ(startZ + diffZ * frac);
	}
}
