/*
 * Resolves a player-level value: the newest handler that gives a non-null result wins, and the
 * value passed to the constructor is the fallback.
 */
package open.batoru.core.gameplay.rulechecks;

import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;

public class OverridableValueRuleCheck<T> extends RuleCheck<T, PlayerRuleCheckData>
        implements PlayerRuleCheckRegistry.PlayerRuleCheck<T>
{
    public OverridableValueRuleCheck(T defaultValue) {
        super((RuleCheckHandler<T, PlayerRuleCheckData>) data -> defaultValue);
    }

    @Override
    public T check(PlayerRuleCheckData data) {
        // The loop also reaches index 0, the default handler, so the final return runs only when
        // every handler, the default included, yields null.
        for (int i = getRuleChecksNum() - 1; i >= 0; i--) {
            T result = getRuleCheck(i).getResult(data);
            if (result != null) {
                return result;
            }
        }

        return getDefault().getResult(data);
    }
}
