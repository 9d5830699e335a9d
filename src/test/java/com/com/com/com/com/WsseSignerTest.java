/*
 * Tests WsseSigner.signDocument and SecurityTokenReferenceKeyInfo by signing small SOAP envelopes
 * with Fixtures.MERCHANT. Most signed messages are serialized and parsed again before checking, so
 * assertions run on what a receiver would read. The signature is checked independently with the
 * JDK XML signature API against the merchant's public key. The key info is checked by loading it
 * back, and by breaking the token or reference in turn and matching the fault each break raises.
 */
package com.com.com.com.com;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.com.com.CertJContext;
import com.com.com.CryptoContext;
import com.com.com.Fixtures;
import com.com.com.cybersource.SecurityDataException;
import com.com.com.security.MerchantCertificate;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.xml.XMLException;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ls.DOMImplementationLS;
import org.xml.sax.InputSource;

class WsseSignerTest {

    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String SECEXT_NS = "http://schemas.xmlsoap.org/ws/2002/04/secext";
    private static final String DSIG_NS = "http://www.w3.org/2000/09/xmldsig#";
    /**
     * The soap prefix here resolves only once the text is wrapped by envelope.
     */
    private static final String BODY = "<soap:Body><pay xmlns='urn:pay'><amount>25.00</amount></pay></soap:Body>";

    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is what lets the getElementsByTagNameNS lookups below find elements.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    static String serialize(Document document) {
        return ((DOMImplementationLS) document.getImplementation()).createLSSerializer().writeToString(document);
    }

    private static String envelope(String content) {
        // Declares the soap prefix on the envelope so content can use soap:Header and soap:Body.
        return "<soap:Envelope xmlns:soap='" + SOAP_NS + "'>" + content + "</soap:Envelope>";
    }

    private static Element first(Document document, String namespace, String name) {
        // Returns null when no such element exists.
        return (Element) document.getElementsByTagNameNS(namespace, name).item(0);
    }

    /** A signed message, serialized and parsed again. */
    static Document signedMessage(String content) throws Exception {
        CertJContext context = (CertJContext) CryptoContext.create("Java");
        // Reparsing keeps only what serializes, so Id attributes are no longer registered as IDs,
        // which assertSignatureVerifies handles.
        return parse(serialize(WsseSigner.signDocument(context, parse(envelope(content)), Fixtures.MERCHANT)));
    }

    private static void assertSignatureVerifies(Document signed) throws Exception {
        // The public key comes from the JDK's own parsing of the merchant's DER, independent of
        // certj.
        PublicKey publicKey = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Fixtures.MERCHANT.getCertificate())).getPublicKey();
        // After reparsing, Body's Id is a plain attribute; marking it as an ID lets the
        // signature's same-document reference find the Body.
        first(signed, SOAP_NS, "Body").setIdAttribute("Id", true);
        DOMValidateContext validation = new DOMValidateContext(publicKey, first(signed, DSIG_NS, "Signature"));
        // Secure validation is off so its algorithm and key-size limits do not reject the small
        // test keys.
        validation.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(validation).validate(validation));
    }

    @Test
    void signedMessageCarriesTheTokenAndAVerifyingSignature() throws Exception {
        Document original = parse(envelope(BODY));
        String before = serialize(original);
        CertJContext context = (CertJContext) CryptoContext.create("Java");
        Document signed = parse(serialize(WsseSigner.signDocument(context, original, Fixtures.MERCHANT)));
        // Signing must not change the document passed in.
        assertEquals(before, serialize(original));

        Element header = first(signed, SOAP_NS, "Header");
        // The signer creates the Header here, and Security is its first child.
        Element security = (Element) header.getFirstChild();
        assertEquals(SECEXT_NS + " Security", security.getNamespaceURI() + " " + security.getLocalName());
        Element token = first(signed, SECEXT_NS, "BinarySecurityToken");
        assertEquals("X509Token", token.getAttribute("Id"));
        // The MIME decoder skips line breaks in the token text, which must decode to the
        // certificate's DER.
        assertArrayEquals(Fixtures.MERCHANT.getCertificate(), Base64.getMimeDecoder().decode(token.getTextContent()));
        assertEquals("MsgBody", first(signed, SOAP_NS, "Body").getAttribute("Id"));
        Element reference = first(signed, SECEXT_NS, "Reference");
        // The key info points at the token by its Id.
        assertEquals("#X509Token", reference.getAttribute("URI"));
        // Reference's parent is SecurityTokenReference, whose parent is the signature's KeyInfo.
        assertEquals("KeyInfo", reference.getParentNode().getParentNode().getLocalName());
        assertSignatureVerifies(signed);
    }

    @Test
    void existingHeaderReceivesTheSecurityElement() throws Exception {
        Document signed = signedMessage("<soap:Header><session xmlns='urn:s'>7</session></soap:Header>" + BODY);
        // An existing Header is reused, not duplicated, and Security is appended after its
        // children.
        assertEquals(1, signed.getElementsByTagNameNS(SOAP_NS, "Header").getLength());
        Element header = first(signed, SOAP_NS, "Header");
        assertEquals("session", header.getFirstChild().getLocalName());
        assertEquals("Security", header.getLastChild().getLocalName());
        assertSignatureVerifies(signed);
    }

    @Test
    void messagesWithoutEnvelopeBodyOrKeyFail() throws Exception {
        CertJContext context = (CertJContext) CryptoContext.create("Java");
        assertThrows(SecurityDataException.class,
                () -> WsseSigner.signDocument(context, parse("<Envelope>" + BODY.replace("soap:", "") + "</Envelope>"), Fixtures.MERCHANT));
        assertThrows(SecurityDataException.class,
                () -> WsseSigner.signDocument(context, parse(envelope("<soap:Header/>")), Fixtures.MERCHANT));
        // Built from certificate bytes alone, so there is no private key to sign with.
        MerchantCertificate keyless = new MerchantCertificate("merchant42", Fixtures.MERCHANT.getCertificate());
        assertThrows(SecurityDataException.class, () -> WsseSigner.signDocument(context, parse(envelope(BODY)), keyless));
    }

    @Test
    void tokenReferenceGivesTheMerchantCertificateAndKey() throws Exception {
        Document signed = signedMessage(BODY);
        SecurityTokenReferenceKeyInfo keyInfo = new SecurityTokenReferenceKeyInfo();
        keyInfo.loadFromElement(first(signed, SECEXT_NS, "SecurityTokenReference"));
        assertTrue(keyInfo.hasCertificate());
        X509Certificate certificate = (X509Certificate) keyInfo.getCertificates(null)[0];
        // getDERLen sizes the buffer that getDEREncoding fills from offset 0.
        byte[] der = new byte[certificate.getDERLen(0)];
        certificate.getDEREncoding(der, 0, 0);
        assertArrayEquals(Fixtures.MERCHANT.getCertificate(), der);
        assertArrayEquals(Fixtures.MERCHANT.getPublicKey(), keyInfo.getKey().toJavaKey().getEncoded());
        // Reading the DER again gives the merchant id Fixtures issued it for.
        assertEquals("merchant42", new MerchantCertificate(der, null).getMerchantId());
    }

    private static XMLException loadFails(Document signed) {
        // Each broken message must make parseKeyInfo throw an XMLException, which the callers then
        // inspect.
        return assertThrows(XMLException.class,
                () -> new SecurityTokenReferenceKeyInfo().parseKeyInfo(first(signed, SECEXT_NS, "SecurityTokenReference"), null));
    }

    @Test
    void unusableTokenReferencesFailWithTheirFaultCodes() throws Exception {
        Document noReference = signedMessage(BODY);
        Element reference = first(noReference, SECEXT_NS, "Reference");
        reference.getParentNode().removeChild(reference);
        // A reference element that is missing counts as an invalid token.
        assertEquals("wsse:InvalidSecurityToken", ((SecurityFault) loadFails(noReference)).getFaultCode());

        Document noToken = signedMessage(BODY);
        // The URI names no element in the document.
        first(noToken, SECEXT_NS, "Reference").setAttribute("URI", "#Nothing");
        assertTrue(loadFails(noToken) instanceof InvalidSecurityTokenException);

        Document hexToken = signedMessage(BODY);
        // Only Base64 tokens are read; any other encoding type is unsupported.
        first(hexToken, SECEXT_NS, "BinarySecurityToken").setAttribute("EncodingType", "wsse:HexBinary");
        XMLException unsupported = loadFails(hexToken);
        assertTrue(unsupported instanceof UnsupportedSecurityTokenException);
        assertEquals("wsse:UnsupportedSecurityToken", ((SecurityFault) unsupported).getFaultCode());

        Document notBase64 = signedMessage(BODY);
        // The asterisk is outside the Base64 alphabet.
        first(notBase64, SECEXT_NS, "BinarySecurityToken").setTextContent("not*base64");
        assertTrue(loadFails(notBase64).getMessage().startsWith("Could not Base64 decode"));

        Document notCertificate = signedMessage(BODY);
        // Valid Base64 whose bytes are no certificate.
        first(notCertificate, SECEXT_NS, "BinarySecurityToken").setTextContent("QUJDRA==");
        assertTrue(loadFails(notCertificate).getMessage().startsWith("Could not create certificate"));
    }

    @Test
    void referenceElementIsBuiltWithOrWithoutPrefix() throws Exception {
        Document document = parse("<root/>");
        SecurityTokenReferenceKeyInfo keyInfo = new SecurityTokenReferenceKeyInfo();
        // Building fails until a URI is set.
        assertThrows(XMLException.class, () -> keyInfo.buildElement(document));
        keyInfo.setUri("#X509Token");
        Element plain = keyInfo.buildElement(document);
        // Without a prefix, the namespace is declared as the element's default.
        assertEquals(SECEXT_NS, plain.getAttribute("xmlns"));
        assertEquals("#X509Token", ((Element) plain.getFirstChild()).getAttribute("URI"));
        keyInfo.setPrefix("wsse");
        // With a prefix set, generateKeyInfo gives the same structure with wsse: on both elements.
        Element prefixed = keyInfo.generateKeyInfo(document, DSIG_NS, null);
        assertEquals("wsse:SecurityTokenReference", prefixed.getTagName());
        assertEquals("wsse:Reference", ((Element) prefixed.getFirstChild()).getTagName());
    }
}
