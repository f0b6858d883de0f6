/*
 * Groups constant values for abilities: a cap for cases where no limit is enforced, small enums
 * for use limits, choice logic, life burst and ability gain, int flag groups for entering and
 * printed-value comparison, and action hints with localized text.
 */
package open.batoru.data.ability;

import open.batoru.parsers.LanguageParser;

public final class AbilityConst {

  /**
   * Max number possible for situations where no limit is enforced in practice.
   */
  public static final int MAX_UNLIMITED = 100;

  public enum UseLimit {
    TURN,
    GAME
  }

  public enum ChoiceLogic {
    DEFAULT,
    BOOLEAN
  }

  public enum LifeBurst {
    ACTIVATE,
    IGNORE
  }

  public enum AbilityGain {
    ALLOW,
    BLOCK
  }

  /**
   * ACTIVATE is 0 while the other three are distinct powers of two (1, 2, 4), so they can be OR-ed
   * without overlap, e.g. DOWNED | NO_ABILITIES = 6.
   */
  public static class Enter {
    public static final int ACTIVATE = 0;
    public static final int DONT_ACTIVATE = 1;
    public static final int DOWNED = 2;
    public static final int NO_ABILITIES = 4;
  }

  /**
   * The values follow the sign of a comparison against the current value: negative below, zero
   * equal, positive above.
   */
  public static class PrintedValue {
    public static final int LOWER_THAN_CURRENT = -1;
    public static final int EQUAL_TO_CURRENT = 0;
    public static final int HIGHER_THAN_CURRENT = 1;
  }

  public interface ActionDescription {
    String getActionDescription();
  }

  /**
   * Predefined action descriptions for most game actions.
   */
  public enum ActionHint implements ActionDescription {

    // cards
    OWN(LanguageParser.getString("ABILITY_ACTION_HINT_OWN")),
    OPPONENT(LanguageParser.getString("ABILITY_ACTION_HINT_OPPONENT")),
    TRASH(LanguageParser.getString("ABILITY_TARGET_HINT_TRASH")),
    CRUSH(LanguageParser.getString("ABILITY_ACTION_HINT_CRUSH")),
    DRAW(LanguageParser.getString("ABILITY_ACTION_HINT_DRAW")),
    DISCARD(LanguageParser.getString("ABILITY_ACTION_HINT_DISCARD")),
    EXCEED(LanguageParser.getString("ABILITY_ACTION_HINT_EXCEED")),
    ENER(LanguageParser.getString("ABILITY_ACTION_HINT_ENER")),
    HAND(LanguageParser.getString("ABILITY_ACTION_HINT_HAND")),
    FIELD(LanguageParser.getString("ABILITY_ACTION_HINT_FIELD")),
    TOP(LanguageParser.getString("ABILITY_ACTION_HINT_TOP")),
    BOTTOM(LanguageParser.getString("ABILITY_ACTION_HINT_BOTTOM")),
    FACE_UP(LanguageParser.getString("ABILITY_ACTION_HINT_FACEUP")),
    FACE_DOWN(LanguageParser.getString("ABILITY_ACTION_HINT_FACEDOWN")),

    // combat
    ASSASSIN(LanguageParser.getString("ABILITY_ACTION_HINT_ASSASSIN")),
    DOUBLECRUSH(LanguageParser.getString("ABILITY_ACTION_HINT_DOUBLECRUSH")),
    LANCER(LanguageParser.getString("ABILITY_ACTION_HINT_LANCER")),
    CANTATK(LanguageParser.getString("ABILITY_ACTION_HINT_CANTATK"));

    /**
     * Looked up through LanguageParser once, when the enum class is initialized, so each constant
     * keeps the text returned at that moment.
     */
    private final String description;

    ActionHint(String description) {
      this.description = description;
    }

    @Override
    public String getActionDescription() {
      return description;
    }
  }

  /**
   * Private so no instance can be created outside the class.
   */
  private AbilityConst() {
  }
}
