package open.batoru.core.gameplay.actions;

import open.batoru.core.gameplay.GameAction;

/**
 * Completes at once and keeps any data put in its table beforehand. Holds an order id where the
 * other client queues a real action, or carries data for its caller.
 */
public class ActionEmpty<T> extends GameAction<T> {

    @Override
    protected void dispatch() {
        setAsCompleted();
    }
}
