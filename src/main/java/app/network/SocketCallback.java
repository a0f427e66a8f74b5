/*
 * Events a SocketConnection delivers: failure, each kind of read, and completed sends.
 */
package app.network;

public interface SocketCallback {
    public void onFailed();

    public void onRead(Message message);

    public void onReadBytes(byte[] bytes);

    public void onReadText(String text);

    public void onSent();
}
