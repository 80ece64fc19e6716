/*
 * Stand-in CA. Its key and certificate (ca.key, ca.pem, made once with openssl) are resources of
 * stubs/; its certificate is in the CA configuration of 001_digitalsign. It issues the users'
 * certificates, keeps its revocation list, and makes its CRL and OCSP answers from that list.
 */
package stubs;

import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class StandInCa {

	private static final long DAY = 24 * 3600 * 1000L;
	static final long YEAR = 365 * DAY;

	final X509Certificate certificate;
	private final X509CertificateHolder holder;
	private final PrivateKey key;
	private final Map<BigInteger, Date> revoked = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();

	public StandInCa() throws Exception {
		certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(resource("ca.pem"));
		holder = new JcaX509CertificateHolder(certificate);
		String pem = new String(resource("ca.key").readAllBytes(), StandardCharsets.US_ASCII);
		key = KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""))));
	}

	private static InputStream resource(String name) {
		return StandInCa.class.getClassLoader().getResourceAsStream(name);
	}

	/**
	 * A user's key and certificate chain. The certificate names the CA's certificate, its CRL and,
	 * when ocsp, its OCSP responder, all at baseUrl.
	 */
	public PrivateKeyEntry issue(String subject, String baseUrl, boolean ocsp) throws Exception {
		List<AccessDescription> access = new ArrayList<>();
		access.add(new AccessDescription(AccessDescription.id_ad_caIssuers, uri(baseUrl + "/ca.crt")));
		if (ocsp) {
			access.add(new AccessDescription(AccessDescription.id_ad_ocsp, uri(baseUrl + "/ocsp")));
		}
		DistributionPoint crl = new DistributionPoint(new DistributionPointName(new GeneralNames(uri(baseUrl
				+ "/ca.crl"))), null, null);
		return issue(subject, new Date(System.currentTimeMillis() + YEAR), new Extension(
				Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
						access.toArray(new AccessDescription[0])).getEncoded()), new Extension(
				Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] { crl }).getEncoded()));
	}

	/**
	 * A new key and its certificate, valid from yesterday until notAfter, with the CA's certificate as its chain.
	 */
	public PrivateKeyEntry issue(String subject, Date notAfter, Extension... extensions) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(holder.getSubject(), new BigInteger(
				64, random), new Date(System.currentTimeMillis() - DAY), notAfter, new X500Name(subject),
				pair.getPublic());
		for (Extension extension : extensions) {
			builder.addExtension(extension);
		}
		X509Certificate issued = new JcaX509CertificateConverter().getCertificate(builder.build(signer()));
		return new PrivateKeyEntry(pair.getPrivate(), new Certificate[] { issued, certificate });
	}

	public void revoke(BigInteger serialNumber) {
		revoked.put(serialNumber, new Date());
	}

	public byte[] crl() throws Exception {
		X509v2CRLBuilder builder = new X509v2CRLBuilder(holder.getSubject(), new Date());
		builder.setNextUpdate(new Date(System.currentTimeMillis() + DAY));
		revoked.forEach((serial, date) -> builder.addCRLEntry(serial, date, CRLReason.keyCompromise));
		return builder.build(signer()).getEncoded();
	}

	/**
	 * The answer, signed by the CA, to an OCSP request: GOOD or REVOKED per the revocation list
	 * for the CA's certificates, UNKNOWN for others.
	 */
	public byte[] ocsp(byte[] request) throws Exception {
		BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(holder.getSubject()));
		for (Req one : new OCSPReq(request).getRequestList()) {
			Date date = revoked.get(one.getCertID().getSerialNumber());
			CertificateStatus status = date == null ? CertificateStatus.GOOD : new RevokedStatus(date,
					CRLReason.keyCompromise);
			builder.addResponse(one.getCertID(), one.getCertID().matchesIssuer(holder,
					new JcaDigestCalculatorProviderBuilder().build()) ? status : new UnknownStatus());
		}
		return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
				builder.build(signer(), new X509CertificateHolder[] { holder }, new Date())).getEncoded();
	}

	private ContentSigner signer() throws Exception {
		return new JcaContentSignerBuilder("SHA256withRSA").build(key);
	}

	private static GeneralName uri(String url) {
		return new GeneralName(GeneralName.uniformResourceIdentifier, url);
	}
}
