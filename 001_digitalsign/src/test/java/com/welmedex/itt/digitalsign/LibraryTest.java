/*
 * JUnit 4 tests that run the library against a CA object and an HTTP server, both started once for
 * the class; the server serves the OCSP and CRL URLs the tests use. Setup issues one good
 * certificate and one revoked certificate. The tests sign XML and PDF with them and check that
 * validation accepts the good one and refuses changed content, revocation and expiry, mostly
 * through assertFails and the error codes.
 */
package com.welmedex.itt.digitalsign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.welmedex.itt.digitalsign.pdf.CertificatePdfUtil;
import com.welmedex.itt.digitalsign.util.certificate.CertUserData;
import com.welmedex.itt.digitalsign.util.certificate.CertificateHelper;
import com.welmedex.itt.digitalsign.xml.CertificateSignUtils;
import com.welmedex.itt.digitalsign.xml.PrivateKeyAndCertChain;
import com.welmedex.itt.digitalsign.xml.validation.SignatureValidationException;
import com.welmedex.itt.digitalsign.xml.validation.SignedXMLValidationUtil;
import com.welmedex.itt.digitalsign.xml.validation.XMLSignatureData;
import com.welmedex.itt.digitalsign.xml.validation.XMLSignatureErrorCode;
import com.welmedex.itt.digitalsign.xml.validation.XMLSignatureUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StandInCa;
import stubs.StandInServers;

/**
 * The certificate library, with certificates of the stand-in CA, whose servers run on 127.0.0.1.
 */
public class LibraryTest {

	public static StandInCa ca;
	public static HttpServer server;
	public static String baseUrl;
	public static PrivateKeyEntry user;
	/**
	 * Issued like user but revoked in setup, so its signatures check out while its status does
	 * not.
	 */
	private static PrivateKeyEntry revoked;

	@BeforeClass
	public static void startStandIns() throws Exception {
		Security.addProvider(new BouncyCastleProvider()); // as the applets and XMLSignatureUtil do
		ca = new StandInCa();
		// The server's address gives back the port it bound, and baseUrl is built from that port
		// so the issue calls below can be given baseUrl.
		server = StandInServers.start(0, new File("target"), ca);
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		user = ca.issue(StandInServers.USER, baseUrl, true);
		revoked = ca.issue(StandInServers.USER, baseUrl, true);
		// Revoked before any test runs, so every test sees this certificate as revoked.
		ca.revoke(cert(revoked).getSerialNumber());
	}

	@AfterClass
	public static void stopStandIns() {
		server.stop(0);
	}

	public static X509Certificate cert(PrivateKeyEntry entry) {
		return (X509Certificate) entry.getCertificate();
	}

	/**
	 * Wraps a key entry the way the signing methods expect it: the entry's chain with the signer
	 * first and the issuer at index 1, as statusIsCheckedByOcspElseByCrl reads it.
	 */
	public static PrivateKeyAndCertChain keyAndChain(PrivateKeyEntry entry) {
		PrivateKeyAndCertChain keyAndChain = new PrivateKeyAndCertChain();
		keyAndChain.privateKey = entry.getPrivateKey();
		keyAndChain.certificationChain = entry.getCertificateChain();
		return keyAndChain;
	}

	/**
	 * Validity runs from 1,000,000,000 ms (about 11.6 days) before notAfter up to notAfter, so
	 * with notAfter one second ago the certificate is already expired. The certificate has serial
	 * 1, a critical CA basic constraint, and the same name as issuer and subject.
	 */
	private static X509Certificate selfSigned(String subject, Date notAfter) throws Exception {
		KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X500Name name = new X500Name(subject);
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.ONE, new Date(notAfter.getTime() - 1000000000L), notAfter, name, pair.getPublic())
				.addExtension(Extension.basicConstraints, true, new BasicConstraints(true)).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
	}

	/** A certificate of the CA valid until notAfter, with no AIA extension: its status comes from its CRL. */
	private static PrivateKeyEntry noAia(Date notAfter) throws Exception {
		// The only status source of this certificate is the CRL at baseUrl plus /ca.crl.
		DistributionPoint crl = new DistributionPoint(new DistributionPointName(new GeneralNames(new GeneralName(
				GeneralName.uniformResourceIdentifier, baseUrl + "/ca.crl"))), null, null);
		return ca.issue(StandInServers.USER, notAfter, new Extension(
				Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] { crl }).getEncoded()));
	}

	/**
	 * Passes only when call throws SignatureValidationException with that code; the AssertionError
	 * from fail, and any other exception, are not caught and fail the test.
	 */
	private static void assertFails(XMLSignatureErrorCode code, Callable call) throws Exception {
		try {
			call.call();
			fail("expected " + code);
		} catch (SignatureValidationException e) {
			assertEquals(code, e.getErrorCode());
		}
	}

	/**
	 * A separate interface because the lambdas return nothing yet throw checked exceptions.
	 */
	private interface Callable {
		void call() throws Exception;
	}

	@Test
	public void userDataIsReadPerTheCaConfiguration() throws Exception {
		CertUserData data = CertificateHelper.getUserData(cert(user));
		assertEquals("Ivan Petrov Ivanov", data.getName());
		assertEquals("7501010010", data.getEgn());
		assertEquals("ivan@example.com", data.getEmail());
		assertEquals("123456789", data.getCompanyData().getBulstat());
		assertEquals("Example Ltd", data.getCompanyData().getCompanyName());
		// A self-signed certificate of another CA gives no user data at all.
		assertNull(CertificateHelper.getUserData(selfSigned("CN=Other CA", new Date(System.currentTimeMillis() + 1000000000L))));
	}

	@Test
	public void signedXmlIsValidUntilChanged() throws Exception {
		String signed = CertificateSignUtils.signXML("<doc>100</doc>", "stamp", keyAndChain(user));
		// validate, given the bare public key, reports a change by returning false, as the check
		// of the altered body below shows.
		assertTrue(SignedXMLValidationUtil.validate(signed, cert(user).getPublicKey()));
		XMLSignatureData data = XMLSignatureUtil.extractSignature(signed);
		assertTrue(SignedXMLValidationUtil.verifySignature(data));
		// verifySignature0 and verifySignature_Old pass by not throwing.
		SignedXMLValidationUtil.verifySignature0(data.getSignature());
		SignedXMLValidationUtil.verifySignature_Old(data.getSignature());
		// getXml is the document with its signature removed, so only the XML declaration differs
		// from the input.
		assertEquals("<doc>100</doc>", data.getXml().replaceAll("<\\?.*\\?>", ""));

		assertFalse(SignedXMLValidationUtil.validate(signed.replace(">100<", ">900<"), cert(user).getPublicKey()));
		// The stamp lies outside the enveloped reference, so only its own reference catches this
		// change.
		String restamped = signed.replace(">stamp<", ">other<");
		assertFails(XMLSignatureErrorCode.INVALID_SIGNATURE,
				() -> SignedXMLValidationUtil.verifySignature(XMLSignatureUtil.extractSignature(restamped)));
		assertFails(XMLSignatureErrorCode.INVALID_SIGNATURE,
				() -> SignedXMLValidationUtil.verifySignature0(XMLSignatureUtil.extractSignature(restamped).getSignature()));
	}

	@Test
	public void unsignedOrBrokenXmlIsRefused() throws Exception {
		assertFails(XMLSignatureErrorCode.MISSING_SIGNATURE, () -> XMLSignatureUtil.extractSignature("<doc/>"));
		assertFails(XMLSignatureErrorCode.INVALID_XML_STRUCTURE, () -> XMLSignatureUtil.extractSignature("<doc>"));
	}

	@Test
	public void statusIsCheckedByOcspElseByCrl() throws Exception {
		// Index 1 of the chain is the CA certificate that the OCSP request names as issuer.
		X509Certificate issuer = (X509Certificate) user.getCertificateChain()[1];
		assertTrue(CertificateHelper.ocspValidation(issuer, cert(user).getSerialNumber(), baseUrl + "/ocsp"));
		assertFalse(CertificateHelper.ocspValidation(issuer, cert(revoked).getSerialNumber(), baseUrl + "/ocsp"));
		assertTrue(CertificateHelper.crlValidation(cert(user)));
		assertFalse(CertificateHelper.crlValidation(cert(revoked)));

		// Issued with false as its last argument; verifyCertificate passes it before revocation
		// and fails it with INVALID_SIGNATURE after.
		PrivateKeyEntry noOcsp = ca.issue(StandInServers.USER, baseUrl, false);
		SignedXMLValidationUtil.verifyCertificate(XMLSignatureUtil.extractSignature(CertificateSignUtils.signXML(
				"<doc/>", null, keyAndChain(noOcsp))));
		ca.revoke(cert(noOcsp).getSerialNumber());
		assertFails(XMLSignatureErrorCode.INVALID_SIGNATURE, () -> SignedXMLValidationUtil.verifyCertificate(
				XMLSignatureUtil.extractSignature(CertificateSignUtils.signXML("<doc/>", null, keyAndChain(noOcsp)))));
		// A certificate with only a CRL distribution point passes as well.
		SignedXMLValidationUtil.verifyCertificate(XMLSignatureUtil.extractSignature(CertificateSignUtils.signXML(
				"<doc/>", null, keyAndChain(noAia(new Date(System.currentTimeMillis() + 1000000000L))))));
	}

	@Test
	public void documentGivesTheSignerOnlyWhileTheCertificateIsGood() throws Exception {
		assertEquals("7501010010", SignedXMLValidationUtil.verifyDocument(
				CertificateSignUtils.signXML("<doc/>", null, keyAndChain(user))).getEgn());
		// A revoked signer yields null rather than an exception, while a changed body and an
		// expired certificate throw.
		assertNull(SignedXMLValidationUtil.verifyDocument(CertificateSignUtils.signXML("<doc/>", null,
				keyAndChain(revoked))));
		PrivateKeyEntry noAia = noAia(new Date(System.currentTimeMillis() + 1000000000L));
		assertEquals("7501010010", SignedXMLValidationUtil.verifyDocument(
				CertificateSignUtils.signXML("<doc/>", null, keyAndChain(noAia))).getEgn());

		String changed = CertificateSignUtils.signXML("<doc>100</doc>", null, keyAndChain(user)).replace(">100<", ">900<");
		assertFails(XMLSignatureErrorCode.INVALID_SIGNATURE, () -> SignedXMLValidationUtil.verifyDocument(changed));
		// A notAfter one second in the past makes this certificate expired at once.
		PrivateKeyEntry expired = noAia(new Date(System.currentTimeMillis() - 1000));
		assertFails(XMLSignatureErrorCode.INVALID_CERTIFICATE_DATE, () -> SignedXMLValidationUtil.verifyDocument(
				CertificateSignUtils.signXML("<doc/>", null, keyAndChain(expired))));
	}

	@Test
	public void certificateDateIsChecked() throws Exception {
		SignedXMLValidationUtil.verifyCertificateDate(cert(user));
		assertFails(XMLSignatureErrorCode.INVALID_CERTIFICATE_DATE, () -> SignedXMLValidationUtil
				.verifyCertificateDate(selfSigned("CN=Expired", new Date(System.currentTimeMillis() - 1000))));
	}

	@Test
	public void pdfIsSignedAndVerifiedAgainstTheCertificate() throws Exception {
		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		// The path is relative to the working directory the tests run in.
		CertificatePdfUtil.sign(new FileInputStream("../stubs/documents/application.pdf"), signed, keyAndChain(user),
				CertificateHelper.getUserData(cert(user)));
		assertTrue(CertificatePdfUtil.verify(new ByteArrayInputStream(signed.toByteArray()), cert(user)));
		// False here comes from the signer id not matching the revoked certificate; verify does
		// not check revocation.
		assertFalse(CertificatePdfUtil.verify(new ByteArrayInputStream(signed.toByteArray()), cert(revoked)));
	}
}
