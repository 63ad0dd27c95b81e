/*
 * Stores strings in SharedPreferences with both the key name and the value encrypted by Tink,
 * using keysets kept in their own private preferences file. Each public call initializes the
 * primitives on first use. It then encrypts the key deterministically so the same key always maps
 * to the same stored entry, and encrypts the value with a randomized AEAD. Ciphertexts are Base64
 * encoded to fit as preference strings, and crypto failures become false or null rather than
 * exceptions.
 */
package jp.co.zenledex.securestorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.crypto.tink.Aead;
import com.google.crypto.tink.DeterministicAead;
import com.google.crypto.tink.KeyTemplates;
import com.google.crypto.tink.aead.AeadConfig;
import com.google.crypto.tink.daead.DeterministicAeadConfig;
import com.google.crypto.tink.integration.android.AndroidKeysetManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

public class SecureStorage {
    private static final String PREF_FILE_NAME = "secure_app_prefs";
    private static final String DAEAD_KEYSET_NAME = "daead_keyset";
    private static final String AEAD_KEYSET_NAME = "aead_keyset";
    /**
     * Names an Android Keystore key that wraps both keysets before they are written to
     * PREF_FILE_NAME.
     */
    private static final String MASTER_KEY_URI = "android-keystore://tink_master_key";

    // Tinkの暗号プリミティブオブジェクト
    private static DeterministicAead daead = null; // キー名用
    private static Aead aead = null; // 値用

    /**
     * Registers each primitive family before asking its keyset handle for a primitive, since Tink
     * creates primitives only for registered types. Each builder loads the named keyset or, on
     * first run, generates one from the template. If the second step fails, daead stays set and
     * aead stays null, so isInitialized is false and the next public call retries from scratch.
     */
    private static boolean initOnMarshmallow(Context context) {

        try {
            DeterministicAeadConfig.register();
            daead = new AndroidKeysetManager.Builder()
                    .withSharedPref(context, DAEAD_KEYSET_NAME, PREF_FILE_NAME)
                    .withKeyTemplate(KeyTemplates.get("AES256_SIV"))
                    .withMasterKeyUri(MASTER_KEY_URI)
                    .build()
                    .getKeysetHandle()
                    .getPrimitive(DeterministicAead.class);

            AeadConfig.register();
            aead = new AndroidKeysetManager.Builder()
                    .withSharedPref(context, AEAD_KEYSET_NAME, PREF_FILE_NAME)
                    .withKeyTemplate(KeyTemplates.get("AES256_GCM"))
                    .withMasterKeyUri(MASTER_KEY_URI)
                    .build()
                    .getKeysetHandle()
                    .getPrimitive(Aead.class);

            return true;
        } catch (IOException | GeneralSecurityException e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Builds the same two primitives as initOnMarshmallow but without a master key URI, so the
     * keysets are stored without a Keystore wrapper.
     */
    private static boolean initOnLollipop(Context context) {

        try {
            DeterministicAeadConfig.register();
            daead = new AndroidKeysetManager.Builder()
                    .withSharedPref(context, DAEAD_KEYSET_NAME, PREF_FILE_NAME)
                    .withKeyTemplate(KeyTemplates.get("AES256_SIV"))
                    .build()
                    .getKeysetHandle()
                    .getPrimitive(DeterministicAead.class);

            AeadConfig.register();
            aead = new AndroidKeysetManager.Builder()
                    .withSharedPref(context, AEAD_KEYSET_NAME, PREF_FILE_NAME)
                    .withKeyTemplate(KeyTemplates.get("AES256_GCM"))
                    .build()
                    .getKeysetHandle()
                    .getPrimitive(Aead.class);

            return true;
        } catch (IOException | GeneralSecurityException e) {
            e.printStackTrace();
            return false;
        }

    }

    private static boolean init(Context context) {
        return initOnMarshmallow(context);
    }

    private static boolean isInitialized() {
        return daead != null && aead != null;
    }

    /**
     * AES-SIV gives the same ciphertext for the same key string, which lets write, read and delete
     * find one preference entry; the associated data, null here, must stay identical across those
     * calls for the names to match.
     */
    private static byte[] encryptByDeterministicAead(String plaintext) {
        if(!isInitialized()) {
            return null;
        }

        try {
            // センシティブデータを暗号化する
            byte[] plaintextByteArray = plaintext.getBytes(StandardCharsets.UTF_8);
            return daead.encryptDeterministically(plaintextByteArray, null);
        } catch (GeneralSecurityException ignored) {
            return null;
        }
    }

    /**
     * AES-GCM uses a fresh nonce per call, so rewriting the same value stores different text each
     * time; only the key lookup relies on determinism.
     */
    private static byte[] encryptByAead(String plaintext) {
        if(!isInitialized()) {
            return null;
        }

        try {
            // センシティブデータを暗号化する
            byte[] plaintextByteArray = plaintext.getBytes(StandardCharsets.UTF_8);
            return aead.encrypt(plaintextByteArray, null);
        } catch (GeneralSecurityException ignored) {
            return null;
        }
    }

    private static String decryptByDeterministicAead(byte[] ciphertext) {
        if(!isInitialized()) {
            return null;
        }

        try {
            byte[] plaintextByteArray = daead.decryptDeterministically(ciphertext, null);
            return new String(plaintextByteArray, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException ignored) {
            return null;
        }
    }

    /**
     * Returns null when the ciphertext fails authentication, for example if it was made under
     * another keyset.
     */
    private static String decryptByAead(byte[] ciphertext) {
        if(!isInitialized()) {
            return null;
        }

        try {
            byte[] plaintextByteArray = aead.decrypt(ciphertext, null);
            return new String(plaintextByteArray, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException ignored) {
            return null;
        }
    }

    /**
     * NO_WRAP keeps the output on one line; Base64 turns n bytes into 4*ceil(n/3) characters, e.g.
     * 20 bytes into 28.
     */
    private static String encodeToBase64(byte[] source) {
        return Base64.encodeToString(source, Base64.NO_WRAP);
    }

    private static byte[] decodeFromBase64(String source) {
        return Base64.decode(source, Base64.NO_WRAP);
    }

    /**
     * Returns false if initialization or either encryption fails, otherwise the result of commit,
     * which writes synchronously. An existing entry for the same key is overwritten, because its
     * encrypted name is identical.
     */
    public static boolean writeStringEncrypted(String prefName, String key, String data, Context context) {

        if(!isInitialized()) {
            if(!init(context)) return false;
        }

        byte[] encryptedKeyBytes = encryptByDeterministicAead(key);
        byte[] encryptedDataBytes = encryptByAead(data);

        if(encryptedKeyBytes == null || encryptedDataBytes == null) return false;

        String keyName = encodeToBase64(encryptedKeyBytes);
        String valueText = encodeToBase64(encryptedDataBytes);

        // 暗号化できたので保存
        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(keyName, valueText);
        return editor.commit();
    }

    /**
     * Re-derives the stored name by encrypting key again, then undoes the Base64 and AEAD steps of
     * writeStringEncrypted in reverse order. A missing entry and a failed decryption both yield
     * null.
     */
    public static String readStringEncrypted(String prefName,String key, Context context) {

        if(!isInitialized()) {
            if(!init(context)) return null;
        }

        byte[] encryptedKeyBytes = encryptByDeterministicAead(key);
        if(encryptedKeyBytes == null) return null;
        String keyName = encodeToBase64(encryptedKeyBytes);

        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        String valueText = pref.getString(keyName, null);
        if(valueText == null) return null;

        byte[] encryptedDataBytes = decodeFromBase64(valueText);
        // Tinkで暗号化されたデータを取り出した後の復号処理
        return decryptByAead(encryptedDataBytes);
    }

    /**
     * Returns false when the entry is absent, so with successful commits deleting twice gives
     * true, then false.
     */
    public static boolean deleteStringEncrypted(String prefName,String key, Context context) {

        if(!isInitialized()) {
            if(!init(context)) return false;
        }

        byte[] encryptedKeyBytes = encryptByDeterministicAead(key);
        if(encryptedKeyBytes == null) return false;
        String keyName = encodeToBase64(encryptedKeyBytes);

        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        if(!pref.contains(keyName)) return false;

        SharedPreferences.Editor editor = pref.edit();
        editor.remove(keyName);
        return editor.commit();
    }

}
