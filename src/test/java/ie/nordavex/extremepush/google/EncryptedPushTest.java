package ie.nordavex.extremepush.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import ie.nordavex.extremepush.testing.SdkTest;

/**
 * Encrypted push payloads, sealed in the test with the public key the SDK sent the server.
 */
public class EncryptedPushTest extends SdkTest {

    private NotificationManager nm() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The push key the server holds for the device, once the SDK has sent one. */
    private String pushKey() {
        JSONObject fields = server.devices().isEmpty() ? null : server.devices().get(0).optJSONObject("fields");
        return fields == null ? "" : fields.optString("push_keys");
    }

    private String rsa(String plain, String key) throws Exception {
        PublicKey pk = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(key)));
        Cipher c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        c.init(Cipher.ENCRYPT_MODE, pk);
        return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    private static String sealed(String push) throws Exception {
        return new JSONObject().put("message", push).toString();
    }

    @Test
    public void showsAPushSealedWithTheKeySentToTheServer() throws Exception {
        start(builder().setEncryptedMessagesEnabled(true));
        until(() -> !pushKey().isEmpty());

        String data = rsa(sealed("{\"xpush\":1,\"id\":\"51\",\"title\":\"Secret\",\"alert\":\"for you\"}"), pushKey());
        receive("encryption", new JSONObject().put("type", "rsa").put("data", data).toString());
        Notification n = shadowOf(nm()).getNotification(51);
        assertEquals("Secret", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("for you", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void opensRsaWrappedAesAndRenewsKeysWhenItCannotDecrypt() throws Exception {
        start(builder().setEncryptedMessagesEnabled(true));
        until(() -> !pushKey().isEmpty());
        String key = pushKey();

        String secret = "0123456789abcdef";
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "AES"));
        String data = Base64.getEncoder().encodeToString(aes.doFinal(
                sealed("{\"xpush\":1,\"id\":\"52\",\"alert\":\"long enough for AES\"}").getBytes(StandardCharsets.UTF_8)));
        receive("encryption", new JSONObject().put("type", "rsa+aes").put("aes", rsa(secret, key)).put("data", data).toString());
        assertNotNull(shadowOf(nm()).getNotification(52));

        String garbage = Base64.getEncoder().encodeToString(new byte[512]);
        receive("encryption", new JSONObject().put("type", "rsa").put("data", garbage).toString());
        assertEquals(1, shadowOf(nm()).size());
        until(() -> !pushKey().equals(key));
        assertNotEquals("", pushKey());
    }
}
