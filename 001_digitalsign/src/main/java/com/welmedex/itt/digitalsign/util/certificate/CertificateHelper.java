package com.welmedex.itt.digitalsign.util.certificate;

import com.welmedex.itt.digitalsign.config.Config;
import com.welmedex.itt.digitalsign.config.xml.CaData;
import com.welmedex.itt.digitalsign.xml.validation.CRLVerifier;
import com.welmedex.itt.digitalsign.xml.validation.ValidationUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.jce.X509Principal;

import sun.security.util.ObjectIdentifier;
import sun.security.x509.CRLDistributionPointsExtension;
import sun.security.x509.DistributionPoint;
import sun.security.x509.URIName;
import sun.security.x509.X509CertImpl;

/**
 * Helper class for certificates preprocessing
 */
public class CertificateHelper {

    private static final Logger log = Logger.getLogger(CertificateHelper.class.getName());

    public static CaDataAndCertPersonData getDataExtractionData(X509Certificate cert) {

        String key = null;

        X509CertificateProfile data;
        try {
            data = getCertData(cert);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // dumpPrincipal stores a lone value under the bare OID but repeated values under "OID_0",
        // "OID_1" and so on, so an issuer with this attribute repeated gives null here.
        key = data.issuer.get("2.5.4.3");

        if (key == null) {
            return null;
        }

        // caData is filled in only on a match, and the object is returned only then.
        CaDataAndCertPersonData ret = new CaDataAndCertPersonData(data, null);

        key = key.toLowerCase().replaceAll("\\s+", "");
        List<CaData> caData = Config.getConfig().getCaData();

        for (CaData caDatum : caData) {
            List<String> texts = caDatum.getIssuer().getText();

            // issuer names are compared case-insensitively and without whitespace
            for (String s : texts) {
                s = s.toLowerCase().replaceAll("\\s+", "");

                if (s.equals(key)) {
                    ret.caData = caDatum;
                    return ret;
                }
            }
        }

        return null;
    }

    /**
     * Returns null when no CA entry matches. In that case the profile is rebuilt only so it can be
     * logged, and a parse failure leaves it null in the message.
     */
    public static CertUserData getUserData(X509Certificate cert) {

        CaDataAndCertPersonData extractor = getDataExtractionData(cert);

        if (extractor == null) {
            X509CertificateProfile profile = null;
            try {
                profile = getCertData(cert);
            } catch (Exception e) {

            }

            log.severe("Expect NullPointerException. No extractor for " + profile);
            return null;
        }
        return CertificateDataExtractionHelper.parse(extractor);
    }

    public static boolean ocspValidation(X509Certificate issuer, BigInteger serialNumber, String url) {
        return ValidationUtils.ocspValidation(issuer, serialNumber, url);
    }

    /**
     * Returns true when the verifier returns without throwing. Any exception from building the
     * keystore or from the verifier is logged and turned into false.
     */
    public static boolean crlValidation(X509Certificate toCheck) {
        try {
            KeyStore caCerts = getKeystore(toCheck);
            CRLVerifier.verifyCertificateCRLs(toCheck, caCerts);
        } catch (Exception e) {
            log.log(Level.SEVERE, "Error performing CRL validation.", e);
            return false;
        }
        return true;
    }

    public static List<String> getCrlUrls(X509Certificate cert) throws IOException {
        CRLDistributionPointsExtension ext = (CRLDistributionPointsExtension) ((X509CertImpl) cert)
                .getExtension(ObjectIdentifier.of("2.5.29.31"));
        List<String> ret = new ArrayList<>();
        List<DistributionPoint> points = (List<DistributionPoint>) ext.get("points");
        for (DistributionPoint distributionPoint : points) {
            String anUrl = ((URIName) distributionPoint.getFullName().get(0).getName()).getURI()
                    .toString();
            String lowerCaseUrl = anUrl.toLowerCase();
            if (lowerCaseUrl.startsWith("http:") || lowerCaseUrl.startsWith("https:") || lowerCaseUrl.startsWith("ldap:")) {
                ret.add(anUrl);
            }
        }
        return ret;
    }

    /**
     * Builds an empty keystore of the default type, made usable by load(null, null). It adds the
     * matched CA's configured certificates under "cert_0", "cert_1" and so on, in configuration
     * order. Any failure is logged and null is returned.
     */
    private static KeyStore getKeystore(X509Certificate toCheck) {

        try {
            KeyStore ret = KeyStore.getInstance(KeyStore.getDefaultType());
            ret.load(null, null);  // initialize the keystore

            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            CaData data = getDataExtractionData(toCheck).caData;

            List<String> certs = data.getCertificates().getCertificate();
            for (int i = 0; i < certs.size(); i++) {
                InputStream certStream = getValidCert(certs.get(i));
                Certificate certificate = factory.generateCertificate(certStream);
                ret.setCertificateEntry("cert_" + i, certificate);
                certStream.close();
            }

            return ret;
        } catch (Exception e) {
            log.log(Level.SEVERE, "Error getting certificates for " + toCheck.getIssuerDN(), e);
        }
        return null;
    }

    /**
     * Turns PEM text taken from the XML into a stream that CertificateFactory can read. Each line
     * is trimmed, blank lines are dropped, and every kept line ends with one newline. For example,
     * "\n    -----BEGIN CERTIFICATE-----\n    MIIB...\n" becomes "-----BEGIN
     * CERTIFICATE-----\nMIIB...\n".
     */
    private static InputStream getValidCert(String s) throws IOException {
        StringBuilder builder = new StringBuilder();
        LineNumberReader reader = new LineNumberReader(new StringReader(s));
        String line = null;
        while ((line = reader.readLine()) != null) {
            String trimmedLine = line.trim();
            if (trimmedLine.length() == 0) {
                continue;
            }
            builder.append(trimmedLine);
            if (!trimmedLine.endsWith("\n")) {
                builder.append("\n");
            }
        }

        return new ByteArrayInputStream(builder.toString().getBytes());

    }

    /**
     * Re-encoding and parsing through "BC" makes getIssuerDN and getSubjectDN return BouncyCastle
     * X509Principal objects, which the casts below rely on. Critical extension values go into
     * extensions, and non-critical ones into nonCritical.
     */
    private static X509CertificateProfile getCertData(X509Certificate cert)
            throws IOException, NoSuchProviderException, CertificateException {
        X509CertificateProfile ret = new X509CertificateProfile();

        CertificateFactory factory = CertificateFactory.getInstance("X.509", "BC");
        X509Certificate bcCert = (X509Certificate) factory
                .generateCertificate(new ByteArrayInputStream(cert.getEncoded()));

        X509Principal issuer = (X509Principal) bcCert.getIssuerDN();
        dumpPrincipal(issuer, ret.issuer);
        X509Principal subject = (X509Principal) bcCert.getSubjectDN();
        dumpPrincipal(subject, ret.subject);

        Set<String> critical = bcCert.getCriticalExtensionOIDs();
        for (Iterator<String> i = critical.iterator(); i.hasNext(); ) {
            getExtensionValue(bcCert, i.next(), ret.extensions);
        }

        Set<String> nonCritical = bcCert.getNonCriticalExtensionOIDs();
        for (Iterator<String> i = nonCritical.iterator(); i.hasNext(); ) {
            getExtensionValue(bcCert, i.next(), ret.nonCritical);
        }

        return ret;
    }

    /**
     * Walks an ASN.1 tree depth-first and pairs each OID with the primitive visited right after
     * it. An OID is parked under "_LAST_ID_", and every non-null visit removes that key first, so
     * only an immediately following string or integer is stored. For example, SEQUENCE { OID
     * 1.2.3, UTF8String "abc" } gives data["1.2.3"] = "abc". A tagged object, set, sequence or
     * octet string in between consumes the pending OID instead.
     */
    private static void processPrimitive(ASN1Primitive o, String offset, Map<String, String> data)
            throws IOException {
        if (o == null) {
            return;
        }

        String key = data.remove("_LAST_ID_");
        if (o instanceof ASN1ObjectIdentifier) {
            ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) o;
            data.put("_LAST_ID_", oid.getId());

        } else if (o instanceof ASN1TaggedObject) {
            ASN1TaggedObject tagged = (ASN1TaggedObject) o;
            processPrimitive(tagged.getObject(), offset + " ", data);

        } else if (o instanceof ASN1Boolean) {
            // a boolean carries no value to store
        } else if (o instanceof ASN1Set) {
            ASN1Set set = (ASN1Set) o;

            for (Enumeration e = set.getObjects(); e.hasMoreElements(); ) {
                processPrimitive((ASN1Primitive) e.nextElement(), offset + " ", data);
            }

        } else if (o instanceof ASN1String) {
            ASN1String str = (ASN1String) o;

            String decoded = str.getString();

            if (key != null) {
                data.put(key, decoded);
            }

        } else if (o instanceof ASN1OctetString) {
            ASN1OctetString octets = (ASN1OctetString) o;

            // The octets are parsed as nested DER. Content that is not DER gives null, which the
            // top null check ignores without consuming the pending OID.
            ASN1Primitive derObject = toDERObject(octets.getOctets());
            processPrimitive(derObject, offset + " ", data);

        } else if (o instanceof ASN1Sequence) {
            ASN1Sequence seq = (ASN1Sequence) o;
            for (Enumeration e = seq.getObjects(); e.hasMoreElements(); ) {
                processPrimitive((ASN1Primitive) e.nextElement(), offset + " ", data);
            }

        } else if (o instanceof ASN1Integer) {
            ASN1Integer integer = (ASN1Integer) o;
            BigInteger value = integer.getValue();

            if (key != null) {
                data.put(key, value.toString());
            }
        } else {
            System.out.println(">>>>>>> Unknown primitive: " + o.getClass());
        }
    }

    private static void getExtensionValue(X509Certificate cert, String oid, Map<String, String> data)
            throws IOException {
        // getExtensionValue returns the extension value wrapped in a DER OCTET STRING, so the walk
        // starts in the octet-string branch and then parses the inner structure.
        byte[] extensionValue = cert.getExtensionValue(oid);
        if (extensionValue != null) {
            ASN1Primitive derObject = toDERObject(extensionValue);
            processPrimitive(derObject, " ", data);
        }
    }

    /**
     * Reads only the first object from the bytes and maps any parse error to null.
     */
    private static ASN1Primitive toDERObject(byte[] data) throws IOException {
        try {
            ASN1InputStream asnInputStream = new ASN1InputStream(data);
            return asnInputStream.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * For each OID, several values are stored as "OID_0", "OID_1" and so on, and one value is
     * stored under the bare OID. For example, two OU values "A" and "B" become "X_0"="A" and
     * "X_1"="B". CertificateDataExtractionHelper.match falls back to the "_0" key when the bare
     * key is missing.
     */
    private static void dumpPrincipal(X509Principal p, Map<String, String> gotData) {
        for (Object oid : p.getOIDs()) {

            List vals = p.getValues(new ASN1ObjectIdentifier(oid.toString()));
            if (vals.size() > 1) {
                for (int j = 0; j < vals.size(); j++) {
                    gotData.put(oid.toString() + "_" + j, vals.get(j).toString());
                }
            } else if (vals.size() > 0) {
                gotData.put(oid.toString(), vals.get(0).toString());
            }
        }
    }
}
