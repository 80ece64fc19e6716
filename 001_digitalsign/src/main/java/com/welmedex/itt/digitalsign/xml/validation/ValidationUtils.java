/*
 * Asks an OCSP responder, over HTTP POST, about one serial number of an issuer, and accepts the
 * answer only when its signature traces back to that issuer. Any failure on the way, network or
 * parsing, is logged and reported as false, the same result as a revoked certificate.
 */
package com.welmedex.itt.digitalsign.xml.validation;

import com.welmedex.itt.digitalsign.util.certificate.IOUtils;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Certificate status by OCSP.
 */
public class ValidationUtils {

	private static final Logger log = Logger.getLogger(ValidationUtils.class.getName());

	/**
	 * @return true only when the responder at url, signing as the issuer or with a certificate the
	 *         issuer gave it, says GOOD for the serial number
	 */
	public static boolean ocspValidation(X509Certificate issuer, BigInteger serialNumber, String url) {
		try {
			X509CertificateHolder issuerHolder = new JcaX509CertificateHolder(issuer);
			// The id holds SHA-1 hashes of the issuer's name and key plus the serial number; the
			// loop below compares each reply with this exact id.
			CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(
					CertificateID.HASH_SHA1), issuerHolder, serialNumber);
			OCSPResp response = new OCSPResp(IOUtils.post(url, "application/ocsp-request",
					new OCSPReqBuilder().addRequest(id).build().getEncoded()));
			if (response.getStatus() != OCSPResp.SUCCESSFUL) {
				return false;
			}
			BasicOCSPResp basic = (BasicOCSPResp) response.getResponseObject();
			JcaContentVerifierProviderBuilder verifiers = new JcaContentVerifierProviderBuilder();
			ContentVerifierProvider byIssuer = verifiers.build(issuerHolder);
			boolean signed = basic.isSignatureValid(byIssuer);
			// A delegated responder counts only when the issuer signed its certificate and that
			// certificate signed the reply; once signed is true, the || skips the remaining
			// checks.
			for (X509CertificateHolder responder : basic.getCerts()) {
				signed = signed
						|| (responder.isSignatureValid(byIssuer) && basic.isSignatureValid(verifiers.build(responder)));
			}
			for (SingleResp single : basic.getResponses()) {
				// A reply about another certificate, or one with a REVOKED or unknown status, is
				// passed over.
				if (signed && single.getCertID().equals(id) && single.getCertStatus() == CertificateStatus.GOOD) {
					return true;
				}
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, "Error performing OCSP validation.", e);
		}
		return false;
	}
}
