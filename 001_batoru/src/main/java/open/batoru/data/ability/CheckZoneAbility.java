package open.batoru.data.ability;

import java.util.ArrayList;
import java.util.List;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.DataTable;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.cost.EnerCost;
import open.batoru.data.ability.modifiers.CostModifier;

/**
 * Enter-triggered modal ability with its own target validation and additional, bet and reduction
 * costs.
 */
public class CheckZoneAbility extends ModalAbility {

  private final List<AbilityCostList> listCostsAdditional = new ArrayList<>();
  private final List<AbilityCostList> listCostsBet = new ArrayList<>();
  private final CheckZoneFunctionalHandler handlerPreTarget;
  /**
   * Parallel to dataTargets: entry i is target i's location when setTargets() ran.
   */
  private final List<GameConst.CardLocation> cacheTargetsLocations = new ArrayList<>();
  private DataTable<CardIndex> dataTargets;
  /**
   * Null when no stolen-time targets are recorded; created while stolen and set back to null once
   * its last ID is removed.
   */
  private List<Integer> cacheTargetsWhileStolen;
  private CheckZoneCostModifierHandler handlerCostModifier;
  private CheckZoneFunctionalHandler handlerOnUsedBet;
  private CostModifier lastCostModifier;
  private CheckZoneOnAbilityEndHandler handlerOnAbilityEnd;
  private AbilityCostList reductionPayCostList;
  private String reductionEnerCostString;
  private CostModifier reductionCostModifier;
  private int reductionForcedPaymentMinCount;
  private boolean hasPaidAdditional;
  private boolean hasUsedBet;

  public CheckZoneAbility(AbilityEffectNoSource effect) {
    this(null, effect);
  }

  public CheckZoneAbility(CheckZoneFunctionalHandler handlerPreTarget, AbilityEffectNoSource effect) {
    setEffect(effect);
    setActiveEvent(GameConst.GameEventId.ENTER);

    this.handlerPreTarget = handlerPreTarget;
  }

  /**
   * Invokes the handler passed into the constructor, if applicable.
   */
  public void onActivatedPreTarget() {
    if (handlerPreTarget != null) {
      TargetFilter.setDefaultSources(getSourceCardIndex(), this);
      handlerPreTarget.handle();
    }
  }

  /**
   * Sets targets and prepares for self-validation on each call to {@link CheckZoneAbility#getTarget(int)} by caching all valid locations
   * and targets (can be removed later upon stolen status expiring). This method stores the same object provided by parameter.
   */
  public void setTargets(DataTable<CardIndex> data) {
    dataTargets = data;
    // cached locations must line up with the indexes of the new targets
    cacheTargetsLocations.clear();

    // 512: stolen state
    boolean isStolen = getSourceCardIndex().getIndexedInstance().isState(512);
    // Created only while stolen, so wasTargetedWhileStolen() stays false otherwise.
    if (isStolen && cacheTargetsWhileStolen == null) {
      cacheTargetsWhileStolen = new ArrayList<>();
    }

    // A null table, an empty one or one whose first entry is null caches nothing.
    if (data == null || data.isEmpty() || data.get() == null) {
      return;
    }

    for (int i = 0; i < data.size(); i++) {
      final CardIndex cardIndex = data.get(i);
      cacheTargetsLocations.add(cardIndex.getLocation());

      if (isStolen) {
        cacheTargetsWhileStolen.add(cardIndex.getIndexedInstance().getInstanceId());
        // When a target's instance ID changes, its old ID no longer counts as targeted while
        // stolen.
        cardIndex.getIndexedInstance().setOnInstanceIdUpdated(oldInstanceId -> {
          cacheTargetsWhileStolen.remove(oldInstanceId);

          if (cacheTargetsWhileStolen.isEmpty()) {
            cacheTargetsWhileStolen = null;
          }
        });
      }
    }
  }

  /**
   * Returns the entire table of targets, cleaned up for invalid references and zones as per
   * {@link CheckZoneAbility#setTargets(DataTable)}.
   */
  public DataTable<CardIndex> getTargets() {
    // Entries failing validation are added as null, so indexes match the stored table.
    DataTable<CardIndex> cachedData = new DataTable<>();
    if (dataTargets == null) {
      return cachedData;
    }

    for (int i = 0; i < dataTargets.size(); i++) {
      cachedData.add(getTarget(i));
    }

    return cachedData;
  }

  /**
   * Returns the first index of {@link CheckZoneAbility#getTargets()}.
   */
  public CardIndex getTarget() {
    return getTarget(0);
  }

  /**
   * Validates the integrity of the selected target, nullifying it if any disturbance is detected.
   */
  public CardIndex getTarget(int arrayId) {
    // Out-of-range indexes and missing tables give null instead of throwing.
    if (dataTargets == null || dataTargets.isEmpty() || arrayId < 0 || arrayId >= dataTargets.size()) {
      return null;
    }

    final CardIndex target = dataTargets.get(arrayId);
    // Kept only if the instance still exists, its location is unchanged or SIGNI to SIGNI, and
    // CAN_BE_TARGETED passes now; the rule check is re-run on every call.
    return target != null
        && target.getIndexedInstance() != null
        && (target.getLocation() == cacheTargetsLocations.get(arrayId)
        // a changed location is still accepted if both the old and the new one are SIGNI zones
        || GameConst.CardLocation.isSIGNI(target.getLocation())
        && GameConst.CardLocation.isSIGNI(cacheTargetsLocations.get(arrayId)))
        
        && target.getIndexedInstance().getRCRegistry()
        .getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_TARGETED)
        .check(target, getSourceCardIndex(), this, getAbilityOwner()) == RuleCheck.RuleCheckState.OK
        ? target
        : null;
  }

  /**
   * Returns whether <code>instanceId</code> was specified as a target while an instance of this card was STATE_STOLEN.
   *
   * @param instanceId instance ID of the target
   * @return TRUE if specified, FALSE otherwise.
   */
  public boolean wasTargetedWhileStolen(int instanceId) {
    return cacheTargetsWhileStolen != null && cacheTargetsWhileStolen.contains(instanceId);
  }

  @Override
  public void onAbilityEnd(boolean wasResolved) {
    // Per-use flags reset here; the end handler is one-shot and cleared after it runs.
    hasPaidAdditional = false;
    hasUsedBet = false;

    if (reductionCostModifier != null) {
      reductionCostModifier.restore(getCostLists());
    }
    reductionForcedPaymentMinCount = 0;

    if (handlerOnAbilityEnd != null) {
      handlerOnAbilityEnd.handle(wasResolved);
      handlerOnAbilityEnd = null;
    }
  }

  /**
   * Sets a custom logic handler that is called once upon the termination of the current ability.
   */
  public void setOnAbilityEnd(CheckZoneOnAbilityEndHandler handlerOnAbilityEnd) {
    this.handlerOnAbilityEnd = handlerOnAbilityEnd;
  }

  /**
   * Sets a custom handler that returns a {@link CostModifier} used to modifying the next cast of this ability. While other methods
   * require the modifier to be cast, this prevents needless checks by only doing so when the next attempt to cast is done.
   * <b>WARNING:</b> Pay attention to the restricted use of the default source booleans as per {@link TargetFilter#setDefaultSources}.
   */
  public void setCostModifier(CheckZoneCostModifierHandler handlerCostModifier) {
    this.handlerCostModifier = handlerCostModifier;
  }

  /**
   * Attempts to update the next cast's costs if a cost modifier handler has been set through
   * {@link CheckZoneAbility#setCostModifier(CheckZoneCostModifierHandler)}.
   */
  public void updateDynamicCost() {
    if (handlerCostModifier == null) {
      return;
    }

    // The previous modifier is undone first so modifiers don't stack across casts.
    if (lastCostModifier != null) {
      lastCostModifier.restore(getCostLists());
    }

    // Default sources are set before the handler runs, so filters it builds refer to this card and
    // ability.
    TargetFilter.setDefaultSources(getSourceCardIndex(), this);
    lastCostModifier = handlerCostModifier.getCostModifier();

    if (lastCostModifier != null) {
      lastCostModifier.modify(getCostLists(), getSourceCardIndex(), this);
    }
  }

  /**
   * Sets an additional cost to the ability.
   */
  public void setAdditionalCost(AbilityCost cost) {
    // Each call adds another one-cost list; earlier ones are kept.
    final AbilityCostList costList = new AbilityCostList(cost);
    costList.setSourceAbility(this);
    listCostsAdditional.add(costList);
  }

  public final List<AbilityCostList> getAdditionalCostLists() {
    return listCostsAdditional;
  }

  /**
   * Sets a bet cost to the ability.
   */
  public void setBetCost(AbilityCost cost) {
    final AbilityCostList costList = new AbilityCostList(cost);
    costList.setSourceAbility(this);
    listCostsBet.add(costList);
  }

  public final List<AbilityCostList> getBetCostLists() {
    return listCostsBet;
  }

  public void setOnUsedBet(CheckZoneFunctionalHandler handlerOnUsedBet) {
    this.handlerOnUsedBet = handlerOnUsedBet;
  }

  /**
   * Sets a cost whose payment reduces the ability's cost by the given <code>Ener</code> cost string per paid unit.
   */
  public void setReductionCost(AbilityCost payCost, String reductionEnerCostString) {
    // Replaces any earlier reduction cost; payCost must be non-null.
    reductionPayCostList = new AbilityCostList(payCost);
    reductionPayCostList.setSourceAbility(this);
    this.reductionEnerCostString = reductionEnerCostString;
  }

  public AbilityCostList getReductionPayCostList() {
    return reductionPayCostList;
  }

  public String getReductionEnerCostString() {
    return reductionEnerCostString;
  }

  /**
   * Applies the modifier immediately without restoring any earlier one; canPayCost() restores each
   * modifier it sets.
   */
  public void setReductionCostModifier(CostModifier costModifier) {
    reductionCostModifier = costModifier;

    if (reductionCostModifier != null) {
      reductionCostModifier.modify(getCostLists(), getSourceCardIndex(), this);
    }
  }

  public int getReductionForcedPaymentMinCount() {
    return reductionForcedPaymentMinCount;
  }

  /**
   * Verifies whether it is possible to pay the ability's cost, using the reduction cost if the normal cost can't be paid.
   */
  public boolean canPayCost() {
    final boolean canPayNormalCost = AbilityCostList.canPayDataCostLists(getCostLists());
    if (reductionPayCostList == null) {
      return canPayNormalCost;
    }

    // setReductionCost() stores exactly one cost, so the first entry is the reduction cost.
    final AbilityCost reductionPayCost = reductionPayCostList.getDataArray().getFirst();
    // Reset so a minimum forced by an earlier check doesn't carry over.
    reductionPayCost.getModifiableCostMinCount().resetValue();
    reductionForcedPaymentMinCount = 0;

    if (canPayNormalCost) {
      return true;
    }

    // set the cost to 1 and check if it's possible to pay
    reductionPayCost.getModifiableCostMinCount().setBaseValue(1);
    if (!reductionPayCost.canBePaid()) {
      return false;
    }

    // does this one step at a time from minimum (1) to maximum cost
    int countMax = reductionPayCost.getCostMaxCount();
    // MAX_UNLIMITED means no real cap, so the number of valid targets bounds the loop instead.
    if (countMax == AbilityConst.MAX_UNLIMITED) {
      countMax = reductionPayCost.getFilter().getValidTargetsCount();
    }

    for (int i = 1; i <= countMax; i++) {
      // Each paid unit removes one more copy: with i = 3 the reduction is the string repeated
      // three times.
      final String reducedEnerCostString = reductionEnerCostString.repeat(i);
      CostModifier costModifier = new CostModifier(() -> new EnerCost(reducedEnerCostString), CostModifier.ModifierMode.REDUCE);
      setReductionCostModifier(costModifier);

      // the reduced costs must be payable privately
      if (AbilityCostList.canPayDataCostListsPrivately(getCostLists())) {
        // The trial modifier is always undone; only the count i is kept.
        costModifier.restore(getCostLists());

        // The smallest count that leaves the rest privately payable becomes the forced minimum
        // payment.
        reductionForcedPaymentMinCount = i;
        reductionPayCost.getModifiableCostMinCount().setBaseValue(reductionForcedPaymentMinCount);
        return true;
      }

      costModifier.restore(getCostLists());
    }

    // No count up to countMax made the reduced cost payable.
    return false;
  }

  public void setHasUsedBet() {
    hasUsedBet = true;

    if (this.handlerOnUsedBet != null) {
      this.handlerOnUsedBet.handle();
    }
  }

  public boolean hasUsedBet() {
    return hasUsedBet;
  }

  @Override
  public void onAbilityInit() {
    // The cost is taken from the card instance before base initialization runs.
    setCost(getSourceCardIndex().getIndexedInstance().getCost());
    super.onAbilityInit();
  }

  public void setHasPaidAdditionalCost() {
    hasPaidAdditional = true;
  }

  public boolean hasPaidAdditionalCost() {
    return hasPaidAdditional;
  }

  @FunctionalInterface
  public interface CheckZoneFunctionalHandler {
    void handle();
  }

  /**
   * Handler interface for actions to take place at the end of this ability's resolution of casting.
   */
  @FunctionalInterface
  public interface CheckZoneOnAbilityEndHandler {
    /**
     * This method is called when the ability ends (or is cancelled during cost payment) in any zone. It does not verify that the source
     * remains on the same zone as it was when the ability was cast.
     *
     * @param wasResolved true if the ability was properly resolved, false otherwise
     */
    void handle(boolean wasResolved);
  }

  @FunctionalInterface
  public interface CheckZoneCostModifierHandler {
    /**
     * Returns the cost modifier to be used for the next cast.
     *
     * @return cost modifier object
     */
    CostModifier getCostModifier();
  }
}
