/*
 * Mandatory cost choice titled with the guard hint. It changes only the rule for when the window
 * is shown and when a cost is picked automatically.
 */
package open.batoru.core.gameplay.actions;

import java.util.List;

import open.batoru.core.Game;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowChoiceCost;
import open.batoru.parsers.LanguageParser;

public class ActionManualChoiceCostGuard extends ActionManualChoiceCost
{

    public ActionManualChoiceCostGuard(List<AbilityCostList> dataCostLists, boolean shouldDisableGuardSkip) {
        // isMandatory is true, so the parent's dispatch never completes early when no cost is
        // payable.
        super(LanguageParser.getString("ABILITY_TARGET_HINT_GUARD"), dataCostLists, true);
        // Disable skipping the guard choice if requested
        forceDisableSkip(shouldDisableGuardSkip);
    }

    @Override
    final void addWindow(OverlayWindowChoiceCost window) {
        // Guard specific actions: if there is only 1 payable choice, and it only has 1 action, we auto select it!
        if ((!window.getDataPayableCostLists().isEmpty())
                && ((window.getDataPayableCostLists().size() != 1)
                || ((dataCostLists.get(window.getDataPayableCostLists().getFirst()).getDataArray().size() != 1) && !shouldDisableSkip)
        )
                || Game.getCurrentGame().getFakeReceiver() != null) {
            // Shown if some cost is payable and either the count is not exactly one, or the single
            // cost has more than one entry while skipping is allowed. With a fake receiver it is
            // always shown.
            OverlayWindow.addToFieldOverlay(window);
        }
        else {
            // Example: one payable cost with one entry picks that cost's index. If no cost is
            // payable, -1 is passed instead.
            window.getOnCostChosenHandler().handle(window.getDataPayableCostLists().size() == 1 ? window.getDataPayableCostLists().getFirst() : -1);
        }
    }
}
