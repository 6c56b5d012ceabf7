/*
 * Empty base type of the frames that Task.handleReply receives; Message is its subclass.
 */
package unnamed;

public abstract class BaseMessage {
}
