/*
 * Runs one attack by a SIGNI or LRIG. Active override actions may replace the attack. Otherwise
 * the card is marked as attacking, its land-attack costs and allowed SIGNI targets are read, and
 * attack-triggered abilities are processed. Once effect processing and then rule processing
 * finish, the attacker is checked again and any land-attack cost is asked for. A SIGNI attack is
 * then handed to ActionAttackBattlePre, while an LRIG attack opens a guard step that ends in
 * either a guard or damage. The attacking flag is added and subtracted as a number, so each path
 * that sets it has to clear it exactly once.
 */
package open.batoru.core.gameplay.actions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.paint.Color;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.CardIndexSnapshot;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.override.OverrideAction;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.rulechecks.PlayerRuleCheckData;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.SIGNIZoneRuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.card.RuleCheckCanAttackSIGNIZone;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.ModifiableVariable;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.events.EventAttack;
import open.batoru.data.ability.events.EventDamage;
import open.batoru.data.ability.events.EventGuard;
import open.batoru.game.GameField;
import open.batoru.game.ZoneLRIG;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game.overlay.log.LogEntryCard;
import open.batoru.ui.UI;

/**
 * dispatch itself completes at once. Everything after the attack triggers runs from callbacks
 * placed on the effect processor, the rule processor and later queued actions, and those callbacks
 * read the fields below.
 */
public class ActionAttack extends GameAction<CardIndex> {
    private final CardIndex cardIndex;
    private final EventAttack eventAttack;

    /**
     * Set in dispatch rather than in the constructor, so the owner is taken when the attack
     * happens. The callbacks read these later.
     */
    private Game.GamePlayerRole rolePlayer;
    private Game.GamePlayerRole rolePlayerOpponent;

    /**
     * Becomes true only for a choosing opponent who cannot survive an unguarded hit. It is passed
     * both to the guard choice and to the chosen cost list.
     */
    private boolean shouldDisableGuardSkip;

    public ActionAttack(CardIndex cardIndex, EventAttack eventAttack) {
        this.cardIndex = cardIndex;
        this.eventAttack = eventAttack;
    }

    @Override
    protected void dispatch() {
        rolePlayer = cardIndex.getIndexedInstance().getCurrentOwner();
        rolePlayerOpponent = Game.GamePlayerRole.getOpponentRole(rolePlayer);

        // Returning here, before the flag is set, leaves nothing to undo when an override replaces
        // the attack.
        if (applyActiveOverrideActions(cardIndex.getCurrentOwnerSafe(), eventAttack)) {
            return;
        }

        // Constant abilities are recomputed only after the card counts as attacking, so the cost
        // and target rule checks below see the attacking state.
        setIsAttackingFlags(cardIndex, true);
        Game.getCurrentGame().getGameRules().getEffectProcessor().updateConstantAbilities();

        // Taken before the attack triggers run. Each list is one alternative cost, and the player
        // later picks one by index.
        final List<AbilityCostList> dataCostListsLandAttack =
                ((AbilityCost) cardIndex.getIndexedInstance().getRCRegistry().
                        getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.COST_TO_LAND_ATTACK).check(cardIndex))
                        .getSourceCostList().getSourceDataCostLists();

        // Also fixed at declaration time. It is later handed to ActionAttackBattlePre, which
        // battles only the positions marked ALLOW.
        final SIGNIZoneRuleCheck.SIGNIZonePositionGroup groupAtkTargets =
                ((RuleCheckCanAttackSIGNIZone) cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.MUST_ATTACK_SIGNI_ZONE))
                        .check(cardIndex);

        // Remembered so the callback can tell when a different card instance now sits at the same
        // index, for example after the attacker left and was replaced.
        final int instanceId = cardIndex.getIndexedInstance().getInstanceId();
        // Registered before processAbilities runs. The inner callback therefore runs after the
        // attack-triggered effects resolve and after the rule processing that follows them.
        Game.getCurrentGame().getGameRules().getEffectProcessor().setOnEffectProcessingFinished(() ->
                Game.getCurrentGame().getGameRules().getRuleProcessor().setOnRuleProcessingFinished(() -> {
                    // Check if the card is still on the field and if it hasn't changed
                    if (!GameConst.CardLocation.isSIGNI(cardIndex.getLocation()) && !GameConst.CardLocation.isLRIG(cardIndex.getLocation())) {
                        return;
                    } else if (!cardIndex.isFaceUp() || cardIndex.getIndexedInstance() == null || cardIndex.getIndexedInstance().getInstanceId() != instanceId) {
                        return;
                    }

                    // Check the player can be attacked
                    if (Game.getCurrentGame().getGameRules().isTurnTerminated() || Game.getCurrentGame().getGameRules().
                            getPlayerRuleChecks(rolePlayerOpponent)
                            .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_BE_ATTACKED)
                            .check(rolePlayerOpponent, cardIndex) != RuleCheck.RuleCheckState.OK
                            || cardIndex.getIndexedInstance().getRCRegistry()
                            .getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_LAND_ATTACK)
                            .check(cardIndex) != RuleCheck.RuleCheckState.OK) {
                        // A terminated turn, an opponent who cannot be attacked or an attack that
                        // cannot land all cancel the attack with the red flash.
                        dispatchAttackDisable();
                        return;
                    }

                    // With no alternatives there is nothing to pay, so the battle starts directly.
                    if (dataCostListsLandAttack.isEmpty()) {
                        dispatchAttackBattle(groupAtkTargets);
                    } else {
                        GameAction<Integer> action;
                        // Only the choosing player gets the manual cost choice. Otherwise an
                        // ActionPlayerChoiceInteger supplies the chosen index.
                        if (PlayerControl.isChoosingPlayer(rolePlayer)) {
                            action = new ActionManualChoiceCost(dataCostListsLandAttack);
                        } else {
                            action = new ActionPlayerChoiceInteger();
                        }
                        action.setOnActionCompleted(() -> {
                            if (ActionPayCost.isCostActionSuccessful(action)) {
                                // The integer result indexes the captured alternatives. For
                                // example, 1 picks the second cost list.
                                final AbilityCostList costListChosen = dataCostListsLandAttack.get(action.getDataTable().get());
                                // A chosen list that cannot be paid cancels the attack without
                                // queueing a payment.
                                if (costListChosen.canBePaid()) {
                                    // Installed before ActionPayCost is queued, so the result of
                                    // the payment decides the outcome. An unpaid result cancels
                                    // the attack.
                                    costListChosen.setOnCostHandledAll(() -> {
                                        if (costListChosen.isPaid()) {
                                            dispatchAttackBattle(groupAtkTargets);
                                        } else {
                                            dispatchAttackDisable();
                                        }
                                    });
                                    Game.getCurrentGame().getActionQueue().addAction(new ActionPayCost(costListChosen));
                                } else {
                                    dispatchAttackDisable();
                                }
                            } else {
                                dispatchAttackDisable();
                            }
                        });
                        action.treatAsMidEffAction();
                        Game.getCurrentGame().getActionQueue().addAction(action);
                    }
                }));
        // Fires the attack event. The callbacks registered above wait for this processing to
        // finish.
        Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(eventAttack);
        // Completing here does not end the attack; the remaining steps are already chained in
        // callbacks.
        setAsCompleted();
    }

    /**
     * Clears the attacking flag. The red flash is skipped once the turn is terminated. It is drawn
     * on the SIGNI zone arrow or on the LRIG zone mesh, depending on where the card is.
     */
    private void dispatchAttackDisable() {
        setIsAttackingFlags(cardIndex, false);
        if (!Game.getCurrentGame().getGameRules().isTurnTerminated()) {
            if (GameConst.CardLocation.isSIGNI(cardIndex.getLocation())) {
                ((ZoneSIGNI) cardIndex.getZoneByLocation()).getZoneArrow().flash(Color.RED);
            } else if (GameConst.CardLocation.isLRIG(cardIndex.getLocation())) {
                ((ZoneLRIG) cardIndex.getZoneByLocation()).flashZoneMesh(Color.RED);
            }
        }
    }

    /**
     * A SIGNI goes on to ActionAttackBattlePre, which clears the flag itself. Only the exact LRIG
     * location opens a guard step, and any other location falls through both branches.
     */
    private void dispatchAttackBattle(SIGNIZoneRuleCheck.SIGNIZonePositionGroup groupAtkTargets) {
        if (GameConst.CardLocation.isSIGNI(cardIndex.getLocation())) {
            final ActionAttackBattlePre actionBattle = new ActionAttackBattlePre(cardIndex, groupAtkTargets, eventAttack);
            Game.getCurrentGame().getActionQueue().addAction(actionBattle);
        } else if (cardIndex.getLocation() == GameConst.CardLocation.LRIG) {
            // The guard step and the opponent field highlight stay on until the guard or damage
            // action is dispatched.
            Game.getCurrentGame().getGameRules().setIsGuardStep(true);
            GameField.highlightPlayerField(rolePlayerOpponent);

            // The log entry is made on the JavaFX application thread.
            Platform.runLater(() -> setLogEntry(LogEntryCard.newLRIGAttackLogEntry(eventAttack)));

            // Guarding is blocked, deal the damage right away
            if (Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayerOpponent)
                    .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_GUARD)
                    .check(rolePlayerOpponent, cardIndex) == RuleCheck.RuleCheckState.BLOCK) {
                dispatchDamage();
                return;
            }

            // The opponent's top LRIG card is passed to the guard cost check and later set as the
            // source of the chosen cost list.
            final CardIndex cardIndexLRIGOpponent = UI.getTabGame().getFieldScene().getGameField()
                    .getPlayerFieldByRole(rolePlayerOpponent).getLRIGZone().getTopCard().getCardIndex();

            // Each entry is one way to guard, chosen by index just like the land-attack costs.
            final List<AbilityCostList> dataCostListsGuard =
                    ((AbilityCost) Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayerOpponent).
                            getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.COST_TO_GUARD)
                            .check(new PlayerRuleCheckData(rolePlayerOpponent, null, null, cardIndexLRIGOpponent)))
                            .getSourceCostList().getSourceDataCostLists();
            // Remembers each minimum-count override added below so it can be removed after the
            // choice, whichever way it ends.
            final Map<AbilityCost, ModifiableVariable.ModifiableValueReference<Integer>> cacheModifiedCosts = new HashMap<>();
            GameAction<Integer> action;
            // Forced guarding is worked out only for a choosing player. Otherwise the flag stays
            // as it is.
            if (PlayerControl.isChoosingPlayer(rolePlayerOpponent)) {
                // If
                // - Life Cloth is 0
                // - No effect modifies being damaged or losing the game
                // - The damage isn't overridden by any means
                // > Don't let the opponent skip guarding
                if (UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayerOpponent)
                        .getLifeClothZone().getTotalCards() == 0 && Game.getCurrentGame().getGameRules().
                        getPlayerRuleChecks(rolePlayerOpponent)
                        .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_BE_DAMAGED).getRuleChecksNum() == 1
                        && Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayerOpponent)
                        .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_LOSE_GAME).getRuleChecksNum() == 1
                        && OverrideAction.findActiveOverrideActions(rolePlayerOpponent, null,
                        new EventDamage(rolePlayerOpponent, cardIndex, null)).isEmpty()) {
                    // Add overrides to force cost(s) to be mandatory
                    for (AbilityCostList costList : dataCostListsGuard) {
                        // Only the first cost of each alternative is inspected and changed.
                        final AbilityCost cost = costList.getDataArray().getFirst();

                        // A minimum of 0 makes the cost optional. Raising it to the maximum makes
                        // it mandatory, so a cost with min 0 and max 1 becomes min 1.
                        if (cost.getCostMinCount() == 0) {
                            // Set value to max
                            final ModifiableVariable.ModifiableValueReference<Integer> valueReference = cost.getModifiableCostMinCount()
                                    .setBaseValue(cost.getCostMaxCount());
                            // Add it to the cache to be able to remove it later
                            cacheModifiedCosts.put(cost, valueReference);
                        }
                    }

                    shouldDisableGuardSkip = true;
                }
                // The skip flag is passed to the choice so skipping can be disabled.
                action = new ActionManualChoiceCostGuard(dataCostListsGuard, shouldDisableGuardSkip);
            } else {
                action = new ActionPlayerChoiceInteger();
            }
            action.setOnActionCompleted(() -> {
                if (ActionPayCost.isCostActionSuccessful(action)) {
                    // The chosen index selects one guard alternative from dataCostListsGuard.
                    final AbilityCostList costListChosen = dataCostListsGuard.get(action.getDataTable().get());
                    costListChosen.setSourceCardIndex(cardIndexLRIGOpponent);
                    costListChosen.setForcedMandatoryState(shouldDisableGuardSkip);
                    costListChosen.setOnCostHandledAll(() -> {
                        // An unpaid guard lets the damage through. A paid one guards with the card
                        // found from the first cost's payment.
                        if (!costListChosen.isPaid()) {
                            dispatchDamage();
                        } else {
                            final AbilityCost costFirst = costListChosen.getDataArray().getFirst();
                            dispatchGuard(getCostPaidCardIndex(costFirst));
                        }
                        // Clear override mandatory state for costs
                        for (AbilityCost cost : cacheModifiedCosts.keySet()) {
                            // Removes exactly the reference returned by setBaseValue, which
                            // restores the earlier minimum.
                            cost.getModifiableCostMinCount().removeBaseValue(cacheModifiedCosts.get(cost));
                        }
                    });
                    Game.getCurrentGame().getActionQueue().addAction(new ActionPayCost(costListChosen));
                } else {
                    // If the choice itself fails or is skipped, damage is dealt, and the forced
                    // minimums are still cleaned up.
                    dispatchDamage();
                    // Clear override mandatory state for costs
                    for (AbilityCost cost : cacheModifiedCosts.keySet()) {
                        cost.getModifiableCostMinCount().removeBaseValue(cacheModifiedCosts.get(cost));
                    }
                }
            });
            action.treatAsMidEffAction();
            Game.getCurrentGame().getActionQueue().addAction(action);
        }
    }

    /**
     * Finds the card that paid the guard cost. Without a source ability, the paid data is used: a
     * CardIndexSnapshot yields its source card, and any other payable falls back to the cost's own
     * source card. With a source ability, that ability's card is returned.
     */
    private CardIndex getCostPaidCardIndex(AbilityCost cost) {
        if (cost.getSourceAbility() == null) {
            final AbilityCost.Payable payable = cost.getPaidCostData().get();
            if (payable instanceof CardIndexSnapshot cardIndexSnapshot) {
                return cardIndexSnapshot.getSourceCardIndex();
            } else {
                return cost.getSourceCardIndex();
            }
        } else {
            return cost.getSourceAbility().getSourceCardIndex();
        }
    }

    /**
     * Dispatching ends the guard step and removes the highlight. On completion, guard abilities
     * are processed. After effect processing and then rule processing finish, the flag is cleared
     * and post-attack triggers fire with false, meaning no damage, before their effects resolve.
     */
    private void dispatchGuard(CardIndex cardIndexGuard) {
        final ActionGuard action = new ActionGuard();
        action.setSourceCardIndex(cardIndexGuard);
        action.setOnActionDispatched(() -> {
            Game.getCurrentGame().getGameRules().setIsGuardStep(false);
            GameField.highlightPlayerField(null);
        });
        action.setOnActionCompleted(() -> {
            Game.getCurrentGame().getGameRules().getEffectProcessor().setOnEffectProcessingFinished(() ->
                    Game.getCurrentGame().getGameRules().getRuleProcessor().setOnRuleProcessingFinished(() -> {
                        setIsAttackingFlags(cardIndex, false);

                        if (eventAttack.hasPostAttackTriggers()) {
                            eventAttack.callPostAttackTriggers(false);
                            Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
                        }
                    }));
            Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(new EventGuard(cardIndexGuard));
        });
        Game.getCurrentGame().getActionQueue().addAction(action);
    }

    /**
     * Once damage completes, the callbacks are chained through rule processing first and effect
     * processing second, the reverse of dispatchGuard, and then post-attack triggers fire with
     * true. If the damage is overridden, the flag is cleared and the triggers fire with false, but
     * waiting effects are not resolved here.
     */
    private void dispatchDamage() {
        final ActionDamage action = new ActionDamage(rolePlayerOpponent);
        action.setSourceCardIndex(cardIndex);
        action.setOnActionDispatched(() -> {
            Game.getCurrentGame().getGameRules().setIsGuardStep(false);
            GameField.highlightPlayerField(null);
        });
        action.setOnActionCompleted(() -> {
            Game.getCurrentGame().getGameRules().getRuleProcessor().setOnRuleProcessingFinished(() ->
                    Game.getCurrentGame().getGameRules().getEffectProcessor().setOnEffectProcessingFinished(() -> {
                        setIsAttackingFlags(cardIndex, false);

                        if (eventAttack.hasPostAttackTriggers()) {
                            eventAttack.callPostAttackTriggers(true);
                            Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
                        }
                    }));
        });
        action.setOnActionOverridden(() -> {
            setIsAttackingFlags(cardIndex, false);
            if (eventAttack.hasPostAttackTriggers()) {
                eventAttack.callPostAttackTriggers(false);
            }
        });
        Game.getCurrentGame().getActionQueue().addAction(action);
    }

    /**
     * Adds or subtracts 1 << 15 (32768) arithmetically rather than by setting a bit. For example,
     * 0 becomes 32768 and returns to 0, so unmatched or doubled calls leave a wrong value.
     */
    public static void setIsAttackingFlags(CardIndex cardIndex, boolean set) {
        cardIndex.getIndexedInstance().getCardStateFlags().addValue((set ? 1 : -1) * (1 << 15));
    }
}
