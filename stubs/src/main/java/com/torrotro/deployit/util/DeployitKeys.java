// Stands in for the maker's library: gives the password encryption key of conf/, creating the key store when there is none.
package com.torrotro.deployit.util;

import java.io.File;

import javax.crypto.SecretKey;

public class DeployitKeys {

    private static final File CONF = new File("conf");

    public static SecretKey getPasswordEncryptionKey(String password) {
        File keyStoreFile = new File(CONF, DeployitKeyStore.FILE_NAME);
        if (!keyStoreFile.exists()) {
            DeployitKeyStore.generateRandomKeyStore(CONF, password);
            return DeployitKeyStore.getPasswordEncryptionKey();
        }
        return DeployitKeyStore.load(keyStoreFile, password);
    }
}
