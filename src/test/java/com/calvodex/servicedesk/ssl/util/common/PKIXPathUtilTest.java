/*
 * Starts local TLS servers that use EC certificates made by keytool. It checks how PKIXPathUtil
 * diagnoses handshakes and how it manages per-module trust stores. Setup writes a cacerts under
 * the product root that holds only B's certificate. It then starts servers A and B and a
 * plain-text server on loopback ports kept in static fields. All servers run on daemon threads.
 * handshakeStatus maps host and server pairings to statuses, and addUseAndRemoveTrustStore takes
 * one module's keystore through add, failed re-add, use, update, removal and the audit history.
 */
package com.calvodex.servicedesk.ssl.util.common;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import javax.net.ssl.*;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Handshake checks and trust stores against TLS servers on 127.0.0.1 with certificates made by keytool. */
class PKIXPathUtilTest {

    @TempDir
    static Path dir;
    /** A: SAN localhost + 127.0.0.1, trusted by nobody. B: SAN other.test + 127.0.0.1, in the server's cacerts. */
    static int portA, portB, garbagePort;
    static X509Certificate certA;

    @BeforeAll
    static void servers() throws Exception {
        KeyStore a = keyPair("a", "dns:localhost,ip:127.0.0.1");
        KeyStore b = keyPair("b", "dns:other.test,ip:127.0.0.1");
        certA = (X509Certificate) a.getCertificate("a");
        KeyStore cacerts = KeyStore.getInstance("PKCS12");
        cacerts.load(null, null);
        cacerts.setCertificateEntry("b", b.getCertificate("b"));
        // The test expects PKIXPathUtil to read trust from the product root's jre/lib/security.
        // JSSE prefers jssecacerts over cacerts, so any leftover jssecacerts is removed first.
        Path sec = Paths.get(SDDataManager.getInstance().getRootDir(), "jre", "lib", "security");
        Files.createDirectories(sec);
        Files.deleteIfExists(sec.resolve("jssecacerts"));
        try (OutputStream out = Files.newOutputStream(sec.resolve("cacerts"))) {
            cacerts.store(out, "changeit".toCharArray());
        }
        portA = serve(a);
        portB = serve(b);
        // Answers every connection with plain HTTP text, so a TLS client gets bytes that are not a
        // handshake reply.
        ServerSocket garbage = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
        garbagePort = garbage.getLocalPort();
        daemon(() -> {
            while (true) {
                try (Socket s = garbage.accept()) {
                    s.getOutputStream().write("HTTP/1.0 400 Bad\r\n\r\nno tls here".getBytes(StandardCharsets.US_ASCII));
                }
            }
        });
    }

    static KeyStore keyPair(String alias, String san) throws Exception {
        File file = dir.resolve(alias + ".p12").toFile();
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", "secret",
                "-alias", alias, "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=" + alias,
                "-ext", "SAN=" + san, "-validity", "2").redirectErrorStream(true).start();
        // Output is read before waitFor so keytool cannot block on a full pipe. If keytool exits
        // non-zero, its output becomes the failure message.
        String output = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), output);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, "secret".toCharArray());
        }
        return ks;
    }

    /** A TLS server that answers one HTTP request per connection with 200 "ok". */
    static int serve(KeyStore ks) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secret".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Passing null trust managers and a null random source selects the defaults. The server
        // presents the key pair and does not request client certificates.
        ctx.init(kmf.getKeyManagers(), null, null);
        ServerSocket server = ctx.getServerSocketFactory().createServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                // Each connection gets its own daemon thread, so a stalled client never holds up
                // accept.
                Socket s = server.accept();
                daemon(() -> {
                    try (s) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                        String line;
                        // Reads header lines up to the blank line that ends the request. A null
                        // line means the client closed early, and then no reply is written.
                        while ((line = in.readLine()) != null && !line.isEmpty()) {
                        }
                        if (line != null) {
                            s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes(StandardCharsets.US_ASCII));
                        }
                    }
                });
            }
        });
        return server.getLocalPort();
    }

    /**
     * Like Runnable, but allowed to throw checked exceptions, so the loops can call accept
     * directly.
     */
    interface Body {
        void run() throws Exception;
    }

    /**
     * Any exception ends the thread quietly, which is how the loops stop. Daemon status keeps
     * these threads from holding the JVM open.
     */
    static void daemon(Body body) {
        Thread t = new Thread(() -> {
            try {
                body.run();
            } catch (Exception ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    static void assertStatus(JSONObject status, String type, PKIXPathUtil.ErrorCode code) {
        assertEquals("failed", status.getString("status"), status.toString());
        assertEquals(type, status.getString("type"));
        assertEquals(code.getErrorCode(), status.getInt("code"));
    }

    @Test
    void handshakeStatus() throws Exception {
        PKIXPathUtil pkix = PKIXPathUtil.getInstance();
        assertEquals("success", pkix.getHandshakeStatus("false", "127.0.0.1", portB).getString("status"));
        assertStatus(pkix.getHandshakeStatus("false", "localhost", portA), "warning", PKIXPathUtil.ErrorCode.PKIX_FAILED);
        assertStatus(pkix.getHandshakeStatus("false", "localhost", portB), "error", PKIXPathUtil.ErrorCode.UNTRUSTED_SAN);
        assertStatus(pkix.getHandshakeStatus("false", "127.0.0.1", garbagePort), "error", PKIXPathUtil.ErrorCode.UNKNOWN_ERROR);
        // a server that ends the connection during the handshake
        ServerSocket closer = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
        // Half-closes at once and then drains input until the client gives up, so the client
        // reaches end of stream during the handshake.
        daemon(() -> {
            while (true) {
                try (Socket s = closer.accept()) {
                    s.shutdownOutput();
                    s.getInputStream().readAllBytes();
                }
            }
        });
        assertStatus(pkix.getHandshakeStatus("false", "127.0.0.1", closer.getLocalPort()), "error", PKIXPathUtil.ErrorCode.UNKNOWN_ERROR);

        // no proxy stored: "proxy enabled" connects directly
        assertEquals("success", pkix.getHandshakeStatus("true", "127.0.0.1", portB).getString("status"));
        // Binding port 0 and closing the socket leaves a port that nothing listens on.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        GlobalConfigUtil config = GlobalConfigUtil.getInstance();
        // With a proxy stored on that dead port, the proxy flag true must fail with
        // PROXY_UNREACHABLE, while false still connects directly.
        config.updateGlobalConfigValue("PROXY_HOST", "PROXY_SETTINGS", "127.0.0.1");
        config.updateGlobalConfigValue("PROXY_PORT", "PROXY_SETTINGS", String.valueOf(closedPort));
        try {
            assertStatus(pkix.getHandshakeStatus("true", "127.0.0.1", portB), "error", PKIXPathUtil.ErrorCode.PROXY_UNREACHABLE);
            assertEquals("success", pkix.getHandshakeStatus("false", "127.0.0.1", portB).getString("status"));
        } finally {
            config.updateGlobalConfigValue("PROXY_HOST", "PROXY_SETTINGS", "");
        }
    }

    @Test
    void addUseAndRemoveTrustStore() throws Exception {
        PKIXPathUtil pkix = PKIXPathUtil.getInstance();
        String module = "h3mail";
        // Supplies the owner, IP address and user agent that each history row must record.
        JSONObject who = new JSONObject().put("user_id", 2L).put("ip_address", "127.0.0.7").put("user_agent", "h3-agent");
        File keystore = Paths.get(SDDataManager.getInstance().getRootDir(), "conf", "ssl", "esm_directory", module + ".keystore").toFile();
        assertFalse(pkix.isCustomTrustStoreConfigured(module));

        // a failing fetch leaves neither file nor row
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        assertThrows(Exception.class, () -> pkix.addorUpdateCustomTrustStoreForModule("false", module, "localhost", closedPort, true, who));
        assertFalse(keystore.exists());
        assertFalse(pkix.isCustomTrustStoreConfigured(module));

        // Stores A's untrusted certificate. After that, sockets from the module's factory complete
        // a handshake with A.
        pkix.addorUpdateCustomTrustStoreForModule("false", module, "localhost", portA, true, who);
        assertTrue(keystore.isFile());
        // adding it again from a closed port keeps the working keystore
        assertThrows(Exception.class, () -> pkix.addorUpdateCustomTrustStoreForModule("false", module, "localhost", closedPort, true, who));
        assertTrue(keystore.isFile());
        assertTrue(pkix.isCustomTrustStoreConfigured(module));
        try (SSLSocket s = (SSLSocket) pkix.getSocketFactoryForModule(module).createSocket("localhost", portA)) {
            s.startHandshake();
        }
        X509TrustManager tm = pkix.getTrustStoreForModule(module);
        // A's certificate alone, as a one-element chain, with an auth type that matches its EC
        // key.
        tm.checkServerTrusted(new X509Certificate[] { certA }, "ECDHE_ECDSA");

        // The https scheme is replaced by the module name. HttpClient resolves that scheme through
        // the protocol registered for the module, so the GET uses the module's trust store.
        String url = pkix.checkAndGetConvertedUrlForModule(module, portA, "https://localhost:" + portA + "/x");
        assertEquals(module + "://localhost:" + portA + "/x", url);
        GetMethod get = new GetMethod(url);
        assertEquals(200, new HttpClient().executeMethod(get));
        assertEquals("ok", get.getResponseBodyAsString());

        // update adds B's certificate to the same keystore and registers the protocol again,
        // whose sockets check the host name against the certificate
        pkix.addorUpdateCustomTrustStoreForModule("false", module, "127.0.0.1", portB, false, who);
        // Both A and B are accepted now, since the update keeps A's entry.
        assertEquals(2, pkix.getTrustStoreForModule(module).getAcceptedIssuers().length);
        assertEquals(200, new HttpClient().executeMethod(new GetMethod(module + "://127.0.0.1:" + portB + "/x")));
        GetMethod wrongHost = new GetMethod(module + "://localhost:" + portB + "/x");
        assertThrows(SSLHandshakeException.class, () -> new HttpClient().executeMethod(wrongHost));

        pkix.removeCustomTrustStore(module, who);
        assertFalse(keystore.exists());
        assertFalse(pkix.isCustomTrustStoreConfigured(module));
        assertNull(pkix.getSocketFactoryForModule(module));
        // After removal, the two-argument conversion leaves an https URL unchanged.
        assertEquals(url.replace(module, "https"), pkix.checkAndGetConvertedUrlForModule(module, url.replace(module, "https")));

        Row moduleRow = ResourcesUtil.getInstance().get("ModuleDefinition",
                new Criteria(Column.getColumn("ModuleDefinition", "MODULE"), module, 0)).getRow("ModuleDefinition");
        DataObject history = ResourcesUtil.getInstance().get("CustomTrustStoreHistory",
                new Criteria(Column.getColumn("CustomTrustStoreHistory", "MODULEID"), moduleRow.getLong("MODULEID"), 0));
        StringBuilder ops = new StringBuilder();
        // Only three rows are expected, so the two failing adds record nothing. The second
        // successful add counts as an update because a keystore already existed.
        for (Iterator<?> it = history.getRows("CustomTrustStoreHistory"); it.hasNext();) {
            Row row = (Row) it.next();
            assertEquals(2L, row.getLong("OPERATIONOWNERID"));
            assertEquals("127.0.0.7", row.getString("IPADDRESS"));
            assertEquals("h3-agent", row.getString("USERAGENT"));
            ops.append(row.getString("OPERATION")).append(' ');
        }
        assertEquals("add_custom_truststore update_custom_truststore remove_custom_truststore ", ops.toString());
    }
}
