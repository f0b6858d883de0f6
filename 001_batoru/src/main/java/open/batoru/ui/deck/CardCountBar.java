/*
 * Keeps a bar of text counters for the cards in a deck: one per card type, one per SIGNI level and
 * one for guard-capable cards. addCard and removeCard pass +1 or -1 into a single update that
 * creates, relabels or removes each counter. Counts are stored only in the displayed text and
 * parsed back on each update. clearAll empties the maps, the guard counter and the bar together.
 */
package open.batoru.ui.deck;

import java.util.HashMap;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import open.batoru.data.Card;
import open.batoru.data.CardConst;
import open.batoru.parsers.LanguageParser;

public class CardCountBar {

  private final HBox node;
  private final Map<CardConst.CardType, Text> mapTypeText;
  /**
   * Keyed by level; only SIGNI cards are counted here.
   */
  private final Map<Integer, Text> mapLevelsText;

  /**
   * Null while no guard-capable card is counted.
   */
  private Text textGuard;

  private static final Font TEXT_FONT = Font.font(
      LanguageParser.getString("UI_FONT"), 10);

  public CardCountBar() {
    node = new HBox();
    mapTypeText = new HashMap<>();
    mapLevelsText = new HashMap<>();

    node.setSpacing(10d);
    node.setPadding(new Insets(2d, 5d, 0d, 5d));
    node.setMinHeight(15d);
    node.getStyleClass().add("ui_deck_panel");
  }

  public void addCard(Card cardObject) {
    updateCard(cardObject, 1);
  }

  public void removeCard(Card cardObject) {
    updateCard(cardObject, -1);
  }

  /**
   * A counter whose count reaches zero is removed from both its map and the bar; LRIG_ASSIST cards
   * are counted under LRIG.
   */
  private void updateCard(Card cardObject, int addCount) {
    if (cardObject == null) {
      return;
    }
    CardConst.CardType cardType = cardObject.getType().getPrimaryValue();
    if (cardType == CardConst.CardType.LRIG_ASSIST) {
      cardType = CardConst.CardType.LRIG;
    }
    Text text;
    Text textLevel;
    int newCount;
    int newLevelCount;
    int level;
    if (mapTypeText.containsKey(cardType)) {
      text = mapTypeText.get(cardType);
      newCount = getTextCount(text) + addCount;
      if (newCount > 0) {
        text.setText(cardType.getLabel() + ": " + newCount);
      } else {
        mapTypeText.remove(cardType);
        node.getChildren().remove(text);
      }
    } else {
      // New counters start at 1 through newText.
      text = newText(cardType.getLabel());
      mapTypeText.put(cardType, text);
      node.getChildren().add(text);
    }
    if (cardType == CardConst.CardType.SIGNI) {
      // Update level counters.
      level = cardObject.getLevel();
      if (mapLevelsText.containsKey(level)) {
        textLevel = mapLevelsText.get(level);
        newLevelCount = getTextCount(textLevel) + addCount;
        if (newLevelCount > 0) {
          textLevel.setText("LV" + level + ": " + newLevelCount);
        } else {
          mapLevelsText.remove(level);
          node.getChildren().remove(textLevel);
        }
      } else {
        textLevel = newText("LV" + level);
        mapLevelsText.put(level, textLevel);
        // Inserted at size - 1 after the put, so level counters stay ahead of the type counters in
        // order of first appearance: the first level at index 0, the next at 1.
        node.getChildren().add(mapLevelsText.size() - 1, textLevel);
      }
    }
    // One counter covers all guard-capable cards regardless of type.
    if (cardObject.canGuard()) {
      if (textGuard == null) {
        textGuard = newText(LanguageParser.getString("CARD_TEXT_GUARD"));
        node.getChildren().add(textGuard);
      } else {
        newCount = getTextCount(textGuard) + addCount;
        if (newCount > 0) {
          textGuard.setText(LanguageParser.getString("CARD_TEXT_GUARD") + ": " + newCount);
        } else {
          node.getChildren().remove(textGuard);
          textGuard = null;
        }
      }
    }
  }

  private Text newText(String label) {
    Text text = new Text(label + ": 1");
    text.setFont(TEXT_FONT);
    return text;
  }

  /**
   * Parses after the first colon and its space, so "SIGNI: 12" yields 12; the "label: n" format
   * from newText and the setText calls must be kept.
   */
  private int getTextCount(Text text) {
    return Integer.parseInt(text.getText().substring(text.getText().indexOf(":") + 2));
  }

  public void clearAll() {
    mapTypeText.clear();
    mapLevelsText.clear();
    textGuard = null;
    node.getChildren().clear();
  }

  public HBox getNode() {
    return node;
  }

}
