package com.welmedex.itt.digitalsign.applet;

import com.welmedex.itt.digitalsign.DigitalSignatureException;
import com.welmedex.itt.digitalsign.xml.CertificationChainAndSignatureBase64;
import com.welmedex.itt.digitalsign.xml.PrivateKeyAndCertChain;

import java.applet.Applet;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import netscape.javascript.JSObject;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Base of the signing applets: takes the signing key and its certificate chain from the user's
 * smart card and hands them to {@link #signButtonPressed}.
 */
@SuppressWarnings("serial")
public abstract class SmartCardApplet extends Applet {

	static {
		// CertificateHelper reads certificates with the "BC" provider
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Signs with the key of the card that the user opens; a failure is shown to the user.
	 */
	protected void signButtonAction() {
		JSObject browserWindow = JSObject.getWindow(this);
		try {
			KeyStore keyStore = getKeyStoreFromUser();
			if (keyStore != null) {
				String alias = getCertificateAliasFromKeystore(keyStore);
				X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
				signButtonPressed(certificate, browserWindow, getCertChain(keyStore, alias));
			}
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "Документът не е подписан: " + e.getMessage());
		}
	}

	protected abstract void signButtonPressed(X509Certificate certificate, JSObject browserWindow,
			CertificationChainAndSignatureBase64 certificationChain) throws DigitalSignatureException;

	/**
	 * Asks the user for the smart card's PKCS#11 library and PIN and opens the card.
	 * 
	 * @return the card's keystore, null when the user cancels
	 */
	public KeyStore getKeyStoreFromUser() throws DigitalSignatureException {
		JTextField library = new JTextField(30);
		JPasswordField pin = new JPasswordField();
		Object[] fields = { "PKCS#11 библиотека на картата:", library, "PIN:", pin };
		if (JOptionPane.showConfirmDialog(this, fields, "Смарт карта", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
			return null;
		}
		try {
			Provider provider = Security.getProvider("SunPKCS11").configure(
					"--name=SmartCard\nlibrary=" + library.getText().trim());
			Security.addProvider(provider);
			KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
			keyStore.load(null, pin.getPassword());
			return keyStore;
		} catch (Exception e) {
			throw new DigitalSignatureException("Смарт картата не може да бъде отворена: " + e.getMessage(), e);
		}
	}

	/**
	 * @return the alias of the only key on the card, or of the one the user picks
	 */
	public String getCertificateAliasFromKeystore(KeyStore keyStore) throws KeyStoreException {
		List<String> aliases = new ArrayList<>();
		for (String alias : Collections.list(keyStore.aliases())) {
			if (keyStore.isKeyEntry(alias)) {
				aliases.add(alias);
			}
		}
		if (aliases.isEmpty()) {
			throw new KeyStoreException("No key on the card");
		}
		if (aliases.size() == 1) {
			return aliases.get(0);
		}
		return (String) JOptionPane.showInputDialog(this, "Сертификат:", "Смарт карта",
				JOptionPane.QUESTION_MESSAGE, null, aliases.toArray(), aliases.get(0));
	}

	/**
	 * @return the key of the alias and its certificate chain, the chain also in base64
	 */
	public CertificationChainAndSignatureBase64 getCertChain(KeyStore keyStore, String alias)
			throws DigitalSignatureException {
		try {
			Certificate[] chain = keyStore.getCertificateChain(alias);
			if (chain == null) {
				throw new KeyStoreException("No key " + alias + " on the card");
			}
			CertificationChainAndSignatureBase64 ret = new CertificationChainAndSignatureBase64();
			ret.privateKeyAndCertChain = new PrivateKeyAndCertChain();
			ret.privateKeyAndCertChain.privateKey = (PrivateKey) keyStore.getKey(alias, null);
			ret.privateKeyAndCertChain.certificationChain = chain;
			ret.certificationChain = Base64.getEncoder().encodeToString(
					CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain))
							.getEncoded("PkiPath"));
			return ret;
		} catch (GeneralSecurityException e) {
			throw new DigitalSignatureException(e.getMessage(), e);
		}
	}
}
