/*
 * Holds the lifecycle state and boolean outcome of one waitable operation. Every read and write is
 * guarded by the holder's own monitor, so a waiting thread sees updates made by the finishing
 * thread.
 */
package unnamed;

public class StateHolder {
    private static final String TAG = "dm";
    State state = State.READY;
    /**
     * Meaningful only once state is FINISHED; it defaults to false.
     */
    boolean result;

    public final boolean isWaiting() {
        synchronized (this) {
            return this.state == State.WAITING;
        }
    }

    public final boolean isSucceeded() {
        synchronized (this) {
            return this.result;
        }
    }

    void setState(State state) {
        synchronized (this) {
            this.state = state;
        }
    }

    enum State {
        READY,
        WAITING,
        FINISHED
    }
}
