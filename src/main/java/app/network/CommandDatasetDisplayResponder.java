/*
 * Answers a DATASETSAVAILABLE command from the peer: it replies OK, reads an XML text listing
 * datasets, parses it into Dataset objects, replies OK again, and only after that second reply is
 * sent hands the datasets to the ResultListener. The state advances as sends complete and text
 * arrives, so each event is valid in one state only; a command message, or text in any state but
 * waiting for the XML, ends the exchange as failed.
 */
package app.network;

import app.analytics.AnalyticsManager;
import app.handshake.XmlParser;
import app.handshake.XmlParser.XmlEventType;
import app.logging.Logger;
import app.storage.Dataset;
import java.util.ArrayList;

public class CommandDatasetDisplayResponder implements Command {
    /**
     * Set by start and used for every reply; null until start runs.
     */
    private CommandChannel commandSender;

    // 0: sending "OK", 1: waiting for the XML, 2: acknowledging the XML, 3: complete
    private int state;
    private ResultListener listener;
    private Dataset[] datasets;


    /**
     * Walks parser events until the root element ends or no node remains. A datasetid or
     * datasetsize is recorded only while a dataset is open. Any exception, including a non-numeric
     * size from Long.parseLong, discards the partial list and returns null. For example, two
     * dataset elements each holding an id and a size of 100 give an array of two.
     */
    private Dataset[] parseDatasets(String text) {
        ArrayList<Dataset> datasets = new ArrayList<>();

        Dataset dataset = null;

        Dataset[] result = null;

        try {
            XmlParser parser = new XmlParser();

            parser.setInput(text);

            XmlEventType type;

            for (type = parser.next();
                 type != XmlEventType.EM_NODE_TYPE_END_ROOT_ELEMENT && type != XmlEventType.EM_NODE_TYPE_NO_NODE;
                 type = parser.next()) {
                // Closing a dataset element appends the current Dataset and clears it so the next
                // one starts fresh.
                if ((type == XmlEventType.EM_NODE_TYPE_END_ELEMENT) && parser.getName().equals("dataset")) {

                    // Add dataset to the list;
                    datasets.add(dataset);

                    dataset = null;
                }

                if (type == XmlEventType.EM_NODE_TYPE_START_ELEMENT) {
                    String name = parser.getName();

                    // Calling next here consumes the event after the opening tag; a Dataset is
                    // created only if that event is text. The same holds for the id and size
                    // checks below.
                    if ((name.equals("dataset")) && (parser.next() == XmlEventType.EM_NODE_TYPE_TEXT)) {
                        dataset = new Dataset();
                    }

                    if (dataset != null && (name.equals("datasetid")) && (parser.next() == XmlEventType.EM_NODE_TYPE_TEXT)) {
                        dataset.setDatasetId(parser.getValue());
                    }

                    if (dataset != null && (name.equals("datasetsize")) && (parser.next() == XmlEventType.EM_NODE_TYPE_TEXT)) {
                        if (parser.getValue() != null) {
                            dataset.setSize(Long.parseLong(parser.getValue()));
                        }
                    }
                }
            }

            result = datasets.toArray(new Dataset[datasets.size()]);
        } catch (Exception e) {
            Logger.warning("CommandDatasetDisplayResponder", "processDatasetsDisplayXml, Exception: " + e);
        }

        return result;
    }

    // region Command Interface
    @Override
    public void start(CommandChannel sender) {
        commandSender = sender;
        // State 0 is set before sending because onSent uses it to decide what follows this OK.
        state = 0;
        commandSender.sendCommand("OK");
    }

    @Override
    public boolean handlesCommand(String command) {
        // Exact, case-sensitive match; command must not be null.
        return command.equals("DATASETSAVAILABLE");
    }

    @Override
    public void onRead(Message message) {
        // Any command message while this responder is active is unexpected and fails the exchange.
        if (commandSender != null) {
            commandSender.complete(false);
        }
        AnalyticsManager.setAppVersion("com.apple.welcomemat.communication.selecting.error");
    }

    @Override
    public void onReadText(String text) {
        boolean complete = false;

        switch (state) {
            // Only state 1 expects text: the XML is parsed and a second OK confirms it was
            // received.
            case 1:
                datasets = parseDatasets(text);
                state = 2;
                if (commandSender != null) {
                    commandSender.sendCommand("OK");
                }
                break;
            default:
                complete = true;
                break;
        }

        if (complete) {
            if (commandSender != null) {
                commandSender.complete(false);
            }
            AnalyticsManager.setAppVersion("com.apple.welcomemat.communication.selecting.error");
        }
    }

    @Override
    public void onReadBytes(byte[] data) {

    }

    @Override
    public void onSent() {
        // State 0 to 1: the first OK is out, so read the XML. State 2 to 3: the second OK is out,
        // so report success and deliver the parsed datasets; setListener must have been called by
        // then. Sends in states 1 or 3 are only logged.
        switch (state) {
            case 0:
                state = 1;
                commandSender.awaitResponse();
                break;
            case 1:
                Logger.warning("CommandDatasetDisplayResponder", ">> sent, EM_WAITING_FOR_XML_FROM_INITIATOR - Bad State");
                break;
            case 2:
                state = 3;
                commandSender.complete(true);
                listener.onResult(true, datasets);
                break;
            case 3:
                Logger.warning("CommandDatasetDisplayResponder", ">> sent, EM_DATASET_DISPLAY_COMPLETE - Bad State");
                break;
        }
    }

    @Override
    public void reset() {

    }
    //endregion

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }
}
