/*
 * Base class for a board area that holds an ordered list of 3D cards, with index 0 at the bottom
 * and the last index on top, plus the Group3D node they sit under. Adding or removing a card
 * records lastModifiedIndex and then calls the updateZone hook. Subclasses supply card offsets,
 * card rotations and a rearrange animation whose per-frame handler is driven through
 * interpolateRearrangeAnimation. The next-card origin and rotation methods look up those offsets
 * for the index a new card will take. For cards with hidden identity, getPrivateCard and
 * getRandomPrivateCard choose which 3D card stands for an incoming identity; the latter uses a
 * shuffled cache that puts cards marked as chosen first and is rebuilt only when flagged dirty.
 */
package open.batoru.game;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javafx.geometry.Point2D;

import open.batoru.Log;
import open.batoru.UtilRandom;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.CardConst;
import open.batoru.data.CardDataImageSet;
import open.batoru.data.CardLoader;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.Vector3D;

public abstract class Zone 
{
    @FunctionalInterface
    public interface OnRearrangeAnimationInterpolateHandler
    {
        void interpolate(double frac);

        public static enum RearrangeType
        {
            CARD_ADDED,
            CARD_REMOVED;
        }
    }

    public static enum ZonePosition
    {
        TOP, BOTTOM
    }

    private final int width;
    private final int height;
    /**
     * Each constructor reads this once, so a zone built after setShouldFlip(true) stays flipped
     * even if the flag changes later.
     */
    private static boolean shouldFlip;
    private final boolean isFlipped;

    protected static record RearrangeAnimationData(Card3D card3D, double start, double diff) { }

    private List<Card3D> listCards;
    private OnRearrangeAnimationInterpolateHandler handler;
    /**
     * Stays -1 until the first add or remove; PlayerHand skips its rearrange animation while it is
     * -1.
     */
    private int lastModifiedIndex;

    /**
     * Shuffled copy of the card list, with chosen cards moved to the front; rebuilt lazily by
     * getRandomPrivateCard.
     */
    private ArrayList<Card3D> cacheRandomizedCards;
    private boolean shouldUpdateRandomizedCache;
    private ArrayList<Card3D> cacheChosenCards;
    /**
     * Next position that getRandomPrivateCard's walk reads in the shuffled cache.
     */
    private int currentCachePos;

    private final Group3D node;

    public Zone(int widthParam, int heightParam)
    {
        listCards = new ArrayList<>();
        node = new Group3D();
        lastModifiedIndex = -1;
        isFlipped = shouldFlip;
        width = widthParam;
        height = heightParam;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    // Method intended to be overriden
    public void prepareRearrangeAnimation(OnRearrangeAnimationInterpolateHandler.RearrangeType rearrangeType, ZonePosition addPosition) { }

    public void interpolateRearrangeAnimation(double frac)
    {
        // The handler stays set after use, so later calls keep driving the last prepared
        // animation.
        if (handler != null)
            handler.interpolate(frac);
    }

    public void onRearrangeAnimationFinished() { }

    public void setOnRearrangeAnimationInterpolate(OnRearrangeAnimationInterpolateHandler handlerParam)
    {
        handler = handlerParam;
    }

    public void addCardToZoneList(Card3D card3D, ZonePosition addPosition)
    {
        card3D.setOwnerZone(this);

        if (addPosition == ZonePosition.TOP)
           listCards.add(card3D);
        else
        {
            // Insert after the leading cards of under category 4
            int pos;
            // Walks past the leading cards whose under category is 4 and inserts there. For
            // categories [4, 4, 1] a bottom card goes to index 2; with no leading 4 it goes to
            // index 0.
            for (pos = 0; !listCards.isEmpty() && pos < listCards.size(); ++pos)
            {
                if (listCards.get(pos).getCardIndex().getUnderType().getFlagsUnderCategory() != 4)
                   break;
            }
            listCards.add(pos, card3D);
        }
        // Read after insertion, so it is the card's new position, such as 2 in the example above.
        lastModifiedIndex = listCards.indexOf(card3D);

        shouldUpdateRandomizedCache = true;
        // updateZone runs before the clear flag below is set, so an override sees the card's
        // earlier flag.
        updateZone(OnRearrangeAnimationInterpolateHandler.RearrangeType.CARD_ADDED);

        // Set only for a card with a known identity in a non-public zone, and only when the zone
        // is not player-private or the card is not the local player's own.
        card3D.setShouldClearImageSet(card3D.getCardIndex().getIndexedInstance() != null &&
                                      (!GameConst.CardLocation.isPublic(getZoneLocation())) &&
                                      (!GameConst.CardLocation.isPlayerPrivate(getZoneLocation()) || !CardIndex.isOwnCard(card3D.getCardIndex())));
    }

    public void prepareNextModifiedIndex(int lastModifiedIndex)
    {
        this.lastModifiedIndex = lastModifiedIndex;
    }

    public void removeCardFromZoneList(Card3D card3D)
    {
        // Read before removal; a card not in the list gives -1.
        lastModifiedIndex = listCards.indexOf(card3D);
        listCards.remove(card3D);

        if (cacheChosenCards != null)
            cacheChosenCards.remove(card3D);

        if (cacheRandomizedCards != null)
            cacheRandomizedCards.remove(card3D);

        // The shuffled cache is not rebuilt here; it only loses the card, and the walk restarts at
        // 0.
        currentCachePos = 0;

        updateZone(OnRearrangeAnimationInterpolateHandler.RearrangeType.CARD_REMOVED);
    }

    public final Card3D getTopCard()
    {
        return getTopCard(0);
    }

    public final Card3D getTopCard(int offset)
    {
        // Counts down from the top; with 5 cards, offset 1 gives index 3, and offset 5 gives null.
        int arrayId = getTotalCards() - 1 - offset;
        return arrayId >= 0 ? getZoneCardList().get(arrayId) : null;
    }

    public final Card3D getBottomCard()
    {
        return getBottomCard(0);
    }

    public final Card3D getBottomCard(int offset)
    {
        return offset >= 0 && offset < getTotalCards() ? getZoneCardList().get(offset) : null;
    }

    public void swapWithKnownAlternativeIfAvailable(Card3D chosenCard3D)
    {
        // Only a card that is not known to both players is swapped. It takes the identity of the
        // first card with the same image set that both players know and that is not marked as
        // chosen. The two Card3D objects exchange their CardIndex objects.
        if (chosenCard3D.getCardIndex().isKnownByBothPlayers())
            return;

        getZoneCardList().stream()
                         .filter(card3D -> card3D.getCardIndex().getImageSet().equals(chosenCard3D.getCardIndex().getImageSet()) &&
                                           card3D.getCardIndex().isKnownByBothPlayers() &&
                                           !isCardMarkedAsChosen(card3D))
                         .findFirst()
                         .ifPresent((altCard3D) ->
        {
            // ** Swap the cards' indices
            CardIndex cardIndexAlt = altCard3D.getCardIndex();
            CardIndex cardIndexChosen = chosenCard3D.getCardIndex();

            chosenCard3D.setCardIndex(cardIndexAlt);
            altCard3D.setCardIndex(cardIndexChosen);

            Log.printMessage("!swapped: " + chosenCard3D.getCardIndex().getId() + " -> " + altCard3D.getCardIndex().getId());
        });
    }

    public void markCardAsChosen(Card3D card3D)
    {
        Log.printMessage("MARKED AS CHOSEN >>> " + card3D);
        if (cacheChosenCards == null)
            cacheChosenCards = new ArrayList<>();

        // Duplicates are ignored. Only the first mark flags the cache for a rebuild; a card marked
        // later reaches the front of the cache at the next rebuild.
        if (!cacheChosenCards.contains(card3D))
        {
            cacheChosenCards.add(card3D);
            if (cacheChosenCards.size() == 1)
                shouldUpdateRandomizedCache = true;
        }
    }

    private boolean isCardMarkedAsChosen(Card3D card3D)
    {
        return cacheChosenCards != null && cacheChosenCards.contains(card3D);
    }

    public Card3D getPrivateCard(String imageSet, int cardId)
    {
        Card3D card3D = null;

        // A given image set looks for a card with the same image set and id that is not flagged to
        // be cleared.
        if (imageSet != null)
            card3D = getZoneCardList().stream()
                                      .filter(c -> imageSet.equals(c.getCardIndex().getImageSet()) && c.getCardIndex().getId() == cardId && !c.shouldClearImageSet())
                                      .findAny()
                                      .orElse(null);

        if (card3D == null)
        {
            // ** Take the topmost card whose identity is not known yet
            int i = 0;
            // Starts at the top and stops at the first card with no identity. If every card is
            // known, the last card checked, the bottom one, is returned; an empty zone gives null.
            do
            {
                card3D = getTopCard(i++);
            }
            while (card3D != null && card3D.getCardIndex().getIndexedInstance() != null && i < getTotalCards());

            return card3D;
        }
        return card3D;
    }

    protected Card3D getRandomPrivateCard(String imageSet, int cardId)
    {
        if (shouldUpdateRandomizedCache)
        {
            // A fresh shuffle of the whole list. The chosen cards are then moved to the front in
            // the order they were marked: chosen [A, B] makes the cache start A, B.
            cacheRandomizedCards = new ArrayList<>(getZoneCardList());
            Collections.shuffle(cacheRandomizedCards);

            if (cacheChosenCards != null)
            {
                cacheRandomizedCards.removeAll(cacheChosenCards);
                for (int i = cacheChosenCards.size() - 1; i >= 0; --i)
                    cacheRandomizedCards.addFirst(cacheChosenCards.get(i));
            }

            shouldUpdateRandomizedCache = false;
            currentCachePos = 0;
        }

        if (cacheRandomizedCards == null || cacheRandomizedCards.isEmpty())
            return getTotalCards() > 0 ? getZoneCardList().get(UtilRandom.get_z(getTotalCards())) : null;

        Card3D card3D = null;
        if (imageSet != null)
        {
            card3D = getZoneCardList().stream()
                                      .filter(c -> imageSet.equals(c.getCardIndex().getImageSet()) && c.getCardIndex().getId() == cardId && !c.shouldClearImageSet())
                                      .findAny()
                                      .orElse(null);

            if (card3D == null && Game.getCurrentGame().isNeutralPerspectiveGame())
            {
                // In a neutral-perspective game an unmatched image set takes a random card that
                // has no identity yet.
                List<Card3D> listPrivateCards = getZoneCardList().stream().filter((c) -> c.getCardIndex().getIndexedInstance() == null).toList();
                card3D = !listPrivateCards.isEmpty() ?
                         listPrivateCards.get(ThreadLocalRandom.current().nextInt(listPrivateCards.size())) :
                         null;
            }
        }

        // A found card starts the walk at its cache index, or at 0 if it is no longer cached. With
        // no card, a given image set restarts at 0, while a null image set continues from the last
        // position.
        currentCachePos = card3D == null ? (imageSet == null ? currentCachePos : 0) : Math.max(0, cacheRandomizedCards.indexOf(card3D));

        // ** Pick from the shuffled cache unless a neutral game already found a card
        if (card3D == null || !Game.getCurrentGame().isNeutralPerspectiveGame())
        {
            boolean hasLooped = false;
            // Reads on from currentCachePos and wraps to 0 at most once, so a non-empty cache
            // always yields a card.
            do
            {
                if (currentCachePos >= cacheRandomizedCards.size())
                {
                    if (!hasLooped)
                    {
                        currentCachePos = 0;
                        hasLooped = true;
                    }
                    else
                        break;
                }

                card3D = cacheRandomizedCards.get(currentCachePos++);
            }
            while (card3D.getCardIndex().getIndexedInstance() != null && !card3D.shouldClearImageSet());

            // If the walk ends on a known card, its identity is still wiped, so the card can take
            // the new one; a flagged card has its flag cleared first.
            if (card3D.getCardIndex().getIndexedInstance() != null)
            {
                if (!card3D.shouldClearImageSet())
                    Log.printMessage(true, "Warning: Replacing a card that shouldn't be cleared! No other options available. (" + card3D + " : " + card3D.getCardIndex().getImageSet() + ")");
                else
                    card3D.setShouldClearImageSet(false);

                card3D.getCardIndex().clearImageSet();
                card3D.updateImageSet();
            }
        }

        // Removed so that the next call cannot return the same card.
        cacheRandomizedCards.remove(card3D);
        return card3D;
    }

    public int getTotalCards()
    {
        return listCards.size();
    }

    public List<Card3D> getZoneCardList()
    {
        return listCards;
    }

    public int getLastModifiedIndex()
    {
        return lastModifiedIndex;
    }

    public Vector3D getNextCardOrigin()
    {
        return getNextCardOrigin(ZonePosition.TOP);
    }

    public Vector3D getNextCardOrigin(ZonePosition addPosition)
    {
        Vector3D origin = new Vector3D(getNode(), Vector3D.VectorType.ORIGIN);
        // A top add uses the index the new card will take, that is the current size; a bottom add
        // uses index 0.
        Vector3D offset = getCardOriginOffset(addPosition == ZonePosition.TOP ? listCards.size() : 0);
        return Vector3D.add(origin, offset);
    }

    public Vector3D getNextCardRotation()
    {
        return getNextCardRotation(ZonePosition.TOP);
    }

    public Vector3D getNextCardRotation(ZonePosition addPosition)
    {
        return getCardRotation(addPosition == ZonePosition.TOP ? listCards.size() : 0);
    }

    public Vector3D getNextCardOriginOffset(int i)
    {
        return getCardOriginOffset(i);
    }

    /**
     * Card i's rotation, turned a further 90 degrees about Z for a card shown sideways.
     */
    public Vector3D getNextCardRotation(int i, CardIndex cardIndex)
    {
        boolean isSideways = CardConst.CardType.isCardInHorizontalOrientation(cardIndex.getCardReference().getType()) ||
                             CardLoader.getImageSetMaskType(cardIndex.getImageSet()) == CardDataImageSet.MaskType.VERTICAL;
        return isSideways ? new Vector3D(getCardRotation(i), 0, 0, 90) : getCardRotation(i);
    }

    public Vector3D getNextCardOriginAbsolute(Zone zoneStart, ZonePosition addPosition)
    {
        Point2D zoneStartScenePos = zoneStart.getNode().localToScene(0.0f, 0.0f);
        // Z comes from the start zone's offset for its last modified card, while the end uses z 0.
        Vector3D originStart = new Vector3D(zoneStartScenePos.getX(), zoneStartScenePos.getY(), zoneStart.getCardOriginOffset(zoneStart.getLastModifiedIndex()).getZ());
        Point2D zoneEndScenePos = getNode().localToScene(0.0f, 0.0f);
        Vector3D originEnd = new Vector3D(zoneEndScenePos.getX(), zoneEndScenePos.getY(), 0.0f);
        Vector3D offset = getCardOriginOffset(addPosition == ZonePosition.TOP ? listCards.size() : 0);

        // The displacement from the start zone's scene origin to this zone's next card position.
        return Vector3D.subtract(Vector3D.add(originEnd, offset), originStart);
    }

    protected Vector3D getCardOriginOffset(int i)
    {
        return Vector3D.ZERO;
    }

    protected Vector3D getCardRotation(int i)
    {
       return Vector3D.ZERO;
    }

    public abstract GameConst.CardLocation getZoneLocation();

    public void updateZone(OnRearrangeAnimationInterpolateHandler.RearrangeType rearrangeType) { }

    final void setZoneListData(List<Card3D> listCards)
    {
        // Shares the given list without copying it, and leaves the caches and lastModifiedIndex as
        // they are.
        this.listCards = listCards;
    }

    public final boolean isFlipped()
    {
        return isFlipped;
    }

    public static boolean getShouldFlip()
    {
        return shouldFlip;
    }

    public static void setShouldFlip(boolean flip)
    {
        shouldFlip = flip;
    }

    public Group3D getNode()
    {
        return node;
    }

    public static Game.GamePlayerRole getZoneOwner(Zone zone)
    {
        return getZoneOwner(zone.isFlipped());
    }

    public static Game.GamePlayerRole getZoneOwner(boolean isFlipped)
    {
        // A flipped zone belongs to the opponent of the current game's player role.
        return isFlipped ? Game.GamePlayerRole.getOpponentRole(Game.getCurrentGame().getPlayerRole()) : Game.getCurrentGame().getPlayerRole();
    }
}
