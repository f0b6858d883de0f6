/*
 * Changes the costs of a card's abilities while the modifier is enabled, and undoes those changes
 * on disable. A handler supplies a sample cost, and the sample's exact class selects which
 * existing costs are touched. In INCREASE, REDUCE and SET modes, modify adjusts each matching cost
 * through a modifiable value, and INCREASE inserts copies when nothing matches. In ALTERNATIVE
 * mode it appends a whole new cost list instead. Each change is recorded in caches of value
 * references, inserted costs and added lists, which restore walks to reverse exactly what was
 * done.
 */
package open.batoru.data.ability.modifiers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ModifiableString;
import open.batoru.data.ModifiableVariable.ModifiableValueReference;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityConditionWithSource;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.cost.AbilityORCost;
import open.batoru.data.ability.cost.EnerCost;

public class CostModifier extends ConstantModifier {
    
    /**
     * INCREASE and REDUCE add or subtract the sample amount on matching costs, SET replaces their
     * base value, and ALTERNATIVE leaves existing costs alone and appends a separate list built
     * from the sample.
     */
    public enum ModifierMode {
        INCREASE, REDUCE, SET, ALTERNATIVE;
    }
    
    /**
     * getCost ignores the card index and forwards to handle, so a no-argument lambda fits here.
     */
    @FunctionalInterface
    public interface SampleCostHandlerNoSource extends SampleCostHandler {
        AbilityCost handle();

        @Override
        default AbilityCost getCost(CardIndex sourceCardIndex) {
            return this.handle();
        }
    }

    /**
     * getCost passes the card index on to handle, so the sample can be built for the card being
     * modified.
     */
    @FunctionalInterface
    public interface SampleCostHandlerWithSource extends SampleCostHandler {
        AbilityCost handle(CardIndex sourceCardIndex);

        @Override
        default AbilityCost getCost(CardIndex sourceCardIndex) {
            return this.handle(sourceCardIndex);
        }
    }
    
    private interface SampleCostHandler {
        
        public default AbilityCost getCost(CardIndex sourceCardIndex) {
            return null;
        }
    }
    
    private final SampleCostHandler    handlerSample;
    /**
     * Filled on first use by getCostSample and then kept, so later calls with another card index
     * still get this first sample.
     */
    private       AbilityCost          costSample;
    private final ModifierMode         mode;
    
    //Caches
    private final Map<CardIndex,Integer>                     cacheOldCostListsNum         = new HashMap<>();
    /**
     * Keyed by cost, so restoreCost can remove exactly the change this modifier made to that
     * EnerCost string.
     */
    private final Map<AbilityCost,ModifiableValueReference<String>>  mapStringValueReferences     = new HashMap<>();
    private final Map<AbilityCost,ModifiableValueReference<Integer>> mapIntegerValueReferences    = new HashMap<>();
    /**
     * Costs this modifier inserted; modify skips them so INCREASE never adjusts its own copies,
     * and restoreCost deletes them instead of undoing a value.
     */
    private final List<AbilityCost>                          cacheNewlyAddedCosts         = new ArrayList<>();
    private final List<AbilityCost>                          cacheModifiedCosts           = new ArrayList<>();
    private final List<AbilityCostList>                      cacheNewlyAddedCostLists     = new ArrayList<>();
    
    public CostModifier(SampleCostHandlerNoSource handlerSample, ModifierMode mode) {
        this(AbilityConditionWithSource.ALWAYS_TRUE, handlerSample, mode);
    }
    
    public CostModifier(AbilityConditionWithSource condition, SampleCostHandlerNoSource handlerSample, ModifierMode mode) {
        super(condition);
        this.handlerSample = handlerSample;
        this.mode          = mode;
    }
    
    public CostModifier(SampleCostHandlerWithSource handlerSample, ModifierMode mode) {
        this(AbilityConditionWithSource.ALWAYS_TRUE, handlerSample, mode);
    }
    
    public CostModifier(AbilityConditionWithSource condition, SampleCostHandlerWithSource handlerSample, ModifierMode mode) {
        super(condition);
        this.handlerSample = handlerSample;
        this.mode          = mode;
    }
    
    /**
     * A null handler result is not cached, so the handler is asked again on the next call.
     */
    private AbilityCost getCostSample(CardIndex sourceCardIndex) {
        if (this.costSample == null)
            this.costSample = handlerSample.getCost(sourceCardIndex);
        return this.costSample;
    }
    
    /**
     * Compares the current number of cost lists with the count stored by internalEnable; a card
     * with no stored count compares against 0. Example: enable saw 2 lists, another effect adds a
     * third, and 3 != 2 forces a refresh.
     */
    @Override
    public boolean shouldForceUpdate(CardIndex cardIndex) {
        //Detect cost list count changes
        return cardIndex.getIndexedInstance().getCost().size() !=
               cacheOldCostListsNum.getOrDefault(cardIndex, 0);
    }
    
    @Override
    void internalEnable(CardIndex cardIndex) {
        // The source ability is null here, so alternative lists and inserted costs get none, which
        // also keeps shouldModifyCardDescription false for inserted costs.
        this.modify(cardIndex.getIndexedInstance().getCost(), cardIndex, null);
        // Recorded after modifying, so an alternative cost list added here is counted.
        cacheOldCostListsNum.put(cardIndex, cardIndex.getIndexedInstance().getCost().size());
    }
    
    @Override
    void internalDisable(CardIndex cardIndex) {
        cacheOldCostListsNum.remove(cardIndex);
        this.restore(cardIndex.getIndexedInstance().getCost());
    }
    
    /**
     * Only costs of exactly the sample's class match, not subclasses. found tracks whether any
     * matched, so INCREASE falls back to inserting a new cost into every list when none did, while
     * REDUCE and SET with no match change nothing.
     */
    public void modify(List<AbilityCostList> dataCostLists, CardIndex sourceCardIndex, Ability sourceAbility) {
        if (this.mode != ModifierMode.ALTERNATIVE) {
            boolean found = false;
            for (AbilityCostList costList : dataCostLists)
                for (AbilityCost cost : costList.getDataArray())
            if (cost.getClass().equals(this.getCostSample(sourceCardIndex).getClass()) && !this.cacheNewlyAddedCosts.contains(cost)) {
                found = true;
                this.modifyExistingCost(cost);
            }
            
            if (!found && this.mode == ModifierMode.INCREASE)
                this.addNewCost(dataCostLists, sourceCardIndex, sourceAbility);
        } else {
            this.addAlternativeCost(dataCostLists, sourceCardIndex, sourceAbility);
        }
    }
    
    /**
     * The sample is fetched with this cost's own card index. The reference returned by the
     * modifiable value is stored per cost so restoreCost can take back that one change.
     */
    private void modifyExistingCost(AbilityCost cost) {
        if (cost instanceof EnerCost) {
            final EnerCost enerCost = (EnerCost)cost;
            final String sampleCostString = ((EnerCost)this.getCostSample(cost.getSourceCardIndex())).getCostString().getValue();
            
            //Define the operation
            final ModifiableValueReference<String> reference = switch (this.mode) {
                case INCREASE -> enerCost.getCostString().addValue(sampleCostString);
                case REDUCE -> enerCost.getCostString().addValue(ModifiableString.toRemove(sampleCostString));
                case SET -> enerCost.getCostString().setBaseValue(sampleCostString);
                default -> new ModifiableValueReference<>(enerCost.getCostString().getValue());
            };
            
            mapStringValueReferences.put(enerCost, reference);
            
            //Add a description modifier if needed
            if (this.shouldModifyCardDescription(enerCost))
                Game.getCurrentGame().getGameData()
                .addEnerCostCardDescriptionModifier(enerCost, false);
        } else {
            final int sampleCostInteger = this.getCostSample(cost.getSourceCardIndex()).getCostMinCount();
            
            final ModifiableValueReference<Integer> reference = switch (this.mode) {
                case INCREASE -> cost.getModifiableCostMinCount().addValue(sampleCostInteger);
                // REDUCE adds the negated count: a sample min count of 2 is added as -2.
                case REDUCE -> cost.getModifiableCostMinCount().addValue(-sampleCostInteger);
                case SET -> cost.getModifiableCostMinCount().setBaseValue(sampleCostInteger);
                default -> new ModifiableValueReference<>(cost.getCostMinCount());
            };
            
            mapIntegerValueReferences.put(cost, reference);
        }
        
        cacheModifiedCosts.add(cost);
    }
    
    /**
     * Asks the handler anew for each list instead of reusing costSample, and skips a list when the
     * result is null. Each inserted cost gets its source ability, card and owning list set before
     * it is added.
     */
    private void addNewCost(List<AbilityCostList> dataCostLists, CardIndex sourceCardIndex, Ability sourceAbility) {
        for (AbilityCostList costList : dataCostLists) {
            final AbilityCost newCost = handlerSample.getCost(sourceCardIndex);
            if (newCost == null) continue;
            
            //Set remaining source values
            newCost.setSourceAbility(sourceAbility);
            newCost.setSourceCardIndex(sourceCardIndex);
            
            //Set the new cost into the list
            newCost.setSourceCostList(costList);
            costList.getDataArray().add(newCost);
            cacheNewlyAddedCosts.add(newCost);
            
            //Add a new description modifier if needed
            if (newCost instanceof EnerCost) {
                 final EnerCost enerCost = (EnerCost)newCost;
                 
                 if (this.shouldModifyCardDescription(enerCost))
                     Game.getCurrentGame().getGameData()
                     .addEnerCostCardDescriptionModifier(enerCost, true);
            }
        }
    }
    
    /**
     * An AbilityORCost is split into its member costs inside one new list; any other cost goes in
     * alone. A null handler result adds nothing. The list is remembered so restore can remove it
     * whole.
     */
    private void addAlternativeCost(List<AbilityCostList> dataCostLists, CardIndex sourceCardIndex, Ability sourceAbility) {
        final AbilityCostList costList = new AbilityCostList();
        final AbilityCost cost = handlerSample.getCost(sourceCardIndex);
        if (cost == null) return;
        
        //Add one or multiple costs
        if (cost instanceof AbilityORCost) {
            final AbilityORCost costOR = (AbilityORCost)cost;
            costList.getDataArray().addAll(List.of(costOR.getCostsList()));
        } else {
            costList.getDataArray().add(cost);
        }
        
        //Set remaining source values; a card's own cost has no source ability
        if (sourceAbility != null) costList.setSourceAbility(sourceAbility);
        costList.setSourceCardIndex(sourceCardIndex);
        
        //Add the newly created cost list
        dataCostLists.add(costList);
        this.cacheNewlyAddedCostLists.add(costList);
    }
    
    /**
     * Appended alternative lists go first. Each remaining list is then walked from the end, so
     * removing entry i never shifts entries still to visit. Only costs of the sample's class reach
     * restoreCost.
     */
    public void restore(List<AbilityCostList> dataCostLists) {
        dataCostLists.removeAll(cacheNewlyAddedCostLists);
        for (AbilityCostList costList : dataCostLists)
            for (int i = costList.getDataArray().size() - 1; i >= 0; i--) {
                //Check if cost class matchs
                final AbilityCost cost = costList.getDataArray().get(i);
                if (cost.getClass().equals(this.getCostSample(cost.getSourceCardIndex()).getClass()))
                    this.restoreCost(cost, costList, i);
            }
    }
    
    /**
     * Inserted costs are deleted from their list. Changed costs have their stored reference
     * removed, or are deleted if no reference is on record. Costs in neither cache return early,
     * before the description step.
     */
    private void restoreCost(AbilityCost cost, AbilityCostList costList, int arrayId) {
        //Check if modified or newly added
        if (!cacheNewlyAddedCosts.contains(cost)) {
            if (!cacheModifiedCosts.contains(cost))
                return;
            
            //Handle removing changes or if that fails - remove the cost
            if (cost instanceof EnerCost) {
                EnerCost enerCost = (EnerCost)cost;
                final ModifiableValueReference<String> valueReference = mapStringValueReferences.get(enerCost);
                if (valueReference != null)
                     enerCost.getCostString().removeAnyValue(valueReference);
                else costList.getDataArray().remove(arrayId);
            } else {
                final ModifiableValueReference<Integer> valueReference = mapIntegerValueReferences.get(cost);
                if (valueReference != null)
                     cost.getModifiableCostMinCount().removeAnyValue(valueReference);
                else costList.getDataArray().remove(arrayId);
            }
            
            cacheModifiedCosts.remove(cost);
        } else {
            //Remove the cost
            costList.getDataArray().remove(arrayId);
            cacheNewlyAddedCosts.remove(cost);
        }
        
        //Restore the description modifier if needed
        if (cost instanceof EnerCost) {
            EnerCost enerCost = (EnerCost)cost;
            
            if (this.shouldModifyCardDescription(enerCost))
                Game.getCurrentGame().getGameData()
                .removeEnerCostCardDescriptionModifier(enerCost);
        }
    }
    
    /**
     * A null source ability, as on costs inserted for the card itself, returns false; otherwise
     * the ability must not be attached to a player role.
     */
    private boolean shouldModifyCardDescription(EnerCost enerCost) {
        return enerCost.getSourceAbility() != null &&
               enerCost.getSourceAbility().getSourceAttachPlayerRole() == null;
    }
}
