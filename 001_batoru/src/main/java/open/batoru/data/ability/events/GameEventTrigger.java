package open.batoru.data.ability.events;

import open.batoru.core.gameplay.ChronoRecordScheduler;

/**
 * Fires a delayed effect when {@link #trigger()} is called, for example from a post-attack trigger:
 * {@code eventAttack.addPostAttackTrigger(didDealDamage -> eventTrigger.trigger())}.
 */
public class GameEventTrigger {

    private ChronoRecordScheduler.ChronoRecord linkedRecord;

    public void setLinkedRecord(ChronoRecordScheduler.ChronoRecord record) {
        linkedRecord = record;
    }

    /**
     * Expires the linked record, which runs the delayed effect. Fires at most once per link.
     */
    public void trigger() {
        if (linkedRecord == null) return;
        linkedRecord.forceExpire();
        linkedRecord = null;
    }

}
