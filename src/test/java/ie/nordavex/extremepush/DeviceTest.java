/*
 * Robolectric tests for device registration and updates, a server-sent device config, and HTTPS
 * connections that check pinning and hostnames. The TLS tests share one self-signed certificate
 * that is generated lazily and cached in a static field. Each TLS test starts its own local
 * HttpsServer and points the JVM's default trust store at that certificate, so a refused handshake
 * can only come from the SDK's pin or hostname check. An @After method stops the server and clears
 * the trust-store properties.
 */
package ie.nordavex.extremepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

import ie.nordavex.extremepush.example.ExampleActivity;
import ie.nordavex.extremepush.google.XPFirebaseMessagingService;
import ie.nordavex.extremepush.network.UnauthorizedHandler;
import ie.nordavex.extremepush.network.XtremeRestClient;
import ie.nordavex.extremepush.network.security.TrustManagerHandler;
import ie.nordavex.extremepush.testing.SdkTest;
import ie.nordavex.extremepush.util.SharedPrefUtils;

/**
 * Device registration and profile, remote device config, server URL and TLS pinning.
 */
public class DeviceTest extends SdkTest {

    @Override
    protected JSONObject serverData() throws Exception {
        // The device config served here turns on in-app auto polling, which
        // serverConfigStartsTheInAppPoll relies on.
        return new JSONObject().put("config", new JSONObject().put("inapp_auto_poll", true));
    }

    @Test
    public void registersThenSendsOnlyChangedFieldsAndANewToken() throws Exception {
        PushConnector pc = start(builder());
        String id = SharedPrefUtils.getServerDeviceId(app);
        JSONObject first = await(XtremeRestClient.PATH_DEVICE_UPDATE, 1);
        // The registration carried the baseline fields; the first update only what it lacked.
        assertEquals(id, first.getString("xp_device_id"));
        assertFalse(first.has("name"));

        // Calls onNewToken directly on a service built by Robolectric, as FCM would when it issues
        // a new token.
        Robolectric.buildService(XPFirebaseMessagingService.class).create().get().onNewToken("token-2");
        awaitWith(XtremeRestClient.PATH_DEVICE_UPDATE, "token", "token-2");
        // The new token is stored on the server's record for the same device id and is reported
        // locally under "deviceToken"; the device id does not change.
        assertEquals("token-2", server.device(id).getJSONObject("fields").getString("token"));
        assertEquals("token-2", pc.getDeviceInfo(app).get("deviceToken"));
        assertEquals(id, pc.getDeviceInfo(app).get("XPushDeviceID"));
    }

    @Test
    public void serverConfigStartsTheInAppPoll() throws Exception {
        start(builder());
        // The config request is awaited first, then the in-app poll that this config turns on.
        await(XtremeRestClient.PATH_DEVICE_CONFIG, 1);
        await(XtremeRestClient.PATH_INAPP_POLL, 1);
    }

    // The stand-in is plain http (every test); these run a small https server instead.

    @Test
    public void tlsPinnedKeyIsAccepted() throws Exception {
        // Builds the pin from the generated certificate with the same encoding the SDK uses, so
        // that key is the only one that matches.
        String hex = TrustManagerHandler.getEncodedKey(new X509Certificate[]{tls().cert});
        assertTrue(registersOverTls(builder().setServerExpectedPublicKeys(Collections.singleton(hex))
                .setHostnameVerification(false)));
    }

    @Test
    public void tlsNullKeysDoNotPin() throws Exception {
        assertTrue(registersOverTls(builder().setServerExpectedPublicKey(null).setHostnameVerification(false)));
    }

    @Test
    public void tlsDefaultPinRefusesAnotherKey() throws Exception {
        // With the builder's default pin the generated key does not match, so the handshake fails.
        assertFalse(registersOverTls(builder().setHostnameVerification(false)));
    }

    @Test
    public void tlsHostnameIsVerifiedByDefault() throws Exception {
        // Pinning is off, so the failure comes from the default hostname check rejecting a
        // certificate with no subject alternative name.
        assertFalse(registersOverTls(builder().setServerExpectedPublicKey(null)));
    }

    /**
     * Static so that the 2048-bit RSA key and the certificate are generated once and shared by
     * every TLS test; tls() is synchronized to guard this.
     */
    private static Tls tls;
    private HttpsServer https;

    @After
    public void stopHttps() {
        if (https != null) {
            https.stop(0);
        }
        // Clears the trust store so that later tests do not inherit the self-signed certificate.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    /**
     * Starts the SDK against an https server whose certificate the system trust store holds; true
     * when the device registered there, false when the TLS handshake failed.
     */
    private boolean registersOverTls(PushConnector.Builder builder) throws Exception {
        Tls t = tls();
        // The JVM's default trust manager now accepts the generated certificate. The store
        // password "pw" matches the one used in tls().
        System.setProperty("javax.net.ssl.trustStore", t.trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "pw");
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source take the defaults; the server does not ask
        // for a client certificate.
        ssl.init(t.keys.getKeyManagers(), null, null);
        // Port 0 binds a free port, read back on the next lines to build the server URL.
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        AtomicInteger requests = new AtomicInteger();
        // Every path answers with the same successful registration holding id "dev-tls". Requests
        // are counted to tell a refused handshake from a refused reply.
        https.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] out = "{\"code\":200,\"id\":\"dev-tls\",\"key\":\"k\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        https.start();
        builder.setServerUrl("https://127.0.0.1:" + https.getAddress().getPort()).create(app);
        activity = Robolectric.buildActivity(ExampleActivity.class).setup();
        // Waits until either the SDK flags a bad handshake or it stores a device id.
        until(() -> UnauthorizedHandler.BAD_HANDSHAKE || !SharedPrefUtils.getServerDeviceId(app).isEmpty());
        // A bad handshake must mean no request reached the handler, and a good one that at least
        // one did.
        assertEquals(UnauthorizedHandler.BAD_HANDSHAKE, requests.get() == 0);
        // True only when the id from this server was stored.
        return SharedPrefUtils.getServerDeviceId(app).equals("dev-tls");
    }

    /**
     * A self-signed certificate for CN=127.0.0.1 (no subject alternative name), its key for the
     * server and a trust store holding it.
     */
    private static synchronized Tls tls() throws Exception {
        if (tls == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            X509V3CertificateGenerator certs = new X509V3CertificateGenerator();
            X500Principal name = new X500Principal("CN=127.0.0.1");
            certs.setSerialNumber(BigInteger.ONE);
            certs.setIssuerDN(name);
            certs.setSubjectDN(name);
            // Valid from one day before now to one day after.
            certs.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
            certs.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
            certs.setPublicKey(pair.getPublic());
            certs.setSignatureAlgorithm("SHA256WithRSA");
            tls = new Tls();
            tls.cert = certs.generate(pair.getPrivate());
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            // The trust store holds only the certificate, under the alias "ca".
            trust.setCertificateEntry("ca", tls.cert);
            // Removed when the JVM exits.
            tls.trustStore = File.createTempFile("trust", ".p12");
            tls.trustStore.deleteOnExit();
            try (OutputStream out = new FileOutputStream(tls.trustStore)) {
                trust.store(out, "pw".toCharArray());
            }
            KeyStore key = KeyStore.getInstance("PKCS12");
            key.load(null, null);
            // The server's key store pairs the private key with its one-certificate chain,
            // protected by "pw" as the key manager expects.
            key.setKeyEntry("key", pair.getPrivate(), "pw".toCharArray(), new X509Certificate[]{tls.cert});
            tls.keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            tls.keys.init(key, "pw".toCharArray());
        }
        return tls;
    }

    private static class Tls {
        X509Certificate cert;
        File trustStore;
        KeyManagerFactory keys;
    }
}
