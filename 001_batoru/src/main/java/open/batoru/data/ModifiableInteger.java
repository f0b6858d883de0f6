/*
 * An integer whose value is the base plus every cached change, clamped only when both bounds are
 * set. With bounds 0 and 5, base 3 and a change of +4 give 7, which is clamped to 5.
 */
package open.batoru.data;

public class ModifiableInteger extends ModifiableVariable<Integer> {
  private final Integer maxValue;
  private final Integer minValue;

  public ModifiableInteger(Integer defaultValue) {
    this(defaultValue, null, null);
  }

  public ModifiableInteger(Integer defaultValue, Integer minValue, Integer maxValue) {
    super(defaultValue);
    this.minValue = minValue;
    this.maxValue = maxValue;
  }

  @Override
  public Integer getValue() {
    int value = getBaseValue();

    for (ModifiableValueReference<Integer> addedValue : getCachedValuesList())
      value += addedValue.value();

    return minValue != null && maxValue != null ? Math.max(minValue, Math.min(maxValue, value)) : value;
  }
}
