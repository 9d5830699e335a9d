// Stand-in for RSA's Cert-J library, which can't be had: written from this project's calls.
package com.rsa.certj.cert;

import org.bouncycastle.asn1.x500.AttributeTypeAndValue;

import java.util.ArrayList;
import java.util.List;

/** A relative distinguished name: one or more attributes. */
public class RDN {

    final List<AttributeValueAssertion> attributes = new ArrayList<AttributeValueAssertion>();

    public RDN() {
    }

    public void addNameAVA(AttributeValueAssertion attribute) {
        attributes.add(attribute);
    }

    org.bouncycastle.asn1.x500.RDN toBouncyCastle() {
        AttributeTypeAndValue[] values = new AttributeTypeAndValue[attributes.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = attributes.get(i).toBouncyCastle();
        }
        return new org.bouncycastle.asn1.x500.RDN(values);
    }
}
