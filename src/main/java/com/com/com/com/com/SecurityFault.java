package com.com.com.com.com;

/**
 * Interface that must be implemented by all security related SOAP fault
 * exceptions to be translated into SOAP fault elements.
 *
 */

public interface SecurityFault
{
    /**
     * Return the fault code associated with the implementing object.
     */
    String getFaultCode();

    /**
     * Return true if the implementing object represents a SOAP fault.
     */
    boolean isFault();
}
