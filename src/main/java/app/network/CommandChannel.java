/*
 * Operations a Command uses to send, request its next read, and end.
 */
package app.network;

public interface CommandChannel {
    void sendCommand(String command);

    void sendBytes(byte[] data, boolean xml);

    void awaitCommand();

    void awaitResponse();

    void awaitData();

    void complete(boolean success);
}
