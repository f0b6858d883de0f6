package open.batoru.core.gameplay;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.actions.ActionCallThreadedOverride;
import open.batoru.core.gameplay.actions.override.OverrideAction;
import open.batoru.core.gameplay.actions.override.OverrideResult;
import open.batoru.core.gameplay.callback.CallbackGameAction;
import open.batoru.data.DataTable;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.game.overlay.log.LogEntry;
import open.batoru.networking.PacketParser;
import open.batoru.networking.SpecFakeGameReceiver;
import open.batoru.networking.connection.GameSendActionAttempt;
import open.batoru.ui.UI;

/**
 * A GameAction is the basis of all in-game actions (effects) that are
 * processed on the card field.<br>
 * <br>
 * The GameAction class provides a list of fields that can be changed during the
 * dispatch and processing of a GameAction, so GameAction objects can also be used
 * to intercept the various phases of a game action (e.g. for the purpose of overrides)
 * and to gather human user and network input (e.g. finding valid targets).<br>
 * <br>
 * The
 * {@link #setOnActionDispatched(open.batoru.core.gameplay.GameAction.GameActionHandler)}
 * handler is only called when the GameAction itself is in the process of being dispatched,
 * and not when the GameAction (as a child) is being dispatched by its parent GameAction.<br>
 * <br>
 * The
 * {@link #setOnActionCompleted(open.batoru.core.gameplay.GameAction.GameActionHandler)}
 * handler is called when the GameAction is completed, or when it is blocked as a child
 * GameAction.<br>
 * <br>
 * {@link GameActionHandler}s are a one-off thing and are cleared from memory after each
 * call.<br>
 * <br>
 * GameAction can represent both local data (data generated locally) and received data (data
 * received from the server).
 *
 * @param <T> The type of the data held in the data table of this GameAction
 * @see    ActionQueue
 */
public abstract class GameAction<T> {
    
    /**
     * A condition handler is a callback function that is triggered during specific
     * phases of a game action.
     * 
     * @see    #setOnActionDispatched(open.batoru.core.gameplay.GameAction.GameActionHandler) 
     * @see    #setOnActionCompleted(open.batoru.core.gameplay.GameAction.GameActionHandler) 
     * @see    #setOnActionBlocked(open.batoru.core.gameplay.GameAction.GameActionHandler) 
     */
    @FunctionalInterface public interface GameActionHandler {
        /**
         * Handlers take no arguments, so any state must be captured when the handler is created.
         */
        void handle();
    }
    
    /**
     * Contains the various phase flags of a GameAction.
     */
    public static class ActionFlag {
        // the action is completed.
        private static final int COMPLETED      = 1 << 1;
        // the action is dispatched
        private static final int DISPATCHED     = 1 << 2;
        /**
         * Flags are distinct single bits combined in flags; bit 0 is unused.
         */
        private static final int MID_EFFECT     = 1 << 3;
        // the action is processed by the rule processor.
        private static final int RULE_PROC      = 1 << 4;
        // the action is blocked.
        private static final int BLOCKED        = 1 << 5;
        // the action is considered to be a child, not the top level action
        private static final int CHILD          = 1 << 6;
        /**
         * Set by setAsServerOrder(); this class only stores the flag.
         */
        private static final int SERVER         = 1 << 7;
        // the action is non-mandatory
        private static final int NON_MANDATORY  = 1 << 8;
        // the action has received its requested data.
        private static final int RECEIVED_DATA  = 1 << 9;
        // the action cannot be overridden.
        @Deprecated private static final int NON_OVERRIDABLE = 1 << 10;
        
    }
    
    private DataTable<T> dataTable;
    private CallbackGameAction callbackAction;
    private CardIndex sourceCardIndex;
    private Ability sourceAbility;
    private AbilityCost sourceCost;
    private LogEntry logEntry;
    private OverrideResult sourceOverrideResult;
    /**
     * Defaults describe a batch of one: no previous action, last in batch, total 1.
     */
    private GameAction<T> prevAtOnceAction = null;
    private boolean isLastAtOnce = true;
    private int totalNumAtOnce = 1;
    private int requestMinExpectedArgs;
    private PacketParser ppReceived;

    // metadata / flags
    private int orderId;
    private GameAction<?> parentAction;
    /**
     * Only one blocked handler is held; setting another replaces it.
     */
    private GameActionHandler handlerBlocked;
    private GameActionHandler handlerOverridden;
    private List<GameActionHandler> listHandlersDispatched;
    private List<GameActionHandler> listHandlersCompleted;
    private int flags;
    
    /* ---------------
     * Initialization
     * --------------- */

    /**
     * Constructs a new GameAction.
     */
    public GameAction() {
        dataTable = new DataTable<>();
    }
    
    /**
     * Sets the order ID of this GameAction.
     *
     * @param orderId The order ID
     *
     * @see           ActionQueue
     */
    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }
    
    /**
     * Marks this GameAction as a server-ordered action - in other words, it is
     * to be processed in a special order that is different to the regular
     * game action order.<br>
     * <br>
     * Note that marking this GameAction as a server-ordered action does nothing
     * in itself; it is the job of the recipient ActionQueue object to handle
     * server-ordered actions.<br>
     */
    public void setAsServerOrder() {
        flags |= ActionFlag.SERVER;
    }
    
    /**
     * Returns if this GameAction has been marked as a server-ordered action - in
     * other words, if this GameAction has been marked as requiring special processing.<br>
     * 
     * @return {@code true} if this GameAction is to be treated as a server-ordered
     *         action, {@code false} otherwise
     */
    public boolean isServerOrder() {
          return (flags & ActionFlag.SERVER) != 0;
    }
    
    /**
     * Sets the callback action associated with this GameAction (if any).
     * 
     * @param callbackAction The callback action
     * 
     * @see CallbackGameAction
     */
    public void setCallbackAction(CallbackGameAction callbackAction) {
        this.callbackAction = callbackAction;
    }
    
    /**
     * Returns the callback action associated with this GameAction (if any).
     * 
     * @return The callback action
     * @see CallbackGameAction
     */
    public CallbackGameAction getCallbackAction() {
        return this.callbackAction;
    }
    
    /**
     * Sets the Card Index of the source card associated with this GameAction.
     *
     * @param cardIndex The Card Index
     */
    public final void setSourceCardIndex(CardIndex cardIndex) {
        sourceCardIndex = cardIndex;
    }
    
    /**
     * Sets the source ability associated with this GameAction.
     *
     * @param ability The source ability
     */
    public final void setSourceAbility(Ability ability) {
        // A null ability is ignored, and the current source data is kept.
        if (ability == null) {
            return;
        }
        
        // The ability's card index replaces any index set earlier.
        sourceCardIndex = ability.getSourceCardIndex();
        sourceAbility = ability;
    }
    
    /**
     * Sets the source ability cost associated with this GameAction.
     *
     * @param cost The source ability cost
     */
    public final void setSourceCost(AbilityCost cost) {
        if (cost == null) {
            return;
        }

        sourceCost = cost;
        
        // The cost's ability is preferred and also supplies the card index; only without one is
        // the cost's own index used.
        if (cost.getSourceAbility() != null) {
            setSourceAbility(cost.getSourceAbility());
        } else {
            setSourceCardIndex(cost.getSourceCardIndex());
        }
    }
    
    /**
     * Gets the Card Index of the source associated with this GameAction (if any).
     *
     * @return the Card Index of the source associated with this GameAction.
     */
    public CardIndex getSourceCardIndex() {
        return sourceCardIndex;
    }
    
    /**
     * Gets the source ability associated to this GameAction (if any).
     *
     * @return  The source ability
     */
    public Ability getSourceAbility() {
        return sourceAbility;
    }
    
    public AbilityCost getSourceCost() {
        return sourceCost;
    }
    
    public void setLogEntry(LogEntry logEntry) {
        setLogEntry(logEntry, false);
    }
    
    /**
     * Adds a log entry linked to this GameAction to the game log, unless the
     * entry is null or this GameAction is blocked.
     * 
     * @param logEntry         The log entry
     * @param isRuleCheckEntry Whether the entry is added as a rule check entry
     */
    public void setLogEntry(LogEntry logEntry, boolean isRuleCheckEntry) {
        // A null entry, or any entry while blocked, leaves the previously stored entry unchanged.
        if (logEntry == null || isBlocked()) {
            return;
        }
        
        // The stored entry is whatever the game log returns from addEntry, not necessarily the
        // argument.
        this.logEntry = UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(logEntry, isRuleCheckEntry);
    }
    
    public LogEntry getLogEntry() {
        return logEntry;
    }
    
    public boolean isSuccessful() {
        // An action counts as successful only when its data table has an entry and get() returns a
        // non-null value.
        return (!dataTable.isEmpty() && dataTable.get() != null);
    }
    
    /**
     * Declares this GameAction as being part of a batch of at-once actions in
     * the same order queue.<br>
     * <br>
     * This method must be called for all actions in the batch, or the batch
     * processing will be left with incorrect data (e.g. whether or not an
     * action is counted as part of the entire batch, or information about
     * which is the last (and only the last) member of the batch).
     * 
     * @param prevAtOnceAction The previous GameAction that has declared
     *                         itself as an at-once action
     * @param numCurrent       The numeric index of the current at-once
     *                         action that is being declared
     * @param numTotal         The total number of at-once actions in this
     *                         batch
     */
    public void setAtOnce(GameAction<T> prevAtOnceAction, int numCurrent, int numTotal) {
        this.prevAtOnceAction = prevAtOnceAction;
        // numCurrent is zero-based, so with numTotal 3 only numCurrent 2 marks the last action of
        // the batch.
        this.isLastAtOnce = (numCurrent == numTotal - 1);
        this.totalNumAtOnce = numTotal;
    }
    
    public final GameAction<T> getPrevAtOnceAction() {
        return prevAtOnceAction;
    }
    
    /**
     * Gets the number of actions in this GameAction's at-once batch, counting
     * this action and all previous ones.<br>
     * <br>
     * At-once batches are connected as a linked list so that game actions
     * being declared in the same batch can reference those inside the same
     * batch.<br>
     * <br>
     * The number of actions in the batch returned by this method excludes
     * the failed actions in the batch (i. e. actions that hold no data).
     * 
     * @return The size of the at-once batch
     */
    public final int getNumAtOnce() {
        int num = 0;
        GameAction<T> prevAction = this;
        
        // The do-while counts this action first and then walks back through prevAtOnceAction until
        // null. With three linked actions where the middle one holds no data, the result is 2.
        do {
            if (prevAction.isSuccessful()) {
                num += 1;
            }
        } while ((prevAction = prevAction.getPrevAtOnceAction()) != null);
        
        return num;
    }
    
    public final int getTotalNumAtOnce() {
        return totalNumAtOnce;
    }
    
    public final boolean isLastAtOnce() {
        return isLastAtOnce;
    }
    
    /**
     * Treats this GameAction as a mid-effect action (MEA).
     */
    public void treatAsMidEffAction() {
        flags |= ActionFlag.MID_EFFECT;
    }
    
    public boolean isMidEffAction() {
        return (flags & ActionFlag.MID_EFFECT) != 0;
    }
    
    public boolean isDispatched() {
        return (flags & ActionFlag.DISPATCHED) != 0;
    }
    
    /**
     * Marks this GameAction as a non-mandatory action.
     */
    public void treatAsNonMandatoryAction() {
        flags |= ActionFlag.NON_MANDATORY;
    }
    
    public boolean isNonMandatoryAction() {
        return (flags & ActionFlag.NON_MANDATORY) != 0;
    }
    
    /**
     * Sets this GameAction as a non-overridable action.
     */
    @Deprecated 
    public void setAsNonOverridableAction() {
        flags |= ActionFlag.NON_OVERRIDABLE;
    }
    
    /**
     * Returns if this GameAction is a non-overridable action.
     * 
     * @see GameAction#setAsNonOverridableAction()
     * @return If this action is a non-overridable action
     */
    @Deprecated 
    public boolean isNonOverridableAction() {
        return (flags & ActionFlag.NON_OVERRIDABLE) != 0;
    }
    
    /**
     * Dispatches this action to the core processing layer of the game,
     * running the dispatch handlers first unless this is a child action.
     */
    public final void dispatchInternal() {
        if (isDispatched()) {
            Log.printMessage("!!!duplicate dispatch " + orderId);
            return;
        }
        
        // The queue's last order is recorded before the handlers run; child actions rely on it
        // when matching RQX replies.
        Game.getCurrentGame().getActionQueue().setLastOrder(orderId);
        
        // Dispatch handlers run once and only for top-level actions. A child's list stays pending
        // and is never cleared here.
        if (!isChildAction() && listHandlersDispatched != null) {
            listHandlersDispatched.forEach(GameActionHandler::handle);
            listHandlersDispatched.clear();
            listHandlersDispatched = null;
        }
        
        // The flag is set after the handlers, so isDispatched() is still false inside them.
        this.flags |= ActionFlag.DISPATCHED;
        dispatch();
    }
    
    /**
     * Processes the effect of this action.
     */
    protected abstract void dispatch();
    
    /**
     * Dispatches this action as a child of the given parent GameAction.
     * 
     * <p>The source information and the data table of the parent are shared
     * with the child, and a handler is registered on the child that marks the
     * parent as completed once the child is completed.
     *
     * @param parent The parent GameAction that has dispatched the child GameAction
     */
    public final void dispatchAsChild(GameAction<T> parent) {
        // Null sources from the parent are ignored by the setters, so the child keeps its own. A
        // non-null parent cost is applied last and may replace the card index set just before.
        setSourceCardIndex(parent.getSourceCardIndex());
        setSourceAbility(parent.getSourceAbility());
        setSourceCost(parent.getSourceCost());
        
        // The child writes into the parent's own data table object, so its results are visible to
        // the parent.
        dataTable = parent.getDataTable();
        // Completing the child completes the parent; because setAsBlocked runs a child's completed
        // handlers, blocking the child does too.
        setOnActionCompleted(parent::setAsCompleted);
        
        this.parentAction = parent;
        this.flags |= ActionFlag.CHILD;
        
        // Unlike dispatchInternal, this neither sets DISPATCHED, records the order, nor runs
        // dispatch handlers.
        dispatch();
    }
    
    public final boolean isChildAction() {
        return (flags & ActionFlag.CHILD) != 0;
    }
    
    public final GameAction<?> getParentAction() {
        return parentAction;
    }
    
    /**
     * Marks this GameAction as being blocked by an override.
     *
     * @param overrideResult  The OverrideResult associated with this GameAction
     * 
     * @see                   ActionQueue
     * @see                   OverrideResult
     */
    public final void setAsBlocked(OverrideResult overrideResult) {
        setAsBlocked(overrideResult, false);
    }
    
    /**
     * Marks this GameAction as being blocked by an override.<br>
     * <br>
     * Non-overridable actions are marked as completed instead, unless this method
     * is called with {@code isForcedBlock} set to {@code true}.
     *
     * @param overrideResult  The OverrideResult associated with this GameAction
     * @param isForcedBlock   {@code true} if the GameAction should be blocked even in
     *                        the case that the GameAction in question is non-overridable.
     * 
     * @see                   ActionQueue
     * @see                   OverrideResult
     * @see #setAsNonOverridableAction()
     */
    @Deprecated 
    public final void setAsBlocked(OverrideResult overrideResult, boolean isForcedBlock) {
        // Without a forced block, a non-overridable action is completed rather than blocked.
        if (!isForcedBlock && isNonOverridableAction()) {
            setAsCompleted();
            return;
        }
        
        if (isBlocked()) {
            Log.printMessage("!!!duplicate block " + orderId);
            return;
        }
        
        if (logEntry != null) {
            Platform.runLater(() -> logEntry.disable());
        }
        
        Log.printMessage("!!!blocked " + orderId);
        sourceOverrideResult = overrideResult;
        
        // A rule-processor action is purged from the rule processor even when it has a callback
        // action. Actions without a callback, or rule-processor ones, are marked mid-effect.
        if (callbackAction == null || isRuleProcAction()) {
            if (isRuleProcAction()) {
                Game.getCurrentGame().getGameRules().getRuleProcessor().purgeRuleProcAction(this);
            }
            
            this.flags |= ActionFlag.MID_EFFECT;
            // only calls the thread override if an actual override result is provided
            // rather than a manually blocked action.
            if (sourceOverrideResult != null) {
                Game.getCurrentGame().getActionQueue().suspendWaitingActions();
                Game.getCurrentGame().getActionQueue().addAction(new ActionCallThreadedOverride(sourceOverrideResult));
            }
        }
        
        // COMPLETED is set together with BLOCKED, and setAsCompleted() is not called. As a result,
        // no constant-ability update happens and a later setAsCompleted() only logs a duplicate.
        this.flags |= ActionFlag.COMPLETED | ActionFlag.BLOCKED;
        
        // For a top-level action, the blocked handler runs and then the queue is told the action
        // is done. A child instead runs its completed handlers and does not notify the queue. The
        // blocked handler is not cleared after use.
        if (!isChildAction()) {
            if (handlerBlocked != null) {
                handlerBlocked.handle();
            }
            
            Game.getCurrentGame().getActionQueue().setLastActionAsComplete();
        } else if (listHandlersCompleted != null) {
            listHandlersCompleted.forEach(GameActionHandler::handle);
            listHandlersCompleted.clear();
            listHandlersCompleted = null;
        }
    }
    
    public final boolean isBlocked() {
        return (flags & ActionFlag.BLOCKED) != 0;
    }
    
    /**
     * Gets the OverrideResult which specifies which OverrideAction classes
     * have been used to block this GameAction.
     *
     * @return The OverrideResult
     * 
     * @see    ActionQueue
     * @see    GameAction
     */
    public final OverrideResult getSourceOverrideResult() {
        return sourceOverrideResult;
    }
    
    /**
     * Sets the OverrideResult which specifies which OverrideAction classes
     * have been used to block this GameAction.
     *
     * @param overrideResult The OverrideResult that is to be associated with this GameAction.
     * 
     * @see          ActionQueue
     * @see          GameAction
     */
    public final void setSourceOverrideResult(OverrideResult overrideResult) {
        sourceOverrideResult = overrideResult;
    }
    
    /**
     * Finds the active override actions for this GameAction and blocks it if
     * any apply.
     * 
     * @param roleOwner  The game player role owning the events
     * @param listEvents The game events to test for all relevant override actions
     * @return           {@code true} if this action has been blocked by overrides;
     *                   {@code false} otherwise.
     *
     * @see              GameEvent
     */
    public boolean applyActiveOverrideActions(Game.GamePlayerRole roleOwner, GameEvent... listEvents) {
        // Overrides are searched only once: not after a block, not when a result is already set,
        // and never after reset(), which marks the action non-overridable.
        if (!isBlocked() && getSourceOverrideResult() == null && !isNonOverridableAction()) {
            OverrideResult overrideResult = OverrideAction.findActiveOverrideActions(roleOwner, this, listEvents);
            
            if (!overrideResult.isEmpty()) {
                this.setAsBlocked(overrideResult);
                return true;
            }
        }
        
        return false;
    }

    /**
     * Marks this GameAction as completed.
     *
     * @see                   ActionQueue
     */
    public final void setAsCompleted() {
        if (isCompleted()) {
            Log.printMessage("!!!duplicate complete " + orderId);
            return;
        }

        // Constant abilities are updated only for top-level, non-mid-effect actions while the game
        // is in progress.
        if (!isChildAction() && !isMidEffAction() && Game.getCurrentGame().getGameState() == Game.GameState.IN_PROGRESS) {
            Game.getCurrentGame().getGameRules().getEffectProcessor().updateConstantAbilities();
        }
        
        // Completed handlers run before the COMPLETED flag is set, so isCompleted() is still false
        // inside them.
        if (listHandlersCompleted != null) {
            listHandlersCompleted.forEach(GameActionHandler::handle);
            listHandlersCompleted.clear();
            listHandlersCompleted = null;
        }

        this.flags |= ActionFlag.COMPLETED;
        
        // Only top-level actions report completion to the queue; children complete through their
        // parent.
        if (!isChildAction()) {
            Game.getCurrentGame().getActionQueue().setLastActionAsComplete();
        }
    }

    public final boolean isCompleted() {
        return (flags & ActionFlag.COMPLETED) != 0;
    }
    
    /**
     * Resets an action to its initial state and marks it as non-overridable.
     */
    public final void reset() {
        dataTable.clear();
        // The SERVER, NON_MANDATORY, RULE_PROC and RECEIVED_DATA flags survive a reset, and the
        // at-once links and order ID are kept. Dispatch handlers already consumed are not
        // restored.
        this.flags &= ~(ActionFlag.COMPLETED | ActionFlag.DISPATCHED | ActionFlag.MID_EFFECT | 
                        ActionFlag.BLOCKED   | ActionFlag.CHILD);
        
        // After a reset, later blocks turn into completions unless forced, and
        // applyActiveOverrideActions skips the action.
        this.setAsNonOverridableAction();
        sourceOverrideResult = null;
        
        if (logEntry != null) {
            Platform.runLater(() -> logEntry.enable());
        }
    }
    
    /**
     * Marks this GameAction as being processed by the rule processor.
     */
    public final void setAsRuleProcAction() {
        flags |= ActionFlag.RULE_PROC;
    }
    
    public final boolean isRuleProcAction() {
        return (flags & ActionFlag.RULE_PROC) != 0;
    }
    
    public final int getOrderId() {
        return orderId;
    }

    public final DataTable<T> getDataTable() {
        return dataTable;
    }
    
    /**
     * Sets a non-static event handler to be executed when this GameAction
     * is dispatched successfully to the game processing layer.
     *
     * @param handler A GameActionHandler
     * @see           GameActionHandler
     */
    public void setOnActionDispatched(GameActionHandler handler) {
        // Handler lists are created lazily, and null means nothing is pending. They are dropped
        // after being run once.
        if (listHandlersDispatched == null) {
            listHandlersDispatched = new ArrayList<>();
        }

        listHandlersDispatched.add(handler);
    }
    
    /**
     * Sets a non-static event handler to be executed when this GameAction
     * is marked as completed by {@link #setAsCompleted()}.
     *
     * @param handler A GameActionHandler
     * @see           GameActionHandler
     */
    public void setOnActionCompleted(GameActionHandler handler) {
        if (listHandlersCompleted == null) {
            listHandlersCompleted = new ArrayList<>();
        }

        listHandlersCompleted.add(handler);
    }
    
    /**
     * Sets a non-static event handler to be executed when this GameAction is
     * marked as being blocked by {@link #setAsBlocked(OverrideResult)}.
     *
     * @param handler A GameActionHandler
     * @see           GameActionHandler
     */
    protected void setOnActionBlocked(GameActionHandler handler) {
        // Replaces any previously set blocked handler.
        this.handlerBlocked = handler;
    }
    
    /**
     * Sets a non-static event handler to be executed when
     * {@link #callOnActionOverridden()} is called.
     *
     * @param handler A GameActionHandler
     * @see           GameActionHandler
     */
    public void setOnActionOverridden(GameActionHandler handler) {
        this.handlerOverridden = handler;
    }
    
    /**
     * Calls the GameActionHandler associated with the overridden event (if any).
     * 
     * @see #setOnActionOverridden(open.batoru.core.gameplay.GameAction.GameActionHandler) 
     */
    public void callOnActionOverridden() {
        if (handlerOverridden != null) {
            handlerOverridden.handle();
        }
    }
    
    /* --------------
     * Receiving data
     * -------------- */

    public final boolean isDataReceived() {
        return (flags & ActionFlag.RECEIVED_DATA) != 0;
    }

    /**
     * Stores packet data already received for this action, which is used by
     * {@link #requestData(int)} instead of sending a new request.
     * 
     * @param pp A {@code PacketParser} holding the received data.
     * 
     * @see #requestData(int)
     */
    public final void setReceivedPacketData(PacketParser pp) {
        ppReceived = pp;
    }
    
    /**
     * Requests additional data needed to process this action, expecting at
     * least two data arguments.
     *
     * @see #requestData(int)
     */
    public final void requestData() {
        // The default of 2 matches the RQX handler's own minimum of two arguments.
        requestData(2);
    }
    
    /**
     * Requests additional data needed to process this action.<br>
     * <br>
     * If packet data has already been stored, it is used directly when it matches
     * this action. Otherwise, a packet with token "RQ" is sent and the reply with
     * token "RQX" is awaited; the action is dispatched again once matching data
     * has been received.
     *
     * @param minExpectedArgs The minimum number of data arguments expected
     *
     * @see #onDataReceived
     * @see #setReceivedPacketData
     */
    public final void requestData(int minExpectedArgs) {
        requestMinExpectedArgs = minExpectedArgs;
        
        // With a SpecFakeGameReceiver, the waiting indicator is shown here and hidden again on the
        // JavaFX thread once data arrives.
        if (Game.getCurrentGame().getFakeReceiver() instanceof SpecFakeGameReceiver) {
            Platform.runLater(() -> UI.getTabGame().getFieldSceneOverlay().getGameControls().setWaitingServerRequest(true));
        }
        
        if (ppReceived != null) {
            // A stored packet is used only if it has enough arguments and its first argument is
            // this action's order ID. Otherwise it is discarded, and no request is sent during
            // this call.
            if (ppReceived.getDataArgsNum() >= minExpectedArgs && ppReceived.getDataArgument(0).equals(String.valueOf(this.orderId))) {
                internalOnDataReceived(ppReceived);
            } else {
                ppReceived = null;
            }
            
            return;
        }
        
        GameSendActionAttempt attempt;
        
        try {
            // The attempt is created before the redirect so the redirect can mark it satisfied.
            attempt = new GameSendActionAttempt("RQ", this, this.getClass().getSimpleName());
            
            // The redirect is registered before sending, so an immediate reply is not missed.
            Player.getNetworkFrame().getGameReceiver().setPacketRedirectByToken("RQX", (PacketParser pp) -> {
                // Once data has been accepted, later RQX packets are ignored, as are packets with
                // fewer than two arguments.
                if (isDataReceived() || pp.getDataArgsNum() < 2) {
                    return;
                }
                // A child action never gets its own order ID from dispatchInternal, so its reply
                // is matched against the order last recorded by the queue instead.
                if (pp.getDataArgsNum() >= minExpectedArgs && pp.getDataArgument(0).equals(String.valueOf(!isChildAction() ? this.orderId : Game.getCurrentGame().getActionQueue().getLastOrder()))) {
                    // The redirect is removed only when a packet matches; packets for other orders
                    // leave it in place and keep waiting.
                    Player.getNetworkFrame().getGameReceiver().stopPacketRedirectByToken("RQX");
                    attempt.setReceivedPacketAsSatisfying();
                    internalOnDataReceived(pp);
                }
            });
            
            attempt.send();
        } catch (UnknownHostException ex) {
            // The error is only logged; the action is not dispatched again through this path.
            Log.printMessage(ex);
        }
    }
    
    private void internalOnDataReceived(PacketParser pp) {
        // The flag is set before the JavaFX hand-off, so duplicate RQX packets arriving before the
        // runnable executes are already rejected.
        flags |= ActionFlag.RECEIVED_DATA;
        Platform.runLater(() -> {
            if (Game.getCurrentGame().getFakeReceiver() instanceof SpecFakeGameReceiver) {
                UI.getTabGame().getFieldSceneOverlay().getGameControls().setWaitingServerRequest(false);
            }
            
            onDataReceived(pp);
            // This calls dispatch() directly rather than dispatchInternal(), so the
            // duplicate-dispatch guard and dispatch handlers do not run again. dispatch() must
            // therefore handle being entered a second time, with isDataReceived() true.
            dispatch();
        });
    }
    
    public int getRequestMinExpectedArgs() {
        return requestMinExpectedArgs;
    }
    
    /**
     * Called on the JavaFX application thread when the requested data for this
     * action has been received, right before the action is dispatched again.
     * 
     * @param pp The PacketParser instance containing the received data
     */
    protected void onDataReceived(PacketParser pp) {}
}
