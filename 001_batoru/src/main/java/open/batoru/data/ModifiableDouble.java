/*
 * A double whose effective value is the base plus the sum of every cached change, with no bounds
 * applied.
 */
package open.batoru.data;

public class ModifiableDouble extends ModifiableVariable<Double> {
  public ModifiableDouble(Double defaultValue) {
    super(defaultValue);
  }

  @Override
  public Double getValue() {
    double value = getBaseValue();

    for(ModifiableValueReference<Double> addedValue : getCachedValuesList())
      value += addedValue.value();

    return value;
  }
}
