/*
 * Describes a replacement for a game event and finds which replacements apply. Each instance pairs
 * an event id with a scope, flags, a condition and a handler. findActiveOverrideActions gathers
 * instances from cards under active ACTION_OVERRIDE modifiers and from the owner's player rule
 * check. It keeps those whose event id, scope and condition fit one of the given events.
 * prepareOverrideActionList later runs the handler to fill an OverrideActionList with the
 * replacing actions. Both methods read the sourceAbilityRC field and set TargetFilter's static
 * default sources before calling the condition or handler.
 */
package open.batoru.core.gameplay.actions.override;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.ActionOverrideRuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.data.ability.ConstantAbilityShared;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.data.ability.events.PlayerGameEvent;
import open.batoru.data.ability.modifiers.ConstantModifier;
import open.batoru.data.ability.modifiers.RuleCheckModifier;

public class OverrideAction {

    /**
     * An extra test that runs after the event id and scope match. Player-held overrides receive
     * null as cardIndex.
     */
    @FunctionalInterface
    public interface ActionOverrideCondition {
        ActionOverrideCondition ALWAYS_TRUE = (cardIndex, event, sourceAbilityRC) -> true;
        boolean check(CardIndex cardIndex, GameEvent event, Ability sourceAbilityRC);
    }

    /**
     * Called by prepareOverrideActionList after any optional choice action has been added, so the
     * handler's actions follow that choice in the list.
     */
    @FunctionalInterface
    public interface ActionOverrideHandler {
        void handle(OverrideActionList list, Ability sourceAbilityRC);
    }

    //scope in which the specified OverrideAction can apply
    public enum OverrideScope {

        //only if the source CardIndex is the cardIndex specified in the event (caller)
        CALLER,

        //only if the source CardIndex is the cardIndex specified as source in the event
        SOURCE,

        //OverrideAction can apply always
        GLOBAL;

    }

    private final GameConst.GameEventId event;
    private final OverrideScope overrideScope;
    /**
     * A bit set of OverrideActionList.OverrideFlag values. Unlike the other settings it can change
     * after construction, and whatever value it holds at prepare time is what the list receives.
     */
    private int overrideFlags;
    private final ActionOverrideCondition condition;
    private final ActionOverrideHandler handler;

    /**
     * Set from outside. matchesCondition, the handler and the list all receive it. A NON_MANDATORY
     * list dereferences it, so in that case it must be set before prepareOverrideActionList.
     */
    private Ability sourceAbilityRC;
    /**
     * Stored here, but prepareOverrideActionList reads the event from the result's current
     * override action instead.
     */
    private GameEvent sourceEvent;

    public OverrideAction(GameConst.GameEventId event,
                          OverrideScope overrideScope,
                          int overrideFlags,
                          ActionOverrideHandler handler) {
        this(event, overrideScope, overrideFlags, ActionOverrideCondition.ALWAYS_TRUE, handler);
    }

    public OverrideAction(GameConst.GameEventId event,
                          OverrideScope overrideScope,
                          int overrideFlags,
                          ActionOverrideCondition condition,
                          ActionOverrideHandler handler) {
        this.event = event;
        this.overrideScope = overrideScope;
        this.overrideFlags = overrideFlags;
        this.condition = condition;
        this.handler = handler;
    }

    public GameConst.GameEventId getActionEvent() {
        return event;
    }

    public OverrideScope getOverrideScope() {
        return overrideScope;
    }

    public int getOverrideFlags() {
        return overrideFlags;
    }

    public void setOverrideFlags(int overrideFlags) {
        this.overrideFlags = overrideFlags;
    }

    public void setSourceAbilityRC(Ability sourceAbilityRC) {
        this.sourceAbilityRC = sourceAbilityRC;
    }

    public Ability getSourceAbilityRC() {
        return sourceAbilityRC;
    }

    public void setSourceEvent(GameEvent sourceEvent) {
        this.sourceEvent = sourceEvent;
    }

    public GameEvent getSourceEvent() {
        return sourceEvent;
    }

    public ActionOverrideCondition getCondition() {
        return condition;
    }

    public ActionOverrideHandler getHandler() {
        return handler;
    }

    /**
     * Builds a fresh list on each call. With NON_MANDATORY set, the choice action goes in first,
     * so the handler's own actions start at index 1 and getAction offsets past it.
     */
    public OverrideActionList prepareOverrideActionList(OverrideResult sourceOverrideResult) {
        OverrideActionList list = new OverrideActionList(sourceOverrideResult, sourceAbilityRC, overrideFlags);

        if((overrideFlags & OverrideActionList.OverrideFlag.NON_MANDATORY) != 0)
            list.addNonMandatoryChoiceAction();

        // This local hides the field of the same name. Its value comes from the override the
        // result is currently processing.
        GameEvent sourceEvent = sourceOverrideResult.getCurrentOverrideAction().getSourceEvent();

        TargetFilter.setDefaultSources(
                sourceEvent.getCallerCardIndex() != null ? sourceEvent.getCallerCardIndex() : null,
                sourceAbilityRC
        );

        /* the handler fills the list with the actions that replace the event */
        handler.handle(list, sourceAbilityRC);

        return list;
    }

    /**
     * Compares card indexes by identity. For example, a CALLER override held by card c matches an
     * event whose caller is c, but not an event where c is only the source.
     */
    public boolean matchesScope(CardIndex cardIndex, GameEvent event) {
        return overrideScope == OverrideScope.CALLER && event.getCallerCardIndex() == cardIndex
                || overrideScope == OverrideScope.SOURCE && event.getSourceCardIndex() == cardIndex
                || overrideScope == OverrideScope.GLOBAL;
    }

    /**
     * Sets TargetFilter's default sources first, so a condition that builds filters sees this
     * event's caller and this override's ability.
     */
    public boolean matchesCondition(CardIndex cardIndex, GameEvent event) {
        TargetFilter.setDefaultSources(
                event.getCallerCardIndex() != null ? event.getCallerCardIndex() : null,
                sourceAbilityRC
        );
        return condition.check(cardIndex, event, sourceAbilityRC);
    }

    /**
     * Returns each match as an override-event pair, so one override can be added once for every
     * event it fits. Card-held overrides are added first, then the owner's player-held ones.
     */
    public static OverrideResult findActiveOverrideActions(Game.GamePlayerRole roleOwner,
                                                     GameAction<?> sourceAction,
                                                     GameEvent... events)
    {
        OverrideResult result = new OverrideResult(roleOwner, sourceAction);
        List<ConstantModifier> cacheActiveModifiers = Game.getCurrentGame().getGameData().getCachedActiveModifiersList();
        // The LinkedHashSet drops duplicates while keeping discovery order. A card targeted by
        // several modifiers is therefore scanned once, and its overrides are not added twice.
        Set<CardIndex> cacheCardIndexes = new LinkedHashSet<>();

        /*We first find all active ACTION_OVERRIDE rule check modifiers from current abilities, and add all
            associated card indexes to the container (for shared abilities, all their cached targets).*/
        for(ConstantModifier modifier : cacheActiveModifiers) {
            if(!(modifier instanceof RuleCheckModifier<?, ?> modifierRC)
                    || modifierRC.getRuleCheckType() != CardRuleCheckRegistry.CardRuleCheckType.ACTION_OVERRIDE)
                continue;

            ConstantAbility sourceAbilityRC = modifierRC.getSourceAbility();
            if(sourceAbilityRC.isDisabled() || sourceAbilityRC.isMuted())
                continue;

            // A shared ability covers its cached targets, skipping any without a live instance. An
            // ordinary ability covers only its source card.
            if(sourceAbilityRC instanceof ConstantAbilityShared sourceAbilityShared) {
                List<CardIndex> cachedTargets = sourceAbilityShared.getCachedTargetsList();
                for(CardIndex cardIndex : cachedTargets) {
                    if (cardIndex.getIndexedInstance() == null)
                        continue;
                    cacheCardIndexes.add(cardIndex);
                }
            }
            else {
                CardIndex cardIndex = sourceAbilityRC.getSourceCardIndex();
                cacheCardIndexes.add(cardIndex);
            }
        }

        /* For each collected card index, fetch the OverrideActions of its ActionOverrideRuleCheck */
        for(CardIndex cardIndex : cacheCardIndexes) {

            // The cast assumes every card's ACTION_OVERRIDE rule check is an
            // ActionOverrideRuleCheck.
            ActionOverrideRuleCheck.OverrideActionListWrapper wrapper = ActionOverrideRuleCheck.getOverrideActions(
                    (ActionOverrideRuleCheck) cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(
                            CardRuleCheckRegistry.CardRuleCheckType.ACTION_OVERRIDE
                    )
            );

            /* loop through each OverrideAction and check if the supplied caller event complies to the specified source/caller
               scope, and the additional condition, if any. If all matches, add the OverrideAction to the supplied result*/
            for(OverrideAction override : wrapper.getOverrideActions()) {
                for(GameEvent event : events) {
                    // Example: given events E1 (id A, caller c1) and E2 (id B), an override for id
                    // A with CALLER scope held by c1 is added with E1 only. If c2 held it instead,
                    // it would be skipped.
                    if(!(override.getActionEvent() == event.getId())
                            || !override.matchesScope(cardIndex, event)
                            || !override.matchesCondition(cardIndex, event))
                        continue;

                    result.addOverrideAction(override, event);
                }
            }
        }

        /* Then the same is done for the player-based ActionOverrideRuleCheck of the owner, global scope only */
        ActionOverrideRuleCheck.OverrideActionListWrapper wrapper = ActionOverrideRuleCheck.getOverrideActions(
                (ActionOverrideRuleCheck) Game.getCurrentGame().getGameRules().getPlayerRuleChecks(roleOwner).getRuleCheck(
                        PlayerRuleCheckRegistry.PlayerRuleCheckType.ACTION_OVERRIDE
                )
        );

        for(OverrideAction override : wrapper.getOverrideActions()) {
            for (GameEvent event : events) {
                // Only PlayerGameEvents whose player is roleOwner qualify, and overrides with
                // other scopes are ignored here. The condition receives null in place of a card
                // index.
                if (!(event instanceof PlayerGameEvent playerEvent)
                        || !(override.getActionEvent() == event.getId()
                        && roleOwner == playerEvent.getPlayer()
                        && override.getOverrideScope() == OverrideScope.GLOBAL
                        && override.matchesCondition(null, event)
                ))
                    continue;

                result.addOverrideAction(override, event);
            }
        }

        return result;
    }

}
