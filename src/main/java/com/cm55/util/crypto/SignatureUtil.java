/*
 * Signs and verifies byte arrays with a SHA-256 signature algorithm chosen from the key's own
 * algorithm name.
 */
package com.cm55.util.crypto;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

/**
 * 電子署名。アルゴリズムは鍵の種類（RSA，DSA，EC）にSHA-256を組み合わせたもの。
 */
public class SignatureUtil {

  private static String algorithm(String keyAlgorithm) {
    // EC keys need the ECDSA name. Other names are appended as they are, so RSA gives
    // SHA256withRSA, and a name with no such algorithm fails in Signature.getInstance.
    if ("EC".equals(keyAlgorithm)) return "SHA256withECDSA";
    return "SHA256with" + keyAlgorithm;
  }

  /** dataの署名を作る */
  public static byte[] sign(byte[] data, PrivateKey key) throws GeneralSecurityException {
    Signature s = Signature.getInstance(algorithm(key.getAlgorithm()));
    s.initSign(key);
    s.update(data);
    return s.sign();
  }

  /** signatureがdataをkeyの対の秘密鍵で署名したものかどうか。どちらかがnull，形式違いならfalse */
  public static boolean verify(byte[] data, byte[] signature, PublicKey key) throws GeneralSecurityException {
    // Null inputs return false before the key is used. A malformed signature is caught below, but
    // key errors still throw.
    if (data == null || signature == null) return false;
    Signature s = Signature.getInstance(algorithm(key.getAlgorithm()));
    s.initVerify(key);
    s.update(data);
    try {
      return s.verify(signature);
    } catch (java.security.SignatureException ex) {
      return false;
    }
  }
}
