// Stand-in for RSA's Cert-J library, which can't be had: written from this project's calls.
package com.rsa.certj.cert;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.style.BCStyle;


/**
 * One attribute of a name: its type (0 the common name, 14 the serial number), its OID in DER,
 * the string tag of its value (3072 a UTF8String, 4864 a PrintableString) and the value.
 */
public class AttributeValueAssertion {

    public static final byte[] COMMON_NAME_OID = { 0x06, 0x03, 0x55, 0x04, 0x03 };
    public static final byte[] SERIAL_NUMBER_OID = { 0x06, 0x03, 0x55, 0x04, 0x05 };

    private static final int UTF8_STRING = 3072;
    private static final int PRINTABLE_STRING = 4864;

    private final int type;
    private final ASN1ObjectIdentifier oid;
    private final int stringTag;
    private final String value;

    public AttributeValueAssertion(int type, byte[] oid, int stringTag, String value) throws NameException {
        if (value == null) {
            throw new NameException("An attribute needs a value.");
        }
        try {
            this.oid = ASN1ObjectIdentifier.getInstance(oid);
        } catch (RuntimeException e) {
            throw new NameException("Invalid attribute OID.");
        }
        this.type = type;
        this.stringTag = stringTag;
        this.value = value;
    }

    /** Reads an attribute of a parsed name; a value that is no string reads back as null. */
    AttributeValueAssertion(AttributeTypeAndValue attribute) {
        oid = attribute.getType();
        type = BCStyle.CN.equals(oid) ? 0 : BCStyle.SERIALNUMBER.equals(oid) ? 14 : -1;
        ASN1Encodable v = attribute.getValue();
        stringTag = v instanceof DERPrintableString ? PRINTABLE_STRING : UTF8_STRING;
        value = v instanceof ASN1String ? ((ASN1String) v).getString() : null;
    }

    int getType() {
        return type;
    }

    public String getStringAttribute() throws NameException {
        if (value == null) {
            throw new NameException("The attribute value is not a string.");
        }
        return value;
    }

    AttributeTypeAndValue toBouncyCastle() {
        return new AttributeTypeAndValue(oid,
                stringTag == PRINTABLE_STRING ? new DERPrintableString(value) : new DERUTF8String(value));
    }
}
