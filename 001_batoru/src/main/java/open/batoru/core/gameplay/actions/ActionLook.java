/*
 * Moves a card into its owner's look zone, logs the move and returns the card as the action's
 * data. The card is either given up front or requested and resolved in onDataReceived. When the
 * move animation ends, the 3D card loses its identity if the local player does not own it. In a
 * neutral-perspective game, a card from outside the main deck is shown as private instead, and
 * only then does the action complete.
 */
package open.batoru.core.gameplay.actions;

import java.util.Optional;

import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.ability.events.EventMove;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.overlay.log.LogEntryCard;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

public class ActionLook extends GameAction<CardIndex>
{
    private CardIndex cardIndex;

    public ActionLook(CardIndex cardIndex)
    {
        this.cardIndex = cardIndex;
    }

    public ActionLook()
    {

    }

    @Override
    protected void dispatch()
    {
        // The first pass asks for the card; a later pass still has none only when the reply named
        // no resolvable card.
        if (cardIndex == null)
        {
            if (!isDataReceived())
                requestData();
            else
            {
                // Give a null data so something can be done afterwards.
                getDataTable().add(null);
                setAsCompleted();
            }

            return;
        }

        setLogEntry(LogEntryCard.newMoveLogEntry(new EventMove(cardIndex, getSourceCardIndex(),
                getSourceAbility(), getSourceCost(), GameConst.CardLocation.LOOKED), TargetFilter.TargetHint.LOOK));
        getDataTable().add(cardIndex);

        // A card looked at from the life cloth also advances that owner's life cloth tracker in
        // the game log, linked to this action's log entry.
        if (cardIndex.getLocation() == GameConst.CardLocation.LIFE_CLOTH)
            UI.getTabGame().getFieldSceneOverlay().getGameLog().getLifeClothTracker(cardIndex.getCurrentOwnerSafe()).
                    moveNext(cardIndex.getImageSet(), false, getLogEntry());

        // A single tracked animation, so completion follows the move directly.
        AnimationTracker tracker = new AnimationTracker(1);
        tracker.setOnTrackerAllFinished(() ->
        {
            // If the card has no indexed instance, the post-move handling is skipped.
            if (cardIndex.getIndexedInstance() != null)
            {
                if (!Game.getCurrentGame().isNeutralPerspectiveGame())
                {
                    // In a normal game, only cards the local player does not own have their
                    // identity cleared from the 3D card after the look.
                    if (!CardIndex.isOwnCard(cardIndex))
                        cardIndex.getSourceCard3D().clearCardIndex();
                }
                else
                {
                    // In a neutral-perspective game, cards that came from the main deck stay as
                    // they are; others have their image cleared and are shown as private.
                    if (cardIndex.getOldLocation() != GameConst.CardLocation.DECK_MAIN)
                    {
                        // Whether it is a main deck card is read from the reference before the
                        // image set is cleared.
                        boolean wasMainDeckCard = Deck.isMainDeckCard(cardIndex.getCardReference());
                        cardIndex.clearImageSet();
                        cardIndex.getSourceCard3D().updateImageSet();
                        cardIndex.getSourceCard3D().showAsPrivate(wasMainDeckCard);
                    }
                }
            }

            setAsCompleted();
        });

        AnimationCardMove aniMove = new AnimationCardMove(cardIndex.getSourceCard3D(), UI.getTabGame().
                getFieldScene().getGameField().getPlayerFieldByRole(cardIndex.getCurrentOwnerSafe()).getLookZone());
        aniMove.setAnimationTracker(tracker);
        aniMove.play();
    }

    @Override
    protected void onDataReceived(PacketParser pp)
    {
        // A card that is already known only needs its face filled in from the short form.
        // Otherwise the full form resolves the card, and if that fails cardIndex stays null, so
        // dispatch takes the no-card path.
        if (cardIndex != null)
            // Fill in the already known card from the short packet data.
            CardIndex.assignCardFromShortPacketData(pp.getDataArgument(1), cardIndex.getSourceCard3D());
        else
        {
            Optional<Card3D> receivedCard3D = CardIndex.getCardFromPacketData(pp.getDataArgument(1));
            receivedCard3D.ifPresent(card3D -> cardIndex = card3D.getCardIndex());
        }
    }
}
