package com.com.com.com.com;

import com.com.com.Base64.Base64Codec;
import com.com.com.cybersource.BaseSecurityException;
import com.rsa.certj.CertJ;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.xml.KeyInfo;
import com.rsa.certj.xml.XMLException;
import com.rsa.jsafe.JSAFE_PublicKey;

import java.io.Serializable;

import javax.xml.transform.dom.DOMSource;

import lombok.SneakyThrows;

import net.sf.saxon.xpath.StandaloneContext;
import net.sf.saxon.xpath.XPathEvaluator;
import net.sf.saxon.xpath.XPathException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class represents a SecurityTokenReference as per WS-Security.
 *
 */
public class SecurityTokenReferenceKeyInfo extends KeyInfo implements Serializable, Cloneable
{

    /* the URI of the reference */
    private String uri = null;

    /* the prefix to be used for the SecurityTokenReference element */
    private String prefix = null;

    /* the value type for wsse:Reference; stored but not used */
    private String valueType = null;

    /**
     * Reported unchanged by getKeyInfoType.
     */
    private int keyInfoType = 7;

    /*
     *  WS specific constants
     */
    private static final String SECEXT_NS = "http://schemas.xmlsoap.org/ws/2002/04/secext";
    private static final String SOAP_ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    /*
     * Various elements names we take interest in
     */
    static String SECURITY_TOKEN_REFERENCE = "SecurityTokenReference";
    static String REFERENCE_ELEMENT = "Reference";
    static String URI_ATTR = "URI";
    static String XMLNS_ATTR = "xmlns";

    private Certificate certificate = null;

    /**
     * This method returns the certificate loaded from the referenced BinarySecurityToken.
     *
     * @param certj    A CertJ object is passed as a parameter.
     *
     * @return An array holding the referenced certificate, which is null if none was loaded.
     */
    public Certificate [] getCertificates(CertJ certj)
    {
        // Always returns a one element array, whose entry is null until loadFromElement has loaded
        // a certificate.
        Certificate [] certs = new Certificate[1];
        certs[0] = certificate;
        return certs;
    }


    /**
     * This method returns the public key of the referenced certificate.
     *
     *
     * @return public key, or null if no certificate is present
     * @throws XMLException get public key has failed, no certificate data", otherwise key is returned.
     */
    public JSAFE_PublicKey getKey()
            throws XMLException
    {
        if (certificate != null) {
            try {
                return certificate.getSubjectPublicKey("Java");
            } catch (CertificateException ce) {
                throw new XMLException("get public key has failed, no certificate data");
            }
        } else {
            return null;
        }
    }


    /**
     * Returns the name associated with the Key element that the implementation wraps.
     *
     * @return The name associated with the Key element.
     */
    public String getKeyInfoName()
    {
        return SECURITY_TOKEN_REFERENCE;
    }

    /**
     * Returns the type (id) of the type of Key that the object wraps.
     *
     * @return The type (id) of the type of Key that the object wraps.
     */
    public int getKeyInfoType()
    {
        return keyInfoType;
    }

    /**
     * This method determines whether a KeyInfo object has a certificate.
     *
     *
     * @return true if certificate is present, otherwise false.
     *
     */
    public boolean hasCertificate()
    {
        if (certificate != null) {
            return true;
        }
        return false;
    }

    /**
     * This method determines whether a KeyInfo object has a public key.
     *
     *
     * @return true if public key is present, otherwise false.
     *
     */
    public boolean hasKey()
    {
        // Same test as hasCertificate, since the key only ever comes from the referenced
        // certificate.
        if (certificate != null) {
            return true;
        }
        return false;
    }

    /**
     * This method is not implemented, because a SecurityTokenReference only references a certificate that's contained in
     * a sibling element.
     */
    public void setCertificates(Certificate [] certArray)
    {
        return;
    }

    /**
     * This method is not implemented, because a SecurityTokenReference only references a certificate, in a sibling
     * element. If a key is requested we return the public key from the certificate that we only reference to.
     */
    public void setKey(JSAFE_PublicKey key)
    {
        return;
    }

    /**
     * Set the ReferenceElement's URI pointing to a SecurityToken
     * @param uri the URI of the referenced token
     */
    public void setUri(String uri)
    {
        this.uri = uri;
    }

    public String getUri()
    {
        return uri;
    }

    public void setPrefix(String prefix)
    {
        this.prefix = prefix;
    }

    public void setValueType(String valueType)
    {
        this.valueType = valueType;
    }

    /**
     * Generate the element from scratch. May throw an XMLException if
     * the URI has not been set.
     */
    public Element buildElement(Document document) throws XMLException
    {
        Element seref = null, reference = null;
        if (uri == null) {
            throw new XMLException("Error in generating <" + SECURITY_TOKEN_REFERENCE + "> element: URI value not set");
        }

        // Without a prefix, the secext namespace is declared as the default on the reference
        // element so its children serialize unprefixed.
        if (prefix != null) {
            seref = document.createElementNS(SECEXT_NS, prefix + ":" + SECURITY_TOKEN_REFERENCE);
            reference = document.createElementNS(SECEXT_NS, prefix + ":" + REFERENCE_ELEMENT);
            reference.setAttribute(URI_ATTR,  uri);
        } else {
            seref = document.createElementNS(SECEXT_NS, SECURITY_TOKEN_REFERENCE);
            seref.setAttribute(XMLNS_ATTR, SECEXT_NS);
            reference = document.createElementNS(SECEXT_NS, REFERENCE_ELEMENT);
            reference.setAttribute(URI_ATTR,  uri);
        }

        seref.appendChild(reference);
        return seref;
    }

    /**
     * Parse the DOM SecurityTokenReference element
     *
     * @param securityTokenReferenceElement     The Element from the document to be loaded
     *                              Must not be null
     */
    @SneakyThrows
    public void loadFromElement(Element securityTokenReferenceElement)
    {
        Element binSecTokenElement = null;
        if (securityTokenReferenceElement == null) {
            throw new InvalidSecurityTokenException("SecurityTokenReference is null");
        }

        /*
         * <SecurityTokenReference>
         *    <Reference URI="#X509Token"/>
         * </SecurityTokenReference>
         */
        //find the Reference element
        try {
            StandaloneContext envContext = new StandaloneContext();
            envContext.declareNamespace("wsse", SECEXT_NS);
            XPathEvaluator xpathEvaluator =
                new XPathEvaluator(new DOMSource(securityTokenReferenceElement.getOwnerDocument()));

            xpathEvaluator.setStaticContext(envContext);
            // Searches the whole owner document, not just the given element, so the first
            // Reference anywhere in the document is used.
            Element reference = (Element) xpathEvaluator.evaluateSingle("//wsse:Reference");
            if (reference == null) {
                throw new InvalidSecurityTokenException("XML document does not " +
                        "implement WS, No Reference element");
            }
            uri = reference.getAttribute(URI_ATTR);
            // Drops everything up to and including the '#', so "#X509Token" becomes "X509Token"
            // for the Id search.
            int idx = uri.indexOf('#');
            if (idx != -1) {
                uri = uri.substring(idx + 1);
            }
            Document ownerDocument = securityTokenReferenceElement.getOwnerDocument();
            if (ownerDocument != null && ownerDocument.getDocumentElement() != null) {
                // When the element has no owner document, binSecTokenElement stays null and the
                // missing token error below is thrown.
                binSecTokenElement = findElementById(ownerDocument.getDocumentElement(), uri);
            }
        } catch (XPathException xpe) {
            throw new InvalidSecurityTokenException("No BinarySecurityToken with Id equal to " +
                    uri + " found with xpath expression ");
        }
        if (binSecTokenElement == null) {
            throw new InvalidSecurityTokenException("No BinarySecurityToken with Id equal to " + uri);
        }

        //check that the certificate is in a format that we understand
        String encodingType;
        if ((encodingType = binSecTokenElement.getAttribute("EncodingType")) == null ||
                !"Base64Binary".equals(encodingType.substring(1 + encodingType.indexOf(":")))) {
            throw new UnsupportedSecurityTokenException("Unsupported encoding type for BinarySecurityToken: " + encodingType);
        }

        Node first;
        // Only the first child is decoded, and it must be text; a token whose value begins with a
        // comment or element is rejected.
        if ((first = binSecTokenElement.getFirstChild()) != null && first.getNodeType() == Node.TEXT_NODE) {
            byte [] rawCert = null;

            //and now we need to base64 decode the data
            try {

                rawCert = Base64Codec.decodeStringToBytes(first.getNodeValue());

                //now we can create the certificate
                this.certificate = new X509Certificate(rawCert, 0, 0);
            } catch (BaseSecurityException e) {
                throw new InvalidSecurityTokenException("Could not Base64 decode BinarySecurityToken data.");
            } catch (CertificateException e) {
                throw new InvalidSecurityTokenException("Could not create certificate from BinarySecurityToken data");
            }
            return;
        }
        throw new InvalidSecurityTokenException("BinarySecurityToken value not found");
    }


    /**
     * Returns the first element in document order, starting at the given node, that carries
     * an Id, ID, iD or id attribute equal to the given value.
     */
    private static Element findElementById(Node node, String id)
    {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            Element element = (Element) node;
            String[] names = {"Id", "ID", "iD", "id"};
            for (int i = 0; i < names.length; i++) {
                if (element.hasAttribute(names[i]) && id.equals(element.getAttribute(names[i]))) {
                    return element;
                }
            }
        }
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            Element found = findElementById(child, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Loads the reference and the referenced certificate from the given element.
     */
    public void parseKeyInfo(Element firstNode, String eltName)
    {
        loadFromElement(firstNode);
    }

    /**
     * Generates a SecurityTokenReference element to be used by the XMLSignature classes.
     */
    public Element generateKeyInfo(Document document, String dsigns, String keyPrefix)
            throws XMLException
    {
        return buildElement(document);
    }
}
