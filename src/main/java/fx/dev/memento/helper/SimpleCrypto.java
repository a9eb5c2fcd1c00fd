/*
 * Crypto helpers for the app's protocol. They cover SHA-256 hex hashes and key fingerprints, RSA
 * key pairs with SHA256withRSA signatures, and Diffie-Hellman key pairs on one fixed group. A DH
 * agreement is hashed into an AES key, and AES-CBC messages carry their random IV in front. Binary
 * values cross as Base64 without line wrapping. Bad Base64 becomes a checked exception each caller
 * can handle: InvalidKeySpecException for keys, DecoderException for data. The RSA key parsers
 * fold every such failure into IllegalArgumentException.
 */
package fx.dev.memento.helper;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.digest.DigestUtils;
import org.spongycastle.crypto.agreement.DHStandardGroups;
import org.spongycastle.crypto.params.DHParameters;

/**
 * Hashes, RSA signatures, Diffie-Hellman agreement and AES encryption on the SpongyCastle provider
 * ("SC") that MementoApplication installs. Keys travel as Base64 of their standard encodings, which
 * read back and written again give the same string.
 */
public class SimpleCrypto {

    /**
     * Provider name for the KeyFactory, KeyPairGenerator, KeyAgreement and Cipher lookups;
     * getInstance throws NoSuchProviderException if no provider of that name is registered.
     */
    private static final String PROVIDER = "SC";
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    private static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * The AES block size, and the length of the IV prefix that AESEncrypt writes and AESDecrypt
     * splits off.
     */
    private static final int AES_IV_LENGTH = 16;
    // the well-known 2048-bit MODP group of RFC 3526, so no parameters are generated at run time
    private static final DHParameters DH_GROUP = DHStandardGroups.rfc3526_2048;

    /**
     * SHA-256 of the text as lower case hex.
     */
    public static String hash(String text) {
        // DigestUtils hashes the text's UTF-8 bytes, so equal strings give equal hashes on any
        // device.
        return DigestUtils.sha256Hex(text);
    }

    /**
     * SHA-256 of the key's encoding as hex: 64 characters.
     */
    public static String getFingerPrintAsString(PublicKey key) {
        // Hashes the key's X.509 encoding, so one key gives the same fingerprint on every phone
        // that holds it.
        return DigestUtils.sha256Hex(key.getEncoded());
    }

    public static String publicKeyToString(PublicKey key) {
        return keyToString(key);
    }

    public static String privateKeyToString(PrivateKey key) {
        return keyToString(key);
    }

    public static PublicKey RSAstringToPublicKey(String key) {
        try {
            // A decode failure arrives as InvalidKeySpecException, a GeneralSecurityException.
            // Malformed Base64, a malformed key and a missing provider therefore all end as
            // IllegalArgumentException.
            return KeyFactory.getInstance("RSA", PROVIDER).generatePublic(new X509EncodedKeySpec(decodeKey(key)));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("not an RSA public key", e);
        }
    }

    public static PrivateKey stringToPrivateKey(String key) {
        try {
            return KeyFactory.getInstance("RSA", PROVIDER).generatePrivate(new PKCS8EncodedKeySpec(decodeKey(key)));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("not an RSA private key", e);
        }
    }

    public static PublicKey DHstringToPublicKey(String key) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException {
        try {
            // Unlike the RSA parsers, this keeps checked exceptions: a bad spec is rethrown as
            // InvalidKeyException.
            return KeyFactory.getInstance("DH", PROVIDER).generatePublic(new X509EncodedKeySpec(decodeKey(key)));
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException("not a DH public key", e);
        }
    }

    public static KeyPair RSAGenerateKeys(int bits) throws NoSuchAlgorithmException, NoSuchProviderException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", PROVIDER);
        // bits sets the modulus length of the RSA key pair.
        generator.initialize(bits);
        return generator.generateKeyPair();
    }

    public static String RSASign(String data, PrivateKey key) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initSign(key);
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the signature on one line, with no newline characters in it.
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    public static boolean RSAVerify(String data, String signatureText, PublicKey key) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, DecoderException {
        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initVerify(key);
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        // A wrong signature gives false. Text that is not Base64 throws DecoderException instead.
        return signature.verify(decode(signatureText));
    }

    public static KeyPair DHGenerateKeys() throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH", PROVIDER);
        // Both sides generate in the same p and g, which the agreement needs.
        generator.initialize(new DHParameterSpec(DH_GROUP.getP(), DH_GROUP.getG()));
        return generator.generateKeyPair();
    }

    /**
     * Both sides get the same AES key: SHA-256 of the Diffie-Hellman secret.
     */
    public static SecretKey AESGenerateSharedSecret(PrivateKey mine, PublicKey theirs) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException {
        KeyAgreement agreement = KeyAgreement.getInstance("DH", PROVIDER);
        agreement.init(mine);
        agreement.doPhase(theirs, true);
        // SHA-256 turns the shared secret, about 256 bytes for this 2048-bit group, into 32 bytes,
        // which makes an AES-256 key.
        return new SecretKeySpec(DigestUtils.sha256(agreement.generateSecret()), "AES");
    }

    /**
     * Base64 of a random IV followed by the cipher text.
     */
    public static String AESEncrypt(String text, SecretKey key) throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException,
            InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        byte[] iv = new byte[AES_IV_LENGTH];
        // A fresh IV for each message, so the same text encrypted twice gives different results.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION, PROVIDER);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // copyOf allocates the whole result with the IV in its first 16 bytes; the cipher text is
        // copied after it. For example, a 5-byte text pads to 16 bytes, giving 32 bytes in all and
        // 44 Base64 characters.
        byte[] result = Arrays.copyOf(iv, AES_IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, result, AES_IV_LENGTH, encrypted.length);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    public static String AESDecrypt(String text, SecretKey key) throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException,
            InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, DecoderException {
        byte[] data = decode(text);
        // Exactly 16 bytes is an IV with no cipher text and is rejected here. Lengths from 17 to
        // 31 pass this check, and doFinal rejects them as not a whole block.
        if (data.length <= AES_IV_LENGTH) {
            throw new DecoderException("too short for an AES message");
        }
        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION, PROVIDER);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, AES_IV_LENGTH));
        // The IV came from the first 16 bytes; the rest is decrypted and read back as UTF-8,
        // matching AESEncrypt.
        return new String(cipher.doFinal(data, AES_IV_LENGTH, data.length - AES_IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static String keyToString(Key key) {
        return Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP);
    }

    /**
     * Lets the key parsers catch a single exception type for both bad Base64 and a bad key.
     */
    private static byte[] decodeKey(String key) throws InvalidKeySpecException {
        try {
            return decode(key);
        } catch (DecoderException e) {
            throw new InvalidKeySpecException(e.getMessage(), e);
        }
    }

    /**
     * Android's Base64.decode throws the unchecked IllegalArgumentException; it is wrapped so that
     * callers must declare the failure.
     */
    private static byte[] decode(String text) throws DecoderException {
        try {
            return Base64.decode(text, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new DecoderException("not Base64: " + e.getMessage(), e);
        }
    }
}
