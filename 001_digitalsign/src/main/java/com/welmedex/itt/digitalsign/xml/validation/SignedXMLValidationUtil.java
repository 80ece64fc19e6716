/*
 * Verifies XML digital signatures and the signer's X.509 certificate. verifyDocument runs the full
 * check in this order: it extracts the signature data from the XML text, checks the signature
 * against the certificate's public key through validate, checks the certificate's validity period,
 * extracts the user data, and then checks revocation. Revocation uses OCSP when the certificate's
 * Authority Information Access extension gives both a responder URL and an issuer certificate URL,
 * and uses a CRL otherwise. validate and hackValidate both use the JSR 105 XMLSignatureFactory and
 * register an Object element whose Id is SignedAfter as an ID, so references to it can be
 * resolved.
 */
package com.welmedex.itt.digitalsign.xml.validation;

import com.welmedex.itt.digitalsign.util.certificate.CertUserData;
import com.welmedex.itt.digitalsign.util.certificate.CertificateDataExtractionHelper;
import com.welmedex.itt.digitalsign.util.certificate.CertificateHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.Key;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.keyresolver.KeyResolverException;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import sun.security.util.ObjectIdentifier;
import sun.security.x509.AccessDescription;
import sun.security.x509.AuthorityInfoAccessExtension;
import sun.security.x509.URIName;
import sun.security.x509.X509CertImpl;

public class SignedXMLValidationUtil {

	/**
	 * Access-method OIDs matched against the Authority Information Access entries: the first finds
	 * the OCSP responder location, the second the issuer certificate location.
	 */
	private final static String OCSP_URL_OID = "1.3.6.1.5.5.7.48.1";
	private final static String ISSUER_CERT_URL_OID = "1.3.6.1.5.5.7.48.2";

	/**
	 * Checks revocation of the signer certificate and throws when the check returns false. The
	 * issuer certificate is downloaded and parsed during the scan. The cast to X509CertImpl
	 * requires the certificate to be that JDK class.
	 */
	public static void verifyCertificate(XMLSignatureData data) throws SignatureValidationException, IOException,
			CertificateException {

		ObjectIdentifier ocsp = ObjectIdentifier.of(OCSP_URL_OID);
		ObjectIdentifier issuer = ObjectIdentifier.of(ISSUER_CERT_URL_OID);

		String ocspUrl = null;
		X509Certificate issuerCert = null;

		// A certificate without this extension gives an empty list, so both lookups stay null and
		// the CRL branch is taken.
		AuthorityInfoAccessExtension aia = ((X509CertImpl) data.getCert()).getAuthorityInfoAccessExtension();
		List<AccessDescription> accessDescriptions = aia == null ? Collections.<AccessDescription> emptyList()
				: aia.getAccessDescriptions();
		for (AccessDescription accessDescription : accessDescriptions) {

			// The null guards keep only the first match for each method, and later duplicates are
			// skipped. A location name that is not a URI fails the URIName cast.
			if (ocspUrl == null && ocsp.equals(accessDescription.getAccessMethod())) {
				URIName name = (URIName) accessDescription.getAccessLocation().getName();
				ocspUrl = name.getURI().toString();
			} else if (issuerCert == null && issuer.equals(accessDescription.getAccessMethod())) {
				URIName name = (URIName) accessDescription.getAccessLocation().getName();
				String url = name.getURI().toString();

				CertificateFactory factory = CertificateFactory.getInstance("X.509");
				URL issuerCertUrl = new URL(url);
				// The stream is closed even when parsing fails. Network and parse errors propagate
				// to the caller as IOException or CertificateException.
				try (InputStream issuerCertStream = issuerCertUrl.openStream()) {
					issuerCert = (X509Certificate) factory.generateCertificate(issuerCertStream);
				}
			}
		}

		boolean valid = false;
		// OCSP needs both values. For example, an extension with an OCSP URL but no issuer URL
		// leaves issuerCert null, so CRL is used.
		if (ocspUrl != null && issuerCert != null) {
			valid = CertificateHelper.ocspValidation(issuerCert, data.getCert().getSerialNumber(), ocspUrl);
		} else {
			valid = CertificateHelper.crlValidation(data.getCert());
		}

		if (!valid) {
			throw new SignatureValidationException("OCSP/CRL validation failed!", XMLSignatureErrorCode.INVALID_SIGNATURE);
		}

	}

	/**
	 * A null certificate passes silently. Otherwise the current time must fall within the validity
	 * period.
	 */
	public static void verifyCertificateDate(X509Certificate cert) throws SignatureValidationException {
		if (cert != null) {
			Date now = new Date();

			Date fromDate = cert.getNotBefore();
			Date toDate = cert.getNotAfter();

			// Both bounds are inclusive: when now equals notAfter, compareTo returns 0 and the
			// check passes.
			if (!(fromDate != null && now.compareTo(fromDate) >= 0 && toDate != null && now.compareTo(toDate) <= 0)) {
				throw new SignatureValidationException(XMLSignatureErrorCode.INVALID_CERTIFICATE_DATE);
			}
		}
	}

	/**
	 * Validates the signature element against the given key with the JSR 105 API. Any exception,
	 * including a failed XPath search or unmarshal, is printed and becomes false, so callers
	 * cannot tell a bad signature from a processing error.
	 */
	private static boolean hackValidate(XMLSignature signature, PublicKey key) {

		try {
			DOMValidateContext domValidateContext = new DOMValidateContext(KeySelector.singletonKeySelector(key),
					signature.getElement());

			// Register the Id of the 'SignedAfter' object so references to it can be resolved
			XPath xpath = XPathFactory.newInstance().newXPath();
			// The search is relative to the signature element, so only a SignedAfter Object inside
			// it is registered.
			Element el = (Element) xpath.evaluate(
					".//*[local-name() = 'Object' and @Id = 'SignedAfter']",
					signature.getElement(), XPathConstants.NODE);
			if (el != null) {
				// The attribute is marked as an ID both in the DOM and in the validate context, so
				// a same-document reference to SignedAfter can be dereferenced during validation.
				el.setIdAttribute("Id", true);
				domValidateContext.setIdAttributeNS(el, null, "Id");

			}

			XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance();
			javax.xml.crypto.dsig.XMLSignature xmlSignature = xmlSignatureFactory
					.unmarshalXMLSignature(domValidateContext);
			return xmlSignature.validate(domValidateContext);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Prefers the public key of the embedded X509 certificate, checked by hackValidate. If there
	 * is no certificate, it falls back to the KeyInfo's public key, checked by Santuario's
	 * checkSignatureValue. Every failure ends as INVALID_SIGNATURE. No certificate date or
	 * revocation checks happen here.
	 */
	public static void verifySignature0(XMLSignature signature) throws SignatureValidationException {
		X509Certificate cert = null;
		KeyInfo keyInfo = signature.getKeyInfo();
		boolean valid = false;
		try {
			if (keyInfo == null) {
				throw new SignatureValidationException(XMLSignatureErrorCode.INVALID_SIGNATURE);
			}

			cert = signature.getKeyInfo().getX509Certificate();
			if (cert != null) {
				valid = hackValidate(signature, cert.getPublicKey());

				if (!valid) {
					throw new SignatureValidationException(XMLSignatureErrorCode.INVALID_SIGNATURE);
				}

			} else {
				PublicKey pk = signature.getKeyInfo().getPublicKey();
				if (pk == null) {
					throw new SignatureValidationException(XMLSignatureErrorCode.INVALID_SIGNATURE);
				}

				valid = signature.checkSignatureValue(pk);
				if (!valid) {
					throw new SignatureValidationException(XMLSignatureErrorCode.INVALID_SIGNATURE);
				}
			}
		} catch (KeyResolverException e) {
			e.printStackTrace();
			throw new SignatureValidationException(XMLSignatureErrorCode.INVALID_SIGNATURE);

		} catch (XMLSignatureException e) {
			e.printStackTrace();
			throw new SignatureValidationException(XMLSignatureErrorCode.INVALID_SIGNATURE);
		}
	}

	/**
	 * Same flow as verifySignature0, but it also requires a non-null public key before using the
	 * certificate and uses hackValidate on both branches. Because of that, only
	 * KeyResolverException needs translating here.
	 */
	public static void verifySignature_Old(XMLSignature signature) throws SignatureValidationException {
		KeyInfo keyInfo = signature.getKeyInfo();
		boolean valid = false;
		try {
			if (keyInfo == null) {
				throw new SignatureValidationException(XMLSignatureErrorCode.INVALID_SIGNATURE);
			}

			X509Certificate cert = keyInfo.getX509Certificate();
			if (cert != null && cert.getPublicKey() != null) {
				valid = hackValidate(signature, cert.getPublicKey());
				if (!valid) {
					throw new SignatureValidationException(XMLSignatureErrorCode.INVALID_SIGNATURE);
				}

			} else {
				PublicKey pk = keyInfo.getPublicKey();
				if (pk == null) {
					throw new SignatureValidationException(XMLSignatureErrorCode.INVALID_SIGNATURE);
				}
				valid = hackValidate(signature, pk);
				if (!valid) {
					throw new SignatureValidationException(XMLSignatureErrorCode.INVALID_SIGNATURE);
				}
			}
		} catch (KeyResolverException e) {
			e.printStackTrace();
			throw new SignatureValidationException(XMLSignatureErrorCode.INVALID_SIGNATURE);

		}
	}

	/**
	 * Order matters: a bad signature or an out-of-range date throws before any revocation lookup
	 * happens. A failed revocation check returns null instead of throwing, so callers must test
	 * for null.
	 */
	public static CertUserData verifyDocument(String signedXML) throws SignatureValidationException, IOException,
			CertificateException {
		XMLSignatureData data = XMLSignatureUtil.extractSignature(signedXML);
		verifySignature(data);
		verifyCertificateDate(data.getCert());

		CertUserData userData = CertificateHelper.getUserData(data.getCert());

		// The user data is printed before revocation is checked, so it appears even when the
		// method later returns null.
		CertificateDataExtractionHelper.printData(userData);

		// Same Authority Information Access scan and OCSP-or-CRL choice as verifyCertificate, with
		// the same first-match rules.
		AuthorityInfoAccessExtension aia = ((X509CertImpl) data.getCert()).getAuthorityInfoAccessExtension();
		List<AccessDescription> accessDescriptions = aia == null ? Collections.<AccessDescription> emptyList()
				: aia.getAccessDescriptions();
		ObjectIdentifier ocsp = ObjectIdentifier.of(OCSP_URL_OID);
		ObjectIdentifier issuer = ObjectIdentifier.of(ISSUER_CERT_URL_OID);

		X509Certificate issuerCert = null;
		String ocspUrl = null;
		for (AccessDescription accessDescription : accessDescriptions) {

			if (ocspUrl == null && ocsp.equals(accessDescription.getAccessMethod())) {
				URIName name = (URIName) accessDescription.getAccessLocation().getName();
				ocspUrl = name.getURI().toString();
			} else if (issuerCert == null && issuer.equals(accessDescription.getAccessMethod())) {
				URIName name = (URIName) accessDescription.getAccessLocation().getName();
				String url = name.getURI().toString();

				CertificateFactory factory = CertificateFactory.getInstance("X.509");
				URL issuerCertUrl = new URL(url);
				try (InputStream issuerCertStream = issuerCertUrl.openStream()) {
					issuerCert = (X509Certificate) factory.generateCertificate(issuerCertStream);
				}
			}
		}

		boolean valid = false;
		if (ocspUrl != null && issuerCert != null) {
			valid = CertificateHelper.ocspValidation(issuerCert, data.getCert().getSerialNumber(), ocspUrl);
		} else {
			if (data.getCert() == null) {
				System.out.println(" Certificate is null ...");
			}
			valid = CertificateHelper.crlValidation(data.getCert());
		}

		// Revocation failure is reported as null, not as a SignatureValidationException.
		if (!valid) {
			return null;
		}

		return userData;
	}

	/**
	 * Parses the string and validates its first Signature element against the key. It returns
	 * false on any exception, including when the document has no Signature element, because
	 * DOMValidateContext rejects a null node.
	 */
	public static boolean validate(String asignedXmlDocumentAsString, Key key) {
		try {

			// Parse the string into a Document
			Document signedDoc = XMLSignatureUtil.getXMLDocument(asignedXmlDocumentAsString);

			XPath xpath = XPathFactory.newInstance().newXPath();
			// local-name() ignores namespace prefixes, so the first element named Signature in
			// document order matches whatever its prefix.
			Element signatureNode = (Element) xpath.evaluate(
					".//*[local-name() = 'Signature']", signedDoc,
					XPathConstants.NODE);

			DOMValidateContext domValidateContext = new DOMValidateContext(KeySelector.singletonKeySelector(key),
					signatureNode);

			// As in hackValidate, the SignedAfter Object is looked up only under the signature
			// node and registered as an ID before unmarshalling.
			Element el = (Element) xpath.evaluate(
					".//*[local-name() = 'Object' and @Id = 'SignedAfter']",
					signatureNode, XPathConstants.NODE);
			if (el != null) {
				el.setIdAttribute("Id", true);
				domValidateContext.setIdAttributeNS(el, null, "Id");
			}

			XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance();
			javax.xml.crypto.dsig.XMLSignature xmlSignature = xmlSignatureFactory
					.unmarshalXMLSignature(domValidateContext);
			return xmlSignature.validate(domValidateContext);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Validates the whole signed XML text against the certificate's public key, so data.getCert()
	 * must be non-null. It never returns false: a failed check becomes INVALID_SIGNATURE.
	 */
	public static boolean verifySignature(XMLSignatureData data) throws SignatureValidationException {

		if (!validate(data.getSignedXml(), data.getCert().getPublicKey())) {
			throw new SignatureValidationException(XMLSignatureErrorCode.INVALID_SIGNATURE);
		}
		return true;
	}
}
