// Stands in for the maker's library: encrypts and decrypts stored passwords with the AES key of the repository key store.
package com.torrotro.deployit.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class PasswordEncrypter {

    private static final String PREFIX = "{aes}";
    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static PasswordEncrypter instance;

    private final SecretKey key;

    private PasswordEncrypter(SecretKey key) {
        this.key = key;
    }

    public static void init(SecretKey key) {
        instance = new PasswordEncrypter(key);
    }

    public static PasswordEncrypter getInstance() {
        if (instance == null) {
            throw new IllegalStateException("The password encrypter has not been initialized with a key");
        }
        return instance;
    }

    public boolean isEncrypted(String value) {
        return value != null && value.startsWith(PREFIX);
    }

    public boolean isEncodedAndDecryptable(String value) {
        if (!isEncrypted(value)) {
            return false;
        }
        try {
            decrypt(value);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public String encrypt(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            ByteBuffer buffer = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted);
            return PREFIX + Base64.getEncoder().encodeToString(buffer.array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not encrypt a password", e);
        }
    }

    public String decrypt(String encrypted) {
        if (encrypted == null) {
            return null;
        }
        try {
            byte[] bytes = Base64.getDecoder().decode(encrypted.substring(PREFIX.length()));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, bytes, 0, IV_LENGTH));
            return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new IllegalArgumentException("Could not decrypt a password", e);
        }
    }

    public String ensureEncrypted(String value) {
        return value == null || isEncrypted(value) ? value : encrypt(value);
    }

    public String ensureDecrypted(String value) {
        return isEncrypted(value) ? decrypt(value) : value;
    }
}
