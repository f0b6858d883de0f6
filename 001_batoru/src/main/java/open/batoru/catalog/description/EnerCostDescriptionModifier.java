/*
 * Rewrites the cost part of one ability's text on one card so that it shows the current, possibly
 * modified, ener cost with highlight markers. The constructor resolves the ability's source
 * description. processModifier then finds the segment whose effect text occurs in that description
 * and replaces or prefixes the ener tokens of its cost. Reduced colors are wrapped in "@G"…"@0",
 * added ones in "@R"…"@0", and removed colors get a zero token. Descriptions of other cards pass
 * through unchanged.
 */
package open.batoru.catalog.description;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.CardConst;
import open.batoru.data.Cost;
import open.batoru.data.ModifiableString;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.cost.EnerCost;

public class EnerCostDescriptionModifier implements DescriptionModifier {
    /**
     * Group 3 is the cost text between the marker letter and the first ASCII or full-width colon;
     * group 4 is the text after it, up to "@@", "~", a newline or the end.
     */
    private static final Pattern PATTERN_COST = Pattern.compile("(?<!>|\\[@)([@+|^{])([AE])(.*?)[:：](.*?)(?=@@|~|\\n|$)", Pattern.DOTALL);
    /**
     * Matches the first run that starts with "%" and ends before the next "@", "#" or "$", or at
     * the end; this run gets replaced below.
     */
    private static final Pattern PATTERN_COST_ENER = Pattern.compile("(%.*?(?=[@#$]|$))");

    private final CardIndex cardIndex;
    private final EnerCost enerCost;
    private String sourceDescription;
    private final boolean isNewlyAddedCost;

    public EnerCostDescriptionModifier(CardIndex cardIndex, EnerCost enerCost, boolean isNewlyAddedCost) {
        this.cardIndex = cardIndex;
        this.enerCost = enerCost;
        sourceDescription = getSourceDescription(cardIndex, enerCost.getSourceAbility());
        // Only the text after the first colon is kept so that it can be compared with group 4 of
        // PATTERN_COST.
        sourceDescription = sourceDescription.substring(sourceDescription.indexOf(":") + 1);
        this.isNewlyAddedCost = isNewlyAddedCost;
    }

    private static String getSourceDescription(CardIndex cardIndex, Ability ability) {
        // An ability the card owns directly is looked up by id. An attached ability walks the
        // attach chain to the first ability that holds nested descriptions and reads the one at
        // its offset, or yields an empty string when the chain has none.
        if (ability.getSourceAttachAbility() == null) {
            return cardIndex.getIndexedInstance().getAbilityDescriptionsList().get(ability.getAbilityId());
        }
        Ability sourceAttachAbility = ability.getSourceAttachAbility();
        while (sourceAttachAbility != null && sourceAttachAbility.getTotalNestedAbilityDescriptions() == 0) {
            sourceAttachAbility = sourceAttachAbility.getSourceAttachAbility();
        }
        if (sourceAttachAbility == null) { return ""; }
        return sourceAttachAbility.getNestedAbilityDescription(ability.getNestedDescriptionOffset());
    }

    @Override
    public String processModifier(CardIndex cardIndex, String description) {
        // This is an identity comparison, so only the CardIndex instance given at construction is
        // rewritten.
        if (this.cardIndex != cardIndex) {return description;}

        Matcher matcher = PATTERN_COST.matcher(description);
        boolean found = false;
        // The first segment whose tail occurs in the source description wins, and breaking out
        // keeps the matcher on it, because group 3 and its bounds are read below.
        while (matcher.find()) {
            String currentStringTail = matcher.group(4);
            if (sourceDescription.contains(currentStringTail)) {
                found = true;
                break;
            }
        }
        if (!found) {
            return description;
        }

        String descriptionCostDefault = matcher.group(3);
        Matcher matcherEner = PATTERN_COST_ENER.matcher(descriptionCostDefault);
        boolean hasEnerCost = matcherEner.find();
        StringBuilder descriptionCostEner = new StringBuilder();
        ModifiableString modCost = enerCost.getCostString();
        String costStringDefault = modCost.getDefaultValue();
        String costStringModified = modCost.getValue();
        Map<CardConst.CardColor, Integer> mapDefault = Cost.getMappedColorsCount(costStringDefault);
        Map<CardConst.CardColor, Integer> mapModified = Cost.getMappedColorsCount(costStringModified);
        Map<CardConst.CardColor, Integer> mapTemp = new HashMap<>();
        // Each character of the modified cost becomes one "%" token, prefixed with "@G" when its
        // color is now below its default count.
        for (int i = 0; i < costStringModified.length(); i++) {
            CardConst.CardColor color = CardConst.CardColor.getColorByShortLabel(costStringModified.charAt(i));
            boolean hasBackground = false;
            if (mapModified.get(color) < mapDefault.get(color)) {
                descriptionCostEner.append("@G");
                hasBackground = true;
            } else {
                int count = mapTemp.merge(color, 1, Integer::sum);
                // Every non-reduced token is red when the cost is newly added, when the default is
                // empty or when both strings have the same length; otherwise only occurrences past
                // the default count are red. For example, default XY and modified XX are the same
                // length, so both X tokens are red.
                if (isNewlyAddedCost || costStringDefault.isEmpty() ||
                        (costStringDefault.length() == costStringModified.length() ||
                                count > mapDefault.get(color))) {
                    descriptionCostEner.append("@R");
                    hasBackground = true;
                }
            }
            descriptionCostEner.append("%").append(color.getShortLabel());
            descriptionCostEner.append(hasBackground? "@0 " : " ");
        }

        // A color reported with count 0 in the modified cost and a nonzero default count gets a
        // green zero token.
        mapModified.entrySet().stream()
                .filter(entry -> entry.getValue() == 0 && mapDefault.get(entry.getKey()) != 0)
                .forEach(entry -> descriptionCostEner.append("@G%").append(entry.getKey().getShortLabel()).append("0")
                        .append("@0 "));

        //避免没有修改
        if (descriptionCostEner.isEmpty()) {return description;}

        // If an ener run exists, it is replaced in place: the builder's trailing space is cut and
        // one space is added back. Without a run, the tokens go before the whole cost text and
        // keep their trailing space.
        if (hasEnerCost) {
            return description.substring(0, matcher.start(3)) +
                    descriptionCostDefault.substring(0, matcherEner.start()) +
                    descriptionCostEner.deleteCharAt(descriptionCostEner.length() - 1) + " " +
                    descriptionCostDefault.substring(matcherEner.end()) +
                    description.substring(matcher.end(3));
        }
        return description.substring(0, matcher.start(3)) + descriptionCostEner +
                descriptionCostDefault + description.substring(matcher.end(3));
    }
}
