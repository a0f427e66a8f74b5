package standin;

import static standin.SrpGroup.G;
import static standin.SrpGroup.N;
import static standin.SrpGroup.pad;
import static standin.SrpGroup.unsigned;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Stands in for the other device on the legacy path (its access point side is the Wi-Fi shadow's
 * business): the command port the app connects to, with the SRP server side of AUTHENTICATE
 * (the user name the app sends, password = the typed code without its first two digits, 3072-bit group,
 * generator 5, SHA-1), the certificate and handshake XML exchange guarded by HMAC-SHA256, then
 * DATASETSAVAILABLE sent to the app's own command server, DATASETSSELECTED taken on this port,
 * items pulled from the app's TLS data server (at the address the app connected from and the
 * data port its handshake XML names, trusting only the certificate the app sent) and progress
 * sent with PUT /transfer. Plain JDK plus BouncyCastle for its own self-signed certificate; it
 * listens on loopback only. Point the app at it with the "peer.host" and
 * "peer.port" settings (system properties or default shared preferences).
 */
public class LegacyPeer {
    private final String user;
    private final String password;
    private final String networkName;
    private final KeyPair identity;
    private final X509Certificate certificate;
    private final String certificatePem;
    private final boolean upgrade;
    private final boolean selectingInHandshake;
    private final ServerSocket server;

    /** What happened, in order: "cmd:AUTHENTICATE", "srp:ok" or "srp:bad-proof", "hmac:true", ... */
    public final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    private volatile int appCommandPort = -1;
    private volatile int appDataPort = -1;
    private volatile InetAddress appAddress;
    private volatile SSLSocketFactory appSockets;
    private volatile String appCertificatePem;
    private volatile String appHandshake;

    /**
     * user: the SRP user name the app authenticates with (TransferSessionController's);
     * code: the code the app was given (6 digits); upgrade: answer "api/2.0" so the app hands over
     * to the newer path; selectingInHandshake: let the app pick the data first. The peer makes its
     * own key pair and self-signed certificate, sends the certificate to the app (which then
     * trusts it) and shows it when it pulls from the app's data server.
     */
    public LegacyPeer(String user, String code, boolean upgrade, boolean selectingInHandshake) throws Exception {
        this.user = user;
        this.password = code.substring(2);
        // its access point is named after the code's first two digits: the first five hex digits of their SHA-1
        this.networkName = "i" + "OS " + hex(sha1(code.substring(0, 2).getBytes(StandardCharsets.UTF_8)))
                .substring(0, 5).toLowerCase(Locale.ROOT);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        this.identity = generator.generateKeyPair();
        X500Name name = new X500Name("CN=peer");
        Date start = new Date();
        this.certificate = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(name, BigInteger.ONE, start, new Date(start.getTime() + 86400000L), name,
                        identity.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(identity.getPrivate())));
        this.certificatePem = "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.UTF_8)).encodeToString(certificate.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
        this.upgrade = upgrade;
        this.selectingInHandshake = selectingInHandshake;
        this.server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::authenticate, "legacy-peer");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The name of its access point, which the app looks for. */
    public String getNetworkName() {
        return networkName;
    }

    /** The handshake XML the app sent after authentication, null before that. */
    public String getAppHandshake() {
        return appHandshake;
    }

    public void close() throws IOException {
        server.close();
    }

    private void authenticate() {
        try (Socket socket = server.accept()) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            appAddress = socket.getInetAddress();
            events.add("cmd:" + readLine(in));

            BigInteger salt = new BigInteger(64, new SecureRandom()).setBit(63);
            byte[] inner = sha1((user + ":" + password).getBytes(StandardCharsets.UTF_8));
            BigInteger x = new BigInteger(1, sha1(unsigned(salt), inner));
            BigInteger v = G.modPow(x, N);
            BigInteger k = new BigInteger(1, sha1(unsigned(N), pad(G)));
            BigInteger b = new BigInteger(256, new SecureRandom());
            BigInteger B = k.multiply(v).add(G.modPow(b, N)).mod(N);
            writeFrame(out, blob(salt.toString(16)) + blob(B.toString(16)));

            List<String> keyAndProof = blobs(readFrame(in));
            BigInteger A = new BigInteger(keyAndProof.get(0), 16);
            BigInteger u = new BigInteger(1, sha1(pad(A), pad(B)));
            byte[] S = unsigned(A.multiply(v.modPow(u, N)).modPow(b, N));
            byte[] K = Arrays.copyOf(sha1(S, new byte[]{0, 0, 0, 0}), 40);
            System.arraycopy(sha1(S, new byte[]{0, 0, 0, 1}), 0, K, 20, 20);
            byte[] hN = sha1(unsigned(N));
            byte[] hG = sha1(unsigned(G));
            byte[] xor = new byte[hN.length];
            for (int i = 0; i < xor.length; i++) {
                xor[i] = (byte) (hN[i] ^ hG[i]);
            }
            byte[] M = sha1(xor, sha1(user.getBytes(StandardCharsets.UTF_8)), unsigned(salt), unsigned(A), unsigned(B), K);
            if (!hex(M).equals(keyAndProof.get(1).toUpperCase())) {
                events.add("srp:bad-proof");
                writeFrame(out, "00");
                return;
            }
            events.add("srp:ok");
            writeFrame(out, hex(sha1(unsigned(A), M, K)));

            List<String> certificateAndXml = blobs(readFrame(in));
            String signed = certificateAndXml.get(0) + certificateAndXml.get(1);
            events.add("hmac:" + hex(hmac(K, signed.getBytes(StandardCharsets.UTF_8))).equals(certificateAndXml.get(2)));
            String xml = certificateAndXml.get(1);
            appHandshake = xml;
            int at = xml.indexOf("<auth_port>");
            if (at >= 0) {
                appCommandPort = Integer.parseInt(xml.substring(at + 11, xml.indexOf("</auth_port>")).trim());
            }
            at = xml.indexOf("<port>");
            if (at >= 0) {
                appDataPort = Integer.parseInt(xml.substring(at + 6, xml.indexOf("</port>")).trim());
            }
            appSockets = sockets(certificateAndXml.get(0), true);

            String peerXml = "<?xml version='1.0' encoding='UTF-8' ?>\n<root>\n<device_info>\n"
                    + "<name>Peer</name>\n<port>" + getPort() + "</port>\n"
                    + "<can_add>contacts</can_add>\n<can_add>calendar</can_add>\n<can_add>photos</can_add>\n"
                    + "<is_selecting_data_type_in_handshake>" + (selectingInHandshake ? "1" : "0") + "</is_selecting_data_type_in_handshake>\n"
                    + (upgrade ? "<upgrade>api/2.0</upgrade>\n" : "")
                    + "</device_info>\n</root>\n";
            String reply = certificatePem + peerXml;
            writeFrame(out, blob(certificatePem) + blob(peerXml) + blob(hex(hmac(K, reply.getBytes(StandardCharsets.UTF_8)))));
            // The app ends the exchange with "OK" once it has taken the device info.
            events.add("end:" + readLine(in));
        } catch (Exception e) {
            events.add("error:" + e);
        }
    }

    /** GETs a path (such as "/cmd/1/contacts/accounts") from the app's data server; "status:body". */
    public String pull(String path) throws IOException {
        return get(dataUrl(), path, appSockets);
    }

    /**
     * Pulls one dataset ("contacts", "messages", ...) as the other device does: its accounts, each
     * account's item summaries, then every item. Returns the items' bodies; fails on any status but 200.
     */
    public List<String> pullDataset(String dataset) throws IOException {
        List<String> bodies = new ArrayList<>();
        for (String account : itemIds(pullOk("/cmd/1/" + dataset + "/accounts"))) {
            String accountPath = "/cmd/1/" + dataset + "/accounts/" + segment(account);
            for (String item : itemIds(pullOk(accountPath))) {
                bodies.add(pullOk(accountPath + "/" + segment(item)));
            }
        }
        events.add("pulled:" + dataset + ":" + bodies.size());
        return bodies;
    }

    private static String segment(String id) {
        return URLEncoder.encode(id, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private String pullOk(String path) throws IOException {
        String reply = pull(path);
        if (!reply.startsWith("200:")) {
            throw new IOException(path + " answered " + reply);
        }
        return reply.substring(4);
    }

    /** The "itemID" values of a {"dataItemSummaries":[...]} answer. */
    private static List<String> itemIds(String json) {
        List<String> ids = new ArrayList<>();
        Matcher matcher = Pattern.compile("\"itemID\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        while (matcher.find()) {
            ids.add(matcher.group(1).replace("\\/", "/"));
        }
        return ids;
    }

    /** Reports progress to the app's data server: status "active" or "done". */
    public String progress(String status, int progress, long remainingSeconds) throws IOException {
        return putProgress(dataUrl(), status, progress, remainingSeconds, appSockets);
    }

    private String dataUrl() {
        return "https://" + appAddress.getHostAddress() + ":" + appDataPort;
    }

    /** GETs a path from the app's data server without showing this peer's certificate. */
    public String pullWithoutCertificate(String path) throws Exception {
        return get(dataUrl(), path, sockets(appCertificatePem, false));
    }

    /** Trusts only the certificate the app sent during authentication; shows this peer's if asked. */
    private SSLSocketFactory sockets(String pem, boolean showCertificate) throws Exception {
        appCertificatePem = pem;
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("app", CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.UTF_8))));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        KeyStore own = KeyStore.getInstance(KeyStore.getDefaultType());
        own.load(null, null);
        own.setKeyEntry("peer", identity.getPrivate(), new char[0], new Certificate[] {certificate});
        keys.init(own, new char[0]);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(showCertificate ? keys.getKeyManagers() : null, trust.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    /** Offers these datasets (ids with sizes) on the app's command server. */
    public void offerDatasets(String[] ids, long[] sizes) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8' ?>\n<root>\n");
        for (int i = 0; i < ids.length; i++) {
            // The app only opens a dataset whose element has text before its children.
            xml.append("  <dataset>\n    <datasetid>").append(ids[i]).append("</datasetid>\n    <datasetsize>")
                    .append(sizes[i]).append("</datasetsize>\n  </dataset>\n");
        }
        offerXml(xml.append("</root>").toString());
    }

    /** Sends DATASETSAVAILABLE with this XML document on the app's command server. */
    public void offerXml(String xml) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), appCommandPort)) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            out.write("DATASETSAVAILABLE\r\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            events.add("offer:" + readLine(in));
            out.write((xml + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            events.add("offer:" + readLine(in));
        }
    }

    /**
     * Takes one DATASETSSELECTED on this peer's port: reads the whole selection XML (up to its
     * closing root element) and answers OK once it parsed, ERROR otherwise. Returns the dataset
     * ids selected.
     */
    public List<String> acceptSelection() throws IOException {
        try (Socket socket = server.accept()) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            events.add("selected:" + readLine(in));
            out.write("OK\r\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            ByteArrayOutputStream xml = new ByteArrayOutputStream();
            int c;
            while (!xml.toString(StandardCharsets.UTF_8).trim().endsWith("</root>") && (c = in.read()) >= 0) {
                xml.write(c);
            }
            List<String> ids = new ArrayList<>();
            try {
                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(xml.toByteArray()));
                if (document.getElementsByTagName("datasetsselected").getLength() != 1) {
                    throw new SAXException("no datasetsselected element");
                }
                NodeList selected = document.getElementsByTagName("datasetid");
                for (int i = 0; i < selected.getLength(); i++) {
                    ids.add(selected.item(i).getTextContent().trim());
                }
            } catch (ParserConfigurationException | SAXException e) {
                out.write("ERROR\r\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
                throw new IOException("the selection did not parse: " + xml, e);
            }
            out.write("OK\r\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            return ids;
        }
    }

    /**
     * GETs a path (such as "/cmd/1/messages/accounts/__SMS") from the app's data server;
     * sockets: a factory trusting the app's certificate. Returns "status:body".
     */
    public static String get(String baseUrl, String path, SSLSocketFactory sockets) throws IOException {
        return request("GET", baseUrl + path, sockets);
    }

    /** Reports progress as the other device does: status "active" or "done". */
    public static String putProgress(String baseUrl, String status, int progress, long remainingSeconds, SSLSocketFactory sockets) throws IOException {
        return request("PUT", baseUrl + "/transfer?status=" + status + "&progress=" + progress
                + "&remaining_time=" + remainingSeconds, sockets);
    }

    private static String request(String method, String url, SSLSocketFactory sockets) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if ((connection instanceof HttpsURLConnection) && (sockets != null)) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(sockets);
            ((HttpsURLConnection) connection).setHostnameVerifier((host, session) -> true);
        }
        connection.setRequestMethod(method);
        if (method.equals("PUT")) {
            connection.setDoOutput(true);
            connection.getOutputStream().close();
        }
        int status = connection.getResponseCode();
        InputStream body = (status < 400) ? connection.getInputStream() : connection.getErrorStream();
        String text = (body == null) ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8);
        connection.disconnect();
        return status + ":" + text;
    }

    private static byte[] sha1(byte[]... parts) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        for (byte[] part : parts) {
            digest.update(part);
        }
        return digest.digest();
    }

    private static byte[] hmac(byte[] key, byte[] message) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(message);
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }

    private static String blob(String text) {
        return String.format("%04d", text.length()) + text;
    }

    private static List<String> blobs(String text) {
        List<String> result = new ArrayList<>();
        int offset = 0;
        while (offset < text.length()) {
            int length = Integer.parseInt(text.substring(offset, offset + 4));
            result.add(text.substring(offset + 4, offset + 4 + length));
            offset += 4 + length;
        }
        return result;
    }

    private static void writeFrame(OutputStream out, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(String.format("%04d", bytes.length).getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    private static String readFrame(InputStream in) throws IOException {
        int length = Integer.parseInt(new String(in.readNBytes(4), StandardCharsets.UTF_8));
        return new String(in.readNBytes(length), StandardCharsets.UTF_8);
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0) {
            line.append((char) c);
            if ((line.length() >= 2) && (line.charAt(line.length() - 2) == '\r') && (c == '\n')) {
                break;
            }
        }
        return line.toString().trim();
    }
}
