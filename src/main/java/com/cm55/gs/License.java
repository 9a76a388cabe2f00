/*
 * Builds, signs, saves and loads license records. saveSigned encodes a License with
 * DayDataConverter, signs those bytes with a private key, wraps bytes and signature in a Holder
 * and writes the encoded Holder to a file. loadFromFile reverses this with ObjectSerializer: it
 * decodes the Holder, checks the signature against the public key from LicenseCertificate, and
 * only then decodes the License. A static slot keeps the License in effect for the process, and
 * setCurrent can fill it only once.
 */
package com.cm55.gs;

import com.cm55.gs.db.util.DayDataConverter;
import com.cm55.util.Bean;
import com.cm55.util.FileUtil;
import com.cm55.util.ObjectSerializer;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.crypto.SignatureUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.PrivateKey;

/**
 * ライセンス情報
 */
@Bean
public class License implements Serializable {
	
	private static final Logger LOG = LogFactory2.getLogger(License.class);
	
	private static final long serialVersionUID = 1L;
	
	// 利用者
	public String licensee;
	
	// 住所
	public String address;
	
	// 備考
	public String remarks;

	// 最大クライアント数
	public int maxTerminals;
	
	@Override public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("licensee:").append(licensee).append(", address:");
		sb.append(address).append(", remarks:").append(remarks);
		sb.append(", maxTerminals:").append(maxTerminals);
		return sb.toString();
	}
	
	/**
	 * The license stays as opaque signed bytes here, so the signature covers exactly the bytes
	 * that are later decoded.
	 */
	@Bean public static class Holder implements Serializable {
		private static final long serialVersionUID = 1L;
		// ライセンス
		public byte[] license;
		// 署名
		public byte[] signature;
		
		/**
		 * Prints only the array lengths, so both arrays must be set before this is called.
		 */
		@Override public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("license:").append(license.length).append(", signature:");
			sb.append(signature.length);
			return sb.toString();
		}
	}
	
	private static License current;	
	public static void setCurrent(License value) {
		// A second non-null assignment throws InternalError; passing null leaves the slot empty
		// and allows a later call.
		if (current != null) throw new InternalError();
		current = value;		
	}
	public static License getCurrent() {
		return current;
		
	}
	
	public static void saveSigned(License license, PrivateKey p, File f) throws Exception {
		Holder licenseHolder = new Holder();
		licenseHolder.license = DayDataConverter.serialize(license);
		licenseHolder.signature = SignatureUtil.sign(licenseHolder.license, p);
		// The stream is opened only after signing succeeds, so a signing failure leaves the file
		// untouched.
		OutputStream os = new FileOutputStream(f);
		try {
			os.write(DayDataConverter.serialize(licenseHolder));
		} finally {
			os.close();
		}
	}
	
	public static License loadFromFile(File f) throws Exception {
		if (LOG.isTraceEnabled()) LOG.trace("loadFromFile " + f);
		byte [] licenseBytes = FileUtil.readBytes(f, 100000);
		// A null from readBytes is reported the same way as a Holder that cannot be decoded.
		if (licenseBytes == null) throw new IOException("No content or broken");
		if (LOG.isTraceEnabled()) LOG.trace(licenseBytes.length + " bytes");
		Holder licenseHolder = (Holder)ObjectSerializer.deserialize(licenseBytes);
		if (licenseHolder == null) throw new IOException("No content or broken");
		if (LOG.isTraceEnabled()) LOG.trace("holder:" + licenseHolder);
		// Verification runs on the still-encoded license bytes, so a License object is never built
		// from unverified data.
		boolean result = SignatureUtil.verify(licenseHolder.license, licenseHolder.signature, LicenseCertificate.getCertificate().getPublicKey());
		if (!result) throw new IOException("Signature not matched");
		License license = (License)ObjectSerializer.deserialize(licenseHolder.license);
		if (license == null) throw new IOException("Could not decode");
		if (LOG.isTraceEnabled()) LOG.trace("result:" + license);
		return license;
	}
}
