/*
 * Tests the signing applets end to end against LibraryTest's local servers. Each test loads
 * page.js as the JSObject window and sets the __SIGN_APPLET__ fields and the form. It then calls
 * an applet's signButtonPressed with the user's certificate and key chain. Finally it checks the
 * signed XML left in the form, or the file that the /sign endpoint stored under target.
 * answerDialog plays the user for Swing dialogs, so it must be started before the call that opens
 * one.
 */
package com.welmedex.itt.digitalsign.applet.lot3;

import static com.welmedex.itt.digitalsign.LibraryTest.cert;
import static com.welmedex.itt.digitalsign.LibraryTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welmedex.itt.digitalsign.DigitalSignatureException;
import com.welmedex.itt.digitalsign.LibraryTest;
import com.welmedex.itt.digitalsign.pdf.CertificatePdfUtil;
import com.welmedex.itt.digitalsign.xml.CertificationChainAndSignatureBase64;
import com.welmedex.itt.digitalsign.xml.validation.SignedXMLValidationUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StandInServers;

/**
 * The applets on the stand-in page (stubs/page.js), with the stand-in servers, under Xvfb.
 */
public class AppletTest {

	/**
	 * The PKCS#11 library of SoftHSM. mainReadsTheStampITChainFromTheCard passes it both to
	 * putOnCard and as the first text typed into the applet's dialog.
	 */
	private static final String LIBRARY = "/usr/lib/softhsm/libsofthsm2.so";

	@BeforeClass
	public static void startStandIns() throws Exception {
		// The servers must be running before any test, because every page points signServletURL at
		// LibraryTest.baseUrl.
		LibraryTest.startStandIns();
		for (String document : new String[] { "application.pdf", "application.xml" }) {
			// The paths are relative to the working directory, so the tests must run from the
			// module folder. The copies go to target, the same folder where upload() looks for the
			// stored results. REPLACE_EXISTING lets a second run overwrite the copies of an
			// earlier one.
			Files.copy(Paths.get("../stubs/documents", document), Paths.get("target", document),
					StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@AfterClass
	public static void stopStandIns() {
		LibraryTest.stopStandIns();
	}

	/**
	 * signButtonPressed takes this as its third argument. Only privateKeyAndCertChain is filled,
	 * with the user's key and chain from LibraryTest.
	 */
	private static CertificationChainAndSignatureBase64 chain() {
		CertificationChainAndSignatureBase64 chain = new CertificationChainAndSignatureBase64();
		chain.privateKeyAndCertChain = LibraryTest.keyAndChain(user);
		return chain;
	}

	/** Opens the page for the document; its submit button counts its clicks. */
	private static JSObject page(String documentId, String mimetype) throws Exception {
		// Reloading page.js on every call gives each test a fresh window, because JSObject.load
		// replaces the single window that getWindow returns.
		JSObject.load(new String(Files.readAllBytes(Paths.get("../stubs/page.js")), StandardCharsets.UTF_8));
		JSObject window = JSObject.getWindow(null);
		// documentId and mimetype are spliced between single quotes unescaped, so they must not
		// contain a quote. Replacing form.submit.click with a counter means a submission only
		// increments submitted, and nothing is sent anywhere.
		window.eval("__SIGN_APPLET__.signServletURL = '" + LibraryTest.baseUrl + "/sign';"
				+ "__SIGN_APPLET__.documentId = '" + documentId + "'; __SIGN_APPLET__.mimetype = '" + mimetype + "';"
				+ "submitted = 0; form.submit.click = function () { submitted++; };");
		// Deleting the earlier result makes the exists checks in the tests reflect only this call.
		Files.deleteIfExists(upload(documentId));
		return window;
	}

	private static Path upload(String documentId) {
		// The extension is everything after the last dot. For "application.pdf" this gives
		// target/signed-application.pdf-signed.pdf, which is the servlet's
		// signed-[documentId]-[part name] with part name signed.pdf.
		return Paths.get("target", "signed-" + documentId + "-signed." + documentId.replaceAll(".*\\.", ""));
	}

	/** As the user: waits for a dialog, types the texts into its fields and presses its first button. */
	private static void answerDialog(String... texts) {
		// The thread polls every 100 ms until a JDialog is showing, answers only that first dialog
		// and then ends. If no dialog ever shows, it keeps polling. Its exceptions are only
		// printed, so a failed answer shows up as a failing assertion or a blocked test, not as an
		// error from here.
		new Thread(() -> {
			try {
				while (true) {
					for (Window window : Window.getWindows()) {
						if (window instanceof JDialog && window.isShowing()) {
							// Swing components are changed on the event dispatch thread.
							// invokeAndWait keeps this thread alive until the button has been
							// pressed.
							SwingUtilities.invokeAndWait(() -> press(window, Arrays.asList(texts).iterator()));
							return;
						}
					}
					Thread.sleep(100);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
	}

	private static void press(Container container, Iterator<String> texts) {
		// The list grows while it is walked. Each container's children are inserted right after
		// it, which gives a depth-first walk in component order. Text fields take the texts in
		// that order. With more fields than texts, next() throws and the button is never pressed.
		// The first button met is clicked, and nothing after it is visited.
		List<Component> components = new ArrayList<>(Arrays.asList(container.getComponents()));
		for (int i = 0; i < components.size(); i++) {
			Component component = components.get(i);
			if (component instanceof JTextField) {
				((JTextField) component).setText(texts.next());
			} else if (component instanceof JButton) {
				((JButton) component).doClick();
				return;
			} else if (component instanceof Container) {
				components.addAll(i + 1, Arrays.asList(((Container) component).getComponents()));
			}
		}
	}

	@Test
	public void formTokenIsSignedAndSubmitted() throws Exception {
		// With an empty documentId, DigisignApplet signs the form's token field itself. The test
		// expects that text inside the signature, and a <sign> element when the token is empty.
		JSObject window = page("", "");
		window.eval("form.token.value = '<doc>1</doc>'");
		new DigisignApplet().signButtonPressed(cert(user), window, chain());
		String signed = (String) window.eval("form.signed.value");
		assertTrue(signed, signed.contains("<doc>1<") && signed.contains("Id=\"SignedAfter\""));
		assertTrue(SignedXMLValidationUtil.validate(signed, cert(user).getPublicKey()));

		window.eval("form.token.value = ''");
		new DigisignApplet().signButtonPressed(cert(user), window, chain());
		signed = (String) window.eval("form.signed.value");
		assertTrue(signed, signed.contains("<sign>"));
		assertTrue(SignedXMLValidationUtil.validate(signed, cert(user).getPublicKey()));
		// Rhino gives JavaScript numbers as Double, so the two submissions compare with 2.0.
		assertEquals(2.0, window.eval("submitted"));
	}

	@Test
	public void pdfIsSignedAndUploaded() throws Exception {
		new RemoteDigisignApplet().signButtonPressed(cert(user), page("application.pdf", "application/pdf"), chain());
		assertTrue(CertificatePdfUtil.verify(new FileInputStream(upload("application.pdf").toFile()), cert(user)));

		JSObject window = page("application.pdf", "application/pdf");
		// The server has no /missing context, so the upload gets an error status. The
		// AssertionError thrown below is an Error, not a RuntimeException, so the catch does not
		// swallow it.
		window.eval("__SIGN_APPLET__.signServletURL = '" + LibraryTest.baseUrl + "/missing';");
		try {
			new RemoteDigisignApplet().uploadFile("../stubs/documents/application.pdf", window);
			throw new AssertionError("a refused upload was taken for success");
		} catch (RuntimeException e) {
			// the failure reaches the caller
		}
	}

	@Test
	public void xmlIsSignedWithATimeStampAndUploaded() throws Exception {
		// the TSA address that the applet names is reached through the stand-in
		System.setProperty("http.proxyHost", "127.0.0.1");
		// Every plain HTTP connection in this JVM now goes through the local server, which answers
		// by path, including /service/tsp for the time stamp. These properties are never cleared,
		// so later tests in the same JVM also connect through it.
		System.setProperty("http.proxyPort", "" + LibraryTest.server.getAddress().getPort());
		new RemoteDigisignApplet().signButtonPressed(cert(user), page("application.xml", "text/xml"), chain());
		String signed = new String(Files.readAllBytes(upload("application.xml")), StandardCharsets.UTF_8);
		// (?s) lets .* span line breaks. The applicant element from the uploaded document must
		// come before the SignedAfter object.
		assertTrue(signed, signed.matches("(?s).*<applicant>Ivan Petrov Ivanov</applicant>.*<Object Id=\"SignedAfter\">MI.*"));
		assertTrue(SignedXMLValidationUtil.validate(signed, cert(user).getPublicKey()));
	}

	@Test
	public void backofficeSignsOnlyWithTheLoggedUsersCard() throws Exception {
		JSObject window = page("application.pdf", "application/pdf");
		// With an identifier other than the card holder's, the applet must upload nothing.
		// answerDialog() with no texts presses the first button of whatever dialog shows, typing
		// nothing.
		window.eval("__SIGN_APPLET__.identifier = '1111111111'");
		answerDialog();
		new BackofficeAppletExtension().signButtonPressed(cert(user), window, chain());
		assertFalse(upload("application.pdf").toFile().exists());

		// The answering thread has already ended after the first dialog, so this call must
		// complete without a dialog for the test to go on.
		window.eval("__SIGN_APPLET__.identifier = '7501010010'");
		new BackofficeAppletExtension().signButtonPressed(cert(user), window, chain());
		assertTrue(CertificatePdfUtil.verify(new FileInputStream(upload("application.pdf").toFile()), cert(user)));
	}

	@Test
	public void mainReadsTheStampITChainFromTheCard() throws Exception {
		// SOFTHSM2_CONF must name a writable file. Overwriting it points SoftHSM at a new empty
		// token folder, so each run starts from one token with the known PINs.
		File tokens = Files.createTempDirectory("tokens").toFile();
		Files.write(Paths.get(System.getenv("SOFTHSM2_CONF")), ("directories.tokendir = " + tokens + "\n").getBytes());
		assertEquals(0, new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "test", "--pin",
				"1234", "--so-pin", "12345678").inheritIO().start().waitFor());
		// The user's key and chain go on the card under the alias StampIT, which getCertChain
		// looks up below.
		StandInServers.putOnCard(LIBRARY, "1234", user);

		DigisignApplet applet = new DigisignApplet();
		// The dialog's text fields are filled in order: library path, then PIN.
		answerDialog(LIBRARY, "1234");
		KeyStore card = applet.getKeyStoreFromUser();
		Certificate[] chain = applet.getCertChain(card, "StampIT").privateKeyAndCertChain.certificationChain;
		assertEquals(Arrays.asList(user.getCertificateChain()), Arrays.asList(chain));
		((AuthProvider) card.getProvider()).logout();

		// The provider was logged out above, so this attempt has to present the PIN again, and
		// 0000 must be refused with DigitalSignatureException.
		answerDialog(LIBRARY, "0000");
		try {
			applet.getKeyStoreFromUser();
			throw new AssertionError("a wrong PIN opened the card");
		} catch (DigitalSignatureException e) {
			// refused
		}
	}
}
