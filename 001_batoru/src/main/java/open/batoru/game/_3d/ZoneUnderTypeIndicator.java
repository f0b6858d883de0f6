/*
 * Draws a mouse-transparent 349 by 450 plane with a card-under type's image and colour, plus a
 * count that add and remove change by one and return. Only the CardUnderType constructor records
 * the type; with the image-and-colour constructor, getUnderType returns null.
 */
package open.batoru.game._3d;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import open.batoru.core.gameplay.GameConst;

public class ZoneUnderTypeIndicator extends Plane {

	private GameConst.CardUnderType underType;
	private int count;

	public ZoneUnderTypeIndicator(GameConst.CardUnderType underType) {
		this(underType.getImage(), underType.getColor());
		this.underType = underType;
	}

	public ZoneUnderTypeIndicator(Image texture, Color color) {
		super(349, 450, texture);

		// A null colour leaves the diffuse colour as Plane set it.
		if (color != null) getMaterial().setDiffuseColor(color);
		setMouseTransparent(true);
	}

	public int add() {
		return ++count;
	}

	public int remove() {
		return --count;
	}

	public GameConst.CardUnderType getUnderType() {
		return underType;
	}

	public int getCount() {
		return count;
	}
}
