/*
 * Runs the client side of an SRP-based AUTHENTICATE exchange over a CommandChannel as a state
 * machine kept in the state field. start sends the command, and each onSent moves from a sending
 * state to the matching waiting state and calls awaitData. Each onReadBytes handles the reply for
 * the current waiting state: salt and server key are answered with the client key and proof, a
 * valid server proof with the local certificate, device XML and HMAC, and the peer's certificate,
 * XML and HMAC end the exchange. The salt/key and certificate replies and every byte send are
 * framed as blobs, each a 4-digit length followed by that many characters. Any bad reply, text or
 * Message reply, or unexpected state sets EM_COMMAND_ERROR, calls onFailed and completes the
 * channel with false.
 */
package app.network;

import android.content.Context;

import app.core.AppContextHolder;
import app.device3.DeviceInfo;
import app.handshake.HandshakeUtility;
import app.logging.Logger;
import packet.PacketHeader;
import security.Credentials;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class SrpAuthenticateCommandInitiator implements Command {
    /**
     * Null until start is called, and advanced only by start, onSent and onReadBytes.
     */
    CommandState state;
    /**
     * Channel given to start; it is null before then, which is why the failure paths check it
     * before calling complete.
     */
    CommandChannel sender;

    /**
     * Set to null by the constructor when init fails, and processServerKeyText then rejects the
     * server's salt and key.
     */
    SrpAuthenticator srpAuthenticator;
    /**
     * Supplies the local certificate sent in the third step.
     */
    Credentials cryptoHelper;

    /**
     * Optional, since every callback is guarded: without a listener the exchange still runs, and
     * only the channel learns the outcome.
     */
    AuthenticateCommandListener listener;

    /**
     * Filled from the peer's handshake XML only after its HMAC verifies, and then passed to
     * onDeviceInfoReceived.
     */
    DeviceInfo remoteDeviceInfo = null;
    /**
     * Set by setDeviceInfo; while it is null, sendDeviceInfoAndCertificate returns false.
     */
    DeviceInfo localDeviceInfo = null;

    /**
     * Sending states are left in onSent and waiting states in onReadBytes. EM_COMMAND_COMPLETE and
     * EM_COMMAND_ERROR have no exit, and a byte reply in either of them takes the error path
     * again.
     */
    enum CommandState {
        EM_SENDING_COMMAND,
        EM_WAITING_FOR_SALT_AND_SRP_SERVER_KEY,
        EM_SENDING_SRP_CLIENT_KEY,
        EM_WAITING_FOR_SERVER_PROOF_OF_MATCH,
        EM_SENDING_LOCAL_CERT_AND_DEVICE_XML,
        EM_WAITING_FOR_REMOTE_CERT_AND_DEVICE_XML,
        EM_SENDING_COMMAND_COMPLETE,
        EM_COMMAND_COMPLETE,
        EM_COMMAND_ERROR
    }


    /**
     * Returns the blobs, an empty array for empty text, or null when a prefix is not a number or a
     * length runs past the end. For example, "0003abc0002xy": at offset 0 it reads 3, takes "abc"
     * and moves to 7; at offset 7 it reads 2, takes "xy" and stops at 13, giving two blobs.
     * Lengths count characters, as sendBlobs does.
     */
    private String[] splitBlobs(String text) {
        String result[] = null;
        List<String> blobs = new ArrayList<String>();
        int offset = 0;
        int textSize = text.length();

        // Each blob is a 4 digit length followed by that many characters
        while (offset < textSize) {
            // When fewer than four characters are left, substring throws. That case, a non-numeric
            // prefix and a negative length all reach the catch and yield null; a blob may end
            // exactly at textSize.
            try {
                int nextOffset = offset + 4;
                int blobSize = Integer.parseInt(text.substring(offset, nextOffset));
                Logger.debug("EMAuthenticateSRPCommandInitiator", "extractBlobs, Blob: " + blobs.size() + ", Size: " + blobSize);
                offset = nextOffset + blobSize;
                if (offset <= textSize) {
                    String blob = text.substring(nextOffset, offset);
                    Logger.debug("EMAuthenticateSRPCommandInitiator", "extractBlobs, Blob: " + blob);
                    blobs.add(blob);
                } else {
                    Logger.error("EMAuthenticateSRPCommandInitiator", "extractBlobs, Text is too short");
                    blobs = null;
                    break;
                }
            } catch (Exception ex) {
                Logger.error("EMAuthenticateSRPCommandInitiator", "extractBlobs, Exception: " + ex);
                blobs = null;
                break;
            }
        }

        if (blobs != null) {
            result = new String[blobs.size()];
            result = blobs.toArray(result);
        }
        return result;
    }

    /**
     * Returns null instead of throwing when SHA-256 cannot be obtained. The caller's update then
     * throws inside its try, so the send reports false.
     */
    private MessageDigest createSha256Digest() {
        MessageDigest digester = null;

        try {
            digester = MessageDigest.getInstance("SHA-256");
        } catch (Exception ex) {
            Logger.error("EMAuthenticateSRPCommandInitiator", "makeMessageDigest256, Exception: " + ex);
        }

        return digester;
    }

    /**
     * Expects exactly three blobs: certificate, device XML and HMAC. It returns true only if the
     * HMAC that srpAuthenticator recomputes over certificate plus XML matches, and the XML parses
     * into remoteDeviceInfo.
     */
    private boolean processRemoteCertificateAndDeviceInfo(byte[] data) {
        boolean result = false;
        String certificate = null;
        String deviceInfo = null;
        Logger.debug("EMAuthenticateSRPCommandInitiator", ">> processRemoteCerticateAndDeviceInfo");

        try {
            String text = new String(data, StandardCharsets.UTF_8);
            String blobs[] = splitBlobs(text);

            if (blobs != null) {
                if (blobs.length == 3) {
                    certificate = blobs[0];
                    deviceInfo = blobs[1];
                    // Uppercased before the case-sensitive equals below, so the match can only
                    // succeed when computeHmacHex yields uppercase hex.
                    String receivedHmac = blobs[2].toUpperCase();
                    Logger.debug("EMAuthenticateSRPCommandInitiator", "processRemoteCerticateAndDeviceInfo, Received Cert: " + certificate);
                    Logger.debug("EMAuthenticateSRPCommandInitiator", "processRemoteCerticateAndDeviceInfo, Device Info:   " + deviceInfo);

                    // Certificate then XML, the same order sendDeviceInfoAndCertificate uses for
                    // its own HMAC message.
                    String hmaclData = certificate + deviceInfo;
                    String computedHmac = srpAuthenticator.computeHmacHex(hmaclData);
                    Logger.debug("EMAuthenticateSRPCommandInitiator", "processRemoteCerticateAndDeviceInfo, Computed HMAC: " + computedHmac);
                    Logger.debug("EMAuthenticateSRPCommandInitiator", "processRemoteCerticateAndDeviceInfo, Received HMAC: " + receivedHmac);

                    result = receivedHmac.equals(computedHmac);
                } else {
                    Logger.error("EMAuthenticateSRPCommandInitiator", "processRemoteCerticateAndDeviceInfo, Wrong number of blobs received: " + blobs.length);
                    return false;
                }
            } else {
                Logger.error("EMAuthenticateSRPCommandInitiator", "processRemoteCerticateAndDeviceInfo, Unable to extract blobs");
                return false;
            }
        } catch (Exception ex) {
            Logger.error("EMAuthenticateSRPCommandInitiator", "processRemoteCerticateAndDeviceInfo, Exception: " + ex);
        }

        // An exception above leaves result false, so parsing is skipped for unverified data.
        if (result) {
            remoteDeviceInfo = HandshakeUtility.parseHandshakeXmlData(deviceInfo);
            if (remoteDeviceInfo != null) {
                // getBytes here uses the platform default charset.
                remoteDeviceInfo.rawData = certificate.getBytes();
            } else {
                result = false;
            }
        }

        Logger.debug("EMAuthenticateSRPCommandInitiator", "<< processRemoteCerticateAndDeviceInfo, Success: " + result);
        return result;
    }

    /**
     * Uppercases the whole reply before splitting. The digit prefixes are unchanged, but salt and
     * key reach the authenticator in uppercase.
     */
    private boolean processServerKeyData(byte[] data) {
        boolean result = false;
        Logger.debug("EMAuthenticateSRPCommandInitiator", ">> processServerKeyData");

        try {
            String text = (new String(data, StandardCharsets.UTF_8)).toUpperCase();
            result = processServerKeyText(text);
        } catch (Exception ex) {
            Logger.error("EMAuthenticateSRPCommandInitiator", "processServerKeyData, Exception: " + ex);
        }

        Logger.debug("EMAuthenticateSRPCommandInitiator", ">> processServerKeyData, Success: " + result);
        return result;
    }


    /**
     * Expects exactly two blobs, salt then server key. The salt is set before the key, and the
     * client proof is read only after both are accepted. On success it sends the client public key
     * and then the proof as two blobs. Each failed step logs and returns false without sending
     * anything.
     */
    private boolean processServerKeyText(String text) {
        Logger.debug("EMAuthenticateSRPCommandInitiator", ">> processServerKeyText");
        boolean result = false;
        String blobs[] = splitBlobs(text);

        if (blobs != null) {
            if (blobs.length == 2) {
                String salt = blobs[0];
                String key = blobs[1];

                if (srpAuthenticator != null) {
                    if (srpAuthenticator.setServerSalt(salt)) {
                        if (srpAuthenticator.setServerKey(key)) {
                            String rawMatch = srpAuthenticator.getClientProofData();

                            if (rawMatch != null) {
                                String proofOfMatch = rawMatch;
                                String proofMessage = "processServerKeyText, Proof of match created, Length: " + proofOfMatch.length();
                                String clientKey = srpAuthenticator.getClientPublicKeyHex();

                                if (clientKey != null) {
                                    try {
                                        sendBlobs(new String[]{clientKey, proofOfMatch});
                                        result = true;
                                    } catch (Exception ex) {
                                        Logger.error("EMAuthenticateSRPCommandInitiator", "processServerKeyText, Sending blobs Exception: " + ex);
                                    }
                                } else {
                                    Logger.error("EMAuthenticateSRPCommandInitiator", "<< processServerKeyText, Could not get client key data");
                                    return false;
                                }
                            } else {
                                Logger.error("EMAuthenticateSRPCommandInitiator", "<< processServerKeyText, Could not create proof od match");
                                return false;
                            }
                        } else {
                            Logger.error("EMAuthenticateSRPCommandInitiator", "<< processServerKeyText, Invalid server key received");
                            return false;
                        }
                    } else {
                        Logger.error("EMAuthenticateSRPCommandInitiator", "<< processServerKeyText, Could not set server salt");
                        return false;
                    }
                } else {
                    Logger.error("EMAuthenticateSRPCommandInitiator", "<< processServerKeyText, No SRP authenticator available");
                    return false;
                }
            } else {
                Logger.error("EMAuthenticateSRPCommandInitiator", "<< processServerKeyText, Wrong number of blobs received: " + blobs.length);
                return false;
            }
        } else {
            Logger.error("EMAuthenticateSRPCommandInitiator", "<< processServerKeyText, Unable to extract blobs from text");
            return false;
        }

        Logger.debug("EMAuthenticateSRPCommandInitiator", "<< processServerKeyText, Success: " + result);
        return result;
    }

    /**
     * Writes each blob as a four-wide PacketHeader followed by the text, both UTF-8, and sends the
     * whole buffer in one sendBytes call. The header holds String.length, a count of characters,
     * which is what splitBlobs counts after decoding. Errors are logged and not rethrown.
     */
    private void sendBlobs(String blobs[]) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            for (int i = 0; i < blobs.length; ++i) {
                String blob = blobs[i];
                int blobLen = blob.length();

                // 9999 is the largest length a four-character field holds. An empty or longer blob
                // is left out while the rest are still written, so the message then carries fewer
                // blobs than were passed in.
                if (blobLen != 0 && blobLen <= 9999) {
                    String blobHeader = new PacketHeader(blobLen, 4).toString();
                    Logger.debug("EMAuthenticateSRPCommandInitiator", "sendBlobs, Blob: " + i + ", Length: " + blobHeader);
                    output.write(blobHeader.getBytes(StandardCharsets.UTF_8));
                    output.write(blob.getBytes(StandardCharsets.UTF_8));
                } else {
                    Logger.error("EMAuthenticateSRPCommandInitiator", "could not support " + blobLen + " length");
                }
            }

            byte[] bytes = output.toByteArray();

            sender.sendBytes(bytes, true);
        } catch (Exception ex) {
            Logger.error("EMAuthenticateSRPCommandInitiator", "sendBlobs, Exception: " + ex);
        }
    }

    /**
     * Sends certificate, handshake XML and an HMAC over certificate then XML as three blobs, the
     * layout processRemoteCertificateAndDeviceInfo checks on the peer's reply. Returns false
     * without sending when setDeviceInfo was never called or when building any part throws.
     */
    private boolean sendDeviceInfoAndCertificate() {
        boolean result = false;
        Logger.debug("EMAuthenticateSRPCommandInitiator", ">> sendDeviceInfoAndCertificate");

        if (localDeviceInfo != null) {
            try {
                byte[] xmlData = HandshakeUtility.buildHandshakeXml(localDeviceInfo);
                byte[] certData = cryptoHelper.getCertificate();
                MessageDigest messageDigest = createSha256Digest();
                messageDigest.update(certData);
                messageDigest.update(xmlData);
                String sCertData = new String(certData, StandardCharsets.UTF_8);
                String sXmlData = new String(xmlData, StandardCharsets.UTF_8);

                String hmacMessage = sCertData + sXmlData;
                Logger.debug("EMAuthenticateSRPCommandInitiator", "HMAC Message: " + hmacMessage);
                String hmac = srpAuthenticator.computeHmacHex(hmacMessage);

                sendBlobs(new String[]{sCertData, sXmlData, hmac});

                result = true;
            } catch (Exception ex) {
                Logger.error("EMAuthenticateSRPCommandInitiator", "sendDeviceInfoAndCertificate, Exception: " + ex);
            }
        } else {
            Logger.error("EMAuthenticateSRPCommandInitiator", "sendDeviceInfoAndCertificate, No Device Info Set");
            return false;
        }

        Logger.debug("EMAuthenticateSRPCommandInitiator", "<< sendDeviceInfoAndCertificate, Success: " + result);
        return result;
    }

    /**
     * Credentials is built from the context held by AppContextHolder. A failed init still yields
     * an object, but srpAuthenticator is null, so the exchange fails once the salt and key arrive.
     */
    public SrpAuthenticateCommandInitiator(String username, String password) {
        Logger.debug("EMAuthenticateSRPCommandInitiator", "EMAuthenticateSRPCommandInitiator");
        Context context = AppContextHolder.getContext();
        cryptoHelper = new Credentials(context);
        srpAuthenticator = new SrpAuthenticator();

        if (!srpAuthenticator.init(username, password)) {
            Logger.error("EMAuthenticateSRPCommandInitiator", "EMAuthenticateSRPCommandInitiator, Could not initialise authenticator");
            srpAuthenticator = null;
        }
    }

    /**
     * A Message reply has no place in this exchange, so it always ends it as a failure.
     */
    @Override
    public void onRead(Message message) {
        state = CommandState.EM_COMMAND_ERROR;

        if (listener != null) {
            listener.onFailed();
        }

        if (sender != null) {
            sender.complete(false);
        }
    }

    /**
     * Dispatches each byte reply by the current waiting state. A successful step either sends the
     * next message, whose onSent moves the state on, or, for the peer certificate, reports the
     * device info and completes the channel with true.
     */
    @Override
    public void onReadBytes(byte[] data) {
        Logger.debug("EMAuthenticateSRPCommandInitiator", ">> gotFile, Current State: " + state);

        switch (state) {
            case EM_WAITING_FOR_REMOTE_CERT_AND_DEVICE_XML:
                if (processRemoteCertificateAndDeviceInfo(data)) {
                    // The next onSent in this state moves to EM_COMMAND_COMPLETE and calls
                    // onCompleted, after onDeviceInfoReceived has already fired.
                    state = CommandState.EM_SENDING_COMMAND_COMPLETE;

                    if (listener != null) {
                        listener.onDeviceInfoReceived(remoteDeviceInfo);
                    }

                    if (sender != null) {
                        sender.complete(true);
                    }
                } else {
                    Logger.error("EMAuthenticateSRPCommandInitiator", "gotFile, Bad Cert/Devic XML received");
                    state = CommandState.EM_COMMAND_ERROR;

                    if (listener != null) {
                        listener.onFailed();
                    }

                    if (sender != null) {
                        sender.complete(false);
                    }
                }
                break;

            case EM_WAITING_FOR_SALT_AND_SRP_SERVER_KEY:
                // Switched to the sending state before processing, because processing itself sends
                // the client key, and onSent must then find EM_SENDING_SRP_CLIENT_KEY.
                state = CommandState.EM_SENDING_SRP_CLIENT_KEY;

                if (!processServerKeyData(data)) {
                    Logger.error("EMAuthenticateSRPCommandInitiator", "gotFile, Bad Server Key received");
                    state = CommandState.EM_COMMAND_ERROR;

                    if (listener != null) {
                        listener.onFailed();
                    }

                    if (sender != null) {
                        sender.complete(false);
                    }
                }
                break;

            case EM_WAITING_FOR_SERVER_PROOF_OF_MATCH:
                // This reply is not split into blobs; the raw bytes go straight to the
                // authenticator.
                if (srpAuthenticator.checkServerProof(data)) {
                    // Set before sending for the same reason as in the salt step: onSent must see
                    // the sending state.
                    state = CommandState.EM_SENDING_LOCAL_CERT_AND_DEVICE_XML;
                    // A failed send here ends the exchange as a failure.
                    if (!sendDeviceInfoAndCertificate()) {
                        state = CommandState.EM_COMMAND_ERROR;

                        if (listener != null) {
                            listener.onFailed();
                        }

                        if (sender != null) {
                            sender.complete(false);
                        }
                    }
                } else {
                    Logger.error("EMAuthenticateSRPCommandInitiator", "gotFile, Bad Server Proof received");
                    state = CommandState.EM_COMMAND_ERROR;

                    if (listener != null) {
                        listener.onFailed();
                    }

                    if (sender != null) {
                        sender.complete(false);
                    }
                }
                break;

            // A byte reply in a sending state or a final state is treated as a protocol error.
            default:
                Logger.warn("EMAuthenticateSRPCommandInitiator", "gotFile, Bad State: " + state);
                state = CommandState.EM_COMMAND_ERROR;

                if (listener != null) {
                    listener.onFailed();
                }

                if (sender != null) {
                    sender.complete(false);
                }
                break;
        }

        Logger.debug("EMAuthenticateSRPCommandInitiator", "<< gotFile");
    }

    /**
     * Text replies are not part of this exchange, so any one of them ends it as a failure,
     * whatever the state.
     */
    @Override
    public void onReadText(String text) {
        Logger.debug("EMAuthenticateSRPCommandInitiator", ">> onRead, Current State: " + state + ", XML: " + text);

        Logger.warn("EMAuthenticateSRPCommandInitiator", "onRead, Bad State: " + state);
        state = CommandState.EM_COMMAND_ERROR;

        if (listener != null) {
            listener.onFailed();
        }

        if (sender != null) {
            sender.complete(false);
        }

        Logger.debug("EMAuthenticateSRPCommandInitiator", "<< onRead");
    }


    @Override
    public void onSent() {
        Logger.debug("EMAuthenticateSRPCommandInitiator", ">> sent, Current State: " + state);

        // After each send the channel waits for the peer's next reply; only the final send reports
        // completion.
        switch (state) {
            case EM_SENDING_COMMAND:
                state = CommandState.EM_WAITING_FOR_SALT_AND_SRP_SERVER_KEY;
                sender.awaitData();
                break;

            case EM_SENDING_SRP_CLIENT_KEY:
                state = CommandState.EM_WAITING_FOR_SERVER_PROOF_OF_MATCH;
                sender.awaitData();
                break;

            case EM_SENDING_LOCAL_CERT_AND_DEVICE_XML:
                state = CommandState.EM_WAITING_FOR_REMOTE_CERT_AND_DEVICE_XML;
                sender.awaitData();
                break;

            // Reached only after the remote certificate has verified; this is the one place
            // onCompleted is called.
            case EM_SENDING_COMMAND_COMPLETE:
                state = CommandState.EM_COMMAND_COMPLETE;
                if (listener != null) {
                    listener.onCompleted();
                }
                break;

            // A send in a waiting or final state is only logged and leaves the state unchanged.
            default:
                Logger.error("EMAuthenticateSRPCommandInitiator", "sent, Bad State: " + state);
                break;
        }

        Logger.debug("EMAuthenticateSRPCommandInitiator", "<< sent");
    }

    /**
     * Leaves state untouched and only sends an OK command once start has provided a channel.
     */
    @Override
    public void reset() {
        if (sender != null) {
            sender.sendCommand("OK");
        }
    }

    /**
     * Must run before any callback. The first state is set before sendCommand, so the onSent for
     * the command finds EM_SENDING_COMMAND.
     */
    @Override
    public void start(CommandChannel sender) {
        Logger.debug("EMAuthenticateSRPCommandInitiator", ">> start");

        this.sender = sender;

        String commandData = "AUTHENTICATE";
        String stateMessage = "start, Sending Command: " + commandData + ", State: EM_SENDING_COMMAND";
        state = CommandState.EM_SENDING_COMMAND;

        this.sender.sendCommand(commandData);
        Logger.debug("EMAuthenticateSRPCommandInitiator", "<< start");
    }

    /**
     * A later call replaces the listener for all remaining callbacks.
     */
    public void setAuthenticateCommandListener(AuthenticateCommandListener listener) {
        Logger.debug("EMAuthenticateSRPCommandInitiator", ">> setAuthenticateCommandListener");
        this.listener = listener;
        Logger.debug("EMAuthenticateSRPCommandInitiator", "<< setAuthenticateCommandListener");
    }

    /**
     * Returns false for every command, so this object never claims an incoming command and is
     * driven only as the initiating side.
     */
    @Override
    public boolean handlesCommand(String command) {
        Logger.debug("EMAuthenticateSRPCommandInitiator", ">> handlesCommand");
        boolean result = false;
        Logger.debug("EMAuthenticateSRPCommandInitiator", "<< handlesCommand - " + result);
        return false;
    }

    /**
     * deviceInfo must not be null, because dump is called on it. Call this before the server proof
     * arrives, since that step reads localDeviceInfo.
     */
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        Logger.debug("EMAuthenticateSRPCommandInitiator", ">> setDeviceInfo");
        localDeviceInfo = deviceInfo;
        deviceInfo.dump();

        Logger.debug("EMAuthenticateSRPCommandInitiator", "<< setDeviceInfo");
    }
}
