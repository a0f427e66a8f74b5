/*
 * Drives the outgoing side of reporting selected datasets: send DATASETSSELECTED, wait for OK,
 * send an XML list of the chosen ids, wait for a second OK, then report success. Each completed
 * send moves the state to the matching wait and asks the channel for the next command; each OK
 * read moves it on from a wait. setDatasetsSelected must be called before start, and a non-command
 * message or any reply other than OK fails the exchange through the channel.
 */
package app.network;

import app.analytics.AnalyticsManager;
import app.handshake.XmlGenerator;
import app.logging.Logger;

public class CommandDatasetsSelectedInitiator implements Command {

    /**
     * Only ever told true; failures go through channel.complete(false) instead.
     */
    private DatasetsSelectedListener delegate;
    private CommandChannel channel;

    private enum CommandState {
        SENDING_COMMAND,
        WAITING_FOR_RESPONSE_TO_COMMAND,
        SENDING_XML,
        WAITING_FOR_RESPONSE_TO_XML,
        DATASETS_SELECTED_COMPLETE,
    }

    private CommandState state;

    /**
     * Must be non-null before start; an empty array is allowed and yields a list with no datasetid
     * children.
     */
    private String[] selectedIds = null;

    /**
     * Produces a datasetsselected element with one datasetid child per id, in array order; two ids
     * give two datasetid elements. Returns null if no ids are set or the generator throws.
     */
    private byte[] buildDatasetsSelectedXml() {
        Logger.debug("CommandDatasetsSelectedInitiator", ">> writeDatasetsSelectedXml");

        if (selectedIds == null) {
            Logger.error("CommandDatasetsSelectedInitiator", "writeDatasetsSelectedXml, No selected datasets Ids set");
            return null;
        }

        byte[] result = null;

        try {
            XmlGenerator generator = new XmlGenerator();

            generator.startDocument();

            generator.startElement("datasetsselected");

            for (int i = 0; i < selectedIds.length; i++) {
                String id = selectedIds[i];

                generator.startElement("datasetid");
                generator.writeText(id);
                generator.endElement("datasetid");
            }

            generator.endElement("datasetsselected");
            generator.endElement("root");

            result = generator.finishDocument();
        } catch (Exception e) {
            Logger.error("CommandDatasetsSelectedInitiator", "writeDatasetsSelectedXml, Exception: " + e);
        }

        Logger.debug("CommandDatasetsSelectedInitiator", "<< writeDatasetsSelectedXml");

        return result;
    }

    public void setDatasetsSelected(String[] selectedIds) {
        Logger.debug("CommandDatasetsSelectedInitiator", ">> setDatasetsSelected");

        this.selectedIds = selectedIds;

        Logger.debug("CommandDatasetsSelectedInitiator", "<< setDatasetsSelected");
    }

    /**
     * Only the two sending states react; a send completing in any other state requests nothing
     * further.
     */
    private void handleSent() {
        Logger.debug("CommandDatasetsSelectedInitiator", ">> sent");

        switch (state) {
            case SENDING_COMMAND:
                state = CommandState.WAITING_FOR_RESPONSE_TO_COMMAND;
                channel.awaitCommand();
                break;
            case SENDING_XML:
                state = CommandState.WAITING_FOR_RESPONSE_TO_XML;
                channel.awaitCommand();
                break;
            default:

                break;
        }

        Logger.debug("CommandDatasetsSelectedInitiator", "<< sent");
    }

    public void setDatasetsSelectedDelegate(DatasetsSelectedListener delegate) {
        Logger.debug("CommandDatasetsSelectedInitiator", ">> setDatasetsSelectedDelegate");

        this.delegate = delegate;

        Logger.debug("CommandDatasetsSelectedInitiator", "<< setDatasetsSelectedDelegate");
    }

    public void start(CommandChannel sender) {
        Logger.debug("CommandDatasetsSelectedInitiator", ">> start");

        // Returns before storing the channel, so nothing is sent when no ids are set.
        if (selectedIds == null) {
            Logger.error("CommandDatasetsSelectedInitiator", "start, No selected datasets Ids set");
            return;
        }

        this.channel = sender;
        // The state is set before sending so the send completion in handleSent finds
        // SENDING_COMMAND.
        state = CommandState.SENDING_COMMAND;
        channel.sendCommand("DATASETSSELECTED");

        Logger.debug("CommandDatasetsSelectedInitiator", "<< start");
    }

    public boolean handlesCommand(String command) {
        Logger.debug("CommandDatasetsSelectedInitiator", ">> handlesCommand");
        Logger.debug("CommandDatasetsSelectedInitiator", "<< handlesCommand");
        // Always false, so CommandConnection never picks this as a responder to an incoming
        // command.
        return false;
    }

    public void onRead(Message message) {
        Logger.debug("CommandDatasetsSelectedInitiator", ">> onRead");

        if (message.getType() != MessageType.Command) {
            if (channel != null) {
            channel.complete(false);
            }
            AnalyticsManager.setAppVersion("com.apple.welcomemat.communication.selected.error");
            return;
        }

        CommandMessage commandMessage = (CommandMessage) message;

        String command = commandMessage.getCommand();

        // Both waits accept only OK; any other word fails the exchange whichever state it arrives
        // in.
        if (!command.equals("OK")) {
            Logger.error("CommandDatasetsSelectedInitiator", "onRead, State: " + state + "- Unexpected Command: " + command);
            if (channel != null) {
                channel.complete(false);
            }
            AnalyticsManager.setAppVersion("com.apple.welcomemat.communication.selecting.error");
            return;


        }

        switch (state) {
            case WAITING_FOR_RESPONSE_TO_COMMAND:
                // The state moves to SENDING_XML before the bytes go out so their send completion
                // leads to the second wait.
                state = CommandState.SENDING_XML;
                byte[] data = buildDatasetsSelectedXml();
                if (channel != null) {
                    channel.sendBytes(data, false);
                }
                break;
            case WAITING_FOR_RESPONSE_TO_XML:
                state = CommandState.DATASETS_SELECTED_COMPLETE;
                if (channel != null) {
                    channel.complete(true);
                }
                if (delegate != null) {
                    delegate.onDatasetsSelectedComplete(true);
                }
                break;
            // An OK outside the two waits, such as one arriving after completion, fails the
            // exchange.
            default:
                if (channel != null) {
                channel.complete(false);
                }
                AnalyticsManager.setAppVersion("com.apple.welcomemat.communication.selected.error");
                break;
        }
        Logger.debug("CommandDatasetsSelectedInitiator", "<< onRead");
    }

    public void onReadBytes(byte[] bytes) {

    }

    public void onReadText(String text) {

    }

    public void onSent() {
        handleSent();
    }

    public void reset() {

    }
}
