/*
 * Marks each "~{" segment with "@!"…"@@" on every card.
 */
package open.batoru.catalog.description;

public class UnbondedDescriptionModifier extends PatternDescriptionModifier {
    public UnbondedDescriptionModifier() {
        super("~\\{(.*?)(@@|$)", "@!$0@@");
    }
}
