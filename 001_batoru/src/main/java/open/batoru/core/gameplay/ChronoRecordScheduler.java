package open.batoru.core.gameplay;

import java.util.ArrayList;
import java.util.List;

import open.batoru.core.Game;

/**
 * This handles ChronoRecords which can be time period callbacks (think of the game duration of
 * "At the end of this turn :: [ effects ]" & "From now onwards :: [ effects ] (Until the end of your next turn))
 */
public class ChronoRecordScheduler {

    private final List<ChronoRecord> records;

    public ChronoRecordScheduler() {
        records = new ArrayList<>();
    }

    /**
     * Iterates over a copy, so handlers may add or remove records mid-tick. A record added during
     * the loop is first ticked next call. Expired records are removed after the loop.
     */
    public void tick(Game.GamePlayerRole roleTurnPlayer, GameConst.GamePhase currentPhase, boolean isPhaseEnd) {
        List<ChronoRecord> cacheRecords = new ArrayList<>(records);
        List<ChronoRecord> cacheToBeRemoved = new ArrayList<>();

        for (ChronoRecord record : cacheRecords) {
            if (!record.tick(roleTurnPlayer, currentPhase, isPhaseEnd)) {
                // DONE?
                cacheToBeRemoved.add(record);
            }
        }

        // REMOVE CACHED RECORDS OUT
        records.removeAll(cacheToBeRemoved);
    }

    /**
     * Null is ignored. Added-handlers run once, after the record is in the list, and are then
     * cleared.
     */
    public void addChronoRecord(ChronoRecord record) {
        if (record != null) {
            records.add(record);

            record.getOnChronoRecordAddedHandlersList().forEach(ChronoRecord.ChronoRecordHandler::handle);
            record.getOnChronoRecordAddedHandlersList().clear();
        }
    }

    private void removeChronoRecord(ChronoRecord record) {
        records.remove(record);
    }

    private boolean hasChronoRecord(ChronoRecord record) {
        return records.contains(record);
    }

    /**
     * Matches records by source identity. With isSafe false, every matching record is expired;
     * with isSafe true, protected ones are spared.
     */
    public void eraseChronoRecords(CardIndex cardIndex, boolean isSafe) {
        List<ChronoRecord> cacheRecords = new ArrayList<>(records);
        List<ChronoRecord> cacheToBeRemoved = new ArrayList<>();

        // CAP ALL RECORDS SOURCED FROM THIS CARD INDEX
        for (ChronoRecord record : cacheRecords) {
            if (record.getSourceCardIndex() == cardIndex) {
                if (!isSafe || !record.isProtected()) {
                    // kill all records
                    record.forceExpire();

                    cacheToBeRemoved.add(record);
                }
            }
        }

        // REMOVE CACHED RECORDS OUT
        records.removeAll(cacheToBeRemoved);
    }


    public static class ChronoRecord {

        private final CardIndex sourceCardIndex;
        private ChronoDuration chronoDuration;
        private final List<ChronoRecordHandler> listHandlersOnAdded;
        private final List<ChronoRecordHandler> listHandlersOnExpired;
        private boolean isProtected;

        public ChronoRecord(CardIndex sourceCardIndex, ChronoDuration chronoDuration) {
            this.listHandlersOnAdded = new ArrayList<>();
            this.listHandlersOnExpired = new ArrayList<>();

            this.sourceCardIndex = sourceCardIndex;
            this.chronoDuration = chronoDuration;
        }

        public ChronoRecord(ChronoDuration chronoDuration) {
            this(null, chronoDuration);
        }

        public ChronoDuration getChronoDuration() {
            return chronoDuration;
        }

        /**
         * Tells the scheduler not to kill off this ChronoRecord with
         * CardIndex-sourced commands (like DESTROY / LEFT FIELD / etc.).
         * A CardIndex-sourced ChronoRecord should set this to true to avoid
         * being killed off by itself / perhaps the sourceFilter on it.
         *
         * @param set Is ChronoRecord a protected one?
         */
        public void setAsProtected(boolean set) {
            this.isProtected = set;
        }

        public boolean isProtected() {
            return this.isProtected;
        }

        public void setOnChronoRecordAdded(ChronoRecordHandler handlerChronoRecordAdded) {
            this.listHandlersOnAdded.add(handlerChronoRecordAdded);
        }

        public void setOnChronoRecordExpired(ChronoRecordHandler handlerChronoRecordExpired) {
            this.listHandlersOnExpired.add(handlerChronoRecordExpired);
        }

        public List<ChronoRecordHandler> getOnChronoRecordAddedHandlersList() {
            return this.listHandlersOnAdded;
        }

        public List<ChronoRecordHandler> getOnChronoRecordExpiredHandlersList() {
            return this.listHandlersOnExpired;
        }

        /**
         * Returns false once expired. Expired-handlers run once and are cleared. A permanent()
         * duration, compared by identity, never expires here.
         */
        protected boolean tick(Game.GamePlayerRole roleTurnPlayer, GameConst.GamePhase currentPhase, boolean isPhaseEnd) {
            // Is still active for: 'From now onwards...' / 'From the moment this card was brought into the field...'
            if ((chronoDuration != ChronoDuration.permanent()) && (chronoDuration.check(roleTurnPlayer, currentPhase, isPhaseEnd))) {
                listHandlersOnExpired.forEach(ChronoRecordHandler::handle);
                listHandlersOnExpired.clear();

                return false;
            }

            return true;
        }

        public void forceExpire() {
            // Does nothing for a record that is not scheduled, so its handlers cannot run for an
            // unscheduled or removed record.
            if (!Game.getCurrentGame().getChronoScheduler().hasChronoRecord(this)) return;

            // Swapping the duration means the permanent() guard in tick no longer skips this
            // record.
            this.chronoDuration = ChronoDuration.nextPhase();

            this.tick(null, null, false);

            // DISCARD CHRONO RECORD IMMEDIATELY HERE
            Game.getCurrentGame().getChronoScheduler().removeChronoRecord(this);
        }

        public CardIndex getSourceCardIndex() {
            return sourceCardIndex;
        }


        @FunctionalInterface
        public interface ChronoRecordHandler {
            void handle();
        }
    }

}
