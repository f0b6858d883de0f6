/*
 * Builds a fixed-size panel of keyword filter checkboxes for the deck card catalog, each labelled
 * by rendering its keyword through the themed description parser in a small WebView. Clicking an
 * option toggles an AdvancedKeywordFilter on the catalog's SearchFilter and moves a counter shared
 * by all options. That counter drives the source toggle button's label suffix and its enabled
 * style class. A separate invert checkbox flips keyword inversion on the same SearchFilter.
 * syncWithTheme re-renders labels after a theme change, and clear resets checkboxes, counter,
 * button and keyword filters together.
 */
package open.batoru.ui.deck;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.web.WebView;

import open.batoru.Main;
import open.batoru.catalog.SearchFilter;
import open.batoru.catalog.description.DescriptionParser;
import open.batoru.data.CardConst;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public class AdvancedFiltersPicker extends StackPane {

  /**
   * Decides whether a card description contains the cross label; it is chosen once here from the
   * game language and used by the "=X" option.
   */
  private final Function<String, Boolean> checkerFuncIsCrossedText;

  private final GridPane grid = new GridPane();
  private final CheckBox checkBoxInvert;
  private final List<AdvancedFilterOption> listFilterOptions = new ArrayList<>();
  private final ToggleButton sourceButton;

  /**
   * Read by every option's reloadContent; syncWithTheme compares it by identity with the current
   * themed parser.
   */
  private DescriptionParser descriptionParser = DescriptionParser.getThemedDescriptionParser();
  /**
   * Number of option checkboxes currently selected, changed by the options' click handlers and
   * zeroed by clear.
   */
  private int enabledFilters;

  public AdvancedFiltersPicker(ToggleButton sourceButton) {
    this.sourceButton = sourceButton;

    getStyleClass().add("ui_deck_panel_window_advanced_filters");
    setMinSize(400d, 415d);
    setMaxSize(getMinWidth(), getMinHeight());
    setPadding(new Insets(10d));

    grid.setPadding(new Insets(30d, 0d, 0d, 0d));
    grid.setHgap(10d);
    grid.setVgap(5d);

    // Outside Japanese, the cross label is lowercased and matched as a plain substring of the
    // lowercased description.
    if (!Main.getSettings().getGameLanguage().equals("jp")) {
      String textCross = LanguageParser.getString("CARD_TEXT_CROSS").toLowerCase();
      checkerFuncIsCrossedText = d -> d.toLowerCase().contains(textCross);
    } else {
      // In Japanese the label only counts when no katakana character sits directly before or after
      // it, so it is not matched inside a longer katakana word.
      Pattern patternIsolatedCross = Pattern.compile(
          "(?<!\\p{InKatakana})" + LanguageParser.getString("CARD_TEXT_CROSS") + "(?!\\p{InKatakana})");
      checkerFuncIsCrossedText = d -> patternIsolatedCross.matcher(d).find();
    }

    checkBoxInvert = new CheckBox(
        LanguageParser.getString("UI_DECK_FILTER_CHECKBOX_ADVANCED_INVERT"));
    // Inversion on the search filter flips on every click, but the button style is only swapped
    // while a filter is enabled; with none enabled, the first option selected later picks the
    // plain or _invert class from this checkbox.
    checkBoxInvert.setOnAction(e -> {
      UI.getTabDeck().getCardCatalog().getSearchFilter().filterToggleInvertKeywords();
      if (enabledFilters > 0) {
        if (checkBoxInvert.isSelected()) {
          sourceButton.getStyleClass().add("ui_deck_panel_window_advanced_filters_button_enabled_invert");
          sourceButton.getStyleClass().remove("ui_deck_panel_window_advanced_filters_button_enabled");
        } else {
          sourceButton.getStyleClass().add("ui_deck_panel_window_advanced_filters_button_enabled");
          sourceButton.getStyleClass().remove("ui_deck_panel_window_advanced_filters_button_enabled_invert");
        }
      }
    });

    getChildren().addAll(grid, checkBoxInvert);
    setAlignment(checkBoxInvert, Pos.TOP_LEFT);

    populate();
  }

  /**
   * Call order here is the display order: two options per row, left column first.
   */
  private void populate() {
    addFilter("@C");
    addFilter("{C");
    addFilter("@U");
    addFilter("{U");
    addFilter("@E");
    addFilter("{E");
    addFilter("@A");
    addFilter("{A");
    // From here some options also pass an AlternativeCardFilter with the keyword; the three
    // use-timing options below each test one bit (1, 2 or 4).
    addFilter("$T1", card -> card.getDescription().contains("$T2"));
    addFilter("$G1");
    addFilter("$TP");
    addFilter("$TO");
    addFilter("-M", card -> (card.getUseTiming() & 1) != 0);
    addFilter("-A", card -> (card.getUseTiming() & 2) != 0);
    addFilter("-S", card -> (card.getUseTiming() & 4) != 0);
    addFilter("&E");
    // The extension only lengthens the displayed label; the filter keyword stays "=R", and the
    // alternative test looks for "&R" in the description.
    addFilter("=R", "/ &R", card -> card.getDescription().contains("&R"));
    addFilter("=H");
    // Also matches descriptions containing the cross label, via the language-specific checker
    // built in the constructor.
    addFilter("=X", "/ #H", card -> card.getDescription().contains("#H")
        // Crossed text.
        || checkerFuncIsCrossedText.apply(card.getDescription()));
    addFilter("=T");
    addFilter(" #C", card -> card.getCoins() > 0);
    addFilter("=E");
    addFilter(" #D");
    // Tests bit 5 of the card flags, the mask value 32.
    addFilter(" #S", card -> (card.getCardFlags() & 1 << 5) != 0);

    // Filter specific to cost colors
    addFilter("%X", card -> card.getCost().getDataArray().stream().anyMatch(cost -> cost.contains(
        String.valueOf(CardConst.CardColor.COLORLESS.getShortLabel()))));
    addFilter("%W", card -> card.getCost().getDataArray().stream().anyMatch(
        cost -> cost.contains(String.valueOf(CardConst.CardColor.WHITE.getShortLabel()))));
    addFilter("%R", card -> card.getCost().getDataArray().stream().anyMatch(
        cost -> cost.contains(String.valueOf(CardConst.CardColor.RED.getShortLabel()))));
    addFilter("%B", card -> card.getCost().getDataArray().stream().anyMatch(
        cost -> cost.contains(String.valueOf(CardConst.CardColor.BLUE.getShortLabel()))));
    addFilter("%G", card -> card.getCost().getDataArray().stream().anyMatch(
        cost -> cost.contains(String.valueOf(CardConst.CardColor.GREEN.getShortLabel()))));
    addFilter("%K", card -> card.getCost().getDataArray().stream().anyMatch(
        cost -> cost.contains(String.valueOf(CardConst.CardColor.BLACK.getShortLabel()))));
  }

  /**
   * Re-renders every option only when the themed parser instance differs from the one last used,
   * so repeated calls under the same theme do nothing.
   */
  public void syncWithTheme() {
    DescriptionParser currentThemedParser = DescriptionParser.getThemedDescriptionParser();
    if (descriptionParser == currentThemedParser) {
      return;
    }
    descriptionParser = currentThemedParser;
    for (AdvancedFilterOption filterOption : listFilterOptions) {
      filterOption.reloadContent();
    }
  }

  private void addFilter(String keywordText) {
    addFilter(keywordText, null);
  }

  private void addFilter(String keywordText, SearchFilter.AlternativeCardFilter alternativeCardFilter) {
    addFilter(keywordText, null, alternativeCardFilter);
  }

  private void addFilter(String keywordText, String keywordTextExtension,
      SearchFilter.AlternativeCardFilter alternativeCardFilter) {
    AdvancedFilterOption filterOption = new AdvancedFilterOption(keywordText, keywordTextExtension,
        alternativeCardFilter);
    // Position comes from the count before adding, so index 4 lands at column 0, row 2 and index 5
    // at column 1, row 2.
    grid.add(filterOption, listFilterOptions.size() % 2, listFilterOptions.size() / 2);
    listFilterOptions.add(filterOption);
  }

  /**
   * setSelected does not fire the checkboxes' action handlers, so counter, button label, style
   * classes and the search filter's keywords are reset here directly.
   */
  public void clear() {
    checkBoxInvert.setSelected(false);
    listFilterOptions.forEach(filterOption -> filterOption.getCheckBox().setSelected(false));
    enabledFilters = 0;
    sourceButton.setText(LanguageParser.getString("UI_DECK_FILTER_BUTTON_ADVANCED"));
    sourceButton.getStyleClass().removeAll(
            "ui_deck_panel_window_advanced_filters_button_enabled",
            "ui_deck_panel_window_advanced_filters_button_enabled_invert");
    UI.getTabDeck().getCardCatalog().getSearchFilter().clearKeywordFilter();
  }

  /**
   * Non-static so each option updates the outer enabledFilters and reads checkBoxInvert,
   * sourceButton and descriptionParser.
   */
  public class AdvancedFilterOption extends HBox {

    private final StringBuilder description;
    private final CheckBox checkBox;
    private final WebView webView;

    public AdvancedFilterOption(String keywordText, String keywordTextExtension,
        SearchFilter.AlternativeCardFilter alternativeCardFilter) {

      setAlignment(Pos.CENTER);
      setSpacing(5d);
      setMinSize(185d, 20d);
      setMaxSize(getMinWidth(), getMinHeight());

      checkBox = new CheckBox();
      // Each click toggles the same keyword filter and moves the shared counter by one: 0 to 1
      // adds the enabled class and shows "[1]", 1 to 2 only relabels to "[2]", and back to 0 drops
      // the suffix and both classes.
      checkBox.setOnAction(e -> {
        UI.getTabDeck().getCardCatalog().getSearchFilter().filterToggleKeyword(
            new SearchFilter.AdvancedKeywordFilter(keywordText, alternativeCardFilter));

        enabledFilters += checkBox.isSelected() ? 1 : -1;
        if (enabledFilters > 0) {
          sourceButton.setText(LanguageParser.getString("UI_DECK_FILTER_BUTTON_ADVANCED")
              + " [" + enabledFilters + "]");
          // Added only on the 0-to-1 step so the class is not added twice; its suffix follows the
          // invert checkbox.
          if (checkBox.isSelected() && enabledFilters == 1) {
            sourceButton.getStyleClass().add(
                    "ui_deck_panel_window_advanced_filters_button_enabled"
                            + (!checkBoxInvert.isSelected() ? "" : "_invert"));
          }
        } else {
          sourceButton.setText(LanguageParser.getString("UI_DECK_FILTER_BUTTON_ADVANCED"));
          sourceButton.getStyleClass().removeAll(
                  "ui_deck_panel_window_advanced_filters_button_enabled",
                  "ui_deck_panel_window_advanced_filters_button_enabled_invert");
        }
      });

      webView = new WebView();
      webView.setContextMenuEnabled(false);
      webView.getEngine().setJavaScriptEnabled(false);

      // Built once from the keyword and optional extension; reloadContent re-parses it with
      // whichever parser is current.
      description = new StringBuilder(keywordText);
      if (keywordTextExtension != null) {
        description.append(keywordTextExtension);
      }

      reloadContent();

      webView.setFontSmoothingType(FontSmoothingType.LCD);
      webView.setMaxSize(160d, 20d);

      getChildren().addAll(checkBox, webView);
    }

    public CheckBox getCheckBox() {
      return checkBox;
    }

    /**
     * Final because the constructor calls it; the inline style hides scrollbars in the 160 by 20
     * view.
     */
    public final void reloadContent() {
      webView.getEngine().loadContent("<style>body {overflow: hidden;}</style>"
          + descriptionParser.parseDescription(description.toString()));
    }
  }
}
