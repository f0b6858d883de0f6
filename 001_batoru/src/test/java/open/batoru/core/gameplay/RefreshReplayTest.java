package open.batoru.core.gameplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import open.batoru.ClientStart;
import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.gameplay.rulechecks.SIGNIZoneRuleCheck;
import open.batoru.core.gameplay.rulechecks.SIGNIZoneRuleCheck.SIGNIZonePositionGroup;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry.PlayerRuleCheckType;
import open.batoru.data.ability.events.EventRefresh;
import open.batoru.game.PlayerField;
import open.batoru.ui.UI;

/**
 * A deck running out, through the engine as a replay joins it: refresh.replay is the host's replay
 * the game-server stand-in wrote of a game two clients played through it with passes only (no
 * charges, grows or attacks; each end phase discards down to the hand limit). The host went first;
 * turn 28 the guest's draw empties its deck and its 25 trash cards become its deck, a life cloth
 * card trashed; turn 29 the host's last card is drawn and its 26 trash cards refresh the same way;
 * turn 30 the guest draws 2 from its refreshed deck; then the host surrenders.
 */
class RefreshReplayTest {

	private static PlayerField own, op;

	@BeforeAll
	static void playReplay() throws Exception {
		ClientStart.playReplay("refresh");
		// the guest's turn 30 draw
		assertTrue(ClientStart.waitFor(() -> ClientStart.lastProcessedOrder() >= 697, 240));
		own = ClientStart.onFx(() -> UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField());
		op = ClientStart.onFx(() -> UI.getTabGame().getFieldScene().getGameField().getTopPlayerField());
	}

	/** An empty deck with cards in the trash refreshes (the guest's in turn 28, the host's in turn 29), each trashing a life cloth card. */
	@Test
	void refreshWhenTheDeckRunsOut() throws Exception {
		assertEquals(1, ClientStart.onFx(() -> GameLog.getTurnRecordsCount(28, EventRefresh.class::isInstance)));
		assertEquals(1, ClientStart.onFx(() -> GameLog.getTurnRecordsCount(29, EventRefresh.class::isInstance)));
		assertEquals(6, ClientStart.onFx(() -> own.getLifeClothZone().getTotalCards()));
		assertEquals(6, ClientStart.onFx(() -> op.getLifeClothZone().getTotalCards()));
		// the host's 26 trash cards are its deck; its trash: the life cloth card and the turn 29 discard
		assertEquals(26, ClientStart.onFx(() -> own.getDeckZone(Deck.DeckType.MAIN).getTotalCards()));
		assertEquals(2, ClientStart.onFx(() -> own.getTrashZone(Deck.DeckType.MAIN).getTotalCards()));
		// the guest's 25, less the 2 drawn in turn 30; its trash: the life cloth card and the 2 turn 28 discards
		assertEquals(23, ClientStart.onFx(() -> op.getDeckZone(Deck.DeckType.MAIN).getTotalCards()));
		assertEquals(3, ClientStart.onFx(() -> op.getTrashZone(Deck.DeckType.MAIN).getTotalCards()));
	}

	/** On a field with no SIGNI (passes only), two added checks that deny nothing leave every SIGNI zone open. */
	@Test
	void addedChecksThatDenyNothingLeaveTheZonesOpen() throws Exception {
		assertTrue(ClientStart.onFx(() -> {
			SIGNIZoneRuleCheck ruleCheck = (SIGNIZoneRuleCheck) Game.getCurrentGame().getGameRules()
					.getPlayerRuleChecks(Game.GamePlayerRole.HOST).getRuleCheck(PlayerRuleCheckType.CAN_PLACE_SIGNI_ON_ZONE);
			ruleCheck.addRuleCheck(_ -> new SIGNIZonePositionGroup(SIGNIZonePositionGroup.SIGNIZonePositionState.IGNORE), null);
			ruleCheck.addRuleCheck(_ -> new SIGNIZonePositionGroup(SIGNIZonePositionGroup.SIGNIZonePositionState.IGNORE), null);
			return Arrays.stream(GameConst.SIGNIZonePosition.values())
					.allMatch(zone -> SIGNIZoneRuleCheck.matchesResult(ruleCheck, Game.GamePlayerRole.HOST, zone));
		}));
	}
}
