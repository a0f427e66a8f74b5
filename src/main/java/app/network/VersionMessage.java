/*
 * A message of the Version type holding the nonzero version number that parse accepted.
 */
package app.network;

public class VersionMessage extends Message {

    private int version;

    public VersionMessage(int version) {
        super(MessageType.Version);
        this.version = version;
    }
}
