/*
 * Check-zone variant of FieldZone whose updateZone shows the current top card in the card preview
 * after each add or remove, but only when that card is face up on the field.
 */
package open.batoru.game;

import open.batoru.core.gameplay.GameConst;
import open.batoru.game._3d.Card3D;
import open.batoru.ui.UI;

public class ZoneCheck extends FieldZone
{
    public ZoneCheck(double x, double y)
    {
        super(x, y, 349, 450, ZoneType.CHECK);
    }

    @Override
    public void updateZone(Zone.OnRearrangeAnimationInterpolateHandler.RearrangeType rearrangeType)
    {
        Card3D card3D = getTopCard();
        if (!Card3D.isFaceUpOnField(card3D))
            return;
        
        UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(card3D.getCardIndex());
    }

    @Override
    public GameConst.CardLocation getZoneLocation()
    {
        return GameConst.CardLocation.CHECK_ZONE;
    }
}
