package open.batoru.core.gameplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import open.batoru.ClientStart;
import open.batoru.core.Game;
import open.batoru.data.CardConst;
import open.batoru.data.ability.AutoAbility;
import open.batoru.data.ability.events.EventBanish;
import open.batoru.data.ability.events.EventPowerChanged;
import open.batoru.data.ability.events.EventUseARTS;
import open.batoru.data.ability.events.EventUseSpell;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.game.PlayerField;
import open.batoru.ui.UI;

/**
 * Effect order and cut-in through the engine as a replay joins it: cut-in-reorder.replay is the
 * host's replay the game-server stand-in wrote of a game two clients played through it. Turn 3
 * the host's Kindle, Blaze attacks with Flame Buckler on the field, both "when your LRIG attacks"
 * abilities trigger at once and the host puts Blaze's first (SELA); turn 5 the host casts Quick
 * Kindling, the guest cuts in with Flare Burst and banishes the host's Flame Buckler before the
 * spell takes the guest's last SIGNI; the guest then surrenders.
 */
class CutInAndReorderTest {

	private static PlayerField own, op;

	@BeforeAll
	static void playReplay() throws Exception {
		ClientStart.playReplay("cut-in-reorder");
		// the last action of the replay: the spell's target, the host's choice
		assertTrue(ClientStart.waitFor(() -> ClientStart.lastProcessedOrder() >= 175
				&& Game.getCurrentGame().getGameRules().getEffectProcessor().isComplete(), 150));
		own = ClientStart.onFx(() -> UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField());
		op = ClientStart.onFx(() -> UI.getTabGame().getFieldScene().getGameField().getTopPlayerField());
	}

	/** Effect order: the two auto abilities resolved in the chosen order, the LRIG's before the SIGNI's. */
	@Test
	void reorderedTriggersResolveInTheChosenOrder() throws Exception {
		List<CardConst.CardType> order = ClientStart.onFx(() -> Game.getCurrentGame().getGameLog().exportTurnRecords(3).stream()
				.filter(event -> event instanceof EventPowerChanged && event.getSourceAbility() instanceof AutoAbility)
				.map(event -> sourceType(event)).toList());
		assertEquals(List.of(CardConst.CardType.LRIG, CardConst.CardType.SIGNI), order);
	}

	/** Cut-in: the guest's ARTS answers the spell and banishes first; the spell resolves after it. */
	@Test
	void cutInResponseResolvesBeforeTheSpell() throws Exception {
		List<GameEvent> turn = ClientStart.onFx(() -> List.copyOf(Game.getCurrentGame().getGameLog().exportTurnRecords(5)));
		int spell = indexOf(turn, EventUseSpell.class::isInstance), arts = indexOf(turn, EventUseARTS.class::isInstance);
		int banish = indexOf(turn, event -> event instanceof EventBanish && event.getSourceAbility() != null
				&& sourceType(event) == CardConst.CardType.ARTS);
		int spellPower = indexOf(turn, event -> event instanceof EventPowerChanged && event.getSourceAbility() != null
				&& sourceType(event) == CardConst.CardType.SPELL);
		assertTrue(spell >= 0 && spell < banish && banish < spellPower && arts >= 0 && arts < spellPower, turn.toString());
		assertEquals(0, ClientStart.onFx(() -> own.getSIGNICount(true)));
		assertEquals(0, ClientStart.onFx(() -> op.getSIGNICount(true)));
	}

	private static CardConst.CardType sourceType(GameEvent event) {
		return event.getSourceAbility().getSourceCardIndex().getCardReference().getType().getPrimaryValue();
	}

	private static int indexOf(List<GameEvent> events, Predicate<GameEvent> match) {
		for (int i = 0; i < events.size(); i++) {
			if (match.test(events.get(i))) {
				return i;
			}
		}
		return -1;
	}
}
