/*
 * Stands a textured barrier wall, tinted if a colour is given, along one edge of a zone. The
 * constructors resolve the zone and load the texture. The plane is built in `onAttached` from the
 * zone's current width and position, and it goes into the player field chosen by the zone's flip
 * state. `onDetached` removes the plane from that same field.
 */
package open.batoru.game.gfx;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game.FieldData;
import open.batoru.game.FieldZone;
import open.batoru.game.Zone;
import open.batoru.game._3d.Plane;
import open.batoru.ui.UI;

/**
 * GFX Zone Wall
 */
public class GFXZoneWall extends GFX {
    
    private final Zone zone;
    private final Image texture;
    private final Integer[] colorRGB;
    private Plane plane;
    
    /**
     * Construct GFX Zone Wall
     * @param rolePlayer GamePlayerRole
     * @param location CardLocation
     * @param textureName File name
     */
    public GFXZoneWall(Game.GamePlayerRole rolePlayer, GameConst.CardLocation location, String textureName){
        this(rolePlayer, location, textureName, null);
    }
    
    /**
     * Construct GFX Zone Wall
     * @param rolePlayer GamePlayerRole
     * @param location CardLocation
     * @param textureName File Name
     * @param colorRGB Diffuse Color RGB. Can be null
     */
    public GFXZoneWall(Game.GamePlayerRole rolePlayer, GameConst.CardLocation location, String textureName, Integer[] colorRGB){
        zone = FieldData.getZoneByLocation(rolePlayer, location);
        // An unknown location is rejected here, so a null zone cannot fail later in `onAttached`.
        if(zone == null) throw new IllegalArgumentException();
        this.texture = new Image("file:images/textures/gfx/zones/barrier/"+textureName+".png");
        this.colorRGB = colorRGB;
    }
    
    public GFXZoneWall(FieldZone zone, String textureName, Integer[] colorRGB){
        this(Zone.getZoneOwner(zone), zone.getZoneLocation(), textureName, colorRGB);
    }
    
    @Override
    public void onAttached() {
        plane = new Plane(zone.getWidth(), 250, texture);
        if(colorRGB != null) plane.getMaterial().setDiffuseColor(Color.rgb(colorRGB[0], colorRGB[1], colorRGB[2]));
        plane.setMouseTransparent(true);
        // Turning the plane 90 degrees about X makes it stand upright, with its 250 height running
        // along Z.
        plane.setRotateX(90);
        plane.setTransX(zone.getNode().getTransX());
        // The wall moves to the zone's edge. For example, a zone 100 high puts it 50 below the
        // zone's centre on Y.
        plane.setTransY(zone.getNode().getTransY() - zone.getHeight() * 0.5);
        // 125 is half the wall's 250 height. Negative Z is upward, as with the falling sprites, so
        // the wall is raised from the zone's surface.
        plane.setTransZ(zone.getNode().getTransZ() - 125);
        // A flipped zone gets the wall turned 180 degrees about Z to match its orientation.
        if(zone.isFlipped()) plane.setRotateZ(180);
        UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByZoneFlip(zone.isFlipped()).getChildren().add(plane);
    }
    
    @Override
    public void onDetached() {
        // The field is found with the same flip lookup as in `onAttached`, so the plane is removed
        // from the parent it was added to.
        UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByZoneFlip(zone.isFlipped()).getChildren().remove(plane);
    }
}
