package open.batoru.data.ability.cost;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.CardIndexSnapshot;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.actions.ActionEmpty;
import open.batoru.core.gameplay.actions.ActionPayCost;
import open.batoru.core.gameplay.pickers.ConditionHandler;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.DataTable;
import open.batoru.data.ModifiableInteger;
import open.batoru.data.ModifiableVariable;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.AbilityCostList;

/**
 * Base implementation of an ability cost.
 */
public abstract class AbilityCost{

    /**
     * Container interface for the ability cost payment result data.
     */
    public static interface Payable{}

    /**
     * A default {@link Payable}.
     */
    public static class EmptyPayable implements Payable{
    }

    private boolean isFailed, isEffect, isSelfCost;
    private Ability sourceAbility;
    private CardIndex sourceCardIndex;
    private AbilityCostList sourceCostList;
    /**
     * Null means no value was set, which is different from false.
     */
    private Boolean forcedMandatoryState, canBePaidPrivately;
    private Game.GamePlayerRole rolePayer;

    /**The Buffer generated to store all data copied from the source 'payment'.*/
    private final DataTable<AbilityCost.Payable> dataPaid;
    private final TargetFilter filter;
    private final ConditionHandler<CardIndex> condition;
    private final ModifiableInteger countMin, countMax;
    private AbilityConst.ChoiceLogic choiceLogic = AbilityConst.ChoiceLogic.DEFAULT;
    /**
     * Static, so one callback action is shared by every cost. The last one set is attached to
     * every action added afterwards.
     */
    private static ActionPayCost callbackAction;

    {
        // Runs before every constructor body, so each chained constructor already has an empty
        // table.
        dataPaid = new DataTable<>();
    }

    /**
     * Creates a new AbilityCost.
     * @param countMin The minimum cost count for this cost.
     * @param countMax The maximum cost count for this cost.
     * @param filter An optional target filter. Can be null.
     * @param condition An optional card index condition handler. Can be null.
     */
    public AbilityCost(int countMin, int countMax, TargetFilter filter, ConditionHandler<CardIndex> condition){
        this.countMin = new ModifiableInteger(countMin);
        this.countMax = new ModifiableInteger(countMax);
        this.filter = (filter != null) ? filter.own() : null;
        this.condition = condition;
    }

    /**
     * Creates a new AbilityCost.
     * @param externalDynamicValue The external value that provides the dynamic cost to pay.
     * @param filter An optional target filter. Can be null.
     */
    public AbilityCost(ModifiableVariable.ExternalValue<Integer> externalDynamicValue, TargetFilter filter){
        // Both bounds start at a base of 0, and each gets the same external value added.
        this(0, 0, filter, null);
        countMin.addExternalValue(externalDynamicValue);
        countMax.addExternalValue(externalDynamicValue);
    }

    /**
     * Creates a default AbilityCost to be applied to itself.
     */
    public AbilityCost(){
        this(1, 1, null, null);
        // The default cost is a single payment taken from its own source card.
        isSelfCost = true;
    }

    /**
     * Sets the choice logic of this cost.
     * @param choiceLogic Value of {@linkplain AbilityConst.ChoiceLogic}.
     */
    public final void setChoiceLogic(AbilityConst.ChoiceLogic choiceLogic){
        this.choiceLogic = choiceLogic;
    }

    /**
     * @return Value of {@linkplain AbilityConst.ChoiceLogic}.
     */
    public final AbilityConst.ChoiceLogic getChoiceLogic(){
        return choiceLogic;
    }

    public static void setCallbackAction(ActionPayCost action){
        callbackAction = action;
        Log.printMessage(">>>CB: SET!!! "+callbackAction);
    }

    public static ActionPayCost getCallbackAction(){
        return callbackAction;
    }

    /**
     * Adds a new {@link GameAction} to the action queue.
     * This should be called from a {@link #pay()} implementation.
     * Does nothing if this cost has already failed.
     * This also links several internal data to the action:
     * <li>The source Ability.
     * <li>The source {@linkplain CardIndex}.
     * <li>The source {@linkplain AbilityCost}.
     * <p>The action is treated as a mid-effect action and gets the current callback action.
     * <p>If the action is not successful, this cost is marked as failed, meaning
     * it is not considered 'paid' even if any data is set for it.
     * @param action The action.
     */
    protected final void addAction(GameAction<?> action){
        // After one failure, further actions in the same payment are dropped. internalPay resets
        // the flag at the start of each payment.
        if (isFailed) return;
        action.setSourceAbility(sourceAbility);
        action.setSourceCardIndex(getSourceCardIndex());
        action.setSourceCost(this);
        action.treatAsMidEffAction();
        action.setCallbackAction(callbackAction);
        Game.getCurrentGame().getActionQueue().addAction(action);
        // A blocked action that carries an override result runs that override against the shared
        // callback action.
        if (action.isBlocked() && action.getSourceOverrideResult() != null)
            action.getSourceOverrideResult().execThreadedActionOverride(callbackAction);
        // A single unsuccessful action makes the whole cost unpaid, whatever data was stored.
        if (!action.isSuccessful())
            isFailed = true;
    }

    /**
     * When called, this cost will be treated as an internal effect
     * that contains parts of the ability effect rather than a real cost.
     */
    public void treatAsEffect(){
        isEffect = true;
    }

    /**
     * Sets a forced mandatory state for this cost.
     * If null, no state is forced.
     * @param state The state.
     */
    public void setForcedMandatoryState(Boolean state){
        forcedMandatoryState = state;
    }

    public boolean isEffect(){
        return isEffect;
    }

    public boolean checkForcedMandatoryState(boolean state){
        // A null forced state matches neither true nor false.
        return (forcedMandatoryState != null && forcedMandatoryState == state);
    }

    /**@return If this cost is applied to its own source card.*/
    public boolean isSelfCost(){
        return isSelfCost;
    }

    //SOURCE ABILITY
    /**
     * Sets the source Ability.
     * @param ability The ability.
     */
    public void setSourceAbility(Ability ability){
        sourceAbility = ability;
        if (filter != null)
            filter.setSourceAbility(ability);
    }

    /**
     * @return The source Ability.*/
    public Ability getSourceAbility(){
        return sourceAbility;
    }

    /**
     * Sets the source {@link CardIndex}.
     * @param cardIndex the CardIndex.
     */
    public void setSourceCardIndex(CardIndex cardIndex){
        sourceCardIndex = cardIndex;
        // A null card index is stored, but it is not passed on to the filter.
        if (cardIndex != null && filter != null)
            filter.setSourceCardIndex(cardIndex);
    }

    /**
     * If the source Ability exists, its source card is returned
     * instead of the value set in this cost.
     * @return The source {@link CardIndex}.*/
    public CardIndex getSourceCardIndex(){
        // A set source ability takes precedence over setSourceCardIndex.
        return (sourceAbility != null) ? sourceAbility.getSourceCardIndex() : sourceCardIndex;
    }

    /**
     * Set the Player who will pay the cost.
     * @param rolePlayer The player. Can be null, meaning the current owner of the card will pay the cost.
     */
    public void setPayerRole(Game.GamePlayerRole rolePlayer){
        this.rolePayer = rolePlayer;
        if (filter != null)
            filter.setTargetRole(rolePlayer);
    }

    /**@return The Player who will pay the cost, or the owner of the source card, if this was not set.*/
    public Game.GamePlayerRole getPayerRole(){
        // When no payer was set, a source card must be available to read the owner from.
        return (rolePayer == null) ? getSourceCardIndex().getIndexedInstance().getCurrentOwner() : rolePayer;
    }

    /**
     * Sets the parent {@link AbilityCostList}.
     * @param costList The list.
     */
    public void setSourceCostList(AbilityCostList costList){
        sourceCostList = costList;
    }

    /**@return The parent {@link AbilityCostList}.*/
    public AbilityCostList getSourceCostList(){
        return sourceCostList;
    }

    /**@return The minimum amount of 'times' this cost needs to be payed.*/
    public ModifiableInteger getModifiableCostMinCount(){
        return countMin;
    }

    /**@return The maximum amount of 'times' this cost can be payed.*/
    public ModifiableInteger getModifiableCostMaxCount(){
        return countMax;
    }

    /**@return The minimum amount of 'times' this cost needs to be payed.*/
    public int getCostMinCount(){
        return countMin.getValue();
    }

    /**@return The maximum amount of 'times' this cost can be payed.*/
    public int getCostMaxCount(){
        return countMax.getValue();
    }

    /**@return The {@link AbilityCost.Payable} data result generated when this cost is paid.*/
    public final DataTable<AbilityCost.Payable> getPaidCostData(){
        return dataPaid;
    }

    /**@return If this cost has dynamic cost values (instead of a fixed min and max flag)*/
    public final boolean hasDynamicCost(){
        // Only the minimum is checked, since the dynamic constructor adds the external value to
        // both bounds.
        return countMin.hasExternalValue();
    }

    /**
     * Pay this cost.
     */
    public final void internalPay(){
        // Clears the failure from any earlier payment so the cost can be paid again.
        isFailed = false;
        if (hasDynamicCost()){
            // A dynamic cost whose bounds are both 0 skips pay(). It still records an EmptyPayable
            // and queues an empty action, so it counts as paid unless that action fails.
            if (getCostMinCount() > 0 || getCostMaxCount() > 0)
                pay();
            else{ //In case the count is zero, add the paid data manually instead of paying
                addPaidData(new EmptyPayable());
                //Still add an action item for this cost, holding the source card
                final ActionEmpty<CardIndex> actionEmpty = new ActionEmpty<>();
                actionEmpty.getDataTable().add(getSourceCardIndex());
                addAction(actionEmpty);
            }
        }else pay();
        // Only this cost's table is cleared. Entries already copied into the parent list's table
        // by addPaidData remain there.
        if (!isPaid())
            dataPaid.clear(); //Make sure no data persists if this wasn't paid
        // The parent list is notified whether or not the cost was paid.
        if (sourceCostList != null)
            sourceCostList.markCostAsCompleted(this);
    }

    /**
     * Verify if this {@linkplain AbilityCost} can be paid.
     * @return If this cost can be paid.
     */
    public abstract boolean canBePaid();

    /**
     * Pay this cost.
     */
    protected abstract void pay();

    /**
     * @return If this {@linkplain AbilityCost} can be paid, as set by {@link #setCanBePaidPrivately(Boolean)}. May be null.
     */
    public final Boolean getCanBePaidPrivately(){
        return canBePaidPrivately;
    }

    /**
     * Sets the 'canBePaidPrivately' state.
     * @param set The state.
     */
    public final void setCanBePaidPrivately(Boolean set){
        canBePaidPrivately = set;
    }

    /**
     * @return If this {@linkplain AbilityCost} is visually significant.
     */
    public boolean isVisuallySignificant(){
        // A self cost is shown only when its count is dynamic.
        return !isSelfCost() || hasDynamicCost();
    }

    /**
     * @return If this was paid.
     * @see #internalPay()
     */
    public final boolean isPaid(){
        // Paid means three things hold: the cost has not failed, the table is not empty, and get()
        // on the table does not return null.
        return !isFailed && !dataPaid.isEmpty() && dataPaid.get() != null;
    }

    /**
     * @return The TargetFilter.
     */
    public final TargetFilter getFilter(){
        return filter;
    }

    /**
     * @return The CardIndex condition.
     */
    public final ConditionHandler<CardIndex> getCondition(){
        return condition;
    }

    /**
     * @return The default targeting hint type associated with this cost type. Used to visually hint specific characteristics of this cost type.
     */
    public TargetFilter.TargetHint getDefaultTargetHintType(){
        return TargetFilter.TargetHint.GENERIC;
    }

    /**
     * Use this to set a {@link CardIndex} in the buffer.
     * @param cardIndex The {@link CardIndex}.
     */
    public void addPaidCardIndexData(CardIndex cardIndex){
        // A null card index is stored as null instead of as a snapshot.
        addPaidData((cardIndex != null) ? new CardIndexSnapshot(cardIndex) : null);
    }

    /**
     * Use this to set a {@link AbilityCost.Payable} in the buffer.
     * @param payable The data.
     */
    public void addPaidData(Payable payable){
        // Each entry is also added to the parent list's table, so that table collects data from
        // all of the list's costs.
        dataPaid.add(payable);
        if (sourceCostList != null)
            sourceCostList.getPaidCostData().add(payable);
    }

}
