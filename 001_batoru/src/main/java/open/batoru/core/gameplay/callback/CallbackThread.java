/*
 * A thread that parks in setThreadLock until releaseThreadLock is called. A release that comes
 * before the wait is kept in the flag, and the flag is cleared after each wait, so one release
 * lets exactly one wait through.
 */
package open.batoru.core.gameplay.callback;

import open.batoru.Log;

public abstract class CallbackThread extends Thread {

    private final CallbackGameAction sourceAction;
    private boolean lockReleased;
    
    public CallbackThread(CallbackGameAction sourceAction) {
        super("callback");
        // Non-daemon, so the JVM keeps running while a callback is in progress.
        this.setDaemon(false);
        this.sourceAction = sourceAction;
    }
    
    public CallbackGameAction getSourceAction() {
        return this.sourceAction;
    }
    
    public synchronized void setThreadLock() {
        Log.printMessage(">>>CB: wait");
        try {
            // The loop re-checks the flag, so a spurious wakeup does not end the wait.
            while (!lockReleased) {
                super.wait();
            }
        }
        catch (InterruptedException ex) {
            Log.printMessage(true, "Warning: Interrupt attempt in Callback thread (" + this + ").");
        }
        lockReleased = false;
    }
    
    public synchronized void releaseThreadLock() {
        Log.printMessage(">>>CB: ok!");
        lockReleased = true;
        super.notify();
    }
}
