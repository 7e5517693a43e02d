package org.braretec.tunnelyrefab.messaging;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

/**
 * The player's RSA key pair for messages, made on first use and kept in memory only.
 */
public class EncryptionKeyManager {
    private static KeyPair keyPair;

    public static synchronized KeyPair getKeyPair() throws GeneralSecurityException {
        if (keyPair == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
        }
        return keyPair;
    }

    public static synchronized void reset() {
        keyPair = null;
    }
}
