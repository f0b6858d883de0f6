/*
 * Wraps an effect in a DelayedAbility, attaches it to the calling ability and to the card's
 * current owner's field, and schedules its activation. One constructor takes a duration. When that
 * duration is set and is not the permanent instance, a chrono record fires EventActivateDelayed on
 * expiry and forces the current phase to call its next effects. The other constructor takes an
 * event trigger, which is linked to a permanent record whose expiry fires the same event. The
 * action records true and completes synchronously within dispatch.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.ChronoDuration;
import open.batoru.core.gameplay.ChronoRecordScheduler;
import open.batoru.core.gameplay.GameAction;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityEffectNoSource;
import open.batoru.data.ability.DelayedAbility;
import open.batoru.data.ability.events.EventActivateDelayed;
import open.batoru.data.ability.events.GameEventTrigger;
import open.batoru.ui.UI;

public class ActionCallDelayedEffect extends GameAction<Boolean> {
    private final CardIndex cardIndex;
    private final AbilityEffectNoSource effect;
    private final Ability sourceCallerAbility;
    /**
     * Each constructor sets only one of chronoDuration and eventTrigger; the other stays null.
     */
    private ChronoDuration chronoDuration;
    private GameEventTrigger eventTrigger;
    
    public ActionCallDelayedEffect(CardIndex cardIndex, Ability sourceCallerAbility, ChronoDuration chronoDuration, AbilityEffectNoSource effect) {
        this.cardIndex = cardIndex;
        this.sourceCallerAbility = sourceCallerAbility;
        this.chronoDuration = chronoDuration;
        this.effect = effect;
    }
    
    public ActionCallDelayedEffect(CardIndex cardIndex, Ability sourceCallerAbility, GameEventTrigger eventTrigger, AbilityEffectNoSource effect) {
        this.cardIndex = cardIndex;
        this.sourceCallerAbility = sourceCallerAbility;
        this.eventTrigger = eventTrigger;
        this.effect = effect;
    }

    @Override
    protected void dispatch() {
        // true is recorded whether or not any activation gets scheduled.
        this.getDataTable().add(true);
        
        DelayedAbility ability = new DelayedAbility(this.effect);
        ability.setSourceCardId(this.sourceCallerAbility.getSourceCardId());
        ability.setSourceAttachAbility(this.sourceCallerAbility);
        ability.setSourceAttachPlayerRole(this.cardIndex.getIndexedInstance().getCurrentOwner());
        // Initialised only after its source card, attached ability and player role are set.
        ability.onAbilityInit();
        
        UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(this.cardIndex.getIndexedInstance().getCurrentOwner()).addPlayerAbility(ability);
        
        // Compared by identity with ChronoDuration.permanent(). A null or permanent duration falls
        // through to the trigger branch, and with no trigger the ability is added but never
        // scheduled.
        if(this.chronoDuration != null && this.chronoDuration != ChronoDuration.permanent()) {
            this.chronoDuration.setShouldAutoAdaptPhaseEndCheck(true);
            
            ChronoRecordScheduler.ChronoRecord record = new ChronoRecordScheduler.ChronoRecord(this.chronoDuration);
            record.setOnChronoRecordExpired(() -> {
                Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(new EventActivateDelayed(ability));
                Game.getCurrentGame().getGameRules().getPhaseList().getCurrentPhase().forceCallNextEffects(true);
            });
            Game.getCurrentGame().getChronoScheduler().addChronoRecord(record);
        }
        else if(this.eventTrigger != null) {
            // The record is handed to the trigger through setLinkedRecord. Its expiry activates
            // the ability without the forced phase call used in the duration branch.
            ChronoRecordScheduler.ChronoRecord record = new ChronoRecordScheduler.ChronoRecord(ChronoDuration.permanent());
            this.eventTrigger.setLinkedRecord(record);
            record.setOnChronoRecordExpired(() -> Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(new EventActivateDelayed(ability)));
            Game.getCurrentGame().getChronoScheduler().addChronoRecord(record);
        }
        
        this.setAsCompleted();
    }
}
