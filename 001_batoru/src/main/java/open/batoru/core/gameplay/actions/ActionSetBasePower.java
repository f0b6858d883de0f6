/*
 * Sets a SIGNI card's base power, for a duration. Dispatch checks the target, applies the new base
 * value through the card's modifiable power, and fires a power-changed event. For any
 * non-permanent duration it schedules a chrono record that removes that same base value when it
 * expires. The action completes within dispatch.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.ChronoDuration;
import open.batoru.core.gameplay.ChronoRecordScheduler;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ModifiableDouble;
import open.batoru.data.ModifiableVariable;
import open.batoru.data.ability.events.EventPowerChanged;

public class ActionSetBasePower extends GameAction<CardIndex> {

    private final CardIndex cardIndex;
    private final double newValue;
    private final ChronoDuration chronoDuration;

    public ActionSetBasePower(CardIndex cardIndex, double newValue, ChronoDuration chronoDuration) {
        this.cardIndex = cardIndex;
        this.newValue = newValue;
        this.chronoDuration = chronoDuration;
    }

    @Override
    protected void dispatch() {
        // Completes without effect when the card is missing or not in a SIGNI location. For
        // ability-driven changes it also stops when a rule check blocks the card from being
        // affected or from having its power changed to newValue; a change with no source ability
        // skips both rule checks.
        if (cardIndex == null || cardIndex.getIndexedInstance() == null
                || !GameConst.CardLocation.isSIGNI(cardIndex.getLocation())
                || (getSourceAbility() != null
                    && (cardIndex.getIndexedInstance().getRCRegistry()
                    .getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED).check(cardIndex, this)
                            == RuleCheck.RuleCheckState.BLOCK
                    || cardIndex.getIndexedInstance().getRCRegistry()
                    .getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_POWER_BE_CHANGED)
                            .check(cardIndex, this, newValue) == RuleCheck.RuleCheckState.BLOCK))) {
            setAsCompleted();
            return;
        }
        ModifiableDouble power = cardIndex.getIndexedInstance().getPower();
        // Tags the power with the responsible ability before the new base value goes in.
        power.setSourceAbility(getSourceAbility());
        // Keeps the returned reference so that the expiry callback can pass this specific value to
        // removeBaseValue.
        ModifiableVariable.ModifiableValueReference<Double> valueReference = power.setBaseValue(newValue);
        // The event carries the power read back after setting, not newValue.
        EventPowerChanged event = new EventPowerChanged(cardIndex, power.getValue(), getSourceAbility());
        event.setAtOnce(this);
        Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(event);

        // Compared by reference with ChronoDuration.permanent(); any other duration gets a record
        // tied to the card that undoes the base value on expiry.
        if (chronoDuration != ChronoDuration.permanent()) {
            ChronoRecordScheduler.ChronoRecord record = new ChronoRecordScheduler.ChronoRecord(cardIndex, chronoDuration);
            record.setOnChronoRecordExpired(() -> power.removeBaseValue(valueReference));
            Game.getCurrentGame().getChronoScheduler().addChronoRecord(record);
        }
        setAsCompleted();
    }
}
