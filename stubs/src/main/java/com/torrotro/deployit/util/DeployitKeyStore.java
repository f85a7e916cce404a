// Stands in for the maker's library: the key store under conf/ that holds the AES password encryption key.
package com.torrotro.deployit.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class DeployitKeyStore {

    static final String FILE_NAME = "repository-keystore.jceks";
    private static final String ALIAS = "password-encryption-key";

    private static SecretKey passwordEncryptionKey;

    public static void generateRandomKeyStore(File folder, String password) {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            SecretKey key = generator.generateKey();
            KeyStore keyStore = KeyStore.getInstance("JCEKS");
            keyStore.load(null, null);
            keyStore.setEntry(ALIAS, new KeyStore.SecretKeyEntry(key), new KeyStore.PasswordProtection(chars(password)));
            folder.mkdirs();
            try (OutputStream out = new FileOutputStream(new File(folder, FILE_NAME))) {
                keyStore.store(out, chars(password));
            }
            passwordEncryptionKey = key;
        } catch (Exception e) {
            throw new DeployitKeyStoreException("Could not generate the password encryption key store in " + folder, e);
        }
    }

    public static SecretKey getPasswordEncryptionKey() {
        return passwordEncryptionKey;
    }

    static SecretKey load(File file, String password) {
        try (InputStream in = new FileInputStream(file)) {
            KeyStore keyStore = KeyStore.getInstance("JCEKS");
            keyStore.load(in, chars(password));
            passwordEncryptionKey = (SecretKey) keyStore.getKey(ALIAS, chars(password));
            if (passwordEncryptionKey == null) {
                throw new IllegalStateException("No password encryption key in " + file);
            }
            return passwordEncryptionKey;
        } catch (Exception e) {
            throw new DeployitKeyStoreException("Could not read the password encryption key from " + file, e);
        }
    }

    private static char[] chars(String password) {
        return password == null ? new char[0] : password.toCharArray();
    }
}
