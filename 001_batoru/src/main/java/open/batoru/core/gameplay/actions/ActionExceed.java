package open.batoru.core.gameplay.actions;

import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.events.EventExceed;
import open.batoru.data.ability.events.EventMove;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.game.overlay.log.LogEntryCard;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

import java.util.Arrays;
import java.util.Optional;

/**
 *<p>A player target a number of LRIG to exceed.</p>
 *
 *<p>
 *Data Results: <br>
 *  <b>cardIndex</b> {@link open.batoru.core.gameplay.CardIndex} one per exceeded card, moved to the LRIG trash.
 *  The entry will be null if no cards were exceeded.
 *  <br>
 *</p>
 */
public class ActionExceed extends GameAction<CardIndex> {

    /**
     * Holds the 3D cards, resolved once when the cards are given.
     */
    private Card3D[] listCards;

    /**
     * Construct an action with the specified target cards to exceed.
     *
     * @param listCardIndexes the list of cards to exceed
     */
	public ActionExceed(CardIndex[] listCardIndexes) {
        // Each index is resolved to its 3D card now, not at dispatch.
        this.listCards = new Card3D[listCardIndexes.length];
        for(int i = 0; i < listCardIndexes.length; i++) {
            this.listCards[i] = listCardIndexes[i].getSourceCard3D();
        }
    }

    /**
     * Creates a exceed action object, with the cards to exceed to be specified during execution.
     */
    public ActionExceed () {}

    /**
     * {@inheritDoc}
     */
    @Override
    protected void dispatch() {
        // Only the first element is checked for null. A later null element fails when its card
        // index is read.
        if (listCards == null || listCards.length == 0 || listCards[0] == null) {
            if(!this.isDataReceived()) {
                //player has to select cards manually
                this.requestData();
            } else {
                // No cards were possibly found or selected, abort action
                this.getDataTable().add(null);
                this.setAsCompleted();
            }
        } else {
            // One tracked step per exceeded card. The action completes after the last card reaches
            // the LRIG trash.
            AnimationTracker tracker = new AnimationTracker(this.listCards.length); //Animation tracker for all exceeded cards
            tracker.setOnTrackerAllFinished(this::setAsCompleted);

            TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker);

            for(Card3D card3D : this.listCards) {
                this.getDataTable().add(card3D.getCardIndex());

                // When there is a source cost, each exceeded card counts as paid toward it.
                if(this.getSourceCost() != null) {
                    this.getSourceCost().addPaidCardIndexData(card3D.getCardIndex());
                }

                AnimationCardMove aniMove = new AnimationCardMove(card3D, UI.getTabGame().getFieldScene()
                        .getGameField().getPlayerFieldByRole(Card3D.getCurrentOwner(card3D))
                        .getTrashZone(Deck.DeckType.LRIG));
                aniMove.setAnimationTracker(tracker);
                seqAni.getAnimationList().add(aniMove);

            }

            if(this.getDataTable().get() != null) {
                for(int i = 0; i < this.getDataTable().size(); i++) {

                    //first, an exceed action
                    EventExceed eventExceed = new EventExceed(this.getDataTable().get(i), this.getSourceCardIndex(),
                            this.getSourceAbility(), this.getSourceCost());
                    // Every card's events share one at-once group sized by the number of results,
                    // so all cards count as exceeded together.
                    eventExceed.setAtOnce(i, this.getDataTable().size());

                    //second, a move event
                    EventMove eventMove = new EventMove(this.getDataTable().get(i), this.getSourceCardIndex(),
                            this.getSourceAbility(), this.getSourceCost(), GameConst.CardLocation.TRASH_LRIG);
                    eventMove.setAtOnce(i, this.getDataTable().size());
                    this.setLogEntry(LogEntryCard.newMoveLogEntry(eventMove, AbilityConst.ActionHint.EXCEED));

                    //process the action as two discrete events using EffectProcessor
                    Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(eventExceed, eventMove);
                }
                // Waiting effects are resolved once, after every card's events, not per card.
                Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
            } else {
                this.getDataTable().add(null);
            }

            // The animations start only after all events have been processed.
            seqAni.play();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDataReceived(PacketParser pp) {
        // Argument 0 is skipped. Every later argument is one card, so the array holds one fewer
        // than the argument count.
        this.listCards = new Card3D[pp.getDataArgsNum() - 1];
        int count = 0;
        for(int i = 1; i < pp.getDataArgsNum(); i++) {
            // Unknown cards are skipped, and the array holds only the resolved cards.
            Optional<Card3D> card3D = CardIndex.getCardFromPacketData(pp.getDataArgument(i));
            if (card3D.isPresent()) this.listCards[count++] = card3D.get();
        }
        this.listCards = Arrays.copyOf(this.listCards, count);
    }
}
