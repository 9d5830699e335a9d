package com.com.com.com.com;

import com.com.com.cybersource.SecurityDataException;

/**
 * Security fault carrying the fault code <code>wsse:InvalidSecurity</code>.
 *
 */

public class InvalidSecurityException extends SecurityDataException implements SecurityFault
{
    /**
     * Construct a new instance with the given message.
     */

    public InvalidSecurityException(String msg) {
        super(msg);
    }

    /**
     * Keeps the cause so the underlying failure stays visible when this fault is reported.
     */
    public InvalidSecurityException(String msg, Throwable t)
    {
        super(msg, t);
    }

    /**
     * Implement SecurityFault.getFaultCode()
     */
    public String getFaultCode()
    {
        // Carries the wsse prefix, which must be bound to the secext namespace in the fault
        // document.
        return "wsse:InvalidSecurity";
    }


    /**
     * Implement SecurityFault.isFault()
     */
    public boolean isFault()
    {
        return true;
    }
}
