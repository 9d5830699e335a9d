/*
 * Runs one end-to-end pass from the command line. It parses the SOAP file named by the second
 * argument and makes a self-signed CA. It then issues a certificate for the merchant id in the
 * first argument and checks the chain against the CA. Finally it signs the message through a
 * context built over both certificates and reads the certificate back out of the signed message.
 * Each step prints a line, and any failure escapes main as an exception.
 */
import com.com.com.CertJContext;
import com.com.com.CryptoContext;
import com.com.com.com.com.SecurityTokenReferenceKeyInfo;
import com.com.com.com.com.WsseSigner;
import com.com.com.security.CertificateGenerator;
import com.com.com.security.IdentityKeyPair;
import com.com.com.security.MerchantCertificate;
import com.com.com.security.com.com.ProviderLookup;
import com.rsa.certj.cert.X509Certificate;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ls.DOMImplementationLS;

/**
 * Issues a merchant certificate from a new CA, checks its chain, signs a SOAP message with it and
 * reads the certificate back from the signed message.
 */
public class Example {

    /**
     * Namespace of the SecurityTokenReference element that the signed message is searched for at
     * the end.
     */
    private static final String SECEXT_NS = "http://schemas.xmlsoap.org/ws/2002/04/secext";

    public static void main(String[] args) throws Exception {
        // Both arguments are needed; with fewer, the usage line is printed and nothing is created.
        if (args.length < 2) {
            System.out.println("usage: Example <merchant id> <SOAP file>");
            return;
        }
        File soapFile = new File(args[1]);
        if (!soapFile.isFile()) {
            System.out.println("no such SOAP file: " + args[1]);
            return;
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, getElementsByTagNameNS would not find the secext element in
        // the signed document later.
        factory.setNamespaceAware(true);
        Document message = factory.newDocumentBuilder().parse(soapFile);

        // The CA gets its key pair and request from the same call used for the merchant;
        // self-signing with its own private key makes it the root of the chain.
        IdentityKeyPair caKeys = CertificateGenerator.createCertificateRequest("Example CA");
        MerchantCertificate ca = CertificateGenerator.createSelfSignedCertificate(caKeys.getCertRequest(),
                caKeys.getKeyHolder().getPrivateKey());
        // After this the CA certificate carries its private key, as Fixtures.ca does for the
        // tests.
        ca.exportPkcs12(caKeys.getKeyHolder().getPrivateKey(), null);
        System.out.println("CA certificate: " + ca);

        IdentityKeyPair merchantKeys = CertificateGenerator.createCertificateRequest(args[0]);
        System.out.println("certificate request: " + merchantKeys.getCertRequest().length + " bytes");
        // The merchant's request is signed through the CA object, which now carries the CA's
        // private key.
        MerchantCertificate merchant = CertificateGenerator.issueCertificate(merchantKeys.getCertRequest(), ca);
        merchant.exportPkcs12(merchantKeys.getKeyHolder().getPrivateKey(), null);
        System.out.println("merchant certificate: " + merchant + " issued by " + merchant.getIssuerName2());

        // verifyChain throws IdentityInvalidException for a wrong, null or expired CA (see
        // CryptoContextTest), so reaching the next line means the chain held.
        merchant.verifyChain(ca);
        System.out.println("certificate chain: valid");

        // The lookup has the merchant as primary and the CA as fallback, so either can be found by
        // serial; CryptoContext.create returns a CertJContext for the "Java" device.
        CertJContext context = (CertJContext) CryptoContext.create("Java", new ProviderLookup(merchant, null, ca), merchant);
        System.out.println("crypto context: " + context.getIdentities()[0].getMerchantId());

        // signDocument leaves message unchanged and returns a document with a wsse Security
        // header, a BinarySecurityToken holding the merchant certificate and a signature (see
        // WsseSignerTest).
        Document signed = WsseSigner.signDocument(context, message, merchant);
        System.out.println("signed message: "
                + ((DOMImplementationLS) signed.getImplementation()).createLSSerializer().writeToString(signed));

        SecurityTokenReferenceKeyInfo keyInfo = new SecurityTokenReferenceKeyInfo();
        // Only the first SecurityTokenReference is read; its Reference URI points at the token in
        // the same document.
        keyInfo.loadFromElement((Element) signed.getElementsByTagNameNS(SECEXT_NS, "SecurityTokenReference").item(0));
        X509Certificate token = (X509Certificate) keyInfo.getCertificates(null)[0];
        // The first attribute of the token's subject name is printed as the merchant.
        System.out.println("token reference: merchant " + token.getSubjectName().getAttribute(0).getStringAttribute());
    }
}
