/*
 * Holder with public fields pairing a private key with its certificate array. Nothing checks that
 * the key matches the chain.
 */
package com.welmedex.itt.digitalsign.xml;

import java.security.PrivateKey;
import java.security.cert.Certificate;

public class PrivateKeyAndCertChain {
	public PrivateKey privateKey;
	public Certificate[] certificationChain;
}
