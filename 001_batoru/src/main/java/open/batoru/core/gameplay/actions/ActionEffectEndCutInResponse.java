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
            currentCutInResponse.getSourceCallbackThread().releaseThreadLock();
        }

        setAsCompleted();
    }
}
