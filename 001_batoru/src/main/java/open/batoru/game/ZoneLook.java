/*
 * Acts as a reveal zone tilted 30 degrees on X. It gives every card one shared rotation, whose X
 * is raised to 90 when the zone is flipped. It serves private cards through getRandomPrivateCard
 * and reports the LOOKED location.
 */
package open.batoru.game;

import open.batoru.core.gameplay.GameConst;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Vector3D;

public class ZoneLook extends ZoneReveal {

    /**
     * An instance field despite its constant-style name, so the setX in the constructor changes
     * only this zone's rotation.
     */
    private final Vector3D CARD_ROTATION = new Vector3D(30, 0, 0);

    public ZoneLook(double posX, double posY, double posZ) {
        super(posX, posY, posZ);
        getNode().setRotateX(30);
        if (isFlipped()) {
            CARD_ROTATION.setX(90);
        }
    }

    @Override
    protected Vector3D getCardRotation(int cardIndex) {
        return CARD_ROTATION;
    }

    @Override
    public Card3D getPrivateCard(String imageSet, int cardId) {
        return getRandomPrivateCard(imageSet, cardId);
    }

    @Override
    public GameConst.CardLocation getZoneLocation() {
        return GameConst.CardLocation.LOOKED;
    }

}
