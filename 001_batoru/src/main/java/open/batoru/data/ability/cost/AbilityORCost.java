package open.batoru.data.ability.cost;

/**
 * An implementation of a {@link AbilityCost} that holds
 * multiple alternative {@link AbilityCost} entries.
 */
public final class AbilityORCost extends AbilityCost{

    /**
     * A {@code null} cost entry.
     */
    public static final AbilityCost REPLACE_DEFAULT = null;

    /**
     * Contains all possible costs defined.
     */
    private final AbilityCost[] costs;

    /**
     * Creates a new {@link AbilityORCost}.
     * Note that {@link AbilityCost#getCostMinCount()} and {@link AbilityCost#getCostMaxCount()}
     * are always set to 1.
     * @param costs The costs.
     */
    public AbilityORCost(AbilityCost... costs){
        // The wrapper's own counts are fixed at 1, whatever the alternatives require.
        super(1, 1, null, null);
        // Entries may be REPLACE_DEFAULT, which is null.
        this.costs = costs;
    }

    @Override
    public boolean canBePaid(){
        // The wrapper itself never reports as payable, and its pay() does nothing. The payment
        // logic lives in the alternatives returned by getCostsList.
        return false;
    }

    @Override
    protected void pay(){
    }

    /**
     * @return All possible costs defined.
     */
    public AbilityCost[] getCostsList(){
        return costs;
    }

}
