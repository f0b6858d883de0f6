package open.batoru.game;

import java.util.ArrayList;
import java.util.List;

import open.batoru.core.gameplay.GameConst;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Vector3D;

/**
 * Revealed cards float above the field in an overlapping row, each card further right and nearer
 * the camera than the one before.
 */
public class ZoneReveal extends Zone
{
    private static final int CARD_SPACING = 130;

    public ZoneReveal(double x, double y, double z)
    {
        super(0, 349);
        getNode().setTranslate(x, y, z);
    }

    @Override
    protected Vector3D getCardOriginOffset(int i)
    {
        return new Vector3D(i * CARD_SPACING, 0, -i * 4);
    }

    @Override
    public void prepareRearrangeAnimation(OnRearrangeAnimationInterpolateHandler.RearrangeType rearrangeType, ZonePosition addPosition)
    {
        if (getLastModifiedIndex() == -1)
            return;

        // Cards after the modified slot slide along X into their new slot.
        int offset = rearrangeType == OnRearrangeAnimationInterpolateHandler.RearrangeType.CARD_ADDED && addPosition == ZonePosition.BOTTOM ? 1 : 0;
        List<RearrangeAnimationData> listData = new ArrayList<>();
        for (int i = getLastModifiedIndex(); i < getTotalCards(); i++)
        {
            Card3D card3D = getZoneCardList().get(i);
            double start = card3D.getTransX();
            double diff = start - (getNode().getTransX() + getCardOriginOffset(i + offset).getX());
            if (diff != 0)
                listData.add(new RearrangeAnimationData(card3D, start, diff));
        }
        setOnRearrangeAnimationInterpolate(frac -> listData.forEach(data -> data.card3D().setTransX(data.start() - data.diff() * frac)));
    }

    @Override
    public GameConst.CardLocation getZoneLocation()
    {
        return GameConst.CardLocation.REVEALED;
    }
}
