/*
 * Holds a signer certificate, a Santuario XMLSignature, the signed XML text and a second XML
 * string. Fields are assigned only in the constructor. verifySignature passes signedXml to
 * validate, and cert supplies the public key and the revocation data.
 */
package com.welmedex.itt.digitalsign.xml.validation;

import java.security.cert.X509Certificate;

import org.apache.xml.security.signature.XMLSignature;

/**
 * Container for XML signature data
 * 
 */
public class XMLSignatureData {
	private X509Certificate cert = null;
	private XMLSignature signature = null;
	private String signedXml = null;
	private String xml = null;

	public XMLSignatureData(X509Certificate cert, XMLSignature signature, String signedXml, String xml) {
		super();
		this.cert = cert;
		this.signature = signature;
		this.signedXml = signedXml;
		this.xml = xml;
	}

	public X509Certificate getCert() {
		return cert;
	}

	public XMLSignature getSignature() {
		return signature;
	}

	public String getSignedXml() {
		return signedXml;
	}

	public String getXml() {
		return xml;
	}

	@Override
	public String toString() {
		// Leaves out the signature object, and includes the full XML strings.
		return "XMLSignatureData [cert=" + cert + ", signedXml=" + signedXml + ", xml=" + xml + "]";
	}

}
