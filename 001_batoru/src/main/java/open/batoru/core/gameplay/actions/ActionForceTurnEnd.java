/*
 * Terminates the effect buckets of both the turn player and the opponent, clears the effects
 * sidebar, then asks the game rules to end the turn and completes at once.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameAction;
import open.batoru.ui.UI;

// Action that forcibly ends the current turn.
public class ActionForceTurnEnd extends GameAction<Object> {
    @Override
    protected void dispatch() {
        Game.getCurrentGame().getGameRules().getEffectProcessor().
                getTurnPlayerBucket().terminate();
        Game.getCurrentGame().getGameRules().getEffectProcessor().
                getTurnPlayerOpponentBucket().terminate();
        UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().clearAll();
        Game.getCurrentGame().getGameRules().forceEndTurn();

        setAsCompleted();
    }
}
