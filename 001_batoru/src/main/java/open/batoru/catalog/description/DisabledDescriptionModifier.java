/*
 * Wraps ability segments of a card's description in "@?" and "@@" markers. Only the segment whose
 * text after its first colon begins the given ability's stored description is wrapped.
 */
package open.batoru.catalog.description;

import open.batoru.core.gameplay.CardIndex;

public class DisabledDescriptionModifier extends PatternDescriptionModifier {
    private String sourceDescription;

    public DisabledDescriptionModifier(CardIndex cardIndex, int abilityId) {
        super(cardIndex, "(?<!>|\\[@)(([@+|^{])([UAEC])|~[@|#|!])(.*?)(?=@@|~|\\n|$)(?!(\n\\$|@>))", "@?$0@@");
        sourceDescription = cardIndex.getIndexedInstance().getAbilityDescriptionsList().get(abilityId);
        // Everything up to the first colon is dropped; with no colon the whole text stays.
        sourceDescription = sourceDescription.substring(sourceDescription.indexOf(":") + 1);
    }

    @Override
    public boolean shouldModify(CardIndex cardIndex, String currentString) {
        return sourceDescription.startsWith(currentString.substring(currentString.indexOf(":") + 1));
    }
}
