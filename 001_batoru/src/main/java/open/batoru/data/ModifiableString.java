/*
 * A string whose value is the base with each plain change appended in order. Changes starting with
 * * list characters to delete; after all appends, each deletes its first occurrence, and
 * characters not present are ignored. Base AB with changes C and toRemove(A) gives BC. Every
 * change must be non-empty.
 */
package open.batoru.data;

public class ModifiableString extends ModifiableVariable<String> {
  private static final char TOKEN_REMOVE = '*';

  public ModifiableString(String defaultValue) {
    super(defaultValue);
  }

  @Override
  public String getValue() {
    final StringBuilder value = new StringBuilder(getBaseValue());
    final StringBuilder valueToRemove = new StringBuilder();

    for (ModifiableValueReference<String> addedValue : getCachedValuesList())
      if (addedValue.value().charAt(0) != TOKEN_REMOVE)
        value.append(addedValue.value());
      else
        valueToRemove.append(addedValue.value().substring(1));

    for (int i = 0; i < valueToRemove.length(); i++) {
      final int index = value.indexOf(String.valueOf(valueToRemove.charAt(i)));
      if (index != -1)
        value.deleteCharAt(index);
    }

    return value.toString();
  }

  public static String toRemove(String value) {
    return TOKEN_REMOVE + value;
  }
}
