/*
 * Sets up both LRIG decks at game start and moves each player's center LRIG to its zone, plus two
 * assist LRIGs when that player uses them. onDataReceived parses the packet, creating the own deck
 * cards and caching the cards to animate, the opponent's deck size, both assist flags and the
 * starting player. dispatch requests the data first; once it has arrived, it collapses unused
 * assist zones, creates the opponent's deck cards and starts every animation. Only the opponent's
 * animations are tracked, so completion depends on them alone.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.game.GameField;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

public class ActionOpenLRIG extends GameAction<Object>
{
    /**
     * Filled by onDataReceived, so dispatch's data branch relies on that parse having run first;
     * the same holds for the flags and caches below.
     */
    private int numOPLRIGDeckCards;
    private boolean isOwnUsingAssistLRIG, isOPUsingAssistLRIG;
    private Card3D cacheOwnCard3DCenterLRIG;
    /**
     * Two bottom cards of the own LRIG deck, set only when the own assist flag is "1"; left null
     * otherwise.
     */
    private Card3D[] cacheOwnCard3DAssistLRIG;

    @Override
    protected void dispatch()
    {
        if (!isDataReceived())
        {
            requestData(3);
        }
        else
        {
            GameField field = UI.getTabGame().getFieldScene().getGameField();

            // Assist zones of a player without assist LRIGs are collapsed before any card moves.
            if (!isOPUsingAssistLRIG)
                UI.getTabGame().getFieldScene().getGameField().getTopPlayerField().collapseLRIGAssistZones();

            if (!isOwnUsingAssistLRIG)
                UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().collapseLRIGAssistZones();

            // Create OP LRIG deck cards
            for (int i = 0; i < numOPLRIGDeckCards; i++)
                field.initLRIGDeckCard(field.getTopPlayerField());

            // The action completes once the opponent's LRIGs are in their zones, where the mulligan
            // reply (at once in a replay) gives them their identities.
            AnimationTracker tracker = new AnimationTracker(isOPUsingAssistLRIG ? 3 : 1);
            tracker.setOnTrackerAllFinished(this::setAsCompleted);
            // Animate the top LRIG deck card to opposite player territory
            AnimationCardMove aniTop = new AnimationCardMove(
                field.getTopPlayerField().getDeckZone(Deck.DeckType.LRIG).getTopCard(),
                field.getTopPlayerField().getDeckZone(Deck.DeckType.LRIG), field.getTopPlayerField().getLRIGZone());
            aniTop.setAnimationTracker(tracker);
            aniTop.play();

            if (isOPUsingAssistLRIG)
            {
                // Top cards 1 and 2 of the opponent's LRIG deck go to the left and right assist
                // zones, in that order.
                for (int i = 0; i < 2; i++)
                {
                    aniTop = new AnimationCardMove(
                        field.getTopPlayerField().getDeckZone(Deck.DeckType.LRIG).getTopCard(i + 1),
                        field.getTopPlayerField().getDeckZone(Deck.DeckType.LRIG),
                        i == 0 ? field.getTopPlayerField().getLRIGAssistZoneLeft() :
                            field.getTopPlayerField().getLRIGAssistZoneRight());
                    aniTop.setAnimationTracker(tracker);
                    aniTop.play();
                }
            }

            // Animate the own center LRIG card to player territory
            AnimationCardMove aniBottom = new AnimationCardMove(
                cacheOwnCard3DCenterLRIG,
                field.getBottomPlayerField().getDeckZone(Deck.DeckType.LRIG),
                field.getBottomPlayerField().getLRIGZone());
            aniBottom.play();

            if (cacheOwnCard3DAssistLRIG != null)
            {
                for (int i = 0; i < 2; i++)
                {
                    aniBottom = new AnimationCardMove(
                        cacheOwnCard3DAssistLRIG[i],
                        field.getBottomPlayerField().getDeckZone(Deck.DeckType.LRIG),
                        i == 0 ? field.getBottomPlayerField().getLRIGAssistZoneLeft() :
                            field.getBottomPlayerField().getLRIGAssistZoneRight());
                    aniBottom.play();
                }
            }
        }
    }

    @Override
    protected void onDataReceived(PacketParser pp)
    {
        int numOwnLRIGDeckCards;
        // Layout with card data: argument 1 is the opponent deck count, argument 2 the center
        // card, then further own cards; the last three arguments are the own assist flag, the
        // opponent assist flag and the starting player id.
        if (pp.getDataArgument(2).contains("~")) // Own LRIG card data is included in the packet
        {
            numOPLRIGDeckCards = Integer.parseInt(pp.getDataArgument(1));
            cacheOwnCard3DCenterLRIG = prepareOwnLRIGCard(pp.getDataArgument(2));
            for (int i = 3; i < pp.getDataArgsNum() - 3; i++)
            {
                prepareOwnLRIGCard(pp.getDataArgument(i));
            }
        }
        else // Only card counts are given
        {
            // Without card data, argument 1 is the own deck count and argument 2 the opponent's;
            // for example, a count of 5 creates the center card and four more blank cards.
            Game.getCurrentGame().setAsNeutralPerspectiveGame();
            numOwnLRIGDeckCards = Integer.parseInt(pp.getDataArgument(1));
            cacheOwnCard3DCenterLRIG = prepareOwnLRIGCard(null);
            for (int i = 1; i < numOwnLRIGDeckCards; i++)
            {
                prepareOwnLRIGCard(null);
            }
            numOPLRIGDeckCards = Integer.parseInt(pp.getDataArgument(2));
        }

        // Keep the own LRIG deck cards meant for the Assist zones if necessary
        isOwnUsingAssistLRIG = pp.getDataArgument(pp.getDataArgsNum() - 3).equals("1");
        if (isOwnUsingAssistLRIG)
        {
            cacheOwnCard3DAssistLRIG = new Card3D[2];
            cacheOwnCard3DAssistLRIG[0] = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField()
                .getDeckZone(Deck.DeckType.LRIG).getBottomCard(1);
            cacheOwnCard3DAssistLRIG[1] = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField()
                .getDeckZone(Deck.DeckType.LRIG).getBottomCard(2);
        }
        isOPUsingAssistLRIG = pp.getDataArgument(pp.getDataArgsNum() - 2).equals("1");
        // When the opponent uses assist LRIGs and the server port is not zero, the room's assist
        // image properties for the opponent are cleared to null.
        if (isOPUsingAssistLRIG && Game.getCurrentGame().getGameServerPort() != 0)
        {
            Game.getCurrentGame().getRoom().getPlayerData(Game.GamePlayerRole.getOpponentRole(
                Game.getCurrentGame().getPlayerRole())).getLRIGAssistLeftImageProperty().set(null);

            Game.getCurrentGame().getRoom().getPlayerData(Game.GamePlayerRole.getOpponentRole(
                Game.getCurrentGame().getPlayerRole())).getLRIGAssistRightImageProperty().set(null);
        }

        // Let Game know which player plays first
        Game.GamePlayerRole rolePlayerFirst = Game.GamePlayerRole.getRoleById(
            Integer.parseInt(pp.getDataArgument(pp.getDataArgsNum() - 1)));

        Game.getCurrentGame().getGameRules().setStartingPlayer(rolePlayerFirst);
    }

    /**
     * Creates a new card in the own LRIG deck and gives it an identity from the short packet data
     * when data is given; null leaves the card blank.
     */
    private Card3D prepareOwnLRIGCard(String data)
    {
        Card3D card3D = UI.getTabGame().getFieldScene().getGameField()
            .initLRIGDeckCard(UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField());

        if (data != null)
            CardIndex.assignCardFromShortPacketData(data, card3D);

        return card3D;
    }
}
