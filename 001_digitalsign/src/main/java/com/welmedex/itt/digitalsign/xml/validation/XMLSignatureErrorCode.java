/*
 * Failure reasons passed to SignatureValidationException by the signature and certificate-date
 * checks.
 */
package com.welmedex.itt.digitalsign.xml.validation;

public enum XMLSignatureErrorCode {
	MISSING_SIGNATURE, 
	INVALID_SIGNATURE, 
	INVALID_XML_STRUCTURE, 
	INVALID_CERTIFICATE_DATE;
}
