/*
 * Builds the option lists for the deck catalog's filter choosers and maps a chosen label back to a
 * filter value. Most lists begin with the localized "any" label, followed by enum or parser
 * labels. The LRIG type and SIGNI class lists are then sorted with a locale collator that is
 * created on first use and kept in a shared static field. The parse methods compare the selected
 * string with the same localized strings the lists were built from, so both sides must use the
 * same language data.
 */
package open.batoru.ui.deck;

import java.text.Collator;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TextFormatter;

import open.batoru.data.CardConst.CardColor;
import open.batoru.data.CardConst.CardLRIGType;
import open.batoru.data.CardConst.CardSIGNIClass;
import open.batoru.data.CardConst.CardType;
import open.batoru.data.CardConst.PlayFormat;
import open.batoru.parsers.CardSetsParser;
import open.batoru.parsers.LanguageParser;
import open.batoru.parsers.RestrictedCardsParser.RestrictType;
import open.batoru.parsers.RestrictedCardsParser.SpecialRestrictType;

import static open.batoru.parsers.LanguageParser.getString;
import static open.batoru.parsers.RestrictedCardsParser.CARD_RESTRICT_TEXT_TOKENS;
import static open.batoru.parsers.RestrictedCardsParser.SpecialRestrictType.SIMULTANEOUS;
import static open.batoru.parsers.RestrictedCardsParser.SpecialRestrictType.UNRELEASED;

public class OptionFilters {
    /**
     * Shared by getLRIGTypeList and getSIGNIClassList and built only while null, so the first call
     * of either fixes the locale used by both from then on.
     */
    private static Collator collator;

    public static TextFormatter<UnaryOperator<TextFormatter.Change>> formatterNumerical() {
        // Refuses any edit whose inserted text contains a non-digit; returning null cancels the
        // change. Deletions insert empty text, which matches, so they pass. Pasting "12a" is
        // refused as a whole.
        return new TextFormatter<>(change -> change.getText().matches("[0-9]*") ? change : null);
    }

    public static ObservableList<String> getTypeList() {
        ObservableList<String> options = FXCollections.observableArrayList();
        options.add(getString("CATALOG_FILTER_ANY"));
        for (CardType cardType : CardType.values()) options.add(cardType.getLabel());
        return options;
    }

    public static ObservableList<String> getColorList() {
        ObservableList<String> options = FXCollections.observableArrayList();
        options.add(getString("CATALOG_FILTER_ANY"));
        for (CardColor cardColor : CardColor.values()) options.add(cardColor.getLabel());
        return options;
    }

    public static ObservableList<String> getLRIGTypeList() {
        if (collator == null) collator = Collator.getInstance(
                Locale.forLanguageTag(LanguageParser.getString("LANG_LOCALE_TAG")));

        ObservableList<String> options = FXCollections.observableArrayList();
        options.add(getString("CATALOG_FILTER_ANY"));
        for (CardLRIGType cardLRIGType : CardLRIGType.values()) options.add(cardLRIGType.getLabel());
        // Pins "any" and "no limit" to the top and the white room label to the bottom, and
        // collates everything in between.
        FXCollections.sort(options, (s1, s2) -> {
            boolean top1 = s1.equals(getString("CATALOG_FILTER_ANY"))
                || s1.equals(getString("CARD_LRIG_TYPE_NO_LIMIT"));
            boolean top2 = s2.equals(getString("CATALOG_FILTER_ANY"))
                || s2.equals(getString("CARD_LRIG_TYPE_NO_LIMIT"));
            // Reached when at least one side is pinned to the top. Boolean.compare(top2, top1)
            // gives -1 when only s1 is pinned, 1 when only s2 is pinned, and 0 when both are.
            if (top1 || top2) return Boolean.compare(top2, top1);
            // The white room label sorts after every label that is not pinned to the top.
            if (s1.equals(getString("CARD_LRIG_TYPE_WHITE_ROOM"))) return 1;
            if (s2.equals(getString("CARD_LRIG_TYPE_WHITE_ROOM"))) return -1;

            return collator.compare(s1,s2);
        });
        return options;
    }

    public static ObservableList<String> getSIGNIClassList() {
        if (collator == null) collator = Collator.getInstance(
                Locale.forLanguageTag(LanguageParser.getString("LANG_LOCALE_TAG")));

        ObservableList<String> options = FXCollections.observableArrayList();
        options.add(getString("CATALOG_FILTER_ANY"));
        for (CardSIGNIClass cardSIGNIClass : CardSIGNIClass.values()) options.add(cardSIGNIClass.getLabel());
        FXCollections.sort(options, (s1, s2) -> {
            // "any" sorts before every other label and compares equal only to itself.
            if (s1.equals(getString("CATALOG_FILTER_ANY"))) return s2.equals(getString("CATALOG_FILTER_ANY")) ? 0 : -1;
            if (s2.equals(getString("CATALOG_FILTER_ANY"))) return 1;

            return collator.compare(s1,s2);
        });
        return options;
    }

    public static ObservableList<String> getSetsList() {
        ObservableList<String> options = FXCollections.observableArrayList();
        options.add(getString("CATALOG_FILTER_ANY"));
        // Set labels follow "any" in the order the parser returns them.
        options.addAll(CardSetsParser.getSetsAsOptionArray());
        return options;
    }

    public static ObservableList<String> getRestrictList() {
        ObservableList<String> options = FXCollections.observableArrayList();
        // One localized label per restriction token, in token order; parseRestrictOptionFilter
        // relies on this order to map a label back to a RestrictType. The two special entries are
        // appended after these tokens.
        options.addAll(Stream.of(CARD_RESTRICT_TEXT_TOKENS)
                .map(LanguageParser::getString).toList());
        options.add(getString("CATALOG_FILTER_RESTRICT_SIMULTANEOUS"));
        options.add(getString("CATALOG_FILTER_RESTRICT_UNRELEASED"));
        return options;
    }

    public static ObservableList<String> getFormatList() {
        ObservableList<String> options = FXCollections.observableArrayList();
        options.add(getString("CATALOG_FILTER_ANY"));
        for (PlayFormat playFormat : PlayFormat.values()) options.add(playFormat.getLabel());
        return options;
    }

    public static int parseNumberOptionFilter(String str) {
        // An empty field yields -1, meaning no number filter. Any other text reaching here is
        // digits only because of formatterNumerical.
        return str.isEmpty() ? -1 : Integer.parseInt(str);
    }

    public static String parseSetOptionFilter(String str) {
        // Only the first character is compared with the first character of the "any" label. A
        // match yields "", meaning no set filter; otherwise the label is turned into its set
        // prefix.
        return (str.charAt(0) != getString("CATALOG_FILTER_ANY").charAt(0))
                ? CardSetsParser.getSetPrefix(str) : "";
    }

    public static RestrictType parseRestrictOptionFilter(String str) {
        if (str.charAt(0) == getString("CATALOG_FILTER_ANY").charAt(0)) return RestrictType.NONE;
        // The two special entries are not banlist levels, so they map to NONE here and are handled
        // by parseSpecialRestrictOptionFilter.
        if (str.equals(getString("CATALOG_FILTER_RESTRICT_SIMULTANEOUS"))
            || str.equals(getString("CATALOG_FILTER_RESTRICT_UNRELEASED"))) return RestrictType.NONE;

        // Index 0 is the fallback for labels that match no token; the loop starts at 1 for this
        // reason. A label equal to the string for token 2 returns RestrictType.values()[2], which
        // assumes the enum order follows the token array. If labels repeat, the last match wins.
        int arrayId = 0;
        for (int i = 1; i < CARD_RESTRICT_TEXT_TOKENS.length; i++) {
            if (str.equals(getString(CARD_RESTRICT_TEXT_TOKENS[i]))) arrayId = i;
        }
        return RestrictType.values()[arrayId];
    }

    public static SpecialRestrictType parseSpecialRestrictOptionFilter(String str) {
        // null means no special restriction filter, both for "any" and for any ordinary banlist
        // label.
        if (str.charAt(0) == getString("CATALOG_FILTER_ANY").charAt(0)) return null;
        if (str.equals(getString("CATALOG_FILTER_RESTRICT_SIMULTANEOUS"))) return SIMULTANEOUS;
        if (str.equals(getString("CATALOG_FILTER_RESTRICT_UNRELEASED"))) return UNRELEASED;

        return null;
    }

    public static PlayFormat parseFormatOptionFilter(String str) {
        // Needs an exact label match, so "any" or an unknown label yields null, meaning no format
        // filter.
        return Arrays.stream(PlayFormat.values()).filter(playFormat -> playFormat.getLabel().equals(str))
                .findFirst().orElse(null);
    }
}
