/*
 * Builds an enveloped XML signature with the JSR 105 DOM API, using SHA-256 digests, RSA-SHA256,
 * inclusive canonicalization and the signer's certificate in KeyInfo. An optional text is put into
 * an Object inside the signature and covered by its own reference. Separately, timestamp fetches
 * an RFC 3161 token from a TSA through IOUtils.post. Failures in either method leave as
 * IOException with the cause kept.
 */
package com.welmedex.itt.digitalsign.xml;

import com.welmedex.itt.digitalsign.util.certificate.IOUtils;
import com.welmedex.itt.digitalsign.xml.validation.SignatureValidationException;
import com.welmedex.itt.digitalsign.xml.validation.XMLSignatureUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.w3c.dom.Document;

/**
 * Signs XML documents and gets time-stamps for them.
 */
public class CertificateSignUtils {

	/**
	 * Signs the whole document with an enveloped XML signature, whose KeyInfo holds the signer's
	 * certificate.
	 * 
	 * @param stamped
	 *            when not null, signed too, in the signature's object with Id "SignedAfter"
	 * @return the signed document
	 */
	public static String signXML(String xml, String stamped, PrivateKeyAndCertChain privateKeyAndCertChain)
			throws IOException {
		try {
			Document document = XMLSignatureUtil.getXMLDocument(xml);
			XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
			DigestMethod sha256 = factory.newDigestMethod(DigestMethod.SHA256, null);
			List<Reference> references = new ArrayList<>();
			// The empty URI means the whole document, and the enveloped transform drops the
			// Signature element from the digest, so the signature can sit inside what it signs.
			references.add(factory.newReference("", sha256, Collections.singletonList(
					factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null));
			List<XMLObject> objects = null;
			if (stamped != null) {
				// The Object lives inside the Signature, which the enveloped transform drops, so
				// this second reference is what makes a changed stamp fail verification, as the
				// test shows.
				references.add(factory.newReference("#SignedAfter", sha256));
				objects = Collections.singletonList(factory.newXMLObject(
						Collections.singletonList(new DOMStructure(document.createTextNode(stamped))), "SignedAfter",
						null, null));
			}
			KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
			// The chain must hold the signer's certificate first; an empty chain throws an
			// unchecked index error that this method does not catch.
			X509Certificate certificate = (X509Certificate) privateKeyAndCertChain.certificationChain[0];
			// Signing under the document element appends the Signature as that element's last
			// child.
			factory.newXMLSignature(
					factory.newSignedInfo(factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE,
							(C14NMethodParameterSpec) null), factory.newSignatureMethod(SignatureMethod.RSA_SHA256,
							null), references),
					keyInfoFactory.newKeyInfo(Collections.singletonList(keyInfoFactory.newX509Data(Collections
							.singletonList(certificate)))), objects, null, null).sign(
					new DOMSignContext(privateKeyAndCertChain.privateKey, document.getDocumentElement()));
			return XMLSignatureUtil.toXml(document);
		} catch (GeneralSecurityException | MarshalException | XMLSignatureException | SignatureValidationException e) {
			// A parse failure's error code travels only inside the cause.
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Asks the TSA for an RFC 3161 time-stamp of the SHA-256 of the data's UTF-8 bytes.
	 * 
	 * @return the time-stamp token in base64
	 */
	public static String timestamp(String tsaUrl, String data) throws IOException {
		try {
			TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
			// Asks the TSA to include its certificate in the token.
			generator.setCertReq(true);
			// The nonce is a random number below 2^64, which validate checks is echoed back in the
			// token.
			TimeStampRequest request = generator.generate(TSPAlgorithms.SHA256,
					MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8)),
					new BigInteger(64, new SecureRandom()));
			TimeStampResponse response = new TimeStampResponse(IOUtils.post(tsaUrl, "application/timestamp-query",
					request.getEncoded()));
			// validate throws when the token does not match this request's digest and nonce; a
			// refusal carries no token and is caught by the next check.
			response.validate(request);
			if (response.getTimeStampToken() == null) {
				throw new IOException("The TSA gave no time-stamp: " + response.getStatusString());
			}
			return Base64.getEncoder().encodeToString(response.getTimeStampToken().getEncoded());
		} catch (GeneralSecurityException | TSPException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
