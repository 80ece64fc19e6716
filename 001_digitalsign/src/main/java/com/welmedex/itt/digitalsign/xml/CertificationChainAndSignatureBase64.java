/*
 * Holder with public fields for a certificate chain string, a signature string and a key-and-chain
 * pair. All three start as null.
 */
package com.welmedex.itt.digitalsign.xml;

public class CertificationChainAndSignatureBase64 {
	public String certificationChain = null;
	public String signature = null;
	public PrivateKeyAndCertChain privateKeyAndCertChain = null;
}
