/*
 * Encrypts and decrypts strings with an AES-GCM key kept in the Android Keystore under one fixed
 * alias. Each result is bound to an identity string used as additional authenticated data. seal
 * creates the key on first use. unseal never creates it, so a missing key fails instead of
 * producing a new key that could not open old values. Sealed values have the form base64 IV, a
 * colon, then base64 ciphertext with its tag. Any failure is rethrown as IllegalStateException
 * carrying a message meant for the user.
 */
package au.com.miberex.smsgateway;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class GatewaySecretStore {
    private static final String ALIAS = "midas_sms_gateway_v2";

    /**
     * Returns the key under ALIAS. With create false, a missing alias throws instead of generating
     * a key.
     */
    private SecretKey key(boolean create) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded before containsAlias or getKey can be used.
        // It takes no stream or password.
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            if (!create) throw new IllegalStateException("Saved gateway credentials cannot be read. Re-pair this connection.");
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(ALIAS, null);
    }

    public synchronized String seal(String plaintext, String identity) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher generates one. That is why it is read back with getIV
            // below and stored alongside the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, key(true));
            // The same identity bytes must be given to unseal. A value sealed for one identity
            // fails the GCM tag check when opened with another.
            cipher.updateAAD(identity.getBytes(StandardCharsets.UTF_8));
            byte[] ciphertext = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                    + ":" + Base64.encodeToString(ciphertext, Base64.NO_WRAP);
        } catch (Exception exception) {
            throw new IllegalStateException("Gateway credentials could not be securely saved. Existing settings were retained.", exception);
        }
    }

    public synchronized String unseal(String value, String identity) {
        try {
            // The limit of -1 keeps trailing empty strings. So a value like "abc:" still gives two
            // parts, while "a:b:c" gives three and is rejected.
            String[] parts = value.split(":", -1);
            if (parts.length != 2) throw new IllegalArgumentException();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length has to match the tag that seal appended, or doFinal fails
            // authentication.
            cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            cipher.updateAAD(identity.getBytes(StandardCharsets.UTF_8));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception exception) {
            throw new IllegalStateException("Saved gateway credentials cannot be read. Re-pair this connection; pending delivery reports were retained.", exception);
        }
    }
}
