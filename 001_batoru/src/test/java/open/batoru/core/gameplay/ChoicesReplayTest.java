package open.batoru.core.gameplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import open.batoru.ClientStart;
import open.batoru.data.ability.events.EventActivateAction;
import open.batoru.data.ability.events.EventBanish;
import open.batoru.data.ability.events.EventDiscard;
import open.batoru.data.ability.events.EventDraw;
import open.batoru.data.ability.events.EventTarget;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.game.PlayerField;
import open.batoru.ui.UI;

/**
 * Abilities with choices through the engine as a replay joins it: choices.replay is the host's
 * replay the game-server stand-in wrote of a game two clients played through it. The host went
 * first; turn 3 the host's LRIG attack trigger targets the guest's one SIGNI and the guest's life
 * burst finds no target; turn 4 the guest's LRIG attack trigger finds no target; turn 5 the host
 * grows to Kindle, Wildfire and picks its second mode (draw a card), places Pyre Warden and pays
 * its action ability by discarding a card; the host surrenders.
 */
class ChoicesReplayTest {

	private static PlayerField own;

	@BeforeAll
	static void playReplay() throws Exception {
		ClientStart.playReplay("choices");
		// the last action of the game: Pyre Warden's power gain
		assertTrue(ClientStart.waitFor(() -> ClientStart.lastProcessedOrder() >= 160, 120));
		own = ClientStart.onFx(() -> UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField());
	}

	/** A discard cost: one card discarded for Pyre Warden's action ability, 10000 +1000 (LRIG) +5000 until end of turn. */
	@Test
	void discardCostPaysTheActionAbility() throws Exception {
		assertEquals(1, count(5, EventActivateAction.class));
		assertEquals(1, count(5, EventDiscard.class));
		assertEquals(16000d, ClientStart.onFx(() -> own.getSIGNIZone(GameConst.SIGNIZonePosition.CENTER).getTopCard()
				.getCardIndex().getIndexedInstance().getPower().getValue()));
	}

	/** A mode choice: the grown LRIG's enter ability resolved its second mode, a draw, and no banish. */
	@Test
	void modeChoiceOfTheEnterAbility() throws Exception {
		assertEquals(count(3, EventDraw.class) + 1, count(5, EventDraw.class));
		assertEquals(0, count(5, EventBanish.class));
		assertEquals(3, ClientStart.onFx(() -> own.getLRIGZone().getTopCard().getCardIndex().getIndexedInstance().getLevel().getValue()));
	}

	/** Targets: a pick with one valid target; a life burst and an attack trigger with none pick nothing. */
	@Test
	void picksWithOneOrNoTarget() throws Exception {
		assertEquals(1, count(3, EventTarget.class));
		assertEquals(0, count(4, EventTarget.class));
	}

	private static int count(int turn, Class<? extends GameEvent> type) throws Exception {
		return ClientStart.onFx(() -> GameLog.getTurnRecordsCount(turn, type::isInstance));
	}
}
