/*
 * Runs a command protocol over one SocketConnection: socket events arrive through SocketListener,
 * go to whichever Command is active, and that Command answers through a ChannelSender wrapping the
 * same transport. With no active command, an incoming command message picks the first registered
 * handler that claims it; the only registered handler answers dataset-display requests. The app
 * can also start outgoing exchanges, authentication or reporting selected datasets, which become
 * the active handler directly. Results go to the ConnectionListener, and a command that ends in
 * failure is reported to it as a lost connection.
 */
package app.network;

import app.analytics.AnalyticsManager;
import app.device3.DeviceInfo;
import app.storage.Dataset;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;

public class CommandConnection implements DatasetsSelectedListener, ResultListener {

    private enum ConnectionState {
        NOT_INITIALIZED,
        WAITING_FOR_COMMAND,
        IN_COMMAND,
        HAS_QUIT,
    }

    private ConnectionState state;

    private SocketConnection transport;
    private ConnectionListener listener;

    /**
     * The Command that receives socket events; null means the next command message chooses a
     * handler from handlers instead of being forwarded.
     */
    private Command activeHandler;
    /**
     * Responders for commands the peer starts, searched in order; it holds only the
     * dataset-display responder.
     */
    private ArrayList handlers;


    /**
     * Both constructors call this before initialize, because it nulls listener; calling it
     * afterwards would drop the listener passed in.
     */
    private void resetFields() {
        this.state = ConnectionState.NOT_INITIALIZED;
        this.transport = null;
        this.listener = null;
    }

    /**
     * Clears the active handler before asking for the next message, so that message is treated as
     * a new command rather than forwarded to the old handler.
     */
    private void enterWaitingState() {
        state = ConnectionState.WAITING_FOR_COMMAND;
        activeHandler = null;
        transport.readMessage();
    }

    private void initialize(ConnectionListener listener) {
        this.listener = listener;
        handlers = new ArrayList();

        CommandDatasetDisplayResponder datasetsDisplayHandler = new CommandDatasetDisplayResponder();
        // The responder reports back through onResult, which forwards to the ConnectionListener.
        datasetsDisplayHandler.setListener(this);

        handlers.add(datasetsDisplayHandler);
    }

    /**
     * Builds the transport from an address; unlike the Socket constructor, no read is requested
     * here.
     */
    public CommandConnection(InetAddress host, int port, ConnectionListener listener) {
        resetFields();
        initialize(listener);
        transport = new SocketConnection(host, port, new SocketListener());
    }

    /**
     * For an already-connected socket: reading starts at once, waiting for the peer's first
     * command.
     */
    public CommandConnection(Socket socket, ConnectionListener listener) {
        resetFields();
        initialize(listener);
        transport = new SocketConnection(socket, new SocketListener());
        enterWaitingState();
    }

    /**
     * The first handler whose handlesCommand returns true becomes active and gets its own
     * ChannelSender; if none matches, activeHandler stays null.
     */
    private void startCommandHandler(String command) {
        Iterator iterator = handlers.iterator();

        while (iterator.hasNext()) {
            Command handler = (Command) iterator.next();

            if (handler.handlesCommand(command)) {
                activeHandler = handler;
                handler.start(new ChannelSender());
                break;
            }
        }
    }

    /**
     * Called by the dataset-display responder once its final acknowledgement has been sent.
     */
    public void onResult(boolean success, Dataset[] datasets) {
        listener.onDatasetsDisplayComplete(success, datasets);
    }

    public void onDatasetsSelectedComplete(boolean success) {
        if (this.listener != null) {
            this.listener.onSelectionComplete();
        }
    }

    /**
     * Does nothing unless a listener exists and supplies an account; that account goes to the SRP
     * initiator, whose outcomes come back through AuthHandler.
     */
    public void startAuthenticatedCommand(String appId, String sharedSecret) {
        if (this.listener == null) {
            return;
        }

        DeviceInfo account = this.listener.getAccount();
        if (account == null) {
            return;
        }

        this.state = ConnectionState.IN_COMMAND;
        SrpAuthenticateCommandInitiator srpAuthenticateCommand = new SrpAuthenticateCommandInitiator(appId, sharedSecret);
        this.activeHandler = srpAuthenticateCommand;
        srpAuthenticateCommand.setAuthenticateCommandListener(new AuthHandler());
        srpAuthenticateCommand.setDeviceInfo(account);
        srpAuthenticateCommand.start(new ChannelSender());
    }

    /**
     * Nulling transport after closing makes a second call a no-op.
     */
    public void closeTransport() {
        if (transport != null) {
            transport.close();
            transport = null;
        }
    }

    /**
     * Requires an active handler, since it is called without a null check.
     */
    public void stopCommand() {
        activeHandler.reset();
    }

    /**
     * The initiator's handlesCommand returns false, so it only runs when started here; its result
     * returns through onDatasetsSelectedComplete.
     */
    public void startDatasetsSelectedCommand(String[] selectedIds) {
        this.state = ConnectionState.IN_COMMAND;
        CommandDatasetsSelectedInitiator selectedInitiator = new CommandDatasetsSelectedInitiator();
        this.activeHandler = selectedInitiator;
        selectedInitiator.setDatasetsSelectedDelegate(this);
        selectedInitiator.setDatasetsSelected(selectedIds);
        selectedInitiator.start(new ChannelSender());
    }


    private class AuthHandler implements AuthenticateCommandListener {
        /**
         * An authentication failure reaches the listener as a lost connection.
         */
        public void onFailed() {
            if (CommandConnection.this.listener != null) {
                CommandConnection.this.listener.onConnectionLost();
            }
            AnalyticsManager.setAppVersion("com.apple.welcomemat.communication.authenticated.error");

        }

        public void onDeviceInfoReceived(DeviceInfo device) {
            if (CommandConnection.this.listener != null) {
                CommandConnection.this.listener.onAuthenticated(device);
            }
        }

        public void onCompleted() {
            if (CommandConnection.this.listener != null) {
                CommandConnection.this.listener.onAuthCompleted();
            }
        }
    }

    private class SocketListener implements SocketCallback {


        public void onFailed() {
            if (CommandConnection.this.listener != null) {
                CommandConnection.this.listener.onConnectionLost();
            }
        }

        /**
         * Messages that are not commands are ignored. A command with no active handler starts one;
         * otherwise the whole message goes to the active handler, which may accept it as a reply
         * or fail the exchange.
         */
        public void onRead(Message message) {
            if (message.getType() == MessageType.Command) {
                CommandMessage commandMessage = (CommandMessage) message;

                if (CommandConnection.this.activeHandler == null) {
                    CommandConnection.this.startCommandHandler(commandMessage.getCommand());
                } else {
                    CommandConnection.this.activeHandler.onRead(message);
                }
            }
        }

        /**
         * Bytes, text and send completions are dropped while no handler is active.
         */
        public void onReadBytes(byte[] bytes) {
            if (CommandConnection.this.activeHandler != null) {
                CommandConnection.this.activeHandler.onReadBytes(bytes);
            }
        }

        public void onReadText(String text) {
            if (CommandConnection.this.activeHandler != null) {
                CommandConnection.this.activeHandler.onReadText(text);
            }
        }

        public void onSent() {
            if (CommandConnection.this.activeHandler != null) {
                CommandConnection.this.activeHandler.onSent();
            }
        }
    }

    /**
     * Maps each channel operation onto the shared transport: awaitCommand reads a message,
     * awaitResponse reads XML, awaitData reads raw data.
     */
    private class ChannelSender implements CommandChannel {
        public void sendBytes(byte[] data, boolean finished) {
            CommandConnection.this.transport.sendData(data, finished);
        }

        public void awaitCommand() {
            CommandConnection.this.transport.readMessage();
        }

        public void awaitResponse() {
            CommandConnection.this.transport.readXml();
        }

        public void sendCommand(String command) {
            CommandConnection.this.transport.sendText(command);
        }

        public void awaitData() {
            CommandConnection.this.transport.readData();
        }

        public void complete(boolean success) {
            // Only failure has an effect here: it reaches the listener as a lost connection.
            if (success) {

            } else if (CommandConnection.this.listener != null) {
                CommandConnection.this.listener.onConnectionLost();
            }
        }
    }
}
