package open.batoru.data.ability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.DataTable;
import open.batoru.data.ModifiableVariable;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.cost.EnerCost;

/**
 * Can be attached to CostlyAbility objects in order to automate various payments and checks.
 */
public class AbilityCostList {

  /**
   * This controlled data structure is where subclasses must register their returned paid object.
   */
  private final DataTable<AbilityCost.Payable> listPaidCostData = new DataTable<>();

  /**
   * Costs in payment order; payAll() pays them one at a time from index 0.
   */
  private final List<AbilityCost> dataCosts;

  /**
   * Written by canBePaid(); call that first, as canBePaidPrivately() only returns this cached
   * result.
   */
  private boolean lastCanBePaidPrivately;
  /**
   * Count of costs paid in the current payAll() run, which is also the index of the next cost to
   * pay.
   */
  private int totalPaidCosts;
  private OnCostHandledHandler handler;
  private List<AbilityCostList> sourceDataCostLists;

  /**
   * Prepares and stores a group of costs using varargs.
   */
  public AbilityCostList(AbilityCost... costs) {
    dataCosts = new ArrayList<>();

    // Null entries are rejected here so every later loop can call into each cost without checks.
    final List<AbilityCost> listCosts = Arrays.asList(costs);
    if (listCosts.contains(null)) {
      throw new IllegalArgumentException();
    }

    dataCosts.addAll(listCosts);
  }

  /**
   * Prepares and stores a group of costs using a generic list.
   */
  public AbilityCostList(List<AbilityCost> listCosts) {
    // The caller's list is copied, so later changes to it don't affect this object.
    dataCosts = new ArrayList<>();

    if (listCosts.contains(null)) {
      throw new IllegalArgumentException();
    }

    dataCosts.addAll(listCosts);
  }

  /**
   * Sets an ability as the source and propagates this throughout all registered costs.
   */
  public void setSourceAbility(Ability ability) {
    // The ability must be non-null, as its source card is read for every cost; each cost also gets
    // a link back to this list.
    for (AbilityCost cost : dataCosts) {
      cost.setSourceAbility(ability);
      cost.setSourceCardIndex(ability.getSourceCardIndex());
      cost.setSourceCostList(this);
    }
  }

  /**
   * Sets a card as the source and propagates this throughout all registered costs.
   */
  public void setSourceCardIndex(CardIndex cardIndex) {
    for (AbilityCost cost : dataCosts) {
      cost.setSourceCardIndex(cardIndex);
      cost.setSourceCostList(this);
    }
  }

  public void treatAsEffect() {
    for (AbilityCost cost : dataCosts) {
      cost.treatAsEffect();
    }
  }

  public void setForcedMandatoryState(Boolean state) {
    for (AbilityCost cost : dataCosts) {
      cost.setForcedMandatoryState(state);
    }
  }

  public void setPayerRole(Game.GamePlayerRole rolePlayer) {
    for (AbilityCost cost : dataCosts) {
      cost.setPayerRole(rolePlayer);
    }
  }

  /**
   * Clears both the list-level table and each cost's own table.
   */
  public void resetPaidCostData() {
    listPaidCostData.clear();

    for (AbilityCost cost : dataCosts) {
      cost.getPaidCostData().clear();
    }
  }

  public DataTable<AbilityCost.Payable> getPaidCostData() {
    return listPaidCostData;
  }

  public boolean canBePaidPrivately() {
    return lastCanBePaidPrivately;
  }

  /**
   * Verifies whether it is possible to pay all costs.
   */
  public boolean canBePaid() {
    // costs that share the same class are temporarily added onto the first one of that class,
    // so that they are checked as if they had to be paid together
    Map<Class<? extends AbilityCost>, ArrayList<AbilityCost>> map = new HashMap<>();
    // Group costs by their exact runtime class; only groups of two or more are checked together.
    for (AbilityCost cost : dataCosts) {
      List<AbilityCost> listCostsPerClass = map.computeIfAbsent(cost.getClass(), k -> new ArrayList<>());
      listCostsPerClass.add(cost);
    }

    for (List<AbilityCost> list : map.values()) {
      if (list.size() <= 1) {
        continue;
      }

      final AbilityCost costFirst = list.getFirst();
      if (costFirst instanceof EnerCost enerCost) {
        StringBuilder costString = new StringBuilder();
        for (int i = 1; i < list.size(); i++) {
          // Every entry shares the first entry's class, so the cast to EnerCost holds. Cost
          // strings of the rest are concatenated onto the first.
          costString.append(((EnerCost) list.get(i)).getCostString().getValue());
        }

        if (!costString.isEmpty()) {
          ModifiableVariable.ModifiableValueReference<String> valueRef = enerCost.getCostString().addValue(costString.toString());
          boolean canBePaid = costFirst.canBePaid();
          // The temporary value is removed right after the check so it doesn't stay on the first
          // cost.
          enerCost.getCostString().removeValue(valueRef);

          if (!canBePaid) {
            return false;
          }
        }
      
      } else {
        // Under BOOLEAN logic a cost's max count is added to the minimum, the first cost's
        // included. E.g. first BOOLEAN max 2, second DEFAULT min 1 max 3: added min = 2 + 1 = 3,
        // added max = 3.
        int totalMinCount = costFirst.getChoiceLogic() == AbilityConst.ChoiceLogic.DEFAULT 
            ? 0 : costFirst.getCostMaxCount();
        int totalMaxCount = 0;

        for (int i = 1; i < list.size(); i++) {
          AbilityCost cost = list.get(i);
          totalMinCount += cost.getChoiceLogic() == AbilityConst.ChoiceLogic.DEFAULT
              ? cost.getCostMinCount() : cost.getCostMaxCount();
          totalMaxCount += cost.getCostMaxCount();
        }

        ModifiableVariable.ModifiableValueReference<Integer> valueRefMinCount = 
            costFirst.getModifiableCostMinCount().addValue(totalMinCount);
        ModifiableVariable.ModifiableValueReference<Integer> valueRefMaxCount = 
            costFirst.getModifiableCostMaxCount().addValue(totalMaxCount);
        boolean canBePaid = costFirst.canBePaid();
        costFirst.getModifiableCostMinCount().removeValue(valueRefMinCount);
        costFirst.getModifiableCostMaxCount().removeValue(valueRefMaxCount);

        if (!canBePaid) {
          return false;
        }
      }
    }

    // Starts true and is cleared by any cost reporting false; a cost left at null doesn't clear
    // it.
    lastCanBePaidPrivately = true;
    for (AbilityCost cost : dataCosts) {
      cost.setCanBePaidPrivately(null);
      // Returning early leaves lastCanBePaidPrivately reflecting only the costs checked so far.
      if (!cost.canBePaid()) {
        return false;
      }
      if (cost.getCanBePaidPrivately() != null && !cost.getCanBePaidPrivately()) {
        lastCanBePaidPrivately = false;
      }
    }

    return true;
  }

  /**
   * Starts the cost payment process. All subclasses are overridden using {@link AbilityCost#internalPay()}, which includes both
   * automatic and user-input payments. Handler passed to {@link AbilityCostList#setOnCostHandledAll(OnCostHandledHandler)} will be called
   * when all costs have finished.
   */
  public void payAll() {
    // Payment is chained: each cost completes through markCostAsCompleted(), which starts the
    // next. An empty list completes at once so the handler still fires.
    totalPaidCosts = 0;
    resetPaidCostData();

    if (!dataCosts.isEmpty()) {
      dataCosts.getFirst().internalPay();
    } else {
      markCostAsCompleted(null);
    }
  }

  /**
   * Every non-manual cost calls this once its payment has finished. If all costs have been completed, will call registered
   * handler.
   */
  public void markCostAsCompleted(AbilityCost cost) {
    // The prefix increment counts the finished cost and yields the next index. E.g. with 3 costs,
    // after the second one it becomes 2 < 3 and cost 2 is paid. A null or unpaid cost ends the
    // run.
    if (cost != null && cost.isPaid() && ++totalPaidCosts < dataCosts.size()) {
      dataCosts.get(totalPaidCosts).internalPay();
    } else if (handler != null) {
      // When the run ends unpaid, partial payment data is discarded.
      if (!isPaid()) {
        resetPaidCostData();
      }

      // The handler runs later on the JavaFX application thread and is then cleared, so one
      // registration fires once. The field is read when the lambda runs, not when it is queued.
      Platform.runLater(() -> {
        handler.handle();
        handler = null;
      });
    }
  }

  public boolean isPaid() {
    // An empty list always counts as paid.
    return totalPaidCosts >= dataCosts.size() || dataCosts.isEmpty();
  }

  /**
   * Returns whether this list contains any costs that are visually significant, i.e., make the card move in the rendered view during
   * payment.
   */
  public boolean isVisuallySignificant() {
    return dataCosts.stream().anyMatch(AbilityCost::isVisuallySignificant);
  }

  /**
   * Returns the internal list itself; changes to it alter what gets paid.
   */
  public List<AbilityCost> getDataArray() {
    return dataCosts;
  }

  public final void setOnCostHandledAll(OnCostHandledHandler handler) {
    this.handler = handler;
  }

  public void setSourceDataCostLists(List<AbilityCostList> dataCostLists) {
    sourceDataCostLists = dataCostLists;
  }

  public List<AbilityCostList> getSourceDataCostLists() {
    return sourceDataCostLists;
  }

   /**
   * Returns true if the list of dataCostLists is empty or if there's at least a CostList that can be paid
   *
   * @param dataCostLists the list of Cost Lists
   * @return true if there is no cost, or if any cost can be paid
   */
  public static boolean canPayDataCostLists(List<AbilityCostList> dataCostLists) {
    return dataCostLists.isEmpty() || dataCostLists.stream().anyMatch(AbilityCostList::canBePaid);
  }


  /**
   * Returns true if the list of dataCostLists is empty or if there's at least a CostList that can be paid privately
   *
   * @param dataCostLists the list of Cost Lists
   * @return true if there is no cost, or if any of the cost can be paid privately
   */
  public static boolean canPayDataCostListsPrivately(List<AbilityCostList> dataCostLists) {
    // canBePaid() must run before canBePaidPrivately(), since the latter reads the flag the former
    // sets; && keeps that order.
    return dataCostLists.isEmpty() || dataCostLists.stream()
        .anyMatch(costList -> costList.canBePaid() && costList.canBePaidPrivately());
  }

  @FunctionalInterface
  public interface OnCostHandledHandler {
    void handle();
  }
}
