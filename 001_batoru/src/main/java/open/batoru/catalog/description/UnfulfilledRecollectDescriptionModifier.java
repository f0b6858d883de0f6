/*
 * Marks each "&E" segment with "@?"…"@0" on every card.
 */
package open.batoru.catalog.description;

public class UnfulfilledRecollectDescriptionModifier extends PatternDescriptionModifier {
    public UnfulfilledRecollectDescriptionModifier() {
        super("&E(.*?)(?=@@|$|~)", "@?$0@0");
    }
}
