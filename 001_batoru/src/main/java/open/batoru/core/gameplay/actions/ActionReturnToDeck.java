/*
 * Returns one card to its owner's main or LRIG deck at the top or bottom, unless the card's rule
 * checks block the move. A blocked move adds null to the data table and completes. Otherwise the
 * move is logged, and override actions or temporary location rules may take over. If none does,
 * the card data is added, the move event is processed and the card is animated into the deck,
 * passing through the reveal zone first in some cases.
 */
package open.batoru.core.gameplay.actions;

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
import open.batoru.game.FieldData;
import open.batoru.game.Zone;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.game.overlay.log.LogEntryCard;
import open.batoru.ui.UI;

public class ActionReturnToDeck extends CardGameAction {
    private final Deck.DeckPosition position;

    public ActionReturnToDeck(CardIndex cardIndex, Deck.DeckPosition position) {
        super(cardIndex);
        this.position = position;
    }

    @Override
    protected void dispatch() {
        // The main deck is used only for a main-deck card that is not a craft, or whose card
        // reference is null; everything else goes to the LRIG deck.
        GameConst.CardLocation sendLocation = Card3D.isMainDeckCard(getCardIndex().getSourceCard3D()) &&
                (getCardIndex().getCardReference() == null || !getCardIndex().getCardReference().isCraft()) ? GameConst.CardLocation.DECK_MAIN : GameConst.CardLocation.DECK_LRIG;
        // Rule checks run only when the card's instance is known; CAN_BE_AFFECTED is checked only
        // when an ability caused the move.
        if (getCardIndex().getIndexedInstance() != null && (
                getCardIndex().getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_MOVED).check(getCardIndex(), this, sendLocation) == RuleCheck.RuleCheckState.BLOCK ||
                (getSourceAbility() != null && getCardIndex().getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED).
                        check(getCardIndex(), this) == RuleCheck.RuleCheckState.BLOCK))) {
            getDataTable().add(null);
            setAsCompleted();
            return;
        }
        EventMove eventMove = new EventMove(getCardIndex(), getSourceCardIndex(), getSourceAbility(), getSourceCost(), sendLocation);
        // Ties the event to this action's at-once group.
        eventMove.setAtOnce(this);
        setLogEntry(LogEntryCard.newMoveLogEntry(eventMove, position == Deck.DeckPosition.TOP ?
                AbilityConst.ActionHint.TOP : AbilityConst.ActionHint.BOTTOM));
        // If either override applies, dispatch returns here without moving the card or completing
        // the action in this method.
        if (applyActiveOverrideActions(getCardIndex().getCurrentOwnerSafe(), eventMove) ||
                ControlTemporaryCardRules.applyLocationOverrideOnLeaveField(getCardIndex(), this)) return;
        if (getCardIndex().getLocation() == GameConst.CardLocation.LIFE_CLOTH) {
            // A card leaving the life cloth moves the owner's life cloth tracker along with this
            // log entry.
            UI.getTabGame().getFieldSceneOverlay().getGameLog().getLifeClothTracker(getCardIndex().getCurrentOwnerSafe())
                    .moveNext(getCardIndex().getImageSet(), false, getLogEntry());
        }
        addCardIndexData();
        Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(eventMove);
        // Waiting effects are resolved only after the last action of an at-once group.
        if (isLastAtOnce()) Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
        // An opponent's card whose identity is known gets its preview refreshed.
        if (!CardIndex.isOwnCard(getCardIndex()) && getCardIndex().getIndexedInstance() != null) {
            UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(getCardIndex());
        }
        // A count of 2 adds a reveal step. It needs at most 5 cards in the group, a known instance
        // and a public location that is neither on the field nor the revealed location. A group of
        // 6 always gives 1.
        AnimationTracker tracker = new AnimationTracker(getTotalNumAtOnce() <= 5 && getCardIndex().getIndexedInstance() != null &&
                !GameConst.CardLocation.isOnField(getCardIndex().getLocation()) && getCardIndex().getLocation() != GameConst.CardLocation.REVEALED &&
                GameConst.CardLocation.isPublic(getCardIndex().getLocation()) ? 2 : 1);
        tracker.setOnTrackerAllFinished(this::setAsCompleted);
        TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker);
        if (tracker.getMaxCount()>1) {
            AnimationCardMove aniReveal = new AnimationCardMove(getCardIndex().getSourceCard3D(), UI.getTabGame().getFieldScene().getGameField()
                    .getPlayerFieldByRole(getCardIndex().getCurrentOwnerSafe()).getRevealZone());
            aniReveal.setAnimationTracker(tracker);
            seqAni.getAnimationList().add(aniReveal);
        }
        AnimationCardMove aniMove = new AnimationCardMove(getCardIndex().getSourceCard3D(),
                FieldData.getZoneByLocation(Card3D.getCurrentOwner(getCardIndex().getSourceCard3D()), sendLocation),
                position != Deck.DeckPosition.TOP && sendLocation == GameConst.CardLocation.DECK_MAIN ?
                        Zone.ZonePosition.BOTTOM : Zone.ZonePosition.TOP);
        // With a reveal step, the deck move starts after a delay of 300.
        if (tracker.getMaxCount()>1) aniMove.setDelay(300d);
        aniMove.setAnimationTracker(tracker);
        seqAni.getAnimationList().add(aniMove);
        seqAni.play();
    }
}
