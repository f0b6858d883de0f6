/*
 * Collects, orders and resolves one player's triggered abilities. For each game event,
 * prepareAbilities gets candidate abilities from the effect processor and processAbility filters
 * them, storing each accepted ability and its event in two parallel lists. resolveNext then either
 * queues a reorder action or queues a pay-cost action for the next unresolved entry, and
 * setEffectAsCompleted advances a completion counter until nothing is left and clear() resets
 * everything. Spell and piece abilities go to the front and take a reorder lock. The static last
 * and resolving fields are shared by every bucket.
 */
package open.batoru.core.gameplay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.gameplay.actions.ActionEffectActivatePayCost;
import open.batoru.core.gameplay.actions.ActionEffectManualWaitReorder;
import open.batoru.core.gameplay.actions.ActionEffectWaitReorder;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityCondition;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.ActionAbility;
import open.batoru.data.ability.CheckZoneAbility;
import open.batoru.data.ability.LifeBurstAbility;
import open.batoru.data.ability.PieceAbility;
import open.batoru.data.ability.SpellAbility;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.game.overlay.log.LogEntryAbility;
import open.batoru.ui.UI;

public class EffectBucket {
    private final Game.GamePlayerRole rolePlayer;
    /**
     * Filled by the effect processor; after prepareAbilities it holds only the accepted,
     * non-repeatable abilities.
     */
    private final List<Ability> cacheAvailableAbilities = Collections.synchronizedList(new ArrayList<>());
    /**
     * Kept index-aligned with listEvents: entry i resolves with event i, and entries before
     * numCompletedEffects are already resolved.
     */
    private final List<Ability> listAbilities = new ArrayList<>();
    private final List<GameEvent> listEvents = new ArrayList<>();
    private final List<CardIndex> cacheToClear = new ArrayList<>();
    /**
     * When true and more than one entry is unresolved, resolveNext asks for a reorder before
     * resolving anything.
     */
    private boolean shouldReorderEffects;
    /**
     * Counts front insertions not yet released through resetReorderLock; while positive,
     * resolution reads index 0 and no reorder is requested.
     */
    private int numReorderLocks;
    private int numCompletedEffects;
    private Ability currentAbility;
    private GameEvent currentEvent;

    /**
     * Static, so these values are shared by both players' buckets.
     */
    private static Ability lastAbility, currentResolvingAbility;
    private static GameEvent lastEvent, currentResolvingEvent;

    public EffectBucket(Game.GamePlayerRole rolePlayer) {
        this.rolePlayer = rolePlayer;
    }

    public static void setLastAbilityAndEvent(Ability ability, GameEvent event) {
        lastAbility = ability;
        lastEvent = event;
    }

    public static Ability getLastAbility() {
        return lastAbility;
    }

    public static GameEvent getLastEvent() {
        return lastEvent;
    }

    /**
     * Never drops below zero, so extra calls are harmless.
     */
    public void resetReorderLock() {
        if (numReorderLocks > 0) {
            numReorderLocks--;
        }
    }

    public void prepareAbilities(GameEvent event) {
        if (event == null) {
            return;
        }
        // The global resolving pair is cleared while candidates are examined and restored once the
        // pass ends.
        var cacheCurrentResolvingAbility = currentResolvingAbility;
        var cacheCurrentResolvingEvent = currentResolvingEvent;
        setCurrentResolvingAbilityAndEvent(null, null);

        currentEvent = event;
        Game.getCurrentGame()
                .getGameRules()
                .getEffectProcessor()
                .cacheAvailableAbilities(cacheAvailableAbilities, rolePlayer);
        // processAbility adds accepted abilities to the bucket as a side effect; the cache then
        // keeps only accepted abilities that are not repeatable.
        cacheAvailableAbilities.removeIf(ability -> !processAbility(ability) || ability.isRepeatable());
        setCurrentResolvingAbilityAndEvent(cacheCurrentResolvingAbility, cacheCurrentResolvingEvent);
    }

    private boolean processAbility(Ability ability) {
        currentAbility = ability;
        // Set before the checks below run, together with the default target sources.
        setLastAbilityAndEvent(ability, currentEvent);
        TargetFilter.setDefaultSources(ability.getSourceCardIndex(), ability);
        // A non-repeatable ability is rejected if the same instance is still waiting among the
        // unresolved entries, so a single trigger is not queued twice.
        if ((ability.isRepeatable()
                || listAbilities.stream()
                        .skip(numCompletedEffects)
                        .noneMatch(waitingAbility -> waitingAbility == ability))
                && !ability.isDisabled()
                && !ability.isUseLimited()
                && !ability.isMuted()
                && ability.isActiveDuringEvent(currentEvent)
                && (!ability.isBonded()
                        || ability.getSourceCardIndex().getIndexedInstance().hasActiveBond())
                && (!ability.isActiveBySelfSourceOnly()
                        || currentEvent.getCallerCardIndex() == ability.getSourceCardIndex())
                && ability.isInActiveLocation()
                && ability.getConditionState(currentEvent.getCallerCardIndex())
                        != AbilityCondition.ConditionState.BAD) {
            Log.printMessage(">>> added: " + ability);
            addEffectToBucket(ability);
            ability.onAbilityAddedToBucket();
            return true;
        }

        return false;
    }

    private void addEffectToBucket(Ability ability) {
        // Captured because currentEvent may change before the runLater lambda runs on the JavaFX
        // thread.
        var event = currentEvent;
        // Front insertion takes effect only when no lock is held, so at most one spell or piece
        // ability jumps ahead until resetReorderLock releases it.
        if ((ability instanceof SpellAbility || ability instanceof PieceAbility) && numReorderLocks <= 0) {
            listAbilities.add(0, ability);
            listEvents.add(0, currentEvent);
            Platform.runLater(() -> {
                UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().addEffect(ability, false);
                UI.getTabGame()
                        .getFieldSceneOverlay()
                        .getGameLog()
                        .addEntry(LogEntryAbility.newEffectTriggerLogEntry(ability, event));
            });
            numReorderLocks++;
        } else {
            listAbilities.add(ability);
            listEvents.add(currentEvent);
            Platform.runLater(() -> {
                UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().addEffect(ability);
                if (!ability.isTemporary()) {
                    UI.getTabGame()
                            .getFieldSceneOverlay()
                            .getGameLog()
                            .addEntry(LogEntryAbility.newEffectTriggerLogEntry(ability, event));
                }
            });
            // Entries appended while a lock is held do not request a reorder.
            if (numReorderLocks == 0) {
                shouldReorderEffects = true;
            }
        }
    }

    /**
     * Example: three entries, one completed, flag true, no locks gives two remaining and a
     * reorder; with two completed, numCompletedEffects equals size - 1 and index 2 resolves
     * directly.
     */
    public void resolveNext() {
        if (!(numReorderLocks > 0
                || !shouldReorderEffects
                || numCompletedEffects == listAbilities.size() - 1)) {
            var remainingEffects = getAbilitiesNum() - getCompletedEffectsNum();
            if (remainingEffects <= 1
                    && Game.getCurrentGame()
                            .getPlayerGameData(rolePlayer)
                            .shouldReorderAtOnce()) {
                shouldReorderEffects = false;
                resolveNext();
            } else {
                reorderEffects();
            }
        } else {
            // Under a lock the front-inserted spell or piece ability at index 0 resolves first.
            currentAbility = listAbilities.get(
                    numReorderLocks == 0
                            ? numCompletedEffects
                                    : 0);
            currentEvent = listEvents.get(
                    numReorderLocks == 0
                            ? numCompletedEffects
                                    : 0);
            Game.getCurrentGame().getActionQueue().addAction(new ActionEffectActivatePayCost(currentAbility, currentEvent));
            // Unless the player reorders all at once, the flag is raised again so the next call
            // offers another reorder.
            if (!Game.getCurrentGame()
                    .getPlayerGameData(rolePlayer)
                    .shouldReorderAtOnce()) {
                shouldReorderEffects = true;
            }
        }
    }

    private void reorderEffects() {
        GameAction<?> action;
        // The manual action is used when the owner is the choosing player; otherwise the automatic
        // variant is queued.
        if (PlayerControl.isChoosingPlayer(getOwner())) {
            action = new ActionEffectManualWaitReorder(this);
        } else {
            action = new ActionEffectWaitReorder(this);
        }
        action.setOnActionCompleted(() -> {
            // Cleared before the recursive call so resolveNext takes the direct path and queues
            // the pay-cost action.
            shouldReorderEffects = false;
            resolveNext();
        });
        Game.getCurrentGame().getActionQueue().addAction(action);
    }

    public void setEffectAsCompleted() {
        numCompletedEffects++;
        if (hasNextAbility()) {
            // Index numCompletedEffects - 1 is the entry that just finished.
            var sourceCardIndex = listAbilities.get(numCompletedEffects - 1).getSourceCardIndex();
            // remove returns true only for a queued index, so each card index is cleared once, and
            // only after its last waiting ability.
            if (hasNoAwaitingAbilities(sourceCardIndex) && cacheToClear.remove(sourceCardIndex)) {
                sourceCardIndex.getSourceCard3D().clearCardIndex();
            }
        } else {
            clear();
        }
    }

    public boolean hasNextAbility() {
        return numCompletedEffects < listAbilities.size();
    }

    /**
     * Returns null once every entry is completed.
     */
    public Ability getNextAbility() {
        return hasNextAbility() ? listAbilities.get(numCompletedEffects) : null;
    }

    public boolean hasNoAwaitingAbilities(CardIndex cardIndex) {
        // A null card index counts as having nothing waiting.
        return cardIndex == null
                || listAbilities.stream()
                        .skip(numCompletedEffects)
                        .noneMatch(ability -> ability.getSourceCardIndex() == cardIndex);
    }

    public void setClearCardIndexAfterFinalResolution(CardIndex cardIndex) {
        if (!cacheToClear.contains(cardIndex)) {
            cacheToClear.add(cardIndex);
        }
    }

    public void terminate() {
        // Calls onAbilityEnd on resolved entries as well as pending ones.
        for (var ability : listAbilities) {
            ability.onAbilityEnd(false);
        }
        clear();
    }

    /**
     * numReorderLocks is not reset here; it drops only through resetReorderLock.
     */
    void clear() {
        shouldReorderEffects = false;
        numCompletedEffects = 0;
        cacheAvailableAbilities.clear();
        listAbilities.clear();
        listEvents.clear();
        // Card indexes whose clearing was deferred are cleared now.
        for (var cardIndex : cacheToClear) {
            cardIndex.getSourceCard3D().clearCardIndex();
        }
        cacheToClear.clear();
    }

    public int getAbilitiesNum() {
        return listAbilities.size();
    }

    public int getCompletedEffectsNum() {
        return numCompletedEffects;
    }

    /**
     * Returns the live list, so changes made through it alter resolution order and must keep
     * listEvents aligned.
     */
    public List<Ability> getAbilityList() {
        return listAbilities;
    }

    public List<GameEvent> getEventList() {
        return listEvents;
    }

    public Game.GamePlayerRole getOwner() {
        return rolePlayer;
    }

    public static Ability getCurrentResolvingAbility() {
        return currentResolvingAbility;
    }

    public static GameEvent getCurrentResolvingEvent() {
        return currentResolvingEvent;
    }

    public static void setCurrentResolvingAbilityAndEvent(Ability ability, GameEvent event) {
        currentResolvingAbility = ability;
        currentResolvingEvent = event;
    }

    /**
     * An ability is mandatory if it has no cost lists, is a check-zone or life-burst ability, or
     * is an action ability whose cost lists can be paid.
     */
    public static boolean isAbilityMandatory(Ability ability) {
        return ability.getCostLists().isEmpty()
                || ability instanceof CheckZoneAbility
                || ability instanceof LifeBurstAbility
                || ability instanceof ActionAbility actionAbility
                        && AbilityCostList.canPayDataCostLists(actionAbility.getCostLists());
    }
}
