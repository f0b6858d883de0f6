/*
 * Puts cards into a player's life cloth, either a count of cards from the top of the main deck or
 * one given card. numToAdd above zero selects the deck mode; otherwise the card index mode is
 * used. dispatch validates the request, caps the count at the deck size, appends each moved card
 * to the data table (a single null when nothing moves) and advances the life cloth tracker in the
 * game log. All move animations run in one sequential transition, and its tracker calls
 * setAsCompleted once every one has finished.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardGameAction;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.control.ControlTemporaryCardRules;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ability.events.EventMove;
import open.batoru.game.PlayerField;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.game.overlay.log.LogEntryCard;
import open.batoru.ui.UI;

public class ActionAddToLifeCloth extends CardGameAction {
    /**
     * Chooses the player field whose deck and life cloth are used; the card index constructor
     * takes it from the card's current owner.
     */
    private final Game.GamePlayerRole rolePlayer;
    /**
     * Cards to draw from the deck; stays 0 with the card index constructor, and dispatch may lower
     * it to the deck size.
     */
    private int numToAdd;

    public ActionAddToLifeCloth(Game.GamePlayerRole rolePlayer, int numToAdd) {
        this.rolePlayer = rolePlayer;
        this.numToAdd = numToAdd;
    }

    public ActionAddToLifeCloth(CardIndex cardIndex) {
        super(cardIndex);

        rolePlayer = cardIndex.getCurrentOwnerSafe();
    }

    @Override
    protected void dispatch() {
        // Nothing to do when there is neither a count nor a card, or when an ability-driven move
        // of a known card is blocked by CAN_BE_AFFECTED or CAN_BE_MOVED-to-LIFE_CLOTH.
        if ((numToAdd <= 0 && getCardIndex() == null) ||
                (getCardIndex() != null && getCardIndex().getIndexedInstance() != null && getSourceAbility() != null && (getCardIndex().getIndexedInstance().getRCRegistry().
                        getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED).check(getCardIndex(), this) == RuleCheck.RuleCheckState.BLOCK ||
                getCardIndex().getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_MOVED).
                        check(getCardIndex(), this, GameConst.CardLocation.LIFE_CLOTH) == RuleCheck.RuleCheckState.BLOCK))) {
            // This exit and the empty-deck exit each add one null to the data table before
            // completing.
            getDataTable().add(null);
            setAsCompleted();
            return;
        }

        PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer);

        if (numToAdd > 0) {
            int countInDeck = field.getDeckZone(Deck.DeckType.MAIN).getTotalCards();

            if (countInDeck == 0) {
                getDataTable().add(null);
                setAsCompleted();
                return;
            }

            // Caps the count so the tracker expects only cards that exist: asking for 5 with 3 in
            // the deck gives 3.
            if (numToAdd > countInDeck) {
                numToAdd = countInDeck;
            }
        } else if (getCardIndex() != null) {
            // Card mode logs a HEAL move; a leave-field override may take the move, returning
            // before the log tracker update and any animation.
            setLogEntry(LogEntryCard.newMoveLogEntry(new EventMove(getCardIndex(), getSourceCardIndex(), getSourceAbility(), getSourceCost(), GameConst.CardLocation.LIFE_CLOTH), TargetFilter.TargetHint.HEAL));

            if (ControlTemporaryCardRules.applyLocationOverrideOnLeaveField(getCardIndex(), this))
                return;

            UI.getTabGame().getFieldSceneOverlay().getGameLog().getLifeClothTracker(rolePlayer).healNext(getLogEntry());
        }

        // One count per deck card, or one for the single card; the reveal step below can raise it
        // to 2.
        AnimationTracker tracker = new AnimationTracker(numToAdd > 0 ? numToAdd : 1);
        tracker.setOnTrackerAllFinished(this::setAsCompleted);

        TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker);

        if (numToAdd > 0) {
            for (int i = 0; i < numToAdd; i++) {
                Card3D card3D = field.getDeckZone(Deck.DeckType.MAIN).getTopCard(i);
                if (card3D == null)
                    break;
                // Indexes are appended in top-down order, one entry per card moved.
                getDataTable().add(card3D.getCardIndex());

                // The log entry is rebuilt per card and passed to healNext, so each card gets its
                // own heal step in the log tracker.
                setLogEntry(LogEntryCard.newMoveLogEntry(new EventMove(card3D.getCardIndex(), getSourceCardIndex(), getSourceAbility(), getSourceCost(),
                        GameConst.CardLocation.LIFE_CLOTH), TargetFilter.TargetHint.HEAL));

                AnimationCardMove aniMove = new AnimationCardMove(card3D, field.getLifeClothZone());
                aniMove.setAnimationTracker(tracker);

                seqAni.getAnimationList().add(aniMove);

                UI.getTabGame().getFieldSceneOverlay().getGameLog().getLifeClothTracker(rolePlayer). healNext(getLogEntry());
            }
        } else {
            Card3D card3D = getCardIndex().getSourceCard3D();
            addCardIndexData();

            // A known card coming from a public zone other than REVEALED is first shown in the
            // reveal zone; the tracker maximum rises by one to count that extra animation.
            if (getCardIndex().getIndexedInstance() != null && getCardIndex().getLocation() != GameConst.CardLocation.REVEALED &&
                    GameConst.CardLocation.isPublic(getCardIndex().getLocation())) {
                tracker.setMaxCount(tracker.getMaxCount() + 1);

                AnimationCardMove aniReveal = new AnimationCardMove(card3D, field.getRevealZone());
                aniReveal.setAnimationTracker(tracker);

                seqAni.getAnimationList().add(aniReveal);
            }

            AnimationCardMove aniMove = new AnimationCardMove(card3D, field.getLifeClothZone());

            // The 300 delay is skipped when the card is already in REVEALED or LOOKED.
            if (getCardIndex().getLocation() != GameConst.CardLocation.REVEALED &&
                    getCardIndex().getLocation() != GameConst.CardLocation.LOOKED)
                aniMove.setDelay(300);
            aniMove.setAnimationTracker(tracker);

            seqAni.getAnimationList().add(aniMove);
        }

        // Both modes share this one play, with animations running in the order they were added.
        seqAni.play();
    }
}
