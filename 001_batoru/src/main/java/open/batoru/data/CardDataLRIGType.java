/*
 * Holds a card's LRIG types as a modifiable list that starts as NO_LRIG_LIMIT. It answers whether
 * the card shares any type with a given type, a given array or another instance.
 */
package open.batoru.data;

import java.util.Collections;
import java.util.List;

public class CardDataLRIGType extends ModifiableArray<CardConst.CardLRIGType> {
  public CardDataLRIGType() {
    super(Collections.singletonList(CardConst.CardLRIGType.NO_LRIG_LIMIT));
  }

  public CardDataLRIGType(CardDataLRIGType dataLRIGType) {
    super(dataLRIGType.getValue());
  }

  public void set(CardConst.CardLRIGType... cardLRIGTypes) {
    setBaseValue(List.of(cardLRIGTypes));
  }

  public boolean matches(CardConst.CardLRIGType cardLRIGType) {
    return getValue().contains(cardLRIGType);
  }

  public boolean matches(CardConst.CardLRIGType... cardLRIGTypes) {
    return getValue().stream().anyMatch(List.of(cardLRIGTypes)::contains);
  }

  /**
   * A base list headed by NO_LRIG_LIMIT matches anything. Otherwise at least one effective type
   * must appear among the other instance's effective types.
   */
  public boolean matches(CardDataLRIGType dataLRIGType) {
    return getPrimaryValue() == CardConst.CardLRIGType.NO_LRIG_LIMIT || getValue().stream().anyMatch(dataLRIGType.getValue()::contains);
  }

  public CardConst.CardLRIGType getPrimaryValue() {
    return getBaseValue().getFirst();
  }
}
