/*
 * Holds the candidate overrides gathered for one game action and runs one of them in that action's
 * place. execThreadedActionOverride picks a candidate, directly when there is one or through a
 * queued choice when there are several. It then turns the candidate into an OverrideActionList and
 * queues that list's actions with the given callback action. The outcome decides whether the
 * overridden action is reset and queued again, whether the next candidate is tried, or whether
 * waiting effects are resolved. currentOverrideAction is set during that call and read by the list
 * runner.
 */
package open.batoru.core.gameplay.actions.override;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.paint.Color;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionManualChoiceAbility;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceInteger;
import open.batoru.core.gameplay.callback.CallbackGameAction;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.data.DataTable;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.game.GameField;
import open.batoru.ui.UI;

public class OverrideResult {
    
    /**
     * Result of running one override list: SUCCESS when no mandatory action failed and flag bit 1
     * is clear, INTERRUPTED when a mandatory action failed, and DONT_BLOCK when the list completed
     * but flag bit 1 is set.
     */
    public enum OverrideExecResult {
        SUCCESS, INTERRUPTED, DONT_BLOCK;
    }
    
    private final List<OverrideAction> overrideActions;
    private OverrideAction currentOverrideAction;
    private final Game.GamePlayerRole roleOwner;
    /**
     * The action being overridden; it is reset and queued again whenever the override does not
     * take its place, unless the candidate reacts to an ABILITY event.
     */
    private final GameAction<?> sourceAction;
    
    public OverrideResult(Game.GamePlayerRole roleOwner, GameAction<?> sourceAction) {
        this.overrideActions = new ArrayList();
        this.roleOwner = roleOwner;
        this.sourceAction = sourceAction;
    }
    
    /**
     * The event is stored on the action itself before it is listed, so later steps read it back
     * through getSourceEvent.
     */
    public void addOverrideAction(OverrideAction action, GameEvent sourceEvent) {
        action.setSourceEvent(sourceEvent);
        this.overrideActions.add(action);
    }
    
    public List<OverrideAction> getCachedOverrideActions() {
        return Collections.unmodifiableList(overrideActions);
    }
    
    public OverrideAction getCurrentOverrideAction() {
        return currentOverrideAction;
    }
    
    /**
     * Builds the choice among candidates but does not queue it. With several candidates, flag bit
     * 0 on any one of them makes the choice unskippable, and the bit is then cleared on every
     * candidate; with none set, skipping is allowed. For flags 0b01, 0b00 and 0b10 the result is
     * 0b00, 0b00 and 0b10 with no skip. A single candidate is never offered a skip.
     */
    private GameAction<Integer> prepareOverrideActionChoice() {
        GameAction<Integer> action;
        boolean allowSkip = false;
        if (this.overrideActions.size() > 1) {
            if (this.overrideActions.stream().anyMatch((OverrideAction action1) -> ((action1.getOverrideFlags() & (1 << 0)) != 0))) {
                this.overrideActions.forEach((action1) -> {
                    //turn off flag bit 0 for all options
                    action1.setOverrideFlags(action1.getOverrideFlags() & ~(1 << 0));
                });
            } else {
                allowSkip = true;
            }
        }
        // The choosing player gets a manual pick over the candidates' source abilities; otherwise
        // an integer choice action is used, and the integer it yields is treated as an index into
        // overrideActions.
        if (PlayerControl.isChoosingPlayer(this.roleOwner)) {
            action = new ActionManualChoiceAbility(this.overrideActions.stream()
                    .map(OverrideAction::getSourceAbilityRC).toList(), allowSkip);
        } else {
            action = new ActionPlayerChoiceInteger();
        }
        action.setOnActionDispatched(() -> {
            GameField.highlightPlayerField(this.roleOwner);
        });
        action.setOnActionCompleted(() -> {
            GameField.highlightPlayerField(null);
        });
        action.treatAsMidEffAction();
        return action;
    }
    
    /**
     * Moves to the next candidate in list order and wraps around. With three candidates and the
     * current one at index 2, (2 + 1) % 3 gives 0. Returns null when there is no other candidate.
     */
    @Deprecated
    private OverrideAction switchToFallbackAction() {
        if (this.overrideActions.size() <= 1) {
            return null;
        }
        this.currentOverrideAction = this.overrideActions.get((this.overrideActions.indexOf(this.currentOverrideAction)
                + 1) % this.overrideActions.size());
        return this.currentOverrideAction;
    }
    
    public boolean isEmpty() {
        return this.overrideActions.isEmpty();
    }
    
    /**
     * Returns true only when the chosen override replaced the source action; every skip,
     * interruption or DONT_BLOCK returns false.
     */
    public boolean execThreadedActionOverride(CallbackGameAction callbackAction) {
        if (this.overrideActions.size() == 1) {
            this.currentOverrideAction = this.overrideActions.getFirst();
        } else {
            GameAction<Integer> actionChoice = this.prepareOverrideActionChoice();
            actionChoice.setCallbackAction(callbackAction);
            Game.getCurrentGame().getActionQueue().addAction(actionChoice);
            // The index is read right after queuing, so this relies on the queue returning only
            // once the choice has been made, with the callback action set on it.
            int chosenIndex = actionChoice.getDataTable().get();
            //-1 means the choice was skipped
            if (chosenIndex == -1) {
                // A skip requeues the reset source action, unless the first candidate reacts to an
                // ABILITY event.
                if (this.overrideActions.getFirst().getActionEvent() != GameConst.GameEventId.ABILITY) {
                    this.sourceAction.reset();
                    Game.getCurrentGame().getActionQueue().addAction(this.sourceAction);
                }
                return false;
            }
            this.currentOverrideAction = this.overrideActions.get(chosenIndex);
        }
        
        OverrideActionList list = this.currentOverrideAction.prepareOverrideActionList(this);
        OverrideExecResult execResult = this.execThreadedOverrideActionList(list, callbackAction);
        if (execResult != OverrideExecResult.SUCCESS) {
            if (execResult == OverrideExecResult.DONT_BLOCK) {
                if (this.currentOverrideAction.getActionEvent() != GameConst.GameEventId.ABILITY) {
                    this.sourceAction.reset();
                    Game.getCurrentGame().getActionQueue().addAction(this.sourceAction);
                }
            } else {
                // After an interruption, the next candidate is tried once and its own result is
                // not checked. With no other candidate, the source action is requeued as on a
                // skip.
                OverrideAction fallback = this.switchToFallbackAction();
                if (fallback != null) {
                    list = this.currentOverrideAction.prepareOverrideActionList(this);
                    this.execThreadedOverrideActionList(list, callbackAction);
                } else {
                    if (this.currentOverrideAction.getActionEvent() != GameConst.GameEventId.ABILITY) {
                        this.sourceAction.reset();
                        Game.getCurrentGame().getActionQueue().addAction(this.sourceAction);
                    }
                }
            }
            return false;
        } else {
            // Overrides of DAMAGE or CRUSH events flash the owner's life cloth zone green on the
            // JavaFX thread.
            if (this.currentOverrideAction.getSourceEvent().getId() == GameConst.GameEventId.DAMAGE
                    || this.currentOverrideAction.getSourceEvent().getId() == GameConst.GameEventId.CRUSH) {
                Platform.runLater(() -> {
                    UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(this.roleOwner)
                    .getLifeClothZone().flashZoneMesh(Color.GREEN);
                });
            }
            this.sourceAction.callOnActionOverridden();
            Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
            return true;
        }
    }
    
    /**
     * Queues the list's actions one at a time, in order. Source ability and card come from the
     * list's event when it preserves sources, and from the chosen candidate's ability otherwise;
     * the cost always comes from the list's event. A failed mandatory action stops the loop, and
     * later actions are never queued.
     */
    private OverrideExecResult execThreadedOverrideActionList(OverrideActionList list, CallbackGameAction callbackAction) {
        for (int i = 0; i < list.getTotalActions(); i++) {
            GameAction<?> action = list.getAction(i, 0);
            action.setSourceAbility(list.shouldPreserveSources() ? list.getSourceEvent().getSourceAbility() : this.currentOverrideAction.getSourceAbilityRC());
            action.setSourceCardIndex(list.shouldPreserveSources() ? list.getSourceEvent().getSourceCardIndex() : this.currentOverrideAction.getSourceAbilityRC().getSourceCardIndex());
            action.setSourceCost(list.getSourceEvent().getSourceCost());
            action.setCallbackAction(callbackAction);
            Game.getCurrentGame().getActionQueue().addAction(action);
            if (!action.isNonMandatoryAction() && !action.isSuccessful()) {
                return OverrideExecResult.INTERRUPTED;
            }
        }
        if (list.shouldPreserveSources()) {
            // When sources are preserved and the first action produced a CardIndex, that card is
            // appended to the source action's data table through a raw cast.
            if (list.getAction(0).getDataTable().get() instanceof CardIndex ci) {
                ((DataTable) this.sourceAction.getDataTable()).add(ci);
            }
        }
        // Flags 0b10 or 0b11 give DONT_BLOCK, and 0b00 or 0b01 give SUCCESS.
        return (this.currentOverrideAction.getOverrideFlags() & (1 << 1)) == 0 ? OverrideExecResult.SUCCESS : OverrideExecResult.DONT_BLOCK;
    }
}
