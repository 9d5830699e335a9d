// Stand-in for RSA's Cert-J library, which can't be had: written from this project's calls.
package com.rsa.certj.xml;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** A kind of KeyInfo content; the classes registered with KeyInfoUtils are found by name. */
public abstract class KeyInfo {

    static final Map<String, Class<? extends KeyInfo>> REGISTERED = new HashMap<String, Class<? extends KeyInfo>>();

    /** A new instance of the class registered under the name. */
    public static KeyInfo getInstance(String name) throws XMLException {
        Class<? extends KeyInfo> keyInfoClass;
        synchronized (REGISTERED) {
            keyInfoClass = REGISTERED.get(name);
        }
        if (keyInfoClass == null) {
            throw new XMLException("No KeyInfo class registered as " + name);
        }
        try {
            return keyInfoClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new XMLException("Cannot create " + name + ": " + e.getMessage());
        }
    }

    public abstract String getKeyInfoName();

    /** The element that goes into the signature's KeyInfo. */
    public abstract Element generateKeyInfo(Document document, String dsigNamespace, String prefix) throws XMLException;
}
