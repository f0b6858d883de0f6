package open.batoru.data.ability.cost;

/**
 * An implementation of a {@link AbilityCost} that holds
 * multiple {@link AbilityCost} entries to be paid together.
 * It is split into separate entries of a cost list, inside an {@link AbilityORCost}.
 */
public final class AbilityANDCost extends AbilityCost{

    private final AbilityCost[] costs;

    public AbilityANDCost(AbilityCost... costs){
        super(1, 1, null, null);
        this.costs = costs;
    }

    @Override
    public boolean canBePaid(){
        // The payment logic lives in the entries returned by getCostsList.
        return false;
    }

    @Override
    protected void pay(){
    }

    /**
     * @return All costs to be paid together.
     */
    public AbilityCost[] getCostsList(){
        return costs;
    }

}
