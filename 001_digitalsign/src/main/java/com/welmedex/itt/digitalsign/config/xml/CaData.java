package com.welmedex.itt.digitalsign.config.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * <p/>
 * <p/>
 * The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}key"/>
 *         &lt;element ref="{}name"/>
 *         &lt;element ref="{}issuer"/>
 *         &lt;element ref="{}subjectName"/>
 *         &lt;element ref="{}egn"/>
 *         &lt;element ref="{}bulstat"/>
 *         &lt;element ref="{}email"/>
 *         &lt;element ref="{}company"/>
 *         &lt;element ref="{}certificates"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "key", "name", "issuer", "subjectName", "egn", "bulstat", "email", "company",
		"certificates" })
@XmlRootElement(name = "caData")
public class CaData {

	// JAXB does not enforce required when unmarshalling without a schema, so any of these fields
	// can still be null after loading.
	@XmlElement(required = true)
	protected String key;
	@XmlElement(required = true)
	protected String name;
	// Its text entries are compared with the certificate issuer common name to select this entry.
	@XmlElement(required = true)
	protected Issuer issuer;
	// Each ExtractionData tells where to find one user field in the certificate. subjectName fills
	// the user name.
	@XmlElement(required = true)
	protected ExtractionData subjectName;
	@XmlElement(required = true)
	protected ExtractionData egn;
	// Company data is produced only when both bulstat and company yield non-blank values.
	@XmlElement(required = true)
	protected ExtractionData bulstat;
	@XmlElement(required = true)
	protected ExtractionData email;
	@XmlElement(required = true)
	protected ExtractionData company;
	// CA certificates in PEM text, loaded into the keystore used for CRL checks.
	@XmlElement(required = true)
	protected Certificates certificates;

	/**
	 * Gets the value of the key property.
	 * 
	 * @return possible object is {@link String }
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Sets the value of the key property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 */
	public void setKey(String value) {
		this.key = value;
	}

	/**
	 * Gets the value of the name property.
	 * 
	 * @return possible object is {@link String }
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the value of the name property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 */
	public void setName(String value) {
		this.name = value;
	}

	/**
	 * Gets the value of the issuer property.
	 * 
	 * @return possible object is {@link Issuer }
	 */
	public Issuer getIssuer() {
		return issuer;
	}

	/**
	 * Sets the value of the issuer property.
	 * 
	 * @param value
	 *            allowed object is {@link Issuer }
	 */
	public void setIssuer(Issuer value) {
		this.issuer = value;
	}

	/**
	 * Gets the value of the subjectName property.
	 * 
	 * @return possible object is {@link ExtractionData }
	 */
	public ExtractionData getSubjectName() {
		return subjectName;
	}

	/**
	 * Sets the value of the subjectName property.
	 * 
	 * @param value
	 *            allowed object is {@link ExtractionData }
	 */
	public void setSubjectName(ExtractionData value) {
		this.subjectName = value;
	}

	/**
	 * Gets the value of the egn property.
	 * 
	 * @return possible object is {@link ExtractionData }
	 */
	public ExtractionData getEgn() {
		return egn;
	}

	/**
	 * Sets the value of the egn property.
	 * 
	 * @param value
	 *            allowed object is {@link ExtractionData }
	 */
	public void setEgn(ExtractionData value) {
		this.egn = value;
	}

	/**
	 * Gets the value of the bulstat property.
	 * 
	 * @return possible object is {@link ExtractionData }
	 */
	public ExtractionData getBulstat() {
		return bulstat;
	}

	/**
	 * Sets the value of the bulstat property.
	 * 
	 * @param value
	 *            allowed object is {@link ExtractionData }
	 */
	public void setBulstat(ExtractionData value) {
		this.bulstat = value;
	}

	/**
	 * Gets the value of the email property.
	 * 
	 * @return possible object is {@link ExtractionData }
	 */
	public ExtractionData getEmail() {
		return email;
	}

	/**
	 * Sets the value of the email property.
	 * 
	 * @param value
	 *            allowed object is {@link ExtractionData }
	 */
	public void setEmail(ExtractionData value) {
		this.email = value;
	}

	// Extraction rule for the company name, paired with bulstat.
	public ExtractionData getCompany() {
		return company;
	}

	public void setCompany(ExtractionData company) {
		this.company = company;
	}

	/**
	 * Gets the value of the certificates property.
	 * 
	 * @return possible object is {@link Certificates }
	 */
	public Certificates getCertificates() {
		return certificates;
	}

	/**
	 * Sets the value of the certificates property.
	 * 
	 * @param value
	 *            allowed object is {@link Certificates }
	 */
	public void setCertificates(Certificates value) {
		this.certificates = value;
	}

}
