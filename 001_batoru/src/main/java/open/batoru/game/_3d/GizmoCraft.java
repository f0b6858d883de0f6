/*
 * Builds a pale-green 3D gauge from a border frame, two gear planes, a text plane and a numeric
 * readout, laid out in one of two fixed arrangements chosen once in the constructor. After
 * construction only the gears and the readout are kept in fields. Callers drive them through
 * setGearRotate, which turns both gears together, and setPercentValue, which forwards to the
 * readout.
 */
package open.batoru.game._3d;

import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import open.batoru.game.FieldZoneNumbers;

/**
 * Эволюция в 3D.
 */
public class GizmoCraft extends Group3D {
    
    private final Plane meshGearBig, meshGearSmall;
    private final FieldZoneNumbers numbers;
    /**
     * One shared tint for the border, both gears, the text and the numbers, so every part matches.
     */
    private static final Color color = Color.PALEGREEN;
    
    public GizmoCraft(boolean isVertical) {
        Plane meshBorder = new Plane(349, 450, TEXTURE_BORDER);
        meshGearBig = new Plane(151, TEXTURE_GEAR_BIG);
        meshGearSmall = new Plane(79, TEXTURE_GEAR_SMALL);
        Plane meshText = new Plane(127, 75, TEXTURE_TEXT);
        numbers = new FieldZoneNumbers(FieldZoneNumbers.NumberTexture.OUTLINE);
        numbers.setScale(0.6);
        // The readout shows 0.0 until setPercentValue is first called.
        numbers.setValue(0.0);
        meshBorder.getMaterial().setDiffuseColor(color);
        meshGearBig.getMaterial().setDiffuseColor(color);
        meshGearSmall.getMaterial().setDiffuseColor(color);
        meshText.getMaterial().setDiffuseColor(color);
        numbers.setColor(color);
        
        if (isVertical) {
            meshGearBig.setTranslate(-94, 141, -8);
            meshGearSmall.setTranslate(-18, 66, -8);
            numbers.setTranslate(68, 195, -8);
            meshText.setTranslate(97, 175, -8);
        } else {
            meshGearBig.setTranslate(-144, 91, -8);
            meshGearSmall.setTranslate(-68, 16, -8);
            numbers.setTranslate(118, 145, -8);
            meshText.setTranslate(147, 125, -8);
            meshBorder.setRotateZ(90);
        }
        
        this.getChildren().addAll(new Node[]{meshBorder, meshGearBig, meshGearSmall, meshText, numbers});
    }
    
    public void setGearRotate(double angle) {
        meshGearBig.setRotateZ(angle);
        // The small gear gets the negated angle so the pair turn against each other, e.g. 30 gives
        // the big gear 30 and the small gear -30.
        meshGearSmall.setRotateZ(-angle);
    }
    
    public void setPercentValue(double value) {
        numbers.setValue(value);
    }
    
    /**
     * Loaded once when the class is initialised and shared by every instance.
     */
    private static final javafx.scene.image.Image
        TEXTURE_BORDER = new Image("file:images/textures/gfx/craft/border.png"),
        TEXTURE_GEAR_BIG = new Image("file:images/textures/gfx/craft/gear_big.png"),
        TEXTURE_GEAR_SMALL = new Image("file:images/textures/gfx/craft/gear_small.png"),
        TEXTURE_TEXT = new Image("file:images/textures/gfx/craft/text.png");
    
}
