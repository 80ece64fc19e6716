package com.welmedex.itt.digitalsign.config.xml;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java element interface generated in the
 * com.welmedex.itt.digitalsign.config.xml package.
 * <p/>
 * An ObjectFactory allows you to programatically construct new instances of the Java representation for XML content. The Java
 * representation of XML content can consist of schema derived interfaces and classes representing the binding of schema type definitions,
 * element declarations and model groups. Factory methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package:
	 * com.welmedex.itt.digitalsign.config.xml
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link ExtractionData }
	 * 
	 */
	public ExtractionData createExtractionData() {
		// Config creates its JAXBContext from the package name, and JAXB discovers the bound
		// classes through this @XmlRegistry.
		return new ExtractionData();
	}

	/**
	 * Create an instance of {@link Certificates }
	 * 
	 */
	public Certificates createCertificates() {
		return new Certificates();
	}

	/**
	 * Create an instance of {@link Issuer }
	 * 
	 */
	public Issuer createIssuer() {
		return new Issuer();
	}

	/**
	 * Create an instance of {@link CaData }
	 * 
	 */
	public CaData createCaData() {
		return new CaData();
	}

	/**
	 * Create an instance of {@link CasConfiguration }
	 * 
	 */
	public CasConfiguration createCasConfiguration() {
		// A new bound class needs its own factory method here to be known to that context.
		return new CasConfiguration();
	}

}
