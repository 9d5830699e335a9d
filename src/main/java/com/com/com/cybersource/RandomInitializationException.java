/*
 * Checked exception that prefixes its message with "Random Initialization : ".
 */
package com.com.com.cybersource;

public class RandomInitializationException extends BaseSecurityException
{

    public RandomInitializationException(String message) {
        super("Random Initialization : " + message);
    }

}
