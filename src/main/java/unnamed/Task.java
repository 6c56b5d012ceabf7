/*
 * The unit that Bridge queues. runStep starts it once when it is dequeued, handleReply gets each
 * reply until isDone, and isDone and isExpired are polled every second. fail gets 1 on expiry and
 * 3 on a lost connection.
 */
package unnamed;

public abstract class Task {
    public Bridge bridge;
    /** Key or title of what the task is about, handed on by the bridge. */
    String about;

    protected final void send(Message m) throws TaskException {
        bridge.send(m);
    }

    protected final void reportError(TaskException e) {
        LogPanel.logMessage(bridge, about, String.valueOf(e.messageId));
    }

    public abstract void runStep() throws TaskException;

    public abstract boolean handleReply(BaseMessage m) throws TaskException;

    public abstract boolean isDone();

    public abstract void fail(int phase);

    public abstract boolean isExpired();
}
