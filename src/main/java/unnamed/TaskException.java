/*
 * Carries the number that reportError and sendFile write to the log.
 */
package unnamed;

public final class TaskException extends Exception {
    final int messageId;

    public TaskException(int messageId, int detail, char kind) {
        this.messageId = messageId;
    }
}
