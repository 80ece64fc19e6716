/*
 * Stand-in servers, on 127.0.0.1, for what the applets talk to: the web application's sign
 * servlet, a TSA (RFC 3161) and the stand-in CA (its certificate, its CRL and its OCSP responder).
 * At start it also puts the user's key and certificate chain on the stand-in smart card.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

public class StandInServers {

	/** The card holder: EGN in serialNumber, e-mail, company name and BULSTAT. */
	public static final String USER = "CN=Ivan Petrov Ivanov,SERIALNUMBER=PNOBG-7501010010,E=ivan@example.com,"
			+ "O=Example Ltd,2.5.4.97=NTRBG-123456789";

	private interface Answer {
		byte[] answer(HttpExchange exchange) throws Exception;
	}

	/**
	 * Arguments: the port, the sign servlet's folder, the card's PKCS#11 library and its PIN.
	 */
	public static void main(String[] args) throws Exception {
		File folder = new File(args[1]);
		String baseUrl = "http://127.0.0.1:" + args[0];
		StandInCa ca = new StandInCa();
		putOnCard(args[2], args[3], ca.issue(USER, baseUrl, true));
		// certificates for the library's status checks: one takes the CRL path, one is revoked
		save(ca.issue(USER, baseUrl, false), new File(folder, "no-ocsp.p12"));
		PrivateKeyEntry revoked = ca.issue(USER, baseUrl, true);
		ca.revoke(((X509Certificate) revoked.getCertificate()).getSerialNumber());
		save(revoked, new File(folder, "revoked.p12"));
		start(Integer.parseInt(args[0]), folder, ca);
		System.out.println("Stand-in servers at " + baseUrl + ", sign servlet folder " + folder);
	}

	/**
	 * Puts the key and its certificate chain on the card, a PKCS#11 token, labelled StampIT.
	 */
	public static void putOnCard(String library, String pin, PrivateKeyEntry entry) throws Exception {
		KeyStore card = KeyStore.getInstance("PKCS11",
				Security.getProvider("SunPKCS11").configure("--name=card\nlibrary=" + library));
		card.load(null, pin.toCharArray());
		card.setEntry("StampIT", entry, null);
		((AuthProvider) card.getProvider()).logout();
	}

	private static void save(PrivateKeyEntry entry, File file) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry("user", entry.getPrivateKey(), "changeit".toCharArray(), entry.getCertificateChain());
		try (OutputStream output = new FileOutputStream(file)) {
			store.store(output, "changeit".toCharArray());
		}
	}

	/**
	 * Starts the servers on the port (0 for any free one); the sign servlet reads and stores the
	 * documents of the folder.
	 */
	public static HttpServer start(int port, File folder, StandInCa ca) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/sign", exchange -> answer(exchange, "application/octet-stream", e -> sign(e, folder)));
		TimeStampResponseGenerator tsa = tsa(ca);
		server.createContext("/service/tsp", exchange -> answer(exchange, "application/timestamp-reply", e -> tsa
				.generate(new TimeStampRequest(e.getRequestBody()), new BigInteger(64, new SecureRandom()), new Date())
				.getEncoded()));
		server.createContext("/ca.crt", exchange -> answer(exchange, "application/pkix-cert",
				e -> ca.certificate.getEncoded()));
		server.createContext("/ca.crl", exchange -> answer(exchange, "application/pkix-crl", e -> ca.crl()));
		server.createContext("/ocsp", exchange -> answer(exchange, "application/ocsp-response",
				e -> ca.ocsp(e.getRequestBody().readAllBytes())));
		server.start();
		return server;
	}

	private static TimeStampResponseGenerator tsa(StandInCa ca) throws Exception {
		PrivateKeyEntry tsa = ca.issue("CN=Stand-in TSA", new Date(System.currentTimeMillis() + StandInCa.YEAR),
				new Extension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(
				KeyPurposeId.id_kp_timeStamping).getEncoded()));
		TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build(
				"SHA256withRSA", tsa.getPrivateKey(), (X509Certificate) tsa.getCertificate()),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
				new ASN1ObjectIdentifier("0.4.0.2023.1.1"));
		tokens.addCertificates(new JcaCertStore(Arrays.asList(tsa.getCertificateChain())));
		return new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
	}

	/**
	 * The sign servlet: GET gives the document named by the documentId header, a multipart POST
	 * stores its file as signed-[documentId]-[part name].
	 */
	private static byte[] sign(HttpExchange exchange, File folder) throws IOException {
		String documentId = new File(exchange.getRequestHeaders().getFirst("documentId")).getName();
		if ("GET".equals(exchange.getRequestMethod())) {
			return Files.readAllBytes(new File(folder, documentId).toPath());
		}
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String boundary = "\r\n--" + exchange.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=", "");
		Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(body);
		name.find();
		int start = body.indexOf("\r\n\r\n") + 4;
		File signed = new File(folder, "signed-" + documentId + "-" + new File(name.group(1)).getName());
		Files.write(signed.toPath(), body.substring(start, body.indexOf(boundary, start))
				.getBytes(StandardCharsets.ISO_8859_1));
		System.out.println("Stored " + signed);
		return new byte[0];
	}

	private static void answer(HttpExchange exchange, String contentType, Answer answer) throws IOException {
		byte[] body;
		try {
			body = answer.answer(exchange);
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		} catch (Exception e) {
			System.out.println(exchange.getRequestURI() + ": " + e);
			body = new byte[0];
			exchange.sendResponseHeaders(e instanceof NoSuchFileException ? 404 : 500, -1);
		}
		try (OutputStream output = exchange.getResponseBody()) {
			output.write(body);
		}
	}
}
