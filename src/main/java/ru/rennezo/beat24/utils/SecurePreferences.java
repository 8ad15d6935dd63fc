/*
 * Stores string values in a private SharedPreferences file, encrypting each value on write and
 * checking and decrypting it on read. The constructor derives the keys once, and every later call
 * shares them. put runs a name through toKey and a value through encrypt, and getString runs toKey
 * and then decrypt. decrypt checks the MAC before it touches the cipher. A stored value that is
 * malformed or fails the check reads as null, while a crypto failure during a write surfaces as
 * IllegalStateException.
 */
package ru.rennezo.beat24.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences with encrypted values. The SHA-256 of the key string gives an AES-128 key
 * (first half) and an HMAC-SHA256 key (second half); a value is stored as Base64 of
 * IV + AES/CBC ciphertext + HMAC, so a value written under another key is not decrypted but
 * read as absent. With encryptKeys the entry names are hashed together with the key as well.
 */
public class SecurePreferences {

    private static final String CHARSET = "UTF-8";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String MAC_ALGORITHM = "HmacSHA256";
    private static final int IV_LENGTH = 16;
    private static final int MAC_LENGTH = 32;

    private final SharedPreferences preferences;
    private final boolean encryptKeys;
    /**
     * The 32-byte SHA-256 digest of the key string. It is split into the two keys below, and toKey
     * also uses it as a prefix when hashing entry names.
     */
    private final byte[] keyHash;
    private final SecretKeySpec cipherKey;
    private final SecretKeySpec macKey;

    public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) {
        this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        this.encryptKeys = encryptKeys;
        // A null secureKey is hashed as an empty string, so null and "" give the same keys.
        this.keyHash = sha256(bytes(secureKey == null ? "" : secureKey));
        this.cipherKey = new SecretKeySpec(Arrays.copyOfRange(keyHash, 0, 16), "AES");
        this.macKey = new SecretKeySpec(Arrays.copyOfRange(keyHash, 16, 32), MAC_ALGORITHM);
    }

    public void put(String key, String value) {
        // A null value removes the entry instead of storing it, so a later getString for that name
        // returns null.
        if (value == null) {
            preferences.edit().remove(toKey(key)).apply();
        } else {
            // The entry name and the value are both derived fresh on each write. apply() updates
            // the in-memory map at once and writes to disk asynchronously.
            preferences.edit().putString(toKey(key), encrypt(value)).apply();
        }
    }

    /**
     * @return the value, or null when there is none or it was written under another key
     */
    public String getString(String key) {
        // A missing entry returns null before any decoding is attempted.
        String stored = preferences.getString(toKey(key), null);
        if (stored == null) {
            return null;
        }
        return decrypt(stored);
    }

    public void clear() {
        // Removes every entry in this preferences file, including any that were not written
        // through this class.
        preferences.edit().clear().apply();
    }

    /**
     * With encryptKeys on, the name becomes Base64 (no line breaks) of SHA-256(keyHash followed by
     * the UTF-8 name). That is always 44 characters, and it is the same on every call for the same
     * name and key, which lets getString find what put wrote.
     */
    private String toKey(String key) {
        if (!encryptKeys) {
            return key;
        }
        byte[] name = bytes(key);
        byte[] input = new byte[keyHash.length + name.length];
        System.arraycopy(keyHash, 0, input, 0, keyHash.length);
        System.arraycopy(name, 0, input, keyHash.length, name.length);
        return Base64.encodeToString(sha256(input), Base64.NO_WRAP);
    }

    private String encrypt(String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV on each write means that writing the same value twice gives
            // different stored strings.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, cipherKey, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(bytes(value));

            // The layout is IV (16 bytes), then ciphertext, then MAC (32 bytes). For example,
            // "hello" pads to 16 bytes of ciphertext, so out is 16 + 16 + 32 = 64 bytes, or 88
            // Base64 characters.
            byte[] out = new byte[IV_LENGTH + encrypted.length + MAC_LENGTH];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            // The MAC covers only the IV and the ciphertext. The MAC slot is still zero at this
            // point and is excluded by the length argument.
            byte[] mac = mac(out, IV_LENGTH + encrypted.length);
            System.arraycopy(mac, 0, out, IV_LENGTH + encrypted.length, MAC_LENGTH);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String decrypt(String stored) {
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            // dataLength is the number of bytes before the trailing MAC.
            int dataLength = in.length - MAC_LENGTH;
            // At least one byte of ciphertext must follow the IV. A 48-byte input gives dataLength
            // 16 and is rejected.
            if (dataLength <= IV_LENGTH) {
                return null;
            }
            byte[] mac = mac(in, dataLength);
            // A value written under another key fails this comparison, so it reads as null and is
            // never decrypted.
            if (!MessageDigest.isEqual(mac, Arrays.copyOfRange(in, dataLength, in.length))) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The IV is read back from the first 16 bytes of the stored data.
            cipher.init(Cipher.DECRYPT_MODE, cipherKey, new IvParameterSpec(in, 0, IV_LENGTH));
            // Decrypts only the bytes between the IV and the MAC.
            return new String(cipher.doFinal(in, IV_LENGTH, dataLength - IV_LENGTH), CHARSET);
        } catch (IllegalArgumentException e) {
            // not Base64
            return null;
        } catch (GeneralSecurityException e) {
            // Bad padding or an unavailable algorithm also reads as absent rather than throwing.
            return null;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Creates a new Mac for each call and authenticates only the first length bytes of data.
     */
    private byte[] mac(byte[] data, int length) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(MAC_ALGORITHM);
        mac.init(macKey);
        mac.update(data, 0, length);
        return mac.doFinal();
    }

    private static byte[] sha256(byte[] input) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] bytes(String s) {
        try {
            return s.getBytes(CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
