/*
 * Default color-payment check: extra data slot 0 names the requested color, and the card may pay
 * it when that color is COLORLESS or the card's own color matches it.
 */
package open.batoru.core.gameplay.rulechecks.card;

import open.batoru.core.gameplay.rulechecks.CardRuleCheckData;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.RuleCheckData;
import open.batoru.core.gameplay.rulechecks.StateRuleCheck;
import open.batoru.data.CardConst;

public final class RuleCheckCanPayColor extends StateRuleCheck
{
    public RuleCheckCanPayColor()
    {
        super(data -> {
            if(getDataColor(data) != CardConst.CardColor.COLORLESS &&
                    !((CardRuleCheckData)data).getCardIndex().getIndexedInstance().getColor().matches(getDataColor(data)))
                return RuleCheck.RuleCheckState.BLOCK;
            return RuleCheck.RuleCheckState.OK;
        });
    }

    /**
     * Expects slot 0 to hold a CardColor; any other type makes the cast throw ClassCastException.
     */
    public static CardConst.CardColor getDataColor(final RuleCheckData data)
    {
        return (CardConst.CardColor)data.getGenericData(0);
    }
}
