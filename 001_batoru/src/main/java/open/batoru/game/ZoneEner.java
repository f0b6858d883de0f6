/*
 * Lays out energy cards in a column along Y and shows a count badge beside them. The first card
 * sits at a fixed offset. Later cards are spaced so that up to eight share the fit size evenly,
 * and a larger count squeezes them closer. Before an add or remove, prepareRearrangeAnimation
 * works out each card's target Y and registers a callback that slides cards from their current Y
 * to that target as the fraction runs from 0 to 1. updateZone refreshes the badge and, on an add,
 * the card preview.
 */
package open.batoru.game;

import java.util.ArrayList;
import java.util.List;

import open.batoru.core.gameplay.GameConst;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Vector3D;
import open.batoru.ui.UI;

public class ZoneEner extends FieldZone {

    private static final Vector3D CARD_ROTATION = new Vector3D(0, 0, -90);
    private static final Vector3D CARD_SKEWED_ROTATION = new Vector3D(0, 2, -90);
    private static final double OFFSET_FIRST = -106.5;
    private static final double DEFAULT_SPACE = 87;
    private static final double FIT_SIZE = 696;
    private static final double OFFSET_PADDING = -1;

    private final FieldZoneNumbers zoneNumbers = new FieldZoneNumbers(FieldZoneNumbers.NumberTexture.GRADIENT);

    public ZoneEner(double posX, double posY) {
        super(posX, posY, 369, 973, ZoneType.ENER);
        zoneNumbers.setScale(0.6);
        zoneNumbers.setTransZ(-4);
        zoneNumbers.setTransX(219.5);
        zoneNumbers.setTransY(-447.5);
        if (getShouldFlip()) {
            zoneNumbers.setRotateZ(180);
        }
        getNode().getChildren().add(zoneNumbers);
        zoneNumbers.setValue(0);
    }

    /**
     * Index 0 returns OFFSET_FIRST rather than a gap. Any other index gets FIT_SIZE divided by the
     * total plus variant, with the divisor never below 8. Five cards give 696/8 = 87, the same as
     * DEFAULT_SPACE; twelve cards give 696/12 = 58.
     */
    public double calculateSpacing(int index, int variant) {
        return index == 0 ? OFFSET_FIRST : (FIT_SIZE) / ((getTotalCards() + variant) < 9 ? 8 : (getTotalCards() + variant));
    }

    private double calculateCardOffset(int index) {
        // Index 0 yields -350, because the multiplier is zero. Index 2 with five cards yields -350
        // + 2*87 = -176.
        return -350 + index * calculateSpacing(index, 0);
    }

    private double calculateCardOffsetY(int index, int variant) {
        // Subtracting the negative padding adds 1. Index 0 gives -105.5; index 3 with ten cards
        // and variant 0 gives -106.5 + 3*69.6 + 1 = 103.3.
        return OFFSET_FIRST + index * calculateSpacing(index, variant) - OFFSET_PADDING;
    }

    @Override
    protected Vector3D getCardOriginOffset(int cardIndex) {
        // Every card after the first is moved -4 on Z relative to the first.
        return new Vector3D(0, calculateCardOffset(cardIndex), (cardIndex > 0) ? -4 : 0);
    }

    @Override
    protected Vector3D getCardRotation(int cardIndex) {
        // Every card but the first gets the variant with a 2 degree Y tilt.
        return (cardIndex > 0) ? CARD_SKEWED_ROTATION : CARD_ROTATION;
    }

    @Override
    public void updateZone(OnRearrangeAnimationInterpolateHandler.RearrangeType rearrangeType) {
        // Only an add refreshes the preview, and it uses whatever card is on top.
        if (rearrangeType == OnRearrangeAnimationInterpolateHandler.RearrangeType.CARD_ADDED) {
            UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(getTopCard().getCardIndex());
        }
        zoneNumbers.setValue(getTotalCards());
    }

    @Override
    public void prepareRearrangeAnimation(OnRearrangeAnimationInterpolateHandler.RearrangeType rearrangeType, ZonePosition addPosition) {
        // With no cards, no interpolation callback is registered at all.
        if (getZoneCardList().isEmpty()) {
            return;
        }
        // Any rearrange type other than an add lays cards out as if the total were one smaller.
        int indexPadding = rearrangeType == OnRearrangeAnimationInterpolateHandler.RearrangeType.CARD_ADDED ? 0 : -1;
        List<RearrangeAnimationData> listData =  new ArrayList<>();
        for (int i = 0; i < getTotalCards(); i++) {
            Card3D card = getZoneCardList().get(i);
            double diff;
            double start = card.getTransY();
            double end = calculateCardOffsetY(i, indexPadding);
            // Cards already at their target are skipped. Because diff is start minus end, start -
            // diff*frac lands exactly on end when frac is 1.
            if ((diff = start - end) != 0) {
                listData.add(new RearrangeAnimationData(card, start, diff));
            }
        }
        setOnRearrangeAnimationInterpolate((frac) -> {
            for (RearrangeAnimationData data : listData) {
                data.card3D().setTransY(data.start() - data.diff() * frac);
            }
        });
    }

    @Override
    public GameConst.CardLocation getZoneLocation() {
        return GameConst.CardLocation.ENER;
    }

}
