package open.batoru.core.gameplay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.gameplay.actions.ActionEmpty;
import open.batoru.ui.UI;
import open.batoru.ui.UserAttentionNotifier;

/**
 * Handles the ordering and processing of all GameActions.
 * For each GameAction, a corresponding ActionTask is created which is placed on a thread
 * ExecutorService to be executed in order.
 */
public class ActionQueue {
    /**
     * Keyed by order id. An entry leaves when its task completes or when suspendWaitingActions
     * moves it aside.
     */
    private final Map<Integer, GameAction<?>> mapActions;
    private final Map<GameAction<?>, ActionTask> mapActionTasks;
    /**
     * Order ids that have already run. Together with mapActions, this is the duplicate check for
     * new orders.
     */
    private final List<Integer> cacheCompletedActions;
    private final List<String> cacheActionsClassNames;
    private final List<GameAction<?>> suspendedActions;
    private final ConcurrentLinkedQueue<ActionTask> frozenActions;
    private final AtomicInteger lastOrder;
    private boolean isIdle;
    /**
     * A single thread, so tasks run one at a time. Each task runs whichever action holds the next
     * order, not necessarily the one it was created for.
     */
    private final ExecutorService exec;
    private ActionTask lastTask;
    private GameAction<?> lastProcessedAction;
    private boolean isStopped;
    private boolean isPaused;
    private boolean shouldPauseNext;
    private OnNextTaskEndHandler handlerOnNextTaskEnd;
    private OnActionDispatchedHandler handlerOnActionDispatched;

    /**
     * Constructs an ActionQueue.
     */
    public ActionQueue() {
        mapActions = new ConcurrentHashMap<>();
        mapActionTasks = new HashMap<>();
        cacheCompletedActions = Collections.synchronizedList(new ArrayList<>());
        cacheActionsClassNames = new ArrayList<>();
        suspendedActions = new ArrayList<>();
        frozenActions = new ConcurrentLinkedQueue<>();
        lastOrder = new AtomicInteger(0);
        exec = Executors.newSingleThreadExecutor();
    }

    /**
     * Adds an action to the queue. Adding an action signifies that the game is busy.
     * 
     * @param action the action to add
     * @return      the order number associated with the action
     */
    public int addAction(GameAction<?> action) {
        // Proposes the order after the last processed one. internalAddAction moves it forward if
        // that slot is taken.
        return internalAddAction(lastOrder.get() + 1, action, false);
    }

    /**
     * Adds a server-ordered action to the queue. Adding an action signifies that the game is busy.
     * 
     * @param orderId the order number given by the server
     * @param action  the action to add
     */
    public void addServerAction(int orderId, GameAction<?> action) {
        internalAddAction(orderId, action, true);
    }

    private int internalAddAction(int orderId, GameAction<?> action,
            boolean isServerOrder) {
        // Check null action
        if (action == null) {
            Log.printMessage(true, "Warning: Attempted to add a null action to ActionQueue.");
            return 0;
        }

        // Check out of order
        int currentLastOrder = getLastOrder();
        // Orders below the last processed one are dropped. As with every refusal here, 0 is
        // returned.
        if (orderId < currentLastOrder) {
            Log.printMessage(true, "Warning: Received action out of order: "+
                    orderId +" <= "+ currentLastOrder +" | "+ action);
            return 0;
        }

        // Check duplicates
        while (mapActions.containsKey(orderId) || cacheCompletedActions.contains(orderId)) {
            // ignore and increment order if player order
            if (isServerOrder) {
                Log.printMessage(true, "Warning: Received a duplicate action (already "+
                        "completed): "+ orderId +" | "+ action);
                return 0;
            }
            ++orderId;
        }

        Log.printMessage(orderId + ". "+ action);
        action.setOrderId(orderId);

        if (isServerOrder) {
            action.setAsServerOrder();
        }

        // Uses the same lock the task holds while looking up its order, so a put cannot fall
        // between the task's lookup and its entry into frozenActions.
        synchronized (mapActions) {
            mapActions.put(orderId, action);
        }
        // Only one frozen task is woken per added action. It checks the map again for its own
        // order.
        ActionTask lastFrozenAction = frozenActions.poll();
        if (lastFrozenAction != null) {
            lastFrozenAction.releaseThreadLock();
        }
        ActionTask task = new ActionTask();
        mapActionTasks.put(action, task);
        try {
            // Rejected once stop has shut the executor down.
            exec.submit(task);
        } catch (RejectedExecutionException ex) {
            Log.printMessage(true, "Warning: Execution of action was rejected: "+
                    orderId +" | "+ action);
            return 0;
        }

        // Every action with a callback locks its callback thread. The task releases that lock
        // after the action completes; a release that comes first is kept by the thread's flag.
        if (action.getCallbackAction() != null) {
            action.getCallbackAction().getCallbackThread().setThreadLock();
        }
        return orderId;
    }

    /**
     * Adds an empty action to the queue.
     * Empty action signifies that the game is busy.
     * 
     * @param hint text logged along with the order number
     */
    public void addEmptyAction(String hint) {
        // orderId is 0 if the action was refused.
        int orderId = addAction(new ActionEmpty<>());
        Log.printMessage(orderId +" = "+ hint);
    }

    /**
     * Adds an empty server-ordered action to the queue.
     * Empty action signifies that the game is busy.
     * 
     * @param orderId the order number given by the server
     * @param hint    text logged along with the order number
     */
    public void addEmptyServerAction(int orderId, String hint) {
        addServerAction(orderId, new ActionEmpty<>());
        Log.printMessage(orderId +" = "+ hint);
    }

    /**
     * Suspends all queued actions that have not yet been dispatched.
     */
    public void suspendWaitingActions() {
        Iterator<Map.Entry<Integer, GameAction<?>>> iterator = mapActions.entrySet().iterator();
        int minOrderId = 0;
        while (iterator.hasNext()){
            Map.Entry<Integer, GameAction<?>> entry = iterator.next();
            GameAction<?> actionWaiting = entry.getValue();
            // Only undispatched actions at or beyond the next order are moved aside. Whatever is
            // already running continues.
            if (!actionWaiting.isDispatched() && actionWaiting.getOrderId() >= getLastOrder() + 1) {
                Log.printMessage("!suspend: "+ actionWaiting +" ("+
                        actionWaiting.getOrderId() +")");
                // Despite its name, minOrderId ends up holding the highest suspended order id.
                if (actionWaiting.getOrderId() > minOrderId) {
                    minOrderId = actionWaiting.getOrderId();
                }
                suspendedActions.add(actionWaiting);
                iterator.remove();
                // Returning null removes the mapping, and the disabled task returns at once when
                // the executor reaches it.
                mapActionTasks.computeIfPresent(actionWaiting, (key, task) -> {
                    task.disable();
                    return null;
                });
            }
        }
        if (!suspendedActions.isEmpty()) {
            // Clears that id from the completed cache so that re-adding it is not rejected as a
            // duplicate.
            cacheCompletedActions.remove((Integer)minOrderId);
        }
    }

    /**
     * Resumes all actions that have been suspended. If none were suspended, the rule
     * processor is run instead.
     */
    public void resumeSuspendedActions() {
        if (suspendedActions.isEmpty()) {
            Game.getCurrentGame().getGameRules().getRuleProcessor().process();
        } else {
            Log.printMessage("!resume: "+ suspendedActions.size() +" actions");
            for (GameAction<?> suspendedAction : suspendedActions) {
                if (!suspendedAction.isServerOrder()) {
                    // Player actions get a fresh order id. Server actions keep the id the server
                    // gave them.
                    addAction(suspendedAction);
                } else {
                    addServerAction(suspendedAction.getOrderId(), suspendedAction);
                }
            }
            suspendedActions.clear();
        }
    }

    /**
     * Stops and terminates all pending actions tasks immediately. Always terminates the
     * current processing task.
     */
    public void stop() {
        // The flag is set before the current task is woken, so the woken task returns instead of
        // continuing. shutdownNow interrupts are only logged.
        isStopped = true;
        setLastActionAsComplete();
        exec.shutdownNow();
    }

    /**
     * Toggles the state of next-task pause. If true, then the action thread will pause after
     * the current {@code ActionTask} ends. If false after calling this method, then a paused
     * action thread will resume.
     */
    public void togglePause() {
        shouldPauseNext = !shouldPauseNext;
        // Wakes the task waiting at its pause point through lastTask.
        if (isPaused && !shouldPauseNext) {
            setLastActionAsComplete();
        }
    }

    /**
     * Sets the OnNextTaskEnd handler to be executed when the next {@code ActionTask} has
     * finished dispatching. If the queue is paused, the handler is executed immediately.
     */
    public void setOnNextTaskEnd(OnNextTaskEndHandler handler) {
        this.handlerOnNextTaskEnd = handler;
        if (isPaused) {
            // Runs on the caller's thread. The handler must not be null here.
            handler.handle();
        }
    }

    /**
     * Sets the OnActionDispatched handler to be executed when an {@code ActionTask}
     * is dispatched but before it has finished dispatching. Replaces any previously
     * set handler.
     */
    public void setOnActionDispatched(OnActionDispatchedHandler handler) {
        this.handlerOnActionDispatched = handler;
    }

    /**
     * Sets the last processed action to match orderId.
     * 
     * @param orderId the order number of the last processed action
     */
    public void setLastOrder(int orderId) {
        lastOrder.set(orderId);
    }

    /**
     * Gets the order of the last action processed by this ActionQueue.
     * Returns zero if no action has yet been processed.
     * 
     * @return the last order number
     */
    public int getLastOrder() {
        return lastOrder.get();
    }

    /**
     * Gets the last {@code GameAction} that was processed by the queue.
     * Returns null if no action has been processed.
     * 
     * @return the last processed action
     */
    public GameAction<?> getLastProcessedAction() {
        return lastProcessedAction;
    }

    /**
     * Gets the name of the action that corresponds to the supplied order.
     * 
     * @param orderId the order number of the action
     * @return the simple class name of the action, or "&lt;Unknown&gt;"
     */
    public String getActionClassName(int orderId) {
        // Order ids start at 1 and the cache at 0, so order 1 reads index 0.
        int arrayId = orderId - 1;
        return (arrayId >= 0 && arrayId < cacheActionsClassNames.size())?
                cacheActionsClassNames.get(arrayId) : "<Unknown>";
    }

    /**
     * Prepares the queue for the action that will be dispatched, so that the name of the
     * action can be retrieved via the {@code getActionClassName} method.
     * 
     * @param nextOrderId the order number of the next action
     * @param className   the class name of the next action
     */
    public void prepareNextActionClassName(int nextOrderId, String className) {
        if (nextOrderId == cacheActionsClassNames.size() + 1) {
            cacheActionsClassNames.add(className);
        }
    }

    /**
     * Checks whether the ActionQueue is currently processing actions or awaiting more to
     * be added.
     * 
     * @return true if the queue is not idle
     */
    public boolean isBusy() {
        return !isIdle;
    }

    /**
     * Marks the last selected {@code ActionTask} as done processing. Useful when the thread
     * must be forced to process to the next action.
     */
    public void setLastActionAsComplete() {
        // Before the first dispatch lastTask is null, and this does nothing.
        if (lastTask != null) {
            lastTask.releaseThreadLock();
        }
    }

    /**
     * Task run on the queue's executor for processing game actions.
     */
    private class ActionTask implements Runnable {
        private GameAction<?> action;
        private boolean isDisabled;

        private ActionTask() {
        }

        private void disable() {
            isDisabled = true;
        }

        /**
         * Synchronized so wait() and releaseThreadLock share this task's monitor. A notify cannot
         * arrive until the task is actually waiting, so no wake-up is lost.
         */
        @Override
        public synchronized void run() {
            if (isDisabled) {
                return;
            }

            int nextOrderId;
            // Waits until the next order exists in the map or the queue is stopped.
            while (true) {
                synchronized (mapActions) {
                    nextOrderId = getLastOrder() + 1;
                    action = mapActions.get(nextOrderId);
                    if (action != null || isStopped) {
                        break;
                    } else {
                        Log.printMessage("!frozen: "+ nextOrderId);
                        frozenActions.offer(this);
                    }
                }
                try {
                    wait();
                } catch (InterruptedException ex) {
                    Log.printMessage(true, "Warning: Interrupt attempt in ActionQueue thread (frozen).");
                }
                Log.printMessage("!unfrozen: "+ nextOrderId);

                synchronized (mapActions) {
                    // Leaves frozenActions only once its order has arrived. Otherwise it loops and
                    // waits again.
                    if (mapActions.containsKey(nextOrderId)) {
                        frozenActions.remove(this);
                    }
                }
            }

            if (isStopped) {
                return;
            }

            // If action was already completed before, then ignore the action.
            if (action.isCompleted()) {
                Log.printMessage(true, "Warning: Attempted to execute an already "+
                        "completed action ("+ action +" -> "+ action.getOrderId() +")");
                return;
            }

            // Recorded so that stop, togglePause and setLastActionAsComplete can wake this task.
            lastTask = this;
            Game.getCurrentGame().getIdleStateCoordinator().markAsBusy(
                    Game.getCurrentGame().getActionQueue());
            // Appends only when this order fills the next slot. For example, with 4 names cached,
            // order 5 lands at index 4.
            if (action.getOrderId() == cacheActionsClassNames.size() + 1) {
                cacheActionsClassNames.add(action.getClass().getSimpleName());
            }
            // Dispatch runs on the JavaFX thread. This thread meanwhile waits below until
            // releaseThreadLock is called. The stop check is repeated because stop may come before
            // the lambda runs.
            Platform.runLater(() -> {
                if (ActionQueue.this.isStopped) {
                    return;
                }

                if (handlerOnActionDispatched != null) {
                    handlerOnActionDispatched.handle(action.getOrderId());
                }
                ActionQueue.this.isIdle = false;

                if (action.isServerOrder()) {
                    UserAttentionNotifier.notifyUser(false, UI.getTabGame());
                }
                Log.printMessage("dispatch: "+ action +" ("+ action.getOrderId() +") "+
                        ((action.isRuleProcAction())? "(ruleproc)" : ""));
                action.dispatchInternal();
            });

            if (!action.isCompleted() && !isStopped) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                    Log.printMessage(true, "Warning: Interrupt attempt in ActionQueue thread.");
                }
            }

            if (isStopped) {
                return;
            }

            // Recorded as completed before leaving the map, so the duplicate check always finds
            // the id in one of the two.
            cacheCompletedActions.add(action.getOrderId());
            mapActions.remove(action.getOrderId());
            Log.printMessage("done: "+ action +" (!"+ action.getOrderId() +")");

            // Release back the action immediate dependent
            if (action.getCallbackAction() != null) {
                // Wakes the callback thread locked when this action was added.
                action.getCallbackAction().getCallbackThread().releaseThreadLock();
            }

            // Once the game has left IN_PROGRESS, rule processing, pausing and idle marking are
            // all skipped.
            if (Game.getCurrentGame().getGameState() != Game.GameState.IN_PROGRESS) {
                return;
            }

            // Mid-effect actions never start rule processing themselves.
            if (!action.isMidEffAction()) {
                // if rule process action, then process more rules
                if (action.isRuleProcAction()) {
                    Game.getCurrentGame().getGameRules().getRuleProcessor()
                            .setRuleProcActionAsComplete(action);
                } else {
                    // if rule/effect processor queue are cleared, then process more
                    if (Game.getCurrentGame().getGameRules().getEffectProcessor()
                            .isIdle()) {
                        Game.getCurrentGame().getGameRules().getRuleProcessor().process();
                    }
                }
            }

            // Pause current thread if pause is enabled
            ActionQueue.this.isPaused = ActionQueue.this.shouldPauseNext;
            if (handlerOnNextTaskEnd != null) {
                handlerOnNextTaskEnd.handle();
                // One-shot handler, cleared after the first task end it sees.
                handlerOnNextTaskEnd = null;
                if (ActionQueue.this.isStopped) {
                    return;
                }
            }

            if (isPaused) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                    Log.printMessage(true, "Warning: Interrupt attempt in ActionQueue thread (pause).");
                }
            }
            // Both flags are reset, so a pause covers a single task end. Pausing again needs
            // another togglePause.
            shouldPauseNext = isPaused = false;
            if (isStopped) {
                return;
            }

            lastProcessedAction = action;
            // Only pending player orders keep the queue busy. Queued server orders alone still
            // count as idle.
            boolean hasPlayerOrders = mapActions.values().stream()
                    .anyMatch(remainingAction -> !remainingAction.isServerOrder());
            if (!hasPlayerOrders) {
                isIdle = true;
                Game.getCurrentGame().getIdleStateCoordinator().markAsIdle(
                        Game.getCurrentGame().getActionQueue());
            }
        }

        /**
         * Releases the actions that are waiting for the result of the current action's dispatch to return.
         * If this method is not called, the ActionQueue will be frozen.
         * Can only be called by one thread at a time.
         */
        private synchronized void releaseThreadLock() {
            notify();
        }
    }

    /**
     * Handler for the ActionQueue when the next {@code ActionTask} has finished dispatching.
     */
    @FunctionalInterface
    public static interface OnNextTaskEndHandler {
        /**
         * Called when the task has ended.
         */
        public void handle();
    }

    /**
     * Handler for the ActionQueue when the next {@code ActionTask} is dispatched but has not yet finished.
     */
    @FunctionalInterface
    public static interface OnActionDispatchedHandler {
        /**
         * Called when an action is dispatched.
         * 
         * @param orderId the order number of the dispatched action
         */
        public void handle(int orderId);
    }
}
