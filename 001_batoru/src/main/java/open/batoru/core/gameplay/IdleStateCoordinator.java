package open.batoru.core.gameplay;

import java.util.HashSet;
import java.util.Set;

import javafx.application.Platform;

import open.batoru.core.Game;

/**
 * Tracks objects doing work. The current phase hears onBusy when the first object starts and
 * internalOnIdle when the last one finishes.
 */
public class IdleStateCoordinator {
    private final Set<Object> busyObjects = new HashSet<>();
    /**
     * Set once the phase has heard internalOnIdle, cleared when work starts again: idle calls
     * from two threads (a child action's rule pass on the FX thread and the queue's) would
     * otherwise call the phase's idle hook twice and end the phase twice.
     */
    private boolean isIdleHandled;

    public synchronized void markAsBusy(Object object) {
        // Marking the same object twice is ignored, so a single markAsIdle releases it.
        if (!this.busyObjects.add(object)) {
            return;
        }

        if (this.busyObjects.size() == 1) {
            isIdleHandled = false;

            Platform.runLater(() -> {
                // The check is repeated in the deferred call because the set may change before it
                // runs.
                synchronized (this) {
                    if (this.busyObjects.isEmpty()) {
                        return;
                    }
                }

                Game.getCurrentGame().getGameRules().getPhaseList().getCurrentPhase().onBusy();
            });
        }
    }

    public void markAsIdle(Object object) {
        synchronized (this) {
            this.busyObjects.remove(object);

            if (!this.busyObjects.isEmpty()) {

                return;
            }
        }

        Platform.runLater(() -> {
            synchronized (this) {
                if (!this.busyObjects.isEmpty() || isIdleHandled) {
                    return;
                }
                isIdleHandled = true;
            }
            Game.getCurrentGame().getGameRules().getPhaseList().getCurrentPhase().internalOnIdle();
        });

        // Unlike the phase callback, the fake receiver is told at once, with the order id after
        // the last processed action.
        if (Game.getCurrentGame().getFakeReceiver() != null) {
            Game.getCurrentGame().getFakeReceiver().processIdle(Game.getCurrentGame().getActionQueue().getLastProcessedAction().getOrderId()+1);
        }
    }
}
