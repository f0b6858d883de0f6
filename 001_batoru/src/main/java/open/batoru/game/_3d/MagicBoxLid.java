/*
 * Builds one half of a Magic Box lid as a double-sided plane, with the right half showing the
 * shared half-texture mirrored. addToZone places the half beside a zone's node and adds it to the
 * owning player's field. removeFromZone takes it out of that same field.
 */
package open.batoru.game._3d;

import javafx.scene.image.Image;
import javafx.scene.shape.CullFace;

import open.batoru.core.gameplay.GameConst;
import open.batoru.game.Zone;
import open.batoru.ui.UI;

/**
 * Половина плана крышки на Magic Box.
 */
public class MagicBoxLid extends Plane {
    
    private final boolean isLeft;
    private Zone zone;
    
    public MagicBoxLid(boolean isLeft) {
        super(175, 450, TEXTURE);
        getMaterial().setDiffuseColor(GameConst.CardUnderType.ZONE_MAGIC_BOX.getColor());
        // The pivot sits half the width, 87.5 units, to the negative x side for the left half and
        // the positive side for the right, so rotations swing each half about that side.
        setPivot(175 * 0.5 * (isLeft ? -1 : 1), 0, 0);
        
        if (!isLeft) {
            // In these coordinates u runs 1 then 0 along each row, which mirrors the half-texture
            // for the right lid.
            getMesh().getTexCoords().setAll(1, 0, 0, 0, 1, 1, 0, 1);
        }
        
        // Both faces are drawn, so the lid stays visible when rotated to show its back.
        getRender().setCullFace(CullFace.NONE);
        this.isLeft = isLeft;
    }
    
    public void addToZone(Zone zone) {
        // The left half sits 87.5 units to the zone's left and the right half 87.5 to its right, 2
        // units further along z than the zone.
        this.setTransX(zone.getNode().getTransX() - 175 * (isLeft ? 1 : -1) * 0.5);
        this.setTransY(zone.getNode().getTransY());
        this.setTransZ(zone.getNode().getTransZ() + 2);
        UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(Zone.getZoneOwner(zone)).getChildren().add(this);
        this.zone = zone;
    }
    
    public void removeFromZone() {
        // Uses the zone stored by addToZone, so that call must come first.
        UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(Zone.getZoneOwner(zone)).getChildren().remove(this);
    }
    
    public boolean isLeft() { return isLeft; }
    
    private static final javafx.scene.image.Image TEXTURE = new Image("file:images/textures/gfx/magic_box/lid_half.png");
}
