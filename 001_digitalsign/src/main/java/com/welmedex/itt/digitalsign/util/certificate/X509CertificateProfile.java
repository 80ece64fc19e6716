/*
 * Holds four OID-keyed string maps describing a certificate's issuer, subject, critical extensions
 * and non-critical extensions. getValue picks one of them by collection name and returns the value
 * stored under a key.
 */
package com.welmedex.itt.digitalsign.util.certificate;

import java.util.HashMap;
import java.util.Map;

/**
 * Contains CA related data extracted from the CA certificate
 */
public class X509CertificateProfile {

	public Map<String, String> issuer = new HashMap<String, String>();
	public Map<String, String> subject = new HashMap<String, String>();
	public Map<String, String> extensions = new HashMap<String, String>();
	public Map<String, String> nonCritical = new HashMap<String, String>();

	/**
	 * Instance initializers run before the constructor body, so maps is already non-null here even
	 * though it is declared later.
	 */
	public X509CertificateProfile() {
		maps.put("issuer", issuer);
		maps.put("subject", subject);
		maps.put("extensions", extensions);
		maps.put("noncritical", nonCritical);
	}

	public Map<String, Map<String, String>> maps = new HashMap<String, Map<String, String>>();

	/**
	 * The collection name is lowercased, so "Subject" finds the subject map and "nonCritical"
	 * finds the map registered as "noncritical". An unknown collection or a missing key gives
	 * null.
	 */
	public String getValue(String collection, String key) {
		Map<String, String> coll = maps.get(collection.toLowerCase());

		if (coll == null) {
			return null;
		}

		return coll.get(key);
	}

	@Override
	public String toString() {

		return "-----\n" +
				"Subject:     " + subject + '\n' +
				"Issuer :     " + issuer + '\n' +
				"Extensions:  " + extensions + '\n' +
				"NonCritical: " + nonCritical + '\n' +
				"-----"
				+ '\n';
	}
}
