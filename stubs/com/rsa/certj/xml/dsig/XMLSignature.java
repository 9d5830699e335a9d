// Stand-in for RSA's Cert-J library, which can't be had: written from this project's calls.
package com.rsa.certj.xml.dsig;

import com.rsa.certj.CertJ;
import com.rsa.certj.xml.KeyInfo;
import com.rsa.certj.xml.XMLException;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_SecureRandom;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.c14n.Canonicalizer;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.xml.sax.InputSource;

/**
 * Signs the XML-DSig template that the document already holds. sign declares the xmlns attributes
 * set as plain attributes as namespaces and works on a namespace-aware parse of the serialized
 * document, so that the values verify once the signed document is
 * serialized and parsed again: each Reference's DigestValue over the C14N of the element whose Id
 * its URI names, then the SignatureValue over the C14N of SignedInfo, then a KeyInfo element with
 * what each added KeyInfo generates. getDocument gives that signed document.
 */
public class XMLSignature {

    private static final String DSIG_NS = "http://www.w3.org/2000/09/xmldsig#";
    private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";
    private static final String C14N = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

    static {
        Init.init();
    }

    private int signatureType;
    private Document document = null;
    private final List<KeyInfo> keyInfos = new ArrayList<KeyInfo>();

    public XMLSignature() {
    }

    /** Kept as given; the template in the document says what is signed. */
    public void setSignatureType(int signatureType) {
        this.signatureType = signatureType;
    }

    /** The document that holds the signature template. */
    public void setDocument(Document document, boolean templateInDocument) {
        this.document = document;
    }

    public void addKeyInfo(KeyInfo keyInfo) {
        keyInfos.add(keyInfo);
    }

    public void sign(CertJ certJ, JSAFE_PrivateKey key, JSAFE_SecureRandom random, String device) throws XMLException {
        if (document == null || key == null || key.toJavaKey() == null) {
            throw new XMLException("A document and a private key are needed to sign.");
        }
        try {
            declareNamespaces(document.getDocumentElement());
            Document signed = reparse(document);
            NodeList signatures = signed.getElementsByTagNameNS(DSIG_NS, "Signature");
            if (signatures.getLength() == 0) {
                throw new XMLException("The document has no Signature template.");
            }
            Element signature = (Element) signatures.item(0);
            Element signedInfo = child(signature, "SignedInfo");
            NodeList references = signedInfo.getElementsByTagNameNS(DSIG_NS, "Reference");
            for (int i = 0; i < references.getLength(); i++) {
                Element reference = (Element) references.item(i);
                Element target = findById(signed, reference.getAttribute("URI").substring(1));
                MessageDigest digest = MessageDigest.getInstance(jceName(child(reference, "DigestMethod")));
                child(reference, "DigestValue").setTextContent(
                        Base64.getEncoder().encodeToString(digest.digest(canonicalize(C14N, target))));
            }
            Signature signer = Signature.getInstance(jceName(child(signedInfo, "SignatureMethod")));
            signer.initSign(key.toJavaKey(), random);
            signer.update(canonicalize(child(signedInfo, "CanonicalizationMethod").getAttribute("Algorithm"), signedInfo));
            Element signatureValue = child(signature, "SignatureValue");
            signatureValue.setTextContent(Base64.getEncoder().encodeToString(signer.sign()));
            if (!keyInfos.isEmpty()) {
                String prefix = signature.getPrefix();
                Element keyInfoElement = signed.createElementNS(DSIG_NS, prefix == null ? "KeyInfo" : prefix + ":KeyInfo");
                for (KeyInfo keyInfo : keyInfos) {
                    keyInfoElement.appendChild(keyInfo.generateKeyInfo(signed, DSIG_NS, prefix));
                }
                declareNamespaces(keyInfoElement);
                signature.insertBefore(keyInfoElement, signatureValue.getNextSibling());
            }
            document = signed;
        } catch (XMLException e) {
            throw e;
        } catch (Exception e) {
            throw new XMLException("Cannot sign the document: " + e);
        }
    }

    public Document getDocument() {
        return document;
    }

    /**
     * Turns xmlns attributes that were set as plain attributes into namespace declarations, so
     * that a serializer does not declare the same namespace twice on one element.
     */
    private static void declareNamespaces(Element element) {
        NamedNodeMap attributes = element.getAttributes();
        for (int i = attributes.getLength() - 1; i >= 0; i--) {
            Attr attribute = (Attr) attributes.item(i);
            String name = attribute.getName();
            if (attribute.getNamespaceURI() == null && (name.equals("xmlns") || name.startsWith("xmlns:"))) {
                element.removeAttributeNode(attribute);
                element.setAttributeNS(XMLNS_NS, name, attribute.getValue());
            }
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                declareNamespaces((Element) child);
            }
        }
    }

    private static Document reparse(Document document) throws Exception {
        String xml = ((DOMImplementationLS) document.getImplementation()).createLSSerializer().writeToString(document);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    private static byte[] canonicalize(String algorithm, Element element) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Canonicalizer.getInstance(algorithm).canonicalizeSubtree(element, out);
        return out.toByteArray();
    }

    private static String jceName(Element method) throws XMLException {
        String name = JCEMapper.translateURItoJCEID(method.getAttribute("Algorithm"));
        if (name == null) {
            throw new XMLException("Unknown algorithm: " + method.getAttribute("Algorithm"));
        }
        return name;
    }

    private static Element child(Element parent, String localName) throws XMLException {
        NodeList children = parent.getElementsByTagNameNS(DSIG_NS, localName);
        if (children.getLength() == 0) {
            throw new XMLException("No " + localName + " in " + parent.getLocalName());
        }
        return (Element) children.item(0);
    }

    private static Element findById(Document document, String id) throws XMLException {
        NodeList elements = document.getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            if (id.equals(element.getAttribute("Id"))) {
                return element;
            }
        }
        throw new XMLException("No element with Id " + id);
    }
}
