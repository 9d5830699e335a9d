// Stand-in for RSA's Cert-J library, which can't be had: written from this project's calls.
package com.rsa.certj.cert;

import org.bouncycastle.asn1.x500.AttributeTypeAndValue;

import java.util.ArrayList;
import java.util.List;

/** A distinguished name as a list of RDNs, in the order they are encoded. */
public class X500Name {

    private final List<RDN> rdns = new ArrayList<RDN>();

    public X500Name() {
    }

    X500Name(org.bouncycastle.asn1.x500.X500Name name) {
        for (org.bouncycastle.asn1.x500.RDN bcRdn : name.getRDNs()) {
            RDN rdn = new RDN();
            for (AttributeTypeAndValue attribute : bcRdn.getTypesAndValues()) {
                rdn.addNameAVA(new AttributeValueAssertion(attribute));
            }
            addRDN(rdn);
        }
    }

    public void addRDN(RDN rdn) {
        rdns.add(rdn);
    }

    /** The first attribute of the type, or null when the name has none. */
    public AttributeValueAssertion getAttribute(int type) {
        for (RDN rdn : rdns) {
            for (AttributeValueAssertion attribute : rdn.attributes) {
                if (attribute.getType() == type) {
                    return attribute;
                }
            }
        }
        return null;
    }

    org.bouncycastle.asn1.x500.X500Name toBouncyCastle() {
        org.bouncycastle.asn1.x500.RDN[] values = new org.bouncycastle.asn1.x500.RDN[rdns.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = rdns.get(i).toBouncyCastle();
        }
        return new org.bouncycastle.asn1.x500.X500Name(values);
    }

    public String toString() {
        return toBouncyCastle().toString();
    }
}
