package unnamed;

/**
 * Thrown by a task or a failed send; messageId is the text that the log shows.
 */
public final class TaskException extends Exception {
    final int messageId;

    public TaskException(int messageId, int detail, char kind) {
        this.messageId = messageId;
    }
}
