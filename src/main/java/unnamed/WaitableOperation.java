/*
 * Lets one thread start an operation and wait until another thread reports its outcome, using a
 * shared StateHolder. begin sets WAITING, waitUntilDone spins while the state stays WAITING,
 * finish stores the result and then sets FINISHED, and reset returns the state to READY for reuse.
 */
package unnamed;

public class WaitableOperation {
    private static final String TAG = "dj";
    protected StateHolder state = new StateHolder();

    protected final void begin() {
        this.state.setState(StateHolder.State.WAITING);
    }

    /**
     * Returns at once if begin was never called, since only WAITING keeps the loop running.
     */
    protected final void waitUntilDone() {
        // Busy-waits until another thread moves the state out of WAITING.
        while (this.state.isWaiting()) {
        }
    }

    /**
     * The result is written before the state changes, so a waiter that leaves the loop reads the
     * new outcome through isSucceeded.
     */
    public final void finish(boolean result) {
        StateHolder stateHolder = this.state;
        synchronized (stateHolder) {
            stateHolder.result = result;
        }
        stateHolder.setState(StateHolder.State.FINISHED);
    }

    /**
     * result is left untouched, so isSucceeded keeps reporting the last outcome until the next
     * finish.
     */
    protected final void reset() {
        this.state.setState(StateHolder.State.READY);
    }
}
