package com.welmedex.itt.digitalsign.util.certificate;

import com.welmedex.itt.digitalsign.config.xml.CaData;

/**
 * Bundle class used to hold together {@link CaData} and {@link X509CertificateProfile}, they are needed by the {@link CertificateDataExtractionHelper}
 */
public class CaDataAndCertPersonData {
	/**
	 * Starts null and is set to the matching configuration entry before the bundle is returned.
	 */
	public CaData caData;
	public X509CertificateProfile personData;

	public CaDataAndCertPersonData(X509CertificateProfile personData, CaData caData) {
		this.caData = caData;
		this.personData = personData;
	}
}
