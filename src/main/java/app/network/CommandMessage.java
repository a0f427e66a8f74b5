/*
 * A message of the Command type that carries a single command string, which getCommand returns.
 */
package app.network;

public class CommandMessage extends Message {

    private String command;

    public CommandMessage(String command) {
        super(MessageType.Command);
        this.command = command;
    }

    public String getCommand() {
        return command;
    }
}
