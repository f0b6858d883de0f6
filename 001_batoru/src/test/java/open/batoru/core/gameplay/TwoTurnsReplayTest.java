package open.batoru.core.gameplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import open.batoru.ClientStart;
import open.batoru.core.Game;
import open.batoru.core.gameplay.control.UtilCardPlayableControl;
import open.batoru.core.gameplay.phases.PhaseList;
import open.batoru.data.CardConst;
import open.batoru.data.ModifiableDouble;
import open.batoru.data.ModifiableVariable;
import open.batoru.data.ability.cost.CoinCost;
import open.batoru.data.ability.events.EventPhaseStart;
import open.batoru.game.PlayerField;
import open.batoru.ui.UI;

/**
 * Games through the engine as a replay joins it: two-turns.replay is the host's replay the
 * game-server stand-in wrote of a game two clients played through it (mulligan skipped; turn 1 the
 * guest charges, grows and places two SIGNI; turn 2 the host charges, grows, places a SIGNI,
 * banishes one in battle, attacks with the LRIG, the guest declines to guard and loses a life
 * cloth; the host surrenders; the surrender's GG line shares the order id of the last action,
 * so the replay does not play it).
 */
class TwoTurnsReplayTest {

	private static PlayerField own, op;

	@BeforeAll
	static void playReplay() throws Exception {
		ClientStart.playReplay("two-turns");
		// the last action of the replay: the crushed card into the ener zone
		assertTrue(ClientStart.waitFor(() -> ClientStart.lastProcessedOrder() == 61, 90));
		own = ClientStart.onFx(() -> UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField());
		op = ClientStart.onFx(() -> UI.getTabGame().getFieldScene().getGameField().getTopPlayerField());
	}

	/** LRIGs revealed and grown, hands dealt, life cloth set (7 each), the guest went first. */
	@Test
	void gameStart() throws Exception {
		assertEquals(Game.GamePlayerRole.HOST, ClientStart.onFx(() -> Game.getCurrentGame().getPlayerRole()));
		assertEquals(1, ClientStart.onFx(() -> own.getLRIGZone().getTopCard().getCardIndex().getIndexedInstance().getLevel().getValue()));
		assertEquals(1, ClientStart.onFx(() -> op.getLRIGZone().getTopCard().getCardIndex().getIndexedInstance().getLevel().getValue()));
		assertEquals(7, ClientStart.onFx(() -> own.getLifeClothZone().getTotalCards()));
		// 5 dealt, 2 drawn, 1 charged, 1 placed
		assertEquals(5, ClientStart.onFx(() -> own.getHand().getTotalCards()));
		// the game screen's light text stands on the field's opaque, dark background
		Color field = ClientStart.onFx(() -> ((Region) UI.getTabGame().getFieldSceneOverlay().getRootNode().getParent())
				.getBackground().getImages().get(0).getImage().getPixelReader().getColor(0, 0));
		assertTrue(field.getOpacity() == 1 && field.getBrightness() < 0.2, field.toString());
	}

	/** Charge, grow paid with ener, SIGNI battle (the guest's SIGNI banished to its ener), LRIG attack crushing a life cloth card. */
	@Test
	void aTurn() throws Exception {
		assertEquals(1, ClientStart.onFx(() -> own.getSIGNICount(true)));
		assertEquals(1, ClientStart.onFx(() -> op.getSIGNICount(true)));
		assertEquals(6, ClientStart.onFx(() -> op.getLifeClothZone().getTotalCards()));
		// each charged card paid the grow (to the trash); the guest's ener holds the banished SIGNI and the crushed card without a burst
		assertEquals(0, ClientStart.onFx(() -> own.getEnerZone().getTotalCards()));
		assertEquals(2, ClientStart.onFx(() -> op.getEnerZone().getTotalCards()));
	}

	/** Coin cost: payable with as many coins as it asks for, not with fewer. */
	@Test
	void coinCostPayableOrNot() throws Exception {
		CoinCost cost = new CoinCost(2);
		cost.setPayerRole(Game.GamePlayerRole.HOST);
		assertFalse(ClientStart.onFx(() -> own.getData().setCoins(1) >= 0 && cost.canBePaid()));
		assertTrue(ClientStart.onFx(() -> own.getData().setCoins(2) >= 0 && cost.canBePaid()));
	}

	/** SIGNI placement: no SIGNI above the LRIG's level (1 here), and none past its limit (2 here, then lowered by 2). */
	@Test
	void signiLevelAndLimitAgainstTheLRIG() throws Exception {
		assertEquals(UtilCardPlayableControl.PlayableResult.LRIG_EXCEED_LEVEL, ClientStart.onFx(() -> playable(3)));
		assertEquals(UtilCardPlayableControl.PlayableResult.OK, ClientStart.onFx(() -> playable(1)));
		ModifiableDouble limit = ClientStart.onFx(() -> own.getLRIGZone().getTopCard().getCardIndex().getIndexedInstance().getLimit());
		ModifiableVariable.ModifiableValueReference<Double> lowered = ClientStart.onFx(() -> limit.addValue(-2.0));
		try {
			assertEquals(UtilCardPlayableControl.PlayableResult.LRIG_EXCEED_LIMIT, ClientStart.onFx(() -> playable(1)));
		} finally {
			ClientStart.onFx(() -> { limit.removeValue(lowered); return null; });
		}
	}

	/** Phase order: up, draw, ener, grow, main, attack (pre, defence, SIGNI, LRIG), end, then up again. */
	@Test
	void phaseOrderWrapsAfterTheEnd() {
		PhaseList phases = new PhaseList();
		List<GameConst.GamePhase> order = new ArrayList<>();
		for (int i = 0; i <= phases.getLastPhaseIndex() + 1; i++) {
			order.add(phases.getCurrentPhase().getId());
			phases.advancePhaseId();
		}
		assertEquals(List.of(GameConst.GamePhase.UP, GameConst.GamePhase.DRAW, GameConst.GamePhase.ENER, GameConst.GamePhase.GROW, GameConst.GamePhase.MAIN,
				GameConst.GamePhase.ATTACK_PRE, GameConst.GamePhase.ATTACK_DEF, GameConst.GamePhase.ATTACK_SIGNI, GameConst.GamePhase.ATTACK_LRIG,
				GameConst.GamePhase.END, GameConst.GamePhase.UP), order);
	}

	/** Phase skips: the first turn goes from the main phase to the end phase; the second turn attacks. */
	@Test
	void firstTurnSkipsTheAttack() throws Exception {
		assertEquals(0, phaseStarts(1, GameConst.GamePhase.ATTACK_PRE));
		assertEquals(1, phaseStarts(1, GameConst.GamePhase.END));
		assertEquals(1, phaseStarts(2, GameConst.GamePhase.ATTACK_PRE));
	}

	private static int phaseStarts(int turn, GameConst.GamePhase phase) throws Exception {
		return ClientStart.onFx(() -> GameLog.getTurnRecordsCount(turn, event -> event instanceof EventPhaseStart start && start.getPhase() == phase));
	}

	/** A SIGNI of the given level from the own hand, checked as if played. */
	private static UtilCardPlayableControl.PlayableResult playable(int level) {
		return own.getHand().getZoneCardList().stream()
				.map(card3D -> card3D.getCardIndex())
				.filter(index -> index.getIndexedInstance() != null
						&& index.getCardReference().getType().getPrimaryValue() == CardConst.CardType.SIGNI
						&& index.getIndexedInstance().getLevel().getValue() == level)
				.findFirst().map(index -> UtilCardPlayableControl.isPlayable(Game.GamePlayerRole.HOST, index, null)).orElseThrow();
	}
}
