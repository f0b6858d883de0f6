package open.batoru.core.gameplay.rulechecks;

import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.DataTable;

/**
 * Gathers data from every registered handler. The default handler gives an empty table.
 */
public class DataTableRuleCheck<T> extends RuleCheck<DataTable<T>, PlayerRuleCheckData>
        implements PlayerRuleCheckRegistry.PlayerRuleCheck<DataTable<T>>
{
    public DataTableRuleCheck() {
        super((RuleCheckHandler<DataTable<T>, PlayerRuleCheckData>) data -> new DataTable<>());
    }

    /**
     * Returns a new table with the non-null entries of all handlers, in registration order.
     */
    @Override
    public DataTable<T> check(PlayerRuleCheckData data) {
        DataTable<T> result = new DataTable<>();
        for (int i = 0; i < getRuleChecksNum(); i++) {
            data.setSourceAbilityRC(getRuleCheckSourceAbility(i));
            DataTable<T> table = getRuleCheck(i).getResult(data);
            if (table != null) {
                table.stream().filter(entry -> entry != null).forEach(result::add);
            }
        }

        return result;
    }
}
