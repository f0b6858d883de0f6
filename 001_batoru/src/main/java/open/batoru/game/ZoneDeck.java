/*
 * Deck or trash area for the main or LRIG deck: a non-public instance is the face-down deck and a
 * public one is the matching trash, which picks both the FieldZone type and the reported card
 * location. A number display added to the zone's node shows the card count and is refreshed by
 * updateZone after each add or remove.
 */
package open.batoru.game;

import open.batoru.core.Deck;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Vector3D;

public class ZoneDeck extends FieldZone 
{
    private static final Vector3D CARD_ROTATION_FACEDOWN = new Vector3D(0.0f, 180.0f, 0.0f);

    private final Deck.DeckType deckType;
    private final boolean isPublicZone;
    private final FieldZoneNumbers zoneNumbers;

    public ZoneDeck(Deck.DeckType deckTypeParam, boolean isPublicZoneParam, double x, double y)
    {
        // Public zones map to TRASH or TRASH_LRIG and non-public ones to DECK_MAIN or DECK_LRIG,
        // the same pairing that getZoneLocation uses.
        super(x, y, 349, 450, isPublicZoneParam ? (deckTypeParam == Deck.DeckType.MAIN ? ZoneType.TRASH : ZoneType.TRASH_LRIG) :
                                                (deckTypeParam == Deck.DeckType.MAIN ? ZoneType.DECK_MAIN : ZoneType.DECK_LRIG));
        deckType = deckTypeParam;
        isPublicZone = isPublicZoneParam;

        zoneNumbers = new FieldZoneNumbers(FieldZoneNumbers.NumberTexture.GRADIENT);
        zoneNumbers.setScale(0.6);
        zoneNumbers.setTransZ(-4.0f);
        // Placement depends on the static flip flag read at construction, and on the flipped side
        // also on whether the zone is public.
        if (!getShouldFlip())
        {
            zoneNumbers.setTransX(-120.0f);
            zoneNumbers.setTransY(255.0f);
        }
        else
        {
            if (isPublicZone)
            {
                zoneNumbers.setTransX(-220.0f);
                zoneNumbers.setTransY(-180.0f);
            }
            else
            {
                zoneNumbers.setTransX(-130.0f);
                zoneNumbers.setTransY(250.0f);
            }
            // On the flipped side the counter is turned half a turn about Z.
            zoneNumbers.setRotateZ(180.0f);
        }
        getNode().getChildren().add(zoneNumbers);

        // Starts at 0; the first add or remove sets the real count.
        zoneNumbers.setValue(0.0f);
    }

    @Override
    protected Vector3D getCardRotation(int i)
    {
        // Non-public cards lie face down through the 180 degree Y turn; trash cards lie flat and
        // face up.
        return isPublicZone ? Vector3D.ZERO : CARD_ROTATION_FACEDOWN;
    }

    @Override
    public void addCardToZoneList(Card3D card3D, ZonePosition addPosition)
    {
        super.addCardToZoneList(card3D, addPosition);

        // Only cards put at the bottom of a non-public deck keep their clear flag
        card3D.setShouldClearImageSet(card3D.shouldClearImageSet() && !isPublicZone && addPosition == ZonePosition.BOTTOM);
    }

    @Override
    public void updateZone(Zone.OnRearrangeAnimationInterpolateHandler.RearrangeType rearrangeType)
    {
        // Runs after every add or remove, so the count follows the list size; removing the last of
        // 3 cards shows 2.
        zoneNumbers.setValue(getTotalCards());
    }

    public FieldZoneNumbers getZoneNumbers()
    {
        return zoneNumbers;
    }

    @Override
    public GameConst.CardLocation getZoneLocation()
    {
        return isPublicZone ? (deckType == Deck.DeckType.MAIN ? GameConst.CardLocation.TRASH : GameConst.CardLocation.TRASH_LRIG) :
                              (deckType == Deck.DeckType.MAIN ? GameConst.CardLocation.DECK_MAIN : GameConst.CardLocation.DECK_LRIG);
    }
}
