/*
 * One frame as Bridge writes and reads it: the group and command pick the handler, the sequence
 * numbers the request, and the payload is the body. getPayload returns the same array that was
 * passed in.
 */
package unnamed;

public final class Message extends BaseMessage {
    private final int group;
    private final int command;
    final int sequence;
    private final byte[] payload;

    public Message(int group, int command, int sequence, byte[] payload) {
        this.group = group;
        this.command = command;
        this.sequence = sequence;
        this.payload = payload;
    }

    public final int getGroup() { return group; }

    public final int getCommand() { return command; }

    public final byte[] getPayload() { return payload; }
}
