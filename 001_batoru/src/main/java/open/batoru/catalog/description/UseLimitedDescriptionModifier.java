/*
 * Wraps ability segments of one card in "@?"…"@@", but only the given ability's segment, and only
 * when that segment carries a use-limit token.
 */
package open.batoru.catalog.description;

import java.util.regex.Pattern;

import open.batoru.core.gameplay.CardIndex;

public class UseLimitedDescriptionModifier extends PatternDescriptionModifier {
    /**
     * Matches a "$", then T or G, then one or more digits.
     */
    private static final Pattern PATTERN_USE_LIMIT = Pattern.compile("\\$[TG]\\d+");
    private String sourceDescription;

    public UseLimitedDescriptionModifier(CardIndex cardIndex, int abilityId) {
        super(cardIndex, "(?<!>|\\[@)([@+|^{])([UAE])(.*?)(?=@@|~|\\n|$)(?!(\n\\$|@>))", "@?$0@@");
        sourceDescription = cardIndex.getIndexedInstance().getAbilityDescriptionsList().get(abilityId);
        sourceDescription = sourceDescription.substring(sourceDescription.indexOf(":") + 1);
    }

    @Override
    public boolean shouldModify(CardIndex cardIndex, String currentString) {
        //只处理来自该能力且带有使用次数限制标记的文本
        if (!sourceDescription.startsWith(currentString.substring(currentString.indexOf(":") + 1))) { return false; }

        return PATTERN_USE_LIMIT.matcher(currentString).find();
    }
}
