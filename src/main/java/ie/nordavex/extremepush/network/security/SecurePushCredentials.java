package ie.nordavex.extremepush.network.security;

import android.content.Context;
import android.util.Base64;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.network.ConnectionManager;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/***
 * This class is generating the RSA credentials that the push uses for connection
 * and decrypting the RSA and AES protected push content.
 *
 */
public class SecurePushCredentials {
    private static final String TAG = SecurePushCredentials.class.getSimpleName();

    public static void generateCredentials(Context context) {
        KeyPairGenerator kpg;

        try {
            // Generate RSA key pair
            kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(4096);
            KeyPair kp = kpg.genKeyPair();
            kp.getPrivate().getEncoded();
            kp.getPublic().getEncoded();

            KeyFactory.getInstance("RSA");

            String prK = Base64.encodeToString(kp.getPrivate().getEncoded(), Base64.DEFAULT);
            String puK = Base64.encodeToString(kp.getPublic().getEncoded(), Base64.DEFAULT);

            SharedPrefUtils.setPushRSAPrivate(prK, context);
            SharedPrefUtils.setPushRsaPublic(puK, context);

            ConnectionManager.getInstance().updateDevice(context);
        } catch (Exception ex) {
            LogEventsUtils.sendLogTextMessage(TAG, ex.toString());
        }
    }

    //Decrypt an AES message using the given key
    public static String decryptAES(String encryptedMessage, String key) {
        String message = "";

        try {
            SecretKey secret = getSecret(key);
            byte[] encryptedMessageBytes = Base64.decode(encryptedMessage, Base64.DEFAULT);

            Cipher cipher = null;
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secret);
            message = new String(cipher.doFinal(encryptedMessageBytes), "UTF-8");

        } catch (Exception ex) {
            LogEventsUtils.sendLogTextMessage(TAG, ex.toString());
        }
        return message;
    }

    /**
     * Method to Decrypt the AES stream using the private RSA key
     * @param bytes the byte array to decrypt
     * @param prK push private RSA key
     */
    public static String decryptRSA(byte[] bytes, PrivateKey prK) {

        String decryptMessage = "";

        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("RSA/ECB/OAEPWITHSHA-1ANDMGF1PADDING");

            cipher.init(Cipher.DECRYPT_MODE, prK);
            decryptMessage = new String(cipher.doFinal(bytes));
        } catch (Exception ex) {
            LogEventsUtils.sendLogTextMessage(TAG, ex.getMessage());
            PushConnector.mPushConnector.generateCredentials();
        }

        return decryptMessage;
    }

    /**
     * Method to Decrypt the AES stream using the private RSA key
     *
     * @param textString The String which is to decrypt
     * @param prK push private RSA key
     */
    public static String decryptRSA(String textString, String prK) {

        String decryptMessage = "";

        try {

            byte[] bytes = Base64.decode(textString.getBytes(), Base64.DEFAULT);
            PrivateKey prKs = getPrivateKey(prK);
            decryptMessage = decryptRSA(bytes, prKs);

        } catch (Exception ex) {
            LogEventsUtils.sendLogTextMessage(TAG, ex.getMessage());
        }

        return decryptMessage;
    }

    /**
     * Restore the pubKey byte array into a PublicKey object
     */
    public static PublicKey getPublicKey(String puK) {

        PublicKey puKs = null;
        try {
            //Get RSA public key from a byte array
            X509EncodedKeySpec ks = new X509EncodedKeySpec(Base64.decode(puK.getBytes(), Base64.DEFAULT));
            KeyFactory kf = KeyFactory.getInstance("RSA");
            puKs = kf.generatePublic(ks);

        } catch (NoSuchAlgorithmException ex) {
            LogEventsUtils.sendLogTextMessage(TAG, ex.getMessage());
        } catch (InvalidKeySpecException ex) {
            LogEventsUtils.sendLogTextMessage(TAG, ex.getMessage());
        }

        return puKs;
    }

    /**
     * Restore the secret byte array into a SecretKey object
     */
    public static SecretKey getSecret(String secret) {
        return new SecretKeySpec(secret.getBytes(), 0, secret.getBytes().length, "AES");
    }

    /**
     * Restore the privateKey byte array into a PrivateKey object
     */
    public static PrivateKey getPrivateKey(String prK) {
        PrivateKey prKs = null;
        PKCS8EncodedKeySpec ks = new PKCS8EncodedKeySpec(Base64.decode(prK.getBytes(), Base64.DEFAULT));
        KeyFactory kf = null;
        try {
            kf = KeyFactory.getInstance("RSA");
            prKs = kf.generatePrivate(ks);
        } catch (NoSuchAlgorithmException ex) {
            LogEventsUtils.sendLogTextMessage(TAG, ex.getMessage());
        } catch (InvalidKeySpecException ex) {
            LogEventsUtils.sendLogTextMessage(TAG, ex.getMessage());
        }

        return prKs;
    }


}
