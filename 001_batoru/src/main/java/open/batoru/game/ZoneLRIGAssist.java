/*
 * Acts as the LRIG stack for one assist slot and reports whichever location it was built with. It
 * passes no background or coin spinner to the base, and its own updateZone never touches the
 * background. Cards stack at Y 14 and step back on Z. When a server port is set, the top card's
 * image set is published to the left or right assist image property on update, and cleared when
 * the last card leaves.
 */
package open.batoru.game;

import javafx.beans.property.StringProperty;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Vector3D;
import open.batoru.ui.UI;

public class ZoneLRIGAssist extends ZoneLRIG {

    private final GameConst.CardLocation zoneLocation;

    public ZoneLRIGAssist(double posX, double posY, GameConst.CardLocation zoneLocation) {
        super(posX, posY, null, null);
        this.zoneLocation = zoneLocation;
    }

    @Override
    protected Vector3D getCardOriginOffset(int cardIndex) {
        // Each deeper card sits 4 units further back, so index 2 gets Z -8.
        return new Vector3D(0, 14, -cardIndex * 4);
    }

    @Override
    public void removeCardFromZoneList(Card3D card) {
        super.removeCardFromZoneList(card);
        // Checked after the base removal, so emptiness reflects the list without the removed card.
        if (getZoneCardList().isEmpty() && Game.getCurrentGame().getGameServerPort() != 0) {
            StringProperty imageProperty;
            if (zoneLocation == GameConst.CardLocation.LRIG_ASSIST_LEFT) {
                imageProperty = Game.getCurrentGame().getRoom().getPlayerData(Zone.getZoneOwner(this)).getLRIGAssistLeftImageProperty();
            } else {
                imageProperty = Game.getCurrentGame().getRoom().getPlayerData(Zone.getZoneOwner(this)).getLRIGAssistRightImageProperty();
            }
            imageProperty.set("");
        }
    }

    @Override
    public void updateZone(OnRearrangeAnimationInterpolateHandler.RearrangeType rearrangeType) {
        Card3D card = getTopCard();
        if (!Card3D.isFaceUpOnField(card)) {
            return;
        }
        if (isFlipped()) {
            UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(card.getCardIndex());
        }
        if (Game.getCurrentGame().getGameServerPort() != 0) {
            StringProperty imageProperty;
            if (zoneLocation == GameConst.CardLocation.LRIG_ASSIST_LEFT) {
                imageProperty = Game.getCurrentGame().getRoom().getPlayerData(Zone.getZoneOwner(this)).getLRIGAssistLeftImageProperty();
            } else {
                imageProperty = Game.getCurrentGame().getRoom().getPlayerData(Zone.getZoneOwner(this)).getLRIGAssistRightImageProperty();
            }
            imageProperty.set(getTopCard().getCardIndex().getImageSet());
        }
    }

    @Override
    public GameConst.CardLocation getZoneLocation() {
        return zoneLocation;
    }

}
