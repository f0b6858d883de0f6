/*
 * Moves a card to a trash: the main trash for main-deck cards, the LRIG trash otherwise. An
 * unknown card is requested over the network first. A known card is validated, then trash and move
 * events fire unless state flag 256 is set, and active override actions or a temporary location
 * rule may take over. Otherwise the card is animated to its original owner's trash, and the
 * animation tracker marks completion.
 */
package open.batoru.core.gameplay.actions;

import java.util.Optional;

import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardGameAction;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.control.ControlTemporaryCardRules;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.events.EventMove;
import open.batoru.data.ability.events.EventTrash;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.AnimationMagicBox;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.game.overlay.log.LogEntryCard;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

public class ActionTrash extends CardGameAction {

    public ActionTrash(CardIndex cardIndex) {
        super(cardIndex);
    }

    public ActionTrash() {
    }

    @Override
    protected void dispatch() {
        // Unknown card and no data yet: request it and stop, since the rest of dispatch needs a
        // card.
        if (!isDataReceived() && (getCardIndex() == null || getCardIndex().getIndexedInstance() == null)) {
            requestData();
            return;
        }
        // Ends with a null result when there is still no card or it is already in either trash.
        // For ability-driven moves it also ends when a rule check blocks affecting the card or
        // moving it to the trash it would go to.
        if (getCardIndex() == null || getCardIndex().getIndexedInstance() == null
                || getCardIndex().getLocation() == GameConst.CardLocation.TRASH
                || getCardIndex().getLocation() == GameConst.CardLocation.TRASH_LRIG
                || (getSourceAbility() != null
                    && (getCardIndex().getIndexedInstance().getRCRegistry()
                    .getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED).check(getCardIndex(), this)
                            == RuleCheck.RuleCheckState.BLOCK
                    || getCardIndex().getIndexedInstance().getRCRegistry()
                    .getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_MOVED)
                            .check(getCardIndex(), this, Deck.isMainDeckCard(getCardIndex().getCardReference())
                                    ? GameConst.CardLocation.TRASH
                                    : GameConst.CardLocation.TRASH_LRIG) == RuleCheck.RuleCheckState.BLOCK))) {
            getDataTable().add(null);
            setAsCompleted();
            return;
        }
        // With state flag 256 set, no events, log entry or override checks happen, but the card is
        // still animated to the trash below.
        if (!getCardIndex().getIndexedInstance().isState(256)) {
            GameEvent[] listEvents = new GameEvent[] {
                    new EventTrash(getCardIndex(), getSourceCardIndex(), getSourceAbility(), getSourceCost()),
                    new EventMove(getCardIndex(), getSourceCardIndex(), getSourceAbility(), getSourceCost(),
                            Deck.isMainDeckCard(getCardIndex().getCardReference()) ? GameConst.CardLocation.TRASH
                                    : GameConst.CardLocation.TRASH_LRIG)
            };
            // The log entry is built from the move event; the second argument is true only when no
            // source card is involved.
            setLogEntry(LogEntryCard.newMoveLogEntry((EventMove) listEvents[1], AbilityConst.ActionHint.TRASH),
                    getSourceCardIndex() == null);
            for (GameEvent event : listEvents) {
                event.setAtOnce(this);
            }
            // When an override action or a temporary leave-field rule handles the events, dispatch
            // returns before any animation, leaving completion to that handling.
            if (applyActiveOverrideActions(getCardIndex().getCurrentOwnerSafe(), listEvents)
                    || ControlTemporaryCardRules.applyLocationOverrideOnLeaveField(getCardIndex(), this)) {
                return;
            }
            // A card leaving the life cloth advances its owner's life cloth tracker, as in the
            // reveal action.
            if (getCardIndex().getLocation() == GameConst.CardLocation.LIFE_CLOTH) {
                UI.getTabGame().getFieldSceneOverlay().getGameLog()
                        .getLifeClothTracker(getCardIndex().getCurrentOwnerSafe())
                        .moveNext(getCardIndex().getImageSet(), false, getLogEntry());
            }
            // Abilities triggered by both events are held waiting. For the last action of an
            // at-once group they resolve only after this action completes and rule processing then
            // finishes.
            Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(listEvents);
            if (isLastAtOnce()) {
                setOnActionCompleted(() -> Game.getCurrentGame().getGameRules().getRuleProcessor()
                        .setOnRuleProcessingFinished(() -> Game.getCurrentGame().getGameRules()
                                .getEffectProcessor().resolveWaitingEffects()));
            }
        }
        addCardIndexData();
        // A main-deck card leaving the LRIG location is first moved to the reveal zone, so the
        // tracker counts two moves; any other card counts one.
        AnimationTracker tracker = new AnimationTracker(getCardIndex().getLocation() == GameConst.CardLocation.LRIG
                && Deck.isMainDeckCard(getCardIndex().getCardReference()) ? 2 : 1);
        tracker.setOnTrackerAllFinished(this::setAsCompleted);
        TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker);
        if (tracker.getMaxCount() > 1) {
            AnimationCardMove aniReveal = new AnimationCardMove(getCardIndex().getSourceCard3D(),
                    UI.getTabGame().getFieldScene().getGameField()
                            .getPlayerFieldByRole(getCardIndex().getCurrentOwnerSafe()).getRevealZone());
            aniReveal.setAnimationTracker(tracker);
            seqAni.getAnimationList().add(aniReveal);
        }
        // The destination is the trash of the card's original owner, looked up by its id, which
        // can differ from its current owner.
        AnimationCardMove aniMove = new AnimationCardMove(getCardIndex().getSourceCard3D(),
                UI.getTabGame().getFieldScene().getGameField()
                        .getPlayerFieldByRole(CardIndex.getOriginalOwner(getCardIndex().getId()))
                        .getTrashZone(Deck.isMainDeckCard(getCardIndex().getCardReference())
                                ? Deck.DeckType.MAIN : Deck.DeckType.LRIG));
        // A card under a magic box zone, trashed through a source card of the same owner, starts
        // the magic box animations as the move begins.
        if (getCardIndex().getUnderType() == GameConst.CardUnderType.ZONE_MAGIC_BOX && getSourceCardIndex() != null
                && getCardIndex().getCurrentOwnerSafe() == getSourceCardIndex().getCurrentOwnerSafe()) {
            aniMove.setOnAnimationStarted(() -> AnimationMagicBox
                    .playAnimations(getCardIndex(), getCardIndex().getZoneByLocation(), false));
        }
        // Delays the trash move by 300 after a reveal. Ability-driven moves are delayed too when
        // the card's old location was either trash, or when it is in the check zone having come
        // from the main deck.
        if (tracker.getMaxCount() > 1 || getSourceAbility() != null && (getCardIndex().getOldLocation()
                == GameConst.CardLocation.TRASH || getCardIndex().getOldLocation()
                == GameConst.CardLocation.TRASH_LRIG
                || getCardIndex().getLocation() == GameConst.CardLocation.CHECK_ZONE
                && getCardIndex().getOldLocation() == GameConst.CardLocation.DECK_MAIN)) {
            aniMove.setDelay(300);
        }
        aniMove.setAnimationTracker(tracker);
        seqAni.getAnimationList().add(aniMove);
        seqAni.play();
    }

    @Override
    protected void onDataReceived(PacketParser pp) {
        // An existing index gets its card data from argument 1 of the packet; otherwise the index
        // is taken from the card the packet refers to, if one is found.
        if (getCardIndex() != null) {
            CardIndex.assignCardFromShortPacketData(pp.getDataArgument(1), getCardIndex().getSourceCard3D());
        } else {
            Optional<Card3D> receivedCard3D = CardIndex.getCardFromPacketData(pp.getDataArgument(1));
            receivedCard3D.ifPresent(card3D -> setCardIndex(card3D.getCardIndex()));
        }
    }
}
