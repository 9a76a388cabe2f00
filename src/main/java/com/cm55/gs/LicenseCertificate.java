package com.cm55.gs;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * ライセンス署名を検証する証明書。
 * <p>
 * This build ships no licence certificate: {@link #getCertificate()} always fails, so
 * {@link License#loadFromFile} accepts no licence file. The program runs without a licence
 * ({@link License#getCurrent()} stays null and the main window shows the server owner instead).
 */
public class LicenseCertificate {

  public static Certificate getCertificate() throws CertificateException {
    // Every call throws. Callers never receive a certificate from this method.
    throw new CertificateException("no licence certificate in this build");
  }
}
