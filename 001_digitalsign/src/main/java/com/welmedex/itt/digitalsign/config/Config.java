/*
 * Loads the CA configuration once from an XML classpath resource through JAXB and hands out the
 * parsed CasConfiguration. getConfig uses double-checked locking on a volatile field, so only the
 * first caller runs init. When loading fails, the field stays null, null is returned, and the next
 * call tries again.
 */
package com.welmedex.itt.digitalsign.config;

import com.welmedex.itt.digitalsign.config.xml.CasConfiguration;

import java.io.InputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

/**
 * XML config holder for CAs data.
 */
public class Config {

	private static final JAXBContext JAXB_CONTEXT = initJAXBContext();

	private static JAXBContext initJAXBContext() {
		try {
			return JAXBContext.newInstance("com.welmedex.itt.digitalsign.config.xml");
		} catch (JAXBException e) {
			// We'll get NPE later, so we can only register the error.
			e.printStackTrace();
			// A null context makes createUnmarshaller throw inside init; that exception is caught
			// there and printed, so getConfig then returns null.
			return null;
		}

	}

	protected static final String CONFIG_FILE = "com/welmedex/itt/digitalsign/config/xml/ca-config.xml";
	private static volatile CasConfiguration config;

	protected static void init() {
		try (InputStream configStream = Config.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
			Unmarshaller unmarshaller = JAXB_CONTEXT.createUnmarshaller();
			config = (CasConfiguration) unmarshaller.unmarshal(configStream);
		} catch (Exception e) {
			System.err.println("can't unmarshal : " + CONFIG_FILE);
			e.printStackTrace();
		}
	}

	public static CasConfiguration getConfig() {
		if (config == null) {
			// The second null check inside the lock stops a thread that waited here from parsing
			// the file again after another thread has loaded it.
			synchronized (CasConfiguration.class) {
				if (config == null) {
					init();
				}

			}
		}
		return config;
	}

}
