package crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.log.OneTrackUtil;

/**
 * Encrypts the cached event data (AES-GCM, with a key made once on this device and kept in the
 * tracker's preferences), and signs provider requests (hex SHA-256).
 */
public abstract class Crypto {
    private static SecretKeySpec key;

    private static synchronized SecretKeySpec key() throws Exception {
        if (key == null) {
            String stored = OneTrackUtil.getPrefString("cache_data_key");
            byte[] raw;
            if (stored.isEmpty()) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(128);
                raw = generator.generateKey().getEncoded();
                OneTrackUtil.putPrefString("cache_data_key", Base64.encodeToString(raw, Base64.NO_WRAP));
            } else {
                raw = Base64.decode(stored, Base64.NO_WRAP);
            }
            key = new SecretKeySpec(raw, "AES");
        }
        return key;
    }

    /** Returns 12 bytes of IV followed by the cipher text, or null on failure. */
    public static byte[] encrypt(String text) {
        try {
            return seal(key(), text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            OneTrackUtil.logError("Crypto", "encrypt error: " + e);
            return null;
        }
    }

    /**
     * Encrypts with a key handed in (the PubSub upload key): AES-GCM under the first 16 bytes of
     * the key's SHA-256, 12 bytes of IV first. Null on failure.
     */
    public static byte[] encrypt(byte[] data, byte[] keyBytes) {
        try {
            byte[] raw = new byte[16];
            System.arraycopy(MessageDigest.getInstance("SHA-256").digest(keyBytes), 0, raw, 0, 16);
            return seal(new SecretKeySpec(raw, "AES"), data);
        } catch (Exception e) {
            OneTrackUtil.logError("Crypto", "encrypt error: " + e);
            return null;
        }
    }

    /** AES-GCM: 12 bytes of IV followed by the cipher text. */
    private static byte[] seal(SecretKeySpec key, byte[] data) throws Exception {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] body = cipher.doFinal(data);
        byte[] out = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return out;
    }

    public static String decrypt(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, 12));
            return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            OneTrackUtil.logError("Crypto", "decrypt error: " + e);
            return null;
        }
    }

    public static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
