package open.batoru.game.animations;

import javafx.animation.Interpolator;

import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Vector3D;
import open.batoru.game.animations.tracker.TrackableAnimation;

/**
 * Turns a card over about Y. It either turns to the side its card index faces (0 face up, 180
 * face down) or, without that, simply turns half a turn from where it is, so one instance can be
 * played several times. The end angle is always exactly 0 or 180.
 */
public class AnimationCardFlip extends TrackableAnimation {

	private static final int DURATION = 450;

	private final Card3D card3D;
	private final boolean isToCardFace;
	private Vector3D rotationOffset = Vector3D.ZERO;
	private Vector3D rotationStart;
	private Vector3D rotationDiff;

	public AnimationCardFlip(Card3D card3D) {
		this(card3D, true);
	}

	public AnimationCardFlip(Card3D card3D, boolean isToCardFace) {
		setCycleDuration(DURATION);
		setInterpolator(Interpolator.EASE_BOTH);

		this.card3D = card3D;
		this.isToCardFace = isToCardFace;
	}

	/**
	 * Added to the end rotation, e.g. (0, 0, -90) to turn a downed card as well.
	 */
	public void setRotationOffset(Vector3D rotationOffset) {
		this.rotationOffset = rotationOffset;
	}

	@Override
	public void play() {
		rotationStart = new Vector3D(card3D, Vector3D.VectorType.ROTATION);
		double diffY = isToCardFace ? (card3D.getCardIndex().isFaceUp() ? 0 : 180) - rotationStart.getY() : 180;
		rotationDiff = new Vector3D(rotationOffset, 0, diffY, 0);

		card3D.showBack();
		card3D.showFace();
		super.play();
	}

	@Override
	protected void interpolate(double frac) {
		card3D.setRotate(rotationStart, rotationDiff, frac);
		if (frac == 1) {
			card3D.setRotateY(((rotationStart.getY() + rotationDiff.getY()) % 360 + 360) % 360);
		}
	}
}
