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
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.events.EventPowerChanged;
import open.batoru.game.animations.AnimationWait;
import open.batoru.game.overlay.log.LogEntryCard;

/**
 * Action that increases the power of a card. A negative value can be provided for
 * this action. In that case, it simply becomes a decrease power action.
 */
public class ActionGainPower extends GameAction<CardIndex> {
    private final CardIndex cardIndex;
    private final double addValue;
    private final ChronoDuration chronoDuration;

    /**
     * <p>Constructor of an increase power action</p>
     * @param cardIndex index of the target card, must not be null
     * @param addValue the value to be added. Should not be 0.
     * @param chronoDuration the duration. {@link ChronoDuration#permanent()} if permanently.
     */
    public ActionGainPower (CardIndex cardIndex, double addValue, ChronoDuration chronoDuration) {
        this.cardIndex = cardIndex;
        this.addValue = addValue;
        this.chronoDuration = chronoDuration;
    }

    @Override
    protected void dispatch () {
        // cardIndex is dereferenced without a null check. A zero value, a non-SIGNI location or an
        // unknown instance ends the action with no effect.
        if (addValue != 0 && GameConst.CardLocation.isSIGNI(cardIndex.getLocation()) &&
                cardIndex.getIndexedInstance() != null &&
                (getSourceAbility() == null || (
                        cardIndex.getIndexedInstance().getRCRegistry().
                                getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED).
                                check(cardIndex, this) != RuleCheck.RuleCheckState.BLOCK &&

                        cardIndex.getIndexedInstance().getRCRegistry().
                                getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_POWER_BE_CHANGED).
                                check(cardIndex, this, addValue) != RuleCheck.RuleCheckState.BLOCK))) {
            ModifiableDouble power = cardIndex.getIndexedInstance().getPower();
            double oldValue = power.getValue();
            // The source ability must be set before addValue so the new modification is tied to
            // it.
            power.setSourceAbility(getSourceAbility());
            // The reference is kept so that a timed change can remove exactly this addition when
            // it expires.
            ModifiableVariable.ModifiableValueReference<Double> value = power.addValue(addValue);
            getDataTable().add(cardIndex);
            if (getSourceCost() != null) {
                getSourceCost().addPaidData(new AbilityCost.EmptyPayable());
            }
            // The event carries the value after the change, while the log also gets the old one.
            // For 5000 with -3000, the event holds 2000 and the log holds 5000.
            EventPowerChanged event = new EventPowerChanged(
                    cardIndex, power.getValue(), getSourceAbility());
            event.setAtOnce(this);
            setLogEntry(LogEntryCard.newPowerChangeLogEntry(event, oldValue));

            // only process the event if the power was positive before the change
            if (oldValue > 0) {
                Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(event);
            }

            // This is an identity comparison. Only the exact object returned by permanent() skips
            // scheduling removal.
            if (chronoDuration != ChronoDuration.permanent()) {
                ChronoRecordScheduler.ChronoRecord record =
                        new ChronoRecordScheduler.ChronoRecord(cardIndex, chronoDuration);
                record.setOnChronoRecordExpired(() -> power.removeValue(value));
                Game.getCurrentGame().getChronoScheduler().addChronoRecord(record);
            }

            // when the power drops to zero or below on the last at-once action, wait briefly before completing
            if (event.getNewValue() > 0 || !isLastAtOnce()) {
                setAsCompleted();
            } else {
                AnimationWait aniWait = new AnimationWait(200);
                aniWait.setOnAnimationFinished(this::setAsCompleted);
                aniWait.play();
            }
        } else {
            setAsCompleted();
        }
    }
}
