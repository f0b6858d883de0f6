/*
 * Contract for rewriting a card's description text before it is shown.
 */
package open.batoru.catalog.description;

import open.batoru.core.gameplay.CardIndex;

public interface DescriptionModifier {
    String processModifier(CardIndex cardIndex, String description);
}
