/*
 * Replaces form signing with a round trip to the server, driven by values the page stores on
 * __SIGN_APPLET__. signButtonAction gets a keystore from the user and picks an alias, stores the
 * certificate and chain in fields, and hands them to signButtonPressed. signButtonPressed
 * downloads the document named by documentId from signServletURL, sending the page's cookie. It
 * signs the document as PDF or XML according to mimetype into a temporary file. uploadFile then
 * posts that file back to the same URL with the same documentId header. The page flags appletInit
 * and signCancelled report progress, and errors end in dialogs.
 */
package com.welmedex.itt.digitalsign.applet.lot3;

import com.welmedex.itt.digitalsign.DigitalSignatureException;
import com.welmedex.itt.digitalsign.pdf.CertificatePdfUtil;
import com.welmedex.itt.digitalsign.util.certificate.CertificateHelper;
import com.welmedex.itt.digitalsign.util.certificate.IOUtils;
import com.welmedex.itt.digitalsign.xml.CertificateSignUtils;
import com.welmedex.itt.digitalsign.xml.CertificationChainAndSignatureBase64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.security.auth.login.LoginException;
import javax.swing.JOptionPane;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * This class extends {@link DigisignApplet} by adding support for remote
 * signing of PDF and XML documents downloaded from the server.
 * 
 */
public class RemoteDigisignApplet extends DigisignApplet {

	private static final long serialVersionUID = 8670833198777835333L;

	/**
	 * Both fields are set by signButtonAction just before signButtonPressed is called, and they
	 * keep the values of the most recent run.
	 */
	private CertificationChainAndSignatureBase64 certificationChain;
	private X509Certificate certificate;

	@Override
	protected void signButtonAction() {
		JSObject browserWindow;// bind with the browser

		KeyStore keyStore = null;
		browserWindow = JSObject.getWindow(this);
		browserWindow.eval("__SIGN_APPLET__.appletInit = 1;");
		// signCancelled starts at 1 and is cleared only once a keystore is obtained. The page
		// therefore sees 1 whenever getKeyStoreFromUser returns null or throws.
		browserWindow.eval("__SIGN_APPLET__.signCancelled = 1;");

		try {
			// Step 1: Obtain the user's keystore
			keyStore = getKeyStoreFromUser();

			if (keyStore != null) {
				browserWindow.eval("__SIGN_APPLET__.signCancelled = 0;");
				// Step 2: Choose a certificate from the user's keystore.
				String alias = getCertificateAliasFromKeystore(keyStore);

				// Step 3: Read the chosen certificate and its chain
				System.out.println("get certificate from keystore");
				this.certificate = (X509Certificate) keyStore
						.getCertificate(alias);

				System.out.println("get certification chain");
				this.certificationChain = getCertChain(keyStore, alias);

				// Step 4: Sign the requested document
				System.out.println("going to sign");
				signButtonPressed(this.certificate, browserWindow,
						certificationChain);
			}
		} catch (SecurityException se) {
			se.printStackTrace();
			JOptionPane
					.showMessageDialog(
							this,
							"Файловата система не може да бъде достъпена.\nТози аплет трябва да бъде стартиран с пълни права.\nМоля приемете сертификата, когато Plug-In ви попита.");
		} catch (JSException jse) {
			jse.printStackTrace();
			JOptionPane
					.showMessageDialog(
							this,
							"Unable to access some of the fields of the\nHTML form. Please check the applet parameters.");
		} catch (Exception e) {
			Writer result = new StringWriter();
			PrintWriter printWriter = new PrintWriter(result);
			e.printStackTrace(printWriter);
			JOptionPane.showMessageDialog(this, "Неочаквана грешка: "
					+ result.toString());
		} finally {
			try {
				// Logging out of a keystore whose provider is an AuthProvider ends the token
				// login, whether signing succeeded or failed.
				if ((keyStore != null)
						&& (keyStore.getProvider() instanceof AuthProvider)) {
					((AuthProvider) keyStore.getProvider()).logout();
				}
			} catch (LoginException e) {
				e.printStackTrace();
			}

		}

		// This line sits outside the try, so the loader is hidden after success and after every
		// caught exception.
		browserWindow.eval("__SIGN_APPLET__.hideAjaxLoader();");
	}

	/**
	 * Get the cookie associated with current browser.
	 * 
	 * @param myBrowser
	 *            the current session
	 * @return the cookie string
	 */
	public String getCookie(final JSObject myBrowser) {
		try {
			JSObject myDocument = (JSObject) myBrowser.getMember("document");
			String myCookie = (String) myDocument.getMember("cookie");

			// An empty cookie becomes "?", and so does any failure, including a null cookie whose
			// length call throws. This method therefore never returns null.
			if (myCookie.length() <= 0) {
				return "?";
			} else {
				return myCookie;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "?";
		}
	}

	/**
	 * Get a resource from the server using {@link HttpClient}.
	 * 
	 * @param documentId
	 *            the identifier of the document to be loaded
	 * @param browserWindow
	 *            the current browser instance
	 * @return {@link HttpMethod} with the loaded data
	 * @throws HttpException
	 *             on server error
	 * @throws IOException
	 *             on connection error
	 */
	public HttpMethod execute(String documentId, JSObject browserWindow)
			throws HttpException, IOException {
		String cookie = getCookie(browserWindow);
		String url = (String) browserWindow
				.eval("__SIGN_APPLET__.signServletURL;");
		System.out.println("USING " + url + " " + documentId);

		// A missing URL or documentId stops the request before any connection is opened.
		if ((url == null) || (cookie == null) || (documentId == null)) {
			throw new RuntimeException("Invalid request");
		}

		// connect to the server and fetch the resources
		HttpClient client = new HttpClient();
		GetMethod contentGet = new GetMethod(url);
		// The document id travels as a request header, not in the URL. The browser's cookie is
		// forwarded so the request joins the page's session.
		contentGet.addRequestHeader("documentId", documentId);
		contentGet.addRequestHeader("Cookie", cookie);
		int statusCode = client.executeMethod(contentGet);
		// Any status other than 200 fails with the reason phrase. On success the method is
		// returned unreleased, and signButtonPressed releases it in its finally block.
		if (statusCode != HttpURLConnection.HTTP_OK) {
			throw new RuntimeException(contentGet.getStatusLine()
					.getReasonPhrase());
		}
		return contentGet;
	}

	@Override
	protected void signButtonPressed(
			final X509Certificate certificate,
			final JSObject browserWindow,
			final CertificationChainAndSignatureBase64 certificationChain)
			throws DigitalSignatureException {

		File tempFile = null;
		HttpMethod download = null;
		try {
			// The temp file is created before the page values are read. That way the finally block
			// has a file to remove on every path after creation.
			tempFile = File.createTempFile("signed_" + System.currentTimeMillis(),
					".signed");

			String documentId = (String) browserWindow
					.eval("__SIGN_APPLET__.documentId;");

			if (documentId == null) {
				throw new RuntimeException(
						"No document is requested for signing!");
			}
			String mimetype = (String) browserWindow
					.eval("__SIGN_APPLET__.mimetype;");
			if (mimetype == null) {
				throw new RuntimeException(
						"Document type could not be determined!");
			}

			// "application/pdf" must match exactly, while any type ending "/xml" is treated as
			// XML, for example "text/xml". Any other type downloads and uploads nothing.
			if ("application/pdf".equals(mimetype)) {
				download = execute(documentId, browserWindow);
				InputStream rawResponse = download.getResponseBodyAsStream();
				if (rawResponse != null) {
					FileOutputStream signedOutput = new FileOutputStream(
							tempFile);
					CertificatePdfUtil
							.sign(rawResponse,
									signedOutput,
									certificationChain.privateKeyAndCertChain,
									CertificateHelper
											.getUserData(certificate));

					// The upload happens only if the new PDF verifies against the same
					// certificate. A failed verification skips the upload without an error.
					if (CertificatePdfUtil.verify(
							new FileInputStream(tempFile), certificate)) {
						uploadFile(tempFile.getAbsolutePath(), browserWindow);
					}
				} else {
					throw new RuntimeException(
							"PDF document is not downloaded from the system!");
				}
			} else if (mimetype.endsWith("/xml")) {
				download = execute(documentId, browserWindow);
				InputStream rawResponse = download.getResponseBodyAsStream();
				if (rawResponse != null) {
					String xmlBody = IOUtils.toString(rawResponse, "UTF-8");
					// The body is decoded as UTF-8, and a timestamp is requested from a fixed
					// timestamp service for that body. The timestamp is passed to signXML as the
					// stamp.
					String signedMessage = CertificateSignUtils.signXML(
							xmlBody,
							CertificateSignUtils.timestamp(
									"http://timestamping.edelweb.fr/service/tsp",
									xmlBody),
							certificationChain.privateKeyAndCertChain);
					// The writer is flushed and closed before the upload, so the file on disk
					// holds the whole signed message.
					OutputStreamWriter tempOutput = new OutputStreamWriter(
							new FileOutputStream(tempFile), "UTF-8");
					tempOutput.append(signedMessage);
					tempOutput.flush();
					IOUtils.closeQuietly(tempOutput);
					uploadFile(tempFile.getAbsolutePath(), browserWindow);
				} else {
					throw new RuntimeException(
							"XML document is not downloaded from the system!");
				}
			}
		} catch (Exception e) {
			// Every failure, checked or not, leaves this method as a RuntimeException.
			throw new RuntimeException(e);
		} finally {
			if (download != null) {
				download.releaseConnection();
			}
			// If deleting the temp file fails now, it is scheduled for deletion when the JVM
			// exits.
			if ((tempFile != null) && (!tempFile.delete())) {
				tempFile.deleteOnExit();
			}
		}

	}

	public void uploadFile(String signedFilePath, JSObject browserWindow) {
		HttpClient httpclient = new HttpClient();
		Part[] parts = new Part[1];
		try {

			String filename = (String) browserWindow
					.eval("__SIGN_APPLET__.documentName;");
			// Without a documentName, the name comes from the mime type: "application/pdf" gives
			// "signed.pdf" and "text/xml" gives "signed.xml".
			if ((filename == null) || (filename.trim().isEmpty())) {
				String mimetype = (String) browserWindow
						.eval("__SIGN_APPLET__.mimetype;");
				if (mimetype.endsWith("/pdf")) {
					filename = "signed.pdf";
				} else if (mimetype.endsWith("/xml")) {
					filename = "signed.xml";
				}
			}
			parts[0] = new FilePart(filename, new File(signedFilePath));
			String uploadURL = (String) browserWindow
					.eval("__SIGN_APPLET__.signServletURL;");

			String documentId = (String) browserWindow
					.eval("__SIGN_APPLET__.documentId;");

			// The upload goes to the same servlet URL as the download and carries the same
			// documentId header and cookie. It differs from the download only in method and body.
			EntityEnclosingMethod httppost = new PostMethod(uploadURL);
			HttpMethodParams params = new HttpMethodParams();
			// UTF-8 is used as the charset for the multipart part headers, which include the file
			// name.
			params.setHttpElementCharset("UTF-8");

			httppost.addRequestHeader("Cookie", getCookie(browserWindow));
			httppost.addRequestHeader("documentId", documentId);
			httppost.setRequestEntity(new MultipartRequestEntity(parts, params));

			int statusCode = httpclient.executeMethod(httppost);
			// The connection is released before the status is checked. The status line is still
			// read afterwards for the error message.
			httppost.releaseConnection();
			if (statusCode == HttpURLConnection.HTTP_OK) {
				System.out
						.println("Success uploaded!");
			} else {
				throw new RuntimeException(httppost.getStatusLine()
						.getReasonPhrase());
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
}
