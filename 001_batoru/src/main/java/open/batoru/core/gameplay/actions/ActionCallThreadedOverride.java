package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.actions.override.OverrideResult;
import open.batoru.core.gameplay.callback.CallbackGameAction;
import open.batoru.core.gameplay.callback.CallbackThread;

/**
 * Runs the override of a blocked action that had no callback thread of its own. The override
 * queues its choices and replacement actions from a new callback thread, then the actions
 * suspended by the block are resumed.
 */
public class ActionCallThreadedOverride extends CallbackGameAction {

    private final OverrideResult overrideResult;

    public ActionCallThreadedOverride(OverrideResult overrideResult) {
        this.overrideResult = overrideResult;
        // Rules are processed once the override is done (resumeSuspendedActions), not in between.
        treatAsMidEffAction();
    }

    @Override
    protected void dispatch() {
        startCallbackThread(new CallbackThread(this) {
            @Override
            public void run() {
                overrideResult.execThreadedActionOverride(ActionCallThreadedOverride.this);
                Game.getCurrentGame().getActionQueue().resumeSuspendedActions();
            }
        });
        setAsCompleted();
    }
}
