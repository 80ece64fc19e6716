package com.welmedex.itt.digitalsign.config.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>
 * Java class for extractionData complex type.
 * <p/>
 * <p/>
 * The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * 
 * <pre>
 * &lt;complexType name="extractionData">
 *   &lt;simpleContent>
 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *       &lt;attribute name="collection" use="required" type="{http://www.w3.org/2001/XMLSchema}NCName" />
 *       &lt;attribute name="regexp" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="prefLen" type="{http://www.w3.org/2001/XMLSchema}int" />
 *     &lt;/extension>
 *   &lt;/simpleContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "extractionData", propOrder = { "value" })
public class ExtractionData {

	@XmlValue
	protected String value;
	// Names an X509CertificateProfile map, matched case-insensitively: issuer, subject, extensions
	// or noncritical. Any other name yields no value.
	@XmlAttribute(name = "collection", required = true)
	protected String collection;
	// Only the first find() match is used. Without a regexp the whole stored value is returned,
	// and a repeated attribute yields null.
	@XmlAttribute(name = "regexp")
	protected String regexp;
	// Must be set whenever regexp is set, because it is unboxed. It must not exceed the trimmed
	// match length.
	@XmlAttribute(name = "prefLen")
	protected Integer prefLen;

	/**
	 * Gets the value of the value property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Sets the value of the value property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Gets the value of the collection property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getCollection() {
		return collection;
	}

	/**
	 * Sets the value of the collection property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setCollection(String value) {
		this.collection = value;
	}

	/**
	 * Gets the value of the regexp property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getRegexp() {
		return regexp;
	}

	/**
	 * Sets the value of the regexp property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setRegexp(String value) {
		this.regexp = value;
	}

	/**
	 * Gets the value of the prefLen property.
	 * 
	 * @return possible object is {@link Integer }
	 * 
	 */
	public Integer getPrefLen() {
		return prefLen;
	}

	/**
	 * Sets the value of the prefLen property.
	 * 
	 * @param value
	 *            allowed object is {@link Integer }
	 * 
	 */
	public void setPrefLen(Integer value) {
		this.prefLen = value;
	}

}
