/*
 * Integer rule check whose default yields a new ModifiableInteger of 1, with a CardUnderType
 * expected in extra data slot 0.
 */
package open.batoru.core.gameplay.rulechecks.card;

import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.CardRuleCheckData;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.RuleCheckData;
import open.batoru.data.ModifiableInteger;

public final class RuleCheckNumMaxAttachments extends RuleCheck<ModifiableInteger, CardRuleCheckData>
        implements CardRuleCheckRegistry.CardRuleCheck<ModifiableInteger>
{
    public RuleCheckNumMaxAttachments()
    {
        super(data -> new ModifiableInteger(1));
    }

    @Override
    public ModifiableInteger check(final CardRuleCheckData data)
    {
        // Scans from the highest index down to 1 and returns the first value other than -1, so -1
        // means no answer; e.g. indices 1 and 2 answering 3 and -1 give 3, and all -1 falls back
        // to the default 1.
        for(int i = getRuleChecksNum() - 1; i >= 1; i--)
        {
            final ModifiableInteger result = getRuleCheck(i).getResult(data);
            if(result.getValue() != -1)
                return result;
        }
        return getDefault().getResult(data);
    }

    public static GameConst.CardUnderType getDataUnderType(final RuleCheckData data)
    {
        return (GameConst.CardUnderType)data.getGenericData(0);
    }
}
