package com.welmedex.itt.digitalsign;

/**
 * A failure of the signing flow: the smart card, the keystore or the signature itself.
 */
public class DigitalSignatureException extends Exception {
	private static final long serialVersionUID = 1L;

	public DigitalSignatureException(String message, Throwable cause) {
		super(message, cause);
	}
}
