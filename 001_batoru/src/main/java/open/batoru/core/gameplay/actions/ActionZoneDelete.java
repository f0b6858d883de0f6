/*
 * Deletes or restores a SIGNI zone. The three-argument constructor deletes: it hides the zone,
 * queues a trash action for each card in it, and schedules a restore for when the duration
 * expires, unless the duration is permanent. The two-argument constructor builds that restore,
 * which only makes the zone visible again. In both cases dispatch completes at once, without
 * waiting for the queued actions.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.ChronoDuration;
import open.batoru.core.gameplay.ChronoRecordScheduler;
import open.batoru.core.gameplay.GameAction;
import open.batoru.game.FieldZone;
import open.batoru.game.ZoneSIGNI;

public class ActionZoneDelete extends GameAction<Object> {

    private final Game.GamePlayerRole rolePlayer;
    private final FieldZone fieldZone;
    private final ChronoDuration chronoDuration;
    private final boolean restore;

    public ActionZoneDelete(Game.GamePlayerRole rolePlayer, FieldZone fieldZone, ChronoDuration chronoDuration) {
        this.rolePlayer = rolePlayer;
        this.fieldZone = fieldZone;
        this.chronoDuration = chronoDuration;
        this.restore = false;
    }

    public ActionZoneDelete(Game.GamePlayerRole rolePlayer, FieldZone fieldZone) {
        this.rolePlayer = rolePlayer;
        this.fieldZone = fieldZone;
        this.chronoDuration = null;
        this.restore = true;
    }

    @Override
    protected void dispatch() {
        // Zones other than SIGNI zones are left untouched.
        if(!(fieldZone instanceof ZoneSIGNI zoneSIGNI)) {
            setAsCompleted();
            return;
        }

        fieldZone.getNode().setVisible(restore);
        if(!restore) {
            ActionTrash prevAction = null;
            for(int i = 0; i < fieldZone.getTotalCards(); i++) {
                ActionTrash actionTrash = new ActionTrash(fieldZone.getTopCard(i).getCardIndex());
                // Each trash action is chained to the one before it, along with its position and
                // the card total; the first one receives null.
                actionTrash.setAtOnce(prevAction, i, fieldZone.getTotalCards());
                prevAction = actionTrash;
                Game.getCurrentGame().getActionQueue().addAction(actionTrash);
            }
            zoneSIGNI.getZoneUnderCardsIndicators().clearAll();

            if(chronoDuration != ChronoDuration.permanent()) {
                ChronoRecordScheduler.ChronoRecord record =
                        new ChronoRecordScheduler.ChronoRecord(chronoDuration);
                // When the duration expires, the callback queues a restore action for the same
                // player and zone.
                record.setOnChronoRecordExpired(
                    () -> Game.getCurrentGame().getActionQueue().addAction(
                        new ActionZoneDelete(rolePlayer, fieldZone))
                );
                Game.getCurrentGame().getChronoScheduler().addChronoRecord(record);
            }
        }
        setAsCompleted();
    }

}
