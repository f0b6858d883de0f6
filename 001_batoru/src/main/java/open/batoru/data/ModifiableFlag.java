package open.batoru.data;

public class ModifiableFlag extends ModifiableVariable<Integer> {
  public ModifiableFlag(Integer defaultValue) {
    super(defaultValue);
  }

  @Override
  public Integer getValue() {
    // Modifiers apply in cached order, so a later clear undoes an earlier set. For example, base
    // 0b0101 with +0b0010 then -0b0001 gives 0b0110.
    int value = getBaseValue();

    // Positive values set flags, non-positive values clear the negated flags
    for (ModifiableValueReference<Integer> addedValue : getCachedValuesList())
      if (addedValue.value() > 0)
        value |= addedValue.value();
      else
        value &= ~-addedValue.value();

    return value;
  }
}
