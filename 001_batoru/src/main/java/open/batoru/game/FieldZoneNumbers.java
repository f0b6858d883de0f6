/*
 * Shows a number as a row of textured 3D digit planes centred on this group's origin, or as one
 * infinity plane when the value is positive infinity. Changes come in through adjustValue, which
 * stops any running AnimationPowerChange and then either jumps straight to the new value or starts
 * a new animation between the old and new values. setValue rebuilds every plane on each call. The
 * last colour given to setColor is stored and reapplied to the new planes, so the tint survives
 * value changes.
 */
package open.batoru.game;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

import open.batoru.Main;
import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.Plane;
import open.batoru.game.animations.AnimationPowerChange;

public class FieldZoneNumbers extends Group3D {
	
	public enum NumberTexture { GRADIENT, OUTLINE }
	
	private final List<Plane> listNumberPlanes = new ArrayList<>();
	
	private final NumberTexture textureType;
	private Color textureColor;
	private AnimationPowerChange aniChange;
	private double value;
	
	public FieldZoneNumbers(NumberTexture texture) {
		textureType = texture;
		// The digits do not take mouse events, so clicks pass to the nodes beneath them.
		setMouseTransparent(true);
	}
	
	public void adjustValue(double baseValue, double oldValue, double newValue) {
		// Any running change animation is stopped first, so only the newest one drives these
		// planes.
		if (aniChange != null) {
			aniChange.stop();
		}
		
		// Infinity on either side cannot be interpolated, so the value is set at once and tinted
		// by comparing it with the base.
		if (oldValue == Double.POSITIVE_INFINITY || newValue == Double.POSITIVE_INFINITY) {
			setValue(newValue);
			setColorByValue(baseValue, newValue);
		} else {
			aniChange = new AnimationPowerChange(this, baseValue, oldValue, newValue);
			aniChange.play();
		}
	}
	
	public void setValue(double value) {
		getChildren().clear();
		listNumberPlanes.clear();
		
		// Negative values are clamped to zero so the rounded string has no minus sign and every
		// character is a digit.
		if (value < 0)
			value = 0;
		
		if (value == Double.POSITIVE_INFINITY) { // Infinity
			Plane plane = new Plane(180/2, 128/2, Main.getImageCache().getDigitInfiniteTextureImage(), Plane.TextureTrimMode.FRAME);
			listNumberPlanes.add(plane);
			getChildren().add(plane);
			if (textureColor != null)
				setColor(textureColor);
			this.value = value;
			return;
		}
		
		// Math.round gives a long, so 12.5 is shown as "13". With 50 units between digits, three
		// digits get an origin of -50 and sit at -50, 0 and 50.
		String numberString = String.valueOf(Math.round(value));
		double originOffset = -calculateOffset(numberString.length() - 1)/2;
		for (int i = 0; i < numberString.length(); i++) {
			int digit = Character.digit(numberString.charAt(i), 10);
			Plane plane = new Plane(90/2, 128/2, Main.getImageCache().getDigitTextureImage(digit, textureType),
					textureType == NumberTexture.GRADIENT ? Plane.TextureTrimMode.FRAME : Plane.TextureTrimMode.NONE);
			plane.setTransX(originOffset + calculateOffset(i));
			listNumberPlanes.add(plane);
			getChildren().add(plane);
		}
		if (textureColor != null)
			setColor(textureColor);
		
		// The stored value is the clamped one, so -5 is read back as 0.
		this.value = value;
	}
	
	public void setColor(Color color) {
		textureColor = color;
		for (Plane plane : listNumberPlanes)
			plane.getMaterial().setDiffuseColor(color);
	}
	
	public double getValue() {
		return value;
	}
	
	public AnimationPowerChange getAnimation() {
		return aniChange;
	}
	
	public final double calculateOffset(int order) {
		return order * 50;
	}
	
	/**
	 * The colour shows the change from the base: white when equal, light green above and light
	 * coral below.
	 */
	public void setColorByValue(double base, double value) {
		if (value == base)
			setColor(Color.WHITE);
		else if (value > base)
			setColor(Color.LIGHTGREEN);
		else
			setColor(Color.LIGHTCORAL);
	}
	
}
