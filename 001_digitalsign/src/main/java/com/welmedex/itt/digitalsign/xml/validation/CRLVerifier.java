package com.welmedex.itt.digitalsign.xml.validation;

import com.welmedex.itt.digitalsign.util.certificate.CertificateHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collections;

/**
 * Checks a certificate against the CRLs of its distribution points.
 */
public class CRLVerifier {

	/**
	 * Each CRL is verified with the CA certificate of caCerts that issued it.
	 * 
	 * @throws CertificateException
	 *             when the certificate is revoked, or no CRL of it verifies
	 */
	public static void verifyCertificateCRLs(X509Certificate certificate, KeyStore caCerts) throws IOException,
			GeneralSecurityException {
		boolean verified = false;
		for (String url : CertificateHelper.getCrlUrls(certificate)) {
			X509CRL crl;
			try (InputStream input = new URL(url).openStream()) {
				crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(input);
			}
			for (String alias : Collections.list(caCerts.aliases())) {
				X509Certificate ca = (X509Certificate) caCerts.getCertificate(alias);
				if (ca.getSubjectX500Principal().equals(crl.getIssuerX500Principal())) {
					crl.verify(ca.getPublicKey());
					if (crl.isRevoked(certificate)) {
						throw new CertificateException("The certificate is revoked, CRL " + url);
					}
					verified = true;
				}
			}
		}
		if (!verified) {
			throw new CertificateException("No CRL of the certificate verifies");
		}
	}
}
