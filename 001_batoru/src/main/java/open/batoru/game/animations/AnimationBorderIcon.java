/*
 * Loops a ring of icons around the edge of a zone or a card, with each icon sliding along the
 * rectangle's perimeter so the ring appears to rotate. The general constructor sizes the
 * rectangle, builds the icons into a Group3D and attaches it to the player field chosen by the
 * flip flag. The zone and card constructors then place and orient that group. For cards, a
 * translate listener keeps the border following the card until stop clears it. stop also
 * unregisters from AnimationTracker, clears the icons and detaches the group from the field.
 */
package open.batoru.game.animations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.animation.Interpolator;
import javafx.animation.Transition;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import open.batoru.Main;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.game.FieldZone;
import open.batoru.game.Zone;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.Plane;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.ui.UI;

public class AnimationBorderIcon extends Transition {

	private static final int DURATION = 7500;

	public enum BorderType {
		INNER, OUTER
	}

	private final Group3D border;
	private final List<BorderIcon> listIcons = new ArrayList<>();
	private final Group3D root;

	private Card3D card3D;

	private final int w, h, offset;

	public AnimationBorderIcon(Zone zone, TargetFilter.TargetHint hintTargetType) {
		// Zone borders sit inside the zone's own area with 48-unit icons and no offset. They are
		// placed 8 units lower in Z than the zone node.
		this(zone.isFlipped(), zone.getWidth(), zone.getHeight(), hintTargetType, 48, BorderType.INNER, 0);

		if (zone instanceof FieldZone fieldZone && FieldZone.isOccupied(fieldZone)) {
			card3D = zone.getTopCard();
		}

		border.setTranslate(zone.getNode());
		border.setTransZ(border.getTransZ() - 8);
		border.setRotate(zone.getNode());
	}

	public AnimationBorderIcon(Card3D card3D, TargetFilter.TargetHint hintTargetType) {
		// Card borders use a fixed 250 by 349 area that grows by 40, so the ring sits outside the
		// card.
		this(card3D.getOwnerZone().isFlipped(), 250, 349, hintTargetType, 48, BorderType.OUTER, 40);

		this.card3D = card3D;

		border.setTranslate(card3D);
		// Z comes from the card's scene position rather than its local translate, minus 6.
		border.setTransZ(card3D.localToScene(0, 0, 0).getZ() - 6);

		border.setRotate(card3D);

		// For a flipped zone's hand card, the border is stood up at -90 about X and shifted 6 in
		// Y. The listener repeats that Y shift on every card move.
		if (card3D.getOwnerZone().isFlipped() && card3D.getOwnerZone().getZoneLocation() == GameConst.CardLocation.HAND) {
			border.setRotateX(-90);
			border.setTransY(border.getTransY() - 6);
			card3D.setOnTranslate((x, y, z) -> border.setTranslate(x, y - 6, z - 6));
		} else {
			card3D.setOnTranslate((x, y, z) -> border.setTranslate(x, y, z - 6));
		}
	}

	public AnimationBorderIcon(boolean isFlipped, int areaWidth, int areaHeight, TargetFilter.TargetHint hintTargetType, int iconSize, BorderType borderType, int borderOffset) {
		this.border = new Group3D();

		setCycleDuration(Duration.millis(DURATION));
		setInterpolator(Interpolator.LINEAR);
		setCycleCount(-1);

		// OUTER grows both sides by borderOffset and INNER shrinks them. For a card, 250+40 and
		// 349+40 give w 145 and h 194 after integer halving.
		if (borderType == BorderType.OUTER) {
			areaWidth += borderOffset;
			areaHeight += borderOffset;
		} else {
			areaWidth -= borderOffset;
			areaHeight -= borderOffset;
		}

		this.w = areaWidth / 2;  // half-width of the area
		this.h = areaHeight / 2; // half-height of the area
		this.offset = iconSize / 2; // icon half-width/height to shift the border

		if (isFlipped) {
			border.setRotateZ(border.getRotateZ() + 180);
		}

		final var texture = Main.getImageCache().getBorderTextureImage(hintTargetType);
		createBorderIcons(iconSize, texture);
		border.setMouseTransparent(true);

		root = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByZoneFlip(isFlipped);
		root.getChildren().add(border);
	}

	private void createBorderIcons(int iconSize, Image texture) {
		// Divides the full perimeter, 4*(w+h), by the icon size and subtracts 4 for the corners.
		// For the card example, 1356/48 is 28 in integer division, giving 24 icons.
		final int totalIcons = 4 * (w + h) / iconSize - 4;
		for (int i = 0; i < totalIcons; i++) {
			listIcons.add(new BorderIcon(iconSize, texture, i));
		}
		border.getChildren().addAll(listIcons);
	}

	@Override
	protected void interpolate(double frac) {
		for (var icon : listIcons) {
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
		listIcons.clear();
		if (card3D != null) card3D.setOnTranslate(null);
		border.getChildren().clear();
		root.getChildren().remove(border);
	}

	public Card3D getSourceCard3D() {
		return card3D;
	}

	public class BorderIcon extends Plane {

		private final double WIDTH, HEIGHT;
		private final double PERIMETER;
		private final double idOffset;

		public BorderIcon(int iconSize, Image texture, int id) {
			super(iconSize, texture);

			// WIDTH and HEIGHT are the lengths of the path that icon centres follow, inset by half
			// an icon. For the card example with offset 24, they are 242 and 340, making a
			// perimeter of 1164.
			WIDTH = (w - offset) * 2;
			HEIGHT = (h - offset) * 2;
			PERIMETER = (WIDTH + HEIGHT) * 2;

			setRotate(border);
			// Successive icons start one icon size apart along the path.
			idOffset = id * iconSize;
		}

		public void move(double frac) {

			// Position along the path, walked top edge, then right, bottom and left, wrapping with
			// modulo. For example, with perimeter 1164, icon 3 (offset 144) at frac 0.5 lands at
			// 726, which is on the bottom edge, giving x = 121 - 144 = -23 and y = 170.
			double position = (frac * PERIMETER + idOffset) % PERIMETER;
			double x, y;

			if (position < WIDTH) { // Top edge
				x = -w + offset + position;
				y = -h + offset;
			} else if (position < WIDTH + HEIGHT) { // Right edge
				x = w - offset;
				y = -h + offset + (position - WIDTH);
			} else if (position < 2 * WIDTH + HEIGHT) { // Bottom edge
				x = (w - offset) - (position - WIDTH - HEIGHT);
				y = h - offset;
			} else { // Left edge
				x = -w + offset;
				y = (h - offset) - (position - 2 * WIDTH - HEIGHT);
			}
			setTranslate(x, y);
		}
	}

	public void colorize(Color color) {
		for (var icon : listIcons) {
			icon.getMaterial().setDiffuseColor(color);
		}
	}

	/**
	 * Matches by reference and returns the first match, or null if there is none.
	 */
	public static AnimationBorderIcon findBorderByCard3D(List<AnimationBorderIcon> listAniBorder, Card3D card3D) {
		return listAniBorder.stream()
				.filter(aniBorder -> aniBorder.getSourceCard3D() == card3D)
				.findFirst()
				.orElse(null);
	}

	public static void stopAll(List<AnimationBorderIcon> listAniBorder) {
		for (var aniBorder : listAniBorder) {
			aniBorder.stop();
		}
	}

	/**
	 * The map's keys are ignored; every value is stopped.
	 */
	public static void stopAll(Map<?, AnimationBorderIcon> mapAniBorder) {
		mapAniBorder.forEach((param, aniBorder) -> {
			aniBorder.stop();
		});
	}
}
