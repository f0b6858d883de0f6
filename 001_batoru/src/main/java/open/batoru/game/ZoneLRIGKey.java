/*
 * Holds LRIG key cards in a zone hidden as soon as it is built, turns every card 90 degrees on Z
 * and reports the LRIG_KEY location.
 */
package open.batoru.game;

import open.batoru.core.gameplay.GameConst;
import open.batoru.game._3d.Vector3D;

public class ZoneLRIGKey extends FieldZone {

    private static final Vector3D CARD_ROTATION = new Vector3D(0, 0, 90);

    public ZoneLRIGKey(double posX, double posY) {
        super(posX, posY, 349, 250, ZoneType.KEY);
        getNode().setVisible(false);
    }

    @Override
    protected Vector3D getCardRotation(int cardIndex) {
        return CARD_ROTATION;
    }

    @Override
    public GameConst.CardLocation getZoneLocation() {
        return GameConst.CardLocation.LRIG_KEY;
    }

}
