/*
 * Parses text into a namespace-aware DOM, finds the first XML signature in it and wraps that
 * signature with Apache Santuario, and turns a DOM back into text. extractSignature parses the
 * text once, then works on a deep copy from which the Signature element is removed. The returned
 * data therefore holds both the signed text and the text without its signature. Every failure
 * comes out as SignatureValidationException with an error code.
 */
package com.welmedex.itt.digitalsign.xml.validation;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.Init;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.utils.Constants;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads XML documents and the XML signature they hold.
 */
public class XMLSignatureUtil {

	static {
		// CertificateHelper reads certificates with the "BC" provider
		Security.addProvider(new BouncyCastleProvider());
		// Santuario must be initialised before any XMLSignature is built from an element.
		Init.init();
	}

	/**
	 * @return the namespace-aware DOM of the text
	 * @throws SignatureValidationException
	 *             INVALID_XML_STRUCTURE when the text does not parse
	 */
	public static Document getXMLDocument(String xml) throws SignatureValidationException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Without namespace awareness, getElementsByTagNameNS in findSignature would find no
			// Signature element.
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (ParserConfigurationException | SAXException | IOException e) {
			// Text such as an unclosed <doc> ends up here.
			throw new SignatureValidationException(e.getMessage(), XMLSignatureErrorCode.INVALID_XML_STRUCTURE);
		}
	}

	/**
	 * @return the signer's certificate, the signature, the signed XML and the XML without its
	 *         signature
	 * @throws SignatureValidationException
	 *             MISSING_SIGNATURE when the document holds no signature
	 */
	public static XMLSignatureData extractSignature(String signedXml) throws SignatureValidationException {
		Document document = getXMLDocument(signedXml);
		Node signatureNode = findSignature(document);
		// The copy is edited so that the element XMLSignature wraps below stays in its own
		// document.
		Document unsigned = (Document) document.cloneNode(true);
		Node unsignedSignature = findSignature(unsigned);
		unsignedSignature.getParentNode().removeChild(unsignedSignature);
		try {
			XMLSignature signature = new XMLSignature((Element) signatureNode, "");
			// A signature without KeyInfo gives a null certificate rather than an error.
			X509Certificate cert = signature.getKeyInfo() == null ? null : signature.getKeyInfo().getX509Certificate();
			return new XMLSignatureData(cert, signature, signedXml, toXml(unsigned));
		} catch (XMLSecurityException e) {
			throw new SignatureValidationException(e.getMessage(), XMLSignatureErrorCode.INVALID_SIGNATURE);
		}
	}

	private static Node findSignature(Document document) throws SignatureValidationException {
		// Only the first ds:Signature in document order is used; any others stay in the unsigned
		// copy.
		Node signature = document.getElementsByTagNameNS(Constants.SignatureSpecNS, Constants._TAG_SIGNATURE).item(0);
		if (signature == null) {
			throw new SignatureValidationException(XMLSignatureErrorCode.MISSING_SIGNATURE);
		}
		return signature;
	}

	/**
	 * @return the document as text
	 */
	public static String toXml(Document document) throws SignatureValidationException {
		try {
			StringWriter xml = new StringWriter();
			// The default transformer writes an XML declaration in front, which the test strips
			// before comparing.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(xml));
			return xml.toString();
		} catch (TransformerException e) {
			throw new SignatureValidationException(e.getMessage(), XMLSignatureErrorCode.INVALID_XML_STRUCTURE);
		}
	}
}
