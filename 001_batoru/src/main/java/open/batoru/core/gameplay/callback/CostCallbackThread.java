/*
 * Pays the costs for a pay-cost action on its own callback thread. When a source event is given,
 * optional extra payments are offered first, chosen by the ability's kind: reduction, additional
 * and bet costs for check-zone abilities, encore for ARTS abilities and mode selection for modal
 * abilities. Each is offered through a queued choice action whose integer result is read back.
 * After that the main cost list is paid, the resolve action for the event is queued, the
 * paying-costs state is reset, and the halted callback is resumed.
 */
package open.batoru.core.gameplay.callback;

import javafx.application.Platform;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.actions.ActionEffectActivateResolve;
import open.batoru.core.gameplay.actions.ActionManualChoice;
import open.batoru.core.gameplay.actions.ActionManualChoiceMode;
import open.batoru.core.gameplay.actions.ActionPayCost;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceInteger;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceMode;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.data.ability.ARTSAbility;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.CheckZoneAbility;
import open.batoru.data.ability.ModalAbility;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.cost.EnerCost;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.data.ability.modifiers.CostModifier;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public class CostCallbackThread extends CallbackThread {

    /**
     * May be null or empty, in which case the main payment step does nothing.
     */
    private final AbilityCostList costList;
    /**
     * When null, the extra cost steps and the resolve action are skipped, and only the main costs
     * are paid.
     */
    private final GameEvent sourceEvent;
    
    public CostCallbackThread(ActionPayCost sourceAction, AbilityCostList costList, GameEvent sourceEvent) {
        super(sourceAction);
        this.costList = costList;
        this.sourceEvent = sourceEvent;
    }
    
    /**
     * Each choice queues its action with the owning pay-cost action as callback and reads the
     * result straight after. The steps therefore run strictly in the order written, and all of
     * them run before the main cost list is paid.
     */
    @Override
    public void run() {
        Ability ability = this.getSourceAction().getSourceAbility();
        if (this.sourceEvent != null) {
            if (ability instanceof CheckZoneAbility checkZoneAbility) {
                this.payReductionCost(checkZoneAbility);
                this.payAdditionalCost(checkZoneAbility);
                this.payBetCost(checkZoneAbility);
            }
            if (ability instanceof ARTSAbility artsAbility) {
                this.payEncoreCost(artsAbility);
            }
            if (ability instanceof ModalAbility modalAbility) {
                this.chooseEffectModes(modalAbility);
            }
        }
        //proceed with actual cost payment
        if (this.costList != null && !this.costList.getDataArray().isEmpty()) {
            this.costList.payAll();
        }
        // Clears the callback action held by AbilityCost once every payment is done.
        AbilityCost.setCallbackAction(null);

        if (this.sourceEvent != null) {
            Game.getCurrentGame().getActionQueue().addAction(new ActionEffectActivateResolve(ability, this.sourceEvent));
        }
        // Reset before resuming, so the paying-costs state is already cleared when the halted
        // thread continues.
        ActionPayCost.resetIsPayingCostsState();
        this.getSourceAction().resumeHaltedCallback();
    }
    
    /**
     * Offers the optional reduction cost. With a forced minimum count of zero, paying is a choice
     * and only a result of 1 means pay. The choosing player sees a manual choice, which is locked
     * when the cost cannot be paid; otherwise an integer choice is used. Any other minimum forces
     * payment without asking.
     */
    private void payReductionCost(CheckZoneAbility ability) {
        AbilityCostList reductionPayCostList = ability.getReductionPayCostList();
        if (reductionPayCostList == null) {
            return;
        }
        GameAction<Integer> action;
        boolean mustPayReductionCost;
        if (ability.getReductionForcedPaymentMinCount() == 0) {
            if (PlayerControl.isChoosingPlayer(ability.getSourceCardIndex().getCurrentOwnerSafe())) {
                action = new ActionManualChoice(ability, LanguageParser.getString("UI_GAME_WINDOW_PAY_TITLE_REDUCTION"));
                if (!reductionPayCostList.canBePaid()) {
                    ((ActionManualChoice)action).setLocked(true);
                }
            } else {
                action = new ActionPlayerChoiceInteger();
            }
            action.treatAsMidEffAction();
            action.setCallbackAction(this.getSourceAction());
            Game.getCurrentGame().getActionQueue().addAction(action);
            mustPayReductionCost = ((int) action.getDataTable().get()) == 1;
        } else {
            mustPayReductionCost = true;
        }
        if (mustPayReductionCost) {
            // Sidebar updates go through Platform.runLater because they touch JavaFX nodes from
            // this callback thread.
            Platform.runLater(() -> {
                UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().setEffectChosenOption(ability,
                        LanguageParser.getString("UI_GAME_SIDEBAR_CHOICE_COST_REDUCTION"));            
            });
            reductionPayCostList.payAll();
            // Each paid cost adds one copy of the reduction ener string to the modifier: with a
            // string "AB" and three paid costs it becomes "ABABAB". When nothing was paid, no
            // modifier is set.
            int numPaid = reductionPayCostList.getPaidCostData().size();
            if (numPaid > 0) {
                String reducedEnerCostString = ability.getReductionEnerCostString().repeat(numPaid);
                // The supplier builds a new EnerCost from the captured string each time it is
                // called.
                CostModifier costModifier = new CostModifier(() -> new EnerCost(reducedEnerCostString), CostModifier.ModifierMode.REDUCE);
                ability.setReductionCostModifier(costModifier);
            }
        }
    }
    
    /**
     * Offers only the first additional cost list, and only when it can be paid. A choice result of
     * 1 pays it and marks the ability as having paid it.
     */
    private void payAdditionalCost(CheckZoneAbility ability) {
        if (ability.getAdditionalCostLists().isEmpty()) {
            return;
        }
        AbilityCostList costListAdditional = ability.getAdditionalCostLists().getFirst();
        if (!costListAdditional.canBePaid()) {
            return;
        }
        GameAction<Integer> action;
        if (PlayerControl.isChoosingPlayer(ability.getSourceCardIndex().getCurrentOwnerSafe())) {
            action = new ActionManualChoice(ability, LanguageParser.getString("UI_GAME_WINDOW_PAY_TITLE_ADDITIONAL"));
        } else {
            action = new ActionPlayerChoiceInteger();
        }
        action.treatAsMidEffAction();
        action.setCallbackAction(this.getSourceAction());
        Game.getCurrentGame().getActionQueue().addAction(action);
        if (((int) action.getDataTable().get()) == 1) {
            Platform.runLater(() -> {
                UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().setEffectChosenOption(ability,
                        LanguageParser.getString("UI_GAME_SIDEBAR_CHOICE_COST_ADDITIONAL"));            
            });
            costListAdditional.payAll();
            ability.setHasPaidAdditionalCost();
        }
    }
    
    /**
     * Same pattern for the first bet cost list. After paying, the ability is marked as having used
     * its bet and is then asked to update its dynamic cost, in that order.
     */
    private void payBetCost(CheckZoneAbility ability) {
        if (ability.getBetCostLists().isEmpty()) {
            return;
        }
        AbilityCostList costListBet = ability.getBetCostLists().getFirst();
        if (!costListBet.canBePaid()) {
            return;
        }
        GameAction<Integer> action;
        if (PlayerControl.isChoosingPlayer(ability.getSourceCardIndex().getCurrentOwnerSafe())) {
            action = new ActionManualChoice(ability, LanguageParser.getString("UI_GAME_WINDOW_PAY_TITLE_BET"));
        } else {
            action = new ActionPlayerChoiceInteger();
        }
        action.treatAsMidEffAction();
        action.setCallbackAction(this.getSourceAction());
        Game.getCurrentGame().getActionQueue().addAction(action);
        if (((int) action.getDataTable().get()) == 1) {
            Platform.runLater(() -> {
                UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().setEffectChosenOption(ability,
                        LanguageParser.getString("UI_GAME_SIDEBAR_CHOICE_COST_BET"));            
            });
            costListBet.payAll();
            ability.setHasUsedBet();
            ability.updateDynamicCost();
        }
    }
    
    /**
     * Same pattern for the first encore cost list; paying it marks the encore as used.
     */
    private void payEncoreCost(ARTSAbility ability) {
        if (ability.getEncoreCostLists().isEmpty()) {
            return;
        }
        AbilityCostList costListEncore = ability.getEncoreCostLists().getFirst();
        if (!costListEncore.canBePaid()) {
            return;
        }
        GameAction<Integer> action;
        if (PlayerControl.isChoosingPlayer(ability.getSourceCardIndex().getCurrentOwnerSafe())) {
            action = new ActionManualChoice(ability, LanguageParser.getString("UI_GAME_WINDOW_PAY_TITLE_ENCORE"));
        } else {
            action = new ActionPlayerChoiceInteger();
        }
        action.treatAsMidEffAction();
        action.setCallbackAction(this.getSourceAction());
        Game.getCurrentGame().getActionQueue().addAction(action);
        if (((int) action.getDataTable().get()) == 1) {
            Platform.runLater(() -> {
                UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().setEffectChosenOption(ability,
                        LanguageParser.getString("UI_GAME_SIDEBAR_CHOICE_COST_ENCORE"));            
            });
            costListEncore.payAll();
            ability.setHasUsedEncore();
        }
    }
    
    /**
     * Runs only when the ability defines a minimum pick count. onModesChosenPre runs before the
     * choice is queued. The integer from the choice is passed unchanged to setModeChosenResult,
     * and the sidebar then shows the chosen modes and the repeat tracker.
     */
    private void chooseEffectModes(ModalAbility ability) {
        if (ability.getModeChoiceMinPicks() == null) {
            return;
        }
        
        ability.onModesChosenPre();
        
        GameAction<Integer> action;
        if (PlayerControl.isChoosingPlayer(ability.getSourceCardIndex().getCurrentOwnerSafe())) {
            action = new ActionManualChoiceMode(ability);
        } else {
            action = new ActionPlayerChoiceMode(ability);
        }
        action.treatAsMidEffAction();
        action.setCallbackAction(this.getSourceAction());
        Game.getCurrentGame().getActionQueue().addAction(action);
        ability.setModeChosenResult((int)action.getDataTable().get());
        Platform.runLater(() -> {
                UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().setEffectChosenModes(ability, ability.getChosenModes(), ability.getModalChoiceRepeatTracker());            
            });
    }
}
