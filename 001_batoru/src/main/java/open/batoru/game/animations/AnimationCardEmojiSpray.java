/*
 * Bursts a random number of image planes out of a card. Each plane spreads outward in its own
 * evenly spaced direction, jumps along Z in a parabola and spins, over one second with ease-out.
 * The constructor builds all planes into a group placed at the card and adds it to its owner's
 * player field, and the finish handler removes the group again. The shorter constructor draws
 * images from numbered emoji files and also calls setStaticCycleDuration.
 */
package open.batoru.game.animations;

import java.util.function.Supplier;

import javafx.animation.Interpolator;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import open.batoru.UtilRandom;
import open.batoru.game.Zone;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.Plane;
import open.batoru.game.animations.tracker.TrackableAnimation;
import open.batoru.ui.UI;

public class AnimationCardEmojiSpray extends TrackableAnimation {

	private final Plane[] listEmojis;

	private final int[] listEmojiSpread;
	private final int[] listEmojiJump;
	private final int[] listEmojiRotate;

	private final double[] listEmojiSpreadAngle;

	private final Group3D node = new Group3D();

	private static final int DURATION = 1000;
	private static final int NUM_EMOJI_TYPES = 10;

	public AnimationCardEmojiSpray(Card3D card3D,
								   int minCount, int maxCount,
								   int minSpread, int maxSpread,
	                               int minRotate, int maxRotate,
	                               int minJump, int maxJump) {
		this(card3D, minCount, maxCount,
				minSpread, maxSpread,
				minRotate, maxRotate,
				minJump, maxJump,
				() -> {
					final var i = UtilRandom.get_z(NUM_EMOJI_TYPES);
					return new Image("file:images/textures/gfx/vtuber/emojis/" + i + ".png");
				});
		setStaticCycleDuration(DURATION);
	}

	public AnimationCardEmojiSpray(Card3D card3D,
								   int minCount, int maxCount,
								   int minSpread, int maxSpread,
								   int minRotate, int maxRotate,
								   int minJump, int maxJump,
								   Supplier<Image> imageSupplier) {
		setCycleDuration(DURATION);
		setInterpolator(Interpolator.EASE_OUT);

		final int num = UtilRandom.get(minCount, maxCount);

		listEmojis = new Plane[num];
		listEmojiSpread = new int[num];
		listEmojiJump = new int[num];
		listEmojiRotate = new int[num];
		listEmojiSpreadAngle = new double[num];

		for (int i = 0; i < num; i++){

			// The supplier runs once per plane, so each plane can show a different image.
			final Plane emoji = new Plane(72, imageSupplier.get());
			emoji.setMouseTransparent(true);
			emoji.setTransZ(-8);
			node.getChildren().add(emoji);

			listEmojis[i] = emoji;
			listEmojiSpread[i] = UtilRandom.get(minSpread, maxSpread);
			// Negated so the jump moves toward negative Z.
			listEmojiJump[i] = -UtilRandom.get(minJump, maxJump);
			listEmojiRotate[i] = UtilRandom.get(minRotate, maxRotate);
			// spread the emojis evenly around a circle
			listEmojiSpreadAngle[i] = Math.toRadians(i * (360.0 / num));
		}

		final var zone = card3D.getOwnerZone();

		node.setTranslate(card3D);

		// When maxJump is 0, the whole group is moved a further 8 units toward negative Z.
		if (maxJump == 0) node.setTransZ(node.getTransZ() - 8);

		UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(Zone.getZoneOwner(zone)).getChildren().add(node);

		// The zone is captured at construction, so removal targets the field of the owner at that
		// time.
		setOnAnimationFinished(() -> UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(Zone.getZoneOwner(zone)).getChildren().remove(node));
	}

	public void colorize(Color color) {
		// Casts every child to Plane. The constructor only adds planes to this group.
		node.getChildren().forEach(emoji -> ((Plane)emoji).getMaterial().setDiffuseColor(color));
	}

	@Override
	protected void interpolate(double frac) {
		for (int i = 0; i < listEmojis.length; i++) {
			final var emoji = listEmojis[i];

			// Each plane moves in a straight line to spread units along its angle. For example,
			// spread 100 at 90 degrees ends at (0, 100) when frac is 1.
			emoji.setTransX(listEmojiSpread[i] * Math.cos(listEmojiSpreadAngle[i]) * frac);
			emoji.setTransY(listEmojiSpread[i] * Math.sin(listEmojiSpreadAngle[i]) * frac);
			// parabolic jump, peaking at half of the animation
			emoji.setTransZ(listEmojiJump[i] * 4 * frac * (1 - frac));

			// Spin grows linearly to the full rotate value. The jump returns to 0 at the end; for
			// example, a jump of -200 reaches -200 * 4 * 0.25 = -200 at frac 0.5.
			emoji.setRotateZ(listEmojiRotate[i] * frac);
		}
	}
}
