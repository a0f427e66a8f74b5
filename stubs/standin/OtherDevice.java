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
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONException;
import org.json.JSONObject;

import app.crypto.SharedKeyCipher;

/**
 * Stands in for the other device on path A (the phone the data moves to), which this machine
 * lacks: the HTTP server that app.migration2.MigrationClient and the migrators in app.data talk to.
 * Plain HTTP on one loopback port (on a loopback address of its own, such as 127.0.0.2, two
 * stand-ins are two devices): GET /status (state, name, model, Wi-Fi channel), /srp/precheck and
 * /srp as the SRP-6a server (3072-bit group, generator 5, SHA-1, verifier made from the code given
 * to {@link #start}), GET /certificate (its own TLS certificate, sealed with the SRP session key by
 * app.crypto.SharedKeyCipher) and POST /certificate (the app's certificate, opened the same way).
 * TLS on a second loopback port, serving only a client that shows the certificate it received:
 * GET /status (capabilities), /ping, POST /client, POST /progress, every PUT of a data category
 * (stored per content type; items counted by {@link UploadParsers} under the type each arrived as,
 * a piece of a ranged upload only when it ends its item), GET /migrator (counts per category),
 * DELETE /sim, GET/DELETE /placeholder/&lt;id&gt;. {@link #serveExchange} answers one request read
 * from any stream pair (the USB cable's bulk transfers). Plain JDK plus BouncyCastle for its
 * self-signed certificate.
 */
public final class OtherDevice {

    /** Subtype prefix of the app's own content types (application/vnd.&lt;vendor&gt;.gartetix.*). */
    private static final String OWN_TYPES = ".gartetix.";
    private static KeyPair serverKeys;

    private final String code;
    private final String vendor;
    private final String user;
    private final String name;
    private final String model;
    private final InetAddress address;
    private final SecureRandom random = new SecureRandom();
    private final ServerSocket plain;
    private final SSLServerSocket secure;
    private final X509Certificate certificate;
    private final List<String> requests = new ArrayList<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Set<String> placeholders = new HashSet<>();
    private final Set<String> failingTypes = new HashSet<>();
    private final Set<String> rejectedTypes = new HashSet<>();
    private SrpSession precheck;
    private SrpSession session;
    private byte[] sessionKey;
    private X509Certificate clientCertificate;
    private String deviceInfo;
    private JSONObject lastProgress;
    private int wifiChannel = 6;
    private String deviceFamily = "Phone";
    private final JSONObject signatures = new JSONObject();
    private boolean precheckSupported = true;
    private volatile boolean cancelled;
    private volatile boolean stopped;

    /** What arrived for one content type. */
    public static final class Upload {
        private int items;
        private int errors;
        private final List<byte[]> bodies = new ArrayList<>();

        public synchronized int getItems() { return items; }
        public synchronized List<byte[]> getBodies() { return new ArrayList<>(bodies); }
    }

    /** One SRP exchange: salt, verifier, the server's secret and public value. */
    private final class SrpSession {
        final byte[] salt = new byte[16];
        final BigInteger v;
        final BigInteger b;
        final BigInteger bigB;

        SrpSession() {
            random.nextBytes(salt);
            salt[0] |= 0x10;
            BigInteger x = new BigInteger(1, sha1(salt, sha1((user + ":" + code).getBytes(StandardCharsets.UTF_8))));
            v = G.modPow(x, N);
            b = new BigInteger(256, random);
            BigInteger k = new BigInteger(1, sha1(unsigned(N), pad(G)));
            bigB = k.multiply(v).add(G.modPow(b, N)).mod(N);
        }

        JSONObject offer() throws JSONException {
            return new JSONObject().put("salt", new BigInteger(1, salt).toString(16)).put("pubkey", bigB.toString(16));
        }

        /** The session key when the client's proof matches, else null. */
        byte[] verify(byte[] body) {
            try {
                JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
                BigInteger a = new BigInteger(json.getString("pubkey"), 16);
                if (a.mod(N).signum() == 0) {
                    return null;
                }
                BigInteger u = new BigInteger(1, sha1(pad(a), unsigned(bigB)));
                BigInteger s = a.multiply(v.modPow(u, N)).modPow(b, N);
                ByteArrayOutputStream key = new ByteArrayOutputStream();
                for (int i = 0; key.size() < 40; i++) {
                    byte[] block = sha1(unsigned(s), new byte[] {(byte) (i >>> 24), (byte) (i >>> 16), (byte) (i >>> 8), (byte) i});
                    key.write(block, 0, block.length);
                }
                byte[] k = Arrays.copyOf(key.toByteArray(), 40);
                byte[] hn = sha1(unsigned(N));
                byte[] hg = sha1(unsigned(G));
                for (int i = 0; i < hn.length; i++) {
                    hn[i] ^= hg[i];
                }
                byte[] m = sha1(hn, sha1(user.getBytes(StandardCharsets.UTF_8)), unsigned(new BigInteger(1, salt)),
                        unsigned(a), unsigned(bigB), k);
                return new BigInteger(1, m).equals(new BigInteger(json.getString("proof"), 16)) ? k : null;
            } catch (JSONException | NumberFormatException e) {
                return null;
            }
        }
    }

    private OtherDevice(String code, String vendor, String name, String model, InetAddress address) throws Exception {
        this.code = code;
        this.name = name;
        this.model = model;
        this.address = address;
        // The SRP user name MigrationClient sends: the app's vendor domain plus ".GarteTix".
        this.vendor = vendor;
        this.user = vendor + ".GarteTix";
        KeyPair keys = keys();
        X500Principal subject = new X500Principal("CN=Other Device");
        Date now = new Date();
        certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject,
                BigInteger.valueOf(now.getTime()), new Date(now.getTime() - 86400000L),
                new Date(now.getTime() + 86400000L), subject, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("device", keys.getPrivate(), new char[0], new X509Certificate[] {certificate});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(store, new char[0]);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), new TrustManager[] {new ClientCheck()}, random);
        plain = new ServerSocket(0, 50, address);
        secure = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 50, address);
        secure.setNeedClientAuth(true);
        accept(plain, false);
        accept(secure, true);
    }

    /** Starts the device "Other Device", model "Phone1,1", on 127.0.0.1: see the next one. */
    public static OtherDevice start(String code) {
        return start(code, "Other Device", "Phone1,1", InetAddress.getLoopbackAddress());
    }

    /**
     * Starts both servers on free ports of this loopback address, with a verifier for the given
     * code; /status names the device and its model. The SRP user name is built from the app's
     * package name (its first two labels are the vendor domain).
     */
    public static OtherDevice start(String code, String name, String model, InetAddress address) {
        String pkg = org.robolectric.RuntimeEnvironment.getApplication().getPackageName();
        String[] labels = pkg.split("\\.");
        try {
            return new OtherDevice(code, labels[0] + "." + labels[1], name, model, address);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized KeyPair keys() throws Exception {
        if (serverKeys == null) {
            KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
            rsa.initialize(2048);
            serverKeys = rsa.generateKeyPair();
        }
        return serverKeys;
    }

    public InetAddress getAddress() { return address; }
    public int getPlainPort() { return plain.getLocalPort(); }
    public int getSecurePort() { return secure.getLocalPort(); }

    /** Its TLS certificate (DER), sent by GET /certificate. */
    private byte[] getCertificate() {
        try {
            return certificate.getEncoded();
        } catch (CertificateException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        stopped = true;
        try {
            plain.close();
            secure.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Wi-Fi channel reported as "en0" in /status (0 or above 14 means the device is on its hotspot). */
    public synchronized void setWifiChannel(int channel) { wifiChannel = channel; }
    /** "device_family" in both /status answers; the app offers call history and WhatsApp to one family only. */
    public synchronized void setDeviceFamily(String family) { deviceFamily = family; }
    /** "signatures" in /status: this device's app under that key accepts an app signed with this SHA-256. */
    public synchronized void acceptSignature(String key, String sha256) {
        try {
            JSONObject hashes = signatures.optJSONObject(key);
            signatures.put(key, (hashes == null ? new JSONObject() : hashes).put(sha256, true));
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
    /** An older device: GET /srp/precheck answers with an empty body. */
    public synchronized void setPrecheckSupported(boolean value) { precheckSupported = value; }
    /** Uploads of this content type get HTTP 500 from now on. */
    public synchronized void failUploads(String contentType) { failingTypes.add(contentType); }
    /** Uploads of this content type are taken again. */
    public synchronized void acceptUploads(String contentType) { failingTypes.remove(contentType); }
    /** Uploads of this content type are taken (200) but counted as import errors in /migrator. */
    public synchronized void rejectImports(String contentType) { rejectedTypes.add(contentType); }
    /** The user cancelled on the other device: /ping and every secure request fail from now on. */
    public void cancelRemotely() { cancelled = true; }

    /** "METHOD /path" of every request, in order; "(tls)" marks the secure port. */
    public synchronized List<String> getRequests() { return new ArrayList<>(requests); }
    public synchronized boolean isPaired() { return clientCertificate != null; }
    public synchronized X509Certificate getClientCertificate() { return clientCertificate; }
    /** The JSON body of the last POST /client, or null. */
    public synchronized String getDeviceInfo() { return deviceInfo; }
    /** The last POST /progress body, or null. */
    public synchronized JSONObject getLastProgress() { return lastProgress; }
    /** What arrived for a content type (parameters such as a boundary left out), or null. */
    public synchronized Upload getUpload(String contentType) { return uploads.get(contentType); }
    public synchronized Set<String> getUploadTypes() { return new HashSet<>(uploads.keySet()); }

    private void accept(ServerSocket server, boolean tls) {
        Thread thread = new Thread(() -> {
            while (!stopped) {
                try {
                    Socket socket = server.accept();
                    Thread worker = new Thread(() -> connection(socket, tls));
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "other-device-" + (tls ? "tls" : "http"));
        thread.setDaemon(true);
        thread.start();
    }

    private void connection(Socket socket, boolean tls) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            while (exchange(in, out, tls ? Port.SECURE : Port.PLAIN)) {
                // keep-alive: next request on the same connection
            }
        } catch (IOException e) {
            // the client went away or its certificate was refused
        }
    }

    /**
     * Reads one request from the stream and writes its answer, as a device reached over the
     * cable: its /status carries both the plain and the secure fields. Returns false at the end of
     * the stream or when the connection is to be closed.
     */
    public boolean serveExchange(InputStream in, OutputStream out) throws IOException {
        return exchange(in, out, Port.TUNNEL);
    }

    private enum Port { PLAIN, SECURE, TUNNEL }

    private boolean exchange(InputStream in, OutputStream out, Port port) throws IOException {
        String head = readHead(in);
        if (head == null) {
            return false;
        }
        String[] lines = head.split("\r\n");
        String[] first = lines[0].split(" ");
        if (first.length < 2) {
            return false;
        }
        Map<String, String> headers = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
            }
        }
        byte[] body = readBody(in, headers);
        String method = first[0];
        String path = URLDecoder.decode(first[1], "UTF-8");
        boolean keepAlive = "keep-alive".equalsIgnoreCase(headers.get("connection"));
        synchronized (this) {
            requests.add(method + " " + path + (port == Port.SECURE ? " (tls)" : ""));
        }
        int status;
        byte[] answer = new byte[0];
        try {
            Object result = handle(method, path, headers.get("content-type"), headers.get("content-range"), body, port);
            if (result instanceof Integer) {
                status = (Integer) result;
            } else if (result instanceof byte[]) {
                status = 200;
                answer = (byte[]) result;
            } else {
                status = 200;
                answer = result.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException | RuntimeException e) {
            status = 500;
        }
        out.write(("HTTP/1.1 " + status + (status / 100 == 2 ? " OK" : " Error") + "\r\nContent-Length: " + answer.length
                + "\r\nConnection: " + (keepAlive ? "keep-alive" : "close") + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(answer);
        out.flush();
        return keepAlive;
    }

    /** The answer body (a JSON object or bytes), or an Integer status for an answer without body. */
    private synchronized Object handle(String method, String path, String contentType, String contentRange, byte[] body,
            Port port)
            throws JSONException {
        boolean plainSide = port != Port.SECURE;
        boolean secureSide = port != Port.PLAIN;
        if (secureSide && cancelled) {
            return 503;
        }
        String route = method + " " + path;
        if (route.equals("GET /status")) {
            JSONObject status = new JSONObject();
            if (plainSide) {
                status.put("state", 1).put("device_name", name).put("system_name", "Other OS")
                        .put("system_version", "1.0").put("device_family", deviceFamily).put("device_model", model)
                        .put("en0", wifiChannel);
            }
            if (secureSide) {
                capabilities(status);
            }
            return status;
        }
        if (plainSide) {
            switch (route) {
                case "GET /srp/precheck":
                    if (!precheckSupported) {
                        return 200;
                    }
                    precheck = new SrpSession();
                    return precheck.offer().put("success", true);
                case "POST /srp/precheck":
                    return new JSONObject().put("success", precheck != null && precheck.verify(body) != null);
                case "GET /srp":
                    session = new SrpSession();
                    sessionKey = null;
                    return session.offer();
                case "POST /srp":
                    sessionKey = session == null ? null : session.verify(body);
                    return sessionKey == null ? 401 : 200;
                case "GET /certificate": {
                    byte[] sealed = new SharedKeyCipher(sessionKey).encrypt(getCertificate());
                    return sessionKey == null || sealed == null ? (Object) 403 : sealed;
                }
                case "POST /certificate": {
                    byte[] opened = sessionKey == null ? null : new SharedKeyCipher(sessionKey).decrypt(body);
                    X509Certificate received = opened == null ? null : parse(opened);
                    if (received == null) {
                        return 400;
                    }
                    clientCertificate = received;
                    return 200;
                }
                default:
                    break;
            }
        }
        if (!secureSide) {
            return 404;
        }
        if (route.equals("GET /ping")) {
            return 200;
        }
        if (route.equals("POST /client")) {
            deviceInfo = new String(body, StandardCharsets.UTF_8);
            return 200;
        }
        if (route.equals("POST /progress")) {
            lastProgress = new JSONObject(new String(body, StandardCharsets.UTF_8));
            return 200;
        }
        if (route.equals("GET /migrator")) {
            return migrators();
        }
        if (route.equals("DELETE /sim")) {
            uploads.keySet().removeIf(type -> "sim".equals(category(type)));
            return 200;
        }
        if (path.startsWith("/placeholder/")) {
            String id = path.substring("/placeholder/".length());
            if (method.equals("GET")) {
                return new JSONObject().put("enabled", placeholders.contains(id));
            }
            if (method.equals("DELETE")) {
                placeholders.remove(id);
                return 200;
            }
            return 405;
        }
        if ((method.equals("PUT") || method.equals("POST")) && contentType != null) {
            return upload(contentType, contentRange, body);
        }
        return 404;
    }

    private Object upload(String contentType, String contentRange, byte[] body) throws JSONException {
        String type = UploadParsers.mediaType(contentType);
        if (failingTypes.contains(type)) {
            return 500;
        }
        if (type.endsWith(OWN_TYPES + "placeholder.v1.1+json")) {
            placeholders.add(new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("id"));
        }
        Map<String, Integer> counts;
        try {
            counts = UploadParsers.countByType(contentType, contentRange, body);
        } catch (IllegalArgumentException e) {
            // data it cannot read is refused, as the device would
            return 400;
        }
        Upload sent = upload(type);
        synchronized (sent) {
            sent.bodies.add(body);
        }
        // a batch's items are counted under the type each part arrived as
        for (Map.Entry<String, Integer> count : counts.entrySet()) {
            Upload upload = upload(count.getKey());
            synchronized (upload) {
                if (rejectedTypes.contains(count.getKey())) {
                    upload.errors += count.getValue();
                } else {
                    upload.items += count.getValue();
                }
            }
        }
        return 200;
    }

    private Upload upload(String type) {
        return uploads.computeIfAbsent(type, key -> new Upload());
    }

    /** Counts per category, as MigratorStates and ImportStats read them. */
    private JSONObject migrators() throws JSONException {
        JSONObject states = new JSONObject();
        for (Map.Entry<String, Upload> entry : uploads.entrySet()) {
            String category = category(entry.getKey());
            if (category == null) {
                continue;
            }
            JSONObject stats = states.optJSONObject(category);
            if (stats == null) {
                stats = new JSONObject().put("import_count", 0).put("import_error_count", 0);
                states.put(category, stats);
            }
            Upload upload = entry.getValue();
            stats.put("import_count", stats.getLong("import_count") + upload.getItems());
            stats.put("import_error_count", stats.getLong("import_error_count") + upload.errors);
        }
        if (!states.has("sim")) {
            states.put("sim", new JSONObject().put("import_count", 0).put("import_error_count", 0));
        }
        return states;
    }

    /** The migrator tag (app.data's getTag) that a content type belongs to, or null. */
    static String category(String type) {
        if (type.equals("text/vcard")) return "contact";
        if (type.equals("text/calendar")) return "calendar";
        if (type.startsWith("image/")) return "photolibrary_image";
        if (type.startsWith("video/")) return "photolibrary_video";
        if (type.startsWith("audio/")) return "voice_memo";
        if (type.equals("application/octet-stream")) return "file";
        int own = type.indexOf(OWN_TYPES);
        if (own < 0) {
            return null;
        }
        switch (type.substring(own + OWN_TYPES.length())) {
            case "message+json": return "message";
            case "call.history+json": return "call_history";
            case "bookmark+json": return "bookmark";
            case "account+json": return "account";
            case "application+json": return "application";
            case "setting.display+json": return "display_setting";
            case "setting.accessibility+json": return "accessibility_setting";
            case "container.v1.1": return "container";
            case "sim+json": return "sim";
            default: return null;
        }
    }

    private void capabilities(JSONObject status) throws JSONException {
        JSONObject types = new JSONObject();
        for (String type : new String[] {"text/vcard", "text/calendar", "image/*", "video/*", "audio/*",
                "application/octet-stream", "multipart/mixed"}) {
            types.put(type, true);
        }
        String own = "application/vnd." + vendor + OWN_TYPES;
        for (String type : new String[] {"account+json", "message+json", "bookmark+json", "application+json",
                "setting.accessibility+json", "setting.display+json", "call.history+json", "container.v1.1",
                "sim+json"}) {
            types.put(own + type, true);
        }
        status.put("supported_content_types", types)
                .put("supported_transfer_encodings", new JSONObject().put("chunked", true))
                .put("signatures", new JSONObject(signatures.toString()))
                .put("system_version", "1.0").put("device_family", deviceFamily).put("icon_size", 180)
                .put("locale", new JSONObject().put("identifier", "en_US").put("language_code", "en").put("country_code", "US"))
                .put("storage", new JSONObject().put("available_space_in_megabytes", 64000));
    }

    private X509Certificate parse(byte[] pemOrDer) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pemOrDer));
        } catch (CertificateException | RuntimeException e) {
            return null;
        }
    }

    /** Serves the TLS port only to the client whose certificate came through /certificate. */
    private final class ClientCheck implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            X509Certificate trusted = getClientCertificate();
            if (trusted == null || chain == null || chain.length == 0 || !chain[0].equals(trusted)) {
                throw new CertificateException("unknown client");
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("server only");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            X509Certificate trusted = getClientCertificate();
            return trusted == null ? new X509Certificate[0] : new X509Certificate[] {trusted};
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int last = 0;
        int c;
        while ((c = in.read()) >= 0) {
            head.write(c);
            last = (last << 8) | c;
            if (last == 0x0d0a0d0a) {
                String text = head.toString("ISO-8859-1");
                return text.substring(0, text.length() - 4);
            }
        }
        return null;
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            while (true) {
                String size = readLine(in);
                if (size == null) {
                    break;
                }
                int semicolon = size.indexOf(';');
                int length = Integer.parseInt((semicolon < 0 ? size : size.substring(0, semicolon)).trim(), 16);
                if (length == 0) {
                    // trailers end with an empty line
                    String line;
                    while ((line = readLine(in)) != null && !line.isEmpty()) {
                        // no trailers are used
                    }
                    break;
                }
                copy(in, body, length);
                readLine(in);
            }
        } else if (headers.containsKey("content-length")) {
            copy(in, body, Long.parseLong(headers.get("content-length")));
        }
        return body.toByteArray();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                String text = line.toString("ISO-8859-1");
                return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
            }
            line.write(c);
        }
        return null;
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, long length) throws IOException {
        byte[] buffer = new byte[16384];
        while (length > 0) {
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, length));
            if (read < 0) {
                throw new IOException("body ended early");
            }
            out.write(buffer, 0, read);
            length -= read;
        }
    }

    private static byte[] sha1(byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            for (byte[] part : parts) {
                digest.update(part);
            }
            return digest.digest();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
