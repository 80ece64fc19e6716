/*
 * Signs a PDF with a detached CMS signature, using PDFBox and Bouncy Castle, and checks such a
 * signature later. sign adds a signature dictionary and lets saveIncremental call the lambda with
 * the bytes to sign. verify rebuilds the CMS over the same byte ranges and tests its first signer
 * against a certificate. Both methods expect the signer's certificate first in the chain.
 */
package com.welmedex.itt.digitalsign.pdf;

import com.welmedex.itt.digitalsign.util.certificate.CertUserData;
import com.welmedex.itt.digitalsign.xml.PrivateKeyAndCertChain;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Signs PDF documents with a detached CMS signature and verifies them.
 */
public class CertificatePdfUtil {

	/**
	 * Writes the PDF, signed by the key, to out and closes it.
	 */
	public static void sign(InputStream pdf, OutputStream out, PrivateKeyAndCertChain privateKeyAndCertChain,
			CertUserData userData) throws IOException {
		// out is a resource here, so it is closed even when signing fails.
		try (PDDocument document = Loader.loadPDF(pdf.readAllBytes()); OutputStream output = out) {
			PDSignature signature = new PDSignature();
			signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
			signature.setName(userData.getName());
			signature.setSignDate(Calendar.getInstance());
			// PDFBox calls this during saveIncremental with the file's bytes outside the reserved
			// Contents gap, and the returned CMS must fit that gap.
			document.addSignature(signature, content -> {
				try {
					X509Certificate certificate = (X509Certificate) privateKeyAndCertChain.certificationChain[0];
					CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
					generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
							new JcaDigestCalculatorProviderBuilder().build()).build(new JcaContentSignerBuilder(
							"SHA256withRSA").build(privateKeyAndCertChain.privateKey), certificate));
					generator.addCertificates(new JcaCertStore(Arrays
							.asList(privateKeyAndCertChain.certificationChain)));
					// false keeps the content out of the CMS, as the detached subfilter requires.
					return generator.generate(new CMSProcessableByteArray(content.readAllBytes()), false)
							.getEncoded();
				} catch (Exception e) {
					// The callback may throw only IOException, so every signing failure is
					// wrapped.
					throw new IOException(e.getMessage(), e);
				}
			});
			// An incremental save appends to the original bytes, so earlier revisions stay
			// unchanged.
			document.saveIncremental(output);
		}
	}

	/**
	 * @return true when the PDF's last signature is intact and was made with the certificate
	 */
	public static boolean verify(InputStream pdf, X509Certificate certificate) {
		try (InputStream input = pdf) {
			byte[] bytes = input.readAllBytes();
			try (PDDocument document = Loader.loadPDF(bytes)) {
				List<PDSignature> signatures = document.getSignatureDictionaries();
				// Only the last signature counts; a PDF with no signature throws here and ends as
				// false.
				PDSignature signature = signatures.get(signatures.size() - 1);
				CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(bytes)),
						signature.getContents(bytes));
				SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
				// match compares the signer's id with the certificate, so another certificate of
				// the same CA fails before any cryptography; verify then checks the digest and the
				// signature with the certificate's key.
				return signer.getSID().match(new JcaX509CertificateHolder(certificate))
						&& signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
