/*
 * Static helpers for key cryptography: decode a Base64 X.509 public key into an RSA key, encrypt
 * bytes with RSA or AES and return the ciphertext as Base64 text, and verify a SHA256withRSA
 * signature given as Base64. A key from parseRSAPublicKey feeds encryptRSA and verifyRSA. Each
 * helper turns a missing algorithm into an unchecked RuntimeException, while other security errors
 * reach the caller as checked exceptions.
 */
package com.ixdaro.lic.common;

import com.ixdaro.annotations.InternalApi;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * Contains static method to be used for key cryptography.
 *
 */
@InternalApi(since = "6.0.7")
public interface EncryptUtils {

  String RSA = "RSA";

  String AES = "AES";

  /**
   * Decodes the Base64 text, then reads the bytes as an X.509 public key encoding; bad Base64
   * fails in the decoder with IllegalArgumentException, and bad key bytes fail with
   * InvalidKeySpecException.
   */
  public static RSAPublicKey parseRSAPublicKey(final String keyString) throws InvalidKeySpecException {
    try {

      KeyFactory factory;
      factory = KeyFactory.getInstance(RSA);
      final byte[] pkBytes = Base64.getDecoder().decode(keyString.getBytes());
      final X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(pkBytes);
      return (RSAPublicKey) factory.generatePublic(x509KeySpec);
    } catch (final NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }
  }

  public static String encryptRSA(final byte[] utf8Bytes, final RSAPublicKey key) throws GeneralSecurityException {
    try {
      final Cipher cipher = Cipher.getInstance(RSA);
      cipher.init(Cipher.ENCRYPT_MODE, key);
      final byte[] encrypted = cipher.doFinal(utf8Bytes);
      return new String(Base64.getEncoder().encode(encrypted));
    } catch (final NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Same steps as encryptRSA but with a symmetric key, so the output is Base64 of the AES
   * ciphertext.
   */
  public static String encryptAES(final byte[] utf8Bytes, final SecretKey key) throws GeneralSecurityException {
    try {
      final Cipher cipher = Cipher.getInstance(AES);
      cipher.init(Cipher.ENCRYPT_MODE, key);
      final byte[] encrypted = cipher.doFinal(utf8Bytes);
      return new String(Base64.getEncoder().encode(encrypted));

    } catch (final NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }
  }

  public static boolean verifyRSA(final byte[] payload, final RSAPublicKey key, final byte[] base64Sig)
      throws GeneralSecurityException {

    try {
      final Signature signature = Signature.getInstance("SHA256withRSA");
      signature.initVerify(key);
      signature.update(payload);
      // The signature comes in as Base64 bytes and is decoded before checking; a signature that
      // does not match yields false instead of an exception.
      return signature.verify(Base64.getDecoder().decode(base64Sig));
    } catch (final NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }
  }
}
