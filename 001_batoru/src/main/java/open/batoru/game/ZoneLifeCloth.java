/*
 * Lays out life cloth cards face down in a row along X, with barrier indicators attached to the
 * zone. Up to six cards share the fit size evenly, and more cards squeeze closer together.
 * prepareRearrangeAnimation slides every card except the first toward its new X. updateZone acts
 * only while the game is in progress: it flashes the zone green on an add and red otherwise, and
 * publishes the card count when a server port is set.
 */
package open.batoru.game;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Vector3D;

public class ZoneLifeCloth extends FieldZone {

    private static final Vector3D CARD_ROTATION = new Vector3D(0, 180, -90);
    private static final Vector3D CARD_SKEWED_ROTATION = new Vector3D(-2, 180, -90);
    private static final double OFFSET_FIRST = -1218;
    private static final double DEFAULT_SPACE = 114;
    private static final double FIT_SIZE = 684;
    private static final double OFFSET_PADDING = 15;

    private final FieldZoneBarrierIndicators zoneBarrierIndicators = new FieldZoneBarrierIndicators();

    public ZoneLifeCloth(double posX, double posY) {
        super(posX, posY, 1054, 269, ZoneType.LIFE_CLOTH);
        zoneBarrierIndicators.setTranslate(574.5, -134.5, -56.250);
        getNode().getChildren().add(zoneBarrierIndicators);
    }

    private double calculateSpacing(int index, int variant) {
        // Index 0 returns OFFSET_FIRST rather than a gap. Otherwise the divisor never drops below
        // 6, so four cards give 684/6 = 114, the same as DEFAULT_SPACE, and nine cards give 76.
        return index == 0 ? OFFSET_FIRST : (FIT_SIZE) / ((getTotalCards() + variant) < 7 ? 6 : (getTotalCards() + variant));
    }

    private double calculateCardOffset(int index) {
        // Index 0 yields -340; index 1 with four cards yields -340 + 114 = -226.
        return -340 + index * calculateSpacing(index, 0);
    }

    private double calculateCardOffsetX(int index, int variant) {
        // Uses index + 1, so index 2 with four cards and variant 0 gives 3*114 - 15 = 327.
        return (index + 1) * calculateSpacing(index, variant) - getOffsetPadding(variant);
    }

    private double getOffsetPadding(int variant) {
        // The 15-unit padding applies only while the count plus variant is below 7, the same range
        // where spacing is fixed.
        return (getTotalCards() + variant) < 7 ? OFFSET_PADDING : 0;
    }

    @Override
    protected Vector3D getCardOriginOffset(int cardIndex) {
        return new Vector3D(calculateCardOffset(cardIndex), 0, (cardIndex > 0) ? -4 : 0);
    }

    @Override
    protected Vector3D getCardRotation(int cardIndex) {
        // Every card but the first gets the extra -2 degree tilt on X.
        return (cardIndex != 0) ? CARD_SKEWED_ROTATION : CARD_ROTATION;
    }

    @Override
    public void updateZone(OnRearrangeAnimationInterpolateHandler.RearrangeType rearrangeType) {
        // Outside IN_PROGRESS there is no flash and no count is published.
        if (Game.getCurrentGame().getGameState() != Game.GameState.IN_PROGRESS) {
            return;
        }
        flashZoneMesh(rearrangeType == OnRearrangeAnimationInterpolateHandler.RearrangeType.CARD_ADDED
            ? Color.GREEN : Color.RED);
        if (Game.getCurrentGame().getGameServerPort() != 0) {
            Game.getCurrentGame().getRoom().getPlayerData(Zone.getZoneOwner(this)).getLifeClothCountProperty().set(getTotalCards());
        }
    }

    @Override
    public void prepareRearrangeAnimation(OnRearrangeAnimationInterpolateHandler.RearrangeType rearrangeType, ZonePosition addPosition) {
        if (getZoneCardList().isEmpty()) {
            return;
        }
        int indexPadding = rearrangeType == OnRearrangeAnimationInterpolateHandler.RearrangeType.CARD_ADDED ? 0 : -1;
        List<RearrangeAnimationData> listData =  new ArrayList<>();
        // Starts at 1, so the first card is never animated and keeps its position.
        for (int i = 1; i < getTotalCards(); i++) {
            Card3D card = getZoneCardList().get(i);
            double diff;
            double start = card.getTransX();
            double end = calculateCardOffsetX(i, indexPadding);
            // Cards already in place are left out. Because diff is start minus end, each card
            // reaches its target when frac is 1.
            if ((diff = start - end) != 0) {
                listData.add(new RearrangeAnimationData(card, start, diff));
            }
        }
        setOnRearrangeAnimationInterpolate((frac) -> {
            for (RearrangeAnimationData data : listData) {
                data.card3D().setTransX(data.start() - data.diff() * frac);
            }
        });
    }

    public FieldZoneBarrierIndicators getZoneBarrierIndicators() {
        return zoneBarrierIndicators;
    }

    @Override
    public GameConst.CardLocation getZoneLocation() {
        return GameConst.CardLocation.LIFE_CLOTH;
    }

}
