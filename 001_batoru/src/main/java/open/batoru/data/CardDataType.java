/*
 * Holds a card's types as a modifiable list, empty at first, and tests whether any effective type
 * appears in a given type, array or other instance.
 */
package open.batoru.data;

import java.util.Collections;
import java.util.List;

public class CardDataType extends ModifiableArray<CardConst.CardType> {
  public CardDataType() {
    super(Collections.emptyList());
  }

  /**
   * Starts from the other instance's effective value.
   */
  public CardDataType(CardDataType dataCardType) {
    super(dataCardType.getValue());
  }

  public void set(CardConst.CardType... cardTypes) {
    setBaseValue(List.of(cardTypes));
  }

  public boolean matches(CardConst.CardType cardType) {
    return getValue().contains(cardType);
  }

  public boolean matches(CardConst.CardType... cardTypes) {
    return getValue().stream().anyMatch(List.of(cardTypes)::contains);
  }

  public boolean matches(CardDataType dataType) {
    return getValue().stream().anyMatch(dataType.getValue()::contains);
  }

  /**
   * Taken from the base list, so modifications are ignored; null when no type has been set.
   */
  public CardConst.CardType getPrimaryValue() {
    return !getBaseValue().isEmpty() ? getBaseValue().getFirst() : null;
  }
}
