/*
 * Pairs a message with an XMLSignatureErrorCode so callers can branch on getErrorCode, as the
 * tests' assertFails does, instead of on the text. The one-argument constructor uses the code's
 * constant name as the message.
 */
package com.welmedex.itt.digitalsign.xml.validation;

/**
 * A signed XML document, or its signer's certificate, is not valid.
 */
public class SignatureValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	private final XMLSignatureErrorCode errorCode;

	public SignatureValidationException(XMLSignatureErrorCode errorCode) {
		this(errorCode.name(), errorCode);
	}

	public SignatureValidationException(String message, XMLSignatureErrorCode errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public XMLSignatureErrorCode getErrorCode() {
		return errorCode;
	}
}
