package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;

/**
 * The state moves from READY to WAITING in begin, to FINISHED in finish, and back to READY in
 * reset.
 */
public class WaitableOperation {
    private static final String TAG = "dj";
    protected StateHolder state = new StateHolder();

    protected final void begin() {
        StateHolder stateHolder = this.state;
        // A state other than READY does not stop begin; it still moves to WAITING.
        if (stateHolder.state != StateHolder.State.READY) {
            SakashoSystem.isLogEnabled();
            new StringBuilder("Invalid State. Current State is not READY. current: ").append(stateHolder.state);
        }
        stateHolder.setState(StateHolder.State.WAITING);
    }

    protected final void waitUntilDone() {
        SakashoSystem.isLogEnabled();
        new StringBuilder("WAIT LOOP START. this: ").append(this);
        // Busy-waits until another thread moves the state out of WAITING.
        while (this.state.isWaiting()) {
        }
        SakashoSystem.isLogEnabled();
        new StringBuilder("WAIT LOOP END. this: ").append(this);
    }

    public final void finish(boolean result) {
        StateHolder stateHolder = this.state;
        // result is written before the state leaves WAITING, so a thread released from
        // waitUntilDone already sees it.
        synchronized (stateHolder) {
            stateHolder.result = result;
        }
        stateHolder.setState(StateHolder.State.FINISHED);
    }

    protected final void reset() {
        this.state.setState(StateHolder.State.READY);
    }
}
