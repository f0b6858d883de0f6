/*
 * Base for visual effects that are shown and hidden as game state changes. The static helpers bind
 * an effect's onAttached and onDetached to a chrono record's add and expiry, or to an ability's
 * enable and disable. For shared abilities, one effect is created per target card and kept in a
 * map, so disabling that card detaches the same instance.
 */
package open.batoru.game.gfx;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javafx.application.Platform;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.ChronoRecordScheduler;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.ConstantAbilityShared;

public abstract class GFX {
	public abstract void onAttached();
	public abstract void onDetached();
	
	public static void attachToChronoRecord(final ChronoRecordScheduler.ChronoRecord record, final GFX gfx) {
		// Chrono record events are moved to the JavaFX application thread through
		// Platform.runLater, while ability events call the effect directly.
		record.setOnChronoRecordAdded(() -> Platform.runLater(gfx::onAttached));
		record.setOnChronoRecordExpired(() -> Platform.runLater(gfx::onDetached));
	}
	
	public static void attachToAbility(final Ability ability, final GFX gfx) {
		ability.setOnAbilityEnabled(c -> gfx.onAttached());
		ability.setOnAbilityDisabled(c -> gfx.onDetached());
	}
	
	public static void attachToSharedAbility(final ConstantAbilityShared abilityShared, final Function<CardIndex, GFX> handlerGFX) {
		final Map<CardIndex, GFX> mapSharedGFX = new HashMap<>();
		
		abilityShared.setOnAbilityEnabled(targetCard -> {
			final GFX gfx = handlerGFX.apply(targetCard);
			gfx.onAttached();
			
			mapSharedGFX.putIfAbsent(targetCard, gfx);
		});
		
		// Returning null from computeIfPresent removes the entry, so a card is detached once and
		// then forgotten. Cards with no entry are ignored.
		abilityShared.setOnAbilityDisabled(targetCard -> mapSharedGFX.computeIfPresent(targetCard, (key, value) -> {
			value.onDetached();
			return null;
		}));
	}
}
