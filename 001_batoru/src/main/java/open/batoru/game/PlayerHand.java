/*
 * Lays out a player's hand of 3D cards in a row, slides the other cards aside when one is added or
 * removed, and raises a card while the pointer is over it. PlayerHand extends Zone: the base class
 * keeps the ordered card list and asks these overrides for each card's offset and rotation. The
 * add and remove overrides also attach or detach a per-card Card3DHoverAnimation, kept in a map.
 * Each hover object sets its card's mouse entered and exited handlers to play an
 * AnimationHandHover forward or back, and a lock can hold the card in place until it is released.
 */
package open.batoru.game;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.Vector3D;
import open.batoru.game.animations.AnimationHandHover;
import open.batoru.ui.UI;

public class PlayerHand extends Zone
{
    /**
     * Per instance and mutable: the constructor sets X to 90 on a flipped hand, so each hand keeps
     * its own tilt.
     */
    private final Vector3D CARD_ROTATION = new Vector3D(30.0f, 0.0f, 0.0f);
    private final Vector3D CARD_ROTATION_NEUTRAL = new Vector3D(60.0f, 0.0f, 180.0f);

    public PlayerHand(double x, double y)
    {
        // The width of 0 is not read here, because getWidth is overridden to measure the laid-out
        // cards.
        super(0, 349);
        getNode().setTranslate(x, y, -160.0f);
        getNode().setRotateX(30.0f);
        // isFlipped was copied from Zone's static flip flag when the base constructor ran.
        if (isFlipped())
            CARD_ROTATION.setX(90.0f);
    }

    /**
     * The magnitude is the same for every index on one side of the middle; only the sign depends
     * on i. With 4 cards mid is 2, so i 0 and 1 give -500, i 2 gives 0, and i 3 or the next index
     * 4 give +500. With 3 cards, i 0 gives -375 and i 1 to 3 give +375.
     */
    private double calculateCardOffset(int i)
    {
        int num = getTotalCards();

        if (num == 0)
            return 0.0f;

        double sign;
        int mid = num / 2;

        if (i < mid)
            sign = -1.0f;
        else
            sign = 1.0f;

        if (num % 2 == 0)
        {
            if (i == mid)
                return 0.0f;
            // Equal to 250 * mid, for example 500 when mid is 2.
            return (250 + 250 * (mid - 1)) * sign;
        }
        // For one card and the next index 1 this gives 0 + 125 = 125.
        return ((250.0f) * ((double) (num - 1) / 2.0f) + 125.0f)* sign;
    }

    @Override
    protected Vector3D getCardOriginOffset(int i)
    {
        return new Vector3D(calculateCardOffset(i), 0.0f, 0.0f);
    }

    @Override
    protected Vector3D getCardRotation(int i)
    {
        return Game.getCurrentGame().isNeutralPerspectiveGame() && isFlipped() ? CARD_ROTATION_NEUTRAL : CARD_ROTATION;
    }

    @Override
    public void prepareRearrangeAnimation(OnRearrangeAnimationInterpolateHandler.RearrangeType rearrangeType, ZonePosition addPosition)
    {
        // There is nothing to animate before any add or remove has set an index, or when the hand
        // is empty.
        if (getLastModifiedIndex() == -1 || getZoneCardList().isEmpty())
            return;

        List<RearrangeAnimationData> listData = new ArrayList<>();
        for (int i = 0; i < getTotalCards(); ++i)
        {
            Card3D card3D = getZoneCardList().get(i);
            double diff = 125.0f;
            // The start is taken now, so every frame offsets from where the card stood when the
            // animation was prepared.
            double start = card3D.getTransX();
            // Cards before a removed card shift the other way
            if (rearrangeType == OnRearrangeAnimationInterpolateHandler.RearrangeType.CARD_REMOVED)
            {
                if (i < getLastModifiedIndex())
                    diff *= -1.0f;
            }

            // On an add every card gets +125 and ends 125 further left. On a removal, cards before
            // the modified index get -125 and end 125 further right.
            listData.add(new RearrangeAnimationData(card3D, start, diff));
        }

        setOnRearrangeAnimationInterpolate(frac ->
        {
            for (RearrangeAnimationData data : listData)
                data.card3D().setTransX(data.start() - (data.diff() * frac));
        });
    }

    @Override
    public void addCardToZoneList(Card3D card3D, ZonePosition addPosition)
    {
        super.addCardToZoneList(card3D, addPosition);
        installHandHover(card3D);

        // Only a card whose identity is known and that belongs to the local player refreshes the
        // preview on arrival.
        if (card3D.getCardIndex().getIndexedInstance() != null && CardIndex.isOwnCard(card3D.getCardIndex()))
            UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(card3D.getCardIndex());
    }

    @Override
    public void removeCardFromZoneList(Card3D card3D)
    {
        super.removeCardFromZoneList(card3D);
        card3D.removeShatter();
        uninstallHandHover(card3D);
    }

    @Override
    public Card3D getPrivateCard(String imageSet, int cardId)
    {
        // The hand picks a hidden card from the base class's shuffled cache rather than by the
        // base's top-down search.
        return getRandomPrivateCard(imageSet, cardId);
    }

    /**
     * Keyed by card, so installing twice for one card replaces the entry and that card's handlers.
     */
    private final Map<Card3D, Card3DHoverAnimation> mapHoverAnimations = new HashMap<>();
    public void installHandHover(Card3D card3D)
    {
        mapHoverAnimations.put(card3D, new Card3DHoverAnimation(this, card3D));
    }

    public void uninstallHandHover(Card3D card3D)
    {
        // The card must have an entry from installHandHover, because the lookup result is used
        // directly.
        AnimationHandHover aniHandHover = getHandHoverAnimation(card3D).getAnimation();
        if (aniHandHover != null)
            aniHandHover.stop();

        mapHoverAnimations.remove(card3D);
        // Sets the card's own mouse events again once its hover handlers are dropped.
        card3D.installMouseEvents();
    }

    public Card3DHoverAnimation getHandHoverAnimation(Card3D card3D)
    {
        return mapHoverAnimations.get(card3D);
    }

    public boolean isCardInHand(Card3D card3D)
    {
        return getZoneCardList().contains(card3D);
    }

    /**
     * Binds one card's mouse entered and exited events to a raise or lower animation that plays on
     * the hand's node.
     */
    public static class Card3DHoverAnimation
    {
        private final PlayerHand hand;
        private final Card3D card3D;
        private AnimationHandHover aniHover;
        private boolean wasLastAniForward;
        private boolean isLocked;

        public Card3DHoverAnimation(PlayerHand handParam, Card3D card3DParam)
        {
            hand = handParam;
            card3D = card3DParam;

            card3D.setOnMouseEntered(e ->
            {
                // Holding Alt skips the preview update but still raises the card.
                if (card3D.getCardIndex().getIndexedInstance() != null && !e.isAltDown())
                    UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(card3D.getCardIndex());
                playHoverAnimation(true);
            });

            card3D.setOnMouseExited(e ->
            {
                playHoverAnimation(false);
            });
        }

        private void playHoverAnimation(boolean forward)
        {
            // While locked, entered and exited events are dropped and the direction is not
            // recorded.
            if (isLocked)
                return;

            wasLastAniForward = forward;
            if (aniHover != null)
                aniHover.stop();

            aniHover = new AnimationHandHover(hand.getNode(), card3D, forward);
            aniHover.play();
        }

        public AnimationHandHover getAnimation()
        {
            return aniHover;
        }

        public void setLock(boolean lock)
        {
            isLocked = lock;

            // An exit that came during the lock was dropped, so on unlock a card left raised, with
            // the pointer no longer over it, is lowered now.
            if (!lock && wasLastAniForward && !card3D.hoverProperty().get())
                playHoverAnimation(false);
        }

        public boolean isLocked()
        {
            return isLocked;
        }
    }

    @Override
    public int getWidth()
    {
        switch (getTotalCards())
        {
            case 0:
                return 0;
            case 1:
                return 250;
            default:
                Group3D nodeFirst = getBottomCard();
                Group3D nodeLast = getTopCard();
                // Scene-space span from the bottom card's left edge to the top card's right edge,
                // truncated to an int; minX 100 and maxX 850 give 750.
                return (int) (nodeLast.localToScene(nodeLast.getBoundsInLocal()).getMaxX() - nodeFirst.localToScene(nodeFirst.getBoundsInLocal()).getMinX());
        }
    }

    @Override
    public GameConst.CardLocation getZoneLocation()
    {
        return GameConst.CardLocation.HAND;
    }
}
