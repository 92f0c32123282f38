/*
 * Holds the device's Ed25519 key pair, creates a new one or rebuilds one from its Base64
 * encodings, and signs messages with the private half. The public key is encoded as X.509 and the
 * private key as PKCS#8, the same forms restore() decodes, so an encoded pair round-trips.
 * generate() and sign() wrap checked security errors in IllegalStateException, while restore()
 * passes them to the caller.
 */
package dev.bribeza.bankmod.core;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/** The device's Ed25519 key pair. The public key travels as standard Base64 of its X.509 form. */
public final class DeviceKeys {
    private static final String ALGORITHM = "Ed25519";
    private final PublicKey publicKey;
    private final PrivateKey privateKey;

    private DeviceKeys(PublicKey publicKey, PrivateKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public static DeviceKeys generate() {
        try {
            KeyPair pair = KeyPairGenerator.getInstance(ALGORITHM).generateKeyPair();
            return new DeviceKeys(pair.getPublic(), pair.getPrivate());
        } catch (GeneralSecurityException error) {
            // A missing Ed25519 provider surfaces as an unchecked error, because callers cannot
            // recover from it.
            throw new IllegalStateException(error);
        }
    }

    /** Rebuilds saved keys; DeviceStore keeps both halves in Base64. */
    static DeviceKeys restore(String publicBase64, String privateBase64) throws GeneralSecurityException {
        KeyFactory factory = KeyFactory.getInstance(ALGORITHM);
        return new DeviceKeys(
                factory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicBase64))),
                factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateBase64))));
    }

    public String publicKeyBase64() {
        return Base64.getEncoder().encodeToString(publicKey.getEncoded());
    }

    /**
     * Package-private, so only code in this package, such as DeviceStore when saving, can get the
     * private key as text.
     */
    String privateKeyBase64() {
        return Base64.getEncoder().encodeToString(privateKey.getEncoded());
    }

    /** The raw signature bytes; a new Signature per call keeps this safe across threads. */
    public byte[] sign(byte[] message) {
        try {
            Signature signature = Signature.getInstance(ALGORITHM);
            signature.initSign(privateKey);
            signature.update(message);
            return signature.sign();
        } catch (GeneralSecurityException error) {
            throw new IllegalStateException(error);
        }
    }

    @Override
    public String toString() {
        // Names only the algorithm, so logging this object never prints key material.
        return "DeviceKeys[" + ALGORITHM + "]";
    }
}
