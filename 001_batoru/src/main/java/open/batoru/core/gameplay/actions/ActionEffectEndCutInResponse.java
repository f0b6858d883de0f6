package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CutInResponse;
import open.batoru.core.gameplay.GameAction;

/**
 * Action that ends current cut-in response.
 */
public class ActionEffectEndCutInResponse extends GameAction<Boolean> {

    @Override
    protected void dispatch() {
        treatAsMidEffAction();
        CutInResponse currentCutInResponse = Game.getCurrentGame().getGameRules().getEffectProcessor().getCutInResponse();
        if (currentCutInResponse != null) {
            // The effect goes on from here: busy before the release, so the idle pass after this
            // action does not see the cut-in still open and end it a second time.
            Game.getCurrentGame().getGameRules().getEffectProcessor().setAsIdle(false);
            currentCutInResponse.getSourceCallbackThread().releaseThreadLock();
        }

        setAsCompleted();
    }
}
