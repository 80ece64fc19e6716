/*
 * Plain mutable pair of bulstat and companyName, reached through CertUserData.getCompanyData; both
 * start null and the setters accept any value, null included.
 */
package com.welmedex.itt.digitalsign.util.certificate;

/**
 * The company of the certificate holder.
 */
public class CompanyData {
	private String bulstat;
	private String companyName;

	public String getBulstat() {
		return bulstat;
	}

	public void setBulstat(String bulstat) {
		this.bulstat = bulstat;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
}
