/*
 * Draws a mouse-transparent 75-unit plane tinted with the barrier type's colour, with a half-scale
 * gradient number as a child that shows a running count. add and remove change the count by one,
 * push the new value to the number display and return it.
 */
package open.batoru.game._3d;

import javafx.scene.image.Image;

import open.batoru.game.FieldZoneBarrierIndicators;
import open.batoru.game.FieldZoneNumbers;

public class ZoneBarrierIndicator extends Plane {

	private static final Image textureOutline = new Image("file:images/textures/gfx/zones/barrier/indicator.png");

	private int count;
	private final FieldZoneNumbers numbers;

	public ZoneBarrierIndicator(FieldZoneBarrierIndicators.BarrierType barrierType) {
		super(75, textureOutline);

		getMaterial().setDiffuseColor(barrierType.getColor());

		numbers = new FieldZoneNumbers(FieldZoneNumbers.NumberTexture.GRADIENT);
		numbers.setColor(barrierType.getColor());
		getChildren().add(numbers);
		numbers.setScale(0.5);
		// Offsets the digits along Z from the plane so they are not drawn at the same depth as it.
		numbers.setTransZ(-4);
		setMouseTransparent(true);
	}

	public int add() {
		numbers.setValue(++count);
		return count;
	}

	public int remove() {
		numbers.setValue(--count);
		return count;
	}
}
