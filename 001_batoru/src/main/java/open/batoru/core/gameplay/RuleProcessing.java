/*
 * Applies the game's state-based checks to both players in a fixed order and turns each violation
 * it finds into queued game actions. process() calls the checks one after another, and the first
 * check that finds something queues its actions through addAction and ends the pass. Those actions
 * stay tracked until each is reported through setRuleProcActionAsComplete, and the last completion
 * calls process() again, so passes repeat until one queues nothing. Only then are the registered
 * finish handlers run once and the game's idle coordinator told this object is idle. Between
 * passes, per-player step numbers and remembered SIGNI levels carry the staged trashing for
 * exceeded LRIG values.
 */
package open.batoru.core.gameplay;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.application.Platform;

import open.batoru.Log;
import open.batoru.core.Deck.DeckPosition;
import open.batoru.core.Deck.DeckType;
import open.batoru.core.Game;
import open.batoru.core.Game.GamePlayerRole;
import open.batoru.core.gameplay.GameConst.CardUnderType;
import open.batoru.core.gameplay.GameConst.SIGNIZonePosition;
import open.batoru.core.gameplay.actions.ActionBanish;
import open.batoru.core.gameplay.actions.ActionExclude;
import open.batoru.core.gameplay.actions.ActionForceTurnEnd;
import open.batoru.core.gameplay.actions.ActionManualTargetCard;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceCard;
import open.batoru.core.gameplay.actions.ActionPutInEner;
import open.batoru.core.gameplay.actions.ActionRefresh;
import open.batoru.core.gameplay.actions.ActionShuffleDeck;
import open.batoru.core.gameplay.actions.ActionTrash;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.pickers.TargetFilter.TargetHint;
import open.batoru.core.gameplay.rulechecks.PlayerRuleCheckData;
import open.batoru.core.gameplay.rulechecks.RuleCheck.RuleCheckState;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry.CardRuleCheckType;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry.PlayerRuleCheckType;
import open.batoru.data.CardConst.CardLRIGType;
import open.batoru.data.CardConst.CardType;
import open.batoru.data.DataTable;
import open.batoru.data.ability.AbilityConst.ChoiceLogic;
import open.batoru.data.ability.events.EventRefresh;
import open.batoru.game.FieldZone;
import open.batoru.game.PlayerField;
import open.batoru.game.ZoneCheck;
import open.batoru.game.ZoneDeck;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game._3d.Card3D;
import open.batoru.ui.UI;

/**
 * Handles the game's rule processing: banishing SIGNI with zero power, trashing cards when LRIG values are exceeded,
 * removing orphaned under cards, moving checked cards to the Ener zone, refreshing the deck, enforcing card number
 * limits and resolving assist LRIG type conflicts.<br><br>
 * 
 * Each check queues rule processing actions; once all of them have completed, processing runs again until no
 * check queues any further action, and then the finish handlers are called.
 */
public class RuleProcessing {

    /**
     * A handler for a callback when rule processing is finished.<br>
     * It is best to use lambda for these.
     */
    @FunctionalInterface
    public interface OnRuleProcessingFinishedHandler {
        
        public void handle();
        
    }
    
    
    /**
     * Finish handlers are one-shot: process() copies and clears this list before calling them, so
     * a handler registered while the handlers run lands in the emptied list and waits for the next
     * finished pass.
     */
    private final List<OnRuleProcessingFinishedHandler> listHandlers = new ArrayList<OnRuleProcessingFinishedHandler>();
    
    /**
     * Rule processing actions that are queued but not yet completed or purged; while this is
     * non-empty, process() returns at once, and emptying it through setRuleProcActionAsComplete
     * starts the next pass.
     */
    private final List<GameAction<?>> listRuleProcActions = new ArrayList<GameAction<?>>();
    
    /**
     * Per-player progress through the staged trashing in processLRIGValuesExceed; a missing entry
     * means step 0, and the entry is removed once the values fit again or no SIGNI remain.
     */
    private final Map<GamePlayerRole, Integer> stepLRIGCheckValuesExceed = new EnumMap<GamePlayerRole, Integer>(GamePlayerRole.class);
    /**
     * Level each SIGNI had when step 0 first saw it, keyed by card and shared by both players; a
     * player's entries are dropped, by the card's current owner, when that player's check passes.
     */
    private final Map<CardIndex, Integer> cacheLRIGCheckSIGNILevels = new HashMap<CardIndex, Integer>();
    
    
    /**
     * Runs the rule processing checks. If rule processing actions from a previous run are still pending, this call does nothing.
     */
    public synchronized void process() {
        
        // Only one pass runs at a time: a pass that queued actions is resumed only from
        // setRuleProcActionAsComplete once the last of them completes.
        if (!listRuleProcActions.isEmpty()) {
            return;
        }
        
        Log.printMessage(">>> rule processing");
        // Roles are resolved once per pass, and every check below is called for the turn player
        // before the opponent.
        final GamePlayerRole turnPlayer = Game.getCurrentGame().getGameRules().getTurnPlayer();
        final GamePlayerRole turnPlayerOpponent = Game.getCurrentGame().getGameRules().getTurnPlayerOpponent();
        // Order: each check for the turn player, then for the opponent
        if (processZeroPowerSIGNI(turnPlayer) &&
            processZeroPowerSIGNI(turnPlayerOpponent) &&
            processLRIGValuesExceed(turnPlayer) &&
            processLRIGValuesExceed(turnPlayerOpponent) &&
            processOrphanedUnderCards(turnPlayer) &&
            processOrphanedUnderCards(turnPlayerOpponent) &&
            processLifeBurstCards(turnPlayer) &&
            processLifeBurstCards(turnPlayerOpponent) &&
            processRefresh(turnPlayer) &&
            processRefresh(turnPlayerOpponent) &&
            processCardNumLimits(turnPlayer) &&
            processCardNumLimits(turnPlayerOpponent) &&
            processAssistLRIGTypeConflicts(turnPlayer) &&
            processAssistLRIGTypeConflicts(turnPlayerOpponent)) {
            // Each check returns false after queuing actions, and && short-circuits, so a pass
            // stops at the first check that queued something; e.g. if the turn player has a zero
            // power SIGNI, no later check runs until that banish completes and the next pass
            // starts from the top. Reaching this branch means all fourteen calls returned true.
            if (listRuleProcActions.isEmpty()) { // really finished
                if (!listHandlers.isEmpty()) {
                    // The copy is iterated while the field is cleared first, so a handler that
                    // registers another one adds it to the emptied list instead of the one being
                    // iterated.
                    List<OnRuleProcessingFinishedHandler> handlers = new ArrayList<OnRuleProcessingFinishedHandler>(listHandlers);
                    listHandlers.clear();
                    handlers.forEach(OnRuleProcessingFinishedHandler::handle);
                    Log.printMessage(">>> handled");
                }
                // Idle is marked only after a pass queues nothing; between passes the else branch
                // keeps this object marked busy.
                Game.getCurrentGame().getIdleStateCoordinator().markAsIdle(this);
            }
        } else { // the check process is ongoing
            // Reached whenever a check queued actions; the busy mark stays until a later pass
            // finds nothing to do.
            Game.getCurrentGame().getIdleStateCoordinator().markAsBusy(this);
        }
        
    }
    
    private boolean processZeroPowerSIGNI(GamePlayerRole rolePlayer) {
        // Banishes for every qualifying SIGNI across all zones are collected first so they are
        // queued together as one batch through addActions.
        final List<ActionBanish> cacheActions = new ArrayList<ActionBanish>();
        final PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer);
        for (SIGNIZonePosition zonePosition : SIGNIZonePosition.values()) {
            final ZoneSIGNI zoneSIGNI = field.getSIGNIZone(zonePosition);
            if (FieldZone.isOccupied(zoneSIGNI)) {
                final CardIndex cardIndex = zoneSIGNI.getTopCard().getCardIndex();
                // All three conditions must hold: the top card is a SIGNI, its power is at most 0
                // (so negative power also counts), and its CAN_BE_BANISHED rule check returns OK;
                // a SIGNI that fails the rule check stays on the field and does not hold up the
                // pass.
                if (CardType.isSIGNI(cardIndex.getCardReference().getType()) 
                    && cardIndex.getIndexedInstance().getPower().getValue() <= 0
                    && cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckType.CAN_BE_BANISHED).check(cardIndex) == RuleCheckState.OK) {
                    final ActionBanish action = new ActionBanish(cardIndex);
                    cacheActions.add(action);
                }
            }
        }
        if (!cacheActions.isEmpty()) {
            addActions(cacheActions);
            // Returning false ends this pass; process() reruns after every queued banish has
            // completed.
            return false;
        } else {
            return true;
        }
    }
    
    /*
    When the SIGNI limit sum exceeds the LRIG's limit, or a SIGNI's level is above the LRIG's level, the player trashes SIGNI in steps:
    Step 0: remember the level of each SIGNI on the field, then trash a SIGNI whose level is above the LRIG's level if there is one.
    Step 1: trash a SIGNI whose level changed since it was remembered.
    Afterwards: trash a SIGNI as long as any remains on the field.
    */
    private boolean processLRIGValuesExceed(GamePlayerRole rolePlayer) {
        TargetFilter filterLevelExceed = null;
        final PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer);
        // Level and limit are read from the LRIG zone's top card without a null check, so the LRIG
        // zone is required to hold a card whenever this runs.
        final int level = field.getLRIGZone().getTopCard().getCardIndex().getIndexedInstance().getLevel().getValue();
        final double limit = field.getLRIGZone().getTopCard().getCardIndex().getIndexedInstance().getLimit().getValue();
        // The || short-circuits: when the limit sum already exceeds the limit, filterLevelExceed
        // stays null and step 0 skips its level trash. Otherwise the filter selects own SIGNI from
        // level + 1 upward, e.g. an LRIG of level 3 targets SIGNI of level 4 or higher.
        if (field.getSIGNILimitSum() > limit || (filterLevelExceed = new TargetFilter(TargetHint.TRASH, rolePlayer).own().SIGNI().withLevel(level + 1, 0)).getValidTargetsCount(true) > 0) {
            // The cases below have no break between them, so one call can advance through several
            // steps and queue the first step that has work.
            int step = stepLRIGCheckValuesExceed.getOrDefault(rolePlayer, 0);
            switch (step) {
                // remember levels and trash SIGNI above the LRIG's level
                case 0:
                    // remember each SIGNI's level only once
                    for (SIGNIZonePosition zonePosition : SIGNIZonePosition.values()) {
                        final ZoneSIGNI zoneSIGNI = field.getSIGNIZone(zonePosition);
                        if (FieldZone.isOccupied(zoneSIGNI)) {
                            final CardIndex cardIndex = zoneSIGNI.getTopCard().getCardIndex();
                            // Only a first sighting is stored; on later passes the earlier level
                            // is kept, and that is the level step 1 compares against.
                            if (cacheLRIGCheckSIGNILevels.get(cardIndex) == null) {
                                cacheLRIGCheckSIGNILevels.put(cardIndex, cardIndex.getIndexedInstance().getLevel().getValue());
                            }
                        }
                    }
                    // The null test covers the short-circuit above; after a trash here the step
                    // stays 0, so the next pass rechecks for level-exceeding SIGNI before moving
                    // on.
                    if (filterLevelExceed != null && filterLevelExceed.getValidTargetsCount() > 0) { // Trash Level+1 or above SIGNI
                        final GameAction<CardIndex> actionChoice;
                        // The choosing player picks by manual targeting with exactly one card;
                        // otherwise an ActionPlayerChoiceCard is built on the same filter, and the
                        // card-less ActionTrash is queued directly behind whichever choice was
                        // made.
                        if (PlayerControl.isChoosingPlayer(rolePlayer)) {
                            actionChoice = new ActionManualTargetCard(1, 1, filterLevelExceed, null, ChoiceLogic.DEFAULT);
                        } else {
                            actionChoice = new ActionPlayerChoiceCard(filterLevelExceed);
                        }
                        addAction(actionChoice);
                        addAction(new ActionTrash());
                        return false;
                    } else { // advance to the next step
                        // The step is saved before falling into case 1, so later passes resume at
                        // step 1 even when case 1 queues a trash in this same call.
                        stepLRIGCheckValuesExceed.put(rolePlayer, step + 1);
                    }
                // trash SIGNI whose levels changed since they were remembered
                case 1:
                    // Collects SIGNI whose current level differs from the level remembered in step
                    // 0; SIGNI that arrived after step 0 have no entry and are skipped. E.g. a
                    // SIGNI remembered at level 2 and now at level 3 is listed, one still at 2 is
                    // not.
                    final DataTable<CardIndex> dataLevelChanged = new DataTable<CardIndex>();
                    for (SIGNIZonePosition zonePosition : SIGNIZonePosition.values()) {
                        final ZoneSIGNI zoneSIGNI = field.getSIGNIZone(zonePosition);
                        if (FieldZone.isOccupied(zoneSIGNI)) {
                            final CardIndex cardIndex = zoneSIGNI.getTopCard().getCardIndex();
                            if (cacheLRIGCheckSIGNILevels.get(cardIndex) != null && !Objects.equals(cardIndex.getIndexedInstance().getLevel().getValue(), cacheLRIGCheckSIGNILevels.get(cardIndex))) { // only SIGNI whose level was remembered
                                dataLevelChanged.add(cardIndex);
                            }
                        }
                    }
                    // let the player choose one of those SIGNI to trash
                    if (!dataLevelChanged.isEmpty()) {
                        // match() narrows the choice to exactly the listed cards, so an unchanged
                        // SIGNI cannot be picked here.
                        final TargetFilter filterLevelChanged = new TargetFilter(TargetHint.TRASH, rolePlayer).own().SIGNI().match(dataLevelChanged);
                        final GameAction<CardIndex> actionChoice;
                        if (PlayerControl.isChoosingPlayer(rolePlayer)) {
                            actionChoice = new ActionManualTargetCard(1, 1, filterLevelChanged, null, ChoiceLogic.DEFAULT);
                        } else {
                            actionChoice = new ActionPlayerChoiceCard(filterLevelChanged);
                        }
                        addAction(actionChoice);
                        addAction(new ActionTrash());
                        return false;
                    } else { // advance to the next step
                        // Step 2 is reached only once no SIGNI with a changed level remains.
                        stepLRIGCheckValuesExceed.put(rolePlayer, 2);
                    }
                // trash any SIGNI while one remains on the field
                case 2:
                    // One chosen SIGNI is trashed per pass; since the outer condition is evaluated
                    // again on each pass, this stops as soon as the sum and levels fit, even with
                    // SIGNI left, and the outer else then clears the state.
                    if (field.getSIGNICount(true) > 0) { // still SIGNI on field
                        final TargetFilter filterTrashGeneric = new TargetFilter(TargetHint.TRASH, rolePlayer).own().SIGNI();
                        final GameAction<CardIndex> actionChoice;
                        if (PlayerControl.isChoosingPlayer(rolePlayer)) {
                            actionChoice = new ActionManualTargetCard(1, 1, filterTrashGeneric, null, ChoiceLogic.DEFAULT);
                        } else {
                            actionChoice = new ActionPlayerChoiceCard(filterTrashGeneric);
                        }
                        addAction(actionChoice);
                        addAction(new ActionTrash());
                        return false;
                    } else { // all OK
                        // The entry is removed and control falls into default, returning true; a
                        // later exceed starts over at step 0.
                        stepLRIGCheckValuesExceed.remove(rolePlayer);
                    }
                default:
                    return true;
            }
        } else {
            // The values fit: progress is reset and this player's remembered levels are forgotten,
            // so a later exceed compares against fresh levels.
            stepLRIGCheckValuesExceed.remove(rolePlayer);
            cacheLRIGCheckSIGNILevels.entrySet().removeIf(set -> set.getKey().getCurrentOwnerSafe() == rolePlayer);
            return true;
        }
    }
    
    private boolean processOrphanedUnderCards(GamePlayerRole rolePlayer) {
        final List<CardGameAction> cacheActions = new ArrayList<CardGameAction>();
        final PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer);
        for (SIGNIZonePosition zonePosition : SIGNIZonePosition.values()) {
            final ZoneSIGNI zoneSIGNI = field.getSIGNIZone(zonePosition);
            // Empty zones are skipped by testing getTopCard() for null directly.
            if (zoneSIGNI.getTopCard() == null) { // no cards in this zone
                continue;
            }
            final CardIndex cardIndexTop = zoneSIGNI.getTopCard().getCardIndex();
            // Walks from the last index down to 0, so the top card is tested as well; actions are
            // only collected here and run later, so the zone's list is not changed during the
            // loop.
            for (int i = zoneSIGNI.getTotalCards() - 1; i >= 0; i--) { // remove orphan under cards
                final CardIndex cardIndex = zoneSIGNI.getZoneCardList().get(i).getCardIndex();
                // Any card whose under category is 4 is never queued; any other card is queued
                // when the card or the top card is in state 256, when the top card's category is 4
                // and this card's is not 2, when the top card is not a SIGNI, or when a non-top
                // card has no under type and is not a SIGNI. E.g. a non-SIGNI top card whose
                // category is not 4 is queued along with each such card under it.
                if (cardIndex.getUnderType().getFlagsUnderCategory() != 4 
                    && ((cardIndex.getIndexedInstance() != null && cardIndex.getIndexedInstance().isState(256))
                    || cardIndexTop.getIndexedInstance().isState(256)
                    || (cardIndexTop.getUnderType().getFlagsUnderCategory() == 4
                        && cardIndex.getUnderType().getFlagsUnderCategory() != 2)
                    || (!CardType.isSIGNI(cardIndexTop.getCardReference().getType())) 
                    || (cardIndex != cardIndexTop
                        && cardIndex.getUnderType() == CardUnderType.NONE
                        && !CardType.isSIGNI(cardIndex.getCardReference().getType())))) {
                    // A card with no indexed instance is trashed, matching the null guard in the
                    // first state test above.
                    cacheActions.add(cardIndex.getIndexedInstance() == null || !cardIndex.getIndexedInstance().isState(8) 
                                     ? new ActionTrash(cardIndex) : new ActionExclude(cardIndex)); // cards in state 8 are excluded instead of trashed
                }
            }
        }
        if (!cacheActions.isEmpty()) {
            addActions(cacheActions);
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Scans the check zone from the last card back and sends each card in state 256 to the Ener
     * zone, all queued as one batch.
     */
    private boolean processLifeBurstCards(GamePlayerRole rolePlayer) {
        final List<ActionPutInEner> cacheActions = new ArrayList<ActionPutInEner>();
        final PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer);
        ZoneCheck zoneCheck = field.getCheckZone();
        for (int i = zoneCheck.getTotalCards() - 1; i >= 0; i--) {
            final Card3D card3D = zoneCheck.getZoneCardList().get(i);
            if (card3D.getCardIndex().getIndexedInstance().isState(256)) {
                cacheActions.add(new ActionPutInEner(card3D.getCardIndex()));
            }
        }
        if (!cacheActions.isEmpty()) {
            addActions(cacheActions);
            return false;
        } else {
            return true;
        }
    }

    private boolean processRefresh(GamePlayerRole rolePlayer) {
        final PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer);
        final ZoneDeck zoneDeck = field.getDeckZone(DeckType.MAIN);
        final ZoneDeck zoneTrash = field.getTrashZone(DeckType.MAIN);
        // A refresh happens only when the main deck is empty and the main trash still has cards;
        // with both empty nothing is queued and the check passes.
        if (zoneDeck.getZoneCardList().isEmpty() && !zoneTrash.getZoneCardList().isEmpty()) {
            if (rolePlayer == Game.getCurrentGame().getGameRules().getTurnPlayer()) {
                // Only the turn player's refreshes are counted, yet that count is read below
                // whichever player is refreshing.
                Game.getCurrentGame().getGameRules().incrementTurnPlayerRefreshesCount();
            }
            addAction(new ActionRefresh(rolePlayer));
            // lastRefreshAction follows whichever action ends this refresh sequence, so the
            // follow-up below is attached to the end of it.
            GameAction<?> lastRefreshAction = new ActionShuffleDeck(rolePlayer, -1, DeckPosition.TOP);
            addAction(lastRefreshAction);
            // A life cloth trash is added only when the life cloth has cards and
            // MUST_TRASH_LC_ON_REFRESH returns OK; that trash then becomes the last action of the
            // sequence.
            if (!field.getLifeClothZone().getZoneCardList().isEmpty() && Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayer).getRuleCheck(PlayerRuleCheckType.MUST_TRASH_LC_ON_REFRESH).check(rolePlayer) == RuleCheckState.OK) {
                lastRefreshAction = new ActionTrash();
                addAction(lastRefreshAction);
            }
            // from the second refresh of the turn player on, the turn is forced to end instead of firing refresh abilities
            if (Game.getCurrentGame().getGameRules().getTurnPlayerRefreshesCount() < 2) {
                // Abilities fire from the completion callback, so they run only after the shuffle,
                // or the life cloth trash when one was added, has finished.
                lastRefreshAction.setOnActionCompleted(() -> Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(new EventRefresh(rolePlayer)));
            } else {
                addAction(new ActionForceTurnEnd());
            }
            return false;
        }
        return true;
    }

    private boolean processCardNumLimits(GamePlayerRole rolePlayer) {
        final PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer);
        // at most one card that is not an under card per SIGNI zone
        for (SIGNIZonePosition zonePosition : SIGNIZonePosition.values()) {
            final ZoneSIGNI zoneSIGNI = field.getSIGNIZone(zonePosition);
            if (ZoneSIGNI.isOccupied(zoneSIGNI)) {
                final CardIndex cardIndexTop = zoneSIGNI.getTopCard().getCardIndex();
                // Counts own cards at this zone's location with under type NONE; a count above 1
                // means more than one non-under card is stacked here, e.g. two such cards lead to
                // one choice and one trash, and the next pass recounts.
                final TargetFilter filter = new TargetFilter(TargetHint.TRASH, rolePlayer).own().fromLocation(zoneSIGNI.getZoneLocation()).withUnderType(CardUnderType.NONE);
                if (filter.getValidTargetsCount(true) > 1) {
                    final GameAction<CardIndex> actionChoice;
                    if (PlayerControl.isChoosingPlayer(rolePlayer)) {
                        actionChoice = new ActionManualTargetCard(1, 1, filter, null, ChoiceLogic.DEFAULT);
                    } else {
                        actionChoice = new ActionPlayerChoiceCard(filter);
                    }
                    addAction(actionChoice);
                    final ActionTrash actionTrash = new ActionTrash();
                    // If the trashed card was the zone's top card, the zone's listeners are reset
                    // and the zone is redrawn; this is queued as a constant-update post-processing
                    // job and then handed to the JavaFX application thread through
                    // Platform.runLater.
                    actionTrash.setOnActionCompleted(() -> {
                        if (actionTrash.getCardIndex() == cardIndexTop) {
                            Game.getCurrentGame().getGameRules().getEffectProcessor().addConstantUpdatePostProcessingJob(() -> Platform.runLater(() -> {
                                zoneSIGNI.resetListeners();
                                zoneSIGNI.updateZone(null);
                            }));
                        }
                    });
                    addAction(actionTrash);
                    // Only one overfilled zone is handled per pass; the remaining zones are
                    // checked on the next pass.
                    return false;
                }
            }
        }
        // maximum number of SIGNI allowed on the field
        final int max = (int) Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayer).getRuleCheck(PlayerRuleCheckType.NUM_MAX_ALLOWED_SIGNI).check(new PlayerRuleCheckData(null, null, null));
        // E.g. 4 SIGNI on the field with a maximum of 3 gives 1 card to trash; zero or a negative
        // result means the field is within the limit.
        final int numToTrash = field.getSIGNICount(true) - max;
        if (numToTrash > 0) {
            final TargetFilter filter = new TargetFilter(TargetHint.TRASH, rolePlayer).own().SIGNI();
            final GameAction<CardIndex> actionChoice;
            if (PlayerControl.isChoosingPlayer(rolePlayer)) {
                // The manual choice asks for exactly numToTrash cards, and one ActionTrash per
                // card is queued behind it.
                actionChoice = new ActionManualTargetCard(numToTrash, numToTrash, filter, null, ChoiceLogic.DEFAULT);
            } else {
                actionChoice = new ActionPlayerChoiceCard(filter);
            }
            addAction(actionChoice);
            for (int i = 0; i < numToTrash; i++) {
                addAction(new ActionTrash());
            }
            return false;
        } else {
            return true;
        }
    }
    
    private boolean processAssistLRIGTypeConflicts(GamePlayerRole rolePlayer) {
        final PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer);
        // The conflict check runs only while at least one assist zone holds a card.
        if (FieldZone.isOccupied(field.getLRIGAssistZoneLeft()) || FieldZone.isOccupied(field.getLRIGAssistZoneRight())) {
            // Type lists are compared as whole lists with equals, so two LRIG conflict only when
            // their lists match entry for entry and in the same order.
            List<CardLRIGType> centerLRIGTypes = field.getLRIGZone().getTopCard().getCardIndex().getIndexedInstance().getLRIGType().getValue();
            List<CardLRIGType> assistLRIGTypes = null;
            List<FieldZone> cacheLRIGToTrash = null;
            if (FieldZone.isOccupied(field.getLRIGAssistZoneLeft())) {
                final CardIndex cardIndex = field.getLRIGAssistZoneLeft().getTopCard().getCardIndex();
                // A left assist whose type list equals the center LRIG's is marked for trashing;
                // otherwise its types are kept for comparison with the right assist.
                if (cardIndex.getIndexedInstance().getLRIGType().getValue().equals(centerLRIGTypes)) {
                    cacheLRIGToTrash = new ArrayList<FieldZone>();
                    cacheLRIGToTrash.add(field.getLRIGAssistZoneLeft());
                } else {
                    assistLRIGTypes = cardIndex.getIndexedInstance().getLRIGType().getValue();
                }
            }
            if (FieldZone.isOccupied(field.getLRIGAssistZoneRight())) {
                final CardIndex cardIndex = field.getLRIGAssistZoneRight().getTopCard().getCardIndex();
                // A right assist matching the center joins the list; failing that, one matching
                // the left assist's types replaces the list with both assist zones. If the left
                // zone is empty, assistLRIGTypes stays null and the second comparison is false.
                if (cardIndex.getIndexedInstance().getLRIGType().getValue().equals(centerLRIGTypes)) {
                    if (cacheLRIGToTrash == null) {
                        cacheLRIGToTrash = new ArrayList<FieldZone>();
                    }
                    cacheLRIGToTrash.add(field.getLRIGAssistZoneRight());
                } else if (cardIndex.getIndexedInstance().getLRIGType().getValue().equals(assistLRIGTypes)) {
                    cacheLRIGToTrash = new ArrayList<FieldZone>();
                    cacheLRIGToTrash.add(field.getLRIGAssistZoneLeft());
                    cacheLRIGToTrash.add(field.getLRIGAssistZoneRight());
                }
            }
            if (cacheLRIGToTrash != null) {
                // With a single conflicting zone, every card in it, from last to first, is trashed
                // as one batch with no choice.
                if (cacheLRIGToTrash.size() == 1) {
                    final List<ActionTrash> cacheActions = new ArrayList<ActionTrash>();
                    final FieldZone zone = cacheLRIGToTrash.getFirst();
                    for (int i = zone.getTotalCards() - 1; i >= 0; i--) {
                        final ActionTrash actionTrash = new ActionTrash(zone.getZoneCardList().get(i).getCardIndex());
                        cacheActions.add(actionTrash);
                    }
                    addActions(cacheActions);
                } else {
                    // choose among the player's LRIG outside the center LRIG zone
                    final TargetFilter filterTrashLRIG = new TargetFilter(TargetHint.TRASH, rolePlayer).own().anyLRIG().except(GameConst.CardLocation.LRIG);
                    // The trash count is the card count of the larger zone, e.g. zones with 1 and
                    // 3 cards queue 3 ActionTrash after the choice.
                    int maxNumToTrash = Math.max(cacheLRIGToTrash.getFirst().getTotalCards(), cacheLRIGToTrash.getLast().getTotalCards());
                    final GameAction<CardIndex> actionChoice;
                    if (PlayerControl.isChoosingPlayer(rolePlayer)) {
                        actionChoice = new ActionManualTargetCard(1, 1, filterTrashLRIG, null, ChoiceLogic.DEFAULT);
                    } else {
                        actionChoice = new ActionPlayerChoiceCard(filterTrashLRIG);
                    }
                    addAction(actionChoice);
                    for (int i = 0; i < maxNumToTrash; i++) {
                        addAction(new ActionTrash());
                    }
                }
                // Either way actions were queued, so process() reruns after they complete and the
                // assist zones are compared again.
                return false;
            }
        }
        return true;
    }
    
    /**
     * Each action of a batch gets the one before it, its index and the batch size, e.g. three
     * banishes get (null, 0, 3), (first, 1, 3) and (second, 2, 3); all are then queued in list
     * order through addAction.
     */
    private <T> void addActions(List<? extends GameAction<T>> cacheActions) {
        GameAction<T> prevAction = null;
        for (int i = 0; i < cacheActions.size(); i++) {
            final GameAction<T> action = cacheActions.get(i);
            action.setAtOnce(prevAction, i, cacheActions.size());
            prevAction = action;
            addAction(action);
        }
    }
    
    /**
     * Every rule processing action goes through here: it is marked as such, tracked in
     * listRuleProcActions and appended to the game's action queue; tracking is what holds
     * process() back until setRuleProcActionAsComplete or purgeRuleProcAction removes the action.
     */
    private void addAction(GameAction<?> action) {
        action.setAsRuleProcAction();
        listRuleProcActions.add(action);
        Game.getCurrentGame().getActionQueue().addAction(action);
    }
    
    /**
     * Adds a handler that is called once when rule processing finishes. Null handlers are ignored.
     * 
     * @param handler the handler to add.
     */
    public void setOnRuleProcessingFinished(OnRuleProcessingFinishedHandler handler) {
        if (handler != null) {
            listHandlers.add(handler);
        }
    }
    
    /**
     * Removes a rule processing action from tracking without completing it.
     * 
     * @param action the action to remove.
     */
    public void purgeRuleProcAction(GameAction<?> action) {
        // Purging never starts a new pass, even when it empties the list; only completion calls
        // process(), so purging the last tracked action leaves rule processing waiting for the
        // next explicit process() call.
        if (!listRuleProcActions.remove(action)) {
            Log.printMessage(true, "Warning: Attempted to purge an action not in rule processing list. (" + action + ")");
        }
    }
    
    /**
     * Marks a rule processing action as complete and removes it from tracking. If it was the last tracked action, rule processing runs again.
     * 
     * @param action the action to remove.
     */
    public void setRuleProcActionAsComplete(GameAction<?> action) {
        // remove returns false for an untracked action, which is only logged; a pass starts only
        // when this removal empties the list, so in a batch of three the first two completions
        // trigger nothing more.
        if (listRuleProcActions.remove(action)) {
            if (listRuleProcActions.isEmpty()) {
                process();
            }
        } else {
            Log.printMessage(true, "Warning: Attempted to complete an action not in rule processing list. (" + action + ")");
        }
    }
    
}
