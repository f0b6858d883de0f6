/*
 * Builds the localized strings and icon rows shown in a card's details from card data and ability
 * costs. All members are static, and no fields are kept. Fixed pieces come from LanguageParser
 * keys and labels from the CardConst enums. A card with several values prints its primary value
 * first and the others in enum or stored order, joined by " / " or by newlines. Ener cost icons
 * are compared color by color with the unmodified cost, so that reduced, removed and added colors
 * each get their own background.
 */
package open.batoru.catalog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

import open.batoru.Main;
import open.batoru.data.CardConst;
import open.batoru.data.CardDataColor;
import open.batoru.data.CardDataLRIGType;
import open.batoru.data.CardDataSIGNIClass;
import open.batoru.data.Cost;
import open.batoru.data.ModifiableString;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.cost.CoinCost;
import open.batoru.data.ability.cost.EnerCost;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UIConst;

public class UtilCardDataFormatter {
    public static String formatType(CardConst.CardType cardType) {
        // Wraps the enum label in the first bracket pair from the language table, with no spaces
        // added.
        return LanguageParser.getString("CARD_INFO_BRACKET_1L") + cardType.getLabel() + LanguageParser.getString("CARD_INFO_BRACKET_1R");
    }

    public static String formatLevel(int cardLevel) {
        return LanguageParser.getString("CARD_INFO_LEVEL") + " " + cardLevel;
    }

    public static String formatPower(double cardPower) {
        // Infinite power prints as ∞, and any finite value is rounded to a whole number with no
        // grouping, so 12000.0 gives the label, a space and "12000".
        return LanguageParser.getString("CARD_INFO_POWER") + " " + (cardPower != Double.POSITIVE_INFINITY? String.format("%.0f", cardPower) : "∞");
    }

    public static String formatCoins(int cardCoins) {
        // The plus sign is always written, so 3 coins reads as the label followed by " +3".
        return LanguageParser.getString("CARD_INFO_COINS") + " +" + cardCoins;
    }

    public static String formatCost(int cardCost) {
        return LanguageParser.getString("CARD_INFO_COST") + " " + cardCost;
    }

    public static String formatLimit(double cardLimit, boolean showSign) {
        // showSign adds "+" only to finite limits, so 2.0 with showSign gives " +2", while an
        // infinite limit is a bare ∞.
        return LanguageParser.getString("CARD_INFO_LIMIT") + " " + (cardLimit != Double.POSITIVE_INFINITY?
                (showSign? "+" : "") + String.format("%.0f", cardLimit) : "∞");
    }

    //从第三种颜色起改用短标签
    public static String formatColor(CardDataColor dataCardColor) {
        // The primary color is printed in full first, and the other matched colors are gathered in
        // cacheArray, whose slot 0 is never printed by the join loop below.
        CardConst.CardColor primaryColor = dataCardColor.getPrimaryValue();

        ArrayList<String> cacheArray = new ArrayList<>();
        StringBuilder stringColor = new StringBuilder();

        // The primary is skipped only when it is COLORLESS while other color flags are also set,
        // so a purely colorless card still prints its colorless label.
        if (primaryColor != CardConst.CardColor.COLORLESS || dataCardColor.getValue() == CardConst.CardColor.COLORLESS.getFlag()) {
            stringColor.append(primaryColor.getLabel());
            cacheArray.add(stringColor.toString());
        }

        for (CardConst.CardColor color : CardConst.CardColor.values()) {
            if (dataCardColor.matches(color) && color != primaryColor) {
                // This happens only when the primary was skipped: the first other color becomes
                // the leading full label, and its entry lands in slot 0, which is not printed.
                if (stringColor.isEmpty()) {
                    stringColor.append(color.getLabel());
                }

                // Example with primary P and other colors A then B: A hits size 1 and is kept
                // whole, giving "P / A"; B hits size 2, so P switches to its short label, A is cut
                // to its first character and B is added short.
                switch (cacheArray.size()) {
                    case 1 -> {
                        cacheArray.add(color.getLabel());
                        continue;
                    }
                    case 2 -> {
                        stringColor = new StringBuilder(primaryColor.getLabel().length() > 1? String.valueOf(primaryColor.getShortLabel()) : primaryColor.getLabel());
                        cacheArray.set(1, String.valueOf(cacheArray.get(1).charAt(0)));
                    }
                }
                // From the third entry on, a color whose label is longer than one character is
                // added by its short label.
                cacheArray.add(String.valueOf(color.getLabel().length() > 1? color.getShortLabel() : color.getLabel()));
            }
        }

        for (int i = 1; i < cacheArray.size(); i++) {
            stringColor.append(" / ").append(cacheArray.get(i));
        }

        return stringColor.toString();
    }

    public static String formatLRIGType(CardDataLRIGType dataCardLRIGType, boolean isLimitedText) {
        CardConst.CardLRIGType primaryLRIGType = dataCardLRIGType.getPrimaryValue();
        // No LRIG limit yields an empty string rather than empty brackets.
        if (primaryLRIGType == CardConst.CardLRIGType.NO_LRIG_LIMIT) {return "";}

        StringBuilder stringLRIGType = new StringBuilder(LanguageParser.getString("CARD_INFO_BRACKET_2L") + primaryLRIGType.getLabel());
        // Secondary types follow the enum declaration order, not the order stored on the card.
        for (CardConst.CardLRIGType cardLRIGType : CardConst.CardLRIGType.values()) {
            if (dataCardLRIGType.matches(cardLRIGType) && cardLRIGType != primaryLRIGType) {
                stringLRIGType.append(" / ").append(cardLRIGType.getLabel());
            }
        }
        stringLRIGType.append(LanguageParser.getString("CARD_INFO_BRACKET_2R"));
        if (isLimitedText) {
            stringLRIGType.append(" ").append(LanguageParser.getString("CARD_INFO_LRIG_LIMITED"));
        }
        return stringLRIGType.toString();
    }

    public static String formatSIGNIClass(CardDataSIGNIClass dataCardSIGNIClass) {
        CardDataSIGNIClass.CardSIGNIClassValue primarySIGNIClass = dataCardSIGNIClass.getPrimaryValue();
        // With no primary value the result is empty.
        if (primarySIGNIClass == null) {return "";}

        StringBuilder stringSIGNIClass = new StringBuilder();
        for (CardDataSIGNIClass.CardSIGNIClassValue cardSIGNIClassValue : dataCardSIGNIClass.getValue()) {
            // Only classes that match exactly in the primary value's generation are printed, each
            // in brackets, with a newline before every entry that is not the primary value itself.
            if (!dataCardSIGNIClass.matchesExact(primarySIGNIClass.generation(), cardSIGNIClassValue.cardSIGNIClass())) {continue;}
            if (!cardSIGNIClassValue.equals(primarySIGNIClass)) {
                stringSIGNIClass.append("\n");
            }

            stringSIGNIClass.append(LanguageParser.getString("CARD_INFO_BRACKET_2L"))
                    .append(cardSIGNIClassValue.cardSIGNIClass().getLabel())
                    .append(LanguageParser.getString("CARD_INFO_BRACKET_2R"));
        }
        return stringSIGNIClass.toString();
    }

    public static String formatSIGNIClassFamily(CardDataSIGNIClass dataCardSIGNIClass) {
        CardDataSIGNIClass.CardSIGNIClassValue primarySIGNIClass = dataCardSIGNIClass.getPrimaryValue();
        if (primarySIGNIClass == null) {return "";}

        StringBuilder stringSIGNIClassFamily = new StringBuilder();
        for (CardDataSIGNIClass.CardSIGNIClassValue cardSIGNIClassValue : dataCardSIGNIClass.getValue()) {
            CardConst.CardSIGNIClassFamily family = cardSIGNIClassValue.cardSIGNIClass().getClassFamily();
            // Each family is printed once: the check is a substring search in the text built so
            // far, so a second class of a family already listed is skipped.
            if (dataCardSIGNIClass.matchesExact(primarySIGNIClass.generation(), cardSIGNIClassValue.cardSIGNIClass()) &&
                    !stringSIGNIClassFamily.toString().contains(family.getLabel())) {
                if (!cardSIGNIClassValue.equals(primarySIGNIClass)) {
                    stringSIGNIClassFamily.append("\n");
                }

                stringSIGNIClassFamily.append(LanguageParser.getString("CARD_INFO_BRACKET_3L"))
                        .append(family.getLabel());
                // Every family except FACTION also carries the primary generation's label inside
                // the brackets.
                if (family != CardConst.CardSIGNIClassFamily.FACTION) {
                    stringSIGNIClassFamily.append(" ").append(primarySIGNIClass.generation().getLabel());
                }

                stringSIGNIClassFamily.append(LanguageParser.getString("CARD_INFO_BRACKET_3R"));
            }
        }
        return stringSIGNIClassFamily.toString();
    }

    public static String formatSIGNIClassMaskedSingle(CardConst.CardSIGNIClass cardSIGNIClass) {
        // A class other than ORIGIN reads as family label, " : ", class label; ORIGIN shows its
        // own label alone.
        if (cardSIGNIClass != CardConst.CardSIGNIClass.ORIGIN) {
            return cardSIGNIClass.getClassFamily().getLabel() + " : " + cardSIGNIClass.getLabel();
        }
        return CardConst.CardSIGNIClass.ORIGIN.getLabel();
    }

    //向 TilePane 添加能量和币图标，能量图标被包在 StackPane 中，用于颜色显示
    public static void formatCostIcons(TilePane containerIcons, List<AbilityCostList> dataCostListsDefault, List<AbilityCostList> dataCostListsModified) {
        //将图标转换为 ImageView 并添加到 TilePane
        for (int i = 0; i < dataCostListsModified.size(); i++) {
            // Only the modified lists drive the icons; the default lists are used solely in the
            // reference comparison that colors the separator.
            AbilityCostList costList = dataCostListsModified.get(i);
            for (AbilityCost cost : costList.getDataArray()) {
                if (cost instanceof EnerCost enerCost) {
                    ModifiableString modCost = enerCost.getCostString();
                    String costStringDefault = modCost.getDefaultValue();
                    String costStringModified = modCost.getValue();
                    // Both maps count colors per cost string, so that each icon can be judged
                    // against the unmodified cost.
                    Map<CardConst.CardColor, Integer> mapDefault = Cost.getMappedColorsCount(costStringDefault);
                    Map<CardConst.CardColor, Integer> mapModified = Cost.getMappedColorsCount(costStringModified);
                    Map<CardConst.CardColor, Integer> mapTemp = new HashMap<>();
                    for (char c : costStringModified.toCharArray()) {
                        CardConst.CardColor color = CardConst.CardColor.getColorByShortLabel(c);
                        Background background = null;
                        // A color whose total fell below the default puts the light green
                        // background on every icon of that color.
                        if (mapModified.get(color) < mapDefault.get(color)) {
                            background = UIConst.Style.BACKGROUND_GREEN_LIGHT;
                        } else {
                            // Otherwise occurrences are counted as they appear, and each one past
                            // the default count is deep red. For example, default XXY and modified
                            // XYY give a green X, a plain first Y and a red second Y.
                            int count = mapTemp.merge(color, 1, Integer::sum);
                            if (count > mapDefault.get(color)) {
                                background = UIConst.Style.BACKGROUND_RED_DEEP;
                            }
                        }
                        addEnerIcon(containerIcons, background, Main.getImageCache().getColorIcon(color));
                    }
                    // Each color with a modified count of 0 and a nonzero default count gets a
                    // green zero icon, so a color that was removed stays visible.
                    mapModified.entrySet().stream()
                            .filter(entry -> entry.getValue() == 0 && mapDefault.get(entry.getKey()) != 0)
                            .forEach(entry -> addEnerIcon(containerIcons, UIConst.Style.BACKGROUND_GREEN_LIGHT,
                                    Main.getImageCache().getColorZeroIcon(entry.getKey())));

                } else if (cost instanceof CoinCost) {
                    // A coin cost adds one plain coin icon for each unit of its minimum count,
                    // with no background wrapper.
                    for (int ii = 0; ii < cost.getCostMinCount(); ii++) {
                        //代价中只有最小值
                        containerIcons.getChildren().add(new ImageView(Main.getImageCache().getCoinIcon()));
                    }
                }
            }

            // Separators go only between cost lists and never after the last one.
            if (i != dataCostListsModified.size() - 1) {
                Text textSeparator = new Text(" / ");
                // This compares references: passing the same list object for both arguments keeps
                // the Text's default fill, and any other pair makes the separator white.
                if (dataCostListsDefault != dataCostListsModified) {
                    textSeparator.setFill(Color.WHITE);
                }

                containerIcons.getChildren().add(textSeparator);
            }
        }
    }

    /**
     * Each ener icon gets its own StackPane so that a background can show behind the 20 by 20
     * image; a null background leaves the pane's default.
     */
    private static void addEnerIcon(TilePane containerIcons, Background background, Image icon) {
        StackPane containerIcon = new StackPane();
        if (background != null) {
            containerIcon.setBackground(background);
        }

        ImageView imageIcon = new ImageView(icon);
        imageIcon.setFitWidth(20);
        imageIcon.setFitHeight(20);

        containerIcon.getChildren().add(imageIcon);
        containerIcons.getChildren().add(containerIcon);
    }
}
