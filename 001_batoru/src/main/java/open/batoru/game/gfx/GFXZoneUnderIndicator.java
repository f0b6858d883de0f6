/*
 * Places a textured indicator, tinted if a colour is given, in the under-cards indicator group of
 * a stack zone. The constructors resolve the zone and load the texture once. `onAttached` builds
 * the indicator, moves it by `offsetZ` and adds it to the group, and `onDetached` removes it
 * again. Only a `FieldStackZone` is accepted.
 */
package open.batoru.game.gfx;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game.FieldData;
import open.batoru.game.FieldStackZone;
import open.batoru.game.Zone;
import open.batoru.game._3d.ZoneUnderTypeIndicator;

/**
 * GFX Zone Under Cards Indicator
 */
public class GFXZoneUnderIndicator extends GFX {
    
    private final FieldStackZone zone;
    private final Image texture;
    private final double offsetZ;
    private final int[] colorRGB;
    private ZoneUnderTypeIndicator indicator;
    
    public GFXZoneUnderIndicator(Game.GamePlayerRole rolePlayer, GameConst.CardLocation location, String textureName){
        // Gives no Z offset and no tint.
        this(rolePlayer, location, textureName, 0, null);
    }
    
    public GFXZoneUnderIndicator(Game.GamePlayerRole rolePlayer, GameConst.CardLocation location, String textureName, double offsetZ){
        this(rolePlayer, location, textureName, offsetZ, null);
    }

    /**
     * Construct GFX Zone Under Cards Indicator
     * @param rolePlayer GamePlayerRole
     * @param location CardLocation
     * @param textureName File name
     * @param offsetZ Z-Axis transition offset in pixels
     * @param colorRGB Diffuse color RGB. Can be null
     */
    public GFXZoneUnderIndicator(Game.GamePlayerRole rolePlayer, GameConst.CardLocation location, String textureName, double offsetZ, int[] colorRGB){
        Zone zone = FieldData.getZoneByLocation(rolePlayer, location);
        // `instanceof` is false for null, so a location with no zone also throws
        // `IllegalArgumentException`.
        if(zone instanceof FieldStackZone){
            this.zone = (FieldStackZone)zone;
        }else{
            throw new IllegalArgumentException();
        }
        this.texture = new Image("file:images/textures/gfx/zones/overlay/"+textureName+".png");
        this.offsetZ = offsetZ;
        this.colorRGB = colorRGB;
    }
    
    public GFXZoneUnderIndicator(FieldStackZone zone, String textureName, double offsetZ, int[] colorRGB){
        // Turns the zone back into owner and location, so the same lookup and type check run.
        this(Zone.getZoneOwner(zone), zone.getZoneLocation(), textureName, offsetZ, colorRGB);
    }
    
    @Override
    public void onAttached() {
        // Each attach makes a new indicator and replaces the field, so detach removes only the
        // most recent one.
        indicator = new ZoneUnderTypeIndicator(texture, colorRGB == null ? null : Color.rgb(colorRGB[0], colorRGB[1], colorRGB[2]));
        indicator.setTransZ(offsetZ);
        zone.getZoneUnderCardsIndicators().getChildren().add(indicator);
    }
    
    @Override
    public void onDetached() {
        zone.getZoneUnderCardsIndicators().getChildren().remove(indicator);
    }
}
