package com.welmedex.itt.digitalsign.config.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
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
 *         &lt;element ref="{}text" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;attribute name="oid" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "text" })
@XmlRootElement(name = "issuer")
public class Issuer {

	// Accepted issuer names. They are compared after lowercasing and removing all whitespace, so
	// "Some CA" equals "SOME  ca".
	@XmlElement(required = true)
	protected List<String> text;
	@XmlAttribute(name = "oid")
	protected String oid;

	/**
	 * Gets the value of the text property.
	 * 
	 * @return the live list of {@link String } values
	 */
	public List<String> getText() {
		// Created lazily so callers never get null. The live list is returned.
		if (text == null) {
			text = new ArrayList<String>();
		}

		return text;
	}

	/**
	 * Gets the value of the oid property.
	 * 
	 * @return possible object is {@link String }
	 */
	public String getOid() {
		return oid;
	}

	/**
	 * Sets the value of the oid property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 */
	public void setOid(String value) {
		this.oid = value;
	}

}
