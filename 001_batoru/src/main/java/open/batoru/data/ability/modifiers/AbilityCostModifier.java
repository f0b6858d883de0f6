/*
 * Applies a cost modifier to the cost lists of each ability on the card that the sample handler
 * matches, and has it restore them on disable. The card's ability count is recorded at enable so
 * that shouldForceUpdate can ask for a re-run when that count changes.
 */
package open.batoru.data.ability.modifiers;

import java.util.HashMap;
import java.util.Map;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ability.Ability;

public class AbilityCostModifier extends ConstantModifier {

    private final SampleAbilityCostHandler handlerSample;

    private final CostModifier modifier;

    private final Map<CardIndex, Integer> cacheOldAbilitiesNum = new HashMap<>();

    public AbilityCostModifier(SampleAbilityCostHandler handlerSample, CostModifier modifier) {
        this.handlerSample = handlerSample;

        this.modifier = modifier;
    }

    @Override
    public boolean shouldForceUpdate(CardIndex cardIndex) {
        // A card not recorded counts as 0, so any card with abilities that was never enabled
        // reports a change.
        return cardIndex.getIndexedInstance().getAbilityList().size() !=
                cacheOldAbilitiesNum.getOrDefault(cardIndex, 0);
    }

    @Override
    void internalEnable(CardIndex cardIndex) {
        cacheOldAbilitiesNum.put(cardIndex, cardIndex.getIndexedInstance().getAbilityList().size());

        cardIndex.getIndexedInstance().getAbilityList().stream()
                .filter(handlerSample::matches)
                .forEach(ability -> modifier.modify(ability.getCostLists(), ability.getSourceCardIndex(), ability));
    }

    @Override
    void internalDisable(CardIndex cardIndex) {
        // Dropping the count means shouldForceUpdate reports a change for this card while it has
        // any abilities.
        cacheOldAbilitiesNum.remove(cardIndex);

        cardIndex.getIndexedInstance().getAbilityList().stream()
                .filter(handlerSample::matches)
                .forEach(ability -> modifier.restore(ability.getCostLists()));
    }

    @FunctionalInterface
    public interface SampleAbilityCostHandler {
        boolean matches(Ability ability);
    }

}
