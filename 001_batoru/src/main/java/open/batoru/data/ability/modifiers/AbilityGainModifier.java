/*
 * Attaches an ability, built per card by the sample handler, to each card the modifier is enabled
 * on, and removes it on disable. On enable the ability is linked to the source ability, given the
 * nested offset, initialised and logged as gained, then checked against the card's attach rule. If
 * blocked it is removed and its log entry disabled; otherwise it is cached per card, enabled,
 * announced through the effect processor, and the card preview is refreshed. Disable removes the
 * cached ability at once, schedules a final clear after constant updates and logs the loss.
 */
package open.batoru.data.ability.modifiers;

import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityConditionNoSource;
import open.batoru.data.ability.AbilityConditionWithSource;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.data.ability.events.EventAbilityGain;
import open.batoru.game.overlay.log.LogEntry;
import open.batoru.game.overlay.log.LogEntryAbility;
import open.batoru.ui.UI;

public class AbilityGainModifier extends ConstantModifier {

    private final SampleAbilityHandler handlerSample;
    /**
     * Read only inside internalEnable, so setNestedOffset affects later enables only; constructors
     * without it use 0.
     */
    private int nestedOffset;

    /**
     * Holds one ability per card; disable uses it to find what to remove.
     */
    private final Map<CardIndex, Ability> mapCacheAbilities = new HashMap<>();

    /**
     * Assigned on the JavaFX thread; runLater runs tasks in order, so the disable queued on the
     * block path runs after this assignment.
     */
    private LogEntry logEntryAbilityGain;

    public AbilityGainModifier(SampleAbilityHandler handlerSample) {
        this(handlerSample, 0);
    }

    public AbilityGainModifier(SampleAbilityHandler handlerSample, int nestedOffset) {
        this.handlerSample = handlerSample;
        this.nestedOffset = nestedOffset;
    }

    public AbilityGainModifier(AbilityConditionWithSource condition, SampleAbilityHandler handlerSample) {
        this(condition, handlerSample, 0);
    }

    public AbilityGainModifier(AbilityConditionWithSource condition, SampleAbilityHandler handlerSample, int nestedOffset) {
        super(condition);

        this.handlerSample = handlerSample;
        this.nestedOffset = nestedOffset;
    }

    public AbilityGainModifier(AbilityConditionNoSource condition, SampleAbilityHandler handlerSample) {
        this(condition, handlerSample, 0);
    }

    public AbilityGainModifier(AbilityConditionNoSource condition, SampleAbilityHandler handlerSample, int nestedOffset) {
        super(condition);

        this.handlerSample = handlerSample;
        this.nestedOffset = nestedOffset;
    }

    public void setNestedOffset(int offset) {
        this.nestedOffset = offset;
    }

    public int getNestedOffset() {
        return nestedOffset;
    }

    @Override
    void internalEnable(CardIndex cardIndex) {
        Ability ability = handlerSample.getAbility(cardIndex);

        // With no ability nothing is cached, so a later disable for this card returns early.
        if (ability == null) return;

        ability.setSourceAttachAbility(getSourceAbility());
        ability.setNestedDescriptionOffset(nestedOffset);
        ability.onAbilityInit();

        final EventAbilityGain event = new EventAbilityGain(cardIndex, ability, getSourceAbility());

        Platform.runLater(() -> logEntryAbilityGain = UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(
                        LogEntryAbility.newAttachedAbilityLogEntry(event, LogEntryAbility.AbilityState.GAINED)));

        if (cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(
                CardRuleCheckRegistry.CardRuleCheckType.CAN_ABILITY_BE_ATTACHED).check(cardIndex, ability) ==
                RuleCheck.RuleCheckState.BLOCK) {
            // A blocked ability is taken off the card and never cached, so disable skips this
            // card.
            cardIndex.getIndexedInstance().removeAbility(ability);

            Platform.runLater(() -> logEntryAbilityGain.disable());

            return;
        }

        mapCacheAbilities.put(cardIndex, ability);

        // Constant abilities are refreshed by update; any other kind gets its enabled handler
        // called for this card.
        if (ability instanceof ConstantAbility) ((ConstantAbility) ability).update();
        else ability.callOnAbilityEnabledHandler(cardIndex);

        // The gain event goes to the effect processor, attributed to the source ability.
        Game.getCurrentGame().getGameRules().getEffectProcessor().callConstantModifierEvent(getSourceAbility(), event);

        Platform.runLater(() -> {
            // The preview is redrawn only when it is showing this same card index.
            if (UI.getTabGame().getFieldSceneOverlay().getCardPreview().getLastCardIndex() == cardIndex)
                UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(cardIndex);
        });
    }

    @Override
    void internalDisable(CardIndex cardIndex) {
        Ability ability = mapCacheAbilities.get(cardIndex);

        if (ability == null) return;

        // Removal happens now; the full clear of this ability is deferred until constant updates
        // finish and skipped if the card has no instance then.
        cardIndex.getIndexedInstance().removeAbilitySafe(ability);

        Game.getCurrentGame().getGameRules().getEffectProcessor().addConstantUpdatePostProcessingJob(() -> {
            if (cardIndex.getIndexedInstance() != null) cardIndex.getIndexedInstance().clearAbilitySafe(ability);
        });

        Platform.runLater(() -> UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(
                LogEntryAbility.newAttachedAbilityLogEntry(new EventAbilityGain(cardIndex, ability,
                getSourceAbility()), LogEntryAbility.AbilityState.LOST)));

        // Dropping the mapping last makes a repeated disable return early.
        mapCacheAbilities.remove(cardIndex);
    }

    @FunctionalInterface
    public interface SampleAbilityHandler {
        Ability getAbility(CardIndex cardIndex);
    }

}
