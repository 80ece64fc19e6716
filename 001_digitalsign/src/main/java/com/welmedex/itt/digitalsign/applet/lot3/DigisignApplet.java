/*
 * An applet that starts signing as soon as the browser initialises it and keeps its progress
 * visible on the page. init shows a loader through the page's __SIGN_APPLET__ object, then starts
 * a thread that runs the inherited signButtonAction inside doPrivileged. The overridden
 * signButtonPressed reads form and field ids from __SIGN_APPLET__ and wraps the token field's
 * value as an XML message. It signs that message with the supplied key chain, writes the result
 * into a form field and clicks the submit button. stop hides the loader again, and the two static
 * mains run parts of the flow without a page.
 */
package com.welmedex.itt.digitalsign.applet.lot3;

import com.welmedex.itt.digitalsign.DigitalSignatureException;
import com.welmedex.itt.digitalsign.applet.SmartCardApplet;
import com.welmedex.itt.digitalsign.xml.CertificateSignUtils;
import com.welmedex.itt.digitalsign.xml.CertificationChainAndSignatureBase64;

import java.io.IOException;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.PrivilegedAction;
import java.security.cert.X509Certificate;

import netscape.javascript.JSObject;

/**
 * Used only to trigger the signing flow of the {@link SmartCardApplet}
 * 
 */
@SuppressWarnings("serial")
public class DigisignApplet extends SmartCardApplet {

	// This method will be called by the browser when the applet is stopped
	// or page is exited.
	@Override
	public void stop() {
		// The page loader is hidden before the superclass stop runs, so leaving the page or
		// stopping the applet does not leave the loader on screen.
		hideAjaxLoader();
		super.stop();
	}

	// This method will be called before start
	@Override
	public void init() {
		System.out
				.println("[showAjaxLoader and start signing]");
		// The loader is shown on the thread that calls init. Signing runs on a new thread, so init
		// returns to the browser without waiting for keystore prompts or signing.
		JSObject browser = JSObject.getWindow(this);

		browser.eval("__SIGN_APPLET__.showAjaxLoader();");

		new Thread(new Runnable() {
			@Override
			public void run() {
				sign();
			}
		}).start();
	}

	// Hides the loader shown in the browser page
	private void hideAjaxLoader() {
		System.out
				.println("[hideAjaxLoader]");
		JSObject browser = JSObject.getWindow(this);
		browser.eval("__SIGN_APPLET__.hideAjaxLoader();");
	}

	// this method will execute signButtonAction() method using doPrivileged
	public void sign() {
		// doPrivileged runs signButtonAction with the permissions of this code's own protection
		// domain. Callers further up the stack, such as page script on the new thread, do not
		// narrow them.
		AccessController.doPrivileged(new PrivilegedAction<Void>() {
			@Override
			public Void run() {
				signButtonAction();
				return null;
			}
		});
	}

	@Override
	protected void signButtonPressed(final X509Certificate certificate,
			final JSObject browserWindow,
			final CertificationChainAndSignatureBase64 certificationChain)
			throws DigitalSignatureException {

		String formId = (String) browserWindow
				.eval("__SIGN_APPLET__.formId;");
		String sourceTokenId = (String) browserWindow
				.eval("__SIGN_APPLET__.sourceTokenId;");
		String stampTokenId = (String) browserWindow
				.eval("__SIGN_APPLET__.stampTokenId;");
		String signedTokenId = (String) browserWindow
				.eval("__SIGN_APPLET__.signedTokenId;");
		String submitId = (String) browserWindow
				.eval("__SIGN_APPLET__.submitButtonId;");
		// Sets the page's appletInit flag to 1 once all ids have been read.
		browserWindow.eval("__SIGN_APPLET__.appletInit = 1;");

		System.out.println("Signing form [" + formId + "] field ["
				+ sourceTokenId + "] into [" + signedTokenId + "] submit via ["
				+ submitId + "]...");

		JSObject mainForm = (JSObject) browserWindow
				.eval("document.getElementById('" + formId + "')");

		System.out.println("find token");
		JSObject tokenField = (JSObject) mainForm.getMember(sourceTokenId);
		String token = (String) tokenField.getMember("value");

		String stamped = null;
		// The stamp is optional. With no stampTokenId, stamped stays null and signXML receives
		// null; otherwise the field value is turned into a String by concatenation.
		if (stampTokenId != null) {
			JSObject stampTokenField = (JSObject) mainForm
					.getMember(stampTokenId);
			stamped = "" + stampTokenField.getMember("value");
		}

		System.out.println("create login message");
		String prolog = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

		System.out.println("Signing [" + token + "]...");
		StringBuilder message = new StringBuilder();
		// Example: a null or blank token gives the prolog followed by "<sign/>". The token "<a/>"
		// gives the prolog followed by "<a/>". A token that already begins "<?xml " is kept as it
		// is after trimming.
		if ((token == null) || (token.trim().length() == 0)) {
			message.append(prolog).append("<sign/>");
		} else {
			token = token.trim();
			// The test includes the trailing space, so a prolog already present in the token is
			// not added a second time.
			if (!token.startsWith("<?xml ")) {
				message.append(prolog);
			}
			message.append(token);
		}

		try {
			System.out.println("sign login message");
			String signedMessage = CertificateSignUtils.signXML(
					message.toString(), stamped,
					certificationChain.privateKeyAndCertChain);

			System.out.println("submit the form");
			JSObject messageField = (JSObject) mainForm
					.getMember(signedTokenId);
			// The signed XML goes into the field named by signedTokenId before the click, so the
			// submitted form carries it.
			messageField.setMember("value", signedMessage);
			JSObject submitButton = (JSObject) mainForm.getMember(submitId);
			submitButton.call("click", null);
		} catch (IOException e) {
			// Only the IOException from signing is wrapped here. Errors from the page or the DOM
			// propagate unchanged.
			throw new DigitalSignatureException(e.getMessage(), e);
		}
	}

	/**
	 * For testing purposes.
	 * 
	 * @param args
	 *            passed in
	 * @throws DigitalSignatureException
	 */
	public static void main(final String... args)
			throws DigitalSignatureException {
		// Runs without a browser: it asks the user for a keystore, builds the chain for the alias
		// "StampIT" and prints it.
		DigisignApplet instance = new DigisignApplet();
		KeyStore ks = instance.getKeyStoreFromUser();
		CertificationChainAndSignatureBase64 ret = instance.getCertChain(ks,
				"StampIT");
		System.out.println(ret);
	}

	/**
	 * For testing purposes.
	 * 
	 * @param args
	 *            passed in
	 * @throws DigitalSignatureException
	 */
	public static void main1(String... args) //NOSONAR
			throws DigitalSignatureException {
		// Calls signButtonAction directly, without a thread or doPrivileged.
		DigisignApplet instance = new DigisignApplet();
		instance.signButtonAction();
	}

}
