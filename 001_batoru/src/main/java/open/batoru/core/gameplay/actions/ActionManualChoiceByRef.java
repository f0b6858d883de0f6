/*
 * Manual choice whose window also gets a title ref type, a card index and an array of reference
 * abilities. It still reuses the parent's button wiring, server round trip and completion.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ability.Ability;
import open.batoru.game.overlay.window.OverlayWindowChoiceByRef;

public class ActionManualChoiceByRef extends ActionManualChoice
{
    private final String titleRefType;
    private final CardIndex cardIndex;
    private final Ability[] listSourceAbilityRef;

    public ActionManualChoiceByRef(String titleRefType, CardIndex cardIndex, Ability sourceAbility, Ability[] listSourceAbilityRef, String listOptions[]) {
        super(sourceAbility, listOptions);
        this.cardIndex = cardIndex;
        this.listSourceAbilityRef = listSourceAbilityRef;
        this.titleRefType = titleRefType;
    }

    @Override
    protected void dispatch() {
        OverlayWindowChoiceByRef window = new OverlayWindowChoiceByRef(
                titleRefType, cardIndex, getSourceAbility(), listSourceAbilityRef, getListOptions());
        // addWindowActions also adds the window to the field overlay, so no separate add is needed
        // here.
        addWindowActions(window);
    }
}
