/*
 * A game action that owns a callback thread and can hand control back to an earlier callback
 * action. Halting stores that action and clears this one's callback. Resuming releases the stored
 * action's thread, which is waiting in setThreadLock.
 */
package open.batoru.core.gameplay.callback;

import open.batoru.core.gameplay.GameAction;

public abstract class CallbackGameAction extends GameAction<Object> {

    private CallbackThread threadCallback;
    private CallbackGameAction oldActionCallback;
    
    public void startCallbackThread(CallbackThread threadCallback) {
        this.threadCallback = threadCallback;
        this.threadCallback.start();
    }
    
    public void haltCurrentCallbackAction(CallbackGameAction callbackAction) {
        this.oldActionCallback = callbackAction;
        this.setCallbackAction(null);
    }
    
    public void resumeHaltedCallback() {
        if (this.oldActionCallback != null) {
            this.oldActionCallback.getCallbackThread().releaseThreadLock();
        }
    }
    
    public CallbackThread getCallbackThread() {
        return this.threadCallback;
    }
}
