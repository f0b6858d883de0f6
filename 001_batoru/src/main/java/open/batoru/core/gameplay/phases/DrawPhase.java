package open.batoru.core.gameplay.phases;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionDraw;
import open.batoru.core.gameplay.actions.ActionPhaseAdvanceEnd;

/**
 * The turn player draws. The server sends the number and the cards, so both sides queue the same
 * request.
 */
public class DrawPhase extends Phase {

    public DrawPhase(GameConst.GamePhase id) {
        super(id);
    }

    @Override
    void onStart() {
        Log.printMessage("start: draw");
        Game.getCurrentGame().getActionQueue().addAction(new ActionDraw());
    }

    @Override
    public void onIdle() {
        Game.getCurrentGame().getActionQueue().addAction(new ActionPhaseAdvanceEnd());
    }
}
