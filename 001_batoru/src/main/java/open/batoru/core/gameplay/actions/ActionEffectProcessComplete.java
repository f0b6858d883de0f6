package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameAction;

/**
 * Action which marks end of effect processing and resolves any waiting effects.
 */
public class ActionEffectProcessComplete extends GameAction<Object> {

    @Override
    protected void dispatch() {
        Game.getCurrentGame().getGameRules().getEffectProcessor().setAsIdle(true);
        Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
        setAsCompleted();
    }
}
