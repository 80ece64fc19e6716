/*
 * Applet step that checks the identifier in the chosen signing certificate against the identifier
 * the hosting web page publishes for the logged-in user. Only when the two strings are equal is
 * signing handed on to the inherited RemoteDigisignApplet flow; otherwise the user sees a message
 * and nothing is signed.
 */
package com.welmedex.itt.digitalsign.applet.lot3;

import com.welmedex.itt.digitalsign.DigitalSignatureException;
import com.welmedex.itt.digitalsign.util.certificate.CertUserData;
import com.welmedex.itt.digitalsign.util.certificate.CertificateHelper;
import com.welmedex.itt.digitalsign.xml.CertificationChainAndSignatureBase64;

import java.awt.Rectangle;
import java.security.cert.X509Certificate;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import netscape.javascript.JSObject;

/**
 * The main function is to be able to check if the digital certificate corresponds to currently
 * logged user in the Web! This way we will avoid to send digital signature from other person than
 * the logged one.
 * 
 */
public class BackofficeAppletExtension extends RemoteDigisignApplet {
    private static final long serialVersionUID = 5395873322800647856L;

    /**
     * Runs when the sign button is pressed and acts as a gate in front of the superclass's signing
     * logic.
     */
    @Override
    protected void signButtonPressed(X509Certificate certificate, JSObject browserWindow, CertificationChainAndSignatureBase64 certificationChain)
            throws DigitalSignatureException {
        System.out.println("Entering backoffice applet extension for identifier checks!");

        CertUserData userData = CertificateHelper.getUserData(certificate);
        // Evaluates JavaScript in the browser window, so the page must define the __SIGN_APPLET__
        // object with an identifier property before signing starts.
        String loggedUserEgn = (String) browserWindow.eval("__SIGN_APPLET__.identifier;");
        String signatureEgn = userData.getEgn();

        System.out.println("Identifier from the digital signature: " + signatureEgn);
        System.out.println("Identifier of the currently logged user: " + loggedUserEgn);

        // Comparison is exact and case-sensitive; a certificate without an identifier yields null
        // here and is treated as a mismatch.
        if (!loggedUserEgn.equals(signatureEgn)) {
            // show a msg to the user and return
            JOptionPane
                    .showMessageDialog(
                            new JFrame() {
                                @Override
                                public boolean isShowing() {
                                    return true;
                                }

                                @Override
                                public Rectangle getBounds() {
                                    return new Rectangle(500, 400, 0, 0);
                                }
                            },
                            "Данните от електронния подпис не съвпадат с данните на профилът Ви. Документът/ Заявлението не може да бъде подписан/о с подпис, на който не сте титуляр. ");
            System.out.println("Identifies do not match! Operation won't continue!");
            // Returning without calling super skips signing entirely, and the caller receives no
            // signature.
            return;
        }

        System.out.println("Identifier from the digital signature (" + signatureEgn + ")"
                + " matches the identifier from the user profile (" + loggedUserEgn + ")");
        // Only reached after the identifiers match.
        super.signButtonPressed(certificate, browserWindow, certificationChain);
    }

}
