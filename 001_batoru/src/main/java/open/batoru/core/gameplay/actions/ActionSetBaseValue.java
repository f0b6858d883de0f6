/*
 * Generic counterpart of the power action: sets the base value of any modifiable card variable and
 * refreshes the card preview on the JavaFX thread. For non-permanent durations it schedules
 * removal of that same base value. Unlike the power action it checks no location, fires no event
 * and completes within dispatch.
 */
package open.batoru.core.gameplay.actions;

import javafx.application.Platform;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.ChronoDuration;
import open.batoru.core.gameplay.ChronoRecordScheduler;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ModifiableVariable;
import open.batoru.ui.UI;

public class ActionSetBaseValue<T> extends GameAction<T> {

    private final CardIndex cardIndex;
    private final ModifiableVariable<T> mod;
    private final T newValue;
    private final ChronoDuration chronoDuration;

    public ActionSetBaseValue(CardIndex cardIndex, ModifiableVariable<T> mod, T newValue, ChronoDuration chronoDuration) {
        this.cardIndex = cardIndex;
        this.mod = mod;
        this.newValue = newValue;
        this.chronoDuration = chronoDuration;
    }

    @Override
    protected void dispatch() {
        // Only the can-be-affected check applies, and only when an ability is the source.
        if (cardIndex == null || cardIndex.getIndexedInstance() == null
                || (getSourceAbility() != null
                    && cardIndex.getIndexedInstance().getRCRegistry()
                    .getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED)
                            .check(cardIndex, this) == RuleCheck.RuleCheckState.BLOCK)) {
            setAsCompleted();
            return;
        }
        mod.setSourceAbility(getSourceAbility());
        ModifiableVariable.ModifiableValueReference<T> valueReference = mod.setBaseValue(newValue);
        // Queues the preview refresh on the JavaFX application thread, where UI nodes must be
        // updated.
        Platform.runLater(() -> UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(cardIndex));
        // The expiry callback removes the reference returned just above, leaving other base values
        // in place.
        if (chronoDuration != ChronoDuration.permanent()) {
            ChronoRecordScheduler.ChronoRecord record = new ChronoRecordScheduler.ChronoRecord(cardIndex, chronoDuration);
            record.setOnChronoRecordExpired(() -> mod.removeBaseValue(valueReference));
            Game.getCurrentGame().getChronoScheduler().addChronoRecord(record);
        }
        setAsCompleted();
    }
}
