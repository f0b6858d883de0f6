/*
 * Keeps every recorded game event in a list per turn, keyed by the current game's turn count at
 * the moment addRecord is called. Reads either return a whole turn's list or walk it backwards
 * from the newest event until a stop predicate matches, which yields the events of the current
 * phase. The static count methods apply a filter to those reads, but they go through
 * Game.getCurrentGame().getGameLog() rather than a given instance.
 */
package open.batoru.core.gameplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import open.batoru.core.Game;
import open.batoru.data.ability.events.EventPhaseStart;
import open.batoru.data.ability.events.GameEvent;

/**
 * A log that registers all the game events allowing you to browse them.
 */
public class GameLog {
	/**
	 * Maps a turn number to its events in the order they were added; lists are created lazily by
	 * both adding and reading.
	 */
	private final Map<Integer, List<GameEvent>> mapEventsList;
	/**
	 * Stops a backward walk at the newest PHASE_START event, so the events collected are those
	 * since the current phase began.
	 */
	private static final Predicate<GameEvent> STOP_CONDITION_PHASE;

	static {
		STOP_CONDITION_PHASE = event -> event.getId() == GameConst.GameEventId.PHASE_START;
	}

	public GameLog() {
		this.mapEventsList = new HashMap<>();
	}

	public void addRecord(final GameEvent gameEvent) {
		// Null events are dropped; the duplicate check below uses equals through contains, a
		// linear scan of the turn's list.
		if (gameEvent == null)
			return;

		final List<GameEvent> currentTurnList = this
				.mapEventsList
				.computeIfAbsent(Game.getCurrentGame().getGameRules().getTurnCount(), currentTurn -> new ArrayList<>());

		//avoid duplicates
		if (!currentTurnList.contains(gameEvent))
			currentTurnList.add(gameEvent);
	}

	public List<GameEvent> exportPhaseRecords() {
		return this.exportRecords(Game.getCurrentGame().getGameRules().getTurnCount(), GameLog.STOP_CONDITION_PHASE);
	}

	public List<GameEvent> exportTurnRecords() {
		return this.exportRecords(Game.getCurrentGame().getGameRules().getTurnCount(), null);
	}

	public List<GameEvent> exportTurnRecords(final int turnCount) {
		return this.exportRecords(turnCount, null);
	}

	private List<GameEvent> exportRecords(final int turnCount, final Predicate<GameEvent> stopCondition) {
		//no records exist before the first turn
		if (turnCount < 1)
			return new ArrayList<>();

		// Because of computeIfAbsent, reading a turn that has no records inserts an empty list for
		// it; with no stop condition the stored list itself is returned, so a caller that changes
		// it changes the log.
		final List<GameEvent> turnList = this
				.mapEventsList
				.computeIfAbsent(turnCount, currentTurn -> new ArrayList<>());

		if (stopCondition == null)
			return turnList;

		// Example: for [PHASE_START(MAIN), DRAW, PHASE_START(ATTACK_PRE), ATTACK] the phase stop
		// condition returns [ATTACK]; if no event matches, the whole turn comes back in reverse
		// order.
		final List<GameEvent> cacheRecent = new ArrayList<>();

		//collect the events after the last one matching the stop condition, newest first
		for (int i = turnList.size() - 1; i >= 0; i--) {
			if (stopCondition.test(turnList.get(i)))
				break;
			cacheRecent.add(turnList.get(i));
		}

		return cacheRecent;
	}

	public static int getPhaseRecordsCount(final Predicate<GameEvent> filterCondition) {
		return GameLog.getRecordsCount(Game.getCurrentGame().getGameRules().getTurnCount(),
				GameLog.STOP_CONDITION_PHASE, filterCondition);
	}

	/**
	 * Stops only at the start of stopPhase, so for the list above with stopPhase MAIN the counted
	 * events are ATTACK, PHASE_START(ATTACK_PRE) and DRAW.
	 */
	public static int getPhaseRecordsCount(final GameConst.GamePhase stopPhase, final Predicate<GameEvent> filterCondition) {
		return GameLog
				.getRecordsCount(
						Game.getCurrentGame().getGameRules().getTurnCount(),
						event -> event.getId() == GameConst.GameEventId.PHASE_START
								&& ((EventPhaseStart) event).getPhase() == stopPhase,
						filterCondition
				);
	}

	public static int getTurnRecordsCount(final Predicate<GameEvent> filterCondition) {
		return GameLog.getRecordsCount(Game.getCurrentGame().getGameRules().getTurnCount(), null, filterCondition);
	}

	public static int getTurnRecordsCount(final int turnCount, final Predicate<GameEvent> filterCondition) {
		return GameLog.getRecordsCount(turnCount, null, filterCondition);
	}

	/**
	 * Sums turns 1 through the current turn; each call also inserts empty lists for turns that had
	 * no records.
	 */
	public static int getGameRecordsCount(final Predicate<GameEvent> filterCondition) {
		int count = 0;

		for (int i = 1; i <= Game.getCurrentGame().getGameRules().getTurnCount(); i++)
			count += GameLog.getTurnRecordsCount(i, filterCondition);

		return count;
	}

	private static int getRecordsCount(final int turnCount, final Predicate<GameEvent> stopCondition,
									   final Predicate<GameEvent> filterCondition) {
		return (int) Game
				.getCurrentGame()
				.getGameLog()
				.exportRecords(turnCount, stopCondition)
				.stream()
				.filter(filterCondition)
				.count();
	}
}
