/*
 * Builds and reads cost strings in which each character is one unit: a color short label, a coin,
 * an any-color unit or a key. The builders repeat the symbol amount times and return an empty
 * string for amounts below 1, so their results can be joined freely.
 */
package open.batoru.data;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class Cost {
  public static final char CHAR_COIN = 'C';
  public static final char CHAR_ANYCOLORED = 'A';
  public static final char CHAR_KEY = 'Y';

  public static String color(CardConst.CardColor color, int amount) {
    return amount >= 1 ? String.valueOf(color.getShortLabel()).repeat(amount) : "";
  }

  public static String colorless(int amount) {
    return amount >= 1 ? String.valueOf(CardConst.CardColor.COLORLESS.getShortLabel()).repeat(amount) : "";
  }

  public static String coin(int amount) {
    return amount >= 1 ? String.valueOf(CHAR_COIN).repeat(amount) : "";
  }

  public static String anyColored(int amount) {
    return amount >= 1 ? String.valueOf(CHAR_ANYCOLORED).repeat(amount) : "";
  }

  public static String key() {
    return String.valueOf(CHAR_KEY);
  }

  /**
   * Counts the units of the first cost string, so a cost built with coin(3) gives 3; a card with
   * no cost gives 0.
   */
  public static int getOriginalCostAsNumber(Card cardObject) {
    return !cardObject.getCost().getDataArray().isEmpty() ? cardObject.getCost().getDataArray().getFirst().length() : 0;
  }

  /**
   * Keeps the first occurrence of each character in order, so CCAC becomes CA.
   */
  public static String getUniqueCostString(String costString) {
    final StringBuilder costStringUnique = new StringBuilder();
    final HashSet<Character> cacheAddedStrings = new HashSet<>();
    for(char c : costString.toCharArray())
      if(cacheAddedStrings.add(c))
        costStringUnique.append(c);

    return costStringUnique.toString();
  }

  /**
   * Each character is counted under the color that getColorByShortLabel returns for it. Every
   * color then appears in the map, with 0 when it is absent.
   */
  public static Map<CardConst.CardColor, Integer> getMappedColorsCount(String costString) {
    final Map<CardConst.CardColor, Integer> map = new HashMap<>();
    for(char c : costString.toCharArray())
      map.merge(CardConst.CardColor.getColorByShortLabel(c), 1, Integer::sum);

    for(CardConst.CardColor color : CardConst.CardColor.values())
      map.putIfAbsent(color, 0);

    return map;
  }

  private Cost() {}
}
