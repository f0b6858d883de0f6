/*
 * Adds a value to a given ModifiableVariable on behalf of a card, refreshes the card preview and,
 * for a limited duration, schedules the value's removal. No event, log entry or data-table entry
 * is produced, and both branches complete synchronously.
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

/**
 * Action that makes a generic modification of a modifiable variable.
 * Note this action does not contain any logics other than applying that modification.
 */
public class ActionGainValue<T> extends GameAction<T> {
    private final CardIndex cardIndex;
    /**
     * The variable that is changed; cardIndex is used only for the rule check, the preview refresh
     * and the chrono record.
     */
    private final ModifiableVariable<T> mod;
    private final T addValue;
    private final ChronoDuration chronoDuration;

    public ActionGainValue(CardIndex cardIndex, ModifiableVariable<T> mod,
                           T addValue, ChronoDuration chronoDuration) {
        this.cardIndex = cardIndex;
        this.mod = mod;
        this.addValue = addValue;
        this.chronoDuration = chronoDuration;
    }

    @Override
    protected void dispatch() {
        // Requires an indexed instance; CAN_BE_AFFECTED is consulted only when an ability is the
        // source.
        if (cardIndex.getIndexedInstance() != null &&
                (getSourceAbility() == null || (

                        cardIndex.getIndexedInstance().getRCRegistry().
                                getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED).
                                check(cardIndex, this) != RuleCheck.RuleCheckState.BLOCK))) {
            mod.setSourceAbility(getSourceAbility());
            // The returned reference identifies this exact addition, so the expiry callback
            // removes it and leaves other modifications in place.
            ModifiableVariable.ModifiableValueReference<T> valueReference = mod.addValue(addValue);
            // The preview refresh is posted to the JavaFX application thread.
            Platform.runLater(() -> UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(cardIndex));

            // Compared by identity: any duration other than the instance from permanent() gets a
            // chrono record.
            if (chronoDuration != ChronoDuration.permanent()) {
                ChronoRecordScheduler.ChronoRecord record =
                        new ChronoRecordScheduler.ChronoRecord(cardIndex, chronoDuration);
                record.setOnChronoRecordExpired(() -> mod.removeValue(valueReference));
                Game.getCurrentGame().getChronoScheduler().addChronoRecord(record);
            }

            setAsCompleted();
        } else {
            setAsCompleted();
        }
    }
}
