package com.com.com.com.com;

import com.com.com.CertJContext;
import com.com.com.cybersource.SecurityDataException;
import com.com.com.security.MerchantCertificate;
import com.rsa.certj.CertJ;
import com.rsa.certj.xml.KeyInfo;
import com.rsa.certj.xml.KeyInfoUtils;
import com.rsa.certj.xml.XMLException;
import com.rsa.certj.xml.dsig.XMLSignature;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_Recode;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import lombok.SneakyThrows;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Signs SOAP messages by adding a WS-Security header holding the signer's
 * certificate as a BinarySecurityToken and an XML signature over the body.
 */
public class WsseSigner
{



    static {
        // Registers the reference key info once at class load, so
        // KeyInfo.getInstance("SecurityTokenReference") below can find it.
        KeyInfoUtils.addKeyInfoClass(new SecurityTokenReferenceKeyInfo());
    }
    /*
     *  WS specific constants
     */
    private static final String WSSE_PREFIX = "wsse";
    private static final String SECEXT_NS = "http://schemas.xmlsoap.org/ws/2002/04/secext";
    private static final String SOAP_ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String DSIG_NS = "http://www.w3.org/2000/09/xmldsig#";

    /**
     * Sign a copy of the supplied message document with the private key of the given certificate
     * @param ctx supplies the CertJ instance and the random source used for signing
     * @param message the SOAP message to sign; it is not modified
     * @param merchantCertificate the signer's certificate and private key
     * @return the signed copy of the message
     * @throws com.com.com.cybersource.SecurityDataException
     */
    @SneakyThrows
    public static Document signDocument(CertJContext ctx, Document message, MerchantCertificate merchantCertificate)
    {
        //make a deep copy of the message and modify the deep copy
        //so we don't modify the original
        Document soapDoc = new DocumentImpl();
        // Importing into a fresh document leaves the caller's message untouched; only the document
        // element is copied, so siblings such as comments or processing instructions are dropped.
        soapDoc.appendChild(soapDoc.importNode(message.getDocumentElement(), true));
        //get the envelope node
        NodeList list = soapDoc.getElementsByTagNameNS(SOAP_ENV_NS, "Envelope");
        // Only the first Envelope and Body found are used; later ones are ignored.
        if(list.getLength() ==0)
        {
            throw new SecurityDataException("Envelope element not found in SOAP document");
        }
        //and modify it to include the wsse ns
        Element envElm = (Element) list.item(0);
        // Binds the wsse prefix used by the Security, BinarySecurityToken and fault code names.
        envElm.setAttribute("xmlns:wsse", SECEXT_NS);

        //get the body element
        list = soapDoc.getElementsByTagNameNS(SOAP_ENV_NS, "Body");
        if(list.getLength() ==0)
        {
            throw new SecurityDataException("Body element not found in SOAP document");
        }
        Element body = (Element) list.item(0);
        // This Id must equal the Reference URI "#MsgBody" built in createSignatureElement, or the
        // digest points at nothing.
        body.setAttribute("Id", "MsgBody");

        //get the header element or insert one
        Element header = null;
        list = soapDoc.getElementsByTagNameNS(SOAP_ENV_NS, "Header");
        if(list.getLength() == 0)
        {
            String prefix, envPrefix;
            // A new Header reuses the envelope's prefix, e.g. "soap:Header" for a soap:Envelope,
            // and goes in front of the Body as SOAP requires.
            if((envPrefix = envElm.getPrefix()) != null && envPrefix.length() > 0)
            {
                prefix =  envPrefix + ":";
            }
            else
            {
                prefix = "";
            }
            header = (Element) envElm.insertBefore(soapDoc.createElementNS(SOAP_ENV_NS, prefix + "Header"), body);
        }
        else
        {
            header = (Element) list.item(0);
        }
        //create the wsse security token element
        Element wsseSecurityTokenElem = soapDoc.createElementNS(SECEXT_NS, WSSE_PREFIX + ":Security");
        //add the token to it
        Element securityTokenElem = createSecurityToken(soapDoc, merchantCertificate);
        // The token goes before the signature inside Security; the verifier looks it up by its Id
        // "X509Token".
        wsseSecurityTokenElem.appendChild(securityTokenElem);
        //add the signature
        Element sigElm = createSignatureElement(soapDoc);
        wsseSecurityTokenElem.appendChild(sigElm);
        //and the security token element to the header
        header.appendChild(wsseSecurityTokenElem);

        //sign the document
        XMLSignature sig = new XMLSignature();
        sig.setSignatureType(8);
        sig.setDocument(soapDoc, true);

        //add the key info element, so the verifier can validate
        SecurityTokenReferenceKeyInfo keyInfo = null;
        try
        {
            keyInfo =
                    (SecurityTokenReferenceKeyInfo) KeyInfo.getInstance("SecurityTokenReference");
        }
        catch (XMLException ex)
        {
            throw new SecurityDataException("Cannot get instance of SecurityTokenReference. " + ex.getMessage());
        }
        // Must match the Id set in createSecurityToken, so verifiers can resolve the certificate
        // from the sibling token.
        keyInfo.setUri("#X509Token");

        CertJ cert = ctx.createCertJ();

        //get the key from the supplied certificate
        JSAFE_PrivateKey secKey = null;
        try
        {
            // A missing private key shows up as an unimplemented exception, reported as an invalid
            // signer.
            secKey = JSAFE_PrivateKey.getInstance(merchantCertificate.getPrivateKey(), 0, cert.getDevice());
        }
        catch (JSAFE_UnimplementedException ex)
        {
            throw new SecurityDataException("signer does not have a private key, invalid signer: " + ex.getMessage());
        }

        // add the key to the signature
        sig.addKeyInfo(keyInfo);

        //and sign
        try
        {
            // If signing fails the exception leaves before clearSensitiveData, so the key is only
            // cleared on success.
            sig.sign(cert, secKey, ctx.random, "Java");
        }
        catch (XMLException ex)
        {
            throw new SecurityDataException("Failed to sign message: " + ex.getMessage());
        }

        //and dispose of the key
        secKey.clearSensitiveData();

        //return the signed doc
        return sig.getDocument();
    }


    /**
     * Create and populate the security token with the supplied certificate
     * @param soapDoc the document that owns the new element
     * @param merchantCertificate the certificate to embed
     * @return the BinarySecurityToken element
     * @throws com.com.com.cybersource.SecurityDataException
     */
    private static Element createSecurityToken(Document soapDoc, MerchantCertificate merchantCertificate)
            throws SecurityDataException
    {
        /*
         * <BinarySecurityToken ValueType="wsse:X509v3" EncodingType="wsse:Base64Binary" Id="X509Token">
         * ...base64 encoded certificate...
         * </BinarySecurityToken>
         */
        Element result = null;
        String valueTypeAt = "ValueType", encodingTypeAt = "EncodingType", idAt = "Id";
        String encodingType, valueType, binaryToken;
        encodingType = WSSE_PREFIX + ":Base64Binary";
        valueType = WSSE_PREFIX + ":X509v3";
        // The certificate bytes are wrapped at 76 characters per line by base64Encode.
        binaryToken = base64Encode(merchantCertificate.getCertificate());
        result = soapDoc.createElementNS(SECEXT_NS, WSSE_PREFIX + ":BinarySecurityToken");
        result.setAttribute(valueTypeAt, valueType);
        result.setAttribute(encodingTypeAt, encodingType);
        // Referenced as "#X509Token" by the key info; changing one requires changing the other.
        result.setAttribute(idAt, "X509Token");

        result.appendChild(soapDoc.createTextNode(binaryToken));
        return result;
    }


    /**
     * Builds an empty signature template: SignatureValue and DigestValue are left blank to be
     * filled when the document is signed.
     */
    private static Element createSignatureElement(Document doc)
    {
        Element result, sigInfo, sigValue, sigMeth, sigRef;

        Element canonMeth, refDig, refVal;
        
        result = doc.createElementNS(DSIG_NS, "Signature");
        // The explicit xmlns attributes make the default namespace appear in the serialized
        // output, since the elements are created without a prefix.
        result.setAttribute("xmlns", DSIG_NS);
        sigInfo = doc.createElementNS(DSIG_NS, "SignedInfo");
        sigInfo.setAttribute("xmlns", DSIG_NS);
        sigValue = doc.createElementNS(DSIG_NS, "SignatureValue");
        result.appendChild(sigInfo);
        result.appendChild(sigValue);

        canonMeth = doc.createElementNS(DSIG_NS, "CanonicalizationMethod");
        canonMeth.setAttribute("Algorithm", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
        sigMeth = doc.createElementNS(DSIG_NS, "SignatureMethod");
        sigMeth.setAttribute("Algorithm", DSIG_NS + "rsa-sha1");


        sigRef = doc.createElementNS(DSIG_NS, "Reference");
        // Only the Body, marked Id="MsgBody", is covered by the signature; the header is not.
        sigRef.setAttribute("URI", "#MsgBody");
        refDig = doc.createElementNS(DSIG_NS, "DigestMethod");
        refDig.setAttribute("Algorithm", DSIG_NS + "sha1");
        refVal = doc.createElementNS(DSIG_NS, "DigestValue");

        sigRef.appendChild(refDig);
        sigRef.appendChild(refVal);

        sigInfo.appendChild(canonMeth);
        sigInfo.appendChild(sigMeth);
        sigInfo.appendChild(sigRef);

        return result;
    }

    /**
     * Base64 encode the passed data, with MIME style wrapping of lines
     * @param data the bytes to encode
     * @return the encoded text
     * @throws SecurityDataException
     */
    private static String base64Encode(byte[] data) throws SecurityDataException
    {
        JSAFE_Recode base64 = null;
        byte[] outData = null;
        String result = null;
        int len;
        try
        {
            base64 = JSAFE_Recode.getInstance("Base64-76", "Java");
            base64.encodeInit();
            // Sizes the output for the whole input; the final length is the update count plus the
            // final count, so only the written part becomes the string.
            outData = new byte[base64.getOutputBufferSize(data.length)];
            len = base64.encodeUpdate(data, 0, data.length, outData, 0);
            len += base64.encodeFinal(outData, len);
            result = new String(outData, 0, len);
            base64.clearSensitiveData();
        }
        catch (JSAFE_InvalidUseException e)
        {
            throw new SecurityDataException(e.getMessage());
        }
        catch (JSAFE_UnimplementedException e)
        {
            throw new SecurityDataException(e.getMessage());
        }
        catch (JSAFE_InvalidParameterException e)
        {
            throw new SecurityDataException(e.getMessage());
        }
        return result;
    }
}
