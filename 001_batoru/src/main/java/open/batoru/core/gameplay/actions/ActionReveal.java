/*
 * Reveals one card. If no card is known yet, it requests data over the network; once data has been
 * received and there is still no card, it records null and completes. With a card, it records it
 * in the data table, logs the move, fires a reveal event unless silent, and animates the card to
 * its owner's reveal zone. The animation tracker, not the end of dispatch, marks the action
 * complete.
 */
package open.batoru.core.gameplay.actions;

import java.util.Optional;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.ability.events.EventReveal;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.AnimationWait;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.game.overlay.log.LogEntryCard;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

public class ActionReveal extends GameAction<CardIndex> {

    /**
     * Not final: the no-argument constructor leaves it null, and onDataReceived can fill it in
     * from the packet.
     */
    private CardIndex cardIndex;
    private final boolean isSilent;

    public ActionReveal(CardIndex cardIndex, boolean isSilent) {
        this.cardIndex = cardIndex;
        this.isSilent = isSilent;
    }

    public ActionReveal(boolean isSilent) {
        this.isSilent = isSilent;
    }

    @Override
    protected void dispatch() {
        // Either no index was given or it points at no instance, so the network reply is the only
        // source left for the card.
        if (cardIndex == null || cardIndex.getIndexedInstance() == null) {
            if (!isDataReceived()) {
                requestData();
            } else {
                // Records null so readers of the data table see that the reveal produced no card.
                getDataTable().add(null);
                setAsCompleted();
            }

        } else {
            getDataTable().add(cardIndex);

            EventReveal eventReveal = new EventReveal(cardIndex, getSourceCardIndex(), getSourceAbility());
            eventReveal.setAtOnce(this);
            setLogEntry(LogEntryCard.newMoveLogEntry(eventReveal, GameConst.CardLocation.REVEALED, TargetFilter.TargetHint.REVEAL));
            // Advances the owner's life cloth tracker in the game log by this card's image set,
            // reusing the move's log entry.
            if (cardIndex.getLocation() == GameConst.CardLocation.LIFE_CLOTH) {
                UI.getTabGame().getFieldSceneOverlay().getGameLog()
                        .getLifeClothTracker(cardIndex.getCurrentOwnerSafe())
                        .moveNext(cardIndex.getImageSet(), false, getLogEntry());
            }
            // A silent reveal still moves and logs the card but triggers no abilities.
            if (!isSilent) {
                Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(eventReveal);
            }

            // The last action of an at-once group counts two tracked animations: the move plus the
            // wait of 300 appended below. Other actions count only the move, and setAsCompleted
            // runs once every counted animation has finished.
            AnimationTracker tracker = new AnimationTracker(isLastAtOnce() ? 2 : 1);
            tracker.setOnTrackerAllFinished(this::setAsCompleted);
            AnimationCardMove aniMove = new AnimationCardMove(cardIndex.getSourceCard3D(),
                    UI.getTabGame().getFieldScene().getGameField()
                            .getPlayerFieldByRole(cardIndex.getCurrentOwnerSafe()).getRevealZone());
            aniMove.setAnimationTracker(tracker);
            if (isLastAtOnce()) {
                TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker);
                seqAni.getAnimationList().add(aniMove);
                AnimationWait aniWait = new AnimationWait(300);
                aniWait.setAnimationTracker(tracker);
                seqAni.getAnimationList().add(aniWait);
                seqAni.play();
            } else {
                aniMove.play();
            }
        }
    }

    @Override
    protected void onDataReceived(PacketParser pp) {
        // An existing index gets its card data from argument 1 of the packet. Without one, the
        // index is taken from the card the packet refers to, and it stays null if no card is
        // found.
        if (cardIndex != null) {
            CardIndex.assignCardFromShortPacketData(pp.getDataArgument(1), cardIndex.getSourceCard3D());
        } else {
            Optional<Card3D> receivedCard3D = CardIndex.getCardFromPacketData(pp.getDataArgument(1));
            receivedCard3D.ifPresent(card3D -> cardIndex = card3D.getCardIndex());
        }
    }
}
