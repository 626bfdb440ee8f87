package oracle.mobile.cloud.internal;

import java.io.File;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.mobile.cloud.internal.concrete.Platform;

/**
 * Encrypts cached files with AES/GCM under the platform's file key (16 chars of 0-255, one byte
 * each). A file holds a 12-byte IV followed by the cipher text and its tag.
 */
public final class SyncFileEncryption {
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private SyncFileEncryption() {
    }

    private static SecretKeySpec key() {
        String k = Platform.getInstance().getFileEncryptedKey();
        // One key byte per character, keeping its low 8 bits. A 16-character key gives a 128-bit
        // AES key.
        byte[] bytes = new byte[k.length()];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) k.charAt(i);
        return new SecretKeySpec(bytes, "AES");
    }

    /**
     * Writes data, or the file's own bytes when data is null, encrypted to path. A missing file is
     * left alone.
     */
    public static void encryptFile(String path, byte[] data) throws Exception {
        File file = new File(path);
        if (data == null) {
            if (!file.exists())
                return;
            data = Files.readAllBytes(file.toPath());
        }
        byte[] iv = new byte[IV_LENGTH];
        // A new random IV for every write, since GCM must never reuse an IV under the same key.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
        byte[] sealed = cipher.doFinal(data);
        // The IV comes first, then the cipher text with its 16-byte tag. 100 plain bytes give 12 +
        // 100 + 16 = 128 bytes.
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
        System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
        // Overwrites the file in place. With data null, the plain file is replaced by its
        // encrypted form.
        Files.write(file.toPath(), out);
    }

    /**
     * The plain bytes of a file written by encryptFile; null when the file is missing or was not
     * written by it.
     */
    public static byte[] decryptFile(String path) throws Exception {
        File file = new File(path);
        if (!file.exists())
            return null;
        byte[] in = Files.readAllBytes(file.toPath());
        // A file shorter than IV plus tag (12 + 16 = 28 bytes) cannot have come from encryptFile.
        if (in.length < IV_LENGTH + TAG_BITS / 8)
            return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is read from the file's first 12 bytes.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
            return cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
