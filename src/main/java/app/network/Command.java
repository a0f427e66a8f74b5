/*
 * Contract for one protocol exchange: started on a CommandChannel, then fed every read and send
 * event.
 */
package app.network;

public interface Command {
    void start(CommandChannel channel);

    boolean handlesCommand(String command);

    void onRead(Message message);

    void onReadText(String text);

    void onReadBytes(byte[] data);

    void onSent();

    void reset();
}
