/*
 * Plain mutable holder of the signer's name, egn, email and company, with every field null until
 * it is set. The tests fill it through CertificateHelper.getUserData, and CertificatePdfUtil.sign
 * uses its name for the signature dictionary.
 */
package com.welmedex.itt.digitalsign.util.certificate;

/**
 * The certificate holder's data, read from the certificate per the CA configuration.
 */
public class CertUserData {
	private String name;
	private String egn;
	private String email;
	private CompanyData companyData;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEgn() {
		return egn;
	}

	public void setEgn(String egn) {
		this.egn = egn;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public CompanyData getCompanyData() {
		return companyData;
	}

	public void setCompanyData(CompanyData companyData) {
		this.companyData = companyData;
	}
}
