package com.welmedex.itt.digitalsign.util.certificate;

import com.welmedex.itt.digitalsign.config.xml.ExtractionData;

import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class used to extract user related data from certificates based on key value pairs/config data.
 */
public class CertificateDataExtractionHelper {

	private static final Logger log = Logger.getLogger(CertificateDataExtractionHelper.class.getName());

	/**
	 * Trims, drops the first prefLen characters, then removes one trailing "," and then one
	 * trailing "+". Example: "PNOBG-123," with prefLen 6 gives "123". Null input gives "".
	 */
	private static String normString(String s, int prefLen) {
		if (s == null) {
			return "";
		}

		s = s.trim();

		s = s.substring(prefLen, s.length());

		if (s.endsWith(",")) {
			s = s.substring(0, s.length() - 1);
		}

		if (s.endsWith("+")) {
			s = s.substring(0, s.length() - 1);
		}

		return s;
	}

	/**
	 * Checks data in <code>personData</code> for <code>extractionData</code>.
	 * 
	 * @param extractionData
	 *            the extraction config data
	 * @param personData
	 *            the certificate subject data
	 * @return The string value
	 */
	private static String match(ExtractionData extractionData, X509CertificateProfile personData) {
		// A single-valued attribute is stored under the plain key. Only if that is missing and
		// key_0 exists is it multi-valued, and then every index is scanned.
		String value = personData.getValue(extractionData.getCollection(), extractionData.getValue());
		if (value == null) {
			value = personData.getValue(extractionData.getCollection(), extractionData.getValue() + "_0");
			if (value != null) {
				return deepMatch(extractionData, personData);
			}
		}

		if (value == null) {
			return null;
		}

		if (extractionData.getRegexp() == null) {
			return value;
		}

		Pattern p = Pattern.compile(extractionData.getRegexp());
		Matcher m = p.matcher(value);

		// No match gives "" rather than null, which keeps "attribute absent" (null) apart from
		// "pattern did not match".
		if (m.find()) {
			return normString(m.group(), extractionData.getPrefLen());
		} else {
			return "";
		}
	}

	/**
	 * Performs a deep pattern matching on an extraction data.
	 * 
	 * @param extractionData
	 *            the extraction config data
	 * @param personData
	 *            the certificate subject data
	 * @return found value
	 */
	private static String deepMatch(ExtractionData extractionData, X509CertificateProfile personData) {
		if (extractionData.getRegexp() == null) {
			return null;
		}

		String value = null;
		// Stops at the first missing index. It returns the first match that is non-empty after
		// normalizing, or "" if none is.
		for (int i = 0; (value = personData
				.getValue(extractionData.getCollection(), extractionData.getValue() + "_" + i)) != null; i++) {
			Pattern p = Pattern.compile(extractionData.getRegexp());
			Matcher m = p.matcher(value);

			if (m.find()) {
				String s = normString(m.group(), extractionData.getPrefLen());
				if ((s != null) && (s.length() > 0)) {
					return s;
				}
			}
		}
		return "";
	}

	/**
	 * Collects the user related info from the certificate
	 * 
	 * @param caDataAndData
	 *            the CA configuration and the data extracted from the certificate
	 * @return collected user data
	 */
	public static CertUserData parse(CaDataAndCertPersonData caDataAndData) {
		CertUserData ret = new CertUserData();

		log.fine("Processing: " + caDataAndData.personData);

		ret.setName(match(caDataAndData.caData.getSubjectName(), caDataAndData.personData));

		ret.setEgn(match(caDataAndData.caData.getEgn(), caDataAndData.personData));

		ret.setEmail(match(caDataAndData.caData.getEmail(), caDataAndData.personData));

		String bulstat = match(caDataAndData.caData.getBulstat(), caDataAndData.personData);
		String companyName = match(caDataAndData.caData.getCompany(), caDataAndData.personData);
		// Both values must be non-blank. Otherwise company data stays unset.
		if ((bulstat != null) && (companyName != null) && (bulstat.trim().length() > 0)
				&& (companyName.trim().length() > 0)) {
			CompanyData data = new CompanyData();
			data.setBulstat(bulstat);
			data.setCompanyName(companyName);
			ret.setCompanyData(data);
		}

		return ret;
	}

	/**
	 * Just print the info from user object
	 * 
	 * @param data
	 *            to print
	 */
	public static void printData(CertUserData data) {
		log.fine("CertUserData:");
		log.fine("Egn   : [" + data.getEgn() + "]");
		log.fine("Email : [" + data.getEmail() + "]");
		log.fine("Name  : [" + data.getName() + "]");
	}

}
