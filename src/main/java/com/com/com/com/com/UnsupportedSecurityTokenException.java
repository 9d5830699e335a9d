package com.com.com.com.com;

import com.rsa.certj.xml.XMLException;

/**
 * This class models a SOAP fault that must be thrown whenever
 * a WS Security token has an unknown or unsupported type.
 *
 */

public class UnsupportedSecurityTokenException extends XMLException implements SecurityFault {

    /**
     * Build a new exception with the given message.
     */
    public UnsupportedSecurityTokenException(String message) {
        super(message);
    }

    public UnsupportedSecurityTokenException(String msg, Throwable t)
    {
        // The cause is attached with initCause after construction because only the message
        // constructor of XMLException is used here.
        super(msg);
        initCause(t);
    }

    /**
     * Return the fault code for this exception. Here it is
     * <code>wsse:UnsupportedSecurityToken</code>.
     */
    public String getFaultCode() {
        // Carries the wsse prefix, which must be bound to the secext namespace in the fault
        // document.
        return "wsse:UnsupportedSecurityToken";
    }

    /**
     * Implement SecurityFault.
     */
    public boolean isFault() {
        return true;
    }
}
