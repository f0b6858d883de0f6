/*
 * Check data for one card: it stores the card being checked next to the source card, source
 * ability and extra values that RuleCheckData holds.
 */
package open.batoru.core.gameplay.rulechecks;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ability.Ability;

public class CardRuleCheckData extends RuleCheckData
{
    private final CardIndex cardIndex;

    public CardRuleCheckData(CardIndex cardIndex, CardIndex source, Ability sourceAbility, Object... data) {
        super(source, sourceAbility, data);

        this.cardIndex = cardIndex;
    }

    public CardIndex getCardIndex() {
        return cardIndex;
    }
}
