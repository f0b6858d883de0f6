package open.batoru.core.gameplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import open.batoru.ClientStart;
import open.batoru.core.Game;
import open.batoru.data.CardConst;
import open.batoru.data.Cost;
import open.batoru.data.ability.cost.EnerCost;
import open.batoru.data.ability.events.EventActivateAction;
import open.batoru.data.ability.events.EventBanish;
import open.batoru.data.ability.events.EventCrush;
import open.batoru.data.ability.events.EventDiscard;
import open.batoru.data.ability.events.EventGuard;
import open.batoru.data.ability.events.EventTarget;
import open.batoru.data.ability.events.EventUseSpell;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.game.PlayerField;
import open.batoru.ui.UI;

/**
 * A whole game through the engine as a replay joins it: final-hit.replay is the host's replay the
 * game-server stand-in wrote of a game two clients played through it to the end. The host went
 * first; turn 2 the guest's attacks crush two of the host's life cloth (a life burst banishes the
 * guest's SIGNI) and the host guards the LRIG with a Guard card; turn 4 the guest's LRIG action
 * ability targets its SIGNI, three crushes; turn 5 the host grows, places a SIGNI, uses its action
 * ability and discards down to the hand limit; turn 6 the guest casts a spell on that SIGNI, the
 * host's life burst banishes a guest SIGNI, the last two crushes and the LRIG's final hit win.
 */
class FinalHitReplayTest {

	private static PlayerField own, op;

	@BeforeAll
	static void playReplay() throws Exception {
		ClientStart.playReplay("final-hit");
		assertTrue(ClientStart.waitFor(() -> Game.getCurrentGame().getGameState() == Game.GameState.POST_GAME, 150));
		own = ClientStart.onFx(() -> UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField());
		op = ClientStart.onFx(() -> UI.getTabGame().getFieldScene().getGameField().getTopPlayerField());
	}

	/** The life cloth gone, the LRIG's final hit ends the game with the end screen (the host lost). */
	@Test
	void finalHitEndsTheGame() throws Exception {
		assertEquals(0, ClientStart.onFx(() -> own.getLifeClothZone().getTotalCards()));
		assertTrue(ClientStart.onFx(() -> UI.getTabGame().getFieldSceneOverlay().getWinScreen() != null));
		assertEquals(2, ClientStart.onFx(() -> op.getLRIGZone().getTopCard().getCardIndex().getIndexedInstance().getLevel().getValue()));
	}

	/** A guard with a Guard card, and a life burst that banishes a target. */
	@Test
	void guardAndLifeBurst() throws Exception {
		assertEquals(1, count(2, EventGuard.class));
		assertEquals(2, count(2, EventCrush.class));
		assertEquals(1, count(2, EventTarget.class));
		assertEquals(1, count(2, EventBanish.class));
	}

	/** Action abilities (the LRIG's with a target, a SIGNI's), a spell, triggered abilities with targets. */
	@Test
	void abilitiesWithChoices() throws Exception {
		assertEquals(1, count(4, EventActivateAction.class));
		assertEquals(1, count(4, EventTarget.class));
		assertEquals(1, count(5, EventActivateAction.class));
		assertEquals(1, count(6, EventUseSpell.class));
		// the spell's, the life burst's and the LRIG's attack trigger's targets
		assertEquals(3, count(6, EventTarget.class));
	}

	/** End phase: seven cards in hand at the end of turn 5, one discarded down to the limit of six. */
	@Test
	void endPhaseDiscardsToTheHandLimit() throws Exception {
		assertEquals(1, count(5, EventDiscard.class));
		assertEquals(6, ClientStart.onFx(() -> own.getHand().getTotalCards()));
	}

	/** Damage and crush: each damage crushes one life cloth card (the host took 7, the guest 2). */
	@Test
	void eachDamageCrushesOneLifeCloth() throws Exception {
		assertEquals(7, count(2, EventCrush.class) + count(4, EventCrush.class) + count(6, EventCrush.class));
		assertEquals(7 - count(3, EventCrush.class) - count(5, EventCrush.class), ClientStart.onFx(() -> op.getLifeClothZone().getTotalCards()));
	}

	/** Grow legality: a grow cost is payable with as many red ener as it asks, not with one more. */
	@Test
	void growCostAgainstTheEner() throws Exception {
		int ener = ClientStart.onFx(() -> own.getEnerZone().getTotalCards());
		assertTrue(ClientStart.onFx(() -> enerCost(ener).canBePaid()));
		assertFalse(ClientStart.onFx(() -> enerCost(ener + 1).canBePaid()));
	}

	private static EnerCost enerCost(int red) {
		EnerCost cost = new EnerCost(Cost.color(CardConst.CardColor.RED, red));
		cost.setPayerRole(Game.GamePlayerRole.HOST);
		return cost;
	}

	private static int count(int turn, Class<? extends GameEvent> type) throws Exception {
		return ClientStart.onFx(() -> GameLog.getTurnRecordsCount(turn, type::isInstance));
	}
}
