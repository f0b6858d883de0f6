/*
 * Decides whether an ability waiting in the effect processor may be used and paid. It then leads
 * the owner through optional activation and cost-list choice before paying. dispatch checks the
 * owner's CAN_USE_ABILITY rule; on failure a negate flash plays and the effect is aborted. When
 * use is allowed and the cost is payable, mandatory abilities go straight to cost choice while
 * optional ones first get a yes/no choice. Each choice is a queued mid-effect action whose
 * completion callback continues the chain. The chain ends by registering this action as the cost
 * callback and starting a CostCallbackThread with the chosen list, or null when there is none.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.gameplay.EffectBucket;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.callback.CostCallbackThread;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.ActionAbility;
import open.batoru.data.ability.CheckZoneAbility;
import open.batoru.data.ability.EnterAbility;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.game.animations.AnimationBorderIcon;
import open.batoru.game.animations.AnimationFlashEffect;
import open.batoru.game.animations.AnimationFlashEffectNegate;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.ui.UI;

public class ActionEffectActivatePayCost extends ActionPayCost {

    /**
     * Triggering event, handed to the cost callback thread.
     */
    private final GameEvent event;

    /**
     * Bucket holding this ability in the effect processor; its owner drives the rule check and who
     * chooses, and it is marked completed on abort.
     */
    private final EffectBucket sourceBucket;

    public ActionEffectActivatePayCost(Ability ability, GameEvent event) {
        super(null);
        setSourceAbility(ability);
        this.event = event;
        this.sourceBucket = Game.getCurrentGame()
                .getGameRules().getEffectProcessor().getSourceBucket(ability);

    }

    @Override
    protected void dispatch() {
        if (Game.getCurrentGame().getGameRules()
                .getPlayerRuleChecks(sourceBucket.getOwner())
                .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_USE_ABILITY)
                .check(sourceBucket.getOwner(), getSourceAbility().getSourceCardIndex(), getSourceAbility()) == RuleCheck.RuleCheckState.OK) {

            boolean canPayCost;
            // Check-zone abilities judge payability themselves; other abilities test their cost
            // lists together.
            if (getSourceAbility() instanceof CheckZoneAbility) {
                CheckZoneAbility checkZoneAbility = (CheckZoneAbility) getSourceAbility();
                canPayCost = checkZoneAbility.canPayCost();
            } else {
                canPayCost = AbilityCostList.canPayDataCostLists(getSourceAbility().getCostLists());
            }

            if (canPayCost) {
                if (EffectBucket.isAbilityMandatory(getSourceAbility())) {
                    dispatchChoiceCost();
                } else {
                    dispatchChoiceActivate();
                }
            } else {
                Log.printMessage("!pre cost: can't be paid");
                abortAction();
            }
            // Completion is marked as soon as the next step is set up; queued choices and the cost
            // thread continue through their own callbacks.
            setAsCompleted();
        } else {
            // Rule check failed: a single-animation tracker aborts the effect only after the
            // negate flash ends.
            AnimationTracker tracker = new AnimationTracker(1);
            tracker.setOnTrackerAllFinished(() -> {
                abortAction();
                setAsCompleted();
            });

            AnimationFlashEffectNegate aniFlash = new AnimationFlashEffectNegate(getSourceAbility().getSourceCardIndex());
            aniFlash.setAnimationTracker(tracker);
            aniFlash.play();
        }
    }

    /**
     * Drops the ability from the effects sidebar and marks its bucket completed in the processor.
     */
    private void abortAction() {
        UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().removeEffect(getSourceAbility());
        Game.getCurrentGame().getGameRules().getEffectProcessor().setEffectAsCompleted(sourceBucket);
    }

    private void dispatchChoiceActivate() {
        // The activate hint border on the card's zone stays until the yes/no choice completes.
        AnimationBorderIcon aniBorder = new AnimationBorderIcon(getSourceAbility().getSourceCardIndex().getZoneByLocation(), TargetFilter.TargetHint.ACTIVATE);
        aniBorder.play();

        GameAction<Integer> action;

        // The choosing player gets a manual choice window, locked when the cost can't be paid
        // privately; otherwise a player-choice integer action supplies the answer.
        if (PlayerControl.isChoosingPlayer(sourceBucket.getOwner())) {
            action = new ActionManualChoice(getSourceAbility());

            // Lock overlay if the cost can't be paid privately
            if (!AbilityCostList.canPayDataCostListsPrivately(getSourceAbility().getCostLists())) {
                ((ActionManualChoice) action).setLocked(true);
            }
        } else {
            action = new ActionPlayerChoiceInteger();
        }

        action.setOnActionCompleted(() -> {
            aniBorder.stop();
            // A value of 1 means activate: the sidebar entry is confirmed as non-mandatory and
            // cost choice follows. Any other value aborts.
            if (action.getDataTable().get().equals(1)) {
                UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar()
                        .confirmNonMandatoryEffect(getSourceAbility());
                dispatchChoiceCost();
            } else {
                abortAction();
            }
        });

        action.treatAsMidEffAction();
        Game.getCurrentGame().getActionQueue().addAction(action);
    }

    private void dispatchChoiceCost() {
        // Zero or one cost list needs no choice: a single list goes to the pre-animation step, and
        // no list goes straight to payment with null.
        if (getSourceAbility().getCostLists().size() < 2) {
            // If at most one cost list
            if (!getSourceAbility().getCostLists().isEmpty()) {
                dispatchPreAnimation(getSourceAbility().getCostLists().getFirst());
            } else {
                dispatchPreparePay(null);
            }
        } else {
            // If more than one cost list
            GameAction<Integer> action;

            if (PlayerControl.isChoosingPlayer(sourceBucket.getOwner())) {
                // Skipping is disabled, so the owner must pick one of the lists.
                action = new ActionManualChoiceCost(getSourceAbility().getCostLists(), true)
                        .forceDisableSkip(true);
            } else {
                action = new ActionPlayerChoiceInteger();
            }

            action.setOnActionCompleted(() -> {
                // On success the data table value is the index of the chosen cost list; otherwise
                // payment proceeds with a null list.
                if (ActionPayCost.isCostActionSuccessful(action)) {
                    dispatchPreAnimation(getSourceAbility().getCostLists().get(action.getDataTable().get()));
                } else {
                    dispatchPreparePay(null);
                }
            });

            action.treatAsMidEffAction();

            Game.getCurrentGame().getActionQueue().addAction(action);
        }
    }

    private void dispatchPreAnimation(AbilityCostList costList) {
        // A flash precedes payment only for action, enter and check-zone abilities whose chosen
        // list is visually significant. Payment starts when the flash finishes.
        if ((getSourceAbility() instanceof ActionAbility
                || getSourceAbility() instanceof EnterAbility
                || getSourceAbility() instanceof CheckZoneAbility)
                && costList.isVisuallySignificant()) {

            AnimationFlashEffect aniFlash = new AnimationFlashEffect(getSourceAbility().getSourceCardIndex());
            aniFlash.setOnAnimationFinished(() -> dispatchPreparePay(costList));
            aniFlash.play();
        } else {
            dispatchPreparePay(costList);
        }
    }

    private void dispatchPreparePay(AbilityCostList costList) {
        // This action is registered as the static cost callback before the thread that pays
        // costList against the event starts.
        AbilityCost.setCallbackAction(this);
        startCallbackThread(new CostCallbackThread(this, costList, event));
    }
}
