/*
 * Holds a card's SIGNI classes as a modifiable list of generation and class pairs. The plain
 * matches checks compare classes only, while matchesExact first keeps only entries of the given
 * generation. Matching against another instance compares whole records, so generation and class
 * must both agree.
 */
package open.batoru.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CardDataSIGNIClass extends ModifiableArray<CardDataSIGNIClass.CardSIGNIClassValue> {
  public record CardSIGNIClassValue(CardConst.CardSIGNIClassGeneration generation, CardConst.CardSIGNIClass cardSIGNIClass) {}

  public CardDataSIGNIClass() {
    super(Collections.emptyList());
  }

  /**
   * Takes the other instance's current effective value, modifications included, as this instance's
   * base.
   */
  public CardDataSIGNIClass(CardDataSIGNIClass dataSIGNIClass) {
    super(dataSIGNIClass.getValue());
  }

  public CardDataSIGNIClass(List<CardSIGNIClassValue> listSIGNIClasses) {
    super(listSIGNIClasses);
  }

  /**
   * Replaces the base list with one pair per class, all sharing the given generation; passing no
   * classes leaves an empty base.
   */
  public void set(CardConst.CardSIGNIClassGeneration generation, CardConst.CardSIGNIClass... cardSIGNIClasses) {
    final List<CardSIGNIClassValue> list = new ArrayList<>();
    for(CardConst.CardSIGNIClass cardSIGNIClass : cardSIGNIClasses)
      list.add(new CardSIGNIClassValue(generation, cardSIGNIClass));

    setBaseValue(list);
  }

  public boolean matches(CardConst.CardSIGNIClass cardSIGNIClass) {
    return getValue().stream().anyMatch(v -> v.cardSIGNIClass() == cardSIGNIClass);
  }

  public boolean matches(CardConst.CardSIGNIClass... cardSIGNIClasses) {
    return getValue().stream().map(CardSIGNIClassValue::cardSIGNIClass).anyMatch(List.of(cardSIGNIClasses)::contains);
  }

  public boolean matchesExact(CardConst.CardSIGNIClassGeneration generation, CardConst.CardSIGNIClass... cardSIGNIClasses) {
    return getValue().stream().filter(v -> v.generation() == generation).map(CardSIGNIClassValue::cardSIGNIClass).anyMatch(List.of(cardSIGNIClasses)::contains);
  }

  public boolean matches(CardDataSIGNIClass dataSIGNIClass) {
    return getValue().stream().anyMatch(dataSIGNIClass.getValue()::contains);
  }

  /**
   * Reads the base list, not the effective one, and gives null when it is empty.
   */
  public CardSIGNIClassValue getPrimaryValue() {
    return !getBaseValue().isEmpty() ? getBaseValue().getFirst() : null;
  }
}
