package com.com.com.com.com;

import com.com.com.cybersource.SecurityDataException;

/**
 * Security fault carrying the fault code <code>wsse:FailedAuthentication</code>.
 */

public class FailedAuthenticationException extends SecurityDataException implements SecurityFault
{
    /**
     * Construct a new instance with the given message.
     */
    public FailedAuthenticationException(String message) {
        super(message);
    }

    /**
     * Keeps the cause so the underlying failure stays visible when this fault is reported.
     */
    public FailedAuthenticationException(String msg, Throwable t)
    {
        super(msg, t);
    }

    /**
     * Implement SecurityFault.getFaultCode()
     */
    public String getFaultCode()
    {
        // Prefixed with wsse, so it only resolves where that prefix is bound to the secext
        // namespace, as the signer does on the envelope.
        return "wsse:FailedAuthentication";
    }


    /**
     * Implement SecurityFault.isFault()
     */
    public boolean isFault()
    {
        return true;
    }
    
}
