/*
 * Keeps caches shared across a game: the active constant modifiers, the 3D cards whose card index
 * must be cleared in one batch, and one ener-cost description modifier per cost, registered on
 * that cost's source card. Description modifiers are attached to the source card when a cost is
 * first added and detached when it is removed, with the map keeping the pairing so removal finds
 * the same object. Private-card clearing is two-step: cards are marked first, then
 * processClearPrivateCardImageSets clears them all and empties the set. Handlers for forced
 * modifier updates are kept in a deprecated list.
 */
package open.batoru.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import open.batoru.catalog.description.EnerCostDescriptionModifier;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.cost.EnerCost;
import open.batoru.data.ability.modifiers.ConstantModifier;
import open.batoru.game._3d.Card3D;

public class GameData
{
	/**
	 * A list, so the same modifier can be added twice; remove drops only the first occurrence.
	 */
	private final List<ConstantModifier> cacheActiveModifiers = new ArrayList<>();
	/**
	 * A set, so marking the same card twice still clears its index only once.
	 */
	private final Set<Card3D> cachePrivateCardsToBeCleared = new HashSet<>();

	private final Map<AbilityCost, EnerCostDescriptionModifier> mapEnerCostCardDescriptionModifiers = new HashMap<>();

	private final List<ConstantAbility.ForcedModifierUpdateHandler> cacheForcedModifierUpdateHandlers = new ArrayList<>();

	public void addToActiveModifiersCache(ConstantModifier modifier)
	{
		cacheActiveModifiers.add(modifier);
	}

	public void removeFromActiveModifiersCache(ConstantModifier modifier)
	{
		cacheActiveModifiers.remove(modifier);
	}

	/**
	 * Gets the cached active modifiers.
	 *
	 * @return An immutable copy of the array.
	 */
	public List<ConstantModifier> getCachedActiveModifiersList()
	{
		// List.copyOf returns a snapshot that later adds or removes do not change; it throws if
		// the cache holds a null.
		return List.copyOf(cacheActiveModifiers);
	}

	/**
	 * Marks a private card to have its card index cleared when this data
	 * is processed by {@link #processClearPrivateCardImageSets()}.
	 *
	 * @param card3D The corresponding card data.
	 */
	public void addPrivateCardImageSetToClear(Card3D card3D)
	{
		cachePrivateCardsToBeCleared.add(card3D);
	}

	/**
	 * Removes the card from the list of private card indices to be cleared.
	 *
	 * @param card3D The corresponding card data.
	 */
	public void removePrivateCardImageSetToClear(Card3D card3D)
	{
		cachePrivateCardsToBeCleared.remove(card3D);
	}

	public boolean shouldClearPrivateCardImageSet(Card3D card3D)
	{
		return cachePrivateCardsToBeCleared.contains(card3D);
	}

	/**
	 * Clears all the marked private card index image-set associated with the card data.
	 */
	public void processClearPrivateCardImageSets()
	{
		// Every marked card has its index cleared, then the set is emptied so a second call does
		// nothing until new cards are marked.
		for(Card3D card3D : cachePrivateCardsToBeCleared)
			card3D.clearCardIndex();
		cachePrivateCardsToBeCleared.clear();
	}

	public void addEnerCostCardDescriptionModifier(EnerCost enerCost, boolean isNewlyAddedCost)
	{
		// computeIfAbsent keeps one modifier per cost; a second call with the same cost does
		// nothing, so the isNewlyAddedCost flag from the first call stays in effect.
		mapEnerCostCardDescriptionModifiers.computeIfAbsent(enerCost, (cost ->
		{
			EnerCostDescriptionModifier descMod = new EnerCostDescriptionModifier(cost.getSourceCardIndex(), enerCost, isNewlyAddedCost);
			cost.getSourceCardIndex().getIndexedInstance().addCardDescriptionModifier(descMod);

			return descMod;
		}));
	}

	public void removeEnerCostCardDescriptionModifier(EnerCost enerCost)
	{
		// Returning null from computeIfPresent removes the mapping after detaching the modifier
		// from the source card; an unknown cost is a no-op.
		mapEnerCostCardDescriptionModifiers.computeIfPresent(enerCost, ((cost, modifier) ->
		{
			enerCost.getSourceCardIndex().getIndexedInstance().removeCardDescriptionModifier(modifier);
			return null;
		}));
	}

	@Deprecated
	public void addForcedUpdateModifierHandler(ConstantAbility.ForcedModifierUpdateHandler handlerForcedUpdate)
	{
		cacheForcedModifierUpdateHandlers.add(handlerForcedUpdate);
	}

	@Deprecated
	public void removeForcedUpdateModifierHandler(ConstantAbility.ForcedModifierUpdateHandler handlerForcedUpdate)
	{
		cacheForcedModifierUpdateHandlers.remove(handlerForcedUpdate);
	}

	@Deprecated
	public boolean matchesForcedUpdateModifierHandlers(ConstantModifier modifier)
	{
		// True if any handler reports that the modifier must update; false when no handlers are
		// registered.
		return cacheForcedModifierUpdateHandlers.stream().anyMatch(handlerForcedUpdate -> handlerForcedUpdate.mustUpdate(modifier));
	}

	@Deprecated
	public void clearForcedUpdateModifierHandlers()
	{
		cacheForcedModifierUpdateHandlers.clear();
	}

	@Deprecated
	public int getForcedUpdateModifierHandlersCount()
	{
		return cacheForcedModifierUpdateHandlers.size();
	}
}
