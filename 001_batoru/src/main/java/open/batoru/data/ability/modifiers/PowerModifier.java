package open.batoru.data.ability.modifiers;

import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ModifiableVariable;
import open.batoru.data.ability.events.EventPowerChanged;
import open.batoru.game.overlay.log.LogEntry;
import open.batoru.game.overlay.log.LogEntryCard;
import open.batoru.ui.UI;

/**
 * Implementation of a simple Power increase/decrease effect.
 */
public class PowerModifier extends ConstantModifier {
    /**
     * Power change used only when no handler is set.
     */
    private double value;
    /**
     * When set, the handler's result replaces the static value and makes the amount recomputable.
     */
    private DynamicValueHandler handler;
    
    /**
     * Assigned inside a runLater, so only the FX thread may read it. The blocked branch reads it
     * from a later runLater, which runs after the one that assigned it.
     */
    private LogEntry logEntryPowerChanged;
    
    /**
     * Handler used for getting Power change values, that are dependent on card state.
     */
    @FunctionalInterface
    public static interface DynamicValueHandler {
        double getValue(CardIndex cardIndex);
    }
    
    /**
     * One reference per card, so re-enabling can replace this modifier's own contribution and
     * disabling removes exactly that amount.
     */
    private final Map<CardIndex, ModifiableVariable.ModifiableValueReference<Double>> mapValueReferences = new HashMap<>();
    
    /**
     * Constructor of a simple Power increase/decrease effect.
     * @param value how much to increase/decrease Power.
     */
    public PowerModifier(double value) {
        this.value = value;
    }
    
    /**
     * Constructor of a Power value increase/decrease effect which uses a dynamic value handler.
     * @param handler a handler that will be used for getting the actual Power value.
     */
    public PowerModifier(DynamicValueHandler handler) {
        this.handler = handler;
    }
    
    @Override
    public boolean shouldForceUpdate(CardIndex cardIndex) {
        // A static amount never changes, so it never needs a forced update.
        if (handler == null) {
            return false;
        }
        
        // Cards this modifier is not currently applied to never force an update.
        if (mapValueReferences.containsKey(cardIndex)) {
            final double oldValue = mapValueReferences.get(cardIndex).value();
            // Compares the stored reference value with testAddedValue for a freshly computed
            // amount. Any difference forces an update.
            final double newValue = cardIndex.getIndexedInstance().getPower().testAddedValue(calculateNewPowerValue(cardIndex));
            return (newValue != oldValue);
        }
        else {
            return false;
        }
    }
    
    private double calculateNewPowerValue(CardIndex cardIndex) {
        if (handler == null) {
            // if dynamic handler is not used, we return static value.
            return value;
        }
        
        // Defaults must be set before the handler runs, so TargetFilters built inside it resolve
        // against this ability and its card.
        TargetFilter.setDefaultSources( getSourceAbility().getSourceCardIndex(), getSourceAbility() );
        return handler.getValue(cardIndex);
    }
    
    /**
     * Applies or reapplies the change, logs it, and undoes it if the card's CAN_POWER_BE_CHANGED
     * check blocks it.
     */
    @Override
    void internalEnable(CardIndex cardIndex) {
        // get older power value (to be able to compare)
        final double oldValue = cardIndex.getIndexedInstance().getPower().getValue();
        
        // add new value and store its valueReference
        // first call setSourceAbility, to setup effect source
        cardIndex.getIndexedInstance().getPower().setSourceAbility( getSourceAbility() );
        // Replaces rather than stacks: the earlier reference for this card is removed before the
        // recalculated value is added. On a first enable, valueReference is null.
        mapValueReferences.compute(cardIndex, (_cardIndex, valueReference) -> {
            // ACTUAL POWER VALUE CHANGE ACTION
            cardIndex.getIndexedInstance().getPower().removeValue(valueReference);
            return cardIndex.getIndexedInstance().getPower().addValue( calculateNewPowerValue(cardIndex) );
        });
        
        // check, on what Power value game was left after the change:
        
        final double newValue = cardIndex.getIndexedInstance().getPower().getValue();
        // Built from the power after the change, so the event carries the resulting value, not the
        // delta.
        EventPowerChanged event = new EventPowerChanged(cardIndex, newValue, getSourceAbility());
        // The created entry is kept in a field so the blocked branch can disable it later.
        Platform.runLater(() -> logEntryPowerChanged = UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(LogEntryCard.newPowerChangeLogEntry(event, oldValue)));
        
        // Net change actually applied. For example, 5000 to 8000 gives 3000, and a recalculation
        // to the same amount gives 0.
        final double addValue = newValue - oldValue;
        // The rule check sees the net delta, not the configured value or the handler's result.
        RuleCheck.RuleCheckState rc = (RuleCheck.RuleCheckState) cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_POWER_BE_CHANGED).check(cardIndex, getSourceAbility(), addValue);
        if (rc == RuleCheck.RuleCheckState.BLOCK) {
            // the card's CAN_POWER_BE_CHANGED rule check blocks this change, so undo it
            clearValue(cardIndex);
            // Queued after the runLater that sets the field, so the entry exists when this runs.
            Platform.runLater(() -> logEntryPowerChanged.disable());
        }
        // call ConstantModifierEvent if the card had positive power before the change and the
        // power actually changed
        else if (oldValue > 0 && addValue != 0) {
            // mod succesfully applied
            Game.getCurrentGame().getGameRules().getEffectProcessor().callConstantModifierEvent(
                    getSourceAbility(), event
            );
        }
    }

    /**
     * oldValue is taken now, but the new value is read only when the queued runnable runs, so it
     * can reflect the removal done below.
     */
    @Override
    void internalDisable(CardIndex cardIndex) {
        
        // Logging is skipped when the card has no indexed instance.
        if (cardIndex.getIndexedInstance() != null) {
            // get older power value (to be able to compare)
            final double oldValue = cardIndex.getIndexedInstance().getPower().getValue();
            
            // check, on what Power value game was left after the change:
            Platform.runLater(() -> {
                UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(LogEntryCard.newPowerChangeLogEntry(
                    new EventPowerChanged(cardIndex, cardIndex.getIndexedInstance().getPower().getValue(), getSourceAbility()),
                    oldValue));
            });
        }
        
        // clear its power value
        // POWER VALUE CHANGE ACTION
        clearValue(cardIndex);
    }

    /**
     * This removes power modifier.
     */
    private void clearValue(CardIndex cardIndex) {
        // Does nothing for a card that was never enabled or was already cleared. Returning null
        // also drops the map entry, so shouldForceUpdate then returns false.
        mapValueReferences.computeIfPresent(cardIndex, (_cardIndex, _mapValueReferences) -> {
            cardIndex.getIndexedInstance().getPower().removeValue(_mapValueReferences);
            return null;
        });
    }
    
}
